/*
 * Shows the user's bills in a paged list, filtered by status through a three-button radio group
 * that maps to filter values 0, 1 and 2. LoadBillsTask posts the uid, the filter, a page offset
 * and a page size of 20. A full load resets the offset and swaps in a new adapter, while an append
 * load adds the page to the current adapter. onResume and each radio change start full loads, and
 * onScroll starts append loads when the last row is visible. The appendMode flag carries the
 * choice from onScroll into the task's onPreExecute. Tapping a row opens MyBillDetailActivity with
 * that bill's id.
 */
package com.calnedor.services.activity.myData;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.MyBillListAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.MyBillModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyBillActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup statusGroup;
    private ListView billList;
    private MyBillListAdapter adapter;
    private List<MyBillModel> bills;
    /**
     * Set when onScroll asks for a page and cleared by hideFooter 300 ms later, so a burst of
     * scroll events asks for only one page.
     */
    private boolean loading;
    /**
     * Handoff flag: onScroll sets it, and the next LoadBillsTask copies it into its own append
     * field and clears it.
     */
    private boolean appendMode;
    private Handler handler;

    /**
     * Sent as "status"; 0, 1 or 2 according to the checked radio button.
     */
    private int statusFilter = 0;
    /**
     * Counts pages rather than rows: 0 is the first page, each append adds 1, and it is sent as
     * "start".
     */
    private int pageOffset = 0;
    /**
     * Taken from the reply's "count" and compared with the list's row count to stop paging.
     */
    private int totalCount = 0;

    /**
     * Builds one model per reply map, in order. Each value must be a String or absent, and a
     * missing key leaves that field null. An empty input list gives an empty result.
     */
    private List<MyBillModel> toBillModels(List<Map> datas) {
        List<MyBillModel> bills = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            Map data = datas.get(i);
            MyBillModel bill = new MyBillModel();
            bill.setBillId((String) data.get("id"));
            bill.setBillTitle((String) data.get("title"));
            bill.setStatus((String) data.get("status"));
            bill.setImageUrl((String) data.get("turl"));
            bill.setDate((String) data.get("date"));
            bill.setAmount((String) data.get("amount"));
            bills.add(bill);
        }
        return bills;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads from the current adapter, which a full load replaces, so the position always
        // matches the rows on screen.
        MyBillModel bill = (MyBillModel)adapter.getItem(position);
        Intent intent = new Intent(this, MyBillDetailActivity.class);
        // The extra key "bill" is the one MyBillDetailActivity reads with getStringExtra.
        intent.putExtra("bill", bill.getBillId());
        startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so the first load and the refresh after returning from the
        // detail screen both happen here. A screen opened offline has no list to load into.
        if (billList != null)
            new LoadBillsTask().execute();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkId) {
        // Each case makes the checked button's text white and the other two black, by child index
        // 0 to 2. It then starts a full load, because appendMode is false and onPreExecute resets
        // the offset to the first page.
        switch (checkId) {
            case R.id.my_bill_total_radio:
                ((RadioButton)statusGroup.getChildAt(0)).setTextColor(Color.WHITE);
                ((RadioButton)statusGroup.getChildAt(1)).setTextColor(Color.BLACK);
                ((RadioButton)statusGroup.getChildAt(2)).setTextColor(Color.BLACK);
                statusFilter = 0;
                if (!Applications.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                } else {
                    new LoadBillsTask().execute();
                }
                break;
            case R.id.my_bill_completed_radio:
                ((RadioButton)statusGroup.getChildAt(1)).setTextColor(Color.WHITE);
                ((RadioButton)statusGroup.getChildAt(0)).setTextColor(Color.BLACK);
                ((RadioButton)statusGroup.getChildAt(2)).setTextColor(Color.BLACK);
                statusFilter = 1;
                if (!Applications.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                } else {
                    new LoadBillsTask().execute();
                }
                break;
            case R.id.my_bill_paid_radio:
                ((RadioButton)statusGroup.getChildAt(2)).setTextColor(Color.WHITE);
                ((RadioButton)statusGroup.getChildAt(1)).setTextColor(Color.BLACK);
                ((RadioButton)statusGroup.getChildAt(0)).setTextColor(Color.BLACK);
                statusFilter = 2;
                if (!Applications.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                } else {
                    new LoadBillsTask().execute();
                }
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load the next page once the last item is visible
        if (firstVisibleItem + visibleItemCount == totalItemCount && !adapter.isFullyShown() && !loading && totalCount != totalItemCount) {
            appendMode = true;
            // Bumped before the task starts because fetchBills reads pageOffset on the worker
            // thread.
            pageOffset += 1;
            if (!Applications.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                // Offline, both changes are rolled back, so the next scroll retries the same page.
                appendMode = false;
                pageOffset -= 1;
            } else {
                new LoadBillsTask().execute();
            }
            // Scheduled even when offline. The loading flag is then cleared by this timer, not by
            // the task finishing.
            handler.postDelayed(hideFooter, 300);
            loading = true;
        }
    }

    /**
     * Posted through handler, so it runs on the main thread and can touch the adapter.
     */
    private Runnable hideFooter = new Runnable() {
        @Override
        public void run() {
            adapter.loadMore();
            loading = false;
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_bill_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_bill);
        LinearLayout layout = (LinearLayout) findViewById(R.id.my_bill_title_layout);
        Applications.instance.setupTitleLayout(layout);

        // Created in onCreate on the main thread, so the runnables it posts also run there.
        handler = new Handler();
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            statusGroup = (RadioGroup) findViewById(R.id.my_bill_radio_group);
            statusGroup.setOnCheckedChangeListener(this);

            billList = (ListView) findViewById(R.id.my_bill_list);
            // Starts as an empty adapter, so onScroll has a non-null adapter before the first
            // reply arrives. The full load started in onResume then replaces it.
            adapter = new MyBillListAdapter(this, new ArrayList<MyBillModel>(), 8, 20);
            billList.setAdapter(adapter);
            billList.setOnItemClickListener(this);
            billList.setOnScrollListener(this);
        }
        ((ImageView) findViewById(R.id.my_bill_back)).setOnClickListener(this);
    }

    /**
     * A new instance is made for each load, since an AsyncTask can run only once.
     */
    class LoadBillsTask extends AsyncTask<Map, Void, Map> {
        LoadingDialog dialog;
        /**
         * The mode this task was started in, so a later change to appendMode cannot affect its
         * onPostExecute.
         */
        boolean append;

        protected Map fetchBills(Map... params) {
            Map map = null;
            String url = Applications.buildUrl(getString(R.string.url_get_bill_data));
            Map<String, Object> requestBody = new HashMap<>();
            Applications.instance.addCommonParams(requestBody);
            requestBody.put("uid", Applications.preferenceStore.get("uid"));
            // These fields are read when the worker thread runs, so they hold the values set
            // before execute.
            requestBody.put("status", statusFilter);
            requestBody.put("start", pageOffset);
            // Page size; it matches the 20 given to each MyBillListAdapter.
            requestBody.put("count", 20);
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
            return fetchBills(params);
        }

        @Override
        protected void onPreExecute() {
            // The dialog exists only for full loads. The mode is read from appendMode here and
            // kept in append until showBills, so dismiss only runs on a created dialog.
            append = appendMode;
            appendMode = false;
            if (!append) {
                // A full load always starts again from the first page, whatever the scrolling had
                // reached.
                pageOffset = 0;
                dialog = new LoadingDialog(MyBillActivity.this);
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(Map result) {
            showBills(result);
        }

        protected void showBills(Map result) {
            if (!append) {
                dialog.dismiss();
            }
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    List<Map> billDatas = (List<Map>)result.get("data");
                    // The reply's "count" must be a number that Jackson reads as an Integer.
                    totalCount = (Integer)result.get("count");
                    if (!append) {
                        // A full load replaces both the list and the adapter, so rows from an
                        // earlier filter do not remain.
                        bills = toBillModels(billDatas);
                        adapter = new MyBillListAdapter(MyBillActivity.this, bills, 8, 20);
                        billList.setAdapter(adapter);
                    } else {
                        // An append keeps the current adapter and adds the new page after the rows
                        // already shown, and bills is then refreshed from it.
                        adapter.addBills(toBillModels(billDatas));
                        bills = adapter.getBills();
                        // appendMode is already cleared when the task starts.
                        appendMode = false;
                    }
                } else {
                    // err_code_desc is cast to String, so it must be a string or absent.
                    Toast.makeText(MyBillActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MyBillActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
