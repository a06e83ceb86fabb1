package com.calnedor.services.mybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.MyNews.ViewBookingDataActivity;
import com.calnedor.services.activity.chatting.ChattingUserActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleActivity;
import com.calnedor.services.activity.myTask.MyTaskActivity;
import com.calnedor.services.activity.myTask.MyTaskIntroActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.apps.NotificationService;
import com.calnedor.stub.server.AccountApi;
import com.calnedor.stub.server.ChatApi;
import com.calnedor.stub.server.Backend;
import com.calnedor.stub.server.ScheduleApi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Bidding on an open order (from its message), my tasks and a task's details. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest extends MyAreaTest {

    @Test
    public void aProviderBidsWithAPriceOnlyOnce() throws Exception {
        // The order belongs to another user, and the signed-in user bids on it as a provider.
        String city = cityBooking(other("13800000371"));
        signIn("13800000372");
        ViewBookingDataActivity order = start(ViewBookingDataActivity.class, intent(ViewBookingDataActivity.class).putExtra("bbid", city));
        assertEquals(Backend.table("bookings").find(city).get("title"),
                ((TextView) order.findViewById(R.id.news_view_booking_title)).getText().toString());
        // The price panel is shown because this order asks providers for a price.
        assertEquals(View.VISIBLE, order.findViewById(R.id.news_view_booking_pay_layout).getVisibility());

        // This order asks for a price: without one nothing is sent.
        order.findViewById(R.id.news_view_booking_send_btn).performClick();
        runTasks();
        assertEquals(order.getString(R.string.my_news_view_booking_empty_price), ShadowToast.getTextOfLatestToast());
        // A rejected bid leaves the bids table empty, so the check runs before any request.
        assertEquals(0, Backend.table("bids").size());

        ((EditText) order.findViewById(R.id.news_view_booking_pay_edit)).setText("120");
        order.findViewById(R.id.news_view_booking_send_btn).performClick();
        runTasks();
        assertTrue(order.isFinishing());
        // A price typed as "120" is stored with two decimals, as "120.00".
        assertEquals("120.00", Backend.table("bids").all().get(0).get("money"));
        ViewBookingDataActivity again = start(ViewBookingDataActivity.class, intent(ViewBookingDataActivity.class).putExtra("bbid", city));
        // After one bid on an order, reopening that order hides the send button, so a provider can
        // bid on it only once.
        assertEquals(View.GONE, again.findViewById(R.id.news_view_booking_send_btn).getVisibility());
    }

    @Test
    public void aPriceWithADecimalCommaAsksForThePriceAgain() throws Exception {
        String city = cityBooking(other("13800000373"));
        signIn("13800000374");
        ViewBookingDataActivity order = start(ViewBookingDataActivity.class, intent(ViewBookingDataActivity.class).putExtra("bbid", city));
        ((EditText) order.findViewById(R.id.news_view_booking_pay_edit)).setText("120,50");
        order.findViewById(R.id.news_view_booking_send_btn).performClick();
        runTasks();
        assertEquals(order.getString(R.string.my_news_view_booking_empty_price), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Backend.table("bids").size());
    }

    @Test
    public void aNewOrderTellsTheProvidersOfItsSkillAndTheirBidTellsTheCustomer() throws Exception {
        String customer = other("13800000361");
        // The provider registers the city skill before the order is created, so the new city order
        // is listed in their news.
        post("register_skill_city", "uid", signIn("13800000362"));
        MQTT mqtt = new MQTT();
        mqtt.setHost("127.0.0.1", 1883);
        BlockingConnection customerPhone = mqtt.blockingConnection();
        customerPhone.connect();
        // The subscription is made before any publish, since a non-retained MQTT message published
        // earlier would not reach it.
        customerPhone.subscribe(new Topic[]{new Topic(AccountApi.topicOf(customer), QoS.AT_LEAST_ONCE)});
        String city = cityBooking(customer);

        ActivityController<LunchActivity> home = Robolectric.buildActivity(LunchActivity.class).setup();
        runTasks();
        // The fourth tab shows the news list, which the assertion below expects to hold only the
        // new order.
        home.get().findViewById(R.id.main_tab4).performClick();
        runTasks();
        ListView news = (ListView) home.get().findViewById(R.id.my_news_list);
        assertEquals(1, news.getAdapter().getCount());
        // The click is given a null view and position 0, which is enough for the list to start the
        // order screen.
        news.performItemClick(null, 0, 0);
        runTasks();
        ViewBookingDataActivity order = start(ViewBookingDataActivity.class, shadowOf(home.get()).getNextStartedActivity());
        // The home screen is torn down once its started Intent is captured; from here on only the
        // order screen is used.
        home.pause().stop().destroy();
        ((EditText) order.findViewById(R.id.news_view_booking_pay_edit)).setText("120");
        order.findViewById(R.id.news_view_booking_send_btn).performClick();
        runTasks();

        // The bid writes a news row for the customer that points at the booking, with category
        // "booking".
        Map<String, Object> message = Backend.table("news").where("uid", customer).get(0);
        assertEquals(city, message.get("bid"));
        assertEquals("booking", message.get("cat"));
        NotificationService phone = Robolectric.buildService(NotificationService.class).create().get();
        // receive waits up to ten seconds for the published message; its payload is wrapped in a
        // Buffer and handed to onPublish, and the empty lambda passed as the third argument does
        // nothing.
        phone.onPublish(null, new Buffer(customerPhone.receive(10, TimeUnit.SECONDS).getPayload()), () -> { });
        customerPhone.disconnect();
        // Idling runs the work that onPublish posted to the main looper before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) Applications.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent is unwrapped to the Intent it would start when
        // tapped.
        Intent tap = shadowOf(shadowOf(nm).getNotification(Applications.notificationId).contentIntent).getSavedIntent();
        assertEquals(MyBookingUserActivity.class.getName(), tap.getComponent().getClassName());
        // Applications.itemBookingId holds the id of the bid that caused the notification.
        assertEquals(Backend.table("bids").all().get(0).get("id"), Applications.itemBookingId);
    }

    @Test
    public void myTasksAreConfirmedOrPendingAndOpenAChat() throws Exception {
        String customer = other("13800000381");
        String won = cityBooking(customer), open = cityBooking(customer);
        String me = signIn("13800000382");
        post("mynews_send_booking_data", "uid", me, "bbid", won, "money", "80.0");
        post("mynews_send_booking_data", "uid", me, "bbid", open, "money", "95.0");
        // Only the bid on won is confirmed, which leaves the bid on open pending.
        post("booking_confirm", "uid", customer, "bbid", Backend.table("bids").where("bbid", won).get(0).get("id"));

        MyTaskActivity tasks = start(MyTaskActivity.class, intent(MyTaskActivity.class));
        ListView list = (ListView) tasks.findViewById(R.id.my_task_list);
        // The default filter lists only the confirmed task.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Opening a task passes its booking id as the "bid" extra.
        assertEquals(won, shadowOf(tasks).getNextStartedActivity().getStringExtra("bid"));

        ((RadioGroup) tasks.findViewById(R.id.my_task_radio_group)).check(R.id.my_task_pending_radio);
        runTasks();
        // The pending filter lists the bid that is still open.
        assertEquals(1, list.getAdapter().getCount());
        // The first menu action on the first row opens a chat with the customer.
        swipeMenuClick(list, 0, 0);
        Intent chat = shadowOf(tasks).getNextStartedActivity();
        assertEquals(ChattingUserActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed by ChatApi.jid of the customer, passed as "chat_id".
        assertEquals(ChatApi.jid(customer), chat.getStringExtra("chat_id"));
    }

    @Test
    public void aTaskShowsTheCustomerAndItsItinerary() throws Exception {
        String customer = other("13800000391");
        String ticket = ticketBooking(customer);
        // jid is the id of the itinerary that createJourney returns for the customer.
        String jid = ScheduleApi.createJourney(customer, "巴黎三日", System.currentTimeMillis(), 3, 2, "201", "201");
        String me = signIn("13800000392");
        // An order without a price to name; the customer links it to an itinerary.
        post("mynews_send_booking_data", "uid", me, "bbid", ticket, "money", "0.0");
        // Neither linked nor priced yet: no itinerary link and no price panel.
        MyTaskIntroActivity bare = start(MyTaskIntroActivity.class, intent(MyTaskIntroActivity.class).putExtra("bid", ticket));
        assertEquals(View.GONE, bare.findViewById(R.id.task_schedule_lay).getVisibility());
        // With no link and no priced bid, both the itinerary row and the price panel are hidden.
        assertEquals(View.GONE, bare.findViewById(R.id.my_task_intro_my_layout).getVisibility());
        List<Map<String, Object>> bids = Backend.table("bids").all();
        // The customer links the itinerary to the booking and to this provider's bid, the only row
        // in bids.
        post("mybooking_schedule_link", "uid", customer, "jid", jid, "bid", ticket, "bbid", bids.get(0).get("id"));
        // The name is changed directly in the users row; the detail screen started next reads it.
        Backend.table("users").find(customer).put("uname", "王先生");

        MyTaskIntroActivity task = start(MyTaskIntroActivity.class, intent(MyTaskIntroActivity.class).putExtra("bid", ticket));
        assertEquals("王先生", ((TextView) task.findViewById(R.id.my_task_intro_user_name)).getText().toString());
        assertEquals(Backend.table("bookings").find(ticket).get("title"),
                ((TextView) task.findViewById(R.id.my_task_intro_title_txt)).getText().toString());
        assertEquals(View.VISIBLE, task.findViewById(R.id.task_schedule_lay).getVisibility());
        task.findViewById(R.id.my_task_intro_schedul_txt).performClick();
        Intent itinerary = shadowOf(task).getNextStartedActivity();
        assertEquals(MyScheduleActivity.class.getName(), itinerary.getComponent().getClassName());
        // Tapping the itinerary text opens MyScheduleActivity with the linked jid as its "jid"
        // extra.
        assertEquals(jid, itinerary.getStringExtra("jid"));
    }
}
