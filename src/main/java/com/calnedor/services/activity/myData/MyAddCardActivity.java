/*
 * Collects a shop name and a card number, checks them, and posts them to the server to add a card.
 * onCreate picks the mode from the "flag" extra. Without the flag, the shop comes from a
 * serialized model; its name is filled in and locked, and its id is sent with the request. The add
 * button checks both fields and the network before starting AddCardTask. That task posts in the
 * background and closes the screen when the reply is SUCCESS.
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
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Adds a store card, opened from MyCardPackageActivity. With "flag" true the user types the shop
 * name and the card number; otherwise the shop is the one in the "model" extra and only the number
 * is typed. The card package reloads its list when this screen closes.
 */
public class MyAddCardActivity extends Activity implements View.OnClickListener {
    private EditText shopInput;
    private EditText cardInput;
    /**
     * Set only in shop mode. AddCardTask sends "sid" only when this is present.
     */
    private EuropMainListModel shopModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_add_card);

        LinearLayout layout = (LinearLayout) findViewById(R.id.my_add_card_title_layout);
        Applications.instance.setupTitleLayout(layout);

        shopInput = (EditText) findViewById(R.id.my_add_card_shop_inp);
        cardInput = (EditText) findViewById(R.id.my_add_card_card_inp);
        // In shop mode the shop is given and cannot be changed.
        if (!getIntent().getBooleanExtra("flag", false)) {
            // The "model" extra is read without a null check, so callers in shop mode must supply
            // it. Disabling the field keeps the sent shop name the same as the model's name.
            shopModel = (EuropMainListModel) getIntent().getSerializableExtra("model");
            shopInput.setText(shopModel.getName());
            shopInput.setEnabled(false);
        }
        ((Button) findViewById(R.id.my_add_card_btn)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.my_add_card_back)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_add_card_btn:
                // The checks run in the order shop, card, network, and only the first failure is
                // shown. Only emptiness is tested, so a name made of spaces passes.
                if (shopInput.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.my_add_card_shop_hint), Toast.LENGTH_LONG).show();
                } else if (cardInput.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.my_add_card_card_hint), Toast.LENGTH_LONG).show();
                } else if (!Applications.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                } else {
                    // The card number goes first and the shop name second, to match s[0] and s[1]
                    // in doInBackground.
                    new AddCardTask().execute(cardInput.getText().toString(), shopInput.getText().toString());
                }
                break;
            case R.id.my_add_card_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
        }
    }

    /**
     * Shows a loading dialog while one add request runs on a background thread.
     */
    class AddCardTask extends AsyncTask<String, Void, Map> {
        LoadingDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(MyAddCardActivity.this);
            dialog.show();
        }

        /**
         * Sends uid, the card number as "card" and the shop name as "shop", plus the shop id as
         * "sid" in shop mode.
         */
        @Override
        protected Map doInBackground(String... s) {
            // Stays null when the post throws RestClientException, and onPostExecute reports that
            // as a network problem.
            Map map = null;
            String url = Applications.buildUrl(getString(R.string.url_booking_add_card));
            Map<String, Object> params = new HashMap<>();
            Applications.instance.addCommonParams(params);
            // The user id is sent exactly as the shared preference store holds it.
            params.put("uid", Applications.preferenceStore.get("uid"));
            params.put("card", s[0]);
            params.put("shop", s[1]);
            if (shopModel != null) {
                // The numeric shop id is sent as its decimal string.
                params.put("sid", String.valueOf(shopModel.getId()));
            }
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                map = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map result) {
            dialog.dismiss();
            if (result != null) {
                // On SUCCESS, the server's return_msg is shown and the screen closes. Any other
                // code shows err_code_desc and keeps the form open for another try.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(MyAddCardActivity.this, (String) result.get("return_msg"), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {
                    Toast.makeText(MyAddCardActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MyAddCardActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }
}
