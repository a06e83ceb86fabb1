/*
 * Shows one shop booking. When the network is available, it sets the title from the intent's
 * "title" extra and runs ShopDetailTask. That task posts the stored uid and Applications.bookingId
 * and fills the image, intro, detail text, phone, name and pay button visibility from the
 * response's "data" map. The loaded values then drive the buttons: dial uses the phone, "more"
 * opens MyBookingViewActivity titled with the returned name, and pay opens MyPayActivity for the
 * same booking and finishes this screen.
 */
package com.calnedor.services.activity.myBooking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyBookingShopActivity extends Activity implements View.OnClickListener{

    private ImageView image;
    private TextView introText, detailText;
    /**
     * Null until ShopDetailTask succeeds. The dial click checks for null before using it.
     */
    private String phone;

    /**
     * The shop name from the response, passed as the "title" extra to MyBookingViewActivity. It
     * stays null until the task succeeds.
     */
    private String name;
    private TextView titleText;
    /**
     * Taken from the response's "pay" entry and unboxed in the comparison below, so a response
     * without it cannot be handled.
     */
    private Integer payFlag;
    private Button payButton;

    private void dialPhone(String number){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+number));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.my_booking_shop_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.my_booking_shop_chating_img:

                break;
            case R.id.my_booking_shop_phone_img:
                // A tap made before the details load, or when the response had no phone, does
                // nothing.
                if(phone != null){
                    dialPhone(phone);
                }
                break;
            case R.id.my_booking_shop_more_btn:
                // The title comes from the loaded shop name, so tapping before the response
                // arrives sends a null title.
                Intent i = new Intent(MyBookingShopActivity.this, MyBookingViewActivity.class);
                i.putExtra("title",name);
                startActivity(i);

                break;
            case R.id.my_booking_shop_pay_btn:
                Intent intent = new Intent(MyBookingShopActivity.this, MyPayActivity.class);
                intent.putExtra("bid", Applications.bookingId);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(MyBookingShopActivity.this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_booking_shop);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.my_booking_shop_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        // When offline, only the toast is shown. No request runs, and apart from the back button
        // nothing is wired.
        if(!Applications.isNetworkAvailable(this)){
            Toast.makeText(MyBookingShopActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }else {

            titleText = (TextView) findViewById(R.id.my_booking_shop_title);
            String title = getIntent().getStringExtra("title");
            // The title comes from the intent extra immediately, not from the server response.
            titleText.setText(title);

            image = (ImageView) findViewById(R.id.my_booking_shop_img);
            introText = (TextView) findViewById(R.id.my_booking_shop_contents);
            detailText = (TextView) findViewById(R.id.my_booking_shop_data);

            // onPostExecute runs only after onCreate returns, so payButton, assigned further down,
            // is set before the task's result uses it.
            new ShopDetailTask().execute();

            ImageView phoneImg = (ImageView) findViewById(R.id.my_booking_shop_phone_img);
            phoneImg.setOnClickListener(this);
            ImageView chatImg = (ImageView) findViewById(R.id.my_booking_shop_chating_img);
            chatImg.setOnClickListener(this);

            Button more = (Button) findViewById(R.id.my_booking_shop_more_btn);
            more.setOnClickListener(this);

            payButton = (Button) findViewById(R.id.my_booking_shop_pay_btn);
            payButton.setOnClickListener(this);
        }
        ImageView backImg = (ImageView) findViewById(R.id.my_booking_shop_back);
        backImg.setOnClickListener(this);
    }

    class ShopDetailTask extends AsyncTask<Void, Void, Map>{
        LoadingDialog progressDialog;
        @Override
        protected Map doInBackground(Void... params) {
            Map map= null;
            String url = Applications.buildUrl(getString(R.string.url_mybooking_get_detail_data), new String[0]);

            Map<String, String> vars = new HashMap<>();
            Applications.instance.addCommonParams(vars);
            vars.put("uid",Applications.preferenceStore.get("uid"));
            vars.put("bbid", Applications.bookingId);

            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // convert json output
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            // A RestClientException is swallowed and gives a null result, for which onPostExecute
            // shows a message.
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
            // The dialog is dismissed first, so it closes on success, on a server error and on a
            // failed request alike.
            progressDialog.dismiss();
            if(result!=null){
                if(result.get("return_code").toString().equals("SUCCESS")){
                    Map map = (Map)result.get("data");
                    String imageUrl = (String) map.get("image");
                    // The image is loaded without a placeholder or error image, so a failed load
                    // leaves the view as the layout set it.
                    Picasso.with(MyBookingShopActivity.this).load(imageUrl).into(image);
                    phone = (String) map.get("phone");
                    introText.setText((String) map.get("intro"));
                    detailText.setText((String) map.get("detail"));
                    name = (String) map.get("name");
                    payFlag = (Integer) map.get("pay");

                    // Here a pay value of 1 shows the pay button and any other value hides it,
                    // which is the opposite of the museum screen's rule.
                    if(payFlag == 1){
                        payButton.setVisibility(View.VISIBLE);
                    }else {
                        payButton.setVisibility(View.GONE);
                    }
                }else {
                    Toast.makeText(MyBookingShopActivity.this, (String) result.get("err_code_desc"),Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(MyBookingShopActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyBookingShopActivity.this);
            progressDialog.show();
        }
    }
}
