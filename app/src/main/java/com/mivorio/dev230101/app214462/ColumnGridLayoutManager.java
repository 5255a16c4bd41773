/*
 * Grid layout manager that, while attached to a RecyclerView, may raise the span count so that
 * columns come close to a reference column width. computeSpanCount reads the view through a weak
 * reference that is set on attach and cleared on detach. If the view has no width yet, it
 * registers a one-shot global layout listener that recomputes once layout has happened. Each
 * computation starts from the span count given to the constructor, never from the last one set.
 */
package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so this manager does not hold on to a view it is no longer attached to.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(final int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        final int width = recyclerView.getWidth();
        // Width is 0 before the first layout, so the default is used until the listener
        // recomputes.
        if (width == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdaptColumns(context)) {
            int spanCount = defaultSpanCount;
            // The default span count must be positive here, as it divides the reference width.
            int columnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
            // pick the span count whose column width comes closest to the reference column width
            int diff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // Tries the default count up to the default plus 8 and stops at the first rise in
            // difference; an equal difference keeps the earlier count. Example: default 2,
            // reference width 1000, so columnWidth is 500, and view width 1500 gives count 2 → 750
            // (diff 250), count 3 → 500 (diff 0), count 4 → 375 (diff 125), so 3 is returned.
            for (int i = 0; i < 9; i++) {
                int tryCount = defaultSpanCount + i;
                int widthForTryCount = width / tryCount;
                diff = Math.abs(widthForTryCount - columnWidth);
                if (diff < lastDiff) {
                    spanCount = tryCount;
                    lastDiff = diff;
                } else {
                    if (diff > lastDiff) {
                        return spanCount;
                    }
                }
            }
            return spanCount;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the span last set; recomputations start from the constructor's count.
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener that applies the computed span count after the first layout gives the view
     * a width.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once; before Jelly Bean the
                // method had the older name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
