/*
 * Runs a form screen that collects a passport photo, a residence photo, a yes/no leader choice
 * with an image pager, a start month, a group, a country and city chosen from server lists, and a
 * recommendation text, then posts them to the server. onCreate wires the views, starts background
 * loads of the country and group lists, and, when the "state" extra is positive, fetches an
 * existing record that bindDetail copies into the fields. Tapping a photo slot stores the slot in
 * photoTarget and opens a chooser. onSelected then starts the camera or a picker, onActivityResult
 * compresses and uploads the image, and onUploaded stores the returned file id for that same slot.
 * The send button runs validateForm, gathers file ids into fileIds and starts SubmitCityTask,
 * which posts the fields through fillParams. photoTarget, the id fields and the passState and
 * residenceState flags are shared by these asynchronous callbacks, so the slot and flags must
 * still be current when each result arrives.
 */
package com.calnedor.services.activity.roleCategory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ImagePagerAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.IdNamePair;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.utils.CameraActivity;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelMonthPickerDialog;
import com.calnedor.services.utils.upload.ProgressUploadTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The activity acts as its own click, long-click, radio-change, upload-result and choice listener,
 * so all of these callbacks read and write the same fields declared below.
 */
public class CatCityActivity extends CameraActivity implements View.OnClickListener, View.OnLongClickListener, RadioGroup.OnCheckedChangeListener, ProgressUploadTask.UploadResultListener, SingleChoiceDialog.ChoiceListener {

    private ImageView pasportImage;
    private ImageView liveImage;
    private RadioGroup leaderGroup;
    private Button rightButton;
    private Button leftButton;
    private TextView dateText;
    /**
     * Holds the chosen month as epoch milliseconds in string form. It is set by the month picker
     * or by bindDetail, sent as "edt", and validateForm rejects the form while it is null or
     * empty.
     */
    private String dateValue;
    private TextView groupText;
    private TextView countryText;
    private TextView cityText;
    private EditText recommendInput;
    private Button sendButton;
    /**
     * Cleared whenever a different country is picked, because a city id from the earlier country's
     * list would no longer match the country shown.
     */
    private String cityId;
    private String countryId;
    /**
     * Zero means no group has been chosen, and validateForm blocks submission in that case.
     */
    private int groupId;
    /**
     * Set to 500 for the passport slot and 400 for the residence slot by a tap or long press.
     * onActivityResult, onUploaded and the delete result all read it later to decide which slot
     * they update.
     */
    private int photoTarget;
    private String userId;
    /**
     * Read from the "state" intent extra. A value above zero makes onCreate fetch the saved record
     * with FetchCityTask.
     */
    private int state;

    /**
     * 1 when the "have" radio button is checked and 0 for "no". It is sent to the server as "gc".
     */
    private int leaderState = 0;
    /**
     * Server file id of the uploaded passport photo. A long press offers deletion only while it is
     * non-empty, and submission appends it to fileIds.
     */
    private String passId;
    private String residenceId;

    private ViewPager leaderPager;
    private ImagePagerAdapter adapter;
    private CircleIndicator indicator;
    /**
     * Pager contents. It starts as a single placeholder model built with false and a drawable, and
     * it is replaced when real images arrive from request 1000 or from the fetched record.
     */
    private List<ImageDataModel> images;
    private List<IdNamePair> groups;
    private List<LabelValue> countries;
    private List<LabelValue> cities;
    /**
     * Each name array is filled in the same loop as its matching list, so picker index i maps to
     * list entry i when the selected id is looked up.
     */
    private String[] countryNames;
    private String[] cityNames;
    private String[] groupNames;
    /**
     * Created in onCreate and rebuilt from scratch on each submit, so ids from an earlier attempt
     * never pile up.
     */
    private List<String> fileIds;

    /**
     * Taken from the "view" intent extra. When true, onCreate disables the form's children and
     * hides the send button.
     */
    private boolean viewMode;
    /**
     * 1 once a passport photo is uploaded or reported by the server, and back to 0 after a
     * successful delete. validateForm requires both this flag and residenceState to be non-zero.
     */
    private int passState;
    private int residenceState;

    /**
     * Runs its POST on the calling thread. onClick calls it, so the click handler blocks until the
     * response arrives. The region id is sent as "level".
     */
    private void loadRegions(String regionId) {
        // 查询地区信息
        Applications.instance.prepareRequest();
        String url = Applications.buildUrl(getString(R.string.url_phone_region));
        Map params = new HashMap();
        Applications.instance.addCommonParams(params);
        params.put("level", regionId);

        ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
        RestTemplate client = new RestTemplate(requestFactory);
        // The Jackson converter lets the JSON reply be read into a plain Map. These converters are
        // added again in every request method below.
        client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        client.getMessageConverters().add(new FormHttpMessageConverter());

        // On a SUCCESS reply the city arrays are replaced. On any other code or a
        // RestClientException nothing changes, so the previously loaded city names stay in place.
        try {
            Map result = client.postForObject(url, params, Map.class);
            if (result.get("return_code").toString().equals("SUCCESS")) {
                parseCities((List<Map>)result.get("data"));
            }
        } catch (RestClientException e) {
        }
    }

    /**
     * Reads "cid" and "cname" from each entry. It fills the name array and the LabelValue list at
     * the same index so that a picker selection can be mapped back to the country id. The third
     * LabelValue argument is always empty here.
     */
    private void parseCountries(List<Map> maps) {
        countryNames = new String[maps.size()];
        countries = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++) {
            Map map = maps.get(i);
            countryNames[i] = map.get("cname").toString();
            countries.add(new LabelValue((String) map.get("cid"), (String) map.get("cname"), ""));
        }
    }

    /**
     * Same pattern as parseCountries, but it reads the keys "id", "name" and "code" and keeps the
     * code as the third LabelValue value.
     */
    private void parseCities(List<Map> maps) {
        cityNames = new String[maps.size()];
        cities = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++) {
            Map map = maps.get(i);
            cityNames[i] = map.get("name").toString();
            cities.add(new LabelValue((String) map.get("id"), (String) map.get("name"), (String) map.get("code")));
        }
    }

    /**
     * Casts "oid" to Integer and stores it with "oname" in an IdNamePair. groupNames gets the same
     * name at the same index, so the group picker's selected index points into groups.
     */
    private void parseGroups(List<Map> maps) {
        groups = new ArrayList<>();
        groupNames = new String[maps.size()];
        for (int i = 0; i < maps.size(); i++) {
            Map map = maps.get(i);
            groups.add(new IdNamePair((Integer) map.get("oid"), (String) map.get("oname")));
            groupNames[i] = (String) map.get("oname");
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with its own toast:
     * passport, residence, month, group, country, city. For example, with a passport uploaded but
     * no residence photo, it shows the residence message and returns false. The leader choice and
     * the recommendation text are not checked.
     */
    private boolean validateForm() {
        if (passState == 0) {
            Toast.makeText(CatCityActivity.this, getString(R.string.cat_role_list_city_empty_pasport), Toast.LENGTH_LONG).show();
            return false;
        } else if (residenceState == 0) {
            Toast.makeText(CatCityActivity.this, getString(R.string.cat_role_list_driver_empty_driver_live), Toast.LENGTH_LONG).show();
            return false;
        }

        if (dateValue == null || dateValue.isEmpty()) {
            Toast.makeText(CatCityActivity.this, getString(R.string.cat_role_total_start_hint), Toast.LENGTH_LONG).show();
            return false;
        } else if (groupId == 0) {
            Toast.makeText(CatCityActivity.this, getString(R.string.cat_role_list_city_empty_unit), Toast.LENGTH_LONG).show();
            return false;
        } else if (countryId == null || countryId.isEmpty()) {
            Toast.makeText(CatCityActivity.this, getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
            return false;
        } else if (cityId == null || cityId.isEmpty()) {
            Toast.makeText(CatCityActivity.this, getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onSelected(int idx, int tag) {
        // The index comes from the photo_way list that onClick passes to the dialog. Index 0
        // starts the camera with request code 100 and index 1 opens a content picker with request
        // code 200. onActivityResult routes on both codes.
        if (idx == 0) {
            startCapture(100);
        } else if (idx == 1) {
            Intent selectIntent = new Intent(Intent.ACTION_GET_CONTENT);
            selectIntent.setType("image/*");
            //让用户选择一个文件类型的数据
            startActivityForResult(selectIntent, 200);
        }
    }

    @Override
    public void onUploaded(String url, String id) {
        // Uses photoTarget to pick the slot. The file id and a state of 1 are recorded there so
        // validateForm passes for that photo, and Picasso loads the returned url into the matching
        // ImageView.
        switch (photoTarget) {
            case 400:
                residenceId = id;
                residenceState = 1;
                Picasso.with(this).load(url).into(liveImage);
                break;
            case 500:
                passId = id;
                passState = 1;
                Picasso.with(this).load(url).into(pasportImage);
                break;
        }
    }

    /**
     * Files larger than 10 * 1024 * 1024 = 10,485,760 bytes are rejected with a toast before any
     * network check. Otherwise, if the network is available, the image path is handed to
     * ProgressUploadTask.
     */
    private void uploadPhoto(Uri imageUri, int cameraType, int imageType) {
        File file = new File(imageUri.toString());
        if (file.length() > 10 * 1024 * 1024) {
            Toast.makeText(CatCityActivity.this, R.string.alert_photo_size_exceed, Toast.LENGTH_SHORT).show();
        } else {
            String path = imageUri.getPath();
            if (Applications.isNetworkAvailable(this)) {
                // The image type number comes from onActivityResult, which passes 3 for the
                // residence slot and 2 for the passport slot. onUploaded receives the result
                // because this activity is set as the listener.
                ProgressUploadTask uploadTask = new ProgressUploadTask(this, getString(R.string.url_add_city_leader_img), imageType);
                uploadTask.execute(path);
                uploadTask.setListener(this);
            } else {
                Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the camera capture started in onSelected. The compressed image comes from
        // CameraActivity's getCompressedImageUri, and a null uri skips the upload.
        if (requestCode == 100
                && resultCode == RESULT_OK) {
            Uri imageUri = getCompressedImageUri();
            if (imageUri != null) {
                switch (photoTarget) {
                    case 400:
                        uploadPhoto(imageUri, 100, 3);
                        break;
                    case 500:
                        uploadPhoto(imageUri, 100, 2);
                        break;
                }
            }
        } else if (requestCode == 200
                && resultCode == RESULT_OK) {
            String path = Applications.getPathFromUri(this, data.getData());
            String compressedPath = ImageUtils.compressImage(path);
            if (compressedPath != null) {
                switch (photoTarget) {
                    case 400:
                        uploadPhoto(Uri.parse(compressedPath), 200, 3);
                        break;
                    case 500:
                        uploadPhoto(Uri.parse(compressedPath), 200, 2);
                        break;
                }
            }
        } else if (requestCode == 1000 && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra("imgs");
            ArrayList<String> ids = data.getStringArrayListExtra("ids");
            if (images != null && images.size() != 0) {
                this.images = new ArrayList<>();
                for (int i = 0; i < images.size(); i++) {
                    Uri uri = Uri.parse(images.get(i));
                    ImageDataModel image = new ImageDataModel(true, uri);
                    image.setFileId(ids.get(i));
                    this.images.add(image);
                }
                // Checking the "have" button fires onCheckedChanged, which sets leaderState to 1
                // while the old adapter is still installed. The adapter is replaced just below.
                RadioButton button = (RadioButton) this.leaderGroup.getChildAt(0);
                button.setChecked(true);

                adapter = new ImagePagerAdapter(this, this.images, viewMode);
                leaderPager.setAdapter(adapter);
                indicator.setVisibility(View.VISIBLE);
                indicator.setViewPager(leaderPager);
            } else if (images.size() == 0) {
                RadioButton button = (RadioButton) this.leaderGroup.getChildAt(1);
                button.setChecked(true);
                button.setEnabled(true);
                // Disables the current image of the outgoing adapter before the placeholder
                // adapter replaces it.
                adapter.getCurrentImage().setEnabled(false);

                this.images = new ArrayList<>();
                ImageDataModel image = new ImageDataModel(false, R.mipmap.tour_title);
                this.images.add(image);
                adapter = new ImagePagerAdapter(this, this.images, viewMode);
                leaderPager.setAdapter(adapter);
                indicator.setViewPager(leaderPager);
                indicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the leader group is handled. The checked button gets white text and the other
        // black, and the pager's current image is enabled for "have" or disabled for "no".
        if (group == leaderGroup) {
            switch (checkedId) {
                case R.id.main_city_leader_have:
                    leaderState = 1;
                    ((RadioButton) leaderGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) leaderGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    adapter.getCurrentImage().setEnabled(true);
                    break;
                case R.id.main_city_leader_no:
                    leaderState = 0;
                    ((RadioButton) leaderGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) leaderGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    adapter.getCurrentImage().setEnabled(false);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The array is read again on every click. Its order matters because onSelected treats
        // index 0 as camera and index 1 as picker.
        ArrayList<String> photoWays = new ArrayList<>();
        for (int i = 0; i < getResources().getStringArray(R.array.photo_way).length; i++) {
            photoWays.add(getResources().getStringArray(R.array.photo_way)[i]);
        }

        switch (view.getId()) {
            // The temporary image directory is removed before the screen closes with the slide-out
            // animation.
            case R.id.cat_city_back:
                ImageUtils.deleteTempDir();
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.main_city_pasport_img:
                // The slot is stored before the dialog opens, because the result callbacks arrive
                // later and read photoTarget rather than the dialog tag.
                photoTarget = 500;
                SingleChoiceDialog dlg5 = new SingleChoiceDialog(CatCityActivity.this, CatCityActivity.this);
                dlg5.show(photoWays, 0, 500, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
                break;
            case R.id.main_city_live_img:
                photoTarget = 400;
                SingleChoiceDialog dlg4 = new SingleChoiceDialog(CatCityActivity.this, CatCityActivity.this);
                dlg4.show(photoWays, 0, 400, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
                break;
            case R.id.cat_city_leader_left_btn:
                // The left button wraps around: with three images, item 0 goes to item 2, and any
                // other item steps back one. With a single image, nothing happens.
                if (images.size() > 1) {
                    if (leaderPager.getCurrentItem() == 0) {
                        leaderPager.setCurrentItem(images.size() - 1, true);
                    } else {
                        leaderPager.setCurrentItem(leaderPager.getCurrentItem() - 1, true);
                    }
                }
                break;
            case R.id.cat_city_leader_right_btn:
                // The right button mirrors the left one: with three images, item 2 wraps to item
                // 0. With a single image the button does nothing.
                if (images.size() > 1) {
                    if (leaderPager.getCurrentItem() == images.size() - 1) {
                        leaderPager.setCurrentItem(0, true);
                    } else {
                        leaderPager.setCurrentItem(leaderPager.getCurrentItem() + 1, true);
                    }
                }
                break;
            case R.id.cat_city_date_inp:
                Calendar calendar = Calendar.getInstance();
                // The same "yyyy - MM" pattern formats the label on confirm and parses it here, so
                // the picker opens on the month already shown. An unparseable label leaves the
                // calendar on the current time.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy - MM");
                if (dateText.getText().toString() != null && !dateText.getText().toString().isEmpty()) {
                    try {
                        Date date = format.parse(dateText.getText().toString());
                        calendar.setTime(date);
                    } catch (ParseException e) {
                    }
                }

                WheelMonthPickerDialog dialog = new WheelMonthPickerDialog(this, calendar, false,
                        new WheelMonthPickerDialog.OnMonthPickedListener() {
                            @Override
                            public void onConfirm(Dialog dialog, Calendar calendar) {
                                dialog.dismiss();
                                // Months that Applications.isInvalidMonth rejects only produce a
                                // toast and leave the previous label and dateValue unchanged.
                                boolean invalid = Applications.instance.isInvalidMonth(calendar);
                                if (invalid) {
                                    Toast.makeText(CatCityActivity.this, getString(R.string.skill_month_select_error), Toast.LENGTH_LONG).show();
                                } else {
                                    dateText.setText(format.format(calendar.getTime()));
                                    // Stores the whole calendar time in milliseconds, not just the
                                    // year and month shown in the label.
                                    dateValue = String.valueOf(calendar.getTimeInMillis());
                                }
                            }

                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }, getString(R.string.select_dlg_date));
                dialog.show();
                break;
            case R.id.cat_city_group_inp:
                // The picker opens only after LoadGroupsTask has filled groupNames. Before that,
                // or with an empty list, the tap does nothing.
                if (groupNames != null && groupNames.length > 0) {
                    String currentValue;
                    if (groupText.getText().toString() != null && !groupText.getText().toString().isEmpty()) {
                        currentValue = groupText.getText().toString();
                    } else {
                        currentValue = groupNames[0];
                    }
                    ListPickerDialog groupDlg = new ListPickerDialog(CatCityActivity.this, groupNames, currentValue,
                            new ListPickerDialog.ListPickerListener() {
                                @Override
                                public void onItemSelected(Dialog dialog, String text, int selected) {
                                    dialog.dismiss();
                                    groupText.setText(text);
                                    // The selected index is used directly on groups, which
                                    // parseGroups filled in the same order as groupNames.
                                    groupId = groups.get(selected).getId();
                                }

                                @Override
                                public void onCancel(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            }, getString(R.string.select_dlg_group));
                    groupDlg.show();
                }
                break;
            case R.id.cat_city_country_inp:
                // The picker preselects the shown country name, or the first name when nothing is
                // shown yet. It stays closed until LoadCountriesTask has filled the names.
                if (countryNames != null && countryNames.length > 0) {
                    String currentValue;
                    if (countryText.getText().toString() != null && !countryText.getText().toString().isEmpty()) {
                        currentValue = countryText.getText().toString();
                    } else {
                        currentValue = countryNames[0];
                    }
                    ListPickerDialog countryDlg = new ListPickerDialog(CatCityActivity.this, countryNames, currentValue,
                            new ListPickerDialog.ListPickerListener() {
                                @Override
                                public void onItemSelected(Dialog dialog, String text, int selected) {
                                    dialog.dismiss();
                                    countryText.setText(text);
                                    countryId = countries.get(selected).getId();
                                    // Clears the city text and id because the city list depends on
                                    // the country picked here.
                                    cityText.setText("");
                                    cityId = null;
                                }

                                @Override
                                public void onCancel(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            }, getString(R.string.select_dlg_country));
                    countryDlg.show();
                }
                break;
            case R.id.cat_city_city_inp:
                // A country id is required first. loadRegions then runs a blocking request for
                // that country's cities before the list is read.
                if (countryId != null) {
                    loadRegions(countryId);
                    // An empty or missing city list shows the "other country" message instead of a
                    // picker. If the region request failed, the names from the previous successful
                    // load are shown.
                    if (cityNames != null && cityNames.length > 0) {
                        String currentValue;
                        if (cityText.getText().toString() != null && !cityText.getText().toString().isEmpty()) {
                            currentValue = cityText.getText().toString();
                        } else {
                            currentValue = cityNames[0];
                        }
                        ListPickerDialog cityDlg = new ListPickerDialog(CatCityActivity.this, cityNames, currentValue,
                                new ListPickerDialog.ListPickerListener() {
                                    @Override
                                    public void onItemSelected(Dialog dialog, String text, int selected) {
                                        dialog.dismiss();
                                        cityText.setText(text);
                                        cityId = cities.get(selected).getId();
                                    }

                                    @Override
                                    public void onCancel(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                }, getString(R.string.select_dlg_city));
                        cityDlg.show();
                    } else {
                        Toast.makeText(CatCityActivity.this, getString(R.string.booking_empty_other_country), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(CatCityActivity.this, getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.cat_city_send_btn:
                if (validateForm()) {
                    // fileIds is built in a fixed order: pager image ids first, but only when the
                    // first pager image reports success, then passId and residenceId. Two uploaded
                    // leader images give [f1, f2, passId, residenceId]. The placeholder alone
                    // gives [passId, residenceId].
                    fileIds.clear();
                    if (images.size() > 0 && images.get(0).isSuccess()) {
                        for (int i = 0; i < images.size(); i++) {
                            fileIds.add(images.get(i).getFileId());
                        }
                    }
                    fileIds.add(passId);
                    fileIds.add(residenceId);

                    // The temporary image directory is deleted before the network check, so it is
                    // gone even when submission is refused for lack of a connection.
                    ImageUtils.deleteTempDir();
                    boolean connected = Applications.isNetworkAvailable(this);
                    if (connected) {
                        new SubmitCityTask().execute();
                    } else {
                        Toast.makeText(CatCityActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        // requestWindowFeature must run before setContentView, or Android throws when the title
        // feature is requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cat_city);

        LinearLayout layout = (LinearLayout) findViewById(R.id.cat_city_title_layout);
        Applications.instance.setupTitleLayout(layout);

        viewMode = getIntent().getBooleanExtra("view", false);

        // Created before the network check, so the send branch of onClick can always clear it.
        fileIds = new ArrayList<>();

        // Without a network, only the back button and the view-mode block below are wired. The
        // form fields, pager and send button stay unset.
        boolean result = Applications.isNetworkAvailable(this);
        if (!result) {
            Toast.makeText(CatCityActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            state = getIntent().getIntExtra("state", 0);
            // In view mode the shown user comes from the "uid" extra. Otherwise it is the
            // logged-in id from the preference store, and FetchCityTask sends this value.
            userId = viewMode ? getIntent().getStringExtra("uid") : (String) Applications.preferenceStore.get("uid");
            liveImage = (ImageView) findViewById(R.id.main_city_live_img);
            liveImage.setOnClickListener(this);
            liveImage.setOnLongClickListener(this);
            pasportImage = (ImageView) findViewById(R.id.main_city_pasport_img);
            pasportImage.setOnClickListener(this);
            pasportImage.setOnLongClickListener(this);

            // The pager starts with one placeholder model and a hidden indicator. Request 1000 or
            // bindDetail replace it with real images.
            images = new ArrayList<>();
            ImageDataModel image = new ImageDataModel(false, R.mipmap.tour_title);
            images.add(image);

            leaderPager = (ViewPager) findViewById(R.id.cat_city_leader_pager);
            indicator = (CircleIndicator) findViewById(R.id.cat_city_circle_indicator);
            adapter = new ImagePagerAdapter(this, images, viewMode);
            indicator.setVisibility(View.GONE);
            leaderPager.setAdapter(adapter);
            indicator.setViewPager(leaderPager);

            leftButton = (Button) findViewById(R.id.cat_city_leader_left_btn);
            leftButton.setOnClickListener(this);
            rightButton = (Button) findViewById(R.id.cat_city_leader_right_btn);
            rightButton.setOnClickListener(this);
            leaderGroup = (RadioGroup) findViewById(R.id.main_city_leader_group);
            leaderGroup.setOnCheckedChangeListener(this);

            dateText = (TextView) findViewById(R.id.cat_city_date_inp);
            dateText.setOnClickListener(this);

            groupText = (TextView) findViewById(R.id.cat_city_group_inp);
            groupText.setOnClickListener(this);

            countryText = (TextView) findViewById(R.id.cat_city_country_inp);
            countryText.setOnClickListener(this);

            cityText = (TextView) findViewById(R.id.cat_city_city_inp);
            cityText.setOnClickListener(this);

            // Both list loads start here, before any picker can be opened. The pickers check that
            // the name arrays are filled before showing.
            LoadCountriesTask countriesTask = new LoadCountriesTask();
            countriesTask.execute();

            LoadGroupsTask groupsTask = new LoadGroupsTask();
            groupsTask.execute();

            recommendInput = (EditText) findViewById(R.id.cat_city_recommand_inp);

            // The fetch runs only after every view it fills has been looked up, because bindDetail
            // writes to those views when the result arrives.
            if (state > 0) {
                result = Applications.isNetworkAvailable(this);
                if (!result) {
                    Toast.makeText(CatCityActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                } else {
                    new FetchCityTask().execute();
                }
            }

            sendButton = (Button) findViewById(R.id.cat_city_send_btn);
            sendButton.setOnClickListener(this);
        }

        ImageView backImage = (ImageView) findViewById(R.id.cat_city_back);
        backImage.setOnClickListener(this);

        // The sendButton check tells whether the online branch ran. All children of the parent
        // layout are disabled, then the pager arrows are re-enabled so saved images can still be
        // browsed.
        if (viewMode) {
            userId = getIntent().getStringExtra("uid");
            LinearLayout parentLayout = (LinearLayout) findViewById(R.id.city_parent_layout);
            ImageUtils.disableChildren(parentLayout);
            if (sendButton != null) {
                sendButton.setVisibility(View.GONE);
                leftButton.setEnabled(true);
                rightButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on a slot that has a file id records the slot in photoTarget and asks
        // before deleting. Returning true consumes the press, so the normal click chooser does not
        // open as well.
        switch (view.getId()) {
            case R.id.main_city_pasport_img:
                if (passId != null && !passId.isEmpty()) {
                    photoTarget = 500;
                    showDeleteDialog(passId);
                    return true;
                }
                break;
            case R.id.main_city_live_img:
                if (residenceId != null && !residenceId.isEmpty()) {
                    photoTarget = 400;
                    showDeleteDialog(residenceId);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. The negative button carries the ok
     * label and runs the delete, and the positive button carries the cancel label and only closes
     * the dialog.
     */
    private void showDeleteDialog(final String imageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_delete_item))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Applications.isNetworkAvailable(CatCityActivity.this)) {
                            new DeleteImageTask().execute(imageId);
                        } else {
                            Toast.makeText(CatCityActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.cancel));
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both Enter and Back remove the temporary image directory and close the screen. Returning
        // false lets the key event go on to default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BACK) {
            ImageUtils.deleteTempDir();
            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        return false;
    }

    /**
     * Fetches the country list off the UI thread and parses it on the UI thread. A null result,
     * which comes from a RestClientException, is ignored without a message, and a non-SUCCESS
     * reply shows "err_code_desc".
     */
    class LoadCountriesTask extends AsyncTask<String, Void, Map> {

        protected Map requestCountries(String... params) {
            // 查询欧洲国家数据
            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(getString(R.string.url_get_europ_country_data));
            Map map = new HashMap();
            Applications.instance.addCommonParams(map);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = client.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        protected void handleCountriesResult(Map result) {
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    parseCountries((List<Map>) result.get("data"));
                } else {
                    Toast.makeText(CatCityActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected Map doInBackground(String... params) {
            return requestCountries(params);
        }

        @Override
        protected void onPostExecute(Map map) {
            handleCountriesResult(map);
        }
    }

    /**
     * Loads the group list the same way LoadCountriesTask loads countries: the request runs in the
     * background and parseGroups runs on the UI thread.
     */
    class LoadGroupsTask extends AsyncTask<String, Void, Map> {
        protected Map requestGroups(String... params) {
            // 查询组织
            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(getString(R.string.url_get_total_belong_group));
            Map map = new HashMap();
            Applications.instance.addCommonParams(map);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = client.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        protected void handleGroupsResult(Map result) {
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    parseGroups((List<Map>) result.get("data"));
                } else {
                    Toast.makeText(CatCityActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected Map doInBackground(String... params) {
            return requestGroups(params);
        }

        @Override
        protected void onPostExecute(Map map) {
            handleGroupsResult(map);
        }
    }

    /**
     * Shows a LoadingDialog in onPreExecute, and handleSubmitResult dismisses it before handling
     * any outcome. The incoming params are not read; the posted body comes from fillParams reading
     * the activity's fields on the background thread.
     */
    class SubmitCityTask extends AsyncTask<Map, Void, Map> {
        LoadingDialog progress;

        protected Map submitForm(Map... params) {
            String url = Applications.buildUrl(getString(R.string.url_register_skill_city));
            HashMap map = new HashMap();
            Applications.instance.addCommonParams(map);

            fillParams(map);
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = client.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        protected void handleSubmitResult(Map map) {
            progress.dismiss();
            // On SUCCESS it shows "return_msg" and closes the screen. A failure code shows
            // "err_code_desc". A null result, meaning the request threw, shows the network
            // message.
            if (map != null) {
                if (map.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(CatCityActivity.this, (String) map.get("return_msg"), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {
                    Toast.makeText(CatCityActivity.this, (String) map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(CatCityActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Map doInBackground(Map... params) {
            return submitForm(params);
        }

        @Override
        protected void onPostExecute(Map map) {
            handleSubmitResult(map);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(CatCityActivity.this);
            progress.show();
        }
    }

    /**
     * Sends the file id as "iid". On success, handleDeleteResult resets the slot that photoTarget
     * names back to its placeholder background.
     */
    class DeleteImageTask extends AsyncTask<String, Void, Map> {
        protected Map requestDelete(String... params) {
            String url = Applications.buildUrl(getString(R.string.url_delete_driver_image));
            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("iid", params[0]);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = client.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        protected void handleDeleteResult(Map map) {
            if (map != null) {
                if (map.get("return_code").toString().equals("SUCCESS")) {
                    // The cleared slot is chosen by photoTarget, which the long press set.
                    switch (photoTarget) {
                        case 400:
                            liveImage.setImageDrawable(null);
                            liveImage.setBackgroundResource(R.mipmap.live_title);
                            // Clearing the id and the state to 0 makes validateForm require a new
                            // residence upload and stops the long press from offering another
                            // delete.
                            residenceId = null;
                            residenceState = 0;
                            break;
                        case 500:
                            pasportImage.setImageDrawable(null);
                            pasportImage.setBackgroundResource(R.mipmap.pasport_title);
                            passId = null;
                            passState = 0;
                            break;
                    }
                } else {
                    Toast.makeText(CatCityActivity.this, (String) map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Map doInBackground(String... params) {
            return requestDelete(params);
        }

        @Override
        protected void onPostExecute(Map map) {
            handleDeleteResult(map);
        }
    }

    /**
     * Posts userId as "uid" behind a LoadingDialog. On SUCCESS the "info" map goes to bindDetail,
     * and a null result only dismisses the dialog.
     */
    class FetchCityTask extends AsyncTask<Map, Void, Map> {
        LoadingDialog progress;

        protected Map requestDetail(Map... params) {
            String url = Applications.buildUrl(getString(R.string.url_get_skill_city));
            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("uid", userId);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate client = new RestTemplate(requestFactory);
            client.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            client.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = client.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        protected void handleDetailResult(Map map) {
            progress.dismiss();
            if (map != null) {
                if (map.get("return_code").toString().equals("SUCCESS")) {
                    Map info = (Map) map.get("info");
                    bindDetail(info);
                } else {
                    Toast.makeText(CatCityActivity.this, (String) map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Map doInBackground(Map... params) {
            return requestDetail(params);
        }

        @Override
        protected void onPostExecute(Map map) {
            handleDetailResult(map);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(CatCityActivity.this);
            progress.show();
        }
    }

    /**
     * Copies a saved record into the form. "gc" checks the matching radio button, which also fires
     * onCheckedChanged. The "no" branch then disables the current pager image again.
     */
    private void bindDetail(Map map) {
        leaderState = (Integer) map.get("gc");
        if (leaderState == 1) {
            RadioButton button = (RadioButton) leaderGroup.getChildAt(0);
            button.setChecked(true);
        } else {
            RadioButton button = (RadioButton) leaderGroup.getChildAt(1);
            button.setChecked(true);
            adapter.getCurrentImage().setEnabled(false);
        }

        groupId = (int) map.get("org");
        groupText.setText((String) map.get("orgN"));
        // "ed" is epoch milliseconds. It is shown with the same "yyyy - MM" pattern the month
        // picker uses and kept as a millisecond string in dateValue, so resubmitting sends it
        // unchanged.
        long date = (long) map.get("ed");
        SimpleDateFormat format = new SimpleDateFormat("yyyy - MM");
        dateText.setText(format.format(date));
        dateValue = String.valueOf(date);

        recommendInput.setText((String) map.get("rf"));
        countryText.setText((String) map.get("cname"));
        countryId = (String) map.get("cid");
        cityText.setText((String) map.get("ccname"));
        cityId = (String) map.get("ccid");

        List<Map> files = (List<Map>)map.get("gc_files");
        // When saved leader images exist, the pager is rebuilt from their "url" and "fid" entries,
        // and the "no" button is disabled.
        if (files != null && files.size() != 0) {
            this.images = new ArrayList<>();
            RadioButton button = (RadioButton) this.leaderGroup.getChildAt(1);
            button.setEnabled(false);
            for (int i = 0; i < files.size(); i++) {
                Map f = files.get(i);
                String path = f.get("url").toString();
                Uri uri = Uri.parse(path);
                ImageDataModel image = new ImageDataModel(true, uri);
                image.setFileId((String) f.get("fid"));
                this.images.add(image);
            }

            adapter = new ImagePagerAdapter(this, this.images, viewMode);
            leaderPager.setAdapter(adapter);
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(leaderPager);
        }

        passState = (int) map.get("pass");
        residenceState = (int) map.get("resi");
        // A photo slot is filled only when its flag is 1 and the matching file map is present. A
        // flag of 1 without a file map still passes validateForm but leaves the slot's id null.
        if (passState == 1) {
            Map pass = (Map)map.get("pass_files");
            if (pass != null) {
                Picasso.with(this).load((String) pass.get("url")).into(pasportImage);
                passId = (String) pass.get("fid");
            }
        }
        if (residenceState == 1) {
            Map live = (Map)map.get("resi_files");
            if (live != null) {
                Picasso.with(this).load((String)live.get("url")).into(liveImage);
                residenceId = (String) live.get("fid");
            }
        }
    }

    /**
     * Writes the form fields under the server's short keys. uid is read from the preference store
     * rather than from userId. Only the city id is sent as the location.
     */
    private Map fillParams(Map map) {
        map.put("uid", Applications.preferenceStore.get("uid"));
        map.put("gc", leaderState);
        map.put("org", groupId);
        map.put("edt", dateValue);
        map.put("sct", cityId);
        map.put("ref", recommendInput.getText().toString());
        map.put("pass", passState);
        map.put("resi", residenceState);
        // Once validateForm has passed, onClick always appends passId and residenceId, so "files"
        // is present with at least two entries on every submit.
        if (fileIds.size() > 0)
            map.put("files", fileIds);
        return map;
    }

    /**
     * Hides the soft keyboard when a view holds focus as the activity pauses. The null check
     * covers the case where nothing is focused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = CatCityActivity.this.getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
