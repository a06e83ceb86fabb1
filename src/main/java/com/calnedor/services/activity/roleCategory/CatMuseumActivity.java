/*
 * Edits or views one user's museum record as a form. The form has a two-option nature radio group,
 * a checkable region grid, a month, a group, a recommendation text and a paged set of images.
 * onCreate starts ListTask for the region choices and GroupTask for the group choices, and starts
 * DetailTask to prefill the form when the "state" extra is positive. The send button runs
 * validateInput, collects file ids from the images and runs SubmitTask, which posts the fields
 * that buildParams reads from the activity's shared fields and adapters. Each task turns any
 * RestClientException into a null result, and the UI then does nothing. Leaving the screen by back
 * button or key deletes the temporary image directory first.
 */
package com.calnedor.services.activity.roleCategory;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.calnedor.services.model.IdNamePair;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.utils.CameraActivity;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelMonthPickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * onCreate registers this instance as the click listener for the back image, the pager buttons,
 * the date and group text views and the send button, and as the change listener for the nature
 * radio group.
 */
public class CatMuseumActivity extends CameraActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Shows the images list; the left and right buttons step through it and wrap around at both
     * ends.
     */
    private ViewPager leaderPager;
    private CircleIndicator circleIndicator;
    private Button leftButton;
    private Button rightButton;

    /**
     * Replaced with a new adapter each time the images list is rebuilt: in onCreate, fillDetail
     * and onActivityResult.
     */
    private ImagePagerAdapter leaderAdapter;

    private GridView regionGrid;
    /**
     * Starts as an empty adapter in onCreate and is replaced once regions load, so validateInput
     * and buildParams can call getCheckedValues at any time.
     */
    private MultiCheckAdapter regionAdapter;

    private TextView dateText;
    private TextView groupText;
    private EditText recommendText;
    private RadioGroup natureGroup;
    private Button sendButton;

    /**
     * Starts as one placeholder image; the send handler collects file ids only when the first
     * element reports isSuccess.
     */
    private List<ImageDataModel> images;
    /**
     * Stays null until ListTask succeeds, and fillDetail skips marking regions while it is null.
     */
    private List<TokenInfo> regions;
    private List<IdNamePair> groups;
    /**
     * Kept parallel to groups: index i of both comes from the same server entry, so a picker
     * position maps back through groups.get(position).
     */
    private String[] groupNames;

    /**
     * Used only by DetailTask; it holds the "uid" extra in view mode and the stored preference
     * otherwise. buildParams reads the stored preference directly instead.
     */
    private String uid;
    /**
     * Epoch milliseconds as a decimal string, set by fillDetail or the month picker; a null or
     * empty value fails validateInput.
     */
    private String editTime;
    /**
     * 0 means no choice, 1 means the china radio and 2 means the west radio; onCreate sets 1
     * whenever the network is available.
     */
    private int natureType;
    private List<String> fileIds;
    /**
     * 0 means no group chosen, and validateInput rejects it.
     */
    private int groupId;
    /**
     * Read from the "state" extra, default 0; a positive value makes onCreate load the saved
     * record.
     */
    private int state;
    /**
     * Comes from the "view" extra. It is passed to both adapters and, in onCreate, disables the
     * form.
     */
    private boolean readOnly;

    /**
     * Loads the selectable regions in the background and fills the region grid on the UI thread;
     * no progress dialog is shown.
     */
    class ListTask extends AsyncTask<String, Integer, Map> {

        @Override
        protected Map doInBackground(String... strings) {

            return requestList(strings);
        }

        @Override
        protected void onPostExecute(Map aMap) {

            onListLoaded(aMap);
        }

        /**
         * Posts the common parameters plus the stored uid; the varargs are not read. A failed
         * request returns null, so onListLoaded stays silent.
         */
        protected Map requestList(String... params) {

            Map map = null;

            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(getString(R.string.url_get_museum_list), new String[0]);

            Map paramsMap = new HashMap();
            Applications.instance.addCommonParams(paramsMap);
            paramsMap.put("uid", Applications.preferenceStore.get("uid"));

            // Create a new RestTemplate instance
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // Set the message body converter to use Jackson
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                // Make the network request
                map = restTemplate.postForObject(url, paramsMap, Map.class);
            } catch (RestClientException ex) {
                map = null;
            }
            return map;
        }

        /**
         * On "SUCCESS", replaces regions with fresh unchecked tokens and a new adapter; any other
         * code shows err_code_desc. A null map does nothing.
         */
        protected void onListLoaded(Map aMap) {

            if (aMap != null) {

                String result = aMap.get("return_code").toString();
                if (result.equals("SUCCESS")) {

                    loadRegions((List) aMap.get("data"));

                    regionAdapter = new MultiCheckAdapter(CatMuseumActivity.this, regions, readOnly);
                    regionGrid.setAdapter(regionAdapter);

                    // Passes the region count so the grid height can be set from it.
                    Applications.instance.setGridViewHeight(regionGrid, regions.size());
                } else {

                    Toast.makeText(CatMuseumActivity.this, aMap.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads the group list for the group picker; unlike ListTask, the request carries only the
     * common parameters.
     */
    class GroupTask extends AsyncTask<String, Integer, Map> {

        @Override
        protected Map doInBackground(String... strings) {

            return requestGroups(strings);
        }

        @Override
        protected void onPostExecute(Map aMap) {

            onGroupsLoaded(aMap);
        }

        protected Map requestGroups(String... params) {

            Map map = null;

            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(getString(R.string.url_get_total_belong_group), new String[0]);

            Map paramsMap = new HashMap();
            Applications.instance.addCommonParams(paramsMap);

            // Create a new RestTemplate instance
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // Set the message body converter to use Jackson
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                // Make the network request
                map = restTemplate.postForObject(url, paramsMap, Map.class);
            } catch (RestClientException ex) {
                map = null;
            }
            return map;
        }

        /**
         * On "SUCCESS", fills groups and groupNames; until then, tapping the group field shows the
         * error_data toast.
         */
        protected void onGroupsLoaded(Map aMap) {

            if (aMap != null) {

                String result = aMap.get("return_code").toString();
                if (result.equals("SUCCESS")) {

                    loadGroups((List) aMap.get("data"));
                } else {

                    Toast.makeText(CatMuseumActivity.this, aMap.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads the saved record for uid and prefills the form; a LoadingDialog covers the screen
     * while it runs.
     */
    class DetailTask extends AsyncTask<Map, Integer, Map> {

        LoadingDialog progress;

        @Override
        protected Map doInBackground(Map... params) {

            return requestDetail(params);
        }

        @Override
        protected void onPostExecute(Map aMap) {

            onDetailLoaded(aMap);
        }

        @Override
        protected void onPreExecute() {

            progress = new LoadingDialog(CatMuseumActivity.this);
            progress.show();
        }

        /**
         * Sends the uid field, which depends on view mode, rather than always the stored
         * preference.
         */
        protected Map requestDetail(Map... params) {

            Map map = null;

            String url = Applications.buildUrl(getString(R.string.url_get_skill_museum), new String[0]);

            Map paramsMap = new HashMap();
            Applications.instance.addCommonParams(paramsMap);
            paramsMap.put("uid", uid);

            // Create a new RestTemplate instance
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // Set the message body converter to use Jackson
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                // Make the network request
                map = restTemplate.postForObject(url, paramsMap, Map.class);
            } catch (RestClientException ex) {
                map = null;
            }
            return map;
        }

        protected void onDetailLoaded(Map aMap) {

            // Dismisses the dialog before any check, so it closes on null or failed results too.
            progress.dismiss();

            if (aMap != null) {

                String result = aMap.get("return_code").toString();
                if (result.equals("SUCCESS")) {

                    // The record sits under "info", not "data" as in the list responses.
                    fillDetail((Map) aMap.get("info"));
                } else {

                    Toast.makeText(CatMuseumActivity.this, (String) aMap.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts the form; a LoadingDialog is shown from onPreExecute until onSubmitted.
     */
    class SubmitTask extends AsyncTask<Map, Integer, Map> {

        LoadingDialog progress;

        @Override
        protected Map doInBackground(Map... params) {

            return postSubmit(params);
        }

        @Override
        protected void onPostExecute(Map aMap) {

            onSubmitted(aMap);
        }

        @Override
        protected void onPreExecute() {

            progress = new LoadingDialog(CatMuseumActivity.this);
            progress.show();
        }

        /**
         * The form fields are read by buildParams inside doInBackground, so they reflect the
         * values at the moment the task runs.
         */
        protected Map postSubmit(Map... params) {

            String url = Applications.buildUrl(getString(R.string.url_register_skill_museum), new String[0]);

            Map map = null;

            Map paramsMap = new HashMap();
            Applications.instance.addCommonParams(paramsMap);
            buildParams(paramsMap);

            // Create a new RestTemplate instance
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // Set the message body converter to use Jackson
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                // Make the network request
                map = restTemplate.postForObject(url, paramsMap, Map.class);
            } catch (RestClientException ex) {
                map = null;
            }
            return map;
        }

        protected void onSubmitted(Map aMap) {

            progress.dismiss();

            if (aMap != null) {

                String result = aMap.get("return_code").toString();
                // On success, shows return_msg and closes the screen with the right-slide
                // animation; on failure the form stays open for another try.
                if (result.equals("SUCCESS")) {

                    Toast.makeText(CatMuseumActivity.this, (String) aMap.get("return_msg"), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {

                    Toast.makeText(CatMuseumActivity.this, (String) aMap.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Each entry's "oid" and "oname" become one IdNamePair. For example,
     * [{oid:4,oname:"A"},{oid:9,oname:"B"}] gives groupNames ["A","B"], and picking position 1
     * sets groupId to 9.
     */
    private void loadGroups(List aList) {

        groups = new ArrayList<IdNamePair>();
        groupNames = new String[aList.size()];
        for (int i = 0; i < aList.size(); i++) {

            Map aMap = (Map) aList.get(i);

            groups.add(new IdNamePair((Integer) aMap.get("oid"), (String) aMap.get("oname")));

            groupNames[i] = (String) aMap.get("oname");
        }
    }

    /**
     * Copies the record keys into the form: "nt" sets the nature radio, "org" and "orgN" the
     * group, "ed" the month, "rf" the recommendation, "cats" the checked regions and "files" the
     * images.
     */
    private void fillDetail(Map aMap) {

        natureType = (int) aMap.get("nt");
        // Checking a radio fires onCheckedChanged, which sets natureType again and recolours the
        // buttons; values other than 1 or 2 leave the radio group as it was.
        if (natureType == 1) {

            natureGroup.check(R.id.cat_museum_nature_china_radio);
        } else if (natureType == 2) {

            natureGroup.check(R.id.cat_museum_nature_west_radio);
        }

        // Only the id is kept for submission; the name is shown as given by the server.
        groupId = (int) aMap.get("org");
        groupText.setText((String) aMap.get("orgN"));

        if (aMap.get("ed") != null) {

            // The value is epoch milliseconds, shown as a four-digit year, " - ", then a two-digit
            // month, which is the same pattern the date picker parses back.
            long time = (long) aMap.get("ed");


            DateFormat df = new SimpleDateFormat("yyyy - MM");
            dateText.setText(df.format(time));

            // Stored in the same millisecond-string form that the month picker writes, so
            // validation and buildParams treat both sources alike.
            editTime = String.valueOf(time);
        }

        recommendText.setText((String) aMap.get("rf"));

        // "cats" holds region tokens joined by "-", and "--" means none. For example, "3-7" marks
        // the regions whose id is "3" or "7". Only regions that ListTask has already loaded can
        // be marked.
        String cats = (String) aMap.get("cats");
        if (!cats.equals("--") && regions != null) {

            // The dash is escaped because split takes a regular expression; for "3-7" this gives
            // ["3","7"].
            String[] ids = cats.split("\\-");
            for (int i = 0; i < ids.length; i++) {

                for (int j = 0; j < regions.size(); j++) {

                    if (ids[i].equals(regions.get(j).getId())) {

                        regions.get(j).setChecked(true);
                    }
                }
            }

            // A new adapter is built so the grid shows the new checked flags.
            regionAdapter = new MultiCheckAdapter(CatMuseumActivity.this, regions, readOnly);
            regionGrid.setAdapter(regionAdapter);
            Applications.instance.setGridViewHeight(regionGrid, regions.size());
        }

        // Each file entry has a "url" and a "fid". A non-empty list replaces the placeholder and
        // shows the page indicator; an empty list keeps the current images.
        if (aMap.get("files") != null) {

            List aList = (List) aMap.get("files");
            if (aList.size() > 0) {

                images = new ArrayList<ImageDataModel>();
                for (int i = 0; i < aList.size(); i++) {

                    Map bMap = (Map) aList.get(i);
                    Uri imageSource = Uri.parse((String) bMap.get("url"));
                    ImageDataModel model = new ImageDataModel(true, imageSource);
                    model.setFileId((String) bMap.get("fid"));
                    images.add(model);
                }

                leaderAdapter = new ImagePagerAdapter(this, images, readOnly);
                leaderPager.setAdapter(leaderAdapter);
                circleIndicator.setVisibility(View.VISIBLE);
                circleIndicator.setViewPager(leaderPager);
            }
        }
    }

    /**
     * Adds the form fields to the given map and returns that same map; postSubmit ignores the
     * return value. Checked regions are joined with "-": ["3","7"] gives "3-7", one region gives
     * "3", and none gives "".
     */
    private Map buildParams(Map aMap) {

        aMap.put("uid", Applications.preferenceStore.get("uid"));

        StringBuffer region = new StringBuffer();

        List<String> checkedRegions = regionAdapter.getCheckedValues();
        for (int i = 0; i < checkedRegions.size(); i++) {

            region.append(checkedRegions.get(i));
            if (i != checkedRegions.size() - 1) {

                region.append("-");
            }
        }

        aMap.put("cats", region.toString());
        // natureType and groupId are put as Integers, while editTime goes in as the string of
        // milliseconds.
        aMap.put("nt", natureType);

        aMap.put("org", groupId);
        aMap.put("edt", editTime);
        aMap.put("ref", recommendText.getText().toString());

        // The "files" key is added only when the send handler collected at least one id.
        if (fileIds.size() > 0) {

            aMap.put("files", fileIds);
        }

        return aMap;
    }

    /**
     * Converts "sid" with String.valueOf, so a numeric id 3 becomes "3" and can equal the tokens
     * split from "cats" in fillDetail.
     */
    private void loadRegions(List aList) {

        regions = new ArrayList<TokenInfo>();
        for (int i = 0; i < aList.size(); i++) {

            Map aMap = (Map) aList.get(i);
            TokenInfo token = new TokenInfo(String.valueOf(aMap.get("sid")), (String) aMap.get("sname"), false);
            regions.add(token);
        }
    }

    /**
     * Checks nature, regions, month and group in that order; only the first failure shows a toast,
     * and true is returned only when all four pass.
     */
    private boolean validateInput() {

        boolean result = false;

        if (natureType == 0) {

            Toast.makeText(CatMuseumActivity.this, getString(R.string.cat_role_list_jiang_empty_guo), Toast.LENGTH_LONG).show();
        } else if (regionAdapter.getCheckedValues().size() == 0) {

            Toast.makeText(CatMuseumActivity.this, getString(R.string.cat_role_list_jiang_empty_jiang), Toast.LENGTH_LONG).show();
        } else if (editTime == null || editTime.isEmpty()) {

            Toast.makeText(CatMuseumActivity.this, getString(R.string.cat_role_list_jiang_empty_time), Toast.LENGTH_LONG).show();
        } else if (groupId == 0) {

            Toast.makeText(CatMuseumActivity.this, getString(R.string.cat_role_list_oversea_empty_group), Toast.LENGTH_LONG).show();
        } else {

            result = true;
        }

        return result;
    }

    /**
     * Request code 1000 returns "imgs" URI strings and "ids" file ids, paired by index. A
     * non-empty list replaces the images; an empty list resets to the tour_title placeholder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1000) {

            if (data != null) {

                ArrayList<String> tempList = data.getStringArrayListExtra("imgs");
                ArrayList<String> fileList = data.getStringArrayListExtra("ids");
                if (tempList != null && tempList.size() != 0) {

                    images = new ArrayList<ImageDataModel>();
                    for (int i = 0; i < tempList.size(); i++) {

                        Uri imageSource = Uri.parse(tempList.get(i));
                        ImageDataModel model = new ImageDataModel(true, imageSource);
                        model.setFileId(fileList.get(i));
                        images.add(model);
                    }

                    // The indicator is made visible only once real images are present.
                    leaderAdapter = new ImagePagerAdapter(this, images, readOnly);
                    leaderPager.setAdapter(leaderAdapter);
                    circleIndicator.setVisibility(View.VISIBLE);
                    circleIndicator.setViewPager(leaderPager);
                } else if (tempList.size() == 0) {

                    images = new ArrayList<ImageDataModel>();
                    images.add(new ImageDataModel(false, R.mipmap.tour_title));

                    leaderAdapter = new ImagePagerAdapter(this, images, readOnly);
                    leaderPager.setAdapter(leaderAdapter);
                    // The indicator is rebound to the pager before it is hidden, so it follows the
                    // new one-item adapter.
                    circleIndicator.setViewPager(leaderPager);
                    circleIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The two branches colour child 0 and child 1 in opposite ways: white marks the selected
     * option and black the other. They also set natureType to 1 or 2.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (group == natureGroup) {

            switch (checkedId) {

                case R.id.cat_museum_nature_china_radio:

                    ((RadioButton) natureGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) natureGroup.getChildAt(1)).setTextColor(Color.BLACK);

                    natureType = 1;

                    break;

                case R.id.cat_museum_nature_west_radio:

                    ((RadioButton) natureGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) natureGroup.getChildAt(1)).setTextColor(Color.WHITE);

                    natureType = 2;

                    break;
            }
        }
    }

    /**
     * Handles all clickable views registered in onCreate, dispatching on view id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Deletes the temporary image directory before closing, as onKeyDown does.
            case R.id.cat_museum_back:

                ImageUtils.deleteTempDir();

                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

                break;

            // Seeds the month picker from the shown text; if the text is empty or does not match
            // "yyyy - MM", the picker opens at the current time.
            case R.id.cat_museum_date_txt: {

                Calendar now = Calendar.getInstance();

                final DateFormat df = new SimpleDateFormat("yyyy - MM");

                if (dateText.getText().toString() != null && !dateText.getText().toString().isEmpty()) {

                    try {
                        now.setTime(df.parse(dateText.getText().toString()));
                    } catch (ParseException e) {

                    }
                }

                WheelMonthPickerDialog picker = new WheelMonthPickerDialog(this, now, false, new WheelMonthPickerDialog.OnMonthPickedListener() {

                    @Override
                    public void onCancel(Dialog dialog) {

                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar date) {

                        dialog.dismiss();

                        // An invalid month shows the error toast and leaves both dateText and
                        // editTime unchanged.
                        if (Applications.instance.isInvalidMonth(date)) {

                            Toast.makeText(CatMuseumActivity.this, getString(R.string.skill_month_select_error), Toast.LENGTH_LONG).show();
                        } else {

                            dateText.setText(df.format(date.getTime()));

                            editTime = String.valueOf(date.getTimeInMillis());
                        }
                    }
                }, getString(R.string.select_dlg_date));
                picker.show();

                break;
            }

            // Needs GroupTask to have succeeded. The picker preselects the shown group name, or
            // the first name when nothing is shown yet.
            case R.id.cat_museum_group_txt:

                if (groupNames == null || groupNames.length == 0) {

                    Toast.makeText(CatMuseumActivity.this, getString(R.string.error_data), Toast.LENGTH_LONG).show();
                } else {

                    String group = null;
                    if (groupText.getText().toString() != null && !groupText.getText().toString().isEmpty()) {

                        group = groupText.getText().toString();
                    } else {

                        group = groupNames[0];
                    }

                    ListPickerDialog pickerDlg = new ListPickerDialog(CatMuseumActivity.this, groupNames, group, new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {

                            dialog.dismiss();

                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String aValue, int position) {

                            dialog.dismiss();

                            groupText.setText(aValue);

                            // The position indexes groups because groupNames was filled in the
                            // same order.
                            groupId = groups.get(position).getId();
                        }
                    }, getString(R.string.select_dlg_group));

                    pickerDlg.show();
                }

                break;

            // Steps back one page and wraps from the first page to the last; with 3 images, page 0
            // goes to page 2. With one image nothing happens.
            case R.id.cat_museum_leader_left_btn:

                if (images.size() > 1) {

                    if (leaderPager.getCurrentItem() == 0) {
                        leaderPager.setCurrentItem(images.size() - 1, true);
                    } else {

                        leaderPager.setCurrentItem(leaderPager.getCurrentItem() - 1, true);
                    }
                }

                break;

            // Steps forward one page and wraps from the last page to page 0; with 3 images, page 2
            // goes to page 0.
            case R.id.cat_museum_leader_right_btn:

                if (images.size() > 1) {

                    if (leaderPager.getCurrentItem() == images.size() - 1) {
                        leaderPager.setCurrentItem(0, true);
                    } else {

                        leaderPager.setCurrentItem(leaderPager.getCurrentItem() + 1, true);
                    }
                }

                break;

            case R.id.cat_museum_send_btn:

                if (validateInput()) {

                    // rebuilt on every send so a retry does not submit the same files twice
                    fileIds.clear();

                    if (images.size() > 0) {

                        // File ids are taken only when the first image reports isSuccess; then
                        // every image's id is added.
                        if (images.get(0).isSuccess()) {

                            for (int i = 0; i < images.size(); i++) {

                                fileIds.add(images.get(i).getFileId());
                            }
                        }
                    }

                    // The temporary directory is deleted before the network check, so it is
                    // removed even when the submit is not started.
                    ImageUtils.deleteTempDir();

                    if (Applications.isNetworkAvailable(CatMuseumActivity.this)) {

                        new SubmitTask().execute();
                    } else {

                        Toast.makeText(CatMuseumActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                    }
                }

                break;
        }
    }

    /**
     * When offline, only the back button is found and wired; the other views stay unbound and no
     * task is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Applications.instance.addActivity(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_cat_museum);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.cat_museum_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        // Read before the network check, so view mode still disables the layout when offline.
        readOnly = getIntent().getBooleanExtra("view", false);

        fileIds = new ArrayList<String>();

        if (!Applications.isNetworkAvailable(CatMuseumActivity.this)) {

            Toast.makeText(CatMuseumActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {

            natureType = 1;

            // A positive state makes the DetailTask below prefill the form.
            state = getIntent().getIntExtra("state", 0);

            uid = readOnly ? getIntent().getStringExtra("uid") : (String) Applications.preferenceStore.get("uid");

            // Starts with the intro_title placeholder and a hidden indicator until real images
            // arrive.
            images = new ArrayList<ImageDataModel>();
            images.add(new ImageDataModel(false, R.mipmap.intro_title));

            leaderPager = (ViewPager) findViewById(R.id.cat_museum_leader_pager);
            circleIndicator = (CircleIndicator) findViewById(R.id.cat_museum_circle_indicator);
            circleIndicator.setVisibility(View.GONE);
            leaderAdapter = new ImagePagerAdapter(this, images, readOnly);
            leaderPager.setAdapter(leaderAdapter);
            circleIndicator.setViewPager(leaderPager);

            leftButton = (Button) findViewById(R.id.cat_museum_leader_left_btn);
            leftButton.setOnClickListener(this);
            rightButton = (Button) findViewById(R.id.cat_museum_leader_right_btn);
            rightButton.setOnClickListener(this);

            regionGrid = (GridView) findViewById(R.id.cat_museum_region_grid);
            regionAdapter = new MultiCheckAdapter(CatMuseumActivity.this, new ArrayList<TokenInfo>(), readOnly);
            regionGrid.setAdapter(regionAdapter);
            // ListTask and GroupTask both start here, and each fills its part of the form when it
            // returns.
            new ListTask().execute();

            dateText = (TextView) findViewById(R.id.cat_museum_date_txt);
            dateText.setOnClickListener(this);
            groupText = (TextView) findViewById(R.id.cat_museum_group_txt);
            groupText.setOnClickListener(this);
            new GroupTask().execute();
            recommendText = (EditText) findViewById(R.id.cat_museum_recommend_txt);

            natureGroup = (RadioGroup) findViewById(R.id.cat_museum_nature_radio_group);
            natureGroup.setOnCheckedChangeListener(this);

            // Regions are marked by fillDetail only if ListTask's result has already arrived;
            // ListTask is started earlier above.
            if (state > 0) {

                new DetailTask().execute();
            }

            sendButton = (Button) findViewById(R.id.cat_museum_send_btn);
            sendButton.setOnClickListener(this);
        }

        ImageView backBtn = (ImageView) findViewById(R.id.cat_museum_back);
        backBtn.setOnClickListener(this);

        // Disables every child of the parent layout, then re-enables the pager buttons so images
        // can still be browsed, and hides send. leftButton is null when offline, because those
        // views were never found.
        if (readOnly) {

            ImageUtils.disableChildren((LinearLayout) findViewById(R.id.museum_parent));
            uid = getIntent().getStringExtra("uid");

            if (leftButton != null) {

                leftButton.setEnabled(true);
                rightButton.setEnabled(true);
                sendButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enter and back both delete the temporary directory and close the screen; false is returned
     * for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {

            ImageUtils.deleteTempDir();

            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }

        return false;
    }

    /**
     * Hides the soft keyboard for whichever view holds focus, so it does not stay open after the
     * screen is paused.
     */
    @Override
    protected void onPause() {

        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
