/*
 * Shows a paged list of places for the category number stored under "cat", below a header with a
 * search link, a grid of cities and a picture that scrolls at half speed. onCreate starts an
 * ItemLoadTask for page 0, and onResume starts a CountryLoadTask that refills the city grid.
 * Scrolling to the last row raises page and starts another ItemLoadTask in append mode, marked by
 * loadingMore, while loading blocks new triggers until hideFooterTask runs 300 ms later. Both
 * tasks post a request map with a RestTemplate on a worker thread and get back the response map,
 * or null after a RestClientException, on the main thread.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.CountryButtonAdapter;
import com.calnedor.services.adapter.EuropMainAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Acts as its own listener for clicks, list scrolling and row taps, so every callback below shares
 * the fields set up in onCreate.
 */
public class EuropMainListActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Kind strings handed to EuropMainAdapter; which one a category number gets is chosen by the
     * switch statements in onCreate and showItems.
     */
    private static String shopCategory = "shop";
    private static String restCategory = "rest";
    private static String museumCategory = "museum";
    private static String ticketCategory = "ticket";
    private ListView listView;
    private GridView gridView;
    private EuropMainAdapter mainAdapter;
    private CountryButtonAdapter cityAdapter;
    private TextView titleText;
    /**
     * Category number read once in onCreate; 100, 200, 300 and 400 pick the title, header picture,
     * adapter kind and the extra fields parseModels reads.
     */
    private int category;
    private List<EuropMainListModel> items;
    private List<DualTextModel> cities;
    /**
     * Page index sent as "start"; begins at 0, rises once per append trigger and drops back when
     * that request returns null.
     */
    private int page = 0;
    private Handler handler;
    /**
     * True from an append trigger until hideFooterTask runs, so scroll callbacks in that window
     * start no further request.
     */
    private boolean loading;
    private ProgressBar loadingBar;
    private TextView footerText;
    /**
     * Tells an append from a first load: when true, ItemLoadTask shows no LoadingDialog and
     * showItems adds rows to the adapter instead of replacing it.
     */
    private boolean loadingMore;
    /**
     * The server's "count" from the last successful page; compared in onScroll with the list's
     * item count, which includes the header row.
     */
    private int totalCount = 0;
    private ImageView headerImage;
    /**
     * Last top of the header picture's visible rect, kept so the picture is moved only when that
     * value changes.
     */
    private int headerOffset = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_list_back:
                this.finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.list_header_top_search_txt:
                startActivity(new Intent(this, EuropSearchActivity.class));
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case R.id.main_list_map:
                // The map button shows a dialog with the position-service error text that the back
                // key cannot cancel; its OK button dismisses it.
                final Dialog dialog=new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(false);
                ((TextView)dialog.findViewById(R.id.custom_dlg_txt)).setText(getString(R.string.position_service_error));
                Button btnOK=(Button)dialog.findViewById(R.id.agree_btn_ok);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.main_list_header_cities:
                startActivity(new Intent(this, EuropCitySearchActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        // Must run before setContentView, since Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_europ_main_list);
        LinearLayout layout = (LinearLayout) findViewById(R.id.main_list_title_layout);
        Applications.instance.setupTitleLayout(layout);
        handler = new Handler();

        // When offline only the toast and back button are set up; listView, gridView, headerImage
        // and mainAdapter stay null, which is why onResume checks gridView.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(EuropMainListActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            // Unboxing throws a NullPointerException if no "cat" entry is stored, so the opening
            // screen must put one first.
            category = (Integer) Applications.preferenceStore.get("cat");
            listView = (ListView) findViewById(R.id.europ_main_list);
            LayoutInflater inflater = getLayoutInflater();
            // Inflated against listView without attaching, so the header gets list layout params
            // before addHeaderView adds it.
            ViewGroup header = (ViewGroup) inflater.inflate(R.layout.main_list_header, listView, false);

            TextView listHeaderSearch = (TextView) header.findViewById(R.id.list_header_top_search_txt);
            cities = new ArrayList<>();
            gridView = (GridView) header.findViewById(R.id.list_header_grid);
            // The grid starts empty; CountryLoadTask replaces its adapter once cities arrive.
            cityAdapter = new CountryButtonAdapter(this, cities,true);
            gridView.setAdapter(cityAdapter);
            Button listCitiesMore=(Button)header.findViewById(R.id.main_list_header_cities);

            headerImage = (ImageView) header.findViewById(R.id.list_header_top_img);
            listCitiesMore.setOnClickListener(this);
            listHeaderSearch.setOnClickListener(this);

            /** ListView底部视图 */
            ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.pull_to_refresh_footer, null);
            // Only the progress bar and text are kept from this footer; showItems and
            // hideFooterTask switch their visibility.
            loadingBar = (ProgressBar) footer.findViewById(R.id.pull_to_refresh_progress);
            footerText = (TextView) footer.findViewById(R.id.pull_to_refresh_txt);

            // Added as a non-selectable row, so the header takes position 0 and onItemClick
            // subtracts one to index items.
            listView.addHeaderView(header, null, false);
            titleText = (TextView) findViewById(R.id.main_list_title);
            items = new ArrayList<>();
            // The task starts before the adapter is chosen below, but its onPostExecute runs on
            // the main thread and so can only run after onCreate returns.
            ItemLoadTask task = new ItemLoadTask();
            task.execute(new Integer[]{page});

            // The adapter built here wraps the still-empty items list; showItems builds a new one
            // when the first page arrives. Any other category leaves mainAdapter null until then.
            switch (category) {
                case 100:
                    titleText.setText(getString(R.string.shop_main_title));
                    listHeaderSearch.setText(getString(R.string.pos_search_hint_shop));

                    Picasso.with(this).load(R.mipmap.shop_header).into(headerImage);
                    //Call adapter
                    mainAdapter = new EuropMainAdapter(this, items,shopCategory, 8, 20);
                    break;
                case 200:
                    titleText.setText(getString(R.string.europ_main_restaurant));
                    listHeaderSearch.setText(getString(R.string.pos_search_hint_rest));
                    Picasso.with(this).load(R.mipmap.rest_header).into(headerImage);
                    //Call adapter
                    mainAdapter = new EuropMainAdapter(this, items,shopCategory, 8, 20);
                    break;
                case 300:
                    titleText.setText(getString(R.string.booking_museum_title));
                    listHeaderSearch.setText(getString(R.string.pos_search_hint_museum));
                    Picasso.with(this).load(R.mipmap.museum_header).into(headerImage);
                    //Call adapter
                    mainAdapter = new EuropMainAdapter(this, items,museumCategory, 8, 20);
                    break;
                case 400:
                    titleText.setText(getString(R.string.europ_main_ticket));
                    listHeaderSearch.setText(getString(R.string.pos_search_hint_ticket));
                    Picasso.with(this).load(R.mipmap.museum_header).into(headerImage);
                    //Call adapter
                    mainAdapter = new EuropMainAdapter(this, items,museumCategory, 8, 20);
                    break;
            }

            listView.setAdapter(mainAdapter);
            listView.setOnItemClickListener(this);

            listView.setOnScrollListener(this);

            ((TextView) findViewById(R.id.main_list_map)).setOnClickListener(this);
        }

        /** 返回主页面 */
        ((ImageView) findViewById(R.id.main_list_back)).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts the header row, so position 1 maps to items index 0.
        EuropMainListModel item = items.get(position - 1);
        Intent intent = new Intent(this, EuropListItemActivity.class);
        intent.putExtra("model", item);
        Applications.keepSearchResult = true;
        startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the city grid is refetched after returning from the city search
        // screen. A screen opened offline has no grid to load into.
        if (gridView != null) {
            CountryLoadTask task = new CountryLoadTask();
            task.execute(new String[0]);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // getLocalVisibleRect reports in r.top how much of the header picture is scrolled off the
        // top; the picture is moved down by half of that, e.g. r.top 200 sets y to 100.
        Rect r = new Rect();
        headerImage.getLocalVisibleRect(r);
        if (headerOffset != r.top) {
            headerOffset = r.top;
            headerImage.setY((float) (r.top / 2.0));
        }
        // 如果拉到最后
        if (firstVisibleItem + visibleItemCount == totalItemCount && mainAdapter.isAllShown() == false && loading == false && totalCount != totalItemCount) {
            loadingMore = true;

            // The page advances even when offline, so the next trigger asks for the page after it.
            // A failed request steps it back in showItems.
            page++;
            if (Applications.isNetworkAvailable(this)) {
                ItemLoadTask task = new ItemLoadTask();
                task.execute(new Integer[]{page});
            } else {
                Toast.makeText(EuropMainListActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }

            // hideFooterTask runs 300 ms later whether or not a request started, so loading blocks
            // triggers only for that window, not until the response arrives.
            handler.postDelayed(hideFooterTask, 300);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * 加载更多后更新底部视图
     */
    private Runnable hideFooterTask = new Runnable() {
        @Override
        public void run() {
            boolean complete = mainAdapter.loadMore();
            loadingBar.setVisibility(complete ? View.GONE : View.VISIBLE);
            footerText.setVisibility(complete ? View.GONE : View.VISIBLE);
            loading = false;
        }
    };

    /**
     * 读取主列表多线程
     */
    class ItemLoadTask extends AsyncTask {

        /**
         * Created only for a first load; showItems dismisses it under the same loadingMore check,
         * so that flag must hold the same value before and after the request.
         */
        LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchItems((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showItems((Map) o);
        }

        @Override
        protected void onPreExecute() {
            if (!loadingMore) {
                progressDialog = new LoadingDialog(EuropMainListActivity.this);
                progressDialog.show();
            }
        }

        protected void showItems(Map data) {
            if (!loadingMore) {
                progressDialog.dismiss();
            }

            // Null means the request threw a RestClientException. A network message is shown and a
            // failed append is undone so the same page is requested again.
            if (data != null) {
                if (data.get("return_code").toString().equals("SUCCESS")) {
                    List<Map> list = (List<Map>) data.get("data");

                    // The footer bar and text show only when this page has more than 8 rows, e.g.
                    // 20 rows show them and 5 rows hide them.
                    loadingBar.setVisibility(8 < list.size() ? View.VISIBLE : View.GONE);
                    footerText.setVisibility(8 < list.size() ? View.VISIBLE : View.GONE);
                    // Unboxing throws if the response has no "count".
                    totalCount = (Integer) data.get("count");

                    if (!loadingMore) {
                        // A first load replaces items with the parsed page and builds a fresh
                        // adapter around it for the current category.
                        items = parseModels(list);
                        switch (category) {
                            case 100:
                                mainAdapter = new EuropMainAdapter(EuropMainListActivity.this, items,shopCategory, 8, 20);
                                break;
                            case 200:
                                mainAdapter = new EuropMainAdapter(EuropMainListActivity.this, items,shopCategory, 8, 20);
                                break;
                            case 300:
                                mainAdapter = new EuropMainAdapter(EuropMainListActivity.this, items,museumCategory, 8, 20);
                                break;
                            case 400:
                                mainAdapter = new EuropMainAdapter(EuropMainListActivity.this, items,museumCategory, 8, 20);
                                break;
                            default:
                                mainAdapter = new EuropMainAdapter(EuropMainListActivity.this, items,museumCategory, 8, 20);
                                break;
                        }
                        listView.setAdapter(mainAdapter);
                    } else {
                        // Appends go through the adapter, and items is reread from it so
                        // onItemClick indexes the rows the adapter holds.
                        mainAdapter.addItems(parseModels(list));
                        items = mainAdapter.getItems();
                        // Only reset on a successful or failed append. After a non-SUCCESS page it
                        // stays true, so the next load is treated as an append too.
                        loadingMore = false;
                    }
                } else {
                    // A non-SUCCESS response toasts the server's err_code_desc and leaves page at
                    // its raised value.
                    Toast.makeText(EuropMainListActivity.this, (String) data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(EuropMainListActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                if (loadingMore) {
                    page--;
                    loadingMore = false;
                }
            }
        }

        /**
         * Runs on the worker thread: posts Applications' common params plus category, page as
         * "start" and a count of 20, with JSON and form converters added after the template's
         * defaults. A RestClientException is caught and turns into a null result.
         */
        protected Map fetchItems(Integer... params) {
            String url = Applications.buildUrl(getString(R.string.url_booking_get_cat_item));
            Map<String, Object> req = new HashMap<>();
            Applications.instance.addCommonParams(req);
            req.put("cat", category);
            req.put("start", params[0]);
            req.put("count", 20);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map data = null;
            try {
                data = template.postForObject(url, req, Map.class);
            } catch (RestClientException e) {
            }
            return data;
        }
    }

    /**
     * 解析数据
     */
    private List<EuropMainListModel> parseModels(List<Map> data) {
        List<EuropMainListModel> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            Map row = data.get(i);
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

            if (this.category == 200) {
                item.setCategory((String) row.get("cat"));
                item.setCategoryImageUrl((String) row.get("catUrl"));
            }

            if (this.category == 300 || this.category == 400) {
                item.setGuideFlag(((Integer) row.get("dcs")).intValue());
                // Each price falls back to 0.0 when its key is absent or blank; otherwise its text
                // is parsed, e.g. "12.5" gives 12.5f and non-numeric text throws
                // NumberFormatException.
                if (row.get("a1") == null || row.get("a1").toString().isEmpty())
                    item.setAdultTicketPrice(0.0f);
                else
                    item.setAdultTicketPrice(Float.parseFloat(row.get("a1").toString()));
                if (row.get("a12") == null || row.get("a12").toString().isEmpty())
                    item.setAdultServicePrice(0.0f);
                else
                    item.setAdultServicePrice(Float.parseFloat(row.get("a12").toString()));
                if (row.get("a2") == null || row.get("a2").toString().isEmpty())
                    item.setChildTicketPrice(0.0f);
                else
                    item.setChildTicketPrice(Float.parseFloat(row.get("a2").toString()));
                if (row.get("a22") == null || row.get("a22").toString().isEmpty())
                    item.setChildServicePrice(0.0f);
                else
                    item.setChildServicePrice(Float.parseFloat(row.get("a22").toString()));
            }
            if (this.category == 100) {
                item.setT1((String) row.get("t1"));
                item.setT2((String) row.get("t2"));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Rebuilds the city list and the grid adapter from scratch, so each onResume fetch replaces
     * the grid rather than adding to it; each row supplies cid and cname.
     */
    private void loadCities(List data) {
        cities = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            Map city = (Map) data.get(i);
            cities.add(new DualTextModel((String) city.get("cid"), (String) city.get("cname")));
        }
        cityAdapter = new CountryButtonAdapter(EuropMainListActivity.this, cities,true);
        gridView.setAdapter(cityAdapter);
    }

    /**
     * 读取推荐城市多线程
     */
    class CountryLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCountries((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showCountries((Map) o);
        }

        protected Map fetchCountries(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_booking_get_recommand_country));
            Map<String, Object> req = new HashMap<>();
            Applications.instance.addCommonParams(req);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map data = null;
            try {
                data = template.postForObject(url, req, Map.class);
            } catch (RestClientException e) {
            }
            return data;
        }

        protected void showCountries(Map data) {
            if (data != null) {
                if (data.get("return_code").toString().equals("SUCCESS")) {
                    loadCities((List) data.get("data"));
                } else {
                    Toast.makeText(EuropMainListActivity.this, data.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
