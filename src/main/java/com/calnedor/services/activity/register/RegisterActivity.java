/*
 * Logs the user in with a region dial code, phone and password, then moves on to the next page.
 * onCreate loads the region list, either from the cache or by a direct request, preselects the
 * region last used, and wires the buttons. The login button validates the inputs, copies them into
 * fields and starts LoginTask, which posts them in the background. On SUCCESS the password and
 * region name are stored, the user info is saved, and openNextPage chooses where to go from
 * Applications.loginTarget. The forgot-password screen receives the current dial code, region and
 * phone.
 */
package com.calnedor.services.activity.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.AppActivity;
import com.calnedor.services.R;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.myBooking.MyBookingListActivity;
import com.calnedor.services.activity.myData.MyProfileActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.myTask.MyTaskActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The log-in screen: phone region, phone and password are posted to url_login as
 * RegisterNextActivity's LoginTask posts them, and the reply's session is kept as AppActivity keeps
 * it. It leads to RegisterNextActivity to register (which finishes this screen through instance)
 * and to RegisterGetPassActivity for a forgotten password. After log-in, loginTarget 1 to 5 opens
 * the page RegisterSuccessActivity opens for it, and a booking parked while logged out (6 to 14, 29)
 * is sent by RegisterSuccessActivity; other codes return to the screen that asked for the log-in,
 * and the home screen is brought back if a log-out closed it.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    /**
     * Set to the newest instance in onCreate and never cleared here.
     */
    public static Activity instance;

    private TextView regionView;
    private EditText phoneInput;
    private EditText passInput;
    /**
     * Region entries whose extra holds the dial code. It is null or empty when neither the cache
     * nor the request produced any.
     */
    private List<LabelValue> regionList;
    /** Dial code of the chosen region, sent as "acode". */
    private String regionCode;
    /**
     * phone and password are copied from the inputs on the UI thread before LoginTask starts, so
     * the background thread reads fixed values.
     */
    private String phone;
    private String password;

    /**
     * The countries with their dial codes (id, name, extra dial code), cached in
     * Applications.modelList; loaded synchronously from url_phone_region when the cache is empty.
     */
    private void loadRegions() {
        // A non-empty cached list is reused without any request.
        regionList = Applications.modelList;
        if (regionList != null && !regionList.isEmpty()) {
            return;
        }
        // Unlike the log-in, this post is made directly inside this method, not in an AsyncTask.
        Applications.instance.prepareRequest();
        Map<String, Object> map = new HashMap<String, Object>();
        Applications.instance.addCommonParams(map);
        map.put("level", "--");
        RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        Map response;
        try {
            response = restTemplate.postForObject(Applications.buildUrl(getString(R.string.url_phone_region)), map, Map.class);
        } catch (RestClientException e) {
            response = null;
        }
        // A new empty list is always built here. It is stored in Applications.modelList only on a
        // SUCCESS reply, so after a failed load the next call requests the list again.
        regionList = new ArrayList<LabelValue>();
        if (response != null && response.get("return_code").toString().equals("SUCCESS")) {
            for (Map region : (List<Map>) response.get("data")) {
                // Each row becomes a LabelValue of id, name and the dial code from "code", which
                // later becomes regionCode.
                regionList.add(new LabelValue((String) region.get("id"), (String) region.get("name"), (String) region.get("code")));
            }
            Applications.modelList = regionList;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        Applications.instance.setupTitleLayout((LinearLayout) findViewById(R.id.register_title_layout));

        // Offline, no request is made, but a cached list still lets the form work.
        if (Applications.isNetworkAvailable(this)) {
            loadRegions();
        }
        // The login form is wired only when regions exist. Otherwise regionView, phoneInput and
        // passInput stay null and the login button gets no listener.
        if (regionList != null && !regionList.isEmpty()) {
            // The phone and region left by the last log-out are offered again.
            LabelValue region = regionList.get(0);
            // The loop has no break, so when several regions share the dial code in
            // Applications.lastRegion, the last one wins. When none match, the first region is
            // kept.
            for (LabelValue lv : regionList) {
                if (lv.getExtra().equals(Applications.lastRegion)) {
                    region = lv;
                }
            }
            regionView = (TextView) findViewById(R.id.register_phone_region);
            regionView.setText(region.getName());
            regionView.setOnClickListener(this);
            regionCode = region.getExtra();
            phoneInput = (EditText) findViewById(R.id.register_phone);
            phoneInput.setText(Applications.lastPhone);
            passInput = (EditText) findViewById(R.id.register_pass);
            findViewById(R.id.register_login_btn).setOnClickListener(this);
        } else {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
        findViewById(R.id.register_new).setOnClickListener(this);
        findViewById(R.id.register_forget_pass).setOnClickListener(this);
        findViewById(R.id.register_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.register_phone_region:
                // This case can only run once the form is wired, so regionList is non-empty here.
                String[] names = new String[regionList.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = regionList.get(i).getName();
                }
                new ListPickerDialog(this, names, regionView.getText().toString(), new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dlg) {
                        dlg.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dlg, String result, int which) {
                        dlg.dismiss();
                        regionView.setText(result);
                        // which indexes regionList in the same order as names, so it gives the
                        // chosen region's dial code.
                        regionCode = regionList.get(which).getExtra();
                    }
                }, getString(R.string.select_dlg_country)).show();
                break;
            case R.id.register_login_btn:
                if (validateLogin()) {
                    phone = phoneInput.getText().toString();
                    password = passInput.getText().toString();
                    new LoginTask().execute();
                }
                break;
            case R.id.register_new:
                startActivity(new Intent(this, RegisterNextActivity.class));
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case R.id.register_forget_pass:
                Intent intent = new Intent(this, RegisterGetPassActivity.class);
                intent.putExtra("acode", regionCode);
                // The region and phone views are null when no regions loaded, and null is passed
                // for them then.
                intent.putExtra("region", regionView == null ? null : regionView.getText().toString());
                intent.putExtra("phone", phoneInput == null ? null : phoneInput.getText().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
        }
    }

    /** The phone and password rules of RegisterNextActivity, first failure only. */
    private boolean validateLogin() {
        // Example: a 7-character phone fails on length alone, and a valid phone with a 5-character
        // password fails the last check. Each failure marks the field with an error and shows the
        // same text as a toast.
        String phoneText = phoneInput.getText().toString();
        String passText = passInput.getText().toString();
        if (phoneText.isEmpty()) {
            phoneInput.setError(getString(R.string.empty_phone));
            Toast.makeText(this, getString(R.string.empty_phone), Toast.LENGTH_SHORT).show();
        } else if (phoneText.length() < 8 || !ImageUtils.isDigits(phoneText)) {
            phoneInput.setError(getString(R.string.error_phone));
            Toast.makeText(this, getString(R.string.error_phone), Toast.LENGTH_SHORT).show();
        } else if (passText.isEmpty()) {
            passInput.setError(getString(R.string.empty_password));
            Toast.makeText(this, getString(R.string.empty_password), Toast.LENGTH_SHORT).show();
        } else if (passText.length() < 6) {
            passInput.setError(getString(R.string.error_pass));
            Toast.makeText(this, getString(R.string.error_pass), Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    /** Opens the page that loginTarget names and closes this screen. */
    private void openNextPage() {
        // intent stays null for targets outside the listed codes, so then at most the home screen
        // is started before this screen closes.
        Intent intent = null;
        switch (Applications.loginTarget) {
            case 1:
            // Targets 1 and 5 both open the profile page.
            case 5:
                intent = new Intent(this, MyProfileActivity.class);
                break;
            case 2:
                intent = new Intent(this, MyBookingListActivity.class);
                break;
            case 3:
                intent = new Intent(this, MyTaskActivity.class);
                break;
            case 4:
                intent = new Intent(this, MyScheduleListActivity.class);
                break;
            case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 29:
                // A booking parked while logged out: RegisterSuccessActivity sends it as after registering.
                intent = new Intent(this, RegisterSuccessActivity.class).putExtra("code", "no").putExtra("send", true);
                break;
            default:
                break;
        }
        // The home activity is started first when it is not running, so the target page opens on
        // top of it.
        if (!Applications.mainActivityRunning) {
            startActivity(new Intent(this, LunchActivity.class));
        }
        if (intent != null) {
            startActivity(intent);
        }
        // The screen closes for every target.
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Posts the log-in on a background thread, with a loading dialog shown while it runs.
     */
    class LoginTask extends AsyncTask<Void, Void, Map> {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(RegisterActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(Void... params) {
            Map<String, Object> map = new HashMap<String, Object>();
            Applications.instance.addCommonParams(map);
            // regionCode is the dial code chosen in the picker or preselected in onCreate.
            map.put("acode", regionCode);
            map.put("pm", phone);
            map.put("pass", password);
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                return restTemplate.postForObject(Applications.buildUrl(getString(R.string.url_login)), map, Map.class);
            } catch (RestClientException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map response) {
            progressDialog.dismiss();
            if (response == null) {
                return;
            }
            if (response.get("return_code").toString().equals("SUCCESS")) {
                // The chat account's password is the user's password.
                Applications.preferenceStore.put("ch_pass", password);
                // The region's display name is stored, read from the view, not the dial code.
                Applications.preferenceStore.put("region", regionView.getText().toString());
                // The user info is saved before openNextPage starts the next screens.
                AppActivity.saveUserInfo(RegisterActivity.this, (Map) response.get("info"));
                openNextPage();
            } else {
                // A reply other than SUCCESS shows err_code_desc and leaves the form filled for
                // another try.
                Toast.makeText(RegisterActivity.this, response.get("err_code_desc").toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
