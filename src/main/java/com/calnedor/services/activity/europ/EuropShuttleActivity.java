/*
 * Lets the user choose a city for a shuttle booking and then hands that city to the in-city
 * booking screen. When the intent passes a city, it is shown and cannot be changed. Otherwise
 * CityListTask loads the city list in the background, and tapping the city text opens a picker
 * over that list. The next button needs a city id; it starts the booking screen with the city, its
 * name and jid, then closes this screen.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import com.calnedor.services.utils.dialog.ListPickerDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Shuttle bus: the city comes from the caller ("city_id", "city_name", "country_name", "jid" from an
 * itinerary) or is picked from url_booking_get_total_city. The booking itself is the in-city
 * transport form, EuropCityNextActivity, for that city.
 */
public class EuropShuttleActivity extends Activity implements View.OnClickListener {

    private TextView cityText;
    private String cityId, cityName, jid;
    /**
     * Rows of the city list reply, read for "cname" and "cid". It is null until CityListTask gets
     * a SUCCESS reply.
     */
    private List<Map> cities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_europ_shuttle);
        Applications.instance.setupTitleLayout((LinearLayout) findViewById(R.id.europ_shuttle_title_layout));

        cityId = getIntent().getStringExtra("city_id");
        cityName = getIntent().getStringExtra("city_name");
        jid = getIntent().getStringExtra("jid");
        String countryName = getIntent().getStringExtra("country_name");
        cityText = (TextView) findViewById(R.id.europ_shuttle_city);
        // A city from the caller turns picking off, because the click listener is attached only
        // when no city id was passed. When a country name is given, the label shows it before the
        // city name.
        if (cityId != null) {
            cityText.setText(countryName == null ? cityName : countryName + " " + cityName);
        } else if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            cityText.setOnClickListener(this);
            new CityListTask().execute();
        }
        findViewById(R.id.europ_shuttle_next).setOnClickListener(this);
        ((ImageView) findViewById(R.id.europ_shuttle_back)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.europ_shuttle_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.europ_shuttle_city:
                // A tap before the list has loaded, or on an empty list, does nothing.
                if (cities == null || cities.isEmpty()) break;
                String[] names = new String[cities.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = (String) cities.get(i).get("cname");
                }
                // The picker opens on the current city name, or on the first entry when no city
                // has been chosen yet.
                new ListPickerDialog(this, names, cityName == null ? names[0] : cityName, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        cityName = value;
                        // which indexes names, and names was built in the same order as cities, so
                        // the same row supplies the id.
                        cityId = (String) cities.get(which).get("cid");
                        cityText.setText(value);
                    }
                }, getString(R.string.select_dlg_city)).show();
                break;
            case R.id.europ_shuttle_next:
                // cityId comes from the intent or from the picker. Without one, nothing is started
                // and a toast asks for a city.
                if (cityId == null) {
                    Toast.makeText(this, getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
                    break;
                }
                Intent intent = new Intent(this, EuropCityNextActivity.class);
                intent.putExtra("id", cityId);
                intent.putExtra("name", cityName);
                intent.putExtra("jid", jid);
                // Not started from the city list, so the booking must not close EuropCityActivity.
                intent.putExtra("isbooking", true);
                startActivity(intent);
                // This screen closes after starting the booking, so leaving the booking screen
                // does not come back here.
                finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
        }
    }

    /**
     * Loads the city list by posting only the common parameters. No loading dialog is shown.
     */
    class CityListTask extends AsyncTask<Void, Void, Map> {
        @Override
        protected Map doInBackground(Void... params) {
            Map<String, Object> req = new HashMap<>();
            Applications.instance.addCommonParams(req);
            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                return template.postForObject(Applications.buildUrl(getString(R.string.url_booking_get_total_city)), req, Map.class);
            } catch (RestClientException e) {
                // A RestClientException gives null, which onPostExecute ignores without any
                // message, so cities stays null.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result == null) return;
            if (result.get("return_code").toString().equals("SUCCESS")) {
                // Only a SUCCESS reply fills cities. Any other reply shows the server's
                // err_code_desc.
                cities = (List<Map>) result.get("data");
            } else {
                Toast.makeText(EuropShuttleActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
