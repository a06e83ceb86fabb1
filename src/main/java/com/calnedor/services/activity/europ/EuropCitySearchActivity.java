/*
 * Shows destination cities in two views. One is a grid of recommended cities. The other is a full
 * list grouped and sorted by each name's pinyin initial, with a letter side bar that jumps through
 * it. onCreate starts two independent network tasks: RecommendCitiesTask feeds showShopList, and
 * TotalCitiesTask feeds showCities. showCities builds the entries and then calls
 * setupSideBarAndList to index, sort and bind them. Tapping a list row opens the search result
 * screen for that city and its country and finishes this one. The search icon or field opens a
 * separate search screen instead.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.CountryButtonAdapter;
import com.calnedor.services.adapter.SortAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.SortListModel.CharacterParser;
import com.calnedor.services.model.SortListModel.SideBar;
import com.calnedor.services.model.SortListModel.SortEntry;
import com.calnedor.services.model.SortListModel.SortEntryComparator;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 目的地选择界面。
 */
public class EuropCitySearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    //推荐的城市列表
    private List<DualTextModel> subCities;
    //城市列表
    private List<SortEntry> cityItems;
    //已经排好序的城市列表
    private List<SortEntry> sortedCities;

    //条目数据数组
    private String[] cityNames;
    //缓存中的cat值
    private int catId;

    //用于推荐城市条目
    private CountryButtonAdapter shopAdapter;
    //用于城市选择
    private SortAdapter sortAdapter;

    //界面中显示城市的列表
    private ListView cityList;

    private GridView cityGrid;
    private EditText searchEdit;

    private SideBar sideBar;
    private TextView dialogText;

    //中文与拼音的对比器对象
    private CharacterParser characterParser;
    //拼音排序比较器
    private SortEntryComparator pinyinComparator;

    /**
     * 根据拼音来排列listview里面的数据类
     * 专门用于第二个listview的填充动作
     */
    private ArrayList<SortEntry> buildSortedCities(String[] data, List<SortEntry> models) {
        // data and models are parallel, with data[i] the name of models.get(i) as showCities fills
        // them. A null name skips its entry, so the result can be shorter than models. Each kept
        // entry is changed in place: it gets the upper-cased first pinyin letter as its initial,
        // or "#" when that is not A to Z. For example, a name whose pinyin starts with "bei" gets
        // "B".
        ArrayList<SortEntry> sortedDestinations = new ArrayList<>();

        String pinyin;
        String firstLetter;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == null) continue;
            //汉字转换成拼音
            pinyin = characterParser.toPinyin(data[i]);
            firstLetter = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (firstLetter.matches("[A-Z]")) {
                models.get(i).setInitial(firstLetter.toUpperCase());
            } else {
                models.get(i).setInitial("#");
            }

            sortedDestinations.add(models.get(i));
        }

        return sortedDestinations;

    }

    //设置ListView的内容
    private void setupSideBarAndList() {
        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();

        // The parser must exist before buildSortedCities runs below. Sorting must come before
        // binding so that onItemClick's positions index the same order the adapter shows.
        pinyinComparator = new SortEntryComparator();

        // 右侧的ui
        sideBar = (SideBar) findViewById(R.id.shop_shi_sidebar);
        dialogText = (TextView) findViewById(R.id.shop_shi_dialog);
        // The side bar shows the letter being touched in dialogText.
        sideBar.setTextView(dialogText);

        // 为右侧添加触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = sortAdapter.getPositionForSection(s.charAt(0));
                // A position of -1 is ignored, leaving the list where it is.
                if (position != -1) {
                    cityList.setSelection(position);
                }
            }
        });

        // 为listview添加点击监听
        cityList.setOnItemClickListener(this);

        //对城市数据列表建立索引
        sortedCities = buildSortedCities(cityNames, cityItems);
        //排序
        Collections.sort(sortedCities, pinyinComparator);
        //建立适配器
        sortAdapter = new SortAdapter(this, sortedCities);
        //把数据绑定到listview
        cityList.setAdapter(sortAdapter);
    }

    //设置推荐城市的适配器
    private void showShopList(List list) {
        // Rebuilt on every call: cid and cname go to the model's main fields, sid and sname to its
        // country fields, and a new adapter replaces the placeholder.
        subCities = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map model = (Map) list.get(i);

            DualTextModel button = new DualTextModel((String) model.get("cid"), (String) model.get("cname"));
            button.setCountryId((String) model.get("sid"));
            button.setCountryName((String) model.get("sname"));
            subCities.add(button);
        }

        // 给gridview设置后台数据以及点击监听
        shopAdapter = new CountryButtonAdapter(this, subCities, false);
        cityGrid.setAdapter(shopAdapter);

    }

    //全部城市列表的适配
    private void showCities(List list) {
        // cityItems and cityNames are rebuilt together with matching indexes, which
        // buildSortedCities relies on.
        cityItems = new ArrayList<>();
        cityNames = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Map city = (Map) list.get(i);
            SortEntry entry = new SortEntry((String) city.get("cid"), (String) city.get("cname"));
            // "sid" and "sname" are stored as countryId and countryName. onItemClick later passes
            // them on as "country_id" and "country_name".
            entry.setCountryId((String) city.get("sid"));
            entry.setCountryName((String) city.get("sname"));
            cityItems.add(entry);
            cityNames[i] = (String) city.get("cname");
        }
        // 建立侧边栏listview
        setupSideBarAndList();
    }

    //点击监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shop_shi_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            // The search icon and the search text field both open EuropSearchActivity with
            // searchType 3; unlike a list tap, this screen stays open.
            case R.id.shop_shi_search:
            case R.id.shop_shi_search_txt:
                Intent intent = new Intent(this, EuropSearchActivity.class);
                Applications.searchType = 3;
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置使用的主题
        Applications.instance.addActivity(this);
        //不显示标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //加载活动界面的布局
        this.setContentView(R.layout.activity_shop_shi);
        //为活动界面的标题布局设置背景
        LinearLayout title = (LinearLayout) findViewById(R.id.shop_shi_title_layout);
        Applications.instance.setupTitleLayout(title);
        //判断网络是否可行，提示不可行的场合
        if (Applications.isNetworkAvailable(EuropCitySearchActivity.this) == false) {
            // Offline, neither task starts and only the back button is wired.
            Toast.makeText(EuropCitySearchActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            //网络可行
        } else {
            //初始化显示推荐城市的gridview
            cityGrid = (GridView) findViewById(R.id.shop_shi_shi_grid);
            // The grid gets an empty adapter first so it is bound before RecommendCitiesTask's
            // result replaces it.
            shopAdapter = new CountryButtonAdapter(EuropCitySearchActivity.this, new ArrayList<DualTextModel>(), false);
            cityGrid.setAdapter(shopAdapter);
            //获取推荐城市
            new RecommendCitiesTask().execute();
            //初始化显示城市列表的listview
            cityList = (ListView) findViewById(R.id.shop_shi_list);
            // cityList is looked up in onCreate, before this task's onPostExecute can reach
            // setupSideBarAndList on the UI thread and use it.
            new TotalCitiesTask().execute();
            //初始化搜索栏设置监听器
            searchEdit = (EditText) findViewById(R.id.shop_shi_search_txt);
            searchEdit.setOnClickListener(EuropCitySearchActivity.this);
            //获取界面标题
            TextView titleTx = (TextView) findViewById(R.id.shop_shi_title);
            // The stored "cat" value is unboxed into an int, so it must be present as an Integer.
            catId = (Integer) Applications.preferenceStore.get("cat");
            //初始化搜索图标设置事件监听器
            ImageView search = (ImageView) findViewById(R.id.shop_shi_search);
            search.setOnClickListener(EuropCitySearchActivity.this);
        }
        //初始化返回按钮设置监听器
        ImageView back = (ImageView) findViewById(R.id.shop_shi_back);
        back.setOnClickListener(EuropCitySearchActivity.this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, EuropSearchResultActivity.class);
        // searchType is set to 2 here, where the search field sets 3. position indexes
        // sortedCities, which is in the same sorted order the adapter shows.
        Applications.searchType = 2;
        intent.putExtra("cid", sortedCities.get(position).getId());
        intent.putExtra("cname", sortedCities.get(position).getName());
        intent.putExtra("country_id", sortedCities.get(position).getCountryId());
        intent.putExtra("country_name", sortedCities.get(position).getCountryName());
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's token, so unlike a focus-based lookup no null check is needed.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    //异步任务类，用来获取全部城市
    class TotalCitiesTask extends AsyncTask<Integer, Void, Map> {

        /**
         * Only this task shows a loading dialog; RecommendCitiesTask runs without one.
         */
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Integer... args) {
            String url = Applications.buildUrl(getString(R.string.url_booking_get_total_city), new String[0]);
            Map params = new HashMap();
            Applications.instance.addCommonParams(params);

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map response = null;
            try {
                // A RestClientException leaves response null; onPostExecute then only dismisses
                // the dialog.
                response = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map result) {

            //结束对话框
            progressDialog.dismiss();

            if (result != null) {
                // 1.返回操作成功
                if (result.get("return_code").toString().equals("SUCCESS")) {

                    // data is cast to a List whose items showCities casts to Map.
                    showCities((List) result.get("data"));
                    // 2.返回操作失败
                } else {
                    Toast.makeText(EuropCitySearchActivity.this,
                            result.get("err_code_desc").toString(),
                            Toast.LENGTH_LONG).show();
                }

            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(EuropCitySearchActivity.this);
            progressDialog.show();
        }
    }

    //异步任务类，用于获取推荐城市
    class RecommendCitiesTask extends AsyncTask<String, Void, Map> {


        @Override
        protected Map doInBackground(String... args) {
            // prepareRequest runs only in this task, before the URL and common parameters are
            // built.
            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(getString(R.string.url_booking_get_recommand_city), new String[0]);
            Map params = new HashMap();
            Applications.instance.addCommonParams(params);

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map response = null;
            try {
                response = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map result) {

            // A null result shows nothing and leaves the empty grid set up in onCreate.
            if (result != null) {
                // 1.返回操作成功
                if (result.get("return_code").toString().equals("SUCCESS")) {

                    showShopList((List) result.get("data"));
                    // 2.返回操作失败
                } else {
                    Toast.makeText(EuropCitySearchActivity.this,
                            result.get("err_code_desc").toString(),
                            Toast.LENGTH_LONG).show();
                }

            }

        }

    }
}
