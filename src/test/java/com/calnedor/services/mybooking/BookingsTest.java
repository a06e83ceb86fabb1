/*
 * Exercises the booking list, the bidder screens and itinerary linking against the backend. Each
 * test signs in, creates bookings and bids with post or ScheduleApi, starts a screen with start,
 * drives it by clicks, and reads the backend tables to check what changed. Row taps go through
 * click, whose returned intent is passed straight to start for the next screen, so extras flow
 * from screen to screen. Applications.bookingId carries the selected booking between screens and
 * is set by hand when a test skips the list.
 */
package com.calnedor.services.mybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.myBooking.BookingLinkSuccessActivity;
import com.calnedor.services.activity.myBooking.MyBookingListActivity;
import com.calnedor.services.activity.myBooking.MyBookingStatusActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserListActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.activity.roleCategory.CatCityActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.stub.server.Backend;
import com.calnedor.stub.server.ScheduleApi;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My bookings, their bidders and linking a booking to an itinerary (and a booking's status screen). */
@RunWith(RobolectricTestRunner.class)
public class BookingsTest extends MyAreaTest {

    @After
    public void screens() {
        zero(MyBookingListActivity.class, MyBookingUserListActivity.class, MyPayActivity.class);
    }

    @Test
    public void myBookingsAreFilteredAndOnlyACancellableOneIsDeleted() throws Exception {
        String me = signIn("13800000321");
        String ticket = ticketBooking(me);
        // One booking of category 400 and one of category 200, so each category filter below
        // leaves one row.
        String city = cityBooking(me);
        // A provider's bid on the city order, accepted.
        post("mynews_send_booking_data", "uid", other("13800000322"), "bbid", city, "money", "80.0");
        // Only one bid exists at this point, so the first row of the bids table is the one just
        // posted.
        post("booking_confirm", "uid", me, "bbid", Backend.table("bids").all().get(0).get("id"));
        MyBookingListActivity screen = start(MyBookingListActivity.class, intent(MyBookingListActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.my_booking_list);
        assertEquals(2, list.getAdapter().getCount());

        // Category 200 (the accepted city order): not cancellable, nothing is sent.
        screen.findViewById(R.id.my_booking_category).performClick();
        // pick takes a picker index, not the category code; index 2 is the entry the comment above
        // ties to category 200, and the list drops to that single booking.
        pick(2);
        assertEquals(1, list.getAdapter().getCount());
        // Taps the first menu item of row 0; for this booking the screen only toasts, and no
        // delete request is sent.
        swipeMenuClick(list, 0, 0);
        assertEquals(screen.getString(R.string.my_booking_not_delete_booking), ShadowToast.getTextOfLatestToast());

        // Category 400 (the ticket): deleted once confirmed.
        screen.findViewById(R.id.my_booking_category).performClick();
        pick(4);
        swipeMenuClick(list, 0, 0);
        // The negative button is the one that confirms the deletion here; runTasks then lets the
        // delete request and the reload finish before the counts are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertEquals(0, list.getAdapter().getCount());
        // Only the ticket is gone from the table; the city order survives both attempts.
        assertNull(Backend.table("bookings").find(ticket));
        assertNotNull(Backend.table("bookings").find(city));
    }

    @Test
    public void aBookingDeletedFromALongListLeavesEightShown() throws Exception {
        String me = signIn("13800000451");
        for (int i = 0; i < 10; i++) ticketBooking(me);
        MyBookingListActivity screen = start(MyBookingListActivity.class, intent(MyBookingListActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.my_booking_list);
        // The adapter count includes the footer views, so they are subtracted: ten bookings exist
        // but eight rows show.
        assertEquals(8, list.getAdapter().getCount() - list.getFooterViewsCount());

        // Nine are left, so the first eight of them are shown.
        swipeMenuClick(list, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        // Ten placed minus one deleted leaves nine in the table for this uid.
        assertEquals(9, Backend.table("bookings").where("uid", me).size());
        // After the reload the list still shows eight rows, not the nine that remain, so the shown
        // count stays capped at eight.
        assertEquals(8, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void theCustomerComparesBiddersAndAcceptsOne() throws Exception {
        String me = signIn("13800000341");
        String city = cityBooking(me);
        String early = other("13800000342"), late = other("13800000343");
        post("mynews_send_booking_data", "uid", early, "bbid", city, "money", "120.0");
        // early bids 120.0 first and late bids 90.0 second; the order of these posts decides which
        // bid counts as newest.
        post("mynews_send_booking_data", "uid", late, "bbid", city, "money", "90.0");

        MyBookingListActivity bookings = start(MyBookingListActivity.class, intent(MyBookingListActivity.class));
        Intent open = click((ListView) bookings.findViewById(R.id.my_booking_list), 0, bookings);
        assertEquals(MyBookingUserListActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the row stores the booking id in Applications.bookingId, which the bidder list
        // reads.
        assertEquals(city, Applications.bookingId);

        // Newest bid first.
        MyBookingUserListActivity bidders = start(MyBookingUserListActivity.class, open);
        ListView list = (ListView) bidders.findViewById(R.id.my_booking_user_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the newest bid, late's, and its screen receives the flag extra "flg".
        Intent one = click(list, 0, bidders);
        assertEquals("flg", one.getStringExtra("flag"));

        MyBookingUserActivity bidder = start(MyBookingUserActivity.class, one);
        // late's 90.0 is shown with two decimals, which confirms that row 0 was the later bid.
        assertEquals("90.00", ((TextView) bidder.findViewById(R.id.my_booking_user_pay)).getText().toString());
        // "More" opens the bidder's city guide skill, read-only.
        Map<String, Object> skill = new HashMap<>();
        skill.put("uid", late);
        skill.put("sid", "4");
        skill.put("name", "城市导游");
        // The skill is added straight to the skills table under late's uid before More is tapped,
        // so the lookup More triggers finds it.
        Backend.table("skills").add(skill);
        bidder.findViewById(R.id.my_booking_user_skill_more).performClick();
        runTasks();
        Intent skillScreen = shadowOf(bidder).getNextStartedActivity();
        assertEquals(CatCityActivity.class.getName(), skillScreen.getComponent().getClassName());
        assertEquals(late, skillScreen.getStringExtra("uid"));
        // The view extra set to true opens the skill screen read-only, and the uid extra names the
        // bidder, not the signed-in user.
        assertTrue(skillScreen.getBooleanExtra("view", false));
        bidder.findViewById(R.id.my_booking_user_payment).performClick();
        runTasks();
        Intent status = shadowOf(bidder).getNextStartedActivity();
        assertEquals(MyBookingStatusActivity.class.getName(), status.getComponent().getClassName());
        assertTrue(bidders.isFinishing());
        Map<String, Object> booking = Backend.table("bookings").find(city);
        // Accepting sets late as the booking's provider and finishes the bidder list behind the
        // status screen.
        assertEquals(late, booking.get("provider"));

        // The status screen shows the accepted bidder's price and offers to pay it.
        MyBookingStatusActivity shown = start(MyBookingStatusActivity.class, status);
        assertEquals("90.00", ((TextView) shown.findViewById(R.id.my_booking_status_payment_price)).getText().toString());
        shown.findViewById(R.id.my_booking_status_pay).performClick();
        // The pay intent carries the booking id under the key bid.
        assertEquals(city, shadowOf(shown).getNextStartedActivity().getStringExtra("bid"));
    }

    @Test
    public void aBookingIsLinkedToAnItineraryWithTheChosenBidder() throws Exception {
        String me = signIn("13800000351");
        String city = cityBooking(me);
        String provider = other("13800000352");
        post("mynews_send_booking_data", "uid", provider, "bbid", city, "money", "150.0");
        // A confirmed itinerary that has not started yet: the only kind a booking links to.
        String jid = ScheduleApi.createJourney(me, "巴黎五日", System.currentTimeMillis() + 10L * 24 * 3600 * 1000, 5, 2, "201", "201");
        ScheduleApi.review(jid);
        // The review and then the confirm post give the itinerary the confirmed state the comment
        // above requires for linking.
        post("myschedule_confirm_edit_data", "uid", me, "jid", jid);
        // No list screen runs in this test, so the booking id is handed over directly, as the list
        // would do.
        Applications.bookingId = city;
        MyBookingUserListActivity bidders = start(MyBookingUserListActivity.class, intent(MyBookingUserListActivity.class));

        MyBookingUserActivity bidder = start(MyBookingUserActivity.class, click((ListView) bidders.findViewById(R.id.my_booking_user_list), 0, bidders));
        // The schedule button must be visible, since the test reaches the itinerary list through
        // it.
        assertEquals(View.VISIBLE, bidder.findViewById(R.id.my_booking_user_schedul).getVisibility());
        bidder.findViewById(R.id.my_booking_user_schedul).performClick();
        Intent choose = shadowOf(bidder).getNextStartedActivity();
        // The booking extra set to true makes the itinerary list act as a picker for this booking.
        assertTrue(choose.getBooleanExtra("booking", false));

        MyScheduleListActivity itineraries = start(MyScheduleListActivity.class, choose);
        // Tapping the first itinerary links it and opens BookingLinkSuccessActivity; the booking
        // record then holds both the jid and the chosen bidder as provider.
        Intent linked = click((ListView) itineraries.findViewById(R.id.my_schedule_list), 0, itineraries);
        assertEquals(BookingLinkSuccessActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals(jid, Backend.table("bookings").find(city).get("jid"));
        assertEquals(provider, Backend.table("bookings").find(city).get("provider"));

        BookingLinkSuccessActivity done = start(BookingLinkSuccessActivity.class, linked);
        done.findViewById(R.id.booking_link_success_btn).performClick();
        assertEquals(MyBookingStatusActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps a list row; gives the screen it opens once its request has run. */
    private static Intent click(ListView list, int row, Activity screen) {
        // getView builds a fresh row with no recycled view, and the row index is passed as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        runTasks();
        // runTasks comes first, so a screen opened from a request callback is already recorded;
        // the call returns null if no screen was started.
        return shadowOf(screen).getNextStartedActivity();
    }
}
