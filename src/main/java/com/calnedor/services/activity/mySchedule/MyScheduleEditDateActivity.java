/*
 * Loads one day's schedule entries from the server, builds an editable row for each entry, and
 * posts the edited times and texts back. onCreate starts LoadDateEditTask, whose handleResult
 * fills items through parseItems and then lets buildItemViews add the rows to itemsLayout. A
 * submit click runs validateItems, which copies each row's time and text into itemTimes and
 * itemValues, and then SendDateEditTask posts those arrays. Edits live only in the row views, so
 * they are read back by child index and the rows must stay in item order. After a successful save
 * the open MyScheduleEditActivity is finished and a new one is started for parentId.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.TimeCountItem;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.TimePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Edits one day of a schedule. It loads the time/text entries for the day given by the "jid"
 * extra and shows one row per entry. It then posts the edited times and values back and, on
 * success, reopens MyScheduleEditActivity for the "jjid" schedule.
 */
public class MyScheduleEditDateActivity extends Activity implements View.OnClickListener {
    //日程安排date时间ID
    private int scheduleDate;
    //日程安排date时间流水号
    private String scheduleId;
    //布局
    private LinearLayout itemsLayout;
    //行程时间条目数量
    private int itemCount;

    /**
     * Entries parsed from the load response. This stays null until a load succeeds, which makes a
     * submit tap before then do nothing.
     */
    private List<TimeCountItem> items;
    /**
     * Rebuilt by validateItems from the rows and index-aligned with itemValues. SendDateEditTask
     * posts this array as "times" and itemValues as "items".
     */
    private String[] itemTimes;
    private String[] itemValues;
    //显示日期
    private TextView dateText;
    //显示城市
    private TextView cityText;
    //日程安排id
    private String parentId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_date_edit);
        LinearLayout title = ((LinearLayout) findViewById(R.id.my_schedule_edit_date_title_layout));
        Applications.instance.setupTitleLayout(title);
        // The "date" extra only feeds the title string and is 0 when absent.
        scheduleDate = getIntent().getIntExtra("date", 0);
        // jid identifies the day and is sent with both the load and the save request. jjid
        // (parentId) is only used to reopen the parent editor after a successful save.
        scheduleId = getIntent().getStringExtra("jid");
        parentId = getIntent().getStringExtra("jjid");
        // When offline, nothing is loaded and the submit button gets no listener, so only the back
        // button works. itemsLayout and the two title text views also stay null.
        if(!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else{
            // The request runs on a background thread, but handleResult runs on the main thread
            // only after onCreate returns. So the views looked up below are already assigned when
            // it fills them.
            new LoadDateEditTask().execute();
            itemsLayout = (LinearLayout) findViewById(R.id.my_schedule_edit_date_layout);
            TextView title_date = ((TextView) findViewById(R.id.my_schedule_edit_date_title));
            title_date.setText(getString(R.string.my_schedule_edit_date_title, scheduleDate));
            dateText = ((TextView) findViewById(R.id.edit_date_title));
            dateText.setOnClickListener(this);
            cityText = ((TextView) findViewById(R.id.edit_date_city));
            cityText.setOnClickListener(this);
            // Counts the rows buildItemViews adds. validateItems uses it as the number of rows to
            // read back.
            itemCount = 0;
            Button submitBtn = (Button) findViewById(R.id.my_schedule_edit_date_btn);
            submitBtn.setOnClickListener(this);
        }

        ImageView backBtn = ((ImageView) findViewById(R.id.my_schedule_edit_date_back));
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
            case R.id.my_schedule_edit_date_back:
                this.finish();
                overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                break;
            case R.id.my_schedule_edit_date_btn:
                if (!Applications.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                } else {
                    // The items check ignores taps before a load has succeeded. validateItems must
                    // come first because it fills the arrays the task sends.
                    if(items != null && validateItems()) {
                        new SendDateEditTask().execute();
                    }
                }
        }
    }

    /**
     * 解析结果项
     * @param itemList
     */
    private void parseItems(List<Map> itemList) {
        // Each map in the "data" list supplies a "time" and a "cnt" string, and the new list
        // replaces any earlier one. For example, [{time:"09:30", cnt:"Meeting"}] gives one
        // TimeCountItem.
        items = new ArrayList<TimeCountItem>();
        for(int i = 0; i < itemList.size(); i++) {
            Map item = itemList.get(i);
            items.add(new TimeCountItem((String) item.get("time"), (String) item.get("cnt")));
        }
    }

    /**
     * 时间条目布局构建
     */
    private void buildItemViews() {
        for(int i = 0; i < items.size(); i++) {
            // Incremented once per row added to itemsLayout, so after a load on a fresh screen it
            // equals items.size().
            itemCount++;
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Leaves a 20dp gap below each row.
            itemParams.setMargins(0, 0, 0, ImageUtils.dipToPx(this, 20));
            LinearLayout itemLayout = new LinearLayout(this);
            itemLayout.setLayoutParams(itemParams);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setBackgroundResource(R.drawable.empty_background);

            final TextView timeText = new TextView(this);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            timeParams.setMargins(0, 0, ImageUtils.dipToPx(this, 12), 0);
            timeText.setLayoutParams(timeParams);
            // Uses the row index as the view id, so ids run from 0 to size-1.
            timeText.setId(i);
            timeText.setGravity(Gravity.CENTER);
            timeText.setTextColor(getResources().getColor(R.color.edit_date_txt_color));
            timeText.setTextSize(12.0F);
            timeText.setText(items.get(i).getTime());
            timeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar cal = Calendar.getInstance();
                    final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                    // The time text must be in "HH:mm" form: "09:30" gives hour 9 from characters
                    // 0-1 and minute 30 from characters 3-4. An empty text leaves the picker at
                    // the current time.
                    if(timeText.getText().toString() != null && !timeText.getText().toString().isEmpty()) {
                        //获取当前时间并对默认值进行赋值
                        int hour = Integer.parseInt(timeText.getText().toString().substring(0,2));
                        int minute = Integer.parseInt(timeText.getText().toString().substring(3,5));
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                    }
                    //时间选择对话框
                    TimePickerDialog timePicker = new TimePickerDialog(
                            MyScheduleEditDateActivity.this, cal, new TimePickerDialog.TimePickerControllerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirm(Dialog dialog, Calendar cal) {
                            dialog.dismiss();
                            // Writes the picked time back as "HH:mm", for example 14:05, so the
                            // fixed-position parsing above still works on the next tap.
                            timeText.setText(timeFormat.format(cal.getTime()));
                        }
                    }, getString(R.string.select_dlg_time));
                    timePicker.show();
                }
            });

            final EditText valueEdit = new EditText(this);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            valueEdit.setLayoutParams(valueParams);
            valueEdit.setTextColor(getResources().getColor(R.color.edit_date_txt_color));
            valueEdit.setTextSize(12.0F);
            valueEdit.setMinHeight(ImageUtils.dipToPx(this, 40));
            valueEdit.setPadding(ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5),
                    ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5));
            // The schedule text is shown as plain text; only emptiness is checked before sending.
            valueEdit.setText(items.get(i).getScheduleText());

            // The time view goes first and the edit second, because validateItems reads child 0 as
            // the time and child 1 as the text of each row.
            itemLayout.addView(timeText);
            itemLayout.addView(valueEdit);
            itemsLayout.addView(itemLayout);
        }
    }

    /**
     * 验证输入项目
     * @return
     */
    private boolean validateItems() {
        // New arrays are sized to the row count on every attempt. An earlier failed attempt
        // therefore leaves no values behind.
        itemTimes = new String[itemCount];
        itemValues = new String[itemCount];
        // Stops at the first row whose text or time is empty, shows one toast and returns false,
        // leaving later slots unfilled. SendDateEditTask only starts after this returns true.
        for(int i = 0; i < itemCount; i++) {
            // Expects child i of itemsLayout to be row i as added by buildItemViews.
            TextView timeText = (TextView) ((LinearLayout) itemsLayout.getChildAt(i)).getChildAt(0);
            EditText valueEditText = (EditText) ((LinearLayout) itemsLayout.getChildAt(i)).getChildAt(1);
            if(valueEditText.getText().toString() == null || valueEditText.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.myschedule_edit_date_empty_edit), Toast.LENGTH_LONG).show();
                return false;
            }
            if(timeText.getText().toString() == null || timeText.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.myschedule_edit_date_empty_edit), Toast.LENGTH_LONG).show();
                return false;
            }
            itemTimes[i] = timeText.getText().toString();
            itemValues[i] = valueEditText.getText().toString();
        }
        return true;
    }

    /**
     * 描述：异步发送编辑内容
     */
    class SendDateEditTask extends AsyncTask <String,Integer,Map> {
        LoadingDialog progress;

        @Override
        protected Map doInBackground(String... params) {
            // Posts the common parameters, the user id from preferenceStore, the day id and both
            // arrays, with JSON and form converters added to the template.
            Applications.instance.prepareRequest();
            Map result = null;
            String url = Applications.buildUrl(getString(R.string.url_myschedule_send_date_edit_data));
            HashMap<String, Object> postParam = new HashMap<>();
            Applications.instance.addCommonParams(postParam);
            postParam.put("uid", Applications.preferenceStore.get("uid"));
            postParam.put("jid", scheduleId);
            postParam.put("items", itemValues);
            postParam.put("times", itemTimes);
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
            progress = new LoadingDialog(MyScheduleEditDateActivity.this);
            progress.show();
        }

        protected void handleResult(Map result) {
            // Dismissed first so the loading dialog closes whatever the outcome.
            progress.dismiss();
            if (result != null) {
                // "return_code" is read without a null check. "SUCCESS" is the only value treated
                // as success, and any other value shows "err_code_desc".
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(MyScheduleEditDateActivity.this,
                            (String) result.get("return_msg"), Toast.LENGTH_LONG).show();
                    //销毁MyScheduleEditActivity
                    MyScheduleEditActivity activity = (MyScheduleEditActivity) MyScheduleEditActivity.currentActivity;
                    activity.finish();
                    //销毁当前页面
                    Intent intent = new Intent(MyScheduleEditDateActivity.this, MyScheduleEditActivity.class);
                    intent.putExtra("jid", parentId);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                } else {
                    Toast.makeText(MyScheduleEditDateActivity.this,
                            (String) result.get("err_code_desc"),Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MyScheduleEditDateActivity.this,
                        getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 描述：异步请求加载日期编辑内容
     */
    class LoadDateEditTask extends AsyncTask <String,Integer,Map> {
        LoadingDialog progress;

        @Override
        protected Map doInBackground(String... params) {
            // Uses the same request setup as SendDateEditTask, but sends only the user id and the
            // day id.
            Applications.instance.prepareRequest();
            Map result = null;
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_date_edit_data));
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
            progress = new LoadingDialog(MyScheduleEditDateActivity.this);
            progress.show();
        }

        protected void handleResult(Map result) {
            progress.dismiss();
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    // On success, "data" holds the entries, "date" the day label and "title" the
                    // city. parseItems must run before buildItemViews, which reads items.
                    List<Map> itemList = (List<Map>) result.get("data");
                    parseItems(itemList);
                    dateText.setText((String) result.get("date"));
                    cityText.setText((String) result.get("title"));
                    buildItemViews();
                } else {
                    Toast.makeText(MyScheduleEditDateActivity.this,
                            (String) result.get("err_code_desc"),Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MyScheduleEditDateActivity.this,
                        getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }
}
