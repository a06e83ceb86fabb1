/*
 * Drives the personal-data screens under Robolectric and checks them against the Backend tables.
 * The screens are an availability calendar whose picked day is stored and read back, an Alipay
 * payout form that checks its two fields before saving, and the bill list with its filters, detail
 * screen and paging. Each test signs a user in, starts the screen, acts on its views, and then
 * checks both what the views show and the rows Backend.table returns. The bill tests first post a
 * bid and confirm it, once per bill, so that the list has entries to show.
 */
package com.calnedor.services.mybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.myData.AlipayUserActivity;
import com.calnedor.services.activity.myData.MyBillActivity;
import com.calnedor.services.activity.myData.MyBillDetailActivity;
import com.calnedor.services.activity.myData.MyTimeScheduleActivity;
import com.calnedor.services.utils.calendar.CalendarPickerView;
import com.calnedor.services.utils.dialog.AlipayTxtDialog;
import com.calnedor.stub.server.Backend;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The calendar, the Alipay payout account and the bills. */
@RunWith(RobolectricTestRunner.class)
public class MyDataTest extends MyAreaTest {

    @Test
    public void availabilityCalendarIsSavedAndShownAgain() throws Exception {
        // The returned uid is the key under which the calendar row is looked up once the dates are
        // saved.
        String uid = signIn("13800000041");
        MyTimeScheduleActivity screen = start(MyTimeScheduleActivity.class, intent(MyTimeScheduleActivity.class));
        CalendarPickerView calendar = (CalendarPickerView) screen.findViewById(R.id.calendar_view);
        // Tap today in the first month.
        ViewGroup month = (ViewGroup) calendar.getAdapter().getView(0, null, calendar);
        // The label is today's day number, such as "7" on the seventh; clickDay looks through the
        // whole month view for a clickable text cell with that label.
        clickDay(month, String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        screen.findViewById(R.id.calendar_confirm).performClick();
        // The stored row is read only after runTasks, so the confirm click's work has to have
        // finished before the assertions.
        runTasks();

        assertTrue(screen.isFinishing());
        List<Date> selected = calendar.getSelectedDates();
        // The calendar row keeps each date as a string of epoch milliseconds, so the selected Date
        // goes through getTime and String.valueOf before the comparison; the raw List cast is
        // there because the row value is typed as Object.
        assertEquals(String.valueOf(selected.get(0).getTime()), ((List) Backend.table("calendar").find(uid).get("dates")).get(0));
        // A fresh screen has to show the same selection, which shows that the stored dates are
        // loaded again when the screen starts.
        MyTimeScheduleActivity again = start(MyTimeScheduleActivity.class, intent(MyTimeScheduleActivity.class));
        assertEquals(selected, ((CalendarPickerView) again.findViewById(R.id.calendar_view)).getSelectedDates());
    }

    @Test
    public void alipayAccountNeedsAccountAndNameThenIsKept() throws Exception {
        String uid = signIn("13800000042");
        AlipayUserActivity screen = start(AlipayUserActivity.class, intent(AlipayUserActivity.class));
        EditText account = (EditText) screen.findViewById(R.id.my_alipay_user_inp);
        EditText name = (EditText) screen.findViewById(R.id.my_alipay_user_name_inp);
        View send = screen.findViewById(R.id.my_alipay_user_btn);

        // With both fields empty, the account check fails first, and the toast text is the account
        // field's hint string.
        send.performClick();
        assertEquals(screen.getString(R.string.my_data_alipay_user_inp_hint), ShadowToast.getTextOfLatestToast());
        account.setText("pay@example.com");
        // With only the account filled in, the name check fails next, so the checks run account
        // first and name second.
        send.performClick();
        assertEquals(screen.getString(R.string.my_data_alipay_user_name_inp_hint), ShadowToast.getTextOfLatestToast());
        runTasks();
        // No alipay row exists after the failed attempts, so a form that fails its checks stores
        // nothing.
        assertNull(Backend.table("alipay").find(uid));

        name.setText("张三");
        send.performClick();
        runTasks();
        // A complete form ends with an AlipayTxtDialog showing; nothing here asserts that the
        // screen closes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlipayTxtDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AlipayUserActivity again = start(AlipayUserActivity.class, intent(AlipayUserActivity.class));
        assertEquals("pay@example.com", ((EditText) again.findViewById(R.id.my_alipay_user_inp)).getText().toString());
        assertEquals("张三", ((EditText) again.findViewById(R.id.my_alipay_user_name_inp)).getText().toString());
        // Once an account is stored, the reopened form is filled in from it and the content text
        // is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.my_alipay_user_content_txt).getVisibility());
    }

    @Test
    public void billOfAnAcceptedBidIsListedFilteredAndDetailed() throws Exception {
        // The booking belongs to customer, while me, signed in last, is the provider whose bills
        // are listed.
        String customer = other("13800000043");
        String booking = cityBooking(customer);
        String me = signIn("13800000044");
        // The bid amount of 80.0 is what the detail screen later shows as "€80.00".
        post("mynews_send_booking_data", "uid", me, "bbid", booking, "money", "80.0");
        // Only one bid exists here, so the first row of the bids table is this provider's bid;
        // confirming it produces the single bill.
        post("booking_confirm", "uid", customer, "bbid", Backend.table("bids").all().get(0).get("id"));

        MyBillActivity bills = start(MyBillActivity.class, intent(MyBillActivity.class));
        ListView list = (ListView) bills.findViewById(R.id.my_bill_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The click is not carried through to a new screen; the Intent it starts is captured so
        // its extras can be passed on below.
        Intent open = shadowOf(bills).getNextStartedActivity();
        assertEquals(MyBillDetailActivity.class.getName(), open.getComponent().getClassName());

        // The detail screen is started with that same Intent, so it reads exactly the extras the
        // list row supplied.
        MyBillDetailActivity detail = start(MyBillDetailActivity.class, open);
        // 80.0 is shown with two decimals and a euro sign.
        assertEquals("€80.00", ((TextView) detail.findViewById(R.id.my_bill_detail_price)).getText().toString());
        assertEquals(Backend.table("bookings").find(booking).get("sn"),
                ((TextView) detail.findViewById(R.id.my_bill_detail_no)).getText().toString());

        // Not paid yet: the paid filter lists nothing.
        ((RadioGroup) bills.findViewById(R.id.my_bill_radio_group)).check(R.id.my_bill_paid_radio);
        runTasks();
        // A confirmed bid that has not been paid is missing from the paid filter, so the list
        // drops to zero rows after the reload.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void billsAreListedFromTheFirstPageAgainAfterScrollingToTheEnd() throws Exception {
        String customer = other("13800000045");
        String me = signIn("13800000046");
        // Nine accepted bids are one more than the first page holds, which forces a second page.
        for (int i = 0; i < 9; i++) {
            String booking = cityBooking(customer);
            post("mynews_send_booking_data", "uid", me, "bbid", booking, "money", "80.0");
            // Several bids exist by now, so where on bbid picks the bid for the booking that was
            // just created.
            post("booking_confirm", "uid", customer, "bbid", Backend.table("bids").where("bbid", booking).get(0).get("id"));
        }
        MyBillActivity bills = start(MyBillActivity.class, intent(MyBillActivity.class));
        ListView list = (ListView) bills.findViewById(R.id.my_bill_list);
        // The first page holds eight of the nine bills.
        assertEquals(8, list.getAdapter().getCount());

        // Scrolled to the end, the ninth bill is shown.
        list.setSelection(7);
        runTasks();
        // Main-looper time is moved ahead by 300 ms so that delayed work posted by the scroll can
        // run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // 8 from the first page plus 1 from the second makes 9.
        assertEquals(9, list.getAdapter().getCount());

        // Another filter lists from the first page again: all nine are completed.
        ((RadioGroup) bills.findViewById(R.id.my_bill_radio_group)).check(R.id.my_bill_completed_radio);
        runTasks();
        // All nine bills fit the completed filter, yet only eight are listed, which shows that a
        // filter change starts again at page one.
        assertEquals(8, list.getAdapter().getCount());
    }

    /**
     * Depth-first search of the view tree; the return ends only the current level, and outer
     * levels go on scanning their remaining children.
     */
    private static void clickDay(ViewGroup group, String day) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                clickDay((ViewGroup) child, day);
            } else if (child instanceof TextView && ((TextView) child).getText().toString().equals(day) && child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
        }
    }
}
