/*
 * Draws a vertical picker from an ArrayWheelAdapter by asking it for a row view for each of five
 * slots around currentItem, then measuring, laying out and drawing each row itself at its slot
 * plus a pixel offset. Touches go to a GestureDetector: scrolling accumulates the offset and turns
 * each whole row height into a step of currentItem, a fling jumps several items, and lifting the
 * finger drops the leftover offset. Every change of currentItem passes through setCurrentItem,
 * which ignores out-of-range or unchanged indexes and notifies the listeners. Touches are handled
 * only once an adapter is set.
 */
package com.calnedor.services.utils.wheel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker showing the current item between two neighbours above and two below. A drag
 * moves one item per row height, a fling several. Indexes outside the adapter are ignored, and
 * the current item is kept when the adapter is replaced, as far as the new adapter reaches.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    private List<WheelChangeListener> changingListeners = new ArrayList<>();
    /**
     * One cached row view per slot, handed back to the adapter as its cachedView so rows are
     * reused between draws.
     */
    private View[] rowViews = new View[VISIBLE_ITEMS];
    /**
     * Row height of 40 dp in pixels, for example 80 px at density 2.
     */
    private int itemHeight;
    // Pixels the rows are drawn below their rest position, while dragging or animating.
    private float offset;
    private Paint linePaint = new Paint();
    private GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        linePaint.setColor(Color.LTGRAY);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous y minus the current one, so dragging down makes the
                // offset grow and the rows move down.
                offset -= distanceY;
                // The cast truncates toward zero: with 80 px rows an offset of 170 gives 2 steps
                // and leaves 10, and -90 gives -1 and leaves -10.
                int steps = (int) (offset / itemHeight);
                offset -= steps * itemHeight;
                // Dragging down by a row brings in the previous item, so the index falls by the
                // number of steps; clamp keeps it in range.
                setCurrentItem(clamp(currentItem - steps));
                // No pulling past the first or the last item.
                if ((currentItem == 0 && offset > 0) || (currentItem == adapter.getItemsCount() - 1 && offset < 0)) {
                    offset = 0;
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A finger moving down brings the earlier items in; 1000 px/s moves about 2 rows.
                setCurrentItem(clamp(currentItem - Math.round(velocityY / (itemHeight * 12f))));
                return true;
            }
        });
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            // The kept index is clamped into the new adapter's range; item 30 with a new adapter
            // of 12 items becomes 11.
            currentItem = clamp(currentItem);
        }
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * animated rolls the rows from the old item to the new one.
     */
    public void setCurrentItem(int index, boolean animated) {
        // Reached from the touch handlers as well as from callers; an unchanged index returns
        // early, so listeners hear only real changes.
        if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        if (animated) {
            // Starts at the distance between the items and runs to 0: going from item 2 to 5 with
            // 80 px rows starts the rows 240 px low, so item 2 first sits in the middle slot and
            // then rolls up out of it.
            ValueAnimator animator = ValueAnimator.ofFloat((index - old) * itemHeight, 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offset = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
        // Listeners are called on a copy of the list, so one may add listeners while being told.
        for (WheelChangeListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
        invalidate();
    }

    public void addChangingListener(WheelChangeListener listener) {
        changingListeners.add(listener);
    }

    /**
     * Needs a non-null adapter; an empty adapter clamps every index to 0.
     */
    private int clamp(int index) {
        return Math.max(0, Math.min(adapter.getItemsCount() - 1, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        // Every event goes to the detector, whose onDown returns true so that the scroll and fling
        // callbacks of the gesture follow.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Drops any part-row drag left over, so the rows snap back to their rest position.
            offset = 0;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five row heights, 400 px with 80 px rows, unless the parent's spec fixes or
        // limits the height.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the five slots vertically; a taller view leaves equal margins above and below.
        int top = (getHeight() - itemHeight * VISIBLE_ITEMS) / 2;
        if (adapter != null) {
            for (int i = 0; i < VISIBLE_ITEMS; i++) {
                // Slot 2 in the middle holds currentItem, slots 0 and 1 the two before it, slots 3
                // and 4 the two after; slots past either end stay empty.
                int index = currentItem + i - VISIBLE_ITEMS / 2;
                if (index < 0 || index >= adapter.getItemsCount()) {
                    continue;
                }
                View row = adapter.getView(index, rowViews[i], null);
                rowViews[i] = row;
                // The rows are not children of this view, so each is measured and laid out here to
                // the wheel's width and one row height before it is drawn.
                row.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
                row.layout(0, 0, getWidth(), itemHeight);
                canvas.save();
                canvas.translate(0, top + i * itemHeight + offset);
                row.draw(canvas);
                canvas.restore();
            }
        }
        // Lines above and below the current item.
        int centerTop = top + itemHeight * (VISIBLE_ITEMS / 2);
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, linePaint);
    }
}
