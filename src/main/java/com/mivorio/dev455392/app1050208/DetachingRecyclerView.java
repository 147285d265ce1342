/*
 * RecyclerView that drops its adapter as soon as it leaves the window.
 */
package com.mivorio.dev455392.app1050208;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Swapping in a null adapter with removeAndRecycleExistingViews set to true removes and
        // recycles the current child views, so the old adapter no longer holds them after detach.
        swapAdapter(null, true);
    }
}
