/*
 * Shows the detail screen for one booked task, identified by the "bid" intent extra. When the
 * network is available, onCreate starts two background requests that post the same uid and bbid
 * fields to different endpoints. One fills the title and a list of name/value rows. The other
 * fills the counterpart's name, price, status and avatar, stores the phone number and chat id, and
 * chooses whether the schedule layout or the price layout is shown. Those stored values drive the
 * click handlers, which dial the number, or register the chat id through a third request and then
 * open the chat screen.
 */
package com.calnedor.services.activity.myTask;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.activity.chatting.ChattingUserActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.CircleTransform;
import com.calnedor.services.utils.ImageUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyTaskIntroActivity extends Activity implements View.OnClickListener {
    /**
     * Read from the "noti" extra and 0 when absent. Any positive value makes closing the screen
     * start MainActivity first, unless Applications reports it is already running.
     */
    private int fromNotification;
    private String bookingId;
    private TextView titleText;
    private LinearLayout myLayout;
    private TextView userNameText;
    private TextView priceText;
    private TextView statusText;
    private LinearLayout scheduleLayout;
    private TextView myPriceText;
    private LinearLayout detailContainer;
    private ImageView characterImage;
    /**
     * Stays null until TaskDetailTask succeeds, so tapping the phone icon does nothing before
     * then.
     */
    private String phone;
    private ImageView phoneImage;
    private ImageView chatImage;
    /**
     * Set only by TaskDetailTask. A null, empty or "--" value is treated as "no chat partner" by
     * the chat click handler.
     */
    private String chatId;
    /**
     * Assigned only when the task detail reports jr == 1; otherwise the schedule screen receives a
     * null "jid" extra.
     */
    private String jid;


    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    private void dialPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    /**
     * Appends one horizontal row per map to detailContainer, with the "name" entry on the left and
     * the "value" entry on the right. An empty list adds nothing.
     */
    private void showDetailRows(List<Map> data) {
        if (data.size() <= 0) {
            return;
        }
        // Width 0 with weight 1.0 makes the two text views in a row split its width equally. The
        // single params object is shared by every view created in the loop.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // 5dp on the left and right and 15dp below, converted to pixels for this screen's density.
        textParams.setMargins(ImageUtils.dipToPx(this, 5), 0,
                ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 15));
        for (int i = 0; i < data.size(); i++) {
            LinearLayout rowLay = new LinearLayout(this);
            rowLay.setOrientation(LinearLayout.HORIZONTAL);
            TextView titleText = new TextView(this);
            titleText.setLayoutParams(textParams);
            titleText.setTextSize(13);
            titleText.setTextColor(getResources().getColor(R.color.schedul_backgroun_3));
            titleText.setText((String) data.get(i).get("name"));
            TextView contentTxt = new TextView(this);
            contentTxt.setLayoutParams(textParams);
            contentTxt.setTextSize(13);
            contentTxt.setTextColor(getResources().getColor(R.color.black));
            contentTxt.setText((String) data.get(i).get("value"));
            rowLay.addView(titleText);
            rowLay.addView(contentTxt);
            detailContainer.addView(rowLay);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.my_task_intro_back:
                // Mirrors onKeyDown so the on-screen back button and the hardware keys leave the
                // screen the same way.
                if (fromNotification > 0 && !Applications.mainActivityRunning) {
                    startActivity(new Intent(MyTaskIntroActivity.this, MainActivity.class));
                }
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.my_task_intro_schedul_img:
            case R.id.my_task_intro_schedul_txt:
                // The image and the text next to it open the same schedule screen, passing the jid
                // saved from the task detail.
                Intent intent = new Intent(MyTaskIntroActivity.this, MyScheduleActivity.class);
                intent.putExtra("jid", jid);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case R.id.my_task_intro_phone_img:
                if (phone != null) {
                    dialPhone(phone);
                }
                break;
            case R.id.my_task_intro_chating_img:
                // Shows "user logout" instead of contacting the server when there is no usable
                // chat id.
                if (chatId == null || chatId.isEmpty() || chatId.equals("--")) {
                    Toast.makeText(this, "user logout", Toast.LENGTH_LONG).show();
                } else {
                    new AddFriendTask().execute();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the application-wide activity list kept by Applications.
        Applications.instance.addActivity(this);
        // Must come before setContentView, since window features can't be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_my_task_intro);
        LinearLayout layout = (LinearLayout) findViewById(R.id.my_task_intro_title_layout);
        Applications.instance.setupTitleLayout(layout);

        bookingId = getIntent().getStringExtra("bid");
        fromNotification = getIntent().getIntExtra("noti", 0);
        // Without a network connection, the views are not looked up and no request runs. Only the
        // back button listener is set below.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            myLayout = (LinearLayout) findViewById(R.id.my_task_intro_my_layout);
            titleText = (TextView) findViewById(R.id.my_task_intro_title_txt);

            // onPostExecute runs on the main thread after onCreate returns, so the fields assigned
            // below are in place before either task writes to them.
            new BookingDetailTask().execute();

            userNameText = (TextView) findViewById(R.id.my_task_intro_user_name);
            priceText = (TextView) findViewById(R.id.my_task_price_txt);
            statusText = (TextView) findViewById(R.id.my_task_intro_status);

            scheduleLayout = (LinearLayout) findViewById(R.id.task_schedule_lay);
            myPriceText = (TextView) findViewById(R.id.my_task_intro_my_price);
            ((TextView) findViewById(R.id.my_task_intro_schedul_txt)).setOnClickListener(this);
            ((ImageView) findViewById(R.id.my_task_intro_schedul_img)).setOnClickListener(this);
            phoneImage = (ImageView) findViewById(R.id.my_task_intro_phone_img);
            phoneImage.setOnClickListener(this);
            chatImage = (ImageView) findViewById(R.id.my_task_intro_chating_img);
            chatImage.setOnClickListener(this);

            characterImage = (ImageView) findViewById(R.id.my_task_intro_character);
            new TaskDetailTask().execute();
            detailContainer = (LinearLayout) findViewById(R.id.my_task_intro_view);
        }
        (findViewById(R.id.my_task_intro_back)).setOnClickListener(this);

    }

    /**
     * Treats Enter the same as Back: it may start MainActivity, then finishes with the slide-right
     * animation. It returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter or Back key
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromNotification > 0 && !Applications.mainActivityRunning) {
                startActivity(new Intent(MyTaskIntroActivity.this, MainActivity.class));
            }
            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        return false;
    }

    class BookingDetailTask extends AsyncTask {

        @Override
        protected Object doInBackground(final Object[] params) {
            String url = Applications.buildUrl(getString(R.string.my_booking_detail_view_data), new String[0]);
            Map<String, Object> vars = new HashMap<>();
            Applications.instance.addCommonParams(vars);
            vars.put("uid", Applications.preferenceStore.get("uid"));
            vars.put("bbid", bookingId);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            // The Jackson converter lets the JSON response be read into a plain Map.
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                return template.postForObject(url, vars, Map.class);
            } catch (RestClientException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            Map<String, Object> data = (Map<String, Object>) result;
            if (data == null) {
                return;
            }
            // Any return_code other than "SUCCESS" shows the server's err_code_desc in a toast.
            if (data.get("return_code").toString().equals("SUCCESS")) {
                Map<String, Object> detailData = (Map<String, Object>) data.get("data");
                titleText.setText((String) detailData.get("title"));

                // The rows sit in a second "data" entry inside the top-level "data" object, as a
                // list of maps with "name" and "value" keys.
                List<Map> rows = (List<Map>) detailData.get("data");
                showDetailRows(rows);

                String files = (String) data.get("files");
                if (files != null && files.equals("OK")) {
                }
            } else {
                Toast.makeText(MyTaskIntroActivity.this,
                        (String) data.get("err_code_desc"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    class TaskDetailTask extends AsyncTask {
        /**
         * Created in onPreExecute and dismissed at the start of onPostExecute, before the null
         * check, so it also closes when the request fails.
         */
        LoadingDialog progressDialog;

        /**
         * Posts the same uid and bbid fields as BookingDetailTask, but to the task-detail
         * endpoint.
         */
        protected Object doInBackground(final Object[] params) {
            String url = Applications.buildUrl(getString(R.string.url_my_task_detail_data), new String[0]);
            Map<String, Object> vars = new HashMap<>();
            Applications.instance.addCommonParams(vars);
            vars.put("uid", Applications.preferenceStore.get("uid"));
            vars.put("bbid", bookingId);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                return template.postForObject(url, vars, Map.class);
            } catch (RestClientException e) {
                return null;
            }
        }

        protected void onPostExecute(final Object result) {
            progressDialog.dismiss();
            Map<String, Object> data = (Map<String, Object>) result;
            if (data == null) {
                return;
            }
            if (data.get("return_code").toString().equals("SUCCESS")) {
                Map<String, Object> taskData = (Map<String, Object>) data.get("data");
                // phone and chatId are saved here for the click handlers.
                phone = (String) taskData.get("phone");
                chatId = (String) taskData.get("chatid");
                userNameText.setText((String) taskData.get("uname"));
                priceText.setText((String) taskData.get("price"));
                statusText.setText((String) taskData.get("status"));
                // Both flags are read as Integer. When both equal 1, the flag block runs last and
                // wins. For example, jr=1 and flag=1 leaves the schedule layout hidden and
                // myLayout visible, but jid is still saved.
                int jr = (Integer) taskData.get("jr");
                int flag = (Integer) taskData.get("flag");
                if (jr == 1) {
                    scheduleLayout.setVisibility(View.VISIBLE);
                    myLayout.setVisibility(View.GONE);
                    jid = (String) taskData.get("jid");
                }
                if (flag == 1) {
                    scheduleLayout.setVisibility(View.GONE);
                    myLayout.setVisibility(View.VISIBLE);
                    // myPriceText shows the same "price" value already set on priceText.
                    myPriceText.setText((String) taskData.get("price"));
                }

                String characterUrl = (String) taskData.get("cimage");
                // A missing, empty or "--" image URL falls back to the default avatar. A URL that
                // fails to load shows the same default through error(). Both paths crop the image
                // to a circle.
                if (characterUrl != null && !characterUrl.isEmpty() && !characterUrl.equals("--")) {
                    Picasso.with(MyTaskIntroActivity.this).load(characterUrl)
                            .error(R.mipmap.default_h)
                            .transform(new CircleTransform())
                            .into(characterImage);
                } else {
                    Picasso.with(MyTaskIntroActivity.this).load(R.mipmap.default_h)
                            .transform(new CircleTransform())
                            .into(characterImage);
                }

            } else {
                Toast.makeText(MyTaskIntroActivity.this,
                        (String) data.get("err_code_desc"),
                        Toast.LENGTH_SHORT).show();
            }

        }

        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyTaskIntroActivity.this);
            progressDialog.show();
        }
    }

    /**
     * Registers the chat partner with the server before the chat screen opens, and shows a loading
     * dialog while the request runs.
     */
    class AddFriendTask extends AsyncTask {
        LoadingDialog progressDialog;

        protected Object doInBackground(final Object[] params) {
            String url = Applications.buildUrl(getString(R.string.url_chatting_add_friends), new String[0]);
            Map<String, Object> vars = new HashMap<>();
            Applications.instance.addCommonParams(vars);
            vars.put("uid", Applications.preferenceStore.get("uid"));
            // The stored chat id is sent under the field name "jid".
            vars.put("jid", chatId);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                return template.postForObject(url, vars, Map.class);
            } catch (RestClientException e) {
                return null;
            }
        }

        protected void onPostExecute(final Object result) {
            progressDialog.dismiss();
            Map<String, Object> data = (Map<String, Object>) result;
            // Unlike the other two tasks, a failed request here tells the user to check the
            // network.
            if (data == null) {
                Toast.makeText(MyTaskIntroActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data.get("return_code").toString().equals("SUCCESS")) {
                // Opens the chat only after the server reports SUCCESS, passing the chat id as
                // "chat_id".
                Intent intent = new Intent(MyTaskIntroActivity.this, ChattingUserActivity.class);
                intent.putExtra("chat_id", chatId);
                startActivity(intent);
            } else {
                Toast.makeText(MyTaskIntroActivity.this,
                        (String) data.get("err_code_desc"),
                        Toast.LENGTH_SHORT).show();
            }

        }

        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyTaskIntroActivity.this);
            progressDialog.show();
        }
    }
}
