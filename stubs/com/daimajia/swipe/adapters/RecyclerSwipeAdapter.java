// Stand-in for RecyclerSwipeAdapter of the swipe layout library (com.daimajia.swipe.adapters): a
// RecyclerView adapter whose items hold a SwipeLayout.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** The id of the SwipeLayout inside the item at this position. */
    public abstract int getSwipeLayoutResourceId(int position);
}
