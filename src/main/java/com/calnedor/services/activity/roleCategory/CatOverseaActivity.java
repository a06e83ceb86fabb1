/*
 * Shows and submits an overseas-tour role form: the rider's roads, tour kinds, available month,
 * permit, resume and citizen types, travel group, city, travel agency, a recommendation text and
 * leader images. At creation, background AsyncTasks fetch the road, group and city option lists.
 * When the "state" extra is above zero, another task also loads a saved record, and fillForm
 * copies it into the widgets. Each task builds a RestTemplate, posts the common params and passes
 * the response Map to a UI-thread handler that acts only when return_code is "SUCCESS". Checkbox,
 * radio and picker callbacks keep the int fields and ids current. validateForm and collectForm
 * later read those fields when the send button starts SubmitTask.
 */
package com.calnedor.services.activity.roleCategory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ImagePagerAdapter;
import com.calnedor.services.adapter.MultiCheckAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.model.IdNamePair;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.model.SortListModel.CitySortModel;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelMonthPickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * One instance is the listener for every click, checkbox change and radio group change in the
 * layout, and each handler dispatches on the view id or the group's identity.
 */
public class CatOverseaActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    private GridView roadGrid;
    private RadioGroup leaderGroup;
    /**
     * The four permit choices are split over permitGroup1 and permitGroup2, and the radio handler
     * clears the other group so that at most one of the four stays checked.
     */
    private RadioGroup permitGroup1;
    private RadioGroup permitGroup2;
    private RadioGroup resumeGroup;
    /**
     * Like the permit groups, the four citizen choices are spread over two groups that clear each
     * other when a button in either is picked.
     */
    private RadioGroup citizenGroup1;
    private RadioGroup citizenGroup2;
    private ViewPager leaderPager;
    private CircleIndicator circleIndicator;
    private TextView dateText;
    private TextView groupText;
    private TextView cityText;
    private TextView travelNameText;
    private EditText recommendText;
    private CheckBox sanCheck;
    private CheckBox singleCheck;
    private CheckBox vipCheck;
    private Button leftButton;
    private Button rightButton;
    private Button sendButton;

    /**
     * Recreated whenever imageList is replaced, because each adapter is built over one list
     * instance.
     */
    private ImagePagerAdapter imageAdapter;
    private MultiCheckAdapter roadAdapter;
    /**
     * Starts with one placeholder model whose success flag is false, and is replaced by picked or
     * loaded images whose flag is true; the send handler uses that flag to decide whether to
     * collect file ids.
     */
    private List<ImageDataModel> imageList;
    /**
     * Each TokenInfo holds a road id as a String plus a checked flag, which fillForm sets from the
     * saved record.
     */
    private List<TokenInfo> roadList;
    private List<DualTextModel> cityList;
    private List<IdNamePair> groupList;
    /**
     * Rebuilt from imageList on each send and put in the request as "files" only when it is not
     * empty.
     */
    private List<String> fileIds;

    /**
     * The three tour flags are 1 when their checkbox is checked and 0 otherwise, and validateForm
     * needs at least one of them set.
     */
    private int tourSan = 0;
    private int tourSingle = 0;
    private int tourVip = 0;
    /**
     * 1 when the "have" leader button is checked, 0 for "no" and by default.
     */
    private int leaderFlag = 0;
    /**
     * 0 means nothing picked, which validateForm rejects; otherwise 1 to 4 by the button picked
     * across the two permit groups.
     */
    private int permitType = 0;
    /**
     * 0 until a button is picked, then 1 for the first resume button and 2 for the second.
     */
    private int resumeType = 0;
    /**
     * 0 until a button is picked, then 1 to 4 by the button picked across the two citizen groups.
     */
    private int citizenType = 0;
    /**
     * Stays 0 until a group is picked or loaded, and validateForm refuses to submit while it is 0.
     */
    private int groupId;
    /**
     * Set by the CitySortActivity result for request 300 or by the loaded record, and sent
     * unchecked as "travel".
     */
    private Integer travelId = 0;
    /**
     * Read from the "view" intent extra; when true the form is disabled, except for the image
     * arrows, and the send button is hidden.
     */
    private boolean viewOnly;
    /**
     * Taken from the "state" intent extra; a value above zero makes onCreate start DetailTask.
     */
    private int state;
    /**
     * The id DetailTask sends to fetch the saved record.
     */
    private String uid;
    /**
     * Kept parallel to cityList, so the index chosen in the picker also indexes cityList.
     */
    private String[] cityNames;
    /**
     * Kept parallel to groupList so that a picker index maps back to a group id.
     */
    private String[] groupNames;
    /**
     * Must be set before the travel-name picker opens; "--" in a loaded record leaves it null.
     */
    private String cityId;
    /**
     * Epoch milliseconds as a String, null until a month is picked or loaded; sent as "edt".
     */
    private String dateMillis;

    /**
     * Fetches the saved record for uid and fills the form, with a LoadingDialog shown from
     * onPreExecute until onPostExecute.
     */
    class DetailTask extends AsyncTask<Map , Void , Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map[] params) {
            return fetchDetail(params);
        }

        @Override
        protected void onPostExecute(Map map) {
            onDetailResult(map);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(CatOverseaActivity.this);
            progressDialog.show();
        }

        /**
         * The task parameters are not read. A RestClientException is swallowed, so the method
         * returns null and the result handler then only dismisses the dialog.
         */
        protected Map fetchDetail(Map... param) {
            String url = Applications.buildUrl(getString(R.string.url_get_oversea_data));
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // The Jackson converter lets postForObject read the JSON response body into a Map.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map map = new HashMap();
            // The common params are added first, so the uid put next replaces any "uid" they might
            // already hold.
            Applications.instance.addCommonParams(map);
            map.put("uid", uid);

            Map result = null;
            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }

        /**
         * On "SUCCESS" the "info" map goes to fillForm, and any other code shows err_code_desc in
         * a toast; a null response, from a failed request, only closes the dialog.
         */
        protected void onDetailResult(Map rsp) {
            progressDialog.dismiss();
            if (rsp != null) {
                String code = rsp.get("return_code").toString();

                if (code.equals("SUCCESS")) {
                    Map data = (Map) rsp.get("info");
                    fillForm(data);
                }
                else {
                    Toast.makeText(CatOverseaActivity.this, (String) rsp.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts the collected form and closes the activity on success, with a LoadingDialog shown
     * while the request runs.
     */
    class SubmitTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected void onPostExecute(Map map) {
            onSubmitResult(map);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(CatOverseaActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(Map[] preload) {
            return postForm(preload);
        }

        /**
         * The request body is the common params followed by everything collectForm adds. As in the
         * other tasks, a RestClientException yields null.
         */
        protected Map postForm(Map... param) {
            String url = Applications.buildUrl(getString(R.string.url_register_oversea_data));
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            collectForm(map);

            Map result = null;
            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }

        /**
         * On success the server's return_msg is shown and the activity finishes with the same
         * slide animation as the back button. On failure the form stays open with err_code_desc
         * shown.
         */
        protected void onSubmitResult(Map rsp) {
            progressDialog.dismiss();
            if (rsp != null) {
                String code = rsp.get("return_code").toString();

                if (code.equals("SUCCESS")) {
                    Toast.makeText(CatOverseaActivity.this, (String) rsp.get("return_msg"), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                }
                else {
                    Toast.makeText(CatOverseaActivity.this, (String) rsp.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Loads the travel group options without a loading dialog;
     * Applications.instance.prepareRequest runs before the request is built.
     */
    class GroupLoadTask extends AsyncTask<String, Void, Map> {
        @Override
        protected Map doInBackground(String[] preload) {
            return fetchGroups(preload);
        }

        @Override
        protected void onPostExecute(Map map) {
            onGroupsResult(map);
        }

        protected Map fetchGroups(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_get_total_belong_group));
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            Map result = null;
            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }

        /**
         * A "SUCCESS" response carries "data" as a list of maps with "oid" and "oname", which
         * loadGroups turns into groupList and groupNames.
         */
        protected void onGroupsResult(Map rsp) {
            if (rsp != null) {
                String code = rsp.get("return_code").toString();
                if (code.equals("SUCCESS")) {
                    List<Map> data = (List<Map>) rsp.get("data");
                    loadGroups(data);
                }
                else {
                    Toast.makeText(CatOverseaActivity.this, rsp.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads the city options the same way GroupLoadTask loads groups.
     */
    class CityLoadTask extends AsyncTask<String, Void, Map> {
        @Override
        protected Map doInBackground(String[] preload) {
            return fetchCities(preload);
        }

        @Override
        protected void onPostExecute(Map map) {
            onCitiesResult(map);
        }

        protected Map fetchCities(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_get_china_city_data));
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            Map result = null;
            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }

        /**
         * On "SUCCESS" the "data" list fills cityList and cityNames through loadCities; otherwise
         * err_code_desc is shown.
         */
        protected void onCitiesResult(Map rsp) {
            if (rsp != null) {
                String code = rsp.get("return_code").toString();
                if (code.equals("SUCCESS")) {
                    List<Map> data = (List<Map>) rsp.get("data");
                    loadCities(data);
                }
                else {
                    Toast.makeText(CatOverseaActivity.this, rsp.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads the road options that fill the checkable grid.
     */
    class RoadLoadTask extends AsyncTask<String, Void, Map> {
        @Override
        protected Map doInBackground(String[] preload) {
            return fetchRoads(preload);
        }

        @Override
        protected void onPostExecute(Map map) {
            onRoadsResult(map);
        }

        protected Map fetchRoads(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_get_road_data));
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            Map result = null;
            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }

        /**
         * After loadRoads replaces roadList, a new adapter is built over it, replacing the one
         * onCreate bound to an empty list. The grid height is then set from the road count.
         */
        protected void onRoadsResult(Map rsp) {
            if (rsp != null) {
                String code = rsp.get("return_code").toString();
                if (code.equals("SUCCESS")) {
                    List<Map> data = (List<Map>) rsp.get("data");
                    loadRoads(data);

                    roadAdapter = new MultiCheckAdapter(CatOverseaActivity.this, roadList, viewOnly);
                    roadGrid.setAdapter(roadAdapter);

                    Applications.instance.setGridViewHeight(roadGrid, roadList.size());
                }
                else {
                    Toast.makeText(CatOverseaActivity.this, rsp.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds a new unchecked TokenInfo per record. String.valueOf turns a numeric id such as 7
     * into "7", so it can match the split keys in fillForm and be joined by collectForm.
     */
    private void loadRoads(List<Map> data) {
        roadList = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            Map record = data.get(i);
            TokenInfo road = new TokenInfo(String.valueOf(record.get("id")), (String) record.get("name"), false);
            roadList.add(road);
        }
    }

    /**
     * Fills cityList and cityNames at the same index, so cityNames[i] is the name of
     * cityList.get(i). The "id" field is cast to String.
     */
    private void loadCities(List<Map> data) {
        cityList = new ArrayList<>();
        cityNames = new String[data.size()];

        for (int index = 0; index < data.size(); index++) {
            Map datum = data.get(index);
            cityList.add(new DualTextModel((String)datum.get("id"), (String) datum.get("name")));
            cityNames[index] = (String) datum.get("name");
        }
    }

    /**
     * Fills groupList and groupNames at the same index; "oid" is cast to Integer and becomes the
     * group id later sent as "org".
     */
    private void loadGroups(List<Map> data) {
        groupList = new ArrayList<>();
        groupNames = new String[data.size()];

        for (int index = 0; index < data.size(); index++) {
            Map map = data.get(index);
            IdNamePair group = new IdNamePair((Integer) map.get("oid"), (String) map.get("oname"));
            groupList.add(group);
            groupNames[index] = (String) map.get("oname");
        }
    }

    /**
     * Without a network only the back button is wired and every other field stays null, including
     * sendButton; with one, the option lists start loading before the widgets that use them are
     * bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cat_oversea);
        LinearLayout layout = (LinearLayout) findViewById(R.id.cat_oversea_title_layout);
        Applications.instance.setupTitleLayout(layout);

        fileIds = new ArrayList<>();
        // Read before the network check because the view-only block at the end runs in both
        // branches.
        viewOnly = getIntent().getBooleanExtra("view", false);
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
        else {
            state = getIntent().getIntExtra("state", 0);
            // A view-only screen shows the uid passed in the intent, and an editable one uses the
            // uid from the preference store.
            uid = viewOnly ? getIntent().getStringExtra("uid") : (String) Applications.preferenceStore.get("uid");
            imageList = new ArrayList<>();
            // The placeholder model has success set to false, so a send without picked images adds
            // no file ids.
            ImageDataModel addDataModel = new ImageDataModel(false, R.mipmap.travel_title);
            imageList.add(addDataModel);

            // The grid gets an adapter over an empty list at once, and RoadLoadTask swaps in a
            // filled one when it finishes.
            roadList = new ArrayList<>();
            roadAdapter = new MultiCheckAdapter(this, roadList, viewOnly);
            roadGrid = (GridView) findViewById(R.id.cat_list_oversea_road_grid);
            roadGrid.setAdapter(roadAdapter);
            new RoadLoadTask().execute();

            leaderPager = (ViewPager) findViewById(R.id.cat_list_oversea_leader_pager);
            circleIndicator = (CircleIndicator) findViewById(R.id.cat_list_oversea_circle_indicator);
            // Hidden while the pager holds only the placeholder; the image handlers show it once
            // real images are loaded.
            circleIndicator.setVisibility(View.GONE);

            imageAdapter = new ImagePagerAdapter(this, imageList, viewOnly);
            leaderPager.setAdapter(imageAdapter);
            circleIndicator.setViewPager(leaderPager);
            leftButton = (Button) findViewById(R.id.cat_list_oversea_leader_left_btn);
            leftButton.setOnClickListener(this);
            rightButton = (Button) findViewById(R.id.cat_list_oversea_leader_right_btn);
            rightButton.setOnClickListener(this);

            leaderGroup = (RadioGroup) findViewById(R.id.main_list_oversea_leader_group);
            leaderGroup.setOnCheckedChangeListener(this);
            permitGroup1 = (RadioGroup) findViewById(R.id.cat_list_oversea_permit_group1);
            permitGroup1.setOnCheckedChangeListener(this);
            permitGroup2 = (RadioGroup) findViewById(R.id.cat_list_oversea_permit_group2);
            permitGroup2.setOnCheckedChangeListener(this);
            resumeGroup = (RadioGroup) findViewById(R.id.cat_list_oversea_resum_group);
            resumeGroup.setOnCheckedChangeListener(this);
            citizenGroup1 = (RadioGroup) findViewById(R.id.cat_list_oversea_citizen_group1);
            citizenGroup1.setOnCheckedChangeListener(this);
            citizenGroup2 = (RadioGroup) findViewById(R.id.cat_list_oversea_citizen_group2);
            citizenGroup2.setOnCheckedChangeListener(this);

            dateText = (TextView) findViewById(R.id.cat_role_oversea_date_inp);
            dateText.setOnClickListener(this);

            groupText = (TextView) findViewById(R.id.cat_role_oversea_travel_group_inp);
            groupText.setOnClickListener(this);
            new GroupLoadTask().execute();

            cityText = (TextView) findViewById(R.id.cat_role_oversea_city_inp);
            cityText.setOnClickListener(this);
            travelNameText = (TextView) findViewById(R.id.cat_role_oversea_travel_name_inp);
            travelNameText.setOnClickListener(this);
            new CityLoadTask().execute();

            sanCheck = (CheckBox) findViewById(R.id.cat_list_oversea_tour_san);
            sanCheck.setOnCheckedChangeListener(this);
            singleCheck = (CheckBox) findViewById(R.id.cat_list_oversea_tour_single);
            singleCheck.setOnCheckedChangeListener(this);
            vipCheck = (CheckBox) findViewById(R.id.cat_list_oversea_tour_vip);
            vipCheck.setOnCheckedChangeListener(this);

            recommendText = (EditText) findViewById(R.id.cat_role_oversea_recommend_inp);

            // DetailTask runs at the same time as the three list loads, with no wait for them to
            // finish first.
            if (state > 0) {
                if (Applications.isNetworkAvailable(this)) {
                    new DetailTask().execute();
                }
                else {
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                }
            }

            sendButton = (Button) findViewById(R.id.main_list_oversea_send_btn);
            sendButton.setOnClickListener(this);
        }
        // Wired outside the network branch so the screen can always be left.
        ImageView backImage = (ImageView) findViewById(R.id.cat_list_oversea_back);
        backImage.setOnClickListener(this);

        // disableChildren turns off every child of the parent layout, and then only the two arrow
        // buttons are turned back on so loaded images can still be paged. The sendButton null
        // check skips this for the branch where no widgets were bound.
        if (viewOnly) {
            LinearLayout parentLayout = (LinearLayout) this.findViewById(R.id.oversea_parent);
            ImageUtils.disableChildren(parentLayout);

            uid = getIntent().getStringExtra("uid");
            if (sendButton != null) {
                leftButton.setEnabled(true);
                rightButton.setEnabled(true);
                sendButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own toast. For
     * example, with no road checked and no tour kind chosen, only the empty-road message appears.
     * The city, travel name and recommendation are not checked.
     */
    private boolean validateForm() {
        if (roadAdapter.getCheckedValues().size() == 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_op_empty_road), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (tourSan == 0 && tourSingle == 0 && tourVip == 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_op_empty_tour), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (dateMillis == null || dateMillis.isEmpty()) {
            Toast.makeText(this, getString(R.string.cat_role_total_start_hint), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (permitType == 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_oversea_empty_permit), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (resumeType == 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_total_empty_resume), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (citizenType == 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_oversea_empty_citizen), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (groupId == 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_oversea_empty_group), Toast.LENGTH_LONG).show();
            return false;
        }
        else return true;
    }

    /**
     * Joins the checked road ids with "-": ["3", "7", "12"] becomes "3-7-12", a single id stays as
     * is, and no checked roads give "". The same map that was passed in is filled and returned.
     */
    private Map collectForm(Map data) {
        StringBuffer roads = new StringBuffer();

        List<String> rks = roadAdapter.getCheckedValues();
        for (int i = 0; i < rks.size(); i++) {
            roads.append(rks.get(i));

            if (i != rks.size() - 1) {
                roads.append("-");
            }
        }

        data.put("lcat", roads.toString());
        // The uid sent here is read from the preference store, not from the uid field.
        data.put("uid", Applications.preferenceStore.get("uid"));
        data.put("s1", tourSan);
        data.put("s2", tourSingle);
        data.put("s3", tourVip);
        data.put("travel", travelId);
        data.put("ec", leaderFlag);
        data.put("nt", citizenType);
        data.put("rp", permitType);
        data.put("org", groupId);
        data.put("rs", resumeType);
        data.put("edt", dateMillis);
        data.put("ref", recommendText.getText().toString());

        // The "files" key is left out entirely when no images were uploaded.
        if (fileIds.size() > 0) {
            data.put("files", fileIds);
        }

        return data;
    }

    /**
     * Copies a saved record into the fields and widgets. Calls to setChecked also fire the
     * listeners, which set the same fields and the text colors.
     */
    private void fillForm(Map data) {
        // The tour values are unboxed from the map, so they must be present as integers.
        tourSan = (int) data.get("s1");
        tourSingle = (int) data.get("s2");
        tourVip = (int) data.get("s3");

        if (tourSan == 1) {
            sanCheck.setChecked(true);
        }
        if (tourSingle == 1) {
            singleCheck.setChecked(true);
        }
        if (tourVip == 1) {
            vipCheck.setChecked(true);
        }

        String rks = (String) data.get("lcat");

        // "--" marks an empty value from the server
        if (!rks.equals("--")) {
            // The server returns road ids joined by "-", the same format collectForm sends. For
            // example, "3-7-12" marks the roads whose id is "3", "7" or "12". Keys only match
            // if roadList already holds the loaded roads.
            String[] keys = rks.split("-");

            for (int i = 0; i < keys.length; i++) {
                for (int j = 0; j < roadList.size(); j++) {
                    if (keys[i].equals(roadList.get(j).getId())) {
                        roadList.get(j).setChecked(true);
                    }
                }
            }

            // The adapter is rebuilt so the grid picks up the checked flags. The grid height is
            // then resized to the item count.
            roadAdapter = new MultiCheckAdapter(CatOverseaActivity.this, roadList, viewOnly);
            roadGrid.setAdapter(roadAdapter);

            Applications.instance.setGridViewHeight(roadGrid, roadList.size());
        }

        // A "--" value leaves the city text empty and cityId null, which blocks the travel-name
        // picker until a city is picked.
        String city = "--".equals(data.get("tareaN")) ? "" : (String) data.get("tareaN");
        cityText.setText(city);
        cityId = "--".equals(data.get("tarea")) ? null : (String) data.get("tarea");

        travelId = (Integer) data.get("travel");
        travelNameText.setText("--".equals(data.get("travelN")) ? "" : (String) data.get("travelN"));

        // A leaderFlag of 1 checks the first button; any other value checks the second and
        // disables the current pager image.
        leaderFlag = (Integer) data.get("ec");
        if (leaderFlag == 1) {
            RadioButton radioButton = (RadioButton) leaderGroup.getChildAt(0);
            radioButton.setChecked(true);
        }
        else {
            RadioButton radioButton = (RadioButton) leaderGroup.getChildAt(1);
            radioButton.setChecked(true);
            ImageView holder = imageAdapter.getCurrentImage();
            holder.setEnabled(false);
        }

        // The group id comes from "org" and its display name from "orgN", with no lookup in
        // groupList.
        groupId = (int) data.get("org");
        groupText.setText((String) data.get("orgN"));

        // Values 1 and 2 live in citizenGroup1 and 3 and 4 in citizenGroup2. For example, 4 clears
        // group 1 and checks child 4 - 3 = 1 of group 2.
        citizenType = (int) data.get("nt");
        if (citizenType <= 2) {
            citizenGroup2.clearCheck();
            RadioButton radioButton = (RadioButton) citizenGroup1.getChildAt(citizenType - 1);
            radioButton.setChecked(true);
        }
        else {
            citizenGroup1.clearCheck();
            RadioButton radioButton = (RadioButton) citizenGroup2.getChildAt(citizenType - 3);
            radioButton.setChecked(true);
        }

        // Uses the same split as the citizen groups: 3 checks child 0 of permitGroup2 and 2 checks
        // child 1 of permitGroup1.
        permitType = (int) data.get("rp");
        if (permitType <= 2) {
            permitGroup2.clearCheck();
            RadioButton radioButton = (RadioButton) permitGroup1.getChildAt(permitType - 1);
            radioButton.setChecked(true);
        }
        else {
            permitGroup1.clearCheck();
            RadioButton radioButton = (RadioButton) permitGroup2.getChildAt(permitType - 3);
            radioButton.setChecked(true);
        }

        // Only 1 selects the first resume button, and every other value selects the second.
        resumeType = (int) data.get("rs");
        if (resumeType == 1) {
            RadioButton radioButton = (RadioButton) resumeGroup.getChildAt(0);
            radioButton.setChecked(true);
        }
        else {
            RadioButton radioButton = (RadioButton) resumeGroup.getChildAt(1);
            radioButton.setChecked(true);
        }

        // "ed" holds epoch milliseconds. It is shown as "yyyy - MM", and the same number is kept
        // as a String in dateMillis so a resubmit sends it unchanged.
        if (data.get("ed") != null) {
            long millis = (long) data.get("ed");
            DateFormat format = new SimpleDateFormat("yyyy - MM");
            dateText.setText(format.format(millis));
            dateMillis = String.valueOf(millis);
        }
        // The recommendation text is read from "rf".
        recommendText.setText((String) data.get("rf"));

        // When the record has images, they replace the placeholder as success models that keep
        // their "fid", and the "no" leader button is disabled.
        List<Map> images = (List<Map>) data.get("ec_files");
        if (images != null && images.size() != 0) {
            imageList = new ArrayList<>();
            RadioButton button = (RadioButton) leaderGroup.getChildAt(1);
            button.setEnabled(false);

            for (int i = 0; i < images.size(); i++) {
                Map map = images.get(i);
                Uri uri = Uri.parse(map.get("url").toString());
                ImageDataModel model = new ImageDataModel(true, uri);
                model.setFileId((String) map.get("fid"));
                imageList.add(model);
            }

            imageAdapter = new ImagePagerAdapter(CatOverseaActivity.this, imageList, viewOnly);
            leaderPager.setAdapter(imageAdapter);
            circleIndicator.setVisibility(View.VISIBLE);
            circleIndicator.setViewPager(leaderPager);
        }
    }

    /**
     * Request 1000 returns picked image paths in "imgs" and uploaded ids in "ids", matched by
     * index. Request 300 returns the chosen travel agency as a CitySortModel.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && data != null) {
            ArrayList<String> pickedImagePaths = data.getStringArrayListExtra("imgs");
            ArrayList<String> uploadImageIds = data.getStringArrayListExtra("ids");
            // A non-empty pick replaces imageList with success models and checks the "have"
            // button, which sets leaderFlag to 1 through the radio listener.
            if (pickedImagePaths != null && pickedImagePaths.size() != 0) {
                imageList = new ArrayList<>();
                for (int i = 0; i < pickedImagePaths.size(); i++) {
                    Uri uri = Uri.parse(pickedImagePaths.get(i));
                    ImageDataModel model = new ImageDataModel(true, uri);
                    model.setFileId(uploadImageIds.get(i));
                    imageList.add(model);
                }
                RadioButton button = (RadioButton) leaderGroup.getChildAt(0);
                button.setChecked(true);
                imageAdapter = new ImagePagerAdapter(CatOverseaActivity.this, imageList, viewOnly);
                leaderPager.setAdapter(imageAdapter);
                circleIndicator.setVisibility(View.VISIBLE);
                circleIndicator.setViewPager(leaderPager);
            }
            else if (pickedImagePaths.size() == 0) {
                RadioButton button = (RadioButton) leaderGroup.getChildAt(1);
                button.setChecked(true);
                button.setEnabled(true);
                ImageView holder = imageAdapter.getCurrentImage();
                holder.setEnabled(false);
                imageList = new ArrayList<>();
                ImageDataModel addDataModel = new ImageDataModel(false, R.mipmap.travel_title);
                imageList.add(addDataModel);
                imageAdapter = new ImagePagerAdapter(CatOverseaActivity.this, imageList, viewOnly);
                leaderPager.setAdapter(imageAdapter);
                circleIndicator.setViewPager(leaderPager);
                circleIndicator.setVisibility(View.GONE);
            }
        }
        else if (requestCode == 300 && data != null) {
            // A null model leaves the earlier travel choice untouched.
            CitySortModel model =(CitySortModel) data.getSerializableExtra("model");
            if (model != null) {
                travelId = model.getId();
                travelNameText.setText(model.getName());
            }
        }
    }

    /**
     * Each tour checkbox sets its flag to 1 with white text when checked, and to 0 with black text
     * when unchecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        switch (compoundButton.getId()) {
            case R.id.cat_list_oversea_tour_san:
                if (value) {
                    tourSan = 1;
                    sanCheck.setTextColor(Color.WHITE);
                }
                else {
                    tourSan = 0;
                    sanCheck.setTextColor(Color.BLACK);
                }
                break;
            case R.id.cat_list_oversea_tour_single:
                if (value) {
                    tourSingle = 1;
                    singleCheck.setTextColor(Color.WHITE);
                }
                else {
                    tourSingle = 0;
                    singleCheck.setTextColor(Color.BLACK);
                }
                break;
            case R.id.cat_list_oversea_tour_vip:
                if (value) {
                    tourVip = 1;
                    vipCheck.setTextColor(Color.WHITE);
                }
                else {
                    tourVip = 0;
                    vipCheck.setTextColor(Color.BLACK);
                }
                break;
        }
    }

    /**
     * Each branch sets the field for its group and colors the checked button white and the other
     * black. An id of -1, from clearCheck, matches no case, so the field keeps its value.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        if (radioGroup == leaderGroup) {
            switch (id) {
                case R.id.main_list_oversea_leader_have:
                    leaderFlag = 1;
                    ((RadioButton)leaderGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton)leaderGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    // With "have" checked, the current pager image is enabled; with "no" checked,
                    // it is disabled.
                    ImageView holder = imageAdapter.getCurrentImage();
                    holder.setEnabled(true);
                    break;
                case R.id.main_list_oversea_leader_no:
                    leaderFlag = 0;
                    ((RadioButton)leaderGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton)leaderGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    holder = imageAdapter.getCurrentImage();
                    holder.setEnabled(false);
                    break;
            }
        }
        else if (radioGroup == permitGroup1) {
            // The other group's listener is taken off while it is cleared, so its clearCheck
            // cannot run this handler and clear the group just picked; it is put back right after.
            permitGroup2.setOnCheckedChangeListener(null);
            permitGroup2.clearCheck();
            permitGroup2.setOnCheckedChangeListener(this);
            ((RadioButton)permitGroup2.getChildAt(0)).setTextColor(Color.BLACK);
            ((RadioButton)permitGroup2.getChildAt(1)).setTextColor(Color.BLACK);

            switch (id) {
                case R.id.cat_list_oversea_permit_student:
                    // The permit codes are 1 and 2 from permitGroup1 and 3 and 4 from
                    // permitGroup2, in the order handled here.
                    permitType = 1;
                    ((RadioButton)permitGroup1.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton)permitGroup1.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_list_oversea_permit_short:
                    permitType = 2;
                    ((RadioButton)permitGroup1.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton)permitGroup1.getChildAt(1)).setTextColor(Color.WHITE);
                    break;
            }
        }
        else if (radioGroup == permitGroup2) {
            permitGroup1.setOnCheckedChangeListener(null);
            permitGroup1.clearCheck();
            permitGroup1.setOnCheckedChangeListener(this);
            ((RadioButton)permitGroup1.getChildAt(0)).setTextColor(Color.BLACK);
            ((RadioButton)permitGroup1.getChildAt(1)).setTextColor(Color.BLACK);

            switch (id){
                case R.id.cat_list_oversea_permit_permanent:
                    permitType = 3;
                    ((RadioButton)permitGroup2.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton)permitGroup2.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_list_oversea_permit_long:
                    permitType = 4;
                    ((RadioButton)permitGroup2.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton)permitGroup2.getChildAt(1)).setTextColor(Color.WHITE);
                    break;
            }
        }
        else if (radioGroup == resumeGroup) {
            switch (id){
                case R.id.cat_list_oversea_full_radio:
                    resumeType = 1;
                    ((RadioButton)resumeGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton)resumeGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_list_oversea_part_radio:
                    resumeType = 2;
                    ((RadioButton)resumeGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton)resumeGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    break;
            }
        }
        else if (radioGroup == citizenGroup1) {
            citizenGroup2.setOnCheckedChangeListener(null);
            citizenGroup2.clearCheck();
            citizenGroup2.setOnCheckedChangeListener(this);
            ((RadioButton)citizenGroup2.getChildAt(0)).setTextColor(Color.BLACK);
            ((RadioButton)citizenGroup2.getChildAt(1)).setTextColor(Color.BLACK);

            switch (id) {
                case R.id.cat_list_oversea_citizen_domestic:
                    // The citizen codes are 1 and 2 from citizenGroup1 and 3 and 4 from
                    // citizenGroup2.
                    citizenType = 1;
                    ((RadioButton)citizenGroup1.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton)citizenGroup1.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_list_oversea_citizen_foreign:
                    citizenType = 2;
                    ((RadioButton)citizenGroup1.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton)citizenGroup1.getChildAt(1)).setTextColor(Color.WHITE);
                    break;
            }
        }
        else if (radioGroup == citizenGroup2) {
            citizenGroup1.setOnCheckedChangeListener(null);
            citizenGroup1.clearCheck();
            citizenGroup1.setOnCheckedChangeListener(this);
            ((RadioButton)citizenGroup1.getChildAt(0)).setTextColor(Color.BLACK);
            ((RadioButton)citizenGroup1.getChildAt(1)).setTextColor(Color.BLACK);

            switch (id) {
                case R.id.cat_list_oversea_citizen_taiwan:
                    citizenType = 3;
                    ((RadioButton)citizenGroup2.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton)citizenGroup2.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_list_oversea_citizen_macao:
                    citizenType = 4;
                    ((RadioButton)citizenGroup2.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton)citizenGroup2.getChildAt(1)).setTextColor(Color.WHITE);
                    break;
            }
        }
    }

    /**
     * Dispatches clicks by view id. The pickers and the send button read and write the same fields
     * that validateForm and collectForm use.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cat_list_oversea_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.cat_list_oversea_leader_left_btn:
                // Paging wraps around. With 3 images, left from page 0 goes to page 2, and right
                // from page 2 goes back to page 0; with one image nothing happens.
                if (imageList.size() > 1) {
                    if (leaderPager.getCurrentItem() == 0) {
                        leaderPager.setCurrentItem(imageList.size() - 1, true);
                    }
                    else {
                        leaderPager.setCurrentItem(leaderPager.getCurrentItem() - 1, true);
                    }
                }
                break;
            case R.id.cat_list_oversea_leader_right_btn:
                if (imageList.size() > 1) {
                    if (leaderPager.getCurrentItem() == imageList.size() - 1) {
                        leaderPager.setCurrentItem(0, true);
                    }
                    else {
                        leaderPager.setCurrentItem(leaderPager.getCurrentItem() + 1, true);
                    }
                }
                break;
            case R.id.cat_role_oversea_travel_group_inp:
                // groupNames is still null until GroupLoadTask succeeds, so a tap before then only
                // shows an error toast.
                if (groupNames == null || groupNames.length == 0) {
                    Toast.makeText(this, getString(R.string.error_data), Toast.LENGTH_LONG).show();
                    break;
                }

                String selectedGroupName;
                String curGroup = groupText.getText().toString();

                // The picker opens on the current group name, or on the first one when none is
                // chosen yet.
                if (curGroup == null || curGroup.isEmpty()) {
                    selectedGroupName = groupNames[0];
                }
                else {
                    selectedGroupName = curGroup;
                }

                ListPickerDialog groupPickerDialog = new ListPickerDialog(this, groupNames, selectedGroupName, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String selectedTitle, int index) {
                        dialog.dismiss();
                        groupText.setText(selectedTitle);
                        // The index chosen in the picker also indexes groupList, because
                        // loadGroups fills both in the same order.
                        groupId = groupList.get(index).getId();
                    }
                }, getString(R.string.select_dlg_group));

                groupPickerDialog.show();
                break;
            case R.id.cat_role_oversea_city_inp:
                // Unlike the group picker, a tap before the cities load does nothing and shows no
                // toast.
                if (cityNames != null && cityNames.length > 0) {
                    String where;
                    String cur = cityText.getText().toString();

                    if (cur == null || cur.isEmpty()) {
                        where = cityNames[0];
                    }
                    else {
                        where = cur;
                    }

                    ListPickerDialog cityPickerDialog = new ListPickerDialog(this, cityNames, where, new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String selectedTitle, int index) {
                            dialog.dismiss();
                            cityText.setText(selectedTitle);
                            // Choosing a city sets cityId, which the travel-name picker needs
                            // before it opens.
                            cityId = cityList.get(index).getKey();
                        }
                    }, getString(R.string.select_dlg_city));
                    cityPickerDialog.show();
                }
                break;
            case R.id.cat_role_oversea_travel_name_inp:
                // The travel-name picker depends on a chosen city, so without cityId only a toast
                // is shown.
                if (cityId == null || cityId.isEmpty()) {
                    Toast.makeText(this, getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
                }
                else {
                    // CitySortActivity gets the chosen city id and a "cat" of 3, and its result
                    // comes back to onActivityResult as request 300.
                    Intent intent = new Intent(this, CitySortActivity.class);
                    intent.putExtra("city_id", cityId);
                    intent.putExtra("cat", 3);
                    startActivityForResult(intent, 300);
                }
                break;
            case R.id.cat_role_oversea_date_inp:
                Calendar selection = Calendar.getInstance();
                // The pattern must be the same one used to display dates, so the current text can
                // be parsed back into the wheel's start month.
                final DateFormat format = new SimpleDateFormat("yyyy - MM");

                String oldSelection = dateText.getText().toString();
                if (oldSelection != null && !oldSelection.isEmpty()) {
                    try {
                        // If the text cannot be parsed, the exception is ignored and the wheel
                        // starts at the current month.
                        Date date = format.parse(dateText.getText().toString());
                        selection.setTime(date);
                    } catch (ParseException e) {

                    }
                }

                WheelMonthPickerDialog monthPickerDialog = new WheelMonthPickerDialog(this, selection, false, new WheelMonthPickerDialog.OnMonthPickedListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar cal) {
                        dialog.dismiss();

                        // A month rejected by isInvalidMonth leaves the previous date and
                        // dateMillis unchanged.
                        if (Applications.instance.isInvalidMonth(cal)) {
                            Toast.makeText(CatOverseaActivity.this, getString(R.string.skill_month_select_error), Toast.LENGTH_LONG).show();
                        }
                        else {
                            dateText.setText(format.format(cal.getTime()));
                            dateMillis = String.valueOf(cal.getTimeInMillis());
                        }
                    }
                }, getString(R.string.select_dlg_date));

                monthPickerDialog.show();
                break;
            case R.id.main_list_oversea_send_btn:
                if (validateForm()) {
                    // fileIds is cleared and rebuilt on each send, so repeated taps never add
                    // duplicate ids.
                    fileIds.clear();
                    // Only the first model's success flag is checked. The placeholder fails it,
                    // while picked or loaded lists hold only success models.
                    if (imageList.size() > 0 && imageList.get(0).isSuccess()) {
                        for (int i = 0; i < imageList.size(); i++) {
                            fileIds.add(imageList.get(i).getFileId());
                        }
                    }

                    // Validation runs first, so a form with errors shows its message even without
                    // a network.
                    if (Applications.isNetworkAvailable(this)) {
                        new SubmitTask().execute();
                    }
                    else {
                        Toast.makeText(CatOverseaActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Hides the soft keyboard when the activity pauses, but only when a view currently has focus
     * to supply a window token.
     */
    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
