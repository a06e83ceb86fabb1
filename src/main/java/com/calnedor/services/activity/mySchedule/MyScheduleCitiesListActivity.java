/*
 * Lists the cities of one schedule and opens its booking list when a city is picked. onCreate
 * reads the mid, jid and jdate extras, attaches an empty adapter and starts CityListTask. The task
 * shows a LoadingDialog and posts uid and the schedule id off the main thread. It then dismisses
 * the dialog and either fills the list through parseCities or shows a toast. onItemClick forwards
 * the chosen row's data plus jid and jdate to MyScheduleBookingListActivity and finishes this
 * screen, so going back from there skips it.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.MainImageListAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.MainImageListModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyScheduleCitiesListActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Null until the first successful reply and rebuilt by parseCities each time; the adapter set
     * in showCities is built from it, so list positions index it directly.
     */
    private List<MainImageListModel> cities;
    private MainImageListAdapter cityAdapter;
    private ListView listView;
    /**
     * Taken from the mid, jid and jdate extras. scheduleId is only sent in the request, and
     * journeyId and journeyDate are only forwarded to the next screen.
     */
    private String scheduleId, journeyId, journeyDate;
    /**
     * cityId holds the city id "cid", englishName "cname1" and imageUrl "image". onItemClick reads
     * the id back through getCityId.
     */
    private void parseCities(List<Map> result){
        // One row per element, none skipped, in reply order, so three maps in data give three
        // rows; the title comes from "cname".
        cities = new ArrayList<>();
        for (int i = 0; i < result.size(); i++){
            Map cityMap = result.get(i);
            MainImageListModel model = new MainImageListModel();
            model.setCityId((String) cityMap.get("cid"));
            model.setTitle((String) cityMap.get("cname"));
            model.setEnglishName((String) cityMap.get("cname1"));
            model.setImageUrl((String) cityMap.get("image"));
            cities.add(model);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        // requestWindowFeature has to run before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_cities_list);

        LinearLayout layout = (LinearLayout) findViewById(R.id.my_schedule_cities_list_title_layout);
        Applications.instance.setupTitleLayout(layout);

        scheduleId = getIntent().getStringExtra("mid");
        journeyId = getIntent().getStringExtra("jid");
        journeyDate = getIntent().getStringExtra("jdate");

        // With no network only the toast is shown; no adapter is set and no task starts.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            cityAdapter = new MainImageListAdapter(MyScheduleCitiesListActivity.this, new ArrayList<MainImageListModel>());
            listView = (ListView) findViewById(R.id.my_schedule_cities_list);
            listView.setAdapter(cityAdapter);
            listView.setOnItemClickListener(MyScheduleCitiesListActivity.this);

            CityListTask task = new CityListTask();
            // The params are empty; fetchCities ignores them.
            task.execute(new Integer[0]);
        }

        ImageView backBtn = (ImageView) findViewById(R.id.my_schedule_cities_list_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyScheduleCitiesListActivity.this.finish();
                MyScheduleCitiesListActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, MyScheduleBookingListActivity.class);
        // The booking list receives the city id as "cid" and the title as "cname".
        intent.putExtra("cid", cities.get(position).getCityId());
        intent.putExtra("cname", cities.get(position).getTitle());
        intent.putExtra("country_id", cities.get(position).getCountryId());
        intent.putExtra("country_name", cities.get(position).getCountryName());
        intent.putExtra("jid", journeyId);
        intent.putExtra("jdate", journeyDate);
        startActivity(intent);
        // finish follows startActivity so this list leaves the back stack, then the left-slide
        // animation plays for the forward move.
        finish();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    class CityListTask extends AsyncTask {

        /**
         * Created in onPreExecute on the main thread and dismissed first in showCities, on success
         * and on failure alike.
         */
        LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(MyScheduleCitiesListActivity.this);
            loadingDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            showCities((Map) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCities((Integer[]) params);
        }

        protected void showCities(Map result){
            loadingDialog.dismiss();
            if (result != null) {
                // A non-null result must carry return_code; only "SUCCESS" fills the list.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    parseCities((List<Map>) result.get("data"));
                    // Replacing the adapter instead of updating the empty one ties list positions
                    // to cities.
                    cityAdapter = new MainImageListAdapter(MyScheduleCitiesListActivity.this, cities);
                    listView.setAdapter(cityAdapter);
                } else {
                    // Server errors use a short toast, while the network failure below uses a long
                    // one.
                    Toast.makeText(MyScheduleCitiesListActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MyScheduleCitiesListActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs on the background thread. A RestClientException leaves the result null, which
         * showCities handles by showing the network message.
         */
        protected Map fetchCities(Integer... params){
            String url = Applications.buildUrl(getString(R.string.url_myschedule_view_booking_city), new String[0]);
            Map<String, String> data = new HashMap<>();
            Applications.instance.addCommonParams(data);
            data.put("uid", Applications.preferenceStore.get("uid"));
            // The schedule id read from the "mid" extra is sent under the key "nid".
            data.put("nid", scheduleId);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map result = null;
            try{
                result = template.postForObject(url, data, Map.class);
            }catch (RestClientException e){

            }
            return result;
        }
    }
}
