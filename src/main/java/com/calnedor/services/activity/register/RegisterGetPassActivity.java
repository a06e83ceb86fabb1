/*
 * Lets a user who forgot the password request an SMS code for a phone and pass it on to the next
 * screen. onCreate binds the views and routes three buttons to onClick. "Get code" checks the
 * phone and the network, then runs VerifyCodeTask, which posts the signed common parameters with
 * the region code and phone. onPostExecute reports the server's answer. "Next" forwards the
 * region, the typed code and the phone. The phone typed is copied into a field before the task
 * starts, and the background thread reads that copy.
 */
package com.calnedor.services.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Forgotten password, step one: for the region the log-in screen hands over ("acode" dial code,
 * "region" name) and a phone, an SMS code is asked from url_get_verify_code as
 * RegisterNextActivity asks it; then RegisterSetPassActivity gets "acode", "code" and "phone" and
 * finishes this screen through instance.
 */
public class RegisterGetPassActivity extends Activity implements View.OnClickListener {
    /**
     * Reassigned on every onCreate, so it always points at the most recently created instance of
     * this screen.
     */
    public static Activity instance;

    /**
     * Dial code from the "acode" extra, or null if the extra is absent. It is sent as "code" in
     * the code request and forwarded as "acode".
     */
    private String regionCode;
    /**
     * Set on the main thread just before VerifyCodeTask runs, so doInBackground never reads the
     * EditText from its worker thread.
     */
    private String phone;
    private EditText phoneInput;
    private EditText verifyInput;
    private TextView verifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Paired with setupTitleLayout below. The window draws under a translucent status bar, and
        // the title bar is then padded by the status bar height.
        Applications.instance.addActivity(this);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_get_pass);
        Applications.instance.setupTitleLayout((LinearLayout) findViewById(R.id.register_get_pass_title_layout));

        regionCode = getIntent().getStringExtra("acode");
        ((TextView) findViewById(R.id.register_get_pass_region)).setText(getIntent().getStringExtra("region"));
        phoneInput = (EditText) findViewById(R.id.register_get_pass_phone);
        // Prefills the phone passed in; a null extra leaves the field empty.
        phoneInput.setText(getIntent().getStringExtra("phone"));
        verifyInput = (EditText) findViewById(R.id.register_get_pass_verify);
        verifyButton = (TextView) findViewById(R.id.register_get_pass_get_verify);
        verifyButton.setOnClickListener(this);
        findViewById(R.id.register_get_pass_next).setOnClickListener(this);
        findViewById(R.id.register_get_pass_back).setOnClickListener(this);
    }

    /** The phone rule of RegisterNextActivity's "get code": not empty, at least 8 characters. */
    private boolean validatePhone() {
        // Only the length is checked, not the characters. For example, "1234567" (7 chars) shows
        // error_phone, while "12345678" passes.
        String phoneText = phoneInput.getText().toString();
        if (phoneText.isEmpty()) {
            phoneInput.setError(getString(R.string.empty_phone));
            Toast.makeText(this, getString(R.string.empty_phone), Toast.LENGTH_SHORT).show();
        } else if (phoneText.length() < 8) {
            phoneInput.setError(getString(R.string.error_phone));
            Toast.makeText(this, getString(R.string.error_phone), Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_get_pass_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.register_get_pass_get_verify:
                if (validatePhone()) {
                    if (Applications.isNetworkAvailable(this)) {
                        // Red marks a request in flight. onPostExecute turns it white again only
                        // on a SUCCESS reply, so after a failure it stays red.
                        verifyButton.setTextColor(Color.RED);
                        phone = phoneInput.getText().toString();
                        new VerifyCodeTask().execute();
                    } else {
                        Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.register_get_pass_next:
                // Passing needs only a non-empty code; whether it matches the SMS is not checked
                // on this screen.
                if (validatePhone()) {
                    if (verifyInput.getText().toString().isEmpty()) {
                        verifyInput.setError(getString(R.string.empty_verify));
                        Toast.makeText(this, getString(R.string.empty_verify), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(this, RegisterSetPassActivity.class);
                        intent.putExtra("acode", regionCode);
                        intent.putExtra("code", verifyInput.getText().toString());
                        intent.putExtra("phone", phoneInput.getText().toString());
                        startActivity(intent);
                        // This screen is not finished here and stays on the back stack.
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    }
                }
                break;
        }
    }

    class VerifyCodeTask extends AsyncTask<Void, Void, Map> {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(RegisterGetPassActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(Void... params) {
            Map<String, Object> map = new HashMap<String, Object>();
            Applications.instance.addCommonParams(map);
            // Here "code" carries the region dial code; the "code" extra sent to the next screen
            // carries the SMS code instead.
            map.put("code", regionCode);
            map.put("phone", phone);
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            // The Jackson converter serializes the map as a JSON body and parses the JSON reply
            // into a Map.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                return restTemplate.postForObject(Applications.buildUrl(getString(R.string.url_get_verify_code)), map, Map.class);
            } catch (RestClientException e) {
                // Any RestClientException, including HTTP error statuses, collapses to null. The
                // UI thread then reports that as a network problem.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map response) {
            progressDialog.dismiss();
            if (response == null) {
                Toast.makeText(RegisterGetPassActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                return;
            }
            // Any return_code other than "SUCCESS" shows the server's err_code_desc and leaves the
            // button colour unchanged.
            if (response.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(RegisterGetPassActivity.this, response.get("return_msg").toString(), Toast.LENGTH_SHORT).show();
                verifyButton.setTextColor(Color.WHITE);
            } else {
                Toast.makeText(RegisterGetPassActivity.this, response.get("err_code_desc").toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
