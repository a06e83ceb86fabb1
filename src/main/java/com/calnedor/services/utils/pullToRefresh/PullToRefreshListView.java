package com.calnedor.services.utils.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list that asks its listener to refresh when pulled down from its top by more than 60 dp. A
 * spinner in the list header shows until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {
    private OnRefreshListener onRefreshListener;
    private ProgressBar refreshProgress;
    private int pullDistance;
    private float downY;
    private boolean refreshing;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
        refreshProgress = new ProgressBar(context);
        refreshProgress.setVisibility(GONE);
        FrameLayout header = new FrameLayout(context);
        header.addView(refreshProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        refreshProgress.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // The header row is position 0, so it is visible only at the top of the list.
                if (!refreshing && onRefreshListener != null && getFirstVisiblePosition() == 0
                        && event.getY() - downY > pullDistance) {
                    refreshing = true;
                    refreshProgress.setVisibility(VISIBLE);
                    onRefreshListener.onRefresh();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
