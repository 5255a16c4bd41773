package com.mivorio.dev230101.app214462;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the device: launches the screen, prints
 * its title and rows, taps the first row, prints what the playback service reports and saves a
 * screenshot to app/target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Prints what a user would see and saves the rendered window. It asserts nothing.
     */
    @Test
    public void start() throws Exception {
        Device device = new Device();
        Audio20791 screen = device.launch().get();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + adapter.getItem(i).title);
        }

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        device.pump();
        SoundboardService service = device.service(SoundboardService.class);
        System.out.println("Tapped row 1; the playback service is " + (service.isPlaying() ? "playing" : "not playing")
                + " \"" + service.getCurrentItem().title + "\"");

        // NATIVE graphics mode makes draw render real pixels at the decor view's laid-out size.
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory. The printed path assumes the run starts in the app
        // module.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // PNG is lossless, so the quality value is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: app/target/screen.png");
    }
}
