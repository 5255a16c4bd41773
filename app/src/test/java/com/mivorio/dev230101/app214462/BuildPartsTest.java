/*
 * Checks a few display and library settings under Robolectric: how many columns
 * ColumnGridLayoutManager fits at two screen widths, that SlidingPanel reads its animation
 * duration from layout attributes, that CustomCheckboxPreference titles can wrap, and that Glide
 * decodes as ARGB_8888. Private fields and methods are read by reflection.
 */
package com.mivorio.dev230101.app214462;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuildPartsTest {

    /**
     * Lays a 900 by 400 px list with a two-column layout in a shown activity and returns the
     * column count it settles on; at mdpi one pixel is one dp.
     */
    private int spanCountOf900PxList() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView list = new RecyclerView(controller.get());
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(controller.get(), 2);
        list.setLayoutManager(layout);
        FrameLayout frame = new FrameLayout(controller.get());
        frame.addView(list, new FrameLayout.LayoutParams(900, 400));
        controller.get().setContentView(frame);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = layout.getSpanCount();
        // Attached again, the list keeps the columns it was fitted to.
        frame.removeView(list);
        frame.addView(list, new FrameLayout.LayoutParams(900, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, layout.getSpanCount());
        return spanCount;
    }

    @Test
    @Config(qualifiers = "w900dp-mdpi")
    public void wideScreenFitsColumnsToTheReferenceWidth() {
        // At 900 dp wide the list gets three columns instead of the default two.
        assertEquals(3, spanCountOf900PxList());
    }

    @Test
    @Config(qualifiers = "w320dp-mdpi")
    public void narrowScreenKeepsTheDefaultColumns() {
        // At 320 dp wide the default two columns stay.
        assertEquals(2, spanCountOf900PxList());
    }

    @Test
    public void slidingPanelTakesItsDurationFromTheLayout() throws Exception {
        // The attribute set gives animationDuration 750, which must reach the private duration
        // field.
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "750").build());
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A setting whose title is far too long to fit on a single line");
        // Called with no view to reuse, getView builds a fresh row whose title must allow more
        // than one line.
        TextView title = (TextView) preference.getView(null, new FrameLayout(context)).findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideDecodesAsArgb8888() throws Exception {
        // Tearing down the Glide singleton makes Glide.get build it again from the app's
        // configuration before its decode format is read.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
