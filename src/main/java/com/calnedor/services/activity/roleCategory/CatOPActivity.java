/*
 * Runs an Android form where the user ticks road categories in a grid, picks one or more of three
 * tour kinds, chooses a city from a list dialog and a travel option from a second screen, and
 * pages through images before posting everything to a server. onCreate wires the views and, when
 * the network is up, starts background tasks that load the road list, city list and images, plus
 * the saved entry when the "state" extra is positive. Each task posts the common params through
 * RestTemplate on a worker thread and reads the reply map on the UI thread, where a null reply
 * means the request failed. The send button validates the form, collects image file ids into paths
 * and runs SubmitTask, which fills its request through buildParams.
 */
package com.calnedor.services.activity.roleCategory;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ImagePagerAdapter;
import com.calnedor.services.adapter.MultiCheckAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.model.SortListModel.CitySortModel;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.utils.CameraActivity;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Form for editing and submitting roads, tour types, city, travel option and images.
 */
public class CatOPActivity extends CameraActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Read from the "state" extra in onCreate, defaulting to 0; a value above zero makes onCreate
     * start LoadSkillTask to fill the form from the server.
     */
    private int state;

    /**
     * Sent as "uid" by LoadSkillTask and TourImageTask; buildParams takes "uid" from preferences
     * instead.
     */
    private String userId;

    /**
     * Pages shown in the pager: one placeholder built from a mipmap resource at start, replaced by
     * server images or by an image screen result. Send reads file ids from it only when the first
     * entry's isSuccess is true.
     */
    private List<ImageDataModel> images;
    private ImagePagerAdapter imageAdapter;
    private ViewPager pager;
    /**
     * Hidden while only the placeholder is shown and made visible once real images are set.
     */
    private CircleIndicator indicator;

    /**
     * One TokenInfo per road from RoadListTask; fillForm sets the checked flags of those whose id
     * appears in the saved lcat value.
     */
    private List<TokenInfo> roadList;
    /**
     * Rebuilt after roads load and after fillForm; its checked values are what validateInput
     * counts and buildParams joins into lcat.
     */
    private MultiCheckAdapter roadAdapter;
    private GridView roadGrid;

    private Uri photoUri = null;
    /**
     * Stays false in this code and is passed as the third argument to each MultiCheckAdapter.
     */
    private boolean selected = false;

    /**
     * Zero means no travel option chosen, which validateInput rejects; set from the
     * CitySortActivity result or from the saved entry.
     */
    private Integer travelType = 0;
    private TextView travelText;

    private CheckBox sanCheck, singleCheck, vipCheck;
    /**
     * Mirror the three check boxes through onCheckedChanged and become s1, s2 and s3 in the
     * request.
     */
    private boolean sanSelected = false, singleSelected = false, vipSelected = false;

    /**
     * File ids of the images to send; cleared and refilled on each send and added as "files" only
     * when not empty.
     */
    private List<String> paths;

    /**
     * Key of the chosen city; it must be set before the travel picker opens and before validation
     * passes.
     */
    private String cityId;
    private TextView cityText;
    /**
     * cityList and cityNames are parallel: index i in both is the same city, so the index the
     * picker returns finds the key. cityNames stays null until CityListTask succeeds.
     */
    private List<DualTextModel> cityList;
    private String[] cityNames;

    /**
     * Stays null when the network was down at start, as onCreate then skips the lookup.
     */
    private Button sendButton;

    /**
     * Copies the saved entry from LoadSkillTask's "op" map into the widgets: travel and travelN,
     * tarea and tareaN, the three tour flags s1 to s3, and lcat, the road ids joined by dashes
     * with "--" meaning none.
     */
    private void fillForm(Map map) {
        travelType = (Integer) map.get("travel");
        travelText.setText((String) map.get("travelN"));
        cityText.setText((String) map.get("tareaN"));
        cityId = (String) map.get("tarea");

        // setChecked fires onCheckedChanged, which sets the matching flag and text color. 散客
        // takes the stored value, as it starts checked; a false s2 or s3 leaves its box as it was.
        sanCheck.setChecked((Boolean) map.get("s1"));
        if (((Boolean) map.get("s2"))) singleCheck.setChecked(true);
        if (((Boolean) map.get("s3"))) vipCheck.setChecked(true);

        // Matching below only finds roads already in roadList, so the checked marks rely on
        // RoadListTask having filled it.
        String lcat = (String) map.get("lcat");
        if (!lcat.equals("--")) {
            // For example "3-7" gives tokens "3" and "7", and the loops below check the roads
            // whose ids are "3" and "7".
            String[] tokens = lcat.split("-");

            // Each token is compared with every road id, so a repeated id in roadList is checked
            // at each place it appears.
            for (int i = 0; i < tokens.length; i++) {
                for (int j = 0; j < roadList.size(); j++) {
                    String t = roadList.get(j).getId();
                    if (tokens[i].equals(t)) {
                        roadList.get(j).setChecked(true);
                    }
                }
            }

            // A new adapter is built so the checked flags show.
            roadAdapter = new MultiCheckAdapter(this, roadList, selected);
            roadGrid.setAdapter(roadAdapter);
            // The grid height is set from the road count so every item shows.
            Applications.instance.setGridViewHeight(roadGrid, roadList.size());
        }
    }

    /**
     * Adds the form values to the map passed in and returns that same map; SubmitTask passes a map
     * that already holds the common params.
     */
    private Map buildParams(Map params) {
        //roads
        StringBuffer roadLine = new StringBuffer();
        // Joins the checked values with "-" only between items: ["3", "7"] gives "3-7" and a
        // single "3" gives "3". validateInput refuses an empty list before this runs.
        List<String> roads = roadAdapter.getCheckedValues();
        for (int i = 0; i < roads.size(); i++) {
            roadLine.append(roads.get(i));

            if (i != roads.size() - 1) {
                roadLine.append("-");
            }
        }
        params.put("lcat", roadLine.toString());

        //san/single/vip
        params.put("uid", Applications.preferenceStore.get("uid"));
        // Each tour flag is sent as 1 when checked and 0 otherwise.
        params.put("s1", sanSelected ? 1 : 0);
        params.put("s2", singleSelected ? 1 : 0);
        params.put("s3", vipSelected ? 1 : 0);
        params.put("travel", travelType);

        // "files" is left out entirely when no image ids were collected.
        if (paths.size() > 0) {
            params.put("files", paths);
        }

        return params;
    }

    /**
     * Builds unchecked TokenInfo entries from maps with "id" and "name"; String.valueOf turns a
     * numeric id such as 12 into "12", the form the lcat tokens are compared with.
     */
    private void setupRoads(List list) {
        roadList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            roadList.add(new TokenInfo(String.valueOf(map.get("id")), (String) map.get("name"), false));
        }
    }

    /**
     * Fills cityList and cityNames in the same order from maps with "id" and "name".
     */
    private void setupCities(List list) {
        cityList = new ArrayList<>();
        cityNames = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            cityList.add(new DualTextModel((String) map.get("id"), (String) map.get("name")));
            cityNames[i] = (String) map.get("name");
        }
    }

    /**
     * Replaces the placeholder with one model per server entry, parsed from "url" with its "fid"
     * as file id, then attaches a new adapter and shows the indicator. TourImageTask calls it only
     * for a non-empty list.
     */
    private void setupImages(List list) {
        images = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            Uri uri = Uri.parse(map.get("url").toString());
            ImageDataModel model = new ImageDataModel(true, uri);
            model.setFileId((String) map.get("fid"));
            images.add(model);
        }
        imageAdapter = new ImagePagerAdapter(this, images, false);
        pager.setAdapter(imageAdapter);
        indicator.setViewPager(pager);
        indicator.setVisibility(View.VISIBLE);
    }

    /**
     * Checks roads, tour kind, city and travel option in that order; the first that fails shows
     * its message and returns false, so only one message shows per attempt.
     */
    private boolean validateInput() {
        if (roadAdapter.getCheckedValues().size() == 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_op_empty_road),
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (!(sanSelected || singleSelected || vipSelected)) {
            Toast.makeText(this, getString(R.string.cat_role_list_op_empty_tour),
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (cityId == null || cityId.isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_dai_empty_city),
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (travelType == null || travelType == 0) {
            Toast.makeText(this, getString(R.string.caat_role_op_travel_hint),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Posts the form and, on a SUCCESS reply, shows return_msg and closes the screen; any other
     * reply shows err_code_desc.
     */
    class SubmitTask extends AsyncTask<Map, Map, Map> {

        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        LoadingDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(CatOPActivity.this);
            dialog.show();
        }

        @Override
        protected Map doInBackground(Map... params) {
            String url = Applications.buildUrl(
                    getString(R.string.url_register_skill_op));

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            // Runs on the worker thread and reads fields set on the UI thread; paths is filled by
            // the send click before execute.
            buildParams(map);

            // JSON and form converters are added so the reply can be read into a Map.
            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                // On a RestClientException the result stays null. The dialog is then closed, a
                // network message is shown and the form stays open.
                result = template.postForObject(url, map, Map.class);
            } catch (RestClientException ex) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map map) {
            dialog.dismiss();
            if (null != map) {
                // return_code is compared through toString, so it must be present in any non-null
                // reply.
                if (map.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(CatOPActivity.this,
                            (String) map.get("return_msg"), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {
                    Toast.makeText(CatOPActivity.this,
                            (String) map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(CatOPActivity.this, getString(R.string.confirm_network),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the stored entry for userId under a loading dialog and passes its "op" map to
     * fillForm.
     */
    class LoadSkillTask extends AsyncTask<Map, Map, Map> {

        LoadingDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(CatOPActivity.this);
            dialog.show();
        }

        @Override
        protected Map doInBackground(Map... params) {
            String url = Applications.buildUrl(
                    getString(R.string.url_get_skill_op));

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("uid", userId);

            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = template.postForObject(url, map, Map.class);
            } catch (RestClientException ex) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map map) {
            dialog.dismiss();
            if (null != map) {
                if (map.get("return_code").toString().equals("SUCCESS")) {
                    Map dataMap = (Map) map.get("op");
                    fillForm(dataMap);
                } else {
                    Toast.makeText(CatOPActivity.this,
                            (String) map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(CatOPActivity.this, getString(R.string.confirm_network),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads server images for userId without a loading dialog, calling prepareRequest first.
     */
    class TourImageTask extends AsyncTask<String, Map, Map> {

        @Override
        protected Map doInBackground(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(
                    getString(R.string.url_get_tour_image_view));

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("uid", userId);

            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = template.postForObject(url, map, Map.class);
            } catch (RestClientException ex) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map map) {
            if (null != map) {
                // A non-SUCCESS reply is dropped without a message and the placeholder stays.
                if (map.get("return_code").toString().equals("SUCCESS")) {
                    List list = (List) map.get("data");
                    if (list.size() != 0) {
                        setupImages((List) map.get("data"));
                    }
                }
            } else {
                Toast.makeText(CatOPActivity.this, getString(R.string.confirm_network),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the city list; until it succeeds cityNames is null and tapping the city field does
     * nothing.
     */
    class CityListTask extends AsyncTask<String, Map, Map> {

        @Override
        protected Map doInBackground(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(
                    getString(R.string.url_get_china_city_data));

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);

            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = template.postForObject(url, map, Map.class);
            } catch (RestClientException ex) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map map) {
            if (null != map) {
                if (map.get("return_code").toString().equals("SUCCESS")) {
                    // Fills cityList and cityNames together so their indexes stay aligned.
                    setupCities((List) map.get("data"));
                } else {
                    Toast.makeText(CatOPActivity.this,
                            map.get("err_code_desc").toString(),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(CatOPActivity.this, getString(R.string.confirm_network),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the road list and replaces the empty adapter that onCreate set.
     */
    class RoadListTask extends AsyncTask<String, Map, Map> {

        @Override
        protected Map doInBackground(String... params) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(
                    getString(R.string.url_get_road_data));

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);

            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = template.postForObject(url, map, Map.class);
            } catch (RestClientException ex) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map map) {
            if (null != map) {
                // A non-SUCCESS reply is dropped without a message, leaving the grid empty.
                if (map.get("return_code").toString().equals("SUCCESS")) {
                    setupRoads((List) map.get("data"));
                    roadAdapter = new MultiCheckAdapter(CatOPActivity.this, roadList, selected);
                    roadGrid.setAdapter(roadAdapter);
                    Applications.instance.setGridViewHeight(roadGrid, roadList.size());
                }
            } else {
                Toast.makeText(CatOPActivity.this, getString(R.string.confirm_network),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles two results: resultCode 1000 carries the "imgs" and "ids" lists from the image
     * screen, whatever the request code, and request 100 carries the travel option from
     * CitySortActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1000 && data != null) {
            ArrayList<String> list = data.getStringArrayListExtra("imgs");
            ArrayList<String> fids = data.getStringArrayListExtra("ids");
            if (list != null && list.size() != 0) {
                // The url and file id at the same index form one model, so "imgs" and "ids" are
                // read as parallel lists.
                images = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    Uri uri = Uri.parse(list.get(i));
                    ImageDataModel model = new ImageDataModel(true, uri);
                    model.setFileId(fids.get(i));
                    images.add(model);
                }
                imageAdapter = new ImagePagerAdapter(this, images, false);
                pager.setAdapter(imageAdapter);
                indicator.setViewPager(pager);
                indicator.setVisibility(View.VISIBLE);
            } else if(list.size() == 0){
                images = new ArrayList<>();
                images.add(new ImageDataModel(false, R.mipmap.business_title));
                imageAdapter = new ImagePagerAdapter(this, images, false);
                pager.setAdapter(imageAdapter);
                indicator.setViewPager(pager);
                indicator.setVisibility(View.GONE);
            }
        } else if (requestCode == 100 && data != null) {
            CitySortModel model = (CitySortModel) data.getSerializableExtra("model");
            if (model != null) {
                // The picked model's id becomes travelType and its name is shown.
                travelType = model.getId();
                travelText.setText(model.getName());
            }
        }
    }

    /**
     * Keeps each tour flag in step with its box and shows the label white when checked and black
     * when not; fillForm's setChecked calls also arrive here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cat_role_op_tour_san:
                if (isChecked) {
                    sanSelected = true;
                    sanCheck.setTextColor(getResources().getColor(R.color.white));
                } else {
                    sanSelected = false;
                    sanCheck.setTextColor(getResources().getColor(R.color.black));
                }
                break;
            case R.id.cat_role_op_tour_single:
                if (isChecked) {
                    singleSelected = true;
                    singleCheck.setTextColor(Color.WHITE);
                } else {
                    singleSelected = false;
                    singleCheck.setTextColor(Color.BLACK);
                }
                break;
            case R.id.cat_role_op_tour_vip:
                if (isChecked) {
                    vipSelected = true;
                    vipCheck.setTextColor(Color.WHITE);
                } else {
                    vipSelected = false;
                    vipCheck.setTextColor(Color.BLACK);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view, so only views given this activity as listener
        // reach each case.
        switch (v.getId()) {
            case R.id.cat_list_op_back:
                // Temp images are removed before leaving, as in onKeyDown.
                ImageUtils.deleteTempDir();
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.cat_role_op_city_inp:
                if (cityNames != null && cityNames.length > 0) {
                    // The picker opens with the shown city preselected, or the first city when the
                    // field is empty.
                    String provinceName = cityText.getText().toString() == null || cityText.getText().toString().isEmpty() ?
                            cityNames[0] : cityText.getText().toString();
                    ListPickerDialog dialog = new ListPickerDialog(CatOPActivity.this, cityNames, provinceName, new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String name, int id) {
                            dialog.dismiss();
                            cityText.setText(name);
                            // id is the index into cityNames, which matches cityList.
                            cityId = cityList.get(id).getKey();
                        }
                    }, getString(R.string.select_dlg_city));
                    dialog.show();
                }
                break;
            case R.id.cat_list_op_travel_txt:
                // The travel screen needs a chosen city; it receives the city id and cat 1 and
                // answers under request code 100.
                if (cityId != null && !cityId.isEmpty()) {
                    Intent intent = new Intent(this, CitySortActivity.class);
                    intent.putExtra("city_id", cityId);
                    intent.putExtra("cat", 1);
                    startActivityForResult(intent, 100);
                } else {
                    Toast.makeText(CatOPActivity.this,
                            this.getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.cat_role_op_business_left_btn:
                // Left and right wrap around: with 3 images, left from page 0 goes to page 2 and
                // right from page 2 goes to page 0; with one page neither moves.
                if (images.size() <= 1) {
                    return;
                }
                if (pager.getCurrentItem() == 0) {
                    pager.setCurrentItem((images.size() - 1), true);
                } else {
                    pager.setCurrentItem((pager.getCurrentItem() - 1), true);
                }
                break;
            case R.id.cat_role_op_business_right_btn:
                if (images.size() <= 1) {
                    return;
                }
                if (pager.getCurrentItem() == (images.size() - 1)) {
                    pager.setCurrentItem(0, true);
                } else {
                    pager.setCurrentItem((pager.getCurrentItem() + 1), true);
                }
                break;
            case R.id.cat_list_op_send_btn:
                if (validateInput()) {
                    //set up processed image path
                    paths.clear();
                    // File ids are taken from every image only when the first one reports success;
                    // otherwise none are sent.
                    if (images.size() > 0 && images.get(0).isSuccess()) {
                        for (int i = 0; i < images.size(); i++) {
                            paths.add(images.get(i).getFileId());
                        }
                    }
                    // clear temp dir
                    ImageUtils.deleteTempDir();
                    // A missing network only shows a message and keeps the screen open.
                    if (Applications.isNetworkAvailable(CatOPActivity.this)) {
                        new SubmitTask().execute(new Map[]{});
                    } else {
                        Toast.makeText(CatOPActivity.this, getString(R.string.confirm_network),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Sets up the window and title, then, only when the network is up, reads the extras, binds the
     * widgets and starts the load tasks; the back button and view lock are set in either case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_cat_op);

        //title background
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.cat_op_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        paths = new ArrayList<String>();

        // The "view" extra opens the form read-only and also switches userId to the "uid" extra.
        boolean viewOnly = getIntent().getBooleanExtra("view", false);

        // When offline, the form widgets, adapters and tasks are left unset and only the back
        // button works.
        if (!Applications.isNetworkAvailable(CatOPActivity.this)) {
            Toast.makeText(CatOPActivity.this, getString(R.string.confirm_network),
                    Toast.LENGTH_LONG).show();
        } else {
            state = getIntent().getIntExtra("state", 0);
            // In view mode the "uid" extra replaces the id taken from preferences, and
            // LoadSkillTask sends it as "uid".
            userId = viewOnly ? getIntent().getStringExtra("uid")
                    : (String) Applications.preferenceStore.get("uid");

            //roads
            roadList = new ArrayList<>();
            roadGrid = (GridView) this.findViewById(R.id.cat_list_op_road_grid);
            // An empty adapter is set first so roadAdapter exists before the road list arrives.
            roadAdapter = new MultiCheckAdapter(this, new ArrayList<TokenInfo>(), selected);
            roadGrid.setAdapter(roadAdapter);
            new RoadListTask().execute(new String[]{});

            //default is san
            sanSelected = true;

            //city
            cityText = (TextView) this.findViewById(R.id.cat_role_op_city_inp);
            cityText.setOnClickListener(this);

            //travel type
            travelText = (TextView) this.findViewById(R.id.cat_list_op_travel_txt);
            travelText.setOnClickListener(this);

            //city list
            new CityListTask().execute(new String[]{});

            sanCheck = (CheckBox) this.findViewById(R.id.cat_role_op_tour_san);
            sanCheck.setOnCheckedChangeListener(this);
            singleCheck = (CheckBox) this.findViewById(R.id.cat_role_op_tour_single);
            singleCheck.setOnCheckedChangeListener(this);
            vipCheck = (CheckBox) this.findViewById(R.id.cat_role_op_tour_vip);
            vipCheck.setOnCheckedChangeListener(this);

            // Starts with the placeholder page and a hidden indicator until real images arrive.
            images = new ArrayList<>();
            images.add(new ImageDataModel(false, R.mipmap.business_title));
            imageAdapter = new ImagePagerAdapter(this, images, false);
            pager = (ViewPager) this.findViewById(R.id.cat_role_op_business_pager);
            pager.setAdapter(imageAdapter);
            indicator = (CircleIndicator) this.findViewById(R.id.cat_role_op_business_indicator);
            indicator.setViewPager(pager);
            indicator.setVisibility(View.GONE);

            // A positive state means an entry exists, so its values are loaded into the form.
            if (state > 0) {
                //load skill info
                if (Applications.isNetworkAvailable(CatOPActivity.this)) {
                    new LoadSkillTask().execute(new Map[]{});
                } else {
                    Toast.makeText(CatOPActivity.this, getString(R.string.confirm_network),
                            Toast.LENGTH_LONG).show();
                }
            }

            //set up tour images from server
            new TourImageTask().execute(new String[]{});

            ((Button) this.findViewById(R.id.cat_role_op_business_left_btn)).setOnClickListener(this);
            ((Button) this.findViewById(R.id.cat_role_op_business_right_btn)).setOnClickListener(this);

            sendButton = (Button) this.findViewById(R.id.cat_list_op_send_btn);
            sendButton.setOnClickListener(this);
        }

        ((ImageView) this.findViewById(R.id.cat_list_op_back)).setOnClickListener(this);

        // View mode passes the parent layout to ImageUtils.disableChildren, disables the current
        // image and hides send; the null checks cover the offline path, where neither was created.
        if (viewOnly) {
            //make all controls locked
            LinearLayout layout = (LinearLayout) findViewById(R.id.cat_op_parent_lay);
            ImageUtils.disableChildren(layout);
            if (imageAdapter != null) imageAdapter.getCurrentImage().setEnabled(false);
            if (sendButton != null) sendButton.setVisibility(View.GONE);
        }

    }

    /**
     * Back or Enter removes temp images and closes the screen with the slide animation; false is
     * returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER) {
            ImageUtils.deleteTempDir();
            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        return false;
    }
}
