/*
 * Keeps an MQTT subscription running in the background and turns each matching message into a
 * system notification, a launcher badge count and, while the main screen is up, an in-app update.
 * onStartCommand calls connectMqtt, which subscribes to one topic with this service as listener.
 * onPublish parses the payload, skips a repeat of the last message id and stores the
 * category-specific ids through saveNotificationData. It then bumps the counters on the main
 * thread and calls showNotification, which builds its tap intent with createContentIntent and
 * posts through updateBadge. These methods pass the title, category and ids through instance
 * fields, so those fields must be set before showNotification runs. Destroying the service arms a
 * repeating restart alarm, and onCreate cancels it again.
 */
package com.calnedor.services.apps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calnedor.services.R;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.MyNews.ViewBookingDataActivity;
import com.calnedor.services.activity.myBooking.MyBookingMuseumActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.myTask.MyTaskIntroActivity;
import com.calnedor.services.model.NotificationCountModel;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Map;

import json.JsonParser;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class NotificationService extends Service implements Listener {

    private static final String TAG = NotificationService.class.getSimpleName();

    /**
     * Last built notification, kept so the badge methods can post this same object after setting
     * the count.
     */
    private Notification notification;
    private NotificationManager notificationManager;
    private MQTT mqtt;
    /**
     * Title, category and the id fields below are written by onPublish and saveNotificationData
     * and read later by createContentIntent and the posted runnable; a category that does not read
     * a given key leaves the older value in place.
     */
    private String title;
    private int category;
    private String bookingId;
    private String status;
    private LunchActivity lunchActivity;
    private String scheduleId;
    /**
     * Created while the service is constructed, so it posts to the main thread's looper; onPublish
     * uses it to move counting, notification and UI work there.
     */
    private Handler handler = new Handler();
    private String notificationId;
    private String innerBookingId;
    private int bookingCategory;
    /**
     * Partial wake lock taken in connectMqtt; a later call replaces it rather than stacking a
     * second one.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        Log.e("Service", "onCreate");
        // Publishes this instance through a static field so other code can reach the running
        // service.
        Applications.service = this;
        mqtt = new MQTT();
        // Cancels any restart alarm left by an earlier onDestroy, so the alarm runs only while the
        // service is gone; the broker connection itself starts in onStartCommand.
        registerRestartAlarm(false);
        super.onCreate();
    }

    /**
     * These listener callbacks only log and neither stop the service nor reconnect; only the
     * connect and subscribe callbacks in connectMqtt call stopSelf.
     */
    @Override
    public void onConnected() {
        Log.e("onConnected", "onConnected");
    }

    @Override
    public void onDisconnected() {
        Log.e("onDisconnected", "onDisconnected");

    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e("onFailure", "onFailure");
    }

    @Override
    public void onPublish(UTF8Buffer utf8Buffer, Buffer buffer, Runnable runnable) {
        String message = buffer.utf8().toString();

        Log.e("onPublish", message);

        // Only payloads containing the header string are handled; the JSON is taken from index 5
        // up to the last occurrence of that header, so text after the final header is dropped.
        if (message != null && message.contains(getString(R.string.notification_msg_header))) {
            // 成功接收消息

            String jsonText = message.substring(5, message.lastIndexOf(getString(R.string.notification_msg_header)));

            // The map must hold msgid and title as strings and cat as an integer; a missing cat
            // fails when it is unboxed into category.
            Map map = JsonParser.fromJson(jsonText, Map.class);

            // 判断是否已经处理过
            boolean alreadyHandled = false;
            String id = (String) map.get("msgid");
            // Only the single last id is remembered: ids A then A skip the second, but A, B, A
            // handles the third A again because B replaced it in the store.
            String lastMessageId = (String) Applications.preferenceStore.get("msg_id");
            if (lastMessageId == null || lastMessageId.isEmpty()) {
                Applications.preferenceStore.put("msg_id", id);
            } else {
                if (lastMessageId.equals(id)) {
                    alreadyHandled = true;
                } else {
                    Applications.preferenceStore.put("msg_id", id);
                }
            }

            if (!alreadyHandled) {
                // 更新消息
                title = (String) map.get("title");
                Applications.preferenceStore.put("noti_title", title);
                // category must be set before saveNotificationData, which switches on it.
                category = (Integer) map.get("cat");
                saveNotificationData(map);

                // The block reads the shared fields when it runs on the main thread, not when it
                // is posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCountModel model;
                        // 总体计数
                        if (Applications.preferenceStore.get("cat_count") != null) {
                            // The stored model's message count grows by one per handled message,
                            // while its system count is overwritten with the latest category
                            // rather than added to.
                            model = (NotificationCountModel) Applications.preferenceStore.get("cat_count");
                            model.setMessageCount(model.getMessageCount() + 1);
                            model.setSystemCount(category);
                        } else {
                            model = new NotificationCountModel();
                            model.setMessageCount(1);
                            model.setSystemCount(category);
                        }

                        Applications.preferenceStore.put("cat_count", model);

                        // 提示数字
                        int count = 0;
                        // The badge count persists across messages: a stored 3 becomes 4 for both
                        // the notification and the store, and with nothing stored the first
                        // message shows 1.
                        if (Applications.preferenceStore.get("noti_count") != null) {
                            count = (int) Applications.preferenceStore.get("noti_count");
                        }

                        // 系统通知中显示---------------------
                        count++;
                        showNotification(title, getString(R.string.app_name), getString(R.string.notification_title), count);
                        Applications.preferenceStore.put("noti_count", count);

                        // The in-app update happens only while the main screen is flagged as
                        // running; the category maps to the code passed to showContent, e.g. 10
                        // gives 11, 11 gives 10, 3 to 6 and 200 give 6, and 12, 13 and 500 give 2.
                        // A category with no case skips showContent.
                        if (Applications.mainActivityRunning) {
                            lunchActivity = (LunchActivity) LunchActivity.currentActivity;
                            switch (category) {
                                case 1:
                                    lunchActivity.showContent(true, 1, title);
                                    break;
                                case 2:
                                    // Categories 2, 10, 11 and 100 also record the type and title
                                    // in static fields, matching what createContentIntent stores
                                    // for the same categories.
                                    Applications.notificationType = 100;
                                    Applications.notificationTitle = title;
                                    lunchActivity.showContent(true, 100, title);
                                    break;
                                case 3:
                                    lunchActivity.showContent(true, 6, title);
                                    break;
                                case 4:
                                    lunchActivity.showContent(true, 6, title);
                                    break;
                                case 5:
                                    lunchActivity.showContent(true, 6, title);
                                    break;
                                case 6:
                                    lunchActivity.showContent(true, 6, title);
                                    break;
                                case 10:
                                    Applications.notificationType = 11;
                                    Applications.notificationTitle = title;
                                    lunchActivity.showContent(true, 11, title);
                                    break;
                                case 11:
                                    Applications.notificationType = 10;
                                    Applications.notificationTitle = title;
                                    lunchActivity.showContent(true, 10, title);
                                    break;
                                case 12:
                                    lunchActivity.showContent(true, 2, title);
                                    break;
                                case 13:
                                    lunchActivity.showContent(true, 2, title);
                                    break;
                                case 100:
                                    Applications.notificationType = 100;
                                    Applications.notificationTitle = title;
                                    lunchActivity.showContent(true, 100, title);
                                    break;
                                case 200:
                                    lunchActivity.showContent(true, 6, title);
                                    break;
                                case 500:
                                    lunchActivity.showContent(true, 2, title);
                                    break;
                            }
                            // hasPendingNotification was just set from the launch flag by
                            // createContentIntent inside showNotification, so this check sees the
                            // value for the current message.
                            if (!Applications.hasPendingNotification)
                                Applications.instance.cancelNotification(NotificationService.this, category);
                        }
                    }
                });
            }

        }
        // Acknowledges the delivery to the client library; it runs for every publish, including
        // skipped duplicates and payloads without the header.
        runnable.run();
    }


    /**
     * Builds the notification but does not post it; posting happens in updateBadge or
     * setXiaomiBadgeCount after the badge is applied, so the reflective path can change the built
     * object first.
     */
    private void showNotification(String title, String tickerText, String contentText, int count) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 点击后触发意图---Actions
        PendingIntent intent = PendingIntent.getActivity(this, 0, createContentIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        notification = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setTicker(tickerText + "(" + String.valueOf(count) + ")")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentText(contentText)
                .setLargeIcon(icon)
                .setNumber(count)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setDefaults(6)
                .setContentIntent(intent)
                .build();

        updateBadge(count);
    }

    /**
     * On the manufacturer checked here the count is clamped to 0..99 (150 becomes 99, a negative
     * value 0) and setXiaomiBadgeCount posts; otherwise ShortcutBadger gets the raw count and the
     * notification is posted here.
     */
    private void updateBadge(int count) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            setXiaomiBadgeCount(Math.max(0, Math.min(count, 99)));
        } else {
            ShortcutBadger.applyCount(getApplicationContext(), count);

            // The fixed id from Applications means each new message replaces the previous
            // notification instead of adding another.
            notificationManager.notify(Applications.notificationId, notification);
        }
    }

    /**
     * Copies the category-specific keys into fields for createContentIntent and persists them in
     * preferenceStore under noti_ keys; a category with no case stores nothing. Integer keys such
     * as bcat are unboxed, so they must be present.
     */
    private void saveNotificationData(Map map) {
        switch (category) {
            case 1:
                notificationId = (String) map.get("nid");
                bookingId = (String) map.get("bbid");
                bookingCategory = (int) map.get("bcat");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_bid", bookingId);
                Applications.preferenceStore.put("noti_bcat", bookingCategory);
                break;
            case 2:
                notificationId = (String) map.get("nid");
                Applications.preferenceStore.put("noti_nid", notificationId);
                break;
            case 3:
                notificationId = (String) map.get("nid");
                // Categories 3 to 6 read bid rather than bbid; only 3 and 5 persist the status,
                // which createContentIntent parses as a number for those two.
                bookingId = (String) map.get("bid");
                status = (String) map.get("status");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_bid", bookingId);
                Applications.preferenceStore.put("noti_status", status);
                break;
            case 4:
                notificationId = (String) map.get("nid");
                bookingId = (String) map.get("bid");
                status = (String) map.get("status");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_bid", bookingId);
                break;
            case 5:
                notificationId = (String) map.get("nid");
                bookingId = (String) map.get("bid");
                status = (String) map.get("status");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_bid", bookingId);
                Applications.preferenceStore.put("noti_status", status);
                break;
            case 6:
                notificationId = (String) map.get("nid");
                bookingId = (String) map.get("bid");
                status = (String) map.get("status");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_bid", bookingId);
                break;
            case 10:
            case 11:
                notificationId = (String) map.get("nid");
                Applications.preferenceStore.put("noti_nid", notificationId);
                break;
            case 12:
                notificationId = (String) map.get("nid");
                // For 12, 13 and 500 the bbid value is kept as a schedule id and persisted under
                // noti_jid.
                scheduleId = (String) map.get("bbid");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_jid", scheduleId);
                break;
            case 13:
                notificationId = (String) map.get("nid");
                scheduleId = (String) map.get("bbid");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_jid", scheduleId);
                break;
            case 100:
                notificationId = (String) map.get("nid");
                bookingId = (String) map.get("bbid");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_bid", bookingId);
                break;
            case 200:
                // Category 200 keeps bbid as the inner booking id and sets no notification id.
                innerBookingId = (String) map.get("bbid");
                bookingId = (String) map.get("bid");
                bookingCategory = (int) map.get("bcat");
                Applications.preferenceStore.put("noti_ibid", innerBookingId);
                Applications.preferenceStore.put("noti_bid", bookingId);
                Applications.preferenceStore.put("noti_bcat", bookingCategory);
                break;
            case 500:
                scheduleId = (String) map.get("bbid");
                notificationId = (String) map.get("nid");
                Applications.preferenceStore.put("noti_nid", notificationId);
                Applications.preferenceStore.put("noti_jid", scheduleId);
                break;

        }
    }

    /**
     * Each start command opens a new connection through connectMqtt; START_REDELIVER_INTENT asks
     * the system to recreate the service and deliver the last intent again if the process is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Service", "onStartCommand");
        connectMqtt();
        return Service.START_REDELIVER_INTENT;
    }

    // 小米系统通过反射设置角标数字，失败时改用广播
    private void setXiaomiBadgeCount(int count) {
        try {
            // Reflection reads the extraNotification field and calls its setMessageCount; a
            // missing field or method throws and falls through to the broadcast.
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            Method method = miuiNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            Log.e("count", String.valueOf(count));
            method.invoke(miuiNotification, count);
        } catch (Exception e) {
            e.printStackTrace();
            String launcherName = getPackageName() + "/" + Applications.getLauncherClassName(this);
            Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            intent.putExtra("android.intent.extra.update_application_component_name", launcherName);
            // A count of 0 is sent as an empty string.
            intent.putExtra("android.intent.extra.update_application_message_text", (count == 0) ? "" : String.valueOf(count));
            sendBroadcast(intent);
        }
        // Posting comes after either path, so the count is applied before the notification is
        // shown.
        notificationManager.notify(Applications.notificationId, notification);
    }

    private Intent createContentIntent() {
        // A category with no case below opens the home screen.
        Intent intent = new Intent(this, LunchActivity.class);

        // Copies the launch flag into hasPendingNotification before the category is checked, so
        // onPublish reads the new value right after showNotification.
        Applications.hasPendingNotification = Applications.notificationLaunchFlag;

        switch (category) {
            case 1:
                intent = new Intent(this, ViewBookingDataActivity.class);
                intent.putExtra("bbid", bookingId);
                intent.putExtra("noti", 1);
                break;
            case 2:
                intent = new Intent(this, LunchActivity.class);
                intent.putExtra("noti", 100);
                intent.putExtra("title", title);
                Applications.notificationType = 100;
                Applications.notificationTitle = title;
                break;
            case 3:
                // status must be a numeric string here: 300 opens the museum booking screen, any
                // other number the user one, and null or non-numeric text throws
                // NumberFormatException.
                if (Integer.parseInt(status) == 300) {
                    intent = new Intent(this, MyBookingMuseumActivity.class);
                } else {
                    intent = new Intent(this, MyBookingUserActivity.class);
                }
                intent.putExtra("flag", "bid");
                intent.putExtra("noti", 2);
                // For categories 3 and 5 the booking id reaches the screen only through this
                // static field, not as an extra.
                Applications.bookingId = bookingId;
                break;
            case 4:
                intent = new Intent(this, MyTaskIntroActivity.class);
                intent.putExtra("noti", 4);
                intent.putExtra("bid", bookingId);
                intent.putExtra("flag", 50);
                Applications.bookingId = bookingId;
                break;
            case 5:
                if (Integer.parseInt(status) == 300) {
                    intent = new Intent(this, MyBookingMuseumActivity.class);
                } else {
                    intent = new Intent(this, MyBookingUserActivity.class);
                }
                intent.putExtra("flag", "bid");
                intent.putExtra("noti", 2);
                Applications.bookingId = bookingId;
                break;
            case 6:
                intent = new Intent(this, MyTaskIntroActivity.class);
                intent.putExtra("noti", 6);
                intent.putExtra("bid", bookingId);
                Applications.bookingId = bookingId;
                break;
            case 10:
                intent = new Intent(this, LunchActivity.class);
                intent.putExtra("noti", 11);
                intent.putExtra("title", title);
                Applications.notificationType = 11;
                Applications.notificationTitle = title;
                break;
            case 11:
                intent = new Intent(this, LunchActivity.class);
                intent.putExtra("noti", 10);
                intent.putExtra("title", title);
                Applications.notificationType = 10;
                Applications.notificationTitle = title;
                break;
            case 12:
                intent = new Intent(this, MyScheduleListActivity.class);
                intent.putExtra("jid", scheduleId);
                intent.putExtra("noti", 12);
                intent.putExtra("booking", false);
                intent.putExtra("isnews", true);
                break;
            case 13:
                intent = new Intent(this, MyScheduleListActivity.class);
                intent.putExtra("jid", scheduleId);
                intent.putExtra("noti", 13);
                intent.putExtra("booking", false);
                intent.putExtra("isnews", true);
                break;
            case 100:
                intent = new Intent(this, LunchActivity.class);
                intent.putExtra("noti", 100);
                intent.putExtra("title", title);
                Applications.notificationType = 100;
                Applications.notificationTitle = title;
                break;
            case 200:
                intent = new Intent(this, MyBookingUserActivity.class);
                Applications.itemBookingId = innerBookingId;
                Applications.bookingId = bookingId;
                intent.putExtra("flag", "no");
                intent.putExtra("noti", 1);
                break;
            case 500:
                intent = new Intent(this, MyScheduleActivity.class);
                intent.putExtra("jid", scheduleId);
                intent.putExtra("nid", notificationId);
                intent.putExtra("noti", 500);
                break;
        }

        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses a running instance of the target instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Binding is not supported; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Both branches build the same broadcast PendingIntent, so cancel removes the alarm an earlier
     * true call set; with true it first fires about one second later, then every ten seconds,
     * waking the device.
     */
    public void registerRestartAlarm(boolean isOn) {
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction("RestartReceiver.restart");

        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (isOn) {
            Log.e("Service", "registerRestartAlarm()");
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 10000, sender);
        } else if (!isOn) {
            Log.e("Service", "registerRestartAlarm_cancel");
            am.cancel(sender);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("Service", "onDestroy()");
        // The restart alarm is armed unless restart was disabled through the static flag; onCreate
        // cancels it once the service is back.
        if (!Applications.restartDisabled) {
            registerRestartAlarm(true);
        }
    }

    public void connectMqtt() {
        try {

            // A held lock is released and replaced, so repeated calls keep only one lock in this
            // field.
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
                wakeLock.acquire();
                Log.e("powerManager", "on");
            } else {
                wakeLock.release();
                wakeLock = null;
                Log.e("powerManager", "off");

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
                wakeLock.acquire();
                Log.e("powerManager", "on");
            }

            // 1883 is the standard MQTT port; host and user come from static fields and the
            // password from preferenceStore. setHost can throw URISyntaxException, caught below.
            mqtt.setHost(Applications.mqHost, 1883);
            mqtt.setUserName(Applications.mqUser);
            mqtt.setPassword((String) Applications.preferenceStore.get("mq_pass"));

            final CallbackConnection connection = mqtt.callbackConnection();

            // Registering this service as listener routes incoming messages to onPublish.
            connection.listener(this);

            connection.connect(new Callback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    // The single topic is subscribed with exactly-once delivery only after the
                    // connection succeeds.
                    Topic[] topics = {new Topic(Applications.mqTopic, QoS.EXACTLY_ONCE)};

                    connection.subscribe(topics, new Callback<byte[]>() {

                        @Override
                        public void onSuccess(byte[] qoses) {
                            Log.e("onSuccess", "onSuccess");
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            Log.e("onFailure", "onFailure");
                            value.printStackTrace();
                            // A failed subscribe also stops the service, even though the
                            // connection itself succeeded.
                            stopSelf();
                        }
                    });
                }

                @Override
                public void onFailure(Throwable value) {
                    value.printStackTrace();
                    // The restart alarm that onDestroy sets connects again; the app's screens stay.
                    stopSelf();
                }
            });

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
