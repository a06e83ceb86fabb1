/*
 * Drives the two-step itinerary creation flow against the Backend tables. The first screen takes a
 * name, a mission, cities, a head count and files in four categories. The second screen takes
 * days, points of entry and exit, and dates, and then submits. Helpers replay each dialog the
 * screens open (list picker, date-time picker, file source chooser) and feed back results the way
 * the platform returns them. A second test checks that an upload made while the backend is stopped
 * reports a network error and stores no file row.
 */
package com.calnedor.services.mySchedule;

import static com.calnedor.services.mySchedule.ScheduleEditTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.mySchedule.MyScheduleCreateActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleGroupInfoActivity;
import com.calnedor.services.activity.roleCategory.CitySortActivity;
import com.calnedor.services.utils.wheel.WheelView;
import com.calnedor.stub.server.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Create an itinerary in two steps with its files. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCreateTest extends TestSupport {

    @After
    public void zeroScreens() {
        zero(MyScheduleCreateActivity.class);
    }

    @Test
    public void createWithFilesThenGroupInfo() throws Exception {
        // The returned user id is compared with the stored journey's owner at the end.
        String uid = login("13700000003", "pass3");
        MyScheduleCreateActivity create = open(MyScheduleCreateActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.my_schedule_create_name)).setText("春季欧洲团");
        ((EditText) create.findViewById(R.id.my_schedule_create_mission)).setText("M-2024-07");
        // Sets the picker wheel to index 0; the inline note names the city at that index.
        pick(create, R.id.my_schedule_create_travel_city_inp, 0);          // 北京
        create.findViewById(R.id.my_schedule_create_travel_txt).performClick();
        // The travel field asks the city sort screen for a result and passes the city picked just
        // before in the city_id extra.
        ShadowActivity.IntentForResult sort = shadowOf(create).getNextStartedActivityForResult();
        assertEquals("101", sort.intent.getStringExtra("city_id"));
        // Opening the requested screen, tapping its first row and handing its result code and
        // intent back to the create screen replays the whole return trip.
        CitySortActivity travels = open(CitySortActivity.class, sort.intent);
        shadowOf((ListView) travels.findViewById(R.id.city_sort_search_list)).performItemClick(0);
        shadowOf(create).receiveResult(sort.intent, shadowOf(travels).getResultCode(), shadowOf(travels).getResultIntent());
        // Wheel index 2 gives three people, which is stored later as cn 3.
        pick(create, R.id.my_schedule_create_number, 2);                   // 3 people

        // Without the driver's file the form goes no further.
        int[] images = {R.id.my_schedule_create_task_img, R.id.my_schedule_create_shop_img,
                R.id.my_schedule_create_hotel_img, R.id.my_schedule_create_driver_img};
        // Attaches files for the first three categories only and leaves the driver slot empty, so
        // Next must refuse.
        for (int i = 0; i < 3; i++) attach(create, create.findViewById(images[i]), "file" + i + ".pdf");
        create.findViewById(R.id.my_schedule_create_next_btn).performClick();
        assertEquals(create.getString(R.string.myschedule_create_empty_driver_file), ShadowToast.getTextOfLatestToast());
        // A null here means that Next started no screen.
        assertNull(shadowOf(create).getNextStartedActivity());
        attach(create, create.findViewById(images[3]), "driver.pdf");
        // One stored row per attached file, so four so far.
        assertEquals(4, Backend.table("jfiles").size());
        // Each row's "+" tile adds to its own category, whichever row was drawn last.
        attach(create, addTile(create, R.id.my_schedule_create_driver_file_layout, 1), "driver2.pdf");
        attach(create, addTile(create, R.id.my_schedule_create_hotel_file_layout, 1), "hotel2.pdf");
        // Exactly two rows carry flag 3. The second file of each row went to that row's category
        // and not to the row drawn last.
        assertEquals(2, Backend.table("jfiles").where("flag", 3).size());

        create.findViewById(R.id.my_schedule_create_next_btn).performClick();
        // Opens the group info screen with the exact intent that Next sent.
        MyScheduleGroupInfoActivity group = open(MyScheduleGroupInfoActivity.class, shadowOf(create).getNextStartedActivity());
        group.findViewById(R.id.my_schedule_group_send_btn).performClick();
        // Sending with nothing picked stops at the check on the point of entry.
        assertEquals(group.getString(R.string.myschedule_create_empty_oa), ShadowToast.getTextOfLatestToast());
        pick(group, R.id.my_schedule_group_day_spin, 4);                     // 5 days
        pick(group, R.id.my_schedule_group_input_1, 0);                      // from 北京
        pick(group, R.id.my_schedule_group_input_2, 0);                      // into Europe at 巴黎
        pick(group, R.id.my_schedule_group_input_3, 2);                      // out at 罗马
        // The start, entry and departure dates are set 10, 11 and 15 wheel steps ahead, in rising
        // order.
        pickDay(group, R.id.my_schedule_group_start_time, 10);
        pickDay(group, R.id.my_schedule_group_europ_input_time, 11);
        pickDay(group, R.id.my_schedule_group_europ_dep_time, 15);
        group.findViewById(R.id.my_schedule_group_send_btn).performClick();
        // Lets the submit request finish before its outcome is checked.
        runTasks();

        assertEquals("行程已提交，等待审核", ShadowToast.getTextOfLatestToast());
        // A successful submit finishes both screens, not just the group screen.
        assertTrue(group.isFinishing() && create.isFinishing());
        Map<String, Object> j = Backend.table("journeys").all().get(0);
        assertEquals("春季欧洲团", j.get("jname"));
        assertEquals(uid, j.get("uid"));
        assertEquals("1", j.get("travel"));
        assertEquals(3, j.get("cn"));
        assertEquals(5, j.get("dayn"));
        assertEquals("301", j.get("oa1"));
        // The draft value links files to this journey, and all six attached files carry it.
        assertEquals(6, Backend.table("jfiles").where("draft", j.get("draft")).size());
    }

    @Test
    public void aFileWhoseUploadFailsSaysSo() throws Exception {
        login("13700000004", "pass4");
        MyScheduleCreateActivity create = open(MyScheduleCreateActivity.class, new Intent());
        // Stopping the backend before the pick makes the upload fail. It is started again on PORT
        // right away, so the later asserts and tests can reach it.
        Backend.stop();
        pickFile(create, create.findViewById(R.id.my_schedule_create_task_img), "task.pdf");
        Backend.start(PORT);
        // The failure shows the network message, and no jfiles row is written.
        assertEquals(create.getString(R.string.confirm_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Backend.table("jfiles").size());
    }

    /** Picks a file for one of the four categories, as the file chooser returns it. */
    private static void attach(MyScheduleCreateActivity create, View tap, String name) throws Exception {
        // Passes only if the latest toast is the upload success text.
        pickFile(create, tap, name);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
    }

    private static void pickFile(MyScheduleCreateActivity create, View tap, String name) throws Exception {
        // Uses a fresh temp directory on each call, so equal names never clash; the content
        // includes the name.
        File f = new File(Files.createTempDirectory("sched").toFile(), name);
        Files.write(f.toPath(), ("file " + name).getBytes());
        tap.performClick();
        AlertDialog way = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry of the source dialog and confirms, then lets the screen start its
        // chooser.
        shadowOf(way).clickOnItem(1);
        way.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        ShadowActivity.IntentForResult chooser = shadowOf(create).getNextStartedActivityForResult();
        // Returns the temp file's file URI with RESULT_OK. Clearing the queue means later
        // getNextStartedActivity calls see only newer launches.
        shadowOf(create).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        shadowOf(create).clearNextStartedActivities();
        // Lets the upload run and its toast appear.
        runTasks();
    }

    /** The image of tile index in a category's tile row. */
    private static View addTile(Activity a, int row, int index) {
        // Row, then the tile at index, then that tile's first child, which is its image.
        return ((ViewGroup) ((ViewGroup) a.findViewById(row)).getChildAt(index)).getChildAt(0);
    }

    /** Opens the list picker behind the view and confirms entry index. */
    static void pick(Activity a, int view, int index) {
        // The dialog this opens is taken as the latest one shown; the wheel is set to index before
        // the confirm button is pressed.
        a.findViewById(view).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.list_picker_dlg_wheel)).setCurrentItem(index);
        d.findViewById(R.id.list_picker_dlg_determine).performClick();
    }

    /** Opens the date-time picker behind the view and confirms the day days ahead. */
    private static void pickDay(Activity a, int view, int days) {
        a.findViewById(view).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.custom_datetime_dlg_wheel_year)).setCurrentItem(days);
        d.findViewById(R.id.custom_datetime_dlg_determine).performClick();
        // A non-empty field shows that the picked value was accepted.
        assertTrue(((TextView) a.findViewById(view)).getText().length() > 0);
    }
}
