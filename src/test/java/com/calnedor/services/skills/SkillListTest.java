package com.calnedor.services.skills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnedor.services.R;
import com.calnedor.services.activity.register.AlbumUploadActivity;
import com.calnedor.services.activity.roleCategory.CatTotalActivity;
import com.calnedor.services.activity.roleCategory.MainCatListActivity;
import com.calnedor.services.model.ItemStats;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The skill list, opening a skill, swipe-delete and the confirm button. */
@RunWith(RobolectricTestRunner.class)
public class SkillListTest extends SkillTestSupport {

    private static void touch(View list, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void declaredSkillIsListedOpenedAndSwipedAway() throws Exception {
        String uid = login("13900000011", "pass");
        post("register_skill_total", "uid", uid, "lcat", "1", "s1", 1, "travel", 1, "org", 2, "rs", 1);
        ActivityController<MainCatListActivity> c = Robolectric.buildActivity(MainCatListActivity.class,
                new Intent().putExtra("info", "no")).setup();
        runTasks();
        MainCatListActivity a = c.get();
        SwipeMenuListView list = a.findViewById(R.id.cat_list);
        assertEquals(6, list.getCount());
        assertEquals(1, ((ItemStats) list.getItemAtPosition(1)).getState());
        assertEquals(0, ((ItemStats) list.getItemAtPosition(0)).getState());

        // Tapping the row opens the national guide screen on the saved record.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = started(a, CatTotalActivity.class);
        assertEquals(1, open.getIntExtra("state", 0));

        // A submitted skill makes the confirm button ask first.
        a.findViewById(R.id.main_cat_confirm_btn).performClick();
        assertEquals(a.getString(R.string.dialog_confirm_cat_content),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Swipe the row left and tap "delete", then confirm.
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
        touch(list, MotionEvent.ACTION_MOVE, w - 60, y);
        touch(list, MotionEvent.ACTION_MOVE, w - 250, y);
        touch(list, MotionEvent.ACTION_UP, w - 250, y);
        touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
        touch(list, MotionEvent.ACTION_UP, w - 10, y);
        shadowOf(Looper.getMainLooper()).idle();
        confirmDialog();
        runTasks();
        assertEquals(0, ((ItemStats) list.getItemAtPosition(1)).getState());

        // Back on the list it is still gone, and confirm goes straight to "my page".
        c.pause().resume();
        runTasks();
        list = a.findViewById(R.id.cat_list);
        assertEquals(0, ((ItemStats) list.getItemAtPosition(1)).getState());
        a.findViewById(R.id.main_cat_confirm_btn).performClick();
        Intent page = started(a, AlbumUploadActivity.class);
        assertEquals(0, page.getIntExtra("cat", -1));
        assertTrue(page.getBooleanExtra("scc", false));
    }
}
