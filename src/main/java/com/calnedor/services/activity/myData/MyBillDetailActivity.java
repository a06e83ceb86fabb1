/*
 * Shows one bill in detail, identified by the "bill" extra that the bill list puts in its Intent.
 * When the screen opens online it finds its views and starts LoadBillDetailTask, which posts the
 * uid and bill id. On success it copies the fields of the reply's "data" map into the views and
 * loads the "hurl" image, cropped to a circle. The back image closes the screen with a slide
 * animation whether or not a load ran.
 */
package com.calnedor.services.activity.myData;

import android.app.Activity;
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
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.CircleTransform;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyBillDetailActivity extends Activity {
    private String billId;
    private ImageView photo;
    private TextView nameText;
    private Button skillButton;
    private TextView priceText;
    private TextView statusText;
    private TextView orderTimeText;
    private TextView paymentTimeText;
    private TextView orderNoText;
    private TextView methodText;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Applications.instance.addActivity(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_bill_detail);

        LinearLayout layout = (LinearLayout) findViewById(R.id.my_bill_detail_title_layout);
        Applications.instance.setupTitleLayout(layout);

        // Read before the network check, and null when the Intent carries no "bill" extra.
        billId = getIntent().getStringExtra("bill");
        // Offline, the views are never looked up and no request is made.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            photo = (ImageView)findViewById(R.id.my_bill_detail_img);
            nameText = (TextView)findViewById(R.id.my_bill_detail_name);
            skillButton = (Button)findViewById(R.id.my_bill_detail_skill);
            priceText = (TextView)findViewById(R.id.my_bill_detail_price);
            methodText = (TextView)findViewById(R.id.my_bill_detail_method);
            paymentTimeText = (TextView)findViewById(R.id.my_bill_detail_payment_time);
            orderTimeText = (TextView)findViewById(R.id.my_bill_detail_order_time);
            orderNoText = (TextView)findViewById(R.id.my_bill_detail_no);
            statusText = (TextView)findViewById(R.id.my_bill_detail_status);
            new LoadBillDetailTask().execute();
        }
        ((ImageView)findViewById(R.id.my_bill_detail_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
    }


    /**
     * Takes no real arguments and yields the parsed reply map, or null when the request failed.
     */
    class LoadBillDetailTask extends AsyncTask<Map, Void, Map> {
        LoadingDialog dialog;

        /**
         * Posts the common params, uid and the bill id. A RestClientException yields null, and
         * showDetail then dismisses the dialog and shows a message.
         */
        protected Map fetchDetail(Map... params) {
            Map map = null;
            String url = Applications.buildUrl(getString(R.string.url_detail_bill_data));
            Map<String, Object> requestBody = new HashMap<>();
            Applications.instance.addCommonParams(requestBody);
            requestBody.put("uid", Applications.preferenceStore.get("uid"));
            requestBody.put("bill", billId);
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                map = restTemplate.postForObject(url, requestBody, Map.class);
            } catch (RestClientException e) {
            }
            return map;
        }

        @Override
        protected Map doInBackground(Map... params) {
            // The arguments are passed on but fetchDetail does not read them; the bill id comes
            // from the activity field.
            return fetchDetail(params);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the request and dismissed first thing in showDetail.
            dialog = new LoadingDialog(MyBillDetailActivity.this);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            showDetail(result);
        }

        protected void showDetail(Map result) {
            dialog.dismiss();
            if (result != null) {
                // Any return_code other than SUCCESS shows err_code_desc instead of binding.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    // The bill fields sit in a nested "data" map, not at the top level of the
                    // reply.
                    Map data = (Map)result.get("data");
                    bindDetail(data);
                } else {
                    Toast.makeText(MyBillDetailActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MyBillDetailActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Each value is cast to String, so every field in the reply must be a string or absent.
         */
        private void bindDetail(Map data) {
            nameText.setText((String)data.get("uname"));
            skillButton.setText((String)data.get("bcat"));
            priceText.setText((String)data.get("price"));
            statusText.setText((String)data.get("status"));
            // Both the order-time and payment-time views show the same pdate value.
            orderTimeText.setText((String)data.get("pdate"));
            paymentTimeText.setText((String)data.get("pdate"));
            orderNoText.setText((String)data.get("no"));
            methodText.setText((String)data.get("pay_type"));
            // Picasso loads the image off the main thread, crops it to a circle with
            // CircleTransform, and shows my_profile1 if the load fails.
            Picasso.with(MyBillDetailActivity.this).load((String)data.get("hurl")).error(R.mipmap.my_profile1).transform(new CircleTransform()).into(photo);

        }
    }
}
