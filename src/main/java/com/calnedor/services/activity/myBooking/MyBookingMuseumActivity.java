/*
 * Shows one museum booking. When the network is available, onCreate starts two background POST
 * requests keyed by the stored uid and Applications.bookingId. One request fills the title and a
 * list of name/value rows. The other fills the price, status, picture and contact phone, and sets
 * whether the pay button shows. Both tasks deliver their results on the main thread, where
 * addDetailRows and bindDetail write into views found in onCreate. Leaving the screen by the back
 * button or the back/enter keys finishes it, and paying hands the booking id to MyPayActivity and
 * closes this screen.
 */
package com.calnedor.services.activity.myBooking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyBookingMuseumActivity extends Activity implements View.OnClickListener{


    private TextView titleText;
    private LinearLayout contentLayout;
    private ImageView characterImage;
    private TextView priceText, statusText;
    private Button payButton;
    private String title;

    /**
     * Set by bindDetail from the response's "phone" entry, so it stays null until UserDetailTask
     * succeeds.
     */
    private String phone;
    /**
     * Read from the "noti" intent extra and 0 when absent. A positive value makes leaving this
     * screen start MainActivity when Applications.mainActivityRunning is false.
     */
    private int notiFlag;

    /**
     * ACTION_DIAL opens the dialer with the number filled in from the tel: URI and leaves placing
     * the call to the user.
     */
    private void dialPhone(String number){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+number));
        startActivity(intent);
    }

    /**
     * Each map in data becomes one horizontal row appended to contentLayout, with its "name" in
     * the schedul_backgroun_3 colour and its "value" in black. An empty list adds nothing, and
     * because rows are only appended, a second call would add a second set below the first.
     */
    private void addDetailRows(List<Map> data){
        if(data.size()>0){
            // One LayoutParams object is shared by both text views of every row. A zero width with
            // weight 1 gives each view half of the row. The margins are 5dp on each side and 15dp
            // below, passed through dipToPx.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            param.setMargins(ImageUtils.dipToPx(MyBookingMuseumActivity.this,5),0,ImageUtils.dipToPx(MyBookingMuseumActivity.this,5),ImageUtils.dipToPx(MyBookingMuseumActivity.this,15));
            for (int i = 0; i <data.size() ; i++) {
                LinearLayout layout = new LinearLayout(MyBookingMuseumActivity.this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                TextView nameText = new TextView(MyBookingMuseumActivity.this);
                nameText.setLayoutParams(param);
                nameText.setTextSize(13);
                nameText.setTextColor(getResources().getColor(R.color.schedul_backgroun_3));
                // Both entries are cast to String, so the response must hold strings under "name"
                // and "value".
                nameText.setText((String) data.get(i).get("name"));

                TextView valueText = new TextView(MyBookingMuseumActivity.this);
                valueText.setLayoutParams(param);
                valueText.setTextSize(13);
                valueText.setTextColor(getResources().getColor(R.color.black));
                valueText.setText((String) data.get(i).get("value"));

                layout.addView(nameText);
                layout.addView(valueText);
                contentLayout.addView(layout);
            }
        }
    }


    /**
     * Fills the booking panel from the "info" map. "phone" is kept for the dial button, and
     * "money" and "status" go into their text views. "admin" and "pay" are cast to int, so they
     * must be present as integers.
     */
    private void bindDetail(Map info) {
        int admin = (int) info.get("admin");

        phone = (String) info.get("phone");

        if (admin == 1) {
            priceText.setText((String) info.get("money"));
            statusText.setText((String) info.get("status"));

            String url = (String) info.get("url");
            // A url of "--" counts as no picture, the same as null or empty. For example, "--"
            // shows the bundled default_h image without any request. A real url is loaded
            // remotely, with default_h as the error image.
            if (url == null || url.isEmpty() || url.equals("--")) {
                Picasso.with(MyBookingMuseumActivity.this).load(R.mipmap.default_h).into(characterImage);
            } else {
                Picasso.with(MyBookingMuseumActivity.this).load((String) info.get("url")).error(R.mipmap.default_h).into(characterImage);
            }
        } else {
            priceText.setText((String) info.get("money"));
            statusText.setText((String) info.get("status"));

            String url = (String) info.get("url");
            if (url == null || url.isEmpty() || url.equals("--")) {
                Picasso.with(MyBookingMuseumActivity.this).load(R.mipmap.default_h).into(characterImage);
            } else {
                Picasso.with(MyBookingMuseumActivity.this).load((String) info.get("url")).error(R.mipmap.default_h).into(characterImage);
            }
        }

        // A pay value of 1 hides the pay button, and any other value shows it.
        if (((int) info.get("pay") == 1)) {
            payButton.setVisibility(View.GONE);
        } else {
            payButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.my_booking_museum_back:
                // MainActivity is started only when both conditions hold: the screen was opened
                // with a positive "noti" extra and Applications.mainActivityRunning is false.
                // Otherwise this screen just finishes.
                if (notiFlag > 0) if (!Applications.mainActivityRunning) startActivity(new Intent(MyBookingMuseumActivity.this, MainActivity.class));
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.my_booking_museum_chating_img:

                break;
            case R.id.my_booking_museum_phone_img:
                dialPhone(phone);
                break;
            case R.id.my_booking_museum_pay_btn:

                // If a pay screen is flagged active, the instance held in
                // MyPayActivity.currentActivity is finished first so it is not left beneath the
                // new one.
                if (Applications.payActivityActive)
                    ((MyPayActivity) MyPayActivity.currentActivity).finish();

                Intent intent = new Intent(MyBookingMuseumActivity.this, MyPayActivity.class);
                // This is the same Applications.bookingId that both tasks send as "bbid", so the
                // pay screen works on the booking shown here.
                intent.putExtra("bid", Applications.bookingId);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the Applications activity list before any layout is set.
        Applications.instance.addActivity(MyBookingMuseumActivity.this);
        // requestWindowFeature must come before setContentView, or Android throws when the content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_booking_museum);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.my_booking_museum_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        title = getIntent().getStringExtra("title");
        notiFlag = getIntent().getIntExtra("noti",0);

        // When offline, only a toast is shown. No request runs, and apart from the back button no
        // views are looked up or wired, so the view fields stay null.
        if(!Applications.isNetworkAvailable(this)){
            Toast.makeText(MyBookingMuseumActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }else {

            titleText = (TextView) findViewById(R.id.my_booking_museum_title_txt);
            contentLayout = (LinearLayout) findViewById(R.id.my_booking_museum_view);

            // The task's onPostExecute runs on the main thread only after onCreate returns, so the
            // views looked up below are assigned before bindDetail or addDetailRows touch them.
            new BookingDataTask().execute();

            characterImage = (ImageView) findViewById(R.id.booking_museum_character);
            priceText = (TextView) findViewById(R.id.my_booking_museum_price);
            statusText = (TextView) findViewById(R.id.my_booking_museum_status);

            ImageView phoneImg = (ImageView) findViewById(R.id.my_booking_museum_phone_img);
            phoneImg.setOnClickListener(this);
            ImageView chatImg = (ImageView) findViewById(R.id.my_booking_museum_chating_img);
            chatImg.setOnClickListener(this);
            payButton = (Button) findViewById(R.id.my_booking_museum_pay_btn);
            payButton.setOnClickListener(this);
            new UserDetailTask().execute();
        }
        ImageView backImg = (ImageView) findViewById(R.id.my_booking_museum_back);
        backImg.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The enter key is handled the same way as back: it optionally starts MainActivity and
        // then finishes with the right-slide transition.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
            if (notiFlag > 0) if (!Applications.mainActivityRunning) startActivity(new Intent(MyBookingMuseumActivity.this, MainActivity.class));
            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        // False is returned for every key, including ones that were just handled, so the event is
        // never reported as consumed.
        return false;
    }

    /**
     * Shows a LoadingDialog from onPreExecute until onPostExecute dismisses it, whatever the
     * outcome.
     */
    class UserDetailTask extends AsyncTask<String, Void, Map>{
        LoadingDialog progressDialog;
        @Override
        protected Map doInBackground(String... params) {
            Map map = null;
            String url = Applications.buildUrl(getString(R.string.url_booking_get_user_detail), new String[0]);

            Map<String, String> vars = new HashMap<>();
            Applications.instance.addCommonParams(vars);
            // The request body carries the common parameters from addCommonParams plus "uid" from
            // preferenceStore and "bbid" from Applications.bookingId.
            vars.put("uid",Applications.preferenceStore.get("uid"));
            vars.put("bbid", Applications.bookingId);

            // The Jackson converter lets the JSON reply be read into a plain Map, and the form
            // converter is registered alongside it for the map of request values.
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // convert json output
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            // A RestClientException gives a null result, which onPostExecute reports with a
            // network message.
            try
            {
                map = restTemplate.postForObject(url, vars, Map.class);
            }
            catch (RestClientException ex)
            {}

            return map;
        }

        @Override
        protected void onPostExecute(Map result) {
            progressDialog.dismiss();
            if(result!= null){
                // Only a "return_code" of "SUCCESS" leads to bindDetail with the "info" map. Any
                // other code shows the server's "err_code_desc" as a short toast.
                if(result.get("return_code").toString().equals("SUCCESS")){
                    Map detailInfo = (Map) result.get("info");
                    bindDetail(detailInfo);
                }else {
                    Toast.makeText(MyBookingMuseumActivity.this, (String) result.get("err_code_desc"),Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(MyBookingMuseumActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyBookingMuseumActivity.this);
            progressDialog.show();
        }
    }


    /**
     * Loads the title and detail rows for the same uid and booking id, without a loading dialog. A
     * failed request likewise yields null and a network toast.
     */
    class BookingDataTask extends AsyncTask<String,Void, Map>{
        @Override
        protected Map doInBackground(String... params) {
            Map map = null;
            String url = Applications.buildUrl(getString(R.string.my_booking_detail_view_data), new String[0]);

            Map<String, String> vars = new HashMap<>();
            Applications.instance.addCommonParams(vars);
            vars.put("uid",Applications.preferenceStore.get("uid"));
            vars.put("bbid", Applications.bookingId);

            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // convert json output
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try
            {
                map = restTemplate.postForObject(url, vars, Map.class);
            }
            catch (RestClientException ex)
            {}

            return map;
        }

        @Override
        protected void onPostExecute(Map map) {
            if(map!= null){
                // On success, the response is expected to hold a "data" map with a "title" string
                // and a "data" list of name/value maps, which become the detail rows.
                if(map.get("return_code").toString().equals("SUCCESS")){
                    Map data = (Map) map.get("data");
                    titleText.setText((String) data.get("title"));
                    List<Map> dataList = (List<Map>) data.get("data");
                    addDetailRows(dataList);
                    String files = (String) map.get("files");
                    if(files != null && files.equals("OK")){
                    }
                }else {
                    Toast.makeText(MyBookingMuseumActivity.this, (String) map.get("err_code_desc"),Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(MyBookingMuseumActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

}
