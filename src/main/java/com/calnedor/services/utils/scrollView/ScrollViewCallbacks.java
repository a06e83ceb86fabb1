package com.calnedor.services.utils.scrollView;

public interface ScrollViewCallbacks {
    /**
     * firstScroll is true for the first change after a touch went down, dragging while the finger
     * is down.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
