package com.calnedor.services.utils.swipMenuListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.calnedor.services.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeMenuListViewTest {
    private final List<String> calls = new ArrayList<>();
    private long time = SystemClock.uptimeMillis();

    private void touch(SwipeMenuListView list, int action, float x, float y) {
        time += 50;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void swipedRowShowsItsMenuAndReportsRowAndItem() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView list = new SwipeMenuListView(activity, null);
        list.setMenuCreator(new SwipeMenuCreator() {
            public void create(SwipeMenu menu) {
                for (int title : new int[]{R.string.change, R.string.delete}) {
                    SwipeMenuItem item = new SwipeMenuItem(activity);
                    item.setBackground(new ColorDrawable(Color.GRAY));
                    item.setWidth(100);
                    item.setTitle(title);
                    item.setTitleColor(Color.WHITE);
                    item.setTitleSize(15);
                    menu.addMenuItem(item);
                }
            }
        });
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                calls.add("menu " + position + "/" + index);
                return false;
            }
        });
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 600);
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;

        // A left swipe past half the 200 px menu opens it.
        touch(list, MotionEvent.ACTION_DOWN, 350, y);
        touch(list, MotionEvent.ACTION_MOVE, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 200, y);
        touch(list, MotionEvent.ACTION_UP, 200, y);
        View content = ((android.view.ViewGroup) row).getChildAt(1);
        assertEquals(-200f, content.getTranslationX(), 0);

        // The second item ("delete") sits at the right 100 px.
        touch(list, MotionEvent.ACTION_DOWN, 350, y);
        touch(list, MotionEvent.ACTION_UP, 350, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[menu 1/1]", calls.toString());
        // Answering false closes the row.
        assertEquals(0f, content.getTranslationX(), 0);
    }
}
