/*
 * Forwards a scroll view's touch and scroll events to one ScrollViewCallbacks. A down event
 * records the scroll position and marks the next scroll change as the first of the drag;
 * onScrollChanged passes that flag once and then clears it; up or cancel compares the final
 * position with the recorded one to pick the ScrollState. With no callbacks set, events pass
 * straight through and the flags are left as they were.
 */
package com.calnedor.services.utils.scrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports scroll changes and the start and end of each touch to its callbacks.
 */
public class ObservableScrollView extends ScrollView {
    private ScrollViewCallbacks callbacks;
    /**
     * Scroll position at the last down event, the reference for the direction reported on up or
     * cancel.
     */
    private int downScrollY;
    private boolean firstScroll;
    private boolean dragging;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            callbacks.onScrollChanged(t, firstScroll, dragging);
            // Cleared after reporting, so only the first change after a down carries true.
            firstScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (callbacks != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downScrollY = getScrollY();
                    firstScroll = true;
                    dragging = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    firstScroll = false;
                    int scrollY = getScrollY();
                    // Example: down at 100 and up at 250 gives UP, up at 40 gives DOWN, and an
                    // unchanged position gives STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
