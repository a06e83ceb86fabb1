package com.calnedor.services.mySchedule;

import static com.calnedor.services.mySchedule.ScheduleEditTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.mySchedule.MyScheduleCatInfoEditActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleCatInforActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleCatRoomActivity;
import com.calnedor.stub.server.Backend;
import com.calnedor.stub.server.ScheduleApi;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J51-J55: follow a running itinerary, its items, rooming list, bookings per city and notes. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFollowTest extends TestSupport {
    private String jid;

    @Before
    public void runningItinerary() throws Exception {
        String uid = login("13700000002", "pass2");
        jid = ScheduleApi.createJourney(uid, "法意之旅", System.currentTimeMillis() - 86400000L, 4, 3, "201", "301");
        ScheduleApi.review(jid);
        Backend.table("journeys").find(jid).put("confirmed", true);
    }

    @Test
    public void roomingList() {
        Map<String, Object> room = Backend.table("jrooms").where("jid", jid).get(1);
        room.putAll(Map.of("name", "李雷", "py", "Lei", "pym", "Li", "pass", "E7654321", "sex", 1, "birth", "631238400000"));
        MyScheduleCatRoomActivity rooms = open(MyScheduleCatRoomActivity.class, new Intent().putExtra("jid", jid));
        ListView list = (ListView) rooms.findViewById(R.id.my_schedule_cat_room_list);
        // Only room 2 has guests.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2", ((TextView) row.findViewById(R.id.schedule_cat_room_num)).getText().toString());
        assertEquals("Li", ((TextView) row.findViewById(R.id.schedule_cat_room_last)).getText().toString());

        shadowOf(list).performItemClick(0);
        runTasks();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("男", text(detail, R.id.room_info_gender));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(631238400000L), text(detail, R.id.room_info_birth));
        assertEquals("--", text(detail, R.id.room_info_name1));
    }

    @Test
    public void personalNotesAddEditDelete() {
        ActivityController<MyScheduleCatInforActivity> listScreen = Robolectric.buildActivity(MyScheduleCatInforActivity.class).setup();
        runTasks();
        MyScheduleCatInforActivity notes = listScreen.get();
        ListView list = (ListView) notes.findViewById(R.id.my_schedule_cat_info_list);
        assertEquals(0, list.getAdapter().getCount());

        notes.findViewById(R.id.my_schedule_cat_info_edit).performClick();
        MyScheduleCatInfoEditActivity add = open(MyScheduleCatInfoEditActivity.class, shadowOf(notes).getNextStartedActivity());
        add.findViewById(R.id.my_schedule_info_edit_save).performClick();
        assertEquals(add.getString(R.string.my_schedule_edit_info_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.my_schedule_info_edit_contents)).setText("护照放在酒店保险箱");
        add.findViewById(R.id.my_schedule_info_edit_save).performClick();
        runTasks();
        assertTrue(add.isFinishing());
        ((EditText) add.findViewById(R.id.my_schedule_info_edit_contents)).setText("第二条");
        add.findViewById(R.id.my_schedule_info_edit_save).performClick();
        runTasks();

        listScreen.pause().resume();
        runTasks();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("护照放在酒店保险箱", ((TextView) row.findViewById(R.id.schedule_info_item_content)).getText().toString());

        // Tapping a note opens it with its text, to change or delete it.
        shadowOf(list).performItemClick(0);
        MyScheduleCatInfoEditActivity change = open(MyScheduleCatInfoEditActivity.class, shadowOf(notes).getNextStartedActivity());
        EditText text = (EditText) change.findViewById(R.id.my_schedule_info_edit_contents);
        assertEquals("护照放在酒店保险箱", text.getText().toString());
        text.setText("护照在前台");
        change.findViewById(R.id.my_schedule_info_edit_save).performClick();
        runTasks();
        assertEquals("护照在前台", Backend.table("jnotes").all().get(0).get("cnt"));

        // The list's delete icon asks first, then removes the note.
        row.findViewById(R.id.schedule_info_item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Backend.table("jnotes").size());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
