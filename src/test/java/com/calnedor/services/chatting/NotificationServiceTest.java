/*
 * Exercises NotificationService, which receives pushes framed by a header string around a JSON
 * object and turns them into notifications, badge counts, in-app news or restart alarms. One test
 * goes end to end through a local MQTT broker on port 1883. The others call onPublish directly
 * with a Buffer and a no-op callback, then idle the main looper. Notifications are always looked
 * up under the single id held in Applications.notificationId. The screen a tap opens is read from
 * the saved intent behind the notification's PendingIntent.
 */
package com.calnedor.services.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.apps.NotificationService;
import com.calnedor.services.apps.RestartReceiver;
import com.calnedor.services.activity.MyNews.ViewBookingDataActivity;
import com.calnedor.services.activity.myBooking.MyBookingMuseumActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.myTask.MyTaskIntroActivity;
import com.calnedor.stub.server.AccountApi;

import java.nio.charset.StandardCharsets;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager;

/** Notifications, against the backend stand-in and the project's mosquitto (stubs/services.sh start). */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest extends TestSupport {
    /**
     * The action the fake launcher receiver is registered for; the test checks the last broadcast
     * carrying it.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private ServiceController<NotificationService> service;
    private BlockingConnection publisher;

    @After
    public void stop() throws Exception {
        // Set before the service is destroyed, because the restart test shows that this flag stops
        // destroy from scheduling an alarm.
        Applications.restartDisabled = true;
        if (service != null) service.destroy();
        if (publisher != null) publisher.disconnect();
        zero(LunchActivity.class);
    }

    @Test
    public void aPushShowsACountedNotificationOnceAndItsTapOpensTheBooking() throws Exception {
        String uid = login("13900000003", "pass");
        Application app = RuntimeEnvironment.getApplication();
        // The phone's launcher takes badge counts.
        ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        // The service is created and started with flags 0 and start id 1, as the system would
        // start it.
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        MQTT mqtt = new MQTT();
        mqtt.setHost("127.0.0.1", 1883);
        publisher = mqtt.blockingConnection();
        publisher.connect();

        // The first push is category 1, carrying booking id 42.
        String first = push("m1", "新的预订", 1, "\"nid\":\"7\",\"bbid\":\"42\",\"bcat\":2");
        // Sent until the service has subscribed: repeats of one msgid are shown once.
        for (int i = 0; i < 100 && notification() == null; i++) {
            publisher.publish(AccountApi.topicOf(uid), first.getBytes(StandardCharsets.UTF_8), QoS.EXACTLY_ONCE, false);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more copy of m1 after the service has subscribed must not raise the count; m2 is the
        // second distinct message.
        publisher.publish(AccountApi.topicOf(uid), first.getBytes(StandardCharsets.UTF_8), QoS.EXACTLY_ONCE, false);
        publisher.publish(AccountApi.topicOf(uid), push("m2", "出价", 1, "\"nid\":\"8\",\"bbid\":\"43\",\"bcat\":2")
                .getBytes(StandardCharsets.UTF_8), QoS.EXACTLY_ONCE, false);
        // Waits up to 5 seconds for the count to reach 2.
        for (int i = 0; i < 50 && (notification() == null || notification().number < 2); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Notification n = notification();
        // 2 counts m1 and m2 once each, however many copies of m1 were delivered.
        assertEquals(2, n.number);
        // The title and tap target follow the latest push, m2.
        assertEquals("出价", n.extras.getString(Notification.EXTRA_TITLE));
        Intent badge = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (BADGE.equals(i.getAction())) badge = i;
        // The badge sent to the launcher matches the notification's count.
        assertEquals(2, badge.getIntExtra("badge_count", 0));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ViewBookingDataActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("43", tap.getStringExtra("bbid"));
    }

    @Test
    public void theTapOpensTheScreenOfTheCategory() {
        NotificationService s = Robolectric.buildService(NotificationService.class).create().get();
        // Category 3 opens the museum booking screen and also stores the booking id in
        // Applications.
        assertEquals(MyBookingMuseumActivity.class, tapOf(s, 3, "\"nid\":\"1\",\"bid\":\"5\",\"status\":\"300\""));
        assertEquals("5", Applications.bookingId);
        assertEquals(MyBookingUserActivity.class, tapOf(s, 5, "\"nid\":\"1\",\"bid\":\"6\",\"status\":\"100\""));
        assertEquals(MyTaskIntroActivity.class, tapOf(s, 4, "\"nid\":\"1\",\"bid\":\"7\",\"status\":\"1\""));
        // Category 10 opens the home screen and leaves notificationType at 11.
        assertEquals(LunchActivity.class, tapOf(s, 10, "\"nid\":\"1\""));
        assertEquals(11, Applications.notificationType);
        assertEquals(MyScheduleListActivity.class, tapOf(s, 12, "\"nid\":\"1\",\"bbid\":\"9\""));
        // Category 200 with bcat 1 opens the user booking screen and stores bbid, not bid, as
        // itemBookingId.
        assertEquals(MyBookingUserActivity.class, tapOf(s, 200, "\"bid\":\"3\",\"bbid\":\"4\",\"bcat\":1"));
        assertEquals("4", Applications.itemBookingId);
        assertEquals(MyScheduleActivity.class, tapOf(s, 500, "\"nid\":\"1\",\"bbid\":\"9\""));
        // A category the app has no screen for opens the home screen.
        assertEquals(LunchActivity.class, tapOf(s, 7, "\"nid\":\"1\""));
    }

    @Test
    public void aPushWhileTheHomeScreenIsOpenSwitchesItToTheNewsAndClearsTheNotification() {
        // The home screen is built to the resumed state, so it is in the foreground when the push
        // arrives.
        LunchActivity home = Robolectric.buildActivity(LunchActivity.class).setup().get();
        NotificationService s = Robolectric.buildService(NotificationService.class).create().get();
        String payload = push("n1", "新闻", 2, "\"nid\":\"1\"");
        // The topic is null and the acknowledgement callback does nothing.
        s.onPublish(null, new Buffer(payload.getBytes(StandardCharsets.UTF_8)), () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        Fragment news = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The news fragment receives noti 100 and the push title as its arguments.
        assertEquals(100, news.getArguments().getInt("noti"));
        assertEquals("新闻", news.getArguments().getString("title"));
        // The push was shown in the app, so no notification remains.
        assertNull(notification());
    }

    @Test
    public void tappingANewsNotificationOpensTheNewsOnce() throws Exception {
        login("13900000005", "pass");
        NotificationService s = Robolectric.buildService(NotificationService.class).create().get();
        s.onPublish(null, new Buffer(push("a1", "行程提醒", 2, "\"nid\":\"1\"").getBytes(StandardCharsets.UTF_8)), () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // Home is started with exactly the intent the tap would deliver.
        Robolectric.buildActivity(LunchActivity.class, shadowOf(notification().contentIntent).getSavedIntent()).setup();
        runTasks();
        // Exactly one dialog shows the push title, however the launch is processed.
        assertEquals(1, dialogsSaying("行程提醒"));
    }

    @Test
    public void pushesWhileHomeIsBehindOnTheNewsTabWaitForTheReturn() throws Exception {
        login("13900000007", "pass");
        ActivityController<LunchActivity> home = Robolectric.buildActivity(LunchActivity.class).setup();
        runTasks();
        home.get().findViewById(R.id.main_tab4).performClick();
        runTasks();
        // Home is paused and stopped on the news tab, so it sits in the background when the pushes
        // arrive.
        home.pause().stop();
        NotificationService s = Robolectric.buildService(NotificationService.class).create().get();
        // A new order can't be shown now: its notification stays to tap.
        s.onPublish(null, new Buffer(push("c1", "新的预订", 1, "\"nid\":\"1\",\"bbid\":\"42\",\"bcat\":2").getBytes(StandardCharsets.UTF_8)), () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // The booking push remains as a notification whose tap opens the booking data screen.
        assertEquals(ViewBookingDataActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        s.onPublish(null, new Buffer(push("c2", "系统消息", 2, "\"nid\":\"2\"").getBytes(StandardCharsets.UTF_8)), () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // The news tab's own reload and the pending news both answer after the return.
        home.restart().resume();
        runTasks();
        Fragment news = home.get().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals(100, news.getArguments().getInt("noti"));
        assertEquals(1, dialogsSaying("系统消息"));
        // After the return the news push has been handled, and no notification is left.
        assertNull(notification());
    }

    /**
     * Counts the shown dialogs whose custom text view holds exactly this text; dialogs without
     * that view are skipped.
     */
    private static int dialogsSaying(String text) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = (TextView) d.findViewById(R.id.custom_dlg_txt);
            if (t != null && text.contentEquals(t.getText())) n++;
        }
        return n;
    }

    @Test
    public void destroyingTheServiceSchedulesItsRestartUnlessLogoutDisabledIt() {
        // Only the alarm scheduled by destroy is checked.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Robolectric.buildService(NotificationService.class).create().destroy();
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        // The restart alarm repeats every 10000 ms and fires RestartReceiver.
        assertEquals(10000, restart.getIntervalMs());
        assertEquals(RestartReceiver.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        // Logout disables the restart; a new service cancels the pending one.
        Applications.restartDisabled = true;
        Robolectric.buildService(NotificationService.class).create().destroy();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /**
     * Numbers the pushes from tapOf (t1, t2, …) so that no msgid repeats, since a repeated msgid
     * is shown only once.
     */
    private int msg;

    /**
     * Sends one push of the given category through onPublish and returns the class of the activity
     * its notification would open.
     */
    private Class<?> tapOf(NotificationService s, int cat, String fields) {
        String payload = push("t" + (++msg), "标题", cat, fields);
        s.onPublish(null, new Buffer(payload.getBytes(StandardCharsets.UTF_8)), () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        try {
            return Class.forName(tap.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * For example, push("m1", "x", 1, "\"nid\":\"7\"") gives
     * header{"msgid":"m1","title":"x","cat":1,"nid":"7"}header. A comma is always added before
     * fields, so an empty fields string leaves a trailing comma in the JSON.
     */
    private static String push(String id, String title, int cat, String fields) {
        String header = RuntimeEnvironment.getApplication().getString(R.string.notification_msg_header);
        return header + "{\"msgid\":\"" + id + "\",\"title\":\"" + title + "\",\"cat\":" + cat + "," + fields + "}" + header;
    }

    /**
     * Returns null when nothing is posted under Applications.notificationId.
     */
    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(Applications.notificationId);
    }
}
