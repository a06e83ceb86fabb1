/*
 * Wraps any ListAdapter so that each row view sits on top of a row of menu buttons, and slides
 * that view sideways during a horizontal drag to uncover them. setAdapter installs a delegating
 * adapter whose getView builds a MenuRow once per new row view, filling its menu through the
 * creator. dispatchTouchEvent then tracks one gesture at a time in touchedRow, swiping and
 * startTranslation, while openRow remembers the one row left open between gestures. Menus are
 * built only when a row view is first created, so a creator set after rows exist reaches only rows
 * created later.
 */
package com.calnedor.services.utils.swipMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A list whose rows slide left under the finger to reveal the menu the creator gave them. A row
 * opens when slid past half its menu; touching another row closes it. Tapping a menu item reports
 * the row position and the item index; a false answer closes the row.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Minimum horizontal travel in pixels before a move counts as a swipe, taken from the platform
     * touch slop.
     */
    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * Content translation of the touched row at down, so a drag on an open row continues from its
     * open position: -200 plus a 50 px drag to the right gives -150.
     */
    private float startTranslation;
    /**
     * True once the current gesture has been claimed as a horizontal swipe; reset at each down and
     * at up or cancel.
     */
    private boolean swiping;
    private MenuRow touchedRow;
    /**
     * Row left open by the last swipe, or null; a down on any other row closes it, so one open row
     * is tracked at a time.
     */
    private MenuRow openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Each row of the given adapter is wrapped in a MenuRow; items, ids and view types stay the
     * adapter's own.
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Data-set observers are registered on the wrapped adapter itself, so its change
        // notifications reach this list directly.
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast relies on every view this adapter returns being a MenuRow.
                MenuRow row = (MenuRow) convertView;
                if (row == null) {
                    SwipeMenu menu = new SwipeMenu();
                    if (menuCreator != null) {
                        menuCreator.create(menu);
                    }
                    row = new MenuRow(getContext(), menu);
                }
                // Rewritten on each bind, so a menu click reports the row's current adapter
                // position, not the one it had when created.
                row.position = position;
                // The row's previous content is offered as the wrapped adapter's convertView;
                // setContent swaps views only when the adapter returns a different one.
                row.setContent(adapter.getView(position, row.content, row));
                // A recycled row may have been left open, so each bind closes it.
                row.slide(0);
                return row;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                // pointToPosition gives an adapter position; subtracting the first visible
                // position turns it into a child index. A point outside any row gives -1 and so no
                // child, and a non-MenuRow child such as a header leaves touchedRow null.
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchedRow = child instanceof MenuRow ? (MenuRow) child : null;
                // A down anywhere but on the open row closes it before the new gesture starts; a
                // down on the open row keeps it, so the drag can close or reopen it.
                if (openRow != null && openRow != touchedRow) {
                    openRow.slide(0);
                    openRow = null;
                }
                startTranslation = touchedRow == null ? 0 : touchedRow.content.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // A swipe starts only on a row with menu buttons, after the finger passes the
                // touch slop and moves more sideways than vertically; with a slop of 16, dx 20 and
                // dy 8 starts it, dx 20 and dy 25 does not.
                if (!swiping && touchedRow != null && touchedRow.menuView.getChildCount() > 0
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    // The list and the row stop handling this gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    // The copy came from obtain, so it is returned to the pool once dispatched.
                    cancel.recycle();
                }
                if (swiping) {
                    touchedRow.slide(startTranslation + dx);
                    // Returning without calling super keeps the list from scrolling while the row
                    // follows the finger; slide clamps the result between minus the menu width and
                    // 0.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Snap rule: with a 200 px menu, a translation of -120 is past -100 and opens
                    // fully to -200, while -80 closes back to 0.
                    if (touchedRow.content.getTranslationX() < -touchedRow.menuView.getWidth() / 2f) {
                        touchedRow.slide(-touchedRow.menuView.getWidth());
                        openRow = touchedRow;
                    } else {
                        touchedRow.slide(0);
                    }
                    // The up is consumed here; the list already received a cancel for this gesture
                    // when the swipe began.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Row: the menu buttons at the right edge, under the adapter's view.
     */
    private class MenuRow extends FrameLayout {
        final SwipeMenu menu;
        final LinearLayout menuView;
        /**
         * The wrapped adapter's view, drawn above menuView because it is added after it.
         */
        View content;
        int position;

        MenuRow(Context context, final SwipeMenu menu) {
            super(context);
            this.menu = menu;
            menuView = new LinearLayout(context);
            // Menu container pinned to the right edge and as wide as its buttons; added first so
            // that content added later draws over it.
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setText(item.title);
                button.setTextColor(item.titleColor);
                button.setTextSize(item.titleSize);
                button.setBackground(item.background);
                // Copied into a final local so each button's listener reports its own index.
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null listener, or one answering false, closes the row and forgets it
                        // as the open row; true leaves it open.
                        if (onMenuItemClickListener == null || !onMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                            slide(0);
                            openRow = null;
                        }
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        /**
         * Called on every bind; the old content is removed only when the adapter returned a new
         * view.
         */
        void setContent(View view) {
            if (view != content) {
                removeView(content);
                content = view;
                addView(view);
            }
        }

        /**
         * Moves the content to x (from minus the menu width to 0); the menu shows only when moved.
         */
        void slide(float x) {
            // Example: with a 200 px menu, slide(-250) clamps to -200 and slide(30) to 0. Before
            // the menu is laid out its width is 0, so the content stays at 0.
            float translation = Math.max(-menuView.getWidth(), Math.min(0, x));
            content.setTranslationX(translation);
            // INVISIBLE hides the menu at rest while keeping its place in the layout.
            menuView.setVisibility(translation < 0 ? VISIBLE : INVISIBLE);
        }
    }

    public interface OnMenuItemClickListener {
        /**
         * position is the row's adapter position and index the button's place in the menu counted
         * from the left; returning true keeps the row open.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}
