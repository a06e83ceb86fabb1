/*
 * Books single venues for a logged-in user and checks what reaches the Backend bookings table: a
 * shop appointment, a restaurant table with a meal package and payment, tickets priced per head, a
 * museum group visit in a time slot, and a guided visit started from a ticket venue's detail
 * screen. Venue data comes from a category list through venue() or fromList(), so each booking
 * screen gets the same serialized model a tap would give it. Each form is sent incomplete first to
 * check its validation toast, then completed and sent. The stored params, sn, price and uid are
 * then compared with what the screens passed on.
 */
package com.calnedor.services.europ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.BookingSuccessActivity;
import com.calnedor.services.activity.europ.BookingSuccessListActivity;
import com.calnedor.services.activity.europ.EuropListItemActivity;
import com.calnedor.services.activity.europ.YuyueMuseumActivity;
import com.calnedor.services.activity.europ.YuyueMuseumNextActivity;
import com.calnedor.services.activity.europ.YuyueRestActivity;
import com.calnedor.services.activity.europ.YuyueShopActivity;
import com.calnedor.services.activity.europ.YuyueTicketActivity;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.stub.server.Backend;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Booking a shop, a restaurant, tickets, a museum group visit and a visit with a guide (of a ticket venue that offers one). */
@RunWith(RobolectricTestRunner.class)
public class EuropVenueBookingTest extends EuropTestSupport {
    /**
     * Id returned by login, compared with the uid stored on the shop booking.
     */
    private String uid;

    @Before
    public void loggedIn() throws Exception {
        uid = login("13800000021", "secret");
    }

    @After
    public void zeroScreens() {
        // Hands the museum and payment screen classes to the base class's zero after each test.
        zero(YuyueMuseumActivity.class, MyPayActivity.class);
    }

    @Test
    public void shopAppointment() {
        // The first venue of category 100, passed as the model extra.
        YuyueShopActivity shop = open(YuyueShopActivity.class, venue(100, 0));
        click(shop, R.id.shop_yuyue_send_btn);
        assertEquals(shop.getString(R.string.booking_shop_start_time_empty), toast());

        pickDateTime(shop, R.id.shop_yuyue_kai_time_txt, 1);
        // With the start time set, the missing party size stops the send, and no shop booking is
        // stored.
        click(shop, R.id.shop_yuyue_send_btn);
        assertEquals(shop.getString(R.string.booking_rest_empty_people), toast());
        assertTrue(bookings("shop").isEmpty());

        // Wheel index 2 gives the 3 people sent as cn.
        pick(shop, R.id.shop_yuyue_number, 2);
        type(shop, R.id.shop_yuyue_require_txt, "需要中文导购");
        click(shop, R.id.shop_yuyue_send_btn);
        started(shop, BookingSuccessActivity.class);
        Map<String, Object> sent = sent(bookings("shop").get(0));
        assertEquals("1001", sent.get("sid"));
        assertEquals(3, sent.get("cn"));
        assertEquals("需要中文导购", sent.get("desc"));
        // The pre-authorisation id asked for on opening.
        assertEquals(Backend.table("ccids").all().get(0).get("id"), sent.get("cvid"));
        assertEquals(uid, bookings("shop").get(0).get("uid"));
    }

    @Test
    public void restaurantBookingAndPay() {
        Intent detail = fromList(200, 0);
        // Opened with the detail intent's extras plus a date of now and style 2, as the detail
        // screen's send passes them on.
        YuyueRestActivity rest = open(YuyueRestActivity.class, new Intent(detail)
                .putExtra("date", String.valueOf(System.currentTimeMillis())).putExtra("style", 2));
        // The restaurant offers two packages.
        assertEquals(2, ((GridView) rest.findViewById(R.id.booking_rest_model_grid)).getAdapter().getCount());
        click(rest, R.id.booking_rest_start_yuyue);
        assertEquals(rest.getString(R.string.booking_rest_empty_people), toast());
        // Extras need the party size first.
        click(rest, R.id.booking_rest_islan);
        assertEquals(rest.getString(R.string.booking_rest_empty_people), toast());

        // Wheel index 1 gives a party of 2, sent as total.
        pick(rest, R.id.booking_rest_number, 1);
        pick(rest, R.id.booking_rest_veget_spin, 1);
        // First package, 25.50 € a head, at the stand-in's rate of 7.8.
        assertEquals(rest.getString(R.string.euro_rmb_pay, "51.00", "397.80"),
                ((TextView) rest.findViewById(R.id.booking_rest_intro_pay)).getText().toString());
        // Only now that the party size is set does the send store a rest booking.
        click(rest, R.id.booking_rest_start_yuyue);
        started(rest, BookingSuccessActivity.class);
        Map<String, Object> sent = sent(bookings("rest").get(0));
        assertEquals("1", sent.get("pkg"));
        assertEquals(2, sent.get("total"));
        assertEquals(1, sent.get("c2"));
        assertEquals(2, sent.get("style"));

        click(rest, R.id.booking_rest_start_pay);
        // Paying afterwards passes bid 2001 to the payment screen.
        assertEquals("2001", started(rest, MyPayActivity.class).getStringExtra("bid"));
    }

    @Test
    public void ticketsGoToPayment() {
        // The first venue of category 400, a ticket venue.
        YuyueTicketActivity ticket = open(YuyueTicketActivity.class, venue(400, 0));
        click(ticket, R.id.booking_ticket_start_pay);
        assertEquals(ticket.getString(R.string.booking_ticket_empty_start_time), toast());
        click(ticket, R.id.booking_ticket_end_date);
        // Opening the end date before a start shows the start time toast.
        assertEquals(ticket.getString(R.string.booking_ticket_empty_start_time), toast());

        pickDateTime(ticket, R.id.booking_ticket_start_date, 2);
        pickDateTime(ticket, R.id.booking_ticket_end_date, 1);
        // An end one day ahead, before the start two days ahead, is rejected with this toast.
        assertEquals(ticket.getString(R.string.select_time_then_curr_time), toast());
        pickDateTime(ticket, R.id.booking_ticket_end_date, 3);
        // Index 2 gives 2 adults, sent as total.
        pick(ticket, R.id.booking_ticket_adult_number, 2);
        click(ticket, R.id.booking_ticket_start_pay);
        // The child count is still unset, so the send is stopped.
        assertEquals(ticket.getString(R.string.booking_rest_empty_people), toast());
        pick(ticket, R.id.booking_ticket_child_number, 1);
        click(ticket, R.id.booking_ticket_start_pay);

        Intent payment = started(ticket, MyPayActivity.class);
        assertEquals("4001", payment.getStringExtra("bid"));
        Map<String, Object> b = bookings("ticket").get(0);
        assertEquals(2, sent(b).get("total"));
        assertEquals(1, sent(b).get("total1"));
        // (26.10 + 2) x 2 adults + (13.10 + 1) x 1 child.
        assertEquals("70.30", b.get("price"));
        // The payment screen, named the ticket, charges this booking of it.
        MyPayActivity pay = open(MyPayActivity.class, payment);
        assertEquals("70.30", ((TextView) pay.findViewById(R.id.my_booking_pay_price)).getText().toString());
    }

    @Test
    public void museumGroupVisitIntoATimeSlot() {
        YuyueMuseumActivity museum = open(YuyueMuseumActivity.class, venue(300, 0));
        ((RadioGroup) museum.findViewById(R.id.museum_group_radio)).check(R.id.museum_group);
        // Choosing the group visit shows the child service fee.
        assertEquals("儿童服务费：€3.00", ((TextView) museum.findViewById(R.id.museum_child_group_service_price)).getText().toString());
        // The visit date toast already appears on choosing group, before any send.
        assertEquals(museum.getString(R.string.booking_museum_empty_visit_date), toast());
        click(museum, R.id.museum_start_pay);
        assertEquals(museum.getString(R.string.booking_museum_empty_visit_date), toast());

        pickDate(museum, R.id.museum_visit_date, 1);
        click(museum, R.id.museum_start_pay);
        // With a date set, the time slot is asked for next.
        assertEquals(museum.getString(R.string.booking_museum_empty_exp_time), toast());
        GridView slots = (GridView) museum.findViewById(R.id.museum_time_grid);
        ((CheckBox) slots.getAdapter().getView(0, null, slots).findViewById(R.id.btn_check)).performClick();
        // With a slot checked, the party size is the last thing missing.
        click(museum, R.id.museum_start_pay);
        assertEquals(museum.getString(R.string.booking_rest_empty_people), toast());

        pick(museum, R.id.museum_adult_number, 2);
        pick(museum, R.id.museum_child_number, 1);
        click(museum, R.id.museum_start_pay);
        started(museum, BookingSuccessActivity.class);
        Map<String, Object> sent = sent(bookings("museum").get(0));
        // The group visit sends flag 2 and the checked slot's id 31; adults go as cn1 and children
        // as cn2.
        assertEquals(2, sent.get("flag"));
        assertEquals("31", sent.get("ssid"));
        assertEquals(2, sent.get("cn1"));
        assertEquals(1, sent.get("cn2"));

    }

    @Test
    public void guidedVisitOfATicketVenue() {
        // Row 1 of category 400 is the venue whose booking is stored with sid 4002.
        EuropListItemActivity colosseo = open(EuropListItemActivity.class, fromList(400, 1));
        // The detail screen's intro button starts the museum booking screen.
        click(colosseo, R.id.europ_booking_intro_btn);
        YuyueMuseumActivity museum = open(YuyueMuseumActivity.class, started(colosseo, YuyueMuseumActivity.class));
        click(museum, R.id.booking_museum_explain_time);
        // Opening the explain time picker before a visit date shows the date toast.
        assertEquals(museum.getString(R.string.booking_museum_empty_visit_date), toast());
        pickDate(museum, R.id.museum_visit_date, 1);
        pick(museum, R.id.museum_adult_number, 2);
        click(museum, R.id.museum_start_pay);
        // Date and adults are set, but the explain time is still missing.
        assertEquals(museum.getString(R.string.booking_museum_empty_exp_time), toast());

        museum.findViewById(R.id.booking_museum_explain_time).performClick();
        // Confirming the time picker unchanged sets the explain time, so the send goes on to the
        // guide step.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.time_picker_dlg_determine).performClick();
        click(museum, R.id.museum_start_pay);
        Intent next = started(museum, YuyueMuseumNextActivity.class);
        // The Colosseo's prices travel on: adult ticket 16, adult service 2.
        assertEquals(16f, next.getFloatExtra("a1", 0f), 0f);
        assertEquals(2f, next.getFloatExtra("a12", 0f), 0f);

        YuyueMuseumNextActivity guide = open(YuyueMuseumNextActivity.class, next);
        ((RadioGroup) guide.findViewById(R.id.museum_next_gender)).check(R.id.museum_next_gender_famale);
        ((RadioGroup) guide.findViewById(R.id.museum_next_citizen)).check(R.id.museum_next_citizen_westerner);
        click(guide, R.id.museum_next_start_pay);
        String sn = started(guide, BookingSuccessListActivity.class).getStringExtra("sn");
        Map<String, Object> b = bookings("museum").get(0);
        assertEquals(b.get("sn"), sn);
        assertEquals("4002", b.get("sid"));
        // The guided visit sends flag 1; the female and westerner choices go as gender 2 and nt 2.
        assertEquals(1, sent(b).get("flag"));
        assertEquals(2, sent(b).get("gender"));
        assertEquals(2, sent(b).get("nt"));
        assertEquals(2, sent(b).get("cn1"));
        // The museum screen is finishing once the guide step has booked.
        assertTrue(museum.isFinishing());
        // The shared Applications field records museum as the booking type.
        assertEquals("museum", Applications.bookingType);
    }
}
