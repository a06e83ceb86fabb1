/*
 * Start-up router that decides where the app opens while a notification is pending. onCreate reads
 * the stored NotificationCountModel. With a positive message count it keeps the system count as
 * notificationType and runs LoginTask; otherwise it opens MainActivity at once. LoginTask posts
 * the stored uid off the main thread. On a SUCCESS reply, saveUserInfo stores the session and
 * openNotificationTarget opens the screen for notificationType, while a rejected login clears the
 * session state and opens LunchActivity. State is shared through Applications static fields and
 * Applications.preferenceStore.
 */
package com.calnedor.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.activity.MyNews.ViewBookingDataActivity;
import com.calnedor.services.activity.myBooking.MyBookingMuseumActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.myTask.MyTaskIntroActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.apps.NotificationService;
import com.calnedor.services.model.NotificationCountModel;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class AppActivity extends Activity {
    /**
     * Set only in onCreate and read after a successful login, both to choose the target screen and
     * to pick the notification to cancel.
     */
    private int notificationType;

    /**
     * AsyncTask order: onPreExecute shows the dialog on the UI thread, doInBackground makes the
     * network call, and onPostExecute hands the reply, possibly null, back on the UI thread.
     */
    class LoginTask extends AsyncTask<String, Void, Map> {
        LoadingDialog progressDialog;

        LoginTask() {
        }

        @Override
        protected Map doInBackground(String... params) {
            return login(params);
        }

        @Override
        protected void onPreExecute() {
            // Created here, before the background work starts, so onLoginResult has a dialog to
            // dismiss.
            progressDialog = new LoadingDialog(AppActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            onLoginResult(result);
        }

        /**
         * The arguments are ignored. Any RestClientException gives null, and onLoginResult then
         * closes the dialog and hands over to the main screen.
         */
        protected Map login(String... strings) {
            // The target URL comes from the url_uid_login string resource, with no extra
            // arguments.
            String url = Applications.buildUrl(AppActivity.this.getResources().getString(R.string.url_uid_login), new String[0]);
            Map body = new HashMap();
            // Common parameters go in first, then the stored uid, which saveUserInfo writes after
            // each successful login.
            Applications.instance.addCommonParams(body);
            body.put("uid", Applications.preferenceStore.get("uid"));
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            // These converters are appended to RestTemplate's defaults. The Jackson one lets the
            // reply be read into a Map, and the form one can write the HashMap body.
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                return client.postForObject(url, body, Map.class);
            } catch (RestClientException e) {
                return null;
            }
        }

        protected void onLoginResult(Map result) {
            progressDialog.dismiss();
            if (result != null) {
                // Only the exact return code SUCCESS counts, and any other code takes the
                // rejection path below; the reply must carry a return_code.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    // Stores the info sub-map as the session, then routes to the screen for the
                    // pending notification.
                    saveUserInfo(AppActivity.this, (Map) result.get("info"));
                    AppActivity.this.openNotificationTarget();
                    return;
                }
                // Login rejected: clear the stored session and go back to the launch screen
                Applications.needLogin = true;

                Applications.cachedUserName = null;
                Applications.cachedUserPhone = null;
                Applications.cachedUserAvatar = null;
                Applications.cachedUserToken = null;
                // These are the keys that saveUserInfo writes and login reads, so a later login
                // has no stored uid to send.
                Applications.preferenceStore.put("usermodel", null);
                Applications.preferenceStore.put("uid", null);
                Applications.newsBadgeCount = 0;
                Applications.bookingBadgeCount = 0;
                Applications.taskBadgeCount = 0;
                Intent intent = new Intent(AppActivity.this, LunchActivity.class);
                AppActivity.this.startActivity(intent);
                AppActivity.this.finish();
                // Called right after startActivity and finish so that the switch uses the
                // slide-left animations.
                AppActivity.this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                AppActivity.this.startActivity(new Intent(AppActivity.this, MainActivity.class));
                AppActivity.this.finish();
            }
        }
    }

    /** Keeps the session of a login reply's info; RegisterActivity's log-in uses it as well. */
    public static void saveUserInfo(Context context, Map map) {
        // Each reply key is copied into the setter paired with it in these lines; the pairing is
        // fixed here and does not come from matching names.
        UserModel model = new UserModel();
        model.setCompany((String) map.get("country"));
        model.setAvatarUrl((String) map.get("acode"));
        model.setSignature((String) map.get("acodeN"));
        model.setEmail((String) map.get("character"));
        model.setBirthday((String) map.get("city"));
        model.setHobby((String) map.get("cityN"));
        model.setJob((String) map.get("countryN"));
        // flag must be present as an Integer, since it is cast and then unboxed.
        model.setLevel(((Integer) map.get("flag")).intValue());
        model.setAddress((String) map.get("pm"));
        model.setUserId((String) map.get("uid"));
        model.setNickname((String) map.get("uname"));
        model.setPhone((String) map.get("unameEn"));
        model.setRegion((String) map.get("sl"));
        // The uid and model stored here are what login reads and what the rejection path clears.
        Applications.preferenceStore.put("uid", (String) map.get("uid"));
        Applications.preferenceStore.put("usermodel", model);
        String level = (String) map.get("pdate");
        // A missing or empty pdate is stored as "2".
        if (level == null || level.isEmpty()) {
            level = "2";
        }
        Applications.preferenceStore.put("pdate", level);
        String chatid = (String) map.get("chatid");
        // A chat id of "--" only shows a toast, and the method still goes on to the topic. Any
        // other id must contain an @, so that "u1@srv" gives chatUser "u1" and chatServer "srv".
        if (chatid.equals("--")) {
            Toast.makeText(context, "chatting id error", Toast.LENGTH_LONG).show();
        } else {
            String[] chatIdParts = chatid.split("@");

            Applications.chatId = chatid;

            Applications.chatUser = chatIdParts[0];

            Applications.chatServer = chatIdParts[1];
            String chpass = (String) Applications.preferenceStore.get("ch_pass");

            Applications.preferenceStore.put("ch_pass", chpass);
        }
        String topic = (String) map.get("topic");
        // Returning here skips starting NotificationService.
        if (topic == null || topic.equals("--")) {
            Toast.makeText(context, "topic error", Toast.LENGTH_LONG).show();
            return;
        }
        // The decoded topic holds four "/"-separated parts; the third one is the MQ password
        String decodedTopic = Applications.instance.decode(topic);
        // The decoded text must split into at least four parts; "h/u/p/t" gives host h, user u,
        // password p and topic t.
        String[] topicParts = decodedTopic.split("/");

        Applications.mqHost = topicParts[0];

        Applications.mqUser = topicParts[1];
        String mqpass = topicParts[2];

        Applications.preferenceStore.put("mq_pass", mqpass);

        Applications.mqTopic = topicParts[3];
        // split never yields null parts but can yield empty ones, as in "h//p/t". The values are
        // already stored at this point, so this check only decides whether the service starts.
        if (Applications.mqHost == null || Applications.mqHost.isEmpty() || Applications.mqUser == null || Applications.mqUser.isEmpty() || Applications.mqTopic == null || Applications.mqTopic.isEmpty() || mqpass == null || mqpass.isEmpty()) {
            Toast.makeText(context, "topic information error", Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when the host, user, topic and password are all non-empty.
        context.startService(new Intent(context, NotificationService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        boolean hasInfo = false;
        // cat_count holds the stored NotificationCountModel. Without it, or with no messages,
        // login is skipped and MainActivity opens.
        if (Applications.preferenceStore.get("cat_count") != null) {
            NotificationCountModel count = (NotificationCountModel) Applications.preferenceStore.get("cat_count");
            if (count.getMessageCount() > 0) {
                hasInfo = true;
                // The system count becomes the notification type that picks the screen after
                // login.
                notificationType = count.getSystemCount();
            }
        }
        if (hasInfo) {
            new LoginTask().execute(new String[0]);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            // finish removes this router from the back stack.
            finish();
        }
    }

    // Opens the screen that belongs to the pending notification type
    private void openNotificationTarget() {
        Intent intent = null;
        // Several types share a target. 2 and 100 set up the same LunchActivity launch and 3 and 5
        // the same booking screen, while 4 and 6, or 12 and 13, differ only in the noti extra. Any
        // type not listed, including 0, opens MainActivity with no extras.
        switch (notificationType) {
            case 1:
                intent = new Intent(this, ViewBookingDataActivity.class);
                intent.putExtra("bbid", (String) Applications.preferenceStore.get("noti_bid"));
                intent.putExtra("noti", 1);
                break;
            case 2:
                intent = new Intent(this, LunchActivity.class);
                intent.putExtra("noti", 100);
                intent.putExtra("title", (String) Applications.preferenceStore.get("noti_title"));

                // Besides the extras, the LunchActivity branches copy the type and title into
                // Applications fields.
                Applications.notificationType = 100;

                Applications.notificationTitle = (String) Applications.preferenceStore.get("noti_title");
                break;
            case 3:
                // noti_status must be stored as a numeric string, because parseInt throws
                // otherwise. A value of 300 picks the museum booking screen, and any other number
                // picks the user one.
                if (Integer.parseInt((String) Applications.preferenceStore.get("noti_status")) == 300) {
                    intent = new Intent(this, MyBookingMuseumActivity.class);
                } else {
                    intent = new Intent(this, MyBookingUserActivity.class);
                }
                intent.putExtra("flag", "bid");
                intent.putExtra("noti", 2);

                Applications.bookingId = (String) Applications.preferenceStore.get("noti_bid");
                break;
            case 4:
                intent = new Intent(this, MyTaskIntroActivity.class);
                intent.putExtra("noti", 4);
                intent.putExtra("bid", (String) Applications.preferenceStore.get("noti_bid"));

                Applications.bookingId = (String) Applications.preferenceStore.get("noti_bid");
                break;
            case 5:
                if (Integer.parseInt((String) Applications.preferenceStore.get("noti_status")) == 300) {
                    intent = new Intent(this, MyBookingMuseumActivity.class);
                } else {
                    intent = new Intent(this, MyBookingUserActivity.class);
                }
                intent.putExtra("flag", "bid");
                intent.putExtra("noti", 2);

                Applications.bookingId = (String) Applications.preferenceStore.get("noti_bid");
                break;
            case 6:
                intent = new Intent(this, MyTaskIntroActivity.class);
                intent.putExtra("noti", 6);
                intent.putExtra("bid", (String) Applications.preferenceStore.get("noti_bid"));

                Applications.bookingId = (String) Applications.preferenceStore.get("noti_bid");
                break;
            case 10:
                intent = new Intent(this, LunchActivity.class);
                // The noti value is swapped: type 10 sends 11, and type 11 below sends 10.
                intent.putExtra("noti", 11);
                intent.putExtra("title", (String) Applications.preferenceStore.get("noti_title"));

                Applications.notificationType = 11;

                Applications.notificationTitle = (String) Applications.preferenceStore.get("noti_title");
                break;
            case 11:
                intent = new Intent(this, LunchActivity.class);
                intent.putExtra("noti", 10);
                intent.putExtra("title", (String) Applications.preferenceStore.get("noti_title"));

                Applications.notificationType = 10;

                Applications.notificationTitle = (String) Applications.preferenceStore.get("noti_title");
                break;
            case 12:
                intent = new Intent(this, MyScheduleListActivity.class);
                intent.putExtra("jid", (String) Applications.preferenceStore.get("noti_jid"));
                intent.putExtra("noti", 12);
                intent.putExtra("booking", false);
                intent.putExtra("isnews", true);
                break;
            case 13:
                intent = new Intent(this, MyScheduleListActivity.class);
                intent.putExtra("jid", (String) Applications.preferenceStore.get("noti_jid"));
                intent.putExtra("noti", 13);
                intent.putExtra("booking", false);
                intent.putExtra("isnews", true);
                break;
            case 100:
                intent = new Intent(this, LunchActivity.class);
                intent.putExtra("noti", 100);
                intent.putExtra("title", (String) Applications.preferenceStore.get("noti_title"));

                Applications.notificationType = 100;

                Applications.notificationTitle = (String) Applications.preferenceStore.get("noti_title");
                break;
            case 200:
                intent = new Intent(this, MyBookingUserActivity.class);

                // Type 200 passes its ids only through Applications fields, not as extras.
                Applications.itemBookingId = (String) Applications.preferenceStore.get("noti_ibid");

                Applications.bookingId = (String) Applications.preferenceStore.get("noti_bid");
                intent.putExtra("flag", "no");
                intent.putExtra("noti", 1);
                break;
            case 500:
                intent = new Intent(this, MyScheduleActivity.class);
                intent.putExtra("jid", (String) Applications.preferenceStore.get("noti_jid"));
                intent.putExtra("nid", (String) Applications.preferenceStore.get("noti_nid"));
                intent.putExtra("noti", 500);
                break;
            default:
                intent = new Intent(this, MainActivity.class);
                break;
        }
        // Runs for every branch, including the default, before the target screen starts.
        Applications.instance.cancelNotification(this, notificationType);
        this.startActivity(intent);
        // finish and the animation override follow startActivity, as in the rejection path.
        this.finish();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }
}
