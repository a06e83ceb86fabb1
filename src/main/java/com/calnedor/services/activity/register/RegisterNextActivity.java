/*
 * Runs the second step of phone registration. It loads a list of phone regions, lets the user pick
 * one, asks the server for a verification code, then submits phone, password, verification code
 * and an optional chat code. onCreate fetches the regions on the UI thread and wires the form only
 * when they loaded; onClick validates the input and starts one of three AsyncTasks. A successful
 * RegisterTask finishes RegisterActivity and starts LoginTask, whose result applyUserInfo writes
 * into Applications' static fields and preference store before RegisterSuccessActivity opens. The
 * tasks read the activity's phone, password, code and region fields, which onClick and the region
 * picker set before each task starts.
 */
package com.calnedor.services.activity.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.apps.NotificationService;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.ListPickerDialog;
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

/**
 * Acts as the click listener for the region view, the agreement link, the verify button, the
 * register button and the back button; onClick tells them apart by view id.
 */
public class RegisterNextActivity extends Activity implements View.OnClickListener {

    /**
     * phone, password, verifyCode and chatCode are copied from the inputs in onClick just before a
     * task starts, and the background tasks read these fields rather than the views.
     */
    private String phone;
    private String password;
    private String verifyCode;
    private String chatCode;
    /**
     * Set by RegisterTask.doInBackground on the worker thread and read later by
     * LoginTask.onPostExecute to choose which extras go to RegisterSuccessActivity.
     */
    private boolean hasChatCode;

    private EditText phoneInput;
    private EditText passInput;
    private EditText confirmPassInput;
    private EditText verifyInput;
    private EditText codeInput;
    private TextView verifyButton;

    /**
     * regionNames and regionList are parallel: index i of the array names the LabelValue at index
     * i of the list, so a picker position selects the matching region.
     */
    private String[] regionNames;
    private List<LabelValue> regionList;
    private TextView regionView;
    /**
     * regionCode is the dialing code, sent to the verify-code and login requests and shown in the
     * phone hint; regionId goes to the register request; regionName is passed to the success
     * screen. All three start from the first region in onCreate and change when the picker
     * returns.
     */
    private String regionCode;
    private String regionName;
    private String regionId;

    private TextView phoneHintView;
    /**
     * Mirrors the agreement checkbox, which onCreate also checks, so both start out agreed; the
     * register button validates and submits only while this is true.
     */
    private boolean agreed = true;

    // Loads the phone regions synchronously from the server.
    private void loadRegions() {
        Applications.instance.prepareRequest();
        String url = Applications.buildUrl(getString(R.string.url_phone_region), new String[0]);
        Map<String, Object> map = new HashMap<String, Object>();
        Applications.instance.addCommonParams(map);
        map.put("level", "--");

        ClientHttpRequestFactory factory = Applications.createRequestFactory();
        RestTemplate restTemplate = new RestTemplate(factory);
        // The JSON converter is appended so the response body can be read into a Map; both
        // converters go after RestTemplate's default ones.
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

        Map<String, Object> response;
        // On a RestClientException the method returns before regionNames and regionList are set,
        // so onCreate finds regionList null and shows the network message.
        try {
            response = (Map<String, Object>) restTemplate.postForObject(url, map, Map.class);
        } catch (RestClientException ex) {
            return;
        }
        String returnCode = response.get("return_code").toString();
        // Any return code other than SUCCESS also leaves the region fields null, with the same
        // result in onCreate as a network failure.
        if (returnCode.equals("SUCCESS")) {
            this.parseRegions((List<Map<String, String>>) response.get("data"));
        }
    }

    /**
     * Each entry must carry "name", "code" and "id". The server's order is kept, so its first
     * entry becomes the default region in onCreate.
     */
    private void parseRegions(List<Map<String, String>> list) {
        regionNames = new String[list.size()];
        regionList = new ArrayList<LabelValue>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> region = list.get(i);
            regionNames[i] = region.get("name").toString();

            LabelValue lv = new LabelValue();
            // extra holds the dialing code, id holds the id and name holds the name. The
            // picker and onCreate read them back in this same order.
            lv.setExtra(region.get("code").toString());
            lv.setId(region.get("id").toString());
            lv.setName(region.get("name").toString());
            regionList.add(lv);
        }
        // MainInfoNoActivity, opened after registering, takes its country list from here.
        Applications.modelList = regionList;
    }

    /**
     * Logs in right after a successful registration. A network failure yields null, and then
     * a network message is shown.
     */
    class LoginTask extends AsyncTask<String, Integer, Map<String, Object>> {
        /**
         * Sends the dialing code (regionCode) as "acode", whereas RegisterTask sends regionId
         * under that same key.
         */
        @Override
        protected Map<String, Object> doInBackground(String... params) {
            String url = Applications.buildUrl(getResources().getString(R.string.url_login), new String[0]);

            Map<String, Object> map = new HashMap<String, Object>();
            Applications.instance.addCommonParams(map);
            map.put("acode", RegisterNextActivity.this.regionCode);
            map.put("pm", RegisterNextActivity.this.phone);
            map.put("pass", RegisterNextActivity.this.password);

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            // A RestClientException becomes a null result, which onPostExecute treats as a network
            // failure.
            Map<String, Object> response = null;
            try {
                response = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException ex) {
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Map<String, Object> response) {
            if (response != null) {
                String returnCode = response.get("return_code").toString();
                if (returnCode.equals("SUCCESS")) {
                    Map<String, Object> info = (Map<String, Object>) response.get("info");
                    // applyUserInfo stores the user data and may start NotificationService before
                    // the next screen is opened.
                    applyUserInfo(info);

                    Intent intent = new Intent(RegisterNextActivity.this, RegisterSuccessActivity.class);
                    // With a chat code, only the marker "code" is passed on. Without one, "no" is
                    // passed along with the typed phone, region id, region code and password; for
                    // example, no chat code and phone "12345678" sends code "no" and phone
                    // "12345678".
                    if (RegisterNextActivity.this.hasChatCode) {
                        intent.putExtra("code", "code");
                    } else {
                        intent.putExtra("code", "no");
                        intent.putExtra("phone", phoneInput.getText().toString());
                        intent.putExtra("region_id", regionId);
                        intent.putExtra("region_code", regionCode);
                        intent.putExtra("pass", passInput.getText().toString());
                    }
                    intent.putExtra("region", regionName);
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack; the left-in and
                    // left-out animations mark forward navigation, while the back button uses the
                    // right-side pair.
                    finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                } else {
                    // Server-side failures carry their text in "err_code_desc", which is shown as
                    // is.
                    String errorDesc = response.get("err_code_desc").toString();
                    Toast.makeText(RegisterNextActivity.this, errorDesc, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(RegisterNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a UserModel from the login "info" map, each key going to the setter on its own line;
     * anything reading "usermodel" from the preference store depends on this exact pairing.
     */
    private void applyUserInfo(Map<String, Object> info) {
        UserModel model = new UserModel();
        model.setCompany((String) info.get("country"));
        model.setAvatarUrl((String) info.get("acode"));
        model.setSignature((String) info.get("acodeN"));
        model.setEmail((String) info.get("character"));
        model.setBirthday((String) info.get("city"));
        model.setHobby((String) info.get("cityN"));
        model.setJob((String) info.get("countryN"));
        // A missing "flag" gives level 0. Otherwise the value is cast to Integer, which is how
        // Jackson reads a JSON whole number that fits in an int into an untyped Map.
        if (info.get("flag") == null) {
            model.setLevel(0);
        } else {
            model.setLevel((Integer) info.get("flag"));
        }
        model.setAddress((String) info.get("pm"));
        model.setUserId((String) info.get("uid"));
        model.setNickname((String) info.get("uname"));
        model.setPhone((String) info.get("unameEn"));
        model.setRegion((String) info.get("sl"));

        // These writes replace the uid stored by RegisterTask and save the selected region's
        // display text next to the model.
        Applications.preferenceStore.put("uid", (String) info.get("uid"));
        Applications.preferenceStore.put("region", regionView.getText().toString());
        Applications.preferenceStore.put("usermodel", model);

        // An absent or empty "pdate" is stored as "2".
        String days = (String) info.get("pdate");
        if (days == null || days.isEmpty()) {
            days = "2";
        }
        Applications.preferenceStore.put("pdate", days);

        // "chatid" is either "--", meaning none, or "user@server": for example, "abc@host" gives
        // chatUser "abc" and chatServer "host". With "--" only a toast appears, and the chat
        // fields keep their earlier values.
        String chattingId = (String) info.get("chatid");
        if (!chattingId.equals("--")) {
            String[] ids = chattingId.split("@");
            Applications.chatId = chattingId;
            Applications.chatUser = ids[0];
            Applications.chatServer = ids[1];

            // The chat account's password is the user's password.
            Applications.preferenceStore.put("ch_pass", password);
        } else {
            Toast.makeText(RegisterNextActivity.this, "chatting id error", Toast.LENGTH_LONG).show();
        }

        // A topic that is present and not "--" is passed through decode and split on "/" into
        // host, user, password and topic, in that order. For example, a decoded "h/u/p/t" gives
        // mqHost "h", mqUser "u", stored mq_pass "p" and mqTopic "t".
        String topic = (String) info.get("topic");
        if (topic != null && !topic.equals("--")) {
            String topicDecrypted = Applications.instance.decode(topic);
            String[] topics = topicDecrypted.split("/");
            Applications.mqHost = topics[0];
            Applications.mqUser = topics[1];
            String mqPasswordEncrypted = topics[2];

            Applications.preferenceStore.put("mq_pass", mqPasswordEncrypted);
            Applications.mqTopic = topics[3];

            // NotificationService starts only when host, user, topic and password are all
            // non-empty; any empty part shows the topic toast instead.
            if (Applications.mqHost != null && !Applications.mqHost.isEmpty()
                    && Applications.mqUser != null && !Applications.mqUser.isEmpty()
                    && Applications.mqTopic != null && !Applications.mqTopic.isEmpty()) {

                if ((mqPasswordEncrypted == null || mqPasswordEncrypted.isEmpty())) {
                    Toast.makeText(RegisterNextActivity.this, "topic information error", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, NotificationService.class);
                    startService(intent);
                }
            } else {
                Toast.makeText(RegisterNextActivity.this, "topic information error", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(RegisterNextActivity.this, "topic error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers the account behind a LoadingDialog that onPreExecute creates on the UI thread and
     * that onPostExecute dismisses first, on every outcome.
     */
    class RegisterTask extends AsyncTask<String, Integer, Map<String, Object>> {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(RegisterNextActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            String url = Applications.buildUrl(getString(R.string.url_register), new String[0]);

            Map<String, Object> map = new HashMap<String, Object>();
            Applications.instance.addCommonParams(map);
            // The register request identifies the region by its id, not by its dialing code.
            map.put("acode", RegisterNextActivity.this.regionId);
            map.put("phone", RegisterNextActivity.this.phone);
            map.put("pass", RegisterNextActivity.this.password);
            map.put("code", RegisterNextActivity.this.verifyCode);
            // An empty chat code is sent as "--", and hasChatCode records which case applied so
            // that LoginTask can choose its extras.
            if (RegisterNextActivity.this.chatCode == null || RegisterNextActivity.this.chatCode.isEmpty()) {
                RegisterNextActivity.this.hasChatCode = false;
                map.put("cc", "--");
            } else {
                RegisterNextActivity.this.hasChatCode = true;
                map.put("cc", RegisterNextActivity.this.chatCode);
            }

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map<String, Object> response = null;
            try {
                response = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException ex) {
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Map<String, Object> response) {
            progressDialog.dismiss();
            if (response != null) {
                String returnCode = response.get("return_code").toString();
                if (returnCode.equals("SUCCESS")) {
                    // The uid from registration is stored at once; applyUserInfo later overwrites
                    // it with the uid returned by login.
                    Applications.preferenceStore.put("uid", (String) response.get("uid"));
                    ((RegisterActivity) RegisterActivity.instance).finish();
                    new LoginTask().execute();
                } else {
                    String errorDesc = response.get("err_code_desc").toString();
                    Toast.makeText(RegisterNextActivity.this, errorDesc, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(RegisterNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the server to send a verification code for the current regionCode and phone; the
     * password is not involved.
     */
    class VerifyCodeTask extends AsyncTask<String, Integer, Map<String, Object>> {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(RegisterNextActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            String url = Applications.buildUrl(getString(R.string.url_get_verify_code), new String[0]);

            Map<String, Object> map = new HashMap<String, Object>();
            Applications.instance.addCommonParams(map);
            map.put("code", RegisterNextActivity.this.regionCode);
            map.put("phone", RegisterNextActivity.this.phone);

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map<String, Object> response = null;
            try {
                response = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException ex) {
                response = null;
            }
            return response;
        }

        /**
         * A null response, meaning a network error, shows the network message.
         */
        @Override
        protected void onPostExecute(Map<String, Object> response) {
            progressDialog.dismiss();
            if (response != null) {
                String returnCode = response.get("return_code").toString();
                if (returnCode.equals("SUCCESS")) {
                    String returnMessage = response.get("return_msg").toString();
                    Toast.makeText(RegisterNextActivity.this, returnMessage, Toast.LENGTH_SHORT).show();
                    // onClick turned the button red when the request started; only SUCCESS turns
                    // it white again, so after an error or a network failure it stays red.
                    verifyButton.setTextColor(Color.WHITE);
                } else {
                    String errorDesc = response.get("err_code_desc").toString();
                    Toast.makeText(RegisterNextActivity.this, errorDesc, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(RegisterNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, putting the error on that
     * field and showing the same text as a toast. The phone must be non-empty, at least 8
     * characters long and all digits; the password must be at least 6 characters; the confirmation
     * must equal it; the verification code must be non-empty. The chat code is not checked and may
     * be empty. For example, a phone "1234567" fails with error_phone before the password is
     * looked at.
     */
    private boolean validateRegister() {
        boolean flag = false;

        if (phoneInput.getText().toString() == null || phoneInput.getText().toString().isEmpty()) {
            phoneInput.setError(getString(R.string.empty_phone));
            Toast.makeText(this, getString(R.string.empty_phone), Toast.LENGTH_SHORT).show();
        } else if (phoneInput.getText().toString().length() < 8) {
            phoneInput.setError(getString(R.string.error_phone));
            Toast.makeText(this, getString(R.string.error_phone), Toast.LENGTH_SHORT).show();
        } else if (!ImageUtils.isDigits(phoneInput.getText().toString())) {
            phoneInput.setError(getString(R.string.error_phone));
            Toast.makeText(this, getString(R.string.error_phone), Toast.LENGTH_SHORT).show();
        } else if (passInput.getText().toString() == null || passInput.getText().toString().isEmpty()) {
            passInput.setError(getString(R.string.empty_password));
            Toast.makeText(this, getString(R.string.empty_password), Toast.LENGTH_SHORT).show();
        } else if (passInput.getText().toString().length() < 6) {
            passInput.setError(getString(R.string.error_pass));
            Toast.makeText(this, getString(R.string.error_pass), Toast.LENGTH_SHORT).show();
        } else if (confirmPassInput.getText().toString() == null || confirmPassInput.getText().toString().isEmpty()) {
            confirmPassInput.setError(getString(R.string.empty_confirm_password));
            Toast.makeText(this, getString(R.string.empty_confirm_password), Toast.LENGTH_SHORT).show();
        } else if (!confirmPassInput.getText().toString().equals(passInput.getText().toString())) {
            confirmPassInput.setError(getString(R.string.error_confirm_password));
            Toast.makeText(this, getString(R.string.error_confirm_password), Toast.LENGTH_SHORT).show();
        } else if (verifyInput.getText().toString() == null || verifyInput.getText().toString().isEmpty()) {
            verifyInput.setError(getString(R.string.empty_verify));
            Toast.makeText(this, getString(R.string.empty_verify), Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * Applies only the emptiness and length checks on the phone before a code request, without the
     * digit check, so "abcdefgh" passes here but fails in validateRegister.
     */
    private boolean validatePhone() {
        boolean flag = false;

        if (phoneInput.getText().toString() == null || phoneInput.getText().toString().isEmpty()) {
            phoneInput.setError(getString(R.string.empty_phone));
            Toast.makeText(this, getString(R.string.empty_phone), Toast.LENGTH_SHORT).show();
        } else if (phoneInput.getText().toString().length() < 8) {
            phoneInput.setError(getString(R.string.error_phone));
            Toast.makeText(this, getString(R.string.error_phone), Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }

        return flag;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.register_next_back:
            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            break;
        // The picker opens only when regions loaded. The current region text is preselected,
        // falling back to the first name when the view is empty.
        case R.id.register_next_phone_region:
            if (regionNames != null && regionNames.length > 0) {
                String currentText = regionView.getText().toString();
                if (currentText == null || currentText.isEmpty()) {
                    currentText = regionNames[0];
                } else {
                    currentText = regionView.getText().toString();
                }
                ListPickerDialog dialog = new ListPickerDialog(this, regionNames, currentText, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dlg) {
                        dlg.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dlg, String result, int which) {
                        dlg.dismiss();
                        regionView.setText(result);
                        // which indexes regionList, whose order matches regionNames as built in
                        // parseRegions.
                        regionCode = regionList.get(which).getExtra();
                        regionId = regionList.get(which).getId();
                        regionName = regionList.get(which).getName();

                        // The hint is rebuilt because it embeds the dialing code that has just
                        // changed.
                        phoneHintView.setText(getString(R.string.main_reg_phone, regionCode, phoneInput.getText().toString()));
                    }
                }, getString(R.string.select_dlg_country));
                dialog.show();
            }
            break;
        case R.id.register_next_get_verify:
            if (validatePhone()) {
                // The button turns red before the network check, so it also stays red when the
                // device is offline.
                verifyButton.setTextColor(Color.RED);

                if (Applications.isNetworkAvailable(this)) {
                    // The phone is captured here because VerifyCodeTask reads the field, not the
                    // view, from its worker thread.
                    phone = phoneInput.getText().toString();
                    new VerifyCodeTask().execute();
                } else {
                    Toast.makeText(RegisterNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.register_next_agree:
            startActivity(new Intent(this, AgreementActivity.class));
            break;
        case R.id.register_next_reg_btn:
            // With the checkbox cleared, no request is made; a dialog appears that cannot be
            // cancelled and closes only through its OK button.
            if (agreed) {
                if (validateRegister()) {
                    if (Applications.isNetworkAvailable(this)) {
                        // All values are copied from the views on the UI thread before the task
                        // starts, since doInBackground runs off that thread.
                        phone = phoneInput.getText().toString();
                        password = passInput.getText().toString();
                        verifyCode = verifyInput.getText().toString();
                        chatCode = codeInput.getText().toString();
                        new RegisterTask().execute();
                    } else {
                        Toast.makeText(RegisterNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View view = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                Button button = (Button) view.findViewById(R.id.agree_btn_ok);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                dialog.setCancelable(false);
                dialog.show();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_next);
        Applications.instance.addActivity(this);
        hasChatCode = false;

        LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.register_next_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        // Regions are loaded only when a network is available; otherwise regionList stays null and
        // the else branch shows the network message.
        if (Applications.isNetworkAvailable(this)) {
            loadRegions();
        }
        if (regionList != null) {

            // Views are wired only when the regions have loaded. Otherwise only the back button
            // gets a listener and the other view fields stay null.
            regionView = (TextView) findViewById(R.id.register_next_phone_region);
            regionView.setOnClickListener(this);
            // The first region becomes the default, so a request can be made without opening the
            // picker.
            regionView.setText(regionList.get(0).getName());
            regionCode = regionList.get(0).getExtra();
            regionId = regionList.get(0).getId();
            regionName = regionList.get(0).getName();

            phoneInput = (EditText) findViewById(R.id.register_next_phone);
            // Tapping a field clears the error that validation put on it; the other inputs below
            // do the same.
            phoneInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneInput.getError() != null) {
                        phoneInput.setError(null);
                    }
                }
            });
            // The hint follows the phone text as it is typed, formatted from main_reg_phone with
            // the current dialing code and number.
            phoneInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    phoneHintView.setText(getString(R.string.main_reg_phone, regionCode, phoneInput.getText().toString()));
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // The watcher reads phoneHintView only when the text changes, which happens after this
            // assignment.
            phoneHintView = (TextView) findViewById(R.id.register_next_phone_view);
            phoneHintView.setText(getString(R.string.main_reg_phone, regionCode, phoneInput.getText().toString()));

            passInput = (EditText) findViewById(R.id.register_next_pass);
            passInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (passInput.getError() != null) {
                        passInput.setError(null);
                    }
                }
            });
            confirmPassInput = (EditText) findViewById(R.id.register_next_pass_conf);
            confirmPassInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmPassInput.getError() != null) {
                        confirmPassInput.setError(null);
                    }
                }
            });
            verifyInput = (EditText) findViewById(R.id.register_next_verify);
            verifyInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (verifyInput.getError() != null) {
                        verifyInput.setError(null);
                    }
                }
            });

            codeInput = (EditText) findViewById(R.id.register_next_code_input);

            TextView readView = (TextView) findViewById(R.id.register_next_agree);
            SpannableString spannableString = new SpannableString(this.getText(R.string.main_reg_read_green));
            // The underline spans the whole agreement text, marking it as a link that opens
            // AgreementActivity.
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            readView.setText(spannableString);
            readView.setOnClickListener(this);

            verifyButton = (TextView) findViewById(R.id.register_next_get_verify);
            verifyButton.setOnClickListener(this);

            Button registerButton = (Button) findViewById(R.id.register_next_reg_btn);
            registerButton.setOnClickListener(this);

            CheckBox checkAgreed = (CheckBox) findViewById(R.id.register_next_check);
            // Checked to match the initial value of agreed; the listener keeps the field in step
            // with every later change.
            checkAgreed.setChecked(true);
            checkAgreed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        agreed = true;
                    } else {
                        agreed = false;
                    }
                }
            });
        } else {
            Toast.makeText(RegisterNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }

        // The back button is wired in every case, so the user can leave even when the regions
        // failed to load.
        ImageView backButton = (ImageView) findViewById(R.id.register_next_back);
        backButton.setOnClickListener(this);
    }

    /**
     * Hides the soft keyboard from the focused view's window whenever the activity pauses, for
     * example while the next screen opens.
     */
    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
