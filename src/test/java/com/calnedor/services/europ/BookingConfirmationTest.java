/*
 * Covers booking screens where a booking made while logged out waits until the user registers or
 * logs in, and the success list of matching providers. Each test fills a screen through the helper
 * picks and clicks and follows each started intent into the next activity. It then checks the rows
 * the backend stored in its bookings table, or what the next screen shows. The After hook calls
 * zero on the trip booking and pay screens.
 */
package com.calnedor.services.europ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.BookingSuccessActivity;
import com.calnedor.services.activity.europ.BookingSuccessListActivity;
import com.calnedor.services.activity.europ.EuropTotalBookingActivity;
import com.calnedor.services.activity.europ.EuropTotalBookingIntroActivity;
import com.calnedor.services.activity.europ.YuyueShopActivity;
import com.calnedor.services.activity.europ.YuyueTicketActivity;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.activity.register.AlbumUploadActivity;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.activity.register.RegisterSuccessActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.stub.server.AccountApi;
import com.calnedor.stub.server.Backend;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The confirmation with the matched providers; a booking made logged out is sent after registering or logging in. */
@RunWith(RobolectricTestRunner.class)
public class BookingConfirmationTest extends EuropTestSupport {

    @After
    public void zeroScreens() {
        // The package trip and pay screen classes go to zero after every test.
        zero(EuropTotalBookingActivity.class, MyPayActivity.class);
    }

    /**
     * Adds a booking owned by uid "0" and returns its sn; for example, booking("city") stores and
     * returns "SN-city". Calling it twice with one kind adds two rows with the same sn.
     */
    private static String booking(String kind) {
        Map<String, Object> b = new HashMap<>();
        b.put("uid", "0");
        b.put("kind", kind);
        b.put("sn", "SN-" + kind);
        Backend.table("bookings").add(b);
        return "SN-" + kind;
    }

    @Test
    public void successListShowsTheProvidersWhoServeTheBooking() {
        String provider = AccountApi.createUser("86", "13900000030", "secret");
        Backend.table("users").find(provider).put("uname", "李导");
        Map<String, Object> skill = new HashMap<>();
        skill.put("uid", provider);
        skill.put("sid", "4");
        skill.put("name", "城市导游");
        // The skill's start is stored as a string of epoch milliseconds at local midnight, which
        // is the form the year count is computed from.
        skill.put("edt", String.valueOf(LocalDate.of(2018, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        Backend.table("skills").add(skill);

        BookingSuccessListActivity list = open(BookingSuccessListActivity.class, new Intent().putExtra("sn", booking("city")));
        ListView lv = (ListView) list.findViewById(R.id.booking_success_list);
        // Exactly the one provider with the matching skill appears for the city booking.
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("李导", ((TextView) row.findViewById(R.id.booking_user_list_item_name)).getText().toString());
        assertEquals("城市导游", ((TextView) row.findViewById(R.id.booking_list_item_card)).getText().toString());
        // The years since the skill's start month.
        assertEquals(Period.between(LocalDate.of(2018, 3, 1), LocalDate.now()).getYears() + "年",
                ((TextView) row.findViewById(R.id.booking_list_item_year)).getText().toString());

        // No museum guide has declared: the "no providers yet" layout.
        BookingSuccessListActivity none = open(BookingSuccessListActivity.class, new Intent().putExtra("sn", booking("museum")));
        assertEquals(View.VISIBLE, none.findViewById(R.id.success_no_list_lay).getVisibility());
        // The empty layout replaces the list; it is not shown alongside it.
        assertEquals(View.GONE, none.findViewById(R.id.booking_success_list).getVisibility());

        // A museum booking's success screen tells so once.
        Applications.bookingType = "museum";
        BookingSuccessActivity museum = open(BookingSuccessActivity.class, new Intent());
        assertEquals(museum.getString(R.string.booking_success_txt1),
                ((TextView) museum.findViewById(R.id.booking_success_contents)).getText().toString());
        // After showing the museum text, the screen sets bookingType to "no", so the text is not
        // shown again.
        assertEquals("no", Applications.bookingType);
    }

    @Test
    public void shopBookingMadeLoggedOutIsSentAfterRegistering() throws Exception {
        YuyueShopActivity shop = sendShopBookingLoggedOut();
        started(shop, RegisterActivity.class);
        // Nothing is stored until the user has registered.
        assertTrue(bookings("shop").isEmpty());
        assertEquals(6, Applications.loginTarget);

        String uid = login("13800000031", "secret");
        RegisterSuccessActivity done = open(RegisterSuccessActivity.class, new Intent().putExtra("code", "no"));
        click(done, R.id.reg_success_initial);
        // The sn that the success screen passes on must match the row the backend stored, now
        // owned by the new user.
        String sn = started(done, BookingSuccessListActivity.class).getStringExtra("sn");
        Map<String, Object> b = bookings("shop").get(0);
        assertEquals(sn, b.get("sn"));
        assertEquals(uid, b.get("uid"));
        assertEquals("1002", sent(b).get("sid"));
        // The shop number picker was set to index 1, which sends cn 2, the two places booked.
        assertEquals(2, sent(b).get("cn"));
    }

    @Test
    public void backOnTheSuccessPageSendsTheParkedBookingAndStaysUntilItIsTaken() throws Exception {
        YuyueShopActivity shop = sendShopBookingLoggedOut();
        started(shop, RegisterActivity.class);
        login("13800000035", "secret");
        RegisterSuccessActivity done = open(RegisterSuccessActivity.class, new Intent().putExtra("code", "no"));

        // Without the server the booking is not taken: the page says so and stays.
        Backend.stop();
        back(done);
        Backend.start(PORT);
        assertEquals(done.getString(R.string.confirm_network), ShadowToast.getTextOfLatestToast());
        assertFalse(done.isFinishing());
        // The second press succeeds, opens the success list and finishes the page.
        back(done);
        started(done, BookingSuccessListActivity.class);
        assertTrue(done.isFinishing());
        // The failed attempt stored nothing, so exactly one shop booking exists.
        assertEquals(1, bookings("shop").size());
    }

    /** Books two places at the shop while logged out: the booking waits for the log-in. */
    private static YuyueShopActivity sendShopBookingLoggedOut() {
        YuyueShopActivity shop = open(YuyueShopActivity.class, venue(100, 1));
        pickDateTime(shop, R.id.shop_yuyue_kai_time_txt, 1);
        pick(shop, R.id.shop_yuyue_number, 1);
        click(shop, R.id.shop_yuyue_send_btn);
        return shop;
    }

    private static void back(Activity a) {
        // Only a key-down is dispatched, then pending tasks run so the send can finish.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runTasks();
    }

    @Test
    public void ticketsBookedLoggedOutAreChargedOnThePayScreenAfterRegistering() throws Exception {
        YuyueTicketActivity ticket = open(YuyueTicketActivity.class, venue(400, 0));
        pickDateTime(ticket, R.id.booking_ticket_start_date, 2);
        pickDateTime(ticket, R.id.booking_ticket_end_date, 3);
        pick(ticket, R.id.booking_ticket_adult_number, 2);
        pick(ticket, R.id.booking_ticket_child_number, 1);
        click(ticket, R.id.booking_ticket_start_pay);
        // Paying while logged out sends the user to register instead of the pay screen.
        started(ticket, RegisterActivity.class);

        login("13800000034", "secret");
        RegisterSuccessActivity done = open(RegisterSuccessActivity.class, new Intent().putExtra("code", "no"));
        click(done, R.id.reg_success_initial);
        // The pay screen, opened naming no booking, charges the one just sent.
        MyPayActivity pay = open(MyPayActivity.class, started(done, MyPayActivity.class));
        // The pay screen shows the price of the ticket booking sent after registration.
        assertEquals("70.30", ((TextView) pay.findViewById(R.id.my_booking_pay_price)).getText().toString());
    }

    @Test
    public void shopBookingMadeLoggedOutIsSentAfterLoggingIn() {
        // The account exists beforehand, so the register screen's login button can succeed.
        String uid = AccountApi.createUser("86", "13800000033", "secret");
        YuyueShopActivity shop = sendShopBookingLoggedOut();
        RegisterActivity login = open(RegisterActivity.class, started(shop, RegisterActivity.class));
        type(login, R.id.register_phone, "13800000033");
        type(login, R.id.register_pass, "secret");
        click(login, R.id.register_login_btn);

        RegisterSuccessActivity sending = open(RegisterSuccessActivity.class, started(login, RegisterSuccessActivity.class));
        String sn = started(sending, BookingSuccessListActivity.class).getStringExtra("sn");
        // The sending screen finishes once it has opened the success list.
        assertTrue(sending.isFinishing());
        Map<String, Object> b = bookings("shop").get(0);
        assertEquals(sn, b.get("sn"));
        assertEquals(uid, b.get("uid"));
        assertEquals("1002", sent(b).get("sid"));
    }

    @Test
    public void packageTripMadeLoggedOutIsSentOnceAfterTheProfile() throws Exception {
        EuropTotalBookingActivity trip = open(EuropTotalBookingActivity.class, new Intent());
        GridView roads = (GridView) trip.findViewById(R.id.europ_total_booking_road_grid);
        ((CheckBox) roads.getAdapter().getView(1, null, roads).findViewById(R.id.btn_check)).performClick();
        pick(trip, R.id.europ_total_booking_edit1, 1);
        pick(trip, R.id.europ_total_booking_edit2, 0);
        pickDate(trip, R.id.europ_total_booking_edit4, 1);
        pickDate(trip, R.id.europ_total_booking_edit5, 1);
        click(trip, R.id.europ_total_booking_next);
        EuropTotalBookingIntroActivity intro = open(EuropTotalBookingIntroActivity.class, started(trip, EuropTotalBookingIntroActivity.class));
        click(intro, R.id.europ_total_booking_intro_send);
        started(intro, RegisterActivity.class);
        // The trip screen finishes as soon as the intro screen redirects to register.
        assertTrue(trip.isFinishing());

        login("13800000032", "secret");
        AlbumUploadActivity profile = open(AlbumUploadActivity.class, new Intent().putExtra("cat", 0).putExtra("scc", true));
        click(profile, R.id.album_upload_send);
        started(profile, BookingSuccessListActivity.class);
        // Exactly one booking is stored, under total with lcat "2", and none under oversea.
        assertEquals(1, bookings("total").size());
        assertEquals("2", sent(bookings("total").get(0)).get("lcat"));
        assertTrue(bookings("oversea").isEmpty());
    }
}
