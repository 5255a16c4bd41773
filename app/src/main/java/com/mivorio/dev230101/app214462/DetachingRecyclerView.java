/*
 * A RecyclerView that swaps its adapter out for null when it is detached from its window and
 * recycles the item views it was showing, so a detached list keeps no adapter attached.
 */
package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true removes and recycles the current item
        // views along with dropping the adapter.
        swapAdapter(null, true);
    }
}
