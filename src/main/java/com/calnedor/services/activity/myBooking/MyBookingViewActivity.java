/*
 * Loads one booking's detail rows after first checking the network. The title comes from the
 * intent. LoadViewTask posts the common params plus uid and bbid to the detail endpoint, reads the
 * nested data.data list and appends one name/value row per entry to detailLayout. A failed request
 * or a non-SUCCESS code only shows a toast, and the back button closes the screen with a slide.
 */
package com.calnedor.services.activity.myBooking;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.ImageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Shows the name/value detail for Applications.bookingId under a title passed in the "title"
 * intent extra.
 */
public class MyBookingViewActivity extends Activity implements View.OnClickListener {

    /**
     * Bound only when the network is available, which is also the only case in which LoadViewTask
     * runs and adds rows.
     */
    private LinearLayout detailLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the shared Applications instance before any UI is set up.
        Applications.instance.addActivity(this);
        // Must precede setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_booking_view);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.my_booking_view_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        // Read before the network check but used only on the connected branch.
        String title = getIntent().getStringExtra("title");

        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network),
                    Toast.LENGTH_LONG).show();
        } else {
            TextView titleText = (TextView) findViewById(R.id.my_booking_view_title_txt);
            titleText.setText(title);
            detailLayout = (LinearLayout) findViewById(R.id.my_booking_view_view);
            // onPostExecute runs on the main thread after onCreate returns, so detailLayout is
            // always bound before rows are added.
            new LoadViewTask().execute();
        }

        ImageView backImage = (ImageView) findViewById(R.id.my_booking_view_back);
        backImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // There is no default branch; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.my_booking_view_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in,
                        R.anim.trans_right_out);
                break;
        }
    }

    class LoadViewTask extends AsyncTask<String, Void, Map> {

        /**
         * Builds the same form as the list screen's detail request: common params, uid from the
         * preference store and bbid.
         */
        protected Map doInBackground(String... args) {
            String getDetailUrl = Applications
                    .buildUrl(getString(R.string.my_booking_detail_view_data));
            Map<String, Object> params = new HashMap<String, Object>();
            Applications.instance.addCommonParams(params);
            params.put("uid", Applications.preferenceStore.get("uid"));
            params.put("bbid", Applications.bookingId);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            // Appended after the RestTemplate's default converters.
            restTemplate.getMessageConverters()
                    .add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters()
                    .add(new FormHttpMessageConverter());

            Map responseEntity = null;
            // A RestClientException is swallowed and null is returned instead.
            try {
                responseEntity = restTemplate.postForObject(getDetailUrl,
                        params, Map.class);
            } catch (RestClientException ex) {
            }
            return responseEntity;
        }

        protected void onPostExecute(Map result) {
            // A null result means the request threw. Nothing is added and a network message is shown.
            if (result != null) {
                // return_code must be present; any value other than SUCCESS shows err_code_desc.
                String returnCode = result.get("return_code").toString();
                if (returnCode.equals("SUCCESS")) {
                    // The "title" inside data is not used here; the header keeps the intent's
                    // title.
                    Map<String, Object> map = (Map) result.get("data");
                    List<Map> list = (List<Map>) map.get("data");
                    addDetailRows(list);

                    String files = (String) result.get("files");
                    if (files != null && files.equals("OK")) {
                    }
                } else {
                    Toast.makeText(MyBookingViewActivity.this,
                            (String) result.get("err_code_desc"),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // Unlike the server-error toast, this one uses LENGTH_LONG.
                Toast.makeText(MyBookingViewActivity.this,
                        getString(R.string.confirm_network),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each entry becomes a horizontal row with its name on the left and its value on the right. An
     * empty list leaves the layout unchanged, and repeated calls keep appending.
     */
    private void addDetailRows(List<Map> list) {
        if (list.size() > 0) {
            // Width 0 with weight 1 splits each row evenly between the two TextViews, which share
            // this one params object and its 5dp, 0, 5dp, 15dp margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(
                    ImageUtils.dipToPx(MyBookingViewActivity.this, 5), 0,
                    ImageUtils.dipToPx(MyBookingViewActivity.this, 5),
                    ImageUtils.dipToPx(MyBookingViewActivity.this, 15));
            for (int i = 0; i < list.size(); i++) {
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView nameText = new TextView(this);
                nameText.setLayoutParams(params);
                nameText.setTextSize(13);
                nameText.setTextColor(getResources().getColor(
                        R.color.schedul_backgroun_3));
                nameText.setText((String) list.get(i).get("name"));
                TextView valueText = new TextView(this);
                valueText.setLayoutParams(params);
                valueText.setTextSize(13);
                valueText.setTextColor(getResources().getColor(R.color.black));
                valueText.setText((String) list.get(i).get("value"));
                rowLayout.addView(nameText);
                rowLayout.addView(valueText);
                detailLayout.addView(rowLayout);
            }
        }
    }
}
