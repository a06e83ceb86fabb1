/*
 * Shows the search results for one category and loads them from the server in pages of 20 rows as
 * the user scrolls. onCreate reads the category from preferences and the city or keyword from the
 * intent, binds the list to a SearchResultAdapter and starts a SearchTask for page 0. onScroll
 * starts the next SearchTask when the last row is visible, no request is running and fewer items
 * are held than the server's total. Each task posts the query in the background, then on the UI
 * thread turns the reply rows into models for the adapter and updates totalCount.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.SearchResultAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Search result list for the category stored under "cat". It is started with a city or country
 * ("cid", "cname"; "country_id"/"country_name" for a city) or with a keyword ("key"), and lists the
 * matching entries of url_booking_get_cat_item page by page. A tap expands a row; its button opens
 * EuropListItemActivity, which finishes this screen through instance.
 */
public class EuropSearchResultActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Set to the newest instance in onCreate and never cleared here.
     */
    public static Activity instance;

    private int category;
    private String cityId, keyword;
    private boolean isBooking;
    private ListView listView;
    private SearchResultAdapter adapter;
    private List<EuropMainListModel> items = new ArrayList<>();
    /**
     * Page index sent as "start": 0 for the first request, then raised by one before each later
     * request.
     */
    private int page = 0;
    /**
     * Row total from the reply's "count". It stays 0 until the first successful reply, and
     * onScroll cannot request another page while it is 0.
     */
    private int totalCount = 0;
    /**
     * True from the start of a SearchTask until its onPostExecute runs, whatever the result. This
     * keeps scrolling from starting a second request at the same time.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_europ_search_result);
        instance = this;
        Applications.instance.setupTitleLayout((LinearLayout) findViewById(R.id.search_result_title_layout));

        // The category comes from the shared preference store, not from the intent, and is unboxed
        // from an Integer.
        category = (Integer) Applications.preferenceStore.get("cat");
        cityId = getIntent().getStringExtra("cid");
        keyword = getIntent().getStringExtra("key");
        isBooking = getIntent().getBooleanExtra("isbooking", false);
        // A keyword search uses the keyword as the title, and any other search uses the "cname"
        // extra.
        String title = keyword != null ? keyword : getIntent().getStringExtra("cname");
        ((TextView) findViewById(R.id.search_result_title)).setText(title);

        listView = (ListView) findViewById(R.id.search_result_list);
        adapter = new SearchResultAdapter(this, items, -1, isBooking, 20, 20);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // When there is no network, no first page is requested. Because onScroll needs a non-empty
        // list, no later page is requested either.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            // loading is set before execute, so a scroll event that arrives while the first page
            // loads cannot start a duplicate request.
            loading = true;
            new SearchTask().execute(page);
        }
        ((ImageView) findViewById(R.id.search_result_back)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedPosition(position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page is asked for at the bottom of the list while the server has more rows.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading
                && items.size() < totalCount) {
            // Example: with 20 items held and totalCount 45, reaching the bottom raises page from
            // 0 to 1 and sends start 1. The pre-increment both stores the new page and sends it.
            loading = true;
            new SearchTask().execute(++page);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Copies one reply row, delivered by Jackson as a Map, into a model by casting each value to
     * its setter's type. "dcs" is applied only when present, so a missing flag leaves the model's
     * default.
     */
    private EuropMainListModel parseModel(Map row) {
        EuropMainListModel item = new EuropMainListModel();
        item.setId((Integer) row.get("id"));
        item.setLocation((String) row.get("area"));
        item.setName((String) row.get("name"));
        item.setEnglishName((String) row.get("nameEn"));
        item.setIntro((String) row.get("intro"));
        item.setImageUrl((String) row.get("url"));
        item.setDetailImageUrl((String) row.get("hurl"));
        item.setPhone((String) row.get("phone"));
        item.setAddress((String) row.get("addr"));
        item.setCategory((String) row.get("cat"));
        item.setCategoryImageUrl((String) row.get("catUrl"));
        item.setT1((String) row.get("t1"));
        item.setT2((String) row.get("t2"));
        if (row.get("dcs") != null) item.setGuideFlag((Integer) row.get("dcs"));
        item.setAdultTicketPrice(toFloat(row.get("a1")));
        item.setAdultServicePrice(toFloat(row.get("a12")));
        item.setChildTicketPrice(toFloat(row.get("a2")));
        item.setChildServicePrice(toFloat(row.get("a22")));
        return item;
    }

    /**
     * Null and empty values become 0. Anything else is parsed from its string form, so both the
     * number 12.5 and the string "12.5" give 12.5f, while text that is not a number makes
     * parseFloat throw NumberFormatException.
     */
    private static float toFloat(Object value) {
        return value == null || value.toString().isEmpty() ? 0.0f : Float.parseFloat(value.toString());
    }

    /**
     * Runs one page request. The loading dialog is shown before the background work and dismissed
     * after it, both on the UI thread.
     */
    class SearchTask extends AsyncTask<Integer, Void, Map> {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(EuropSearchResultActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(Integer... params) {
            String url = Applications.buildUrl(getString(R.string.url_booking_get_cat_item));
            Map<String, Object> req = new HashMap<>();
            Applications.instance.addCommonParams(req);
            req.put("cat", category);
            req.put("start", params[0]);
            req.put("count", 20);
            // searchType 1 is a country, 2 a city and 3 a keyword.
            req.put("type", Applications.searchType);
            if (cityId != null) req.put("cid", cityId);
            if (keyword != null) req.put("key", keyword);
            // A new RestTemplate is built for each request, with JSON and form converters added
            // after its default converters.
            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                return template.postForObject(url, req, Map.class);
            } catch (RestClientException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map data) {
            // The dialog is dismissed and loading is cleared before any check, so even a failed
            // reply lets a later scroll start a request.
            progressDialog.dismiss();
            loading = false;
            if (data == null) {
                Toast.makeText(EuropSearchResultActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
                return;
            }
            // A return_code other than "SUCCESS" shows the server's err_code_desc and leaves the
            // list and totalCount unchanged.
            if (!data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(EuropSearchResultActivity.this, (String) data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                return;
            }
            totalCount = (Integer) data.get("count");
            List<EuropMainListModel> found = new ArrayList<>();
            for (Object row : (List) data.get("data")) {
                found.add(parseModel((Map) row));
            }
            adapter.addItems(found);
            adapter.loadMore();
            // The empty-result message is decided by items, not by this page's found list.
            if (items.isEmpty()) {
                Toast.makeText(EuropSearchResultActivity.this, getString(R.string.search_result_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
