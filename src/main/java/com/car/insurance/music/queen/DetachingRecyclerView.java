/*
 * A RecyclerView that removes its adapter as soon as it is detached from its window, so the
 * detached list no longer holds the adapter or its item views.
 */
package com.car.insurance.music.queen;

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
        // Runs after the superclass detach; passing true to swapAdapter removes and recycles the
        // existing item views along with dropping the adapter.
        swapAdapter(null, true);
    }
}
