// Stand-in for SimpleSwipeListener of the swipe layout library (com.daimajia.swipe): the callback
// a SwipeLayout calls; override what is needed.
package com.daimajia.swipe;

public class SimpleSwipeListener {

    /** Called when the layout has opened and its action view is fully shown. */
    public void onOpen(SwipeLayout layout) {
    }
}
