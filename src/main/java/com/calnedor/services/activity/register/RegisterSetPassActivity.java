/*
 * Finishes a registration flow by setting the account password. The region code, verification code
 * and phone number come from the launching Intent. The password and its confirmation are checked
 * on the device, then all four values and the common parameters are posted as a form on a
 * background task. A SUCCESS return_code stores the password, stops the notification service and
 * closes this screen and the previous registration screen; any other code shows the server's error
 * text.
 */
package com.calnedor.services.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.apps.NotificationService;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RegisterSetPassActivity extends Activity implements View.OnClickListener {

    private TextView passwordInput;
    private TextView confirmPasswordInput;
    /**
     * password is copied from the input on the UI thread just before the task starts, and
     * postPassword reads it from the background thread.
     */
    private String regionCode, phone, password;
    private String verifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_set_pass);

        LinearLayout title = (LinearLayout) findViewById(R.id.register_set_pass_title_layout);
        Applications.instance.setupTitleLayout(title);
        // These extras are sent back under the same keys in postPassword; a missing extra stays
        // null, and validateInput checks only regionCode.
        regionCode = getIntent().getStringExtra("acode");
        verifyCode = getIntent().getStringExtra("code");
        phone = getIntent().getStringExtra("phone");

        // When offline at creation, the password fields stay null and the send button gets no
        // listener, so only the back button responds.
        if(!Applications.isNetworkAvailable(this)){
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }else{
            passwordInput = (TextView) findViewById(R.id.register_next_pass);
            passwordInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a field clears the error marker that validateInput may have set on
                    // it.
                    if(passwordInput.getError() != null)
                        passwordInput.setError(null);
                }
            });
            confirmPasswordInput = (TextView) findViewById(R.id.register_next_pass_conf);
            confirmPasswordInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(confirmPasswordInput.getError() != null)
                        confirmPasswordInput.setError(null);
                }
            });

            Button nextBtn = (Button) findViewById(R.id.reg_set_pass_send_btn);
            nextBtn.setOnClickListener(this);
        }

        ImageView backBtn = (ImageView) findViewById(R.id.reg_set_pass_back);
        backBtn.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden only when some view has focus, because the window token is taken
        // from that view.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_set_pass_send_btn:
                // The network is checked again on each send, since it may have dropped after
                // onCreate.
                if(!Applications.isNetworkAvailable(this)){
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                    return;
                }

                if(validateInput()){
                    // The text is read here, before execute, so the background work uses a plain
                    // String and does not touch the view.
                    password = passwordInput.getText().toString();
                    new SetPassTask().execute();
                }
                break;
            case R.id.reg_set_pass_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
        }
    }

    /**
     * Checks run in order and only the first failure is reported: for a password "abc" with an
     * empty confirmation, the length check fails (3 < 6) and the confirmation is never examined.
     * Returns true only when every check passes.
     */
    private boolean validateInput(){
        if(regionCode == null || regionCode.isEmpty()){
            Toast.makeText(this, getString(R.string.empty_region_code), Toast.LENGTH_SHORT).show();
        }else if(passwordInput.getText().toString() == null || passwordInput.getText().toString().isEmpty()){
            passwordInput.setError(getString(R.string.empty_password));
            Toast.makeText(this, getString(R.string.empty_password), Toast.LENGTH_SHORT).show();
        }else if (passwordInput.getText().toString().length() < 6) {
            passwordInput.setError(getString(R.string.error_pass));
            Toast.makeText(this, getString(R.string.error_pass), Toast.LENGTH_SHORT).show();
        }else if(confirmPasswordInput.getText().toString() == null || confirmPasswordInput.getText().toString().isEmpty()){
            confirmPasswordInput.setError(getString(R.string.empty_confirm_password));
            Toast.makeText(this, getString(R.string.empty_confirm_password), Toast.LENGTH_SHORT).show();
        }else if(!confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString())){
            confirmPasswordInput.setError(getString(R.string.error_confirm_password));
            Toast.makeText(this, getString(R.string.error_confirm_password), Toast.LENGTH_SHORT).show();
        }else{
            return true;
        }
        return false;
    }

    /**
     * execute() is called with no arguments, so the varargs array reaches postPassword empty and
     * the form values come from the outer activity's fields.
     */
    class SetPassTask extends AsyncTask<String, Void, Map> {
        LoadingDialog loadingDialog;

        @Override
        protected Map doInBackground(String... strings) {
            return postPassword(strings);
        }

        @Override
        protected void onPostExecute(Map map) {
            handleResult(map);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created on the UI thread before the request and dismissed in
            // handleResult, so it stays up for the whole request.
            loadingDialog = new LoadingDialog(RegisterSetPassActivity.this);
            loadingDialog.show();
        }

        protected Map postPassword(String... strings){
            String url = Applications.buildUrl(getString(R.string.url_change_pass));
            Map<String, String> postForm = new HashMap<>();
            // Common parameters go in first, so the four keys put below replace any entry with the
            // same name.
            Applications.instance.addCommonParams(postForm);
            postForm.put("acode", regionCode);
            postForm.put("pass", password);
            postForm.put("code", verifyCode);
            postForm.put("phone", phone);

            Map response = null;

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            // The Jackson converter lets the JSON reply be read into a Map.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try{
                // A RestClientException leaves response null, which handleResult reports with the
                // same network message used when offline.
                response = restTemplate.postForObject(url, postForm, Map.class);
            }catch (RestClientException e){}
            return response;
        }

        protected void handleResult(Map responseMap){
            // The dialog is dismissed before any branch, so it closes on every outcome, including
            // a null reply.
            loadingDialog.dismiss();

            if(responseMap == null){
                Toast.makeText(RegisterSetPassActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                return;
            }

            // The reply must contain return_code; on success return_msg is shown, and otherwise
            // err_code_desc is shown.
            if(responseMap.get("return_code").toString().equals("SUCCESS")){
                Toast.makeText(RegisterSetPassActivity.this, responseMap.get("return_msg").toString(), Toast.LENGTH_SHORT).show();

                // The password is saved under "ch_pass" as typed; it has already passed
                // validateInput.
                Applications.preferenceStore.put("ch_pass", passwordInput.getText().toString());
                // The notification service is stopped before both registration screens close.
                stopService(new Intent(RegisterSetPassActivity.this, NotificationService.class));
                // Close the previous registration step as well
                ((RegisterGetPassActivity) RegisterGetPassActivity.instance).finish();
                finish();
            }else{
                Toast.makeText(RegisterSetPassActivity.this, responseMap.get("err_code_desc").toString(), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
