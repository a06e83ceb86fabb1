/*
 * Collects a new user's registration details (names, contact phone and its region, gender, country
 * and city of residence, spoken languages, a toggle and a profile photo) and posts them to the
 * server. onCreate fills the country and phone-region pickers from Applications.modelList and
 * starts LangListTask to fill the language grid. The picker callbacks in onClick store the chosen
 * ids in regionId, livingCountryId and livingCityId. A photo is chosen through SingleChoiceDialog,
 * comes back in onActivityResult, goes to uploadPhoto, and is shown by onUploaded. The send button
 * runs validateForm and then RegisterTask, which builds its request body with fillParams from
 * those shared fields and the checked languages.
 */
package com.calnedor.services.activity.register;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ToggleButton;

import com.calnedor.services.R;
import com.calnedor.services.adapter.MultiCheckAdapter;
import com.calnedor.services.activity.roleCategory.MainCatListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.CameraActivity;
import com.calnedor.services.utils.CircleTransform;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.upload.ProgressUploadTask;
import com.squareup.picasso.Picasso;

import java.io.File;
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
 * One instance is the click, radio, upload and choice listener for the whole screen, so callbacks
 * are told apart only by view id or request code.
 */
public class MainInfoNoActivity extends CameraActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, ProgressUploadTask.UploadResultListener, SingleChoiceDialog.ChoiceListener {

    private ImageView profileImage;
    private EditText nameText, englishNameText, usePhoneText;
    private TextView phoneText, phoneRegionLabel;
    private RadioGroup genderGroup;
    private RadioButton maleRadio,femaleRadio;
    private TextView phoneRegionText, livingCountryText, livingCityText;
    /**
     * Starts at 1, the male value from onCheckedChanged, and is sent as "gender" by fillParams
     * even if the user never touches the radio group.
     */
    private int gender = 1;
    /**
     * region is only display text for phoneRegionLabel. regionId is sent as "acode".
     * livingCountryId is used only to load cities. livingCityId is sent as "resi", stays null
     * until a city is picked, and goes back to null whenever the country changes.
     */
    private String  region,regionId,
            livingCountryId, livingCityId;
    private GridView langGrid;
    private MultiCheckAdapter langAdapter;
    private ToggleButton checkToggle;
    /**
     * countries backs both the country and the phone-region pickers. cities is replaced each time
     * the city picker opens.
     */
    private List<LabelValue> countries, cities;
    private List<TokenInfo> languages;
    /**
     * Each name array is parallel to its list, so the index a picker returns also selects the id
     * in countries or cities.
     */
    private String[] countryNames, cityNames, phoneRegionNames;

    /**
     * Adds the form fields to a map that already holds the common parameters and returns that same
     * map. Example: checked language values "3", "7" and "12" with the toggle on give langs =
     * "3-7-12" and flag = 1; with the toggle off, flag = 2. acode keeps the intent's region_id
     * unless the phone-region picker replaced it, and resi can be null if no city was chosen.
     */
    private Map fillParams(Map params) {
        params.put("uid", Applications.preferenceStore.get("uid"));
        params.put("uname", nameText.getText().toString());
        params.put("uname_en", englishNameText.getText().toString());
        params.put("phone", usePhoneText.getText().toString());
        params.put("acode", regionId);
        params.put("gender", gender);
        params.put("resi", livingCityId);
        if (checkToggle.isChecked()) {
            params.put("flag", 1);
        } else {
            params.put("flag", 2);
        }
        // Joins the checked values with "-" and puts no separator after the last one. One checked
        // value gives just that value, and none gives "", a case validateForm stops before
        // sending.
        StringBuffer sb = new StringBuffer();
        List<String> lans = langAdapter.getCheckedValues();
        for (int i = 0; i < lans.size(); i ++) {
            sb.append(lans.get(i));
            if (i != lans.size() - 1) {
                sb.append("-");
            }
        }
        params.put("langs", sb.toString());
        return params;
    }

    /**
     * Shows a toast and uploads nothing when the file is over 10 * 1024 * 1024 = 10,485,760 bytes.
     * For example, a 12,000,000-byte photo is refused. The size is read from a File built from the
     * uri string, which for both camera and gallery callers holds a local path. Otherwise
     * ProgressUploadTask posts the path, and this activity, as listener, gets onUploaded.
     */
    private void uploadPhoto(Uri uri, int requestCode) {
        File file = new File(uri.toString());
        long size = file.length();
        if (size > 10 * 1024 * 1024) {
            Toast.makeText(MainInfoNoActivity.this, R.string.alert_photo_size_exceed, Toast.LENGTH_SHORT).show();
        } else {
            String imagePath = uri.getPath();
            if (Applications.isNetworkAvailable(MainInfoNoActivity.this)) {
                String url = getString(R.string.url_reg_image_upload);
                ProgressUploadTask task = new ProgressUploadTask(MainInfoNoActivity.this, url, 0);
                task.execute(imagePath);
                task.setListener(this);
            } else {
                Toast.makeText(MainInfoNoActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces cityNames and cities with the regions of countryId. It runs synchronously, so the
     * city picker in onClick can read the lists on the next line. On a failed request or a
     * non-SUCCESS code both lists are left empty.
     */
    private void loadRegions(String countryId) {
        Applications.instance.prepareRequest();
        String url = Applications.buildUrl(getString(R.string.url_phone_region));
        Map params = new HashMap();
        Applications.instance.addCommonParams(params);
        // The selected country id goes in the "level" field, so the server returns that country's
        // regions.
        params.put("level", countryId);
        ClientHttpRequestFactory requestFactory =
                Applications.createRequestFactory();
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        restTemplate.getMessageConverters().add(
                new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        Map response = null;
        // Both lists are cleared first, so after a failed or rejected request onClick finds
        // cityNames null and shows its no-city toast instead of stale cities from another country.
        cityNames = null;
        cities = null;
        try {
            response = restTemplate.postForObject(url, params, Map.class);
            // The body is parsed only for a "SUCCESS" return_code. Any other code leaves both
            // lists null.
            if (response.get("return_code").toString().equals("SUCCESS")) {
                List data = (List) response.get("data");
                parseCities(data);
            }
        } catch (RestClientException e) {
        }
    }

    /**
     * Each entry of data is a map whose "iid" and "lname" become an unchecked TokenInfo, in server
     * order. That order is the order of the grid built in LangListTask.
     */
    private void parseLanguages(List data) {
        languages = new ArrayList<>();
        for (int i = 0; i < data.size(); i ++) {
            Map temp = (Map) data.get(i);
            languages.add(new TokenInfo(temp.get("iid").toString(),
                    temp.get("lname").toString(), false));
        }
    }

    /**
     * Fills cityNames and cities in one pass so they stay index-aligned. "name" is both the picker
     * text and the LabelValue label, and "id" is what the city picker stores in livingCityId.
     */
    private void parseCities(List data) {
        cityNames = new String[data.size()];
        cities = new ArrayList<>();
        for (int i = 0; i < data.size(); i ++) {
            Map temp = (Map) data.get(i);
            cityNames[i] = temp.get("name").toString();
            cities.add(new LabelValue((String) temp.get("id"), (String) temp.get("name"), (String) temp.get("code")));
        }
    }

    /**
     * Checks the name, then the English name, then that at least one language is checked, and
     * stops at the first failure. Each failure shows a toast, and the two text fields also get an
     * error marker that their click listeners clear. Phone, region and city are not checked, so
     * they can be sent empty or null.
     */
    private boolean validateForm() {
        boolean result = false;
        if (nameText.getText().toString() == null || nameText.getText().toString().isEmpty()) {
            nameText.setError(getString(R.string.empty_name));
            Toast.makeText(MainInfoNoActivity.this,
                    getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
        } else if (englishNameText.getText().toString() == null || englishNameText.getText().toString().isEmpty()) {
            englishNameText.setError(getString(R.string.main_info_empty_enname));
            Toast.makeText(MainInfoNoActivity.this, getString(R.string.main_info_empty_enname),
                    Toast.LENGTH_SHORT).show();
        } else if (langAdapter.getCheckedValues().size() == 0) {
            Toast.makeText(MainInfoNoActivity.this, getString(R.string.cat_role_list_jiang_empty_lang),
                    Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onSelected(int idx, int requestCode) {

        // Request code 10 is the photo-source dialog opened from onClick. Index 0 starts the
        // camera with code 100 and index 1 the gallery with code 200, the codes onActivityResult
        // matches. Other indexes do nothing.
        if (requestCode == 10) {
            if (idx == 0) {
                startCapture(100);
            } else if (idx == 1) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 200);
            }
        }
    }

    @Override
    public void onUploaded(String imagePath, String imageId) {
        // Shows the uploaded image, cropped to a circle, in the same view the user taps to change
        // it.
        Picasso.with(MainInfoNoActivity.this).load(imagePath)
                .transform(new CircleTransform()).into(profileImage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled capture, do nothing for either source.
        if (requestCode == 100) {//Camera
            if (resultCode == RESULT_OK) {
                // The camera image is taken from CameraActivity's compressed copy; a null uri
                // skips the upload.
                Uri uri = getCompressedImageUri();
                if (uri != null) {
                    uploadPhoto(uri, 100);
                }
            }
        } else if (requestCode == 200) {// gallery

            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // The gallery gives a content Uri. It is resolved to a file path and compressed,
                // and the path is wrapped with Uri.parse so uploadPhoto reads camera and gallery
                // files the same way. A null compressed path skips the upload.
                String imagePath = Applications.getPathFromUri(MainInfoNoActivity.this, uri);
                imagePath = ImageUtils.compressImage(imagePath);
                if (imagePath != null) {
                    uploadPhoto(Uri.parse(imagePath), 200);
                }

            }

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The chosen radio gets white text and the other black, and gender gets 1 or 2. Any other
        // id leaves gender and colours unchanged.
        if (radioGroup == genderGroup) {
            switch (checkedId) {
                case R.id.main_info_no_male_radio:
                    this.gender = 1;
                    maleRadio.setTextColor(getResources().getColor(R.color.white));
                    femaleRadio.setTextColor(getResources().getColor(R.color.black));
                    break;
                case R.id.main_info_no_famale_radio:
                    this.gender = 2;
                    maleRadio.setTextColor(getResources().getColor(R.color.black));
                    femaleRadio.setTextColor(getResources().getColor(R.color.white));
                    break;
                default:

                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Clears the temporary image directory before closing, the same steps onKeyDown takes
            // for the back key.
            case R.id.main_infor_no_back:
                ImageUtils.deleteTempDir();
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.main_reg_info_no_profile_image:
                // Copies the photo_way string array into a list. The dialog preselects index 0 and
                // carries request code 10, which onSelected checks.
                ArrayList<String> items = new ArrayList<>();
                for (int i = 0; i < getResources().getStringArray(R.array.photo_way).length; i ++) {
                    items.add(getResources().getStringArray(R.array.photo_way)[i]);
                }

                new SingleChoiceDialog(MainInfoNoActivity.this, MainInfoNoActivity.this).show(
                        items, 0, 10, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok),
                        getString(R.string.cancel), false
                );
                break;

            case R.id.main_reg_info_no_phone_region:

                // The picker opens only when there are names. It preselects the current text, or
                // the first name when the field is empty.
                if (phoneRegionNames != null && phoneRegionNames.length > 0) {
                    String value = phoneRegionText.getText().toString() == null ||
                            phoneRegionText.getText().toString().isEmpty() ? phoneRegionNames[0] : phoneRegionText.getText().toString();
                    new ListPickerDialog(MainInfoNoActivity.this, phoneRegionNames,
                            value,
                            new ListPickerDialog.ListPickerListener() {
                                @Override
                                public void onCancel(Dialog dialog) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onItemSelected(Dialog dialog, String s, int idx) {
                                    dialog.dismiss();
                                    phoneRegionText.setText(s);
                                    // The index is valid in countries because phoneRegionNames was
                                    // built from the same list in onCreate.
                                    regionId = countries.get(idx).getId();
                                }
                            }, getString(R.string.select_dlg_country)).show();
                }
                break;
            case R.id.main_reg_info_no_living_country:
                if (countryNames != null && countryNames.length > 0) {
                    String value = livingCountryText.getText().toString() == null ||
                            livingCountryText.getText().toString().isEmpty() ? countryNames[0] : livingCountryText.getText().toString();
                    new ListPickerDialog(MainInfoNoActivity.this, countryNames, value,
                            new ListPickerDialog.ListPickerListener() {
                                @Override
                                public void onCancel(Dialog dialog) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onItemSelected(Dialog dialog, String s, int idx) {
                                    dialog.dismiss();
                                    // Choosing a country clears the city text and id, because the
                                    // earlier city belonged to the previous country.
                                    livingCountryText.setText(s);
                                    livingCountryId = countries.get(idx).getId();
                                    livingCityText.setText("");
                                    livingCityId = null;

                                }
                            }, getString(R.string.select_dlg_country)).show();
                }
                break;
            case R.id.main_reg_info_no_living_city:
                // With no country chosen, a toast asks for one. Otherwise loadRegions finishes its
                // request before the next line reads cityNames. Example: a country with three
                // regions opens a picker of three names, and choosing the third stores
                // cities.get(2).getId().
                if (livingCountryId != null) {
                    loadRegions(livingCountryId);
                    if (cityNames != null && cityNames.length > 0) {
                        String value = livingCityText.getText().toString() == null ||
                                livingCityText.getText().toString().isEmpty() ? cityNames[0] : livingCityText.getText().toString();
                        new ListPickerDialog(MainInfoNoActivity.this, cityNames, value, new ListPickerDialog.ListPickerListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onItemSelected(Dialog dialog, String s, int index) {
                                dialog.dismiss();
                                livingCityText.setText(s);
                                livingCityId = cities.get(index).getId();
                            }
                        }, getString(R.string.select_dlg_city)).show();
                    } else {
                        // Shown when the request failed, the return code was not SUCCESS, or the
                        // country has no regions.
                        Toast.makeText(MainInfoNoActivity.this, getString(R.string.booking_empty_other_country), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainInfoNoActivity.this, getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.main_info_no_send_btn:

                // RegisterTask starts only when the form is valid and a network is available.
                // Otherwise the user only sees a toast.
                if (validateForm()) {
                    if (Applications.isNetworkAvailable(MainInfoNoActivity.this)) {
                        new RegisterTask().execute();
                    } else {
                        Toast.makeText(MainInfoNoActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();

                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the activity with Applications, then asks for no title bar, which Android
        // allows only before setContentView.
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_info_no);
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.main_info_no_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);
        // Without a network, only the back button below gets a listener, so the form views are
        // never wired and the form handlers are never reached.
        if (Applications.isNetworkAvailable(MainInfoNoActivity.this)) {
            genderGroup = (RadioGroup) findViewById(R.id.main_info_no_gender);
            genderGroup.setOnCheckedChangeListener(this);
            maleRadio = (RadioButton) findViewById(R.id.main_info_no_male_radio);
            femaleRadio = (RadioButton) findViewById(R.id.main_info_no_famale_radio);

            // The region text from the intent labels the phone, and region_id is the acode sent
            // until the phone-region picker replaces it.
            region = getIntent().getStringExtra("region");
            regionId = getIntent().getStringExtra("region_id");
            // Countries and phone regions both come from Applications.modelList, in the
            // same order. Picker indexes therefore map straight into countries.
            List<LabelValue> regions = Applications.modelList;
            this.countries = regions;

            // Both name arrays hold the same names in the same order as modelList.
            countryNames = new String[regions.size()];
            phoneRegionNames = new String[regions.size()];
            for (int i = 0; i < regions.size(); i ++) {
                countryNames[i] = regions.get(i).getName();
                phoneRegionNames[i] = regions.get(i).getName();
            }

            langGrid = (GridView) findViewById(R.id.main_reg_info_no_lang_grid);
            // The grid starts with an empty adapter, so validateForm sees no checked language
            // until LangListTask swaps in the loaded list.
            langAdapter = new MultiCheckAdapter(MainInfoNoActivity.this, new ArrayList<TokenInfo>(), false);
            langGrid.setAdapter(langAdapter);
            new LangListTask().execute();

            phoneRegionText = (TextView) findViewById(R.id.main_reg_info_no_phone_region);
            phoneRegionText.setOnClickListener(this);
            livingCountryText = (TextView) findViewById(R.id.main_reg_info_no_living_country);
            livingCountryText.setOnClickListener(this);
            livingCityText = (TextView) findViewById(R.id.main_reg_info_no_living_city);
            livingCityText.setOnClickListener(this);

            englishNameText = (EditText) findViewById(R.id.main_info_no_name_english);
            // Tapping either name field clears the error marker that validateForm set on it.
            englishNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (englishNameText.getError() != null) {
                        englishNameText.setError(null);
                    }
                }
            });
            nameText = (EditText) findViewById(R.id.main_info_no_name_txt);
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (nameText.getError() != null) {
                        nameText.setError(null);
                    }
                }
            });
            phoneText = (TextView) findViewById(R.id.main_info_no_phone);
            String phone = getIntent().getStringExtra("phone");
            phoneText.setText(phone);
            phoneRegionLabel = (TextView) findViewById(R.id.main_info_no_phone_region);
            phoneRegionLabel.setText(region);
            usePhoneText = (EditText) findViewById(R.id.main_info_no_use_phone);

            checkToggle = (ToggleButton) findViewById(R.id.main_reg_info_no_check_info);

            profileImage = (ImageView) findViewById(R.id.main_reg_info_no_profile_image);
            profileImage.setOnClickListener(this);
            Button sendBtn = (Button) findViewById(R.id.main_info_no_send_btn);
            sendBtn.setOnClickListener(this);

        } else {
            Toast.makeText(MainInfoNoActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
        // The back button is wired after the network branch, so it works whether or not the form
        // was set up.
        ImageView imageView = (ImageView) findViewById(R.id.main_infor_no_back);
        imageView.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ENTER falls through to BACK, so both keys clear the temporary image directory and close
        // with the same slide-out animation. Every key returns false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:

            case KeyEvent.KEYCODE_BACK:
                ImageUtils.deleteTempDir();
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the soft keyboard when the activity pauses. getCurrentFocus can return null when
        // no view has focus, hence the check.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Fetches the language list off the main thread with only the common parameters.
     * doInBackground returns null when the request throws, and onPostExecute, on the main thread,
     * then leaves the grid empty without a message.
     */
    class LangListTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_reg_lang_list));
            Map params = new HashMap();
            Applications.instance.addCommonParams(params);
            ClientHttpRequestFactory requestFactory =
                    Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(
                    new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map response = null;
            try {
                response = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException ex) {

            }
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            Map response = (Map) o;
            if (response != null) {
                // A response must have "return_code". Only "SUCCESS" replaces the grid, and any
                // other code keeps the empty adapter from onCreate.
                String returnStatus = response.get("return_code").toString();
                if (returnStatus.equals("SUCCESS")) {
                    List data = (List) response.get("data");
                    parseLanguages(data);
                    // A new adapter is built, so the grid gets its own instance; fillParams and
                    // validateForm read the checked values from it. setGridViewHeight is given the
                    // item count.
                    langAdapter = new MultiCheckAdapter(MainInfoNoActivity.this, languages, false);
                    langGrid.setAdapter(langAdapter);
                    Applications.instance.setGridViewHeight(langGrid, languages.size());
                }
            }
        }
    }

    /**
     * Sends the form. onPreExecute shows a loading dialog, doInBackground posts fillParams' body
     * and returns the response map or null, and onPostExecute closes the dialog and acts on the
     * outcome.
     */
    class RegisterTask extends AsyncTask {

        private LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] objects) {
            String url = Applications.buildUrl(getString(R.string.url_reg_send_register_data));
            Map params = new HashMap();
            // Common parameters are added first, and fillParams then puts the form fields into the
            // same map.
            Applications.instance.addCommonParams(params);
            fillParams(params);
            ClientHttpRequestFactory requestFactory =
                    Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(
                    new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map response = null;
            try {
                response = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The dialog is dismissed before any branch, so it closes on success, server error and
            // failed request alike.
            progressDialog.dismiss();
            Map response = (Map) o;
            if (response != null) {
                String returnStatus = response.get("return_code").toString();
                // On success, the cached user model takes the submitted names, the screen moves to
                // the category list with extra "info" = "no", removes the temporary images and
                // closes. Otherwise the server's err_code_desc is shown and the form stays open.
                if (returnStatus.equals("SUCCESS")) {
                    Toast.makeText(MainInfoNoActivity.this, response.get("return_msg").toString(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(MainInfoNoActivity.this, MainCatListActivity.class);
                    intent.putExtra("info", "no");
                    UserModel userModel = (UserModel) Applications.preferenceStore.get("usermodel");
                    if (userModel != null) {
                        userModel.setPhone(englishNameText.getText().toString());
                        userModel.setNickname(nameText.getText().toString());
                        Applications.preferenceStore.put("usermodel", userModel);
                    }
                    startActivity(intent);
                    ImageUtils.deleteTempDir();
                    finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                } else {
                    Toast.makeText(MainInfoNoActivity.this, response.get("err_code_desc").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null response means postForObject threw, so a network message is shown and the
                // form stays open for another try.
                Toast.makeText(MainInfoNoActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MainInfoNoActivity.this);
            progressDialog.show();
        }
    }
}
