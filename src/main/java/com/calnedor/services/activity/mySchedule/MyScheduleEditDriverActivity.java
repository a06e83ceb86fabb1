/*
 * Loads the driver and car details for one schedule into four input fields and posts the edited
 * values back. onCreate looks up the inputs and starts LoadDriverEditTask, whose handleResult
 * fills them from the "info" map. A submit click runs validateInputs, copies the field texts into
 * carName, driverName, cardNumber and phone, and starts SendDriverEditTask, which posts them with
 * the car id. After a successful save the open MyScheduleEditActivity is finished and reopened for
 * the same schedule.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The "jid" extra selects the schedule whose driver details are loaded. The "cid" extra identifies
 * the car record that the save request carries.
 */
public class MyScheduleEditDriverActivity extends Activity implements View.OnClickListener {
    //车型
    private EditText typeInput;
    //司机姓名
    private EditText nameInput;
    //司机手机号
    private EditText phoneInput;
    //驾驶证号
    private EditText numberInput;
    //日程安排流水号
    private String scheduleId;
    //司机车子流水号
    private String carId;
    //发送的车型
    private String carName;
    //发送司机姓名
    private String driverName;
    //发送驾驶证号
    private String cardNumber;
    //发送手机号
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_edit_driver);
        LinearLayout title = ((LinearLayout) findViewById(R.id.my_schedule_edit_driver_title_layout));
        Applications.instance.setupTitleLayout(title);
        // jid is sent with the load and reused to reopen the parent editor after saving. cid is
        // only sent with the save request.
        scheduleId = getIntent().getStringExtra("jid");
        carId = getIntent().getStringExtra("cid");
        // When offline, the inputs stay null, nothing is loaded and the submit button gets no
        // listener, so only the back button works.
        if(!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            typeInput = ((EditText) findViewById(R.id.my_schedule_edit_driver_type));
            nameInput = ((EditText) findViewById(R.id.my_schedule_edit_driver_name));
            numberInput = ((EditText) findViewById(R.id.my_schedule_edit_driver_number));
            phoneInput = ((EditText) findViewById(R.id.my_schedule_edit_driver_phone));
            Button submitBtn = (Button) findViewById(R.id.my_schedule_edit_driver_btn);
            submitBtn.setOnClickListener(this);
            // Started after the inputs are assigned. Its handleResult runs on the main thread only
            // after onCreate returns and writes into those inputs.
            new LoadDriverEditTask().execute();
        }
        ImageView backBtn = ((ImageView) findViewById(R.id.my_schedule_edit_driver_back));
        backBtn.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_schedule_edit_driver_back:
                this.finish();
                // Plays the slide-out animation for the screen just finished.
                overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                break;
            case R.id.my_schedule_edit_driver_btn:
                if(!Applications.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                } else {
                    // The texts are copied into plain fields only after validation passes.
                    // doInBackground then works from strings captured at tap time instead of
                    // touching the views.
                    if(validateInputs()) {
                        //赋值
                        carName = typeInput.getText().toString();
                        driverName = nameInput.getText().toString();
                        cardNumber = numberInput.getText().toString();
                        phone = phoneInput.getText().toString();
                        //请求
                        new SendDriverEditTask().execute();
                    }
                }
                break;
        }
    }

    /**
     * 验证输入
     * @return
     */
    private boolean validateInputs() {
        // Checks name, licence number and phone in that order and stops at the first empty one, so
        // at most one toast shows per tap. The car type is not checked and may be sent empty.
        boolean result = true;
        if(nameInput.getText().toString() == null || nameInput.getText().toString().isEmpty()) {
            Toast.makeText(MyScheduleEditDriverActivity.this,
                    getString(R.string.myschedule_edit_driver_empty_name), Toast.LENGTH_LONG).show();
            result = false;
        } else if(numberInput.getText().toString() == null || numberInput.getText().toString().isEmpty()) {
            Toast.makeText(MyScheduleEditDriverActivity.this,
                    getString(R.string.myschedule_edit_driver_empty_number), Toast.LENGTH_LONG).show();
            result = false;
        } else if(phoneInput.getText().toString() == null || phoneInput.getText().toString().isEmpty()) {
            Toast.makeText(MyScheduleEditDriverActivity.this,
                    getString(R.string.myschedule_edit_driver_empty_phone), Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * 描述：异步发送司机编辑内容
     */
    class SendDriverEditTask extends AsyncTask <String,Integer,Map> {
        LoadingDialog progress;

        @Override
        protected Map doInBackground(String... params) {
            // Sends the common parameters, the user id, the car id and the four edited values,
            // with JSON and form converters added to the template.
            Applications.instance.prepareRequest();
            Map result = null;
            String url = Applications.buildUrl(getString(R.string.url_myschedule_send_driver_edit_data));
            HashMap<String, Object> postParam = new HashMap<>();
            Applications.instance.addCommonParams(postParam);
            postParam.put("uid", Applications.preferenceStore.get("uid"));
            postParam.put("cid", carId);
            postParam.put("cname", carName);
            postParam.put("drvname", driverName);
            postParam.put("cn", cardNumber);
            postParam.put("phone", phone);
            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                // A RestClientException leaves result null, which handleResult reports with the
                // network message.
                result = template.postForObject(url, postParam, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(MyScheduleEditDriverActivity.this);
            progress.show();
        }

        protected void handleResult(Map result) {
            // Dismissed first so the loading dialog closes whatever the outcome.
            progress.dismiss();
            if (result != null) {
                // "return_code" is read without a null check. Only "SUCCESS" counts as success,
                // and any other value shows "err_code_desc".
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(MyScheduleEditDriverActivity.this,
                            (String) result.get("return_msg"), Toast.LENGTH_LONG).show();
                    //销毁MyScheduleEditActivity
                    MyScheduleEditActivity activity = (MyScheduleEditActivity) MyScheduleEditActivity.currentActivity;
                    activity.finish();
                    //销毁当前页面
                    Intent intent = new Intent(MyScheduleEditDriverActivity.this, MyScheduleEditActivity.class);
                    intent.putExtra("jid", scheduleId);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                } else {
                    Toast.makeText(MyScheduleEditDriverActivity.this,
                            (String) result.get("err_code_desc"),Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MyScheduleEditDriverActivity.this,
                        getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 描述：异步请求加载司机编辑内容
     */
    class LoadDriverEditTask extends AsyncTask <String,Integer,Map> {
        LoadingDialog progress;

        @Override
        protected Map doInBackground(String... params) {
            // Uses the same request setup as the save task, but sends only the user id and the
            // schedule id.
            Applications.instance.prepareRequest();
            Map result = null;
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_driver_edit_data));
            HashMap<String, Object> postParam = new HashMap<>();
            Applications.instance.addCommonParams(postParam);
            postParam.put("uid", Applications.preferenceStore.get("uid"));
            postParam.put("jid", scheduleId);
            RestTemplate template = new RestTemplate(Applications.createRequestFactory());
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                result = template.postForObject(url, postParam, Map.class);
            } catch (RestClientException e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(MyScheduleEditDriverActivity.this);
            progress.show();
        }

        protected void handleResult(Map result) {
            progress.dismiss();
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    // The "info" map supplies "cm" for the car type, "phone", "name" and "cn" for
                    // the licence number, each cast to String before filling its input.
                    Map info = (Map) result.get("info");
                    typeInput.setText((String) info.get("cm"));
                    phoneInput.setText((String) info.get("phone"));
                    nameInput.setText((String) info.get("name"));
                    numberInput.setText((String) info.get("cn"));
                } else {
                    Toast.makeText(MyScheduleEditDriverActivity.this,
                            (String) result.get("err_code_desc"),Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MyScheduleEditDriverActivity.this,
                        getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }
}
