// Stand-in for AndroidSwipeLayout's SimpleSwipeListener (com.daimajia.swipe): a SwipeListener that does nothing by default.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {

    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }
}
