/*
 * Walks a shop booking from its detail screen to the screen of its rows. The booking is placed
 * through the backend, and its id is put in Applications.bookingId before the detail screen
 * starts. The intent the More button fires is then started in turn.
 */
package com.calnedor.services.mybooking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.myBooking.MyBookingShopActivity;
import com.calnedor.services.activity.myBooking.MyBookingViewActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.stub.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A booking's details. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailTest extends MyAreaTest {

    @Test
    public void aShopBookingShowsTheShopAndMoreShowsItsRows() throws Exception {
        String me = signIn("13800000331");
        // The reply's bbid is the new booking's id. It is needed for the hand-over below and to
        // look up the booking's sn at the end.
        String shop = (String) post("booking_shop_yuyue", "uid", me, "sid", "1001", "btime", "1767261600000", "cn", 2).get("bbid");
        // My bookings hands the booking over as Applications.bookingId.
        Applications.bookingId = shop;
        MyBookingShopActivity screen = start(MyBookingShopActivity.class, intent(MyBookingShopActivity.class).putExtra("title", "购物"));
        assertEquals("巴黎最大的百货商店", ((TextView) screen.findViewById(R.id.my_booking_shop_contents)).getText().toString());
        // A shop booking costs nothing: no Pay button.
        assertEquals(View.GONE, screen.findViewById(R.id.my_booking_shop_pay_btn).getVisibility());

        screen.findViewById(R.id.my_booking_shop_more_btn).performClick();
        // getNextStartedActivity gives the intent More fired. It is started as is, so the row
        // screen sees exactly the extras the detail screen put in it.
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals("老佛爷百货", more.getStringExtra("title"));
        MyBookingViewActivity view = start(MyBookingViewActivity.class, more);
        ViewGroup rows = (ViewGroup) view.findViewById(R.id.my_booking_view_view);
        assertEquals(6, rows.getChildCount());
        // The first row's second child holds the order number, which must equal the sn column of
        // the stored booking.
        TextView orderNo = (TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        assertEquals(Backend.table("bookings").find(shop).get("sn"), orderNo.getText().toString());
    }
}
