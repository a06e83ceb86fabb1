/*
 * Collects one city booking and submits it to the booking service: a start and end date-time, a
 * party size, a yes/no choice and free text. onCreate reads the city and an optional jid from the
 * launching Intent and wires the views. onClick drives the date, people and submit actions; the
 * dialogs fill the fields that validateInput checks and buildBookingParams packs. Submitting runs
 * BookingTask directly when a "usermodel" entry is stored. Otherwise it parks the parameters in
 * Applications and opens RegisterActivity. On success the task opens the booking result list and
 * finishes this screen.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelDateTimePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 预约注册页面
 *
 */
public class EuropCityNextActivity extends Activity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * These views are bound only when the network check in onCreate passes; offline they stay null
     * and only the back button is wired.
     */
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView peopleText;
    private RadioGroup radioGroup;
    private EditText propEdit;

    /**
     * Start and end are epoch milliseconds held as strings and set only by the picker dialogs;
     * null means not chosen yet, which validateInput rejects.
     */
    private String startDate;
    private String endDate;
    private String cityId;
    /**
     * The start as shown on screen (yyyy/MM/dd HH:mm); the end picker refuses to open while this
     * is null and otherwise seeds its wheel from it.
     */
    private String startDateText;
    /**
     * Both come from the launching Intent; jid is added to the request only when non-empty.
     */
    private String jid;
    private String jdate;

    /**
     * Read from the "isbooking" extra, false when absent. When false, a successful booking also
     * finishes EuropCityActivity.currentActivity; the value is copied to Applications.keepCityPage
     * before login.
     */
    private boolean isBooking;

    // 用户预约的人数
    private Integer peopleCount = 0;
    // 是/否单选项的值
    private int propChoice = 2;

    /**
     * 验证用户输入的是否有效
     */
    private boolean validateInput() {

        // Checks run in order and stop at the first gap, so only one toast shows: missing start,
        // then missing end, then a party size of 0, which is the initial value until the people
        // dialog is used.
        boolean valid = false;

        if (startDate == null) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_20),
                    Toast.LENGTH_LONG).show();
        } else if (endDate == null) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_2),
                    Toast.LENGTH_LONG).show();
        } else if (peopleCount == 0) {
            Toast.makeText(this, getString(R.string.booking_rest_empty_people),
                    Toast.LENGTH_LONG).show();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * 构造预约参数
     *
     * @return
     */
    private Map buildBookingParams() {
        // Shared request fields go in first, then the booking fields; the same map is either
        // posted by BookingTask or stored in Applications.mapU before login.
        Map param = new HashMap();

        Applications.instance.addCommonParams(param);

        // 设置用户id
        param.put("uid", Applications.preferenceStore.get("uid"));
        // 将预约相关信息设置进map
        param.put("area", cityId);
        // sdate and edate carry millisecond strings, not the displayed text; f1 is 2 for the yes
        // button and 1 for the no button.
        param.put("sdate", startDate);
        param.put("edate", endDate);
        param.put("cn", peopleCount);
        param.put("f1", propChoice);
        param.put("desc", propEdit.getText().toString());
        // Left out entirely when the Intent had no jid or an empty one, rather than sent blank.
        if (jid != null && !jid.isEmpty())
            param.put("jid", jid);

        return param;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // 判断一下出边的是哪个按钮
        if (group == radioGroup) {
            // Stores 2 for yes and 1 for no, matching the initial propChoice of 2, and recolours
            // by child position: the code treats child 0 as yes and child 1 as no, turning the
            // checked one white and the other black.
            switch (checkedId) {
                case R.id.europ_city_next_yes_radio:
                    propChoice = 2;
                    RadioButton yText = (RadioButton) radioGroup.getChildAt(0);
                    yText.setTextColor(Color.WHITE);
                    yText = (RadioButton) radioGroup.getChildAt(1);
                    yText.setTextColor(Color.BLACK);
                    break;
                case R.id.europ_city_next_not_radio:
                    propChoice = 1;
                    RadioButton text = (RadioButton) radioGroup.getChildAt(1);
                    text.setTextColor(Color.WHITE);
                    text = (RadioButton) radioGroup.getChildAt(0);
                    text.setTextColor(Color.BLACK);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {

        // A fresh Calendar at the current time on every click, so an empty or unparsable field
        // opens its picker at now; df is final so the listeners below can format with it, and it
        // keeps only minutes.
        Calendar cal = Calendar.getInstance();
        final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        switch (view.getId()) {
            case R.id.europ_city_next_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.europ_city_next_start_time:
                if (startTimeText.getText().toString() == null ||
                        startTimeText.getText().toString().isEmpty()) {

                } else {
                    try {
                        cal.setTime(df.parse(startTimeText.getText().toString()));
                    } catch (ParseException e) {
                    }
                }
                new WheelDateTimePickerDialog(this, cal, new WheelDateTimePickerDialog.OnDateTimePickedListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar calendar) {
                        dialog.dismiss();
                        // A start not later than now is rejected with a toast and none of the
                        // fields change.
                        if (Applications.instance.isAfterNow(calendar) == false) {
                            Toast.makeText(EuropCityNextActivity.this,
                                    getString(R.string.select_time_then_curr_time), Toast.LENGTH_LONG).show();
                        } else {
                            startTimeText.setText(df.format(calendar.getTime()));
                            startDate = String.valueOf(calendar.getTimeInMillis());
                            startDateText = df.format(calendar.getTime());
                            // Keeps the end strictly after the start: with an end of 10:00 and a
                            // new start of 11:00 (or exactly 10:00), the end value and its text
                            // are cleared and must be picked again.
                            if (endDate != null && Long.parseLong(endDate) <= calendar.getTimeInMillis()) {
                                endDate = null;
                                endTimeText.setText("");
                            }
                        }
                    }
                }, getString(R.string.select_dlg_time)).show();
                break;
            case R.id.europ_city_next_end_time:
                if (endTimeText.getText().toString() == null ||
                        endTimeText.getText().toString().isEmpty()) {
                    // With no end shown yet, the wheel starts at the chosen start; with no start
                    // at all, a toast shows and break leaves the switch without opening a picker.
                    if (startDateText == null) {
                        Toast.makeText(EuropCityNextActivity.this,
                                getString(R.string.booking_total_intro_empty_date_1), Toast.LENGTH_LONG).show();
                        break;
                    } else {
                        try {
                            cal.setTime(df.parse(startDateText));
                        } catch (ParseException e) {
                        }
                    }
                } else {
                    try {
                        cal.setTime(df.parse(endTimeText.getText().toString()));
                    } catch (ParseException e) {
                    }
                }
                new WheelDateTimePickerDialog(this, cal, new WheelDateTimePickerDialog.OnDateTimePickedListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar calendar) {
                        dialog.dismiss();
                        // startDate is set here, because this picker opens only after a start was
                        // picked or an end is shown, and an end needs a start. An end equal to or
                        // before the start is rejected and the previous end is cleared too, so a
                        // failed pick leaves no end.
                        if (Long.parseLong(startDate) >= calendar.getTimeInMillis()) {
                            Toast.makeText(EuropCityNextActivity.this,
                                    getString(R.string.booking_total_intro_empty_date_10), Toast.LENGTH_LONG).show();
                            endTimeText.setText("");
                            endDate = null;
                        } else {
                            endTimeText.setText(df.format(calendar.getTime()));
                            endDate = String.valueOf(calendar.getTimeInMillis());
                        }
                    }
                }, getString(R.string.select_dlg_time)).show();
                break;

            // 显示预约人数的弹出菜单
            case R.id.europ_city_next_number:

                // Party sizes "1" to "50". With nothing picked yet the list opens on choices[1],
                // which is "2", but peopleCount stays 0 until an item is actually selected.
                String[] choices = new String[50];
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = String.valueOf(i + 1);
                }

                String text = null;
                if (peopleText.getText().toString() == null ||
                        peopleText.getText().toString().isEmpty()) {
                    text = choices[1];
                } else {
                    text = peopleText.getText().toString();
                }

                ListPickerDialog dialog = new ListPickerDialog(this, choices, text, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        peopleText.setText(value);
                        peopleCount = Integer.parseInt(value);
                    }
                }, getString(R.string.select_dlg_people));

                dialog.show();

                break;
            // Validation runs before the network check, so a missing field is reported even when
            // offline.
            case R.id.europ_city_next_start_booking:

                // 1.验证预约参数
                if (validateInput()) {
                    // 2.验证网络是否连接
                    if (Applications.isNetworkAvailable(EuropCityNextActivity.this) == false) {
                        Toast.makeText(EuropCityNextActivity.this,
                                getString(R.string.confirm_network), Toast.LENGTH_LONG).show();

                        // 3.判断用户是否登陆过
                    } else if (Applications.preferenceStore.get("usermodel") != null) {
                        // 进行网络异步请求，获取数据
                        new BookingTask().execute();

                        // 登陆过，则直接进行预约请求，否则请求注册登陆界面
                    } else {
                        // Without a stored "usermodel" the request is deferred. Login target 11,
                        // the keepCityPage flag and the parameters built from the current fields
                        // are left in Applications static fields. RegisterActivity is then opened
                        // and this screen is not finished.
                        Applications.loginTarget = 11;

                        Applications.keepCityPage = isBooking;
                        Applications.mapU = buildBookingParams();
                        startActivity(new Intent(EuropCityNextActivity.this, RegisterActivity.class));
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    }
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置使用的主题
        Applications.instance.addActivity(this);
        //不显示标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //加载活动界面的布局
        this.setContentView(R.layout.activity_europ_city_next);
        //为活动界面的标题布局设置背景
        LinearLayout title = (LinearLayout) findViewById(R.id.europ_city_next_title_layout);
        Applications.instance.setupTitleLayout(title);

        String cityStr = getIntent().getStringExtra("name");
        cityId = getIntent().getStringExtra("id");
        jid = getIntent().getStringExtra("jid");
        jdate = getIntent().getStringExtra("jdate");
        isBooking = getIntent().getBooleanExtra("isbooking", false);

        // 1.验证网络是否连接
        if (Applications.isNetworkAvailable(EuropCityNextActivity.this) == false) {
            Toast.makeText(EuropCityNextActivity.this,
                    getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            // 2.获取控件，初始化
        } else {
            // 2-1.初始化城市栏
            TextView next_city = (TextView) findViewById(R.id.europ_city_next_city);
            next_city.setText(cityStr);
            // 2-2.初始化出行时间栏设置点击事件监听器
            startTimeText = (TextView) findViewById(R.id.europ_city_next_start_time);
            startTimeText.setOnClickListener(EuropCityNextActivity.this);
            endTimeText = (TextView) findViewById(R.id.europ_city_next_end_time);
            endTimeText.setOnClickListener(EuropCityNextActivity.this);
            // 2-3.初始化出行人数栏设置事件监听器
            peopleText = (TextView) findViewById(R.id.europ_city_next_number);
            peopleText.setOnClickListener(EuropCityNextActivity.this);
            // 2-4.初始化是/否的radiogroup
            radioGroup = (RadioGroup) findViewById(R.id.europ_city_next_radio_group);
            radioGroup.setOnCheckedChangeListener(EuropCityNextActivity.this);
            // 2-5.初始化特殊需求编辑框
            propEdit = (EditText) findViewById(R.id.europ_city_next_prop);
            // 2-6.初始化预约按钮并且设置事件监听器
            Button startBooking = (Button) findViewById(R.id.europ_city_next_start_booking);
            startBooking.setOnClickListener(EuropCityNextActivity.this);
        }
        // 3.返回按钮设置监听器
        ImageView back = (ImageView) findViewById(R.id.europ_city_next_back);
        back.setOnClickListener(EuropCityNextActivity.this);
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

    /**
     * 与服务器端交互的类
     */
    class BookingTask extends AsyncTask {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        LoadingDialog progressDialog;

        @Override
        // 显示预约结果
        protected void onPostExecute(Object o) {
            // A null result means the POST threw a RestClientException, which doInBackground
            // swallows; the dialog is still dismissed but no message appears.
            Map result = (Map) o;

            // 显示结束，结束旋转的进度条
            progressDialog.dismiss();

            if (result != null) {
                // Only "SUCCESS" leads on; any other return_code shows err_code_desc briefly and
                // this screen stays open.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(EuropCityNextActivity.this,
                            (String) result.get("return_msg"), Toast.LENGTH_LONG).show();

                    // Outside booking mode, the EuropCityActivity held in its static
                    // currentActivity is finished too, so Back does not return to it.
                    if (isBooking == false) {
                        ((EuropCityActivity) (EuropCityActivity.currentActivity)).finish();
                    }

                    // 跳转到预约成功列表界面
                    Intent intent = new Intent(EuropCityNextActivity.this, BookingSuccessListActivity.class);
                    // The service's "sn" value is the only data passed on to the success list.
                    intent.putExtra("sn", (String) result.get("sn"));

                    startActivity(intent);

                    finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                } else {
                    Toast.makeText(EuropCityNextActivity.this, (String) result.get("err_code_desc"),
                            Toast.LENGTH_SHORT ).show();
                }
            }

        }

        // 开始的时候，显示进度条
        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(EuropCityNextActivity.this);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] args) {

            // The parameters are read from the fields when this task runs, not when the button was
            // pressed.
            String url = Applications.buildUrl(getString(R.string.url_booking_city_yuyue), new String[0]);

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            // JSON and form converters are appended after the template's defaults.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            Map response = null;
            // Any RestClientException leaves response null, which onPostExecute treats as a silent
            // failure.
            try {
                response = restTemplate.postForObject(url, buildBookingParams(), Map.class);
            } catch (RestClientException e) {
            }

            return response;
        }

    }

}
