/*
 * Lets the user view and set the Alipay account and account name tied to their uid. When the
 * screen opens online, LoadUserTask posts the uid with the common params and pre-fills both inputs
 * from the reply. Tapping the register button checks that both inputs are non-empty, then
 * RegisterTask posts them. Each task shows a LoadingDialog in onPreExecute and closes it on the
 * main thread before acting on the reply. A reply whose return_code is not SUCCESS shows its
 * err_code_desc. Opened offline, the screen only wires the back button and loads nothing.
 */
package com.calnedor.services.activity.myData;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.dialog.AlipayTxtDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * One click handler serves both the register button and the back image, and the view id picks the
 * action.
 */
public class AlipayUserActivity extends Activity implements View.OnClickListener {
    private EditText accountInput;
    private EditText nameInput;
    private TextView contentText;

    @Override
    public void onClick(View v) {
        // The register button gets this listener only when onCreate found a network, so offline
        // only the back case can arrive here.
        switch (v.getId()) {
            case R.id.my_alipay_user_btn:
                // The account is checked first, so when both inputs are empty only the account
                // hint is shown.
                if (accountInput.getText().toString() == null || accountInput.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.my_data_alipay_user_inp_hint), Toast.LENGTH_LONG).show();
                } else if (nameInput.getText().toString() == null || nameInput.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.my_data_alipay_user_name_inp_hint), Toast.LENGTH_LONG).show();
                } else {
                    // Argument order matters: postRegister reads s[0] as the account and s[1] as
                    // the name.
                    new RegisterTask().execute(accountInput.getText().toString(), nameInput.getText().toString());
                }
                break;
            case R.id.my_alipay_user_back:
                finish();
                // Called right after finish so the closing screen uses the right-slide animation
                // instead of the default one.
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        // Android requires window features to be requested before setContentView adds content, so
        // this must stay above the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alipay_user);

        LinearLayout layout = (LinearLayout)findViewById(R.id.my_alipay_user_title_layout);
        Applications.instance.setupTitleLayout(layout);
        // Offline, the inputs and content text are never looked up and stay null, and no load
        // starts.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            accountInput = (EditText) findViewById(R.id.my_alipay_user_inp);
            nameInput = (EditText) findViewById(R.id.my_alipay_user_name_inp);
            contentText = (TextView) findViewById(R.id.my_alipay_user_content_txt);
            Button registerButton = (Button) findViewById(R.id.my_alipay_user_btn);
            registerButton.setOnClickListener(this);
            // Pre-fills the form from the account already stored on the server.
            new LoadUserTask().execute();
        }
        ((ImageView) findViewById(R.id.my_alipay_user_back)).setOnClickListener(this);
    }

    /**
     * Takes the account and name strings and yields the parsed reply map, or null when the request
     * failed.
     */
    class RegisterTask extends AsyncTask<String, Void, Map> {
        LoadingDialog dialog;

        /**
         * Sends the common params plus uid, account and aname. A RestClientException leaves the
         * result null, and showResult then shows the network hint.
         */
        protected Map postRegister(String... s) {
            Map map = null;
            String url = Applications.buildUrl(getString(R.string.url_alipay_register_user));
            Map<String, String> params = new HashMap<>();
            Applications.instance.addCommonParams(params);
            params.put("uid", Applications.preferenceStore.get("uid"));
            params.put("account", s[0]);
            params.put("aname", s[1]);
            // A new RestTemplate is built for each call, and the Jackson converter turns the JSON
            // reply into the Map result.
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                // Blocking call; it runs on the AsyncTask worker thread through doInBackground.
                map = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return map;
        }

        @Override
        protected Map doInBackground(String... params) {
            // Runs off the main thread, so it must not touch views.
            return postRegister(params);
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread before the background work starts, and dismissed in
            // showResult.
            dialog = new LoadingDialog(AlipayUserActivity.this);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            showResult(result);
        }

        protected void showResult(Map result) {
            // Dismissed first so the dialog closes on every outcome, including a null result.
            dialog.dismiss();
            if (result != null) {
                // Any return_code other than SUCCESS falls through to the err_code_desc toast.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    AlipayTxtDialog alipayTxtDialog = new AlipayTxtDialog(AlipayUserActivity.this, getString(R.string.my_data_alipay_user_dlg_content), R.mipmap.icon_alipay_user, getString(R.string.my_data_alipay_user_dlg_title));
                    alipayTxtDialog.show();
                } else {
                    Toast.makeText(AlipayUserActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AlipayUserActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    class LoadUserTask extends AsyncTask<String, Void, Map> {
        LoadingDialog dialog;

        /**
         * Ignores its arguments and sends only the common params and the uid.
         */
        protected Map fetchUser(String... params) {
            Map map = null;
            String url = Applications.buildUrl(getString(R.string.url_alipay_get_user));
            Map<String, String> requestBody = new HashMap<>();
            Applications.instance.addCommonParams(requestBody);
            requestBody.put("uid", Applications.preferenceStore.get("uid"));
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                map = restTemplate.postForObject(url, requestBody, Map.class);
            } catch (RestClientException e) {
            }
            return map;
        }

        @Override
        protected Map doInBackground(String... params) {
            return fetchUser(params);
        }

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(AlipayUserActivity.this);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            showUser(result);
        }

        /**
         * With a null result only the dialog is dismissed, and no message is shown.
         */
        protected void showUser(Map result) {
            dialog.dismiss();
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    // A missing key gives null, which leaves that input as it was.
                    String accountStr = (String) result.get("account");
                    String nameStr = (String) result.get("aname");
                    if (accountStr != null && !accountStr.isEmpty()) {
                        accountInput.setText(accountStr);
                    }
                    if (nameStr != null && !nameStr.isEmpty()) {
                        nameInput.setText(nameStr);
                    }
                    // hide the hint once both values are already bound
                    if (accountStr != null && !accountStr.isEmpty() && nameStr != null && !nameStr.isEmpty()) {
                        contentText.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(AlipayUserActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
