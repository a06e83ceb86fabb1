/*
 * Exercises the screens for reviewing and editing an itinerary that has been marked reviewed: the
 * daily plan, the service text, the hotel, room guest and driver forms, and the final
 * confirmation. Setup creates a journey for a fresh login through ScheduleApi, reviews it and
 * opens it in the edit screen. Each editor is reached by clicking a view and opening the activity
 * that click started. A successful save is expected to finish both screens and start the edit
 * screen again for the same jid. The open helper, also used by other tests in this package, builds
 * any screen against the application and drains pending tasks before it returns.
 */
package com.calnedor.services.mySchedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.mySchedule.MyScheduleEditActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleEditDateActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleEditDriverActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleEditHotelActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleEditRoomActivity;
import com.calnedor.services.utils.wheel.WheelView;
import com.calnedor.stub.server.Backend;
import com.calnedor.stub.server.ScheduleApi;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Review, edit and confirm an itinerary the agency has reviewed. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEditTest extends TestSupport {
    /**
     * Id of the journey made in setup; the backend queries and intent checks are keyed by it.
     */
    private String jid;
    /**
     * Edit screen opened in setup; tests navigate from it and expect it to finish after each save.
     */
    private MyScheduleEditActivity edit;

    @Before
    public void reviewedItinerary() throws Exception {
        String uid = login("13700000001", "pass1");
        // The start time is ten days ahead, at 86400000 ms per day; the other arguments are the
        // owner, the name, two counts and two city ids.
        jid = ScheduleApi.createJourney(uid, "巴黎罗马", System.currentTimeMillis() + 10 * 86400000L, 3, 3, "201", "301");
        // Marks the journey reviewed, the state every test in this class starts from.
        ScheduleApi.review(jid);
        edit = open(MyScheduleEditActivity.class, new Intent().putExtra("jid", jid));
    }

    @After
    public void zeroScreens() {
        zero(MyScheduleEditActivity.class);
    }

    @Test
    public void reviewEditServiceTextsAndConfirm() {
        // Three days, each a header row and its detail container.
        assertEquals(6, ((ViewGroup) edit.findViewById(R.id.schedule_edit_layout_1)).getChildCount());
        edit.findViewById(R.id.schedule_edit_text_1).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // Saving with an empty service text shows only the empty-item toast.
        dlg.findViewById(R.id.schedule_edit_service_btn).performClick();
        assertEquals(edit.getString(R.string.my_schedule_edit_service_empty_item), ShadowToast.getTextOfLatestToast());
        ((EditText) dlg.findViewById(R.id.schedule_edit_service_contents)).setText("含早餐和门票");
        dlg.findViewById(R.id.schedule_edit_service_btn).performClick();
        // Lets the save finish; the text then shows on the screen and in the journey's other1
        // field.
        runTasks();
        assertEquals("含早餐和门票", ((TextView) edit.findViewById(R.id.schedule_edit_text_1)).getText().toString());
        assertEquals("含早餐和门票", journey().get("other1"));

        edit.findViewById(R.id.my_schedule_edit_conf_btn).performClick();
        // Confirming asks first. The negative button is the one that goes ahead here, after which
        // the screen finishes and confirmed is true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertTrue(edit.isFinishing());
        assertEquals(true, journey().get("confirmed"));
    }

    @Test
    public void editDayTimetable() {
        LinearLayout day1 = (LinearLayout) ((ViewGroup) edit.findViewById(R.id.schedule_edit_layout_1)).getChildAt(0);
        // The first child of the day container is the day header; child 3 of its group at index 1
        // opens the day editor.
        MyScheduleEditDateActivity date = follow(edit, ((ViewGroup) day1.getChildAt(1)).getChildAt(3), MyScheduleEditDateActivity.class);
        LinearLayout rows = (LinearLayout) date.findViewById(R.id.my_schedule_edit_date_layout);
        // Child 1 of the first row is its text field, loaded with day one's first item.
        EditText text = (EditText) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        assertEquals("抵达巴黎", text.getText().toString());

        text.setText("");
        date.findViewById(R.id.my_schedule_edit_date_btn).performClick();
        // An empty item is refused with the empty-edit toast.
        assertEquals(date.getString(R.string.myschedule_edit_date_empty_edit), ShadowToast.getTextOfLatestToast());

        text.setText("抵达巴黎，入住酒店");
        date.findViewById(R.id.my_schedule_edit_date_btn).performClick();
        runTasks();
        assertReopensEdit(date);
        List<Map<String, Object>> days = Backend.table("jdays").where("jid", jid);
        // The first jdays row of the journey is day one, and its items list keeps the text under
        // cnt.
        assertEquals("抵达巴黎，入住酒店", ((List<Map<String, Object>>) days.get(0).get("items")).get(0).get("cnt"));
    }

    @Test
    public void leavingTheDayEditorWithoutTyping() {
        LinearLayout day1 = (LinearLayout) ((ViewGroup) edit.findViewById(R.id.schedule_edit_layout_1)).getChildAt(0);
        ((ViewGroup) day1.getChildAt(1)).getChildAt(3).performClick();
        // Built by hand rather than through open, so the controller is kept for the pause, stop
        // and destroy that follow.
        ActivityController<MyScheduleEditDateActivity> date = Robolectric.buildActivity(MyScheduleEditDateActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup();
        runTasks();
        // Back with no field focused closes the screen.
        date.get().findViewById(R.id.my_schedule_edit_date_back).performClick();
        // Runs the rest of the lifecycle after back; the screen must report that it is finishing.
        date.pause().stop().destroy();
        assertTrue(date.get().isFinishing());
    }

    @Test
    public void stripsFoldTheirPanels() {
        // isShown is false once any ancestor is hidden, so this child shows whether its panel is
        // folded.
        View day = ((ViewGroup) edit.findViewById(R.id.schedule_edit_layout_1)).getChildAt(0);
        // Each click on the strip flips the panel: the first hides it, the second shows it again.
        edit.findViewById(R.id.schedule_edit_block).performClick();
        assertFalse(day.isShown());
        edit.findViewById(R.id.schedule_edit_block).performClick();
        assertTrue(day.isShown());

        // The driver strip folds its editor in the same way.
        View editer = edit.findViewById(R.id.schedule_edit_driver_editer);
        edit.findViewById(R.id.schedule_edit_driver).performClick();
        assertFalse(editer.isShown());
        edit.findViewById(R.id.schedule_edit_driver).performClick();
        assertTrue(editer.isShown());
    }

    @Test
    public void editHotel() {
        // The hotel panel starts hidden; clicking its strip shows it and loads its rows.
        assertFalse(edit.findViewById(R.id.schedule_edit_layout_2).isShown());
        edit.findViewById(R.id.schedule_edit_hotel).performClick();
        runTasks();
        // Second hotel row of the panel, which matches row 1 of the journey's stored hotels
        // checked below.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.schedule_edit_layout_2)).getChildAt(1)).getChildAt(1);
        MyScheduleEditHotelActivity hotel = follow(edit, ((ViewGroup) row.getChildAt(0)).getChildAt(3), MyScheduleEditHotelActivity.class);
        assertEquals("巴黎", ((TextView) hotel.findViewById(R.id.my_schedule_edit_hotel_city)).getText().toString());

        ((EditText) hotel.findViewById(R.id.my_schedule_edit_hotel_phone)).setText("+39 06 1234");
        hotel.findViewById(R.id.my_schedule_edit_hotel_btn).performClick();
        assertEquals(hotel.getString(R.string.myschedule_edit_hotel_empty_name), ShadowToast.getTextOfLatestToast());

        ((EditText) hotel.findViewById(R.id.my_schedule_edit_hotel_name)).setText("Hotel Roma");
        hotel.findViewById(R.id.my_schedule_edit_hotel_city).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.list_picker_dlg_wheel)).setCurrentItem(3);   // 米兰
        picker.findViewById(R.id.list_picker_dlg_determine).performClick();
        hotel.findViewById(R.id.my_schedule_edit_hotel_btn).performClick();
        runTasks();
        assertReopensEdit(hotel);
        Map<String, Object> stored = Backend.table("jhotels").where("jid", jid).get(1);
        assertEquals("Hotel Roma", stored.get("hname"));
        assertEquals("302", stored.get("area"));

        // Loaded again, the form shows the stored name.
        MyScheduleEditHotelActivity again = open(MyScheduleEditHotelActivity.class,
                new Intent().putExtra("jid", (String) stored.get("id")).putExtra("jjid", jid));
        assertEquals("Hotel Roma", ((EditText) again.findViewById(R.id.my_schedule_edit_hotel_name)).getText().toString());
    }

    @Test
    public void editRoomGuests() {
        // The test relies on this map being the stored row itself. The birth set here is what the
        // form shows, and the saved names are read back from the same map.
        Map<String, Object> room = Backend.table("jrooms").where("jid", jid).get(0);
        room.put("birth", "631238400000");
        edit.findViewById(R.id.schedule_edit_room).performClick();
        runTasks();
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.schedule_edit_layout_3)).getChildAt(0)).getChildAt(1);
        MyScheduleEditRoomActivity form = follow(edit, ((ViewGroup) row.getChildAt(0)).getChildAt(3), MyScheduleEditRoomActivity.class);
        String birth = ((TextView) form.findViewById(R.id.my_schedule_edit_room_birth1)).getText().toString();
        // The form shows the stored milliseconds as yyyy-MM-dd in the default time zone, the same
        // format the assertion builds.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(631238400000L), birth);

        type(form, R.id.my_schedule_edit_room_name1, "王芳");
        type(form, R.id.my_schedule_edit_room_first_name1, "Fang");
        type(form, R.id.my_schedule_edit_room_last_name1, "Wang");
        type(form, R.id.my_schedule_edit_room_phone1, "13700000009");
        form.findViewById(R.id.my_schedule_edit_room_btn).performClick();
        // Matches any toast shown, not only the latest. Without a passport nothing is saved, so
        // name stays empty.
        assertTrue(ShadowToast.showedToast(form.getString(R.string.myschedule_edit_room_empty_pasport)));
        assertEquals("", room.get("name"));

        type(form, R.id.my_schedule_edit_room_pasport1, "E12345678");
        form.findViewById(R.id.my_schedule_edit_room_btn).performClick();
        runTasks();
        assertReopensEdit(form);
        assertEquals("王芳", room.get("name"));
        assertEquals("E12345678", room.get("pass"));
        // Birth goes back unchanged, as the same string of milliseconds.
        assertEquals("631238400000", room.get("birth"));
    }

    @Test
    public void editDriverAndCar() {
        // Clicking the driver editor view itself opens the form.
        MyScheduleEditDriverActivity form = follow(edit, edit.findViewById(R.id.schedule_edit_driver_editer), MyScheduleEditDriverActivity.class);
        type(form, R.id.my_schedule_edit_driver_type, "七座商务车");
        type(form, R.id.my_schedule_edit_driver_name, "Marco");
        type(form, R.id.my_schedule_edit_driver_number, "AB123CD");
        form.findViewById(R.id.my_schedule_edit_driver_btn).performClick();
        // The other three fields are filled, so the missing phone is the one reported.
        assertEquals(form.getString(R.string.myschedule_edit_driver_empty_phone), ShadowToast.getTextOfLatestToast());

        type(form, R.id.my_schedule_edit_driver_phone, "+39 333 1234567");
        form.findViewById(R.id.my_schedule_edit_driver_btn).performClick();
        runTasks();
        assertReopensEdit(form);

        // Reopening with the journey id shows the saved type and name.
        MyScheduleEditDriverActivity again = open(MyScheduleEditDriverActivity.class, new Intent().putExtra("jid", jid));
        assertEquals("七座商务车", ((EditText) again.findViewById(R.id.my_schedule_edit_driver_type)).getText().toString());
        assertEquals("Marco", ((EditText) again.findViewById(R.id.my_schedule_edit_driver_name)).getText().toString());
    }

    private Map<String, Object> journey() {
        // Fetched again on each call, so asserts see values written after setup.
        return Backend.table("journeys").find(jid);
    }

    /** After a save the edit screen is closed and opened again for the itinerary. */
    private void assertReopensEdit(Activity form) {
        // After a save, both the form and the edit screen must be finishing.
        assertTrue(edit.isFinishing() && form.isFinishing());
        // The form starts the edit screen again, carrying the same jid.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(MyScheduleEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(jid, next.getStringExtra("jid"));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the view and opens the screen it starts, with the intent it sends. */
    private static <T extends Activity> T follow(Activity from, View button, Class<T> screen) {
        // The started intent must name the expected screen before it is opened with that intent.
        button.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setClass sets the component, so a bare new Intent works too. setup drives the activity
        // up to resumed, and runTasks then lets the loads it started finish before the caller
        // asserts.
        T a = Robolectric.buildActivity(screen, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen)).setup().get();
        runTasks();
        return a;
    }
}
