/*
 * Walks through the screens for an itinerary that is already under way: the list filtered by
 * status, the timeline with its hotel, flight, booking and weather cards, the service ring,
 * booking in the itinerary's cities, the rooming list and personal notes. Setup logs in, creates a
 * journey that began a day earlier, reviews it and sets confirmed straight on its backend row.
 * Tests seed or change Backend rows directly and open screens with the shared open helper. They
 * reach cards through helpers that find a view by its text or by its place on the itinerary
 * screen's wheel. The shadowed connectivity manager simulates a lost network, and the shadowed
 * location manager supplies the position.
 */
package com.calnedor.services.mySchedule;

import static com.calnedor.services.mySchedule.ScheduleEditTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.mySchedule.MyScheduleCatInfoEditActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleCatInforActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleCatRoomActivity;
import com.calnedor.services.activity.europ.EuropCityNextActivity;
import com.calnedor.services.activity.europ.EuropListItemActivity;
import com.calnedor.services.activity.myBooking.MyBookingMuseumActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleBookingListActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleCitiesListActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleEditActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleItemsActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.stub.server.BookingApi;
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

/** Follow a running itinerary, its items, rooming list, bookings per city and notes. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFollowTest extends TestSupport {
    private String uid, jid;

    @Before
    public void runningItinerary() throws Exception {
        uid = login("13700000002", "pass2");
        // Starts one day in the past. With confirmed set below, this is the single journey the
        // progress filter shows later.
        jid = ScheduleApi.createJourney(uid, "法意之旅", System.currentTimeMillis() - 86400000L, 4, 3, "201", "301");
        ScheduleApi.review(jid);
        // Confirmed is set on the row directly instead of through the edit screen.
        Backend.table("journeys").find(jid).put("confirmed", true);
    }

    @Test
    public void listMyItinerariesByStatus() {
        // Created but not reviewed, so it shows the status 审核中 checked below.
        String review = ScheduleApi.createJourney(uid, "北欧", System.currentTimeMillis() + 20 * 86400000L, 2, 2, "401", "401");
        // Reviewed but not confirmed, so tapping it opens the edit screen.
        String editable = ScheduleApi.createJourney(uid, "西欧", System.currentTimeMillis() + 30 * 86400000L, 2, 2, "201", "202");
        ScheduleApi.review(editable);
        MyScheduleListActivity screen = open(MyScheduleListActivity.class, new Intent());
        ListView list = (ListView) screen.findViewById(R.id.my_schedule_list);
        // The all tab is checked by default and lists the user's three journeys.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((RadioButton) screen.findViewById(R.id.my_schedule_list_all_radio)).isChecked());

        screen.findViewById(R.id.my_schedule_list_unfinished_radio).performClick();
        runTasks();
        // The unfinished tab keeps the two journeys that are not confirmed, with the unreviewed
        // one first.
        assertEquals(2, list.getAdapter().getCount());
        // Passing null as the recycled view builds a fresh row to inspect.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("北欧", ((TextView) row.findViewById(R.id.schedule_list_item_title)).getText().toString());
        assertEquals("审核中", ((TextView) row.findViewById(R.id.schedule_list_item_status)).getText().toString());
        // One under review shows the progress dialog; an editable one opens the edit screen.
        shadowOf(list).performItemClick(0);
        // An unreviewed row opens a dialog instead of starting a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyScheduleEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(editable, next.getStringExtra("jid"));

        screen.findViewById(R.id.my_schedule_list_progress_radio).performClick();
        runTasks();
        // The progress tab shows only the confirmed journey, and tapping it sends that journey's
        // jid.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(jid, shadowOf(screen).getNextStartedActivity().getStringExtra("jid"));
    }

    @Test
    public void followRunningItinerary() {
        Map<String, Object> hotel = Backend.table("jhotels").where("jid", jid).get(0);
        // Gives the first hotel row a name and phone, so the timeline has text to find and the
        // dialog has values to show.
        hotel.putAll(Map.of("hname", "Hotel Lutetia", "phone", "+33 1 49 54 46 00"));
        MyScheduleActivity screen = open(MyScheduleActivity.class, new Intent().putExtra("jid", jid));
        assertEquals("法意之旅", ((TextView) screen.findViewById(R.id.schedule_circle_title)).getText().toString());
        View timeline = screen.findViewById(R.id.schedule_item_layout);

        ((View) find(timeline, "Hotel Lutetia").getParent().getParent()).performClick();
        runTasks();
        Dialog hotelInfo = ShadowDialog.getLatestDialog();
        assertEquals("Hotel Lutetia", text(hotelInfo, R.id.schedule_info_room_contents));
        assertEquals("+33 1 49 54 46 00", text(hotelInfo, R.id.schedule_hotel_det_phone));

        // The flight card of the first day
        ((View) find(timeline, "抵达巴黎").getParent().getParent()).performClick();
        runTasks();
        // The flight card's dialog text includes the day's item among its other text.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.schedule_cat_txt_contents).contains("抵达巴黎"));

        // Weather needs a position.
        wheelItem(screen, 0).performClick();
        // With no location known, the weather place only shows the position error toast.
        assertEquals(screen.getString(R.string.my_schedule_error_position), ShadowToast.getTextOfLatestToast());
        LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.86);
        paris.setLongitude(2.35);
        // Enables GPS and sets a last known fix; the weather dialog then includes its latitude.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        wheelItem(screen, 0).performClick();
        runTasks();
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.weather_dlg_detail).contains("48.86"));
    }

    @Test
    public void serviceItemsOpenTheirBooking() {
        // add returns the new row's id. The booking belongs to this journey and user, is of kind
        // museum and cat 300, and is placed in city 201.
        String bbid = Backend.table("bookings").add(Map.of("uid", uid, "kind", "museum", "cat", 300, "title", "卢浮宫",
                "cattitle", "博物馆", "stn", "待确认", "jid", jid, "area", "201", "date", "--"));
        MyScheduleActivity screen = open(MyScheduleActivity.class, new Intent().putExtra("jid", jid));
        // The booking shows in the timeline and opens its booking screen.
        ((View) find(screen.findViewById(R.id.schedule_item_layout), "卢浮宫").getParent().getParent()).performClick();
        assertEquals(MyBookingMuseumActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Tapping the card also stores the booking id in Applications.bookingId.
        assertEquals(bbid, Applications.bookingId);

        wheelItem(screen, 2).performClick();
        // Place 2 of the wheel opens the items screen.
        MyScheduleItemsActivity items = open(MyScheduleItemsActivity.class, shadowOf(screen).getNextStartedActivity());
        ViewGroup ring = (ViewGroup) items.findViewById(R.id.my_schedule_item_main_layout);
        // The museum item (ring place 3) carries a badge with one booking.
        ViewGroup museum = (ViewGroup) ((ViewGroup) ring.getChildAt(3)).getChildAt(1);
        assertEquals("1", ((TextView) museum.getChildAt(2)).getText().toString());
        museum.getChildAt(0).performClick();
        runTasks();
        Dialog item = ShadowDialog.getLatestDialog();
        assertEquals("卢浮宫", text(item, R.id.schedule_cat_txt_title));
        // The dialog's button starts the booking screen with the id under bid.
        item.findViewById(R.id.schedule_cat_txt_btn).performClick();
        Intent booking = shadowOf(items).getNextStartedActivity();
        assertEquals(MyBookingMuseumActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals(bbid, booking.getStringExtra("bid"));
    }

    @Test
    public void bookServicesInItineraryCity() {
        MyScheduleActivity screen = open(MyScheduleActivity.class, new Intent().putExtra("jid", jid));
        // Place 7 of the wheel opens the booking offer, which names the journey's cities joined by
        // 、.
        wheelItem(screen, 7).performClick();
        runTasks();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(text(offer, R.id.schedule_cat_booking_content).contains("巴黎、罗马"));
        offer.findViewById(R.id.schedule_cat_booking_btn).performClick();
        MyScheduleCitiesListActivity cities = open(MyScheduleCitiesListActivity.class, shadowOf(screen).getNextStartedActivity());
        ListView cityList = (ListView) cities.findViewById(R.id.my_schedule_cities_list);
        // Two rows, matching the two cities named in the offer.
        assertEquals(2, cityList.getAdapter().getCount());

        shadowOf(cityList).performItemClick(0);
        MyScheduleBookingListActivity paris = open(MyScheduleBookingListActivity.class, shadowOf(cities).getNextStartedActivity());
        assertEquals("巴黎", ((TextView) paris.findViewById(R.id.schedule_booking_header_city)).getText().toString());
        // The header shows the first venue BookingApi lists for 200 in city 201.
        assertEquals(BookingApi.venues(200, "201").get(0).get("name"),
                ((TextView) paris.findViewById(R.id.booking_rest_title)).getText().toString());
        ListView spots = (ListView) paris.findViewById(R.id.my_schedule_booking_list);
        // The header, then the museums and sights of Paris.
        assertEquals(1 + BookingApi.venues(300, "201").size() + BookingApi.venues(400, "201").size(), spots.getAdapter().getCount());

        // City transport for this city and itinerary
        View row = spots.getAdapter().getView(1, null, spots);
        row.findViewById(R.id.sch_booking_list_item_btn3).performClick();
        Intent transport = shadowOf(paris).getNextStartedActivity();
        assertEquals(EuropCityNextActivity.class.getName(), transport.getComponent().getClassName());
        assertEquals("201", transport.getStringExtra("id"));
        assertEquals(jid, transport.getStringExtra("jid"));

        // The restaurant opens its venue page.
        paris.findViewById(R.id.booking_rest_image).performClick();
        runTasks();
        Intent venue = shadowOf(paris).getNextStartedActivity();
        assertEquals(EuropListItemActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals(jid, ((EuropMainListModel) venue.getSerializableExtra("model")).getJourneyId());
    }

    @Test
    public void roomingList() {
        // Puts a guest on the second room row; rooms without guests are left out of the list.
        Map<String, Object> room = Backend.table("jrooms").where("jid", jid).get(1);
        room.putAll(Map.of("name", "李雷", "py", "Lei", "pym", "Li", "pass", "E7654321", "sex", 1, "birth", "631238400000"));
        MyScheduleCatRoomActivity rooms = open(MyScheduleCatRoomActivity.class, new Intent().putExtra("jid", jid));
        ListView list = (ListView) rooms.findViewById(R.id.my_schedule_cat_room_list);
        // Only room 2 has guests.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows room number 2, with pym as the last name.
        assertEquals("2", ((TextView) row.findViewById(R.id.schedule_cat_room_num)).getText().toString());
        assertEquals("Li", ((TextView) row.findViewById(R.id.schedule_cat_room_last)).getText().toString());

        shadowOf(list).performItemClick(0);
        runTasks();
        Dialog detail = ShadowDialog.getLatestDialog();
        // sex 1 is shown as 男, and birth uses the same yyyy-MM-dd format as the edit form.
        assertEquals("男", text(detail, R.id.room_info_gender));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(631238400000L), text(detail, R.id.room_info_birth));
        assertEquals("--", text(detail, R.id.room_info_name1));
    }

    @Test
    public void personalNotesAddEditDelete() {
        // Built without an intent and kept as a controller, so it can be paused and resumed later
        // to reload the list.
        ActivityController<MyScheduleCatInforActivity> listScreen = Robolectric.buildActivity(MyScheduleCatInforActivity.class).setup();
        runTasks();
        MyScheduleCatInforActivity notes = listScreen.get();
        ListView list = (ListView) notes.findViewById(R.id.my_schedule_cat_info_list);
        // This user has no notes yet.
        assertEquals(0, list.getAdapter().getCount());

        notes.findViewById(R.id.my_schedule_cat_info_edit).performClick();
        MyScheduleCatInfoEditActivity add = open(MyScheduleCatInfoEditActivity.class, shadowOf(notes).getNextStartedActivity());
        assertFalse(add.findViewById(R.id.my_schedule_info_edit_delete).isShown());      // a new note has nothing to delete
        add.findViewById(R.id.my_schedule_info_edit_save).performClick();
        // Saving an empty note only shows a toast.
        assertEquals(add.getString(R.string.my_schedule_edit_info_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.my_schedule_info_edit_contents)).setText("护照放在酒店保险箱");
        add.findViewById(R.id.my_schedule_info_edit_save).performClick();
        runTasks();
        // The first save finishes the add screen, yet its views are still driven to save a second
        // note; the list count of 2 below confirms that save.
        assertTrue(add.isFinishing());
        ((EditText) add.findViewById(R.id.my_schedule_info_edit_contents)).setText("第二条");
        add.findViewById(R.id.my_schedule_info_edit_save).performClick();
        runTasks();

        // Pausing and resuming reloads the list from the backend.
        listScreen.pause().resume();
        runTasks();
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the first note added. This row view is kept and used later for its delete icon.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("护照放在酒店保险箱", ((TextView) row.findViewById(R.id.schedule_info_item_content)).getText().toString());

        // Tapping a note opens it with its text, to change or delete it.
        shadowOf(list).performItemClick(0);
        MyScheduleCatInfoEditActivity change = open(MyScheduleCatInfoEditActivity.class, shadowOf(notes).getNextStartedActivity());
        EditText text = (EditText) change.findViewById(R.id.my_schedule_info_edit_contents);
        assertTrue(change.findViewById(R.id.my_schedule_info_edit_delete).isShown());
        assertEquals("护照放在酒店保险箱", text.getText().toString());
        text.setText("护照在前台");
        change.findViewById(R.id.my_schedule_info_edit_save).performClick();
        runTasks();
        // The change rewrites the first stored note in place; the delete below leaves one row, so
        // no new row was added.
        assertEquals("护照在前台", Backend.table("jnotes").all().get(0).get("cnt"));

        // The list's delete icon asks first, then removes the note.
        row.findViewById(R.id.schedule_info_item_delete).performClick();
        // The negative button is the one that confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        // Both the list and the backend table drop to one note.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Backend.table("jnotes").size());
    }

    @Test
    public void notesOpenedWithoutANetworkWaitForTheScreenToOpenAgain() {
        ConnectivityManager cm = (ConnectivityManager) Applications.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the active network can be restored afterwards.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device count as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MyScheduleCatInforActivity> screen = Robolectric.buildActivity(MyScheduleCatInforActivity.class).setup();
        runTasks();
        // Opening while offline shows the network message.
        assertEquals(screen.get().getString(R.string.confirm_network), ShadowToast.getTextOfLatestToast());
        // Back online, a return to the screen leaves it as it was.
        shadowOf(cm).setActiveNetworkInfo(online);
        screen.pause().resume();
        runTasks();
        // Resuming after the network returns does not load the list, so the list still has no
        // adapter.
        assertNull(((ListView) screen.get().findViewById(R.id.my_schedule_cat_info_list)).getAdapter());
    }

    @Test
    public void aNoteAddedFromAnOpenedOneKeepsTheOpenedOne() {
        // Seeds one stored note for this user.
        Backend.table("jnotes").add(Map.of("uid", uid, "date", System.currentTimeMillis(), "cnt", "护照放在酒店保险箱"));
        MyScheduleCatInforActivity notes = open(MyScheduleCatInforActivity.class, new Intent());
        shadowOf((ListView) notes.findViewById(R.id.my_schedule_cat_info_list)).performItemClick(0);
        MyScheduleCatInfoEditActivity note = open(MyScheduleCatInfoEditActivity.class, shadowOf(notes).getNextStartedActivity());

        // The add icon turns the opened note's screen into a new note.
        note.findViewById(R.id.my_schedule_info_edit_add).performClick();
        ((EditText) note.findViewById(R.id.my_schedule_info_edit_contents)).setText("明早八点集合");
        note.findViewById(R.id.my_schedule_info_edit_save).performClick();
        runTasks();
        // A second row is added, and the opened note keeps its original text.
        assertEquals(2, Backend.table("jnotes").size());
        assertEquals("护照放在酒店保险箱", Backend.table("jnotes").all().get(0).get("cnt"));
    }

    /** The image of place i on the itinerary screen's wheel. */
    private static View wheelItem(MyScheduleActivity screen, int i) {
        // Child i of the main frame is a wheel place, and its child 1 is the image or a group that
        // wraps it.
        ViewGroup place = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.my_schedule_main_frame)).getChildAt(i);
        View image = place.getChildAt(1);
        // When the image is wrapped in a group, the group's first child is taken.
        return image instanceof ViewGroup ? ((ViewGroup) image).getChildAt(0) : image;
    }

    /** The TextView under root whose text contains text. */
    private static View find(View root, String text) {
        // Depth-first search in pre-order that returns the first TextView whose text contains the
        // given text, or null when no view matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    private static String text(Dialog d, int id) {
        // Text of the dialog view with this id; the view must be a TextView.
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
