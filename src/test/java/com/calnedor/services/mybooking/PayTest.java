/*
 * Exercises MyPayActivity's two payment paths under Robolectric. One is Alipay's PayTask, whose
 * answer is switched with answerPaidForTest; the other is WeChat Pay through WXAPIFactory, whose
 * last PayReq is read back. Results are checked through the next started screen, the finishing
 * flag, dialogs, a logged order body and static fields on Applications. nextScreen polls the main
 * looper because the pay answer arrives from another thread. The @After method puts the answer
 * back to unpaid after every test.
 */
package com.calnedor.services.mybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.calnedor.services.R;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.activity.pay.MyPayFailuerActivity;
import com.calnedor.services.activity.pay.MyPaySuccessActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.stub.server.Backend;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Paying a booking with Alipay (the stand-in answers unpaid) or WeChat Pay. */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends MyAreaTest {

    @After
    public void unpaid() {
        // The answer is set through a static call, so a test that switched it to paid would
        // otherwise carry that answer into later tests.
        PayTask.answerPaidForTest(false);
        // WXAPIFactory.lastRequest is static and is read by the WeChat test; zero is handed this
        // class and MyPayActivity after each test.
        zero(MyPayActivity.class, WXAPIFactory.class);
    }

    @Test
    public void alipayAnswersUnpaidSoTheFailureScreenShowsAfterRepayLaterIsOffered() throws Exception {
        String me = signIn("13800000361");
        String booking = ticketBooking(me);
        MyPayActivity pay = start(MyPayActivity.class, intent(MyPayActivity.class).putExtra("bid", booking));
        // The screen must show the booking row's price string exactly as stored, with no
        // reformatting.
        assertEquals(Backend.table("bookings").find(booking).get("price"),
                ((TextView) pay.findViewById(R.id.my_booking_pay_price)).getText().toString());

        // "Repay later" asks first; OK keeps the payment screen.
        pay.findViewById(R.id.my_booking_pay_repay).performClick();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(later.isShowing());
        // Pressing OK in the repay-later dialog leaves the payment screen usable, as the confirm
        // click that follows shows.
        later.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        pay.findViewById(R.id.my_booking_pay_confirm).performClick();
        // With the default unpaid answer, the failure screen is started and the pay screen
        // finishes.
        assertEquals(MyPayFailuerActivity.class.getName(), nextScreen(pay).getComponent().getClassName());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void aPaidAnswerOpensTheSuccessScreenWithThePrice() throws Exception {
        String me = signIn("13800000362");
        String booking = ticketBooking(me);
        // The paid answer has to be switched on before the confirm click starts the pay thread.
        PayTask.answerPaidForTest(true);
        MyPayActivity pay = start(MyPayActivity.class, intent(MyPayActivity.class).putExtra("bid", booking));
        pay.findViewById(R.id.my_booking_pay_confirm).performClick();
        Intent success = nextScreen(pay);
        assertEquals(MyPaySuccessActivity.class.getName(), success.getComponent().getClassName());
        // The success screen receives the booking's price string as its "pay" extra.
        assertEquals(Backend.table("bookings").find(booking).get("price"), success.getStringExtra("pay"));
    }

    @Test
    public void withoutPayInfoTheWarningClosesTheScreen() throws Exception {
        String me = signIn("13800000363");
        // Providers have not quoted yet: the stand-in has nothing to charge.
        MyPayActivity pay = start(MyPayActivity.class, intent(MyPayActivity.class).putExtra("bid", cityBooking(me)));
        pay.findViewById(R.id.my_booking_pay_confirm).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK in the warning is what closes the screen; idle then runs the finish that the
        // press posted to the main looper.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void weChatPayGetsItsOrderAndSendsThePayRequestToWeChat() throws Exception {
        String me = signIn("13800000364");
        String booking = ticketBooking(me);
        MyPayActivity pay = start(MyPayActivity.class, intent(MyPayActivity.class).putExtra("bid", booking));
        ListView methods = (ListView) pay.findViewById(R.id.my_booking_method_list);
        // Row 1 of the method list is WeChat Pay, and choosing it alone already fetches the fee
        // and app id.
        methods.performItemClick(methods.getAdapter().getView(1, null, methods), 1, 1);
        runTasks();
        float price = Float.parseFloat((String) Backend.table("bookings").find(booking).get("price"));
        // wxTotalFee is the price in cents, so "12.5" gives 1250; Math.round turns a product such
        // as 28.999… into 29 rather than truncating it.
        assertEquals(String.valueOf(Math.round(price * 100)), Applications.wxTotalFee);
        assertEquals("wxcalnedor0001", Applications.preferenceStore.get("app_id"));

        // The unified order is answered; the pay request with its prepay_id reaches WeChat (the
        // stand-in, which answers unpaid).
        pay.findViewById(R.id.my_booking_pay_confirm).performClick();
        runTasks();
        // The first log entry under the tag "orion" holds the unified-order XML that was sent.
        String order = ShadowLog.getLogsForTag("orion").get(0).msg;
        // The order text is passed as the failure message so that a mismatch shows the whole body.
        assertTrue(order, order.contains("<appid>wxcalnedor0001</appid>") && order.contains("<total_fee>" + Applications.wxTotalFee + "</total_fee>"));
        PayReq req = WXAPIFactory.lastRequest;
        // The expected prepay id is a fixed prefix followed by the digits of out_trade_no; since
        // "." does not match a line break, the extraction assumes the body is on one line.
        assertEquals("wx1900000109" + order.replaceAll(".*<out_trade_no>(\\d+)</out_trade_no>.*", "$1"), req.prepayId);
        assertEquals("wxcalnedor0001", req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        // Sending the request to WeChat does not finish the pay screen.
        assertFalse(pay.isFinishing());
    }

    /** The next screen started, once the pay thread's answer has reached the main looper. */
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        // Up to 100 rounds with a 50 ms sleep each gives the pay thread about five seconds before
        // the AssertionError.
        for (int i = 0; i < 100; i++) {
            // Idling first runs whatever the pay thread has posted, so a started screen is
            // recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen started");
    }
}
