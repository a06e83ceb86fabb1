/*
 * Loads the details of up to two occupants of one room from a server, lets the user edit them, and
 * posts back only the occupants whose required fields are filled. onCreate reads "jid", "room" and
 * "date" from the intent, binds the views and starts FetchRoomTask, whose result fillFields copies
 * into the form. The gender and birth pickers update both the visible text and the fields
 * genderCode, genderCode2, birthMillis and birthMillis2, which are what get submitted. On submit,
 * validateInputs must run first because it sets person1Complete and person2Complete, which
 * collectFormData reads inside SubmitRoomTask. A successful submit finishes the page held in
 * MyScheduleEditActivity.currentActivity, starts a new one with the same "jid" and closes this
 * page.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelDatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 房间编辑页面
 */
public class MyScheduleEditRoomActivity extends Activity implements View.OnClickListener, SingleChoiceDialog.ChoiceListener {
    /**
     * Read from the intent extra "date" (0 when absent); used only to format the room number shown
     * in the header.
     */
    private int scheduleDate;

    private EditText nameInput;					// 中文姓名1
    private EditText nameInput2;				// 中文姓名2
    private TextView genderText;				// 性别 1
    private TextView genderText2;				// 性别 2
    private EditText relationInput;				// 与上一居住人关系1
    private EditText relationInput2;			// 与上一居住人关系2
    private EditText firstNameInput;			// 拼音：名1
    private EditText firstNameInput2;			// 拼音：名2
    private EditText lastNameInput;				// 拼音：姓1
    private EditText lastNameInput2;			// 拼音：姓2
    private TextView birthText;					// 生日1
    private TextView birthText2;				// 生日2
    private EditText passportInput;				// 护照或身份证1
    private EditText passportInput2;			// 护照或身份证2
    private EditText phoneInput;				// 电话号码1
    private EditText phoneInput2;				// 电话号码2

    /**
     * Read from the intent extra "jid"; sent with both requests and passed on to the restarted
     * edit page.
     */
    private String jobId;
    /**
     * Starts as the intent extra "room" and is replaced by the "room" value of a successful fetch,
     * so the submit sends the server's value.
     */
    private String roomCode;

    /**
     * 1 when person 1's gender text equals the localized male string, otherwise 2; this number,
     * not the text, is sent as "sex".
     */
    private int genderCode;

    /**
     * Birth date of person 1 as epoch milliseconds in decimal form, set by fillFields or the date
     * picker and sent as "birth".
     */
    private String birthMillis;
    private String birthMillis2;
    private int genderCode2;

    /**
     * Request codes passed to SingleChoiceDialog and returned in onSelected, so one callback can
     * tell which person's gender was picked.
     */
    private final int genderRequest1 = 100;
    private final int genderRequest2 = 200;

    /**
     * Written only by validateInputs and read by collectFormData; both false until the first
     * validation.
     */
    private boolean person1Complete = false;
    private boolean person2Complete = false;

    /**
     * Copies the "info" map of the fetch response into the views: keys without a suffix belong to
     * person 1, keys ending in "1" to person 2.
     */
    private void fillFields(Map room) {
        nameInput.setText((String) room.get("name"));
        nameInput2.setText((String) room.get("name1"));
        String gender1 = (String) room.get("sex");
        // Any value other than the male string, including the female string, gives code 2.
        if (gender1.equals(getString(R.string.male))) genderCode = 1;
        else genderCode = 2;
        genderText.setText(gender1);
        String gender2 = (String) room.get("sex1");
        if (gender2.equals(getString(R.string.male))) genderCode2 = 1;
        else genderCode2 = 2;
        genderText2.setText((String) room.get("sex1"));
        relationInput.setText((String) room.get("rp"));
        relationInput2.setText((String) room.get("rp1"));
        firstNameInput.setText((String) room.get("py"));
        firstNameInput2.setText((String) room.get("py1"));
        lastNameInput.setText((String) room.get("pym"));
        lastNameInput2.setText((String) room.get("pym1"));
        // format receives a Long here and treats it as milliseconds since the epoch, e.g.
        // "86400000" shows as 1970-01-02 in a UTC time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        birthMillis = (String) room.get("b");
        birthMillis2 = (String) room.get("b1");
        // A value of "--" is treated as no date: the text view is left unchanged and the millis
        // field becomes an empty string, which is what collectFormData then sends.
        if (!birthMillis.equals("--")) {
            birthText.setText(df.format(Long.parseLong(birthMillis)));
        } else {
            birthMillis = "";
        }
        if (!birthMillis2.equals("--")) {
            birthText2.setText(df.format(Long.parseLong(birthMillis2)));
        } else {
            birthMillis2 = "";
        }

        passportInput.setText((String) room.get("pass"));
        passportInput2.setText((String) room.get("pass1"));
        phoneInput.setText((String) room.get("phone"));
        phoneInput2.setText((String) room.get("phone1"));
    }

    /**
     * 选择性别的对话框
     * @param whichPerson true: 第一个人；false: 第二个人
     */
    private void showGenderPicker(boolean whichPerson) {
        // Copies the gender string array into the list the dialog shows; index 0 is treated as
        // male and 1 as female by onSelected.
        ArrayList items = new ArrayList();
        for(int i=0; i < getResources().getStringArray(R.array.gender).length; i++) {
            items.add(getResources().getStringArray(R.array.gender)[i]);
        }
        int choice, request;
        // which person's gender
        if (whichPerson) {
            // Preselects index 0 only when the current text is the male string, so an empty or
            // female text preselects index 1.
            choice = genderText.getText().toString().equals(getString(R.string.male)) ? 0 : 1;
            request = genderRequest1;
        } else {
            choice = genderText2.getText().toString().equals(getString(R.string.male)) ? 0 : 1;
            request = genderRequest2;
        }
        // This activity is both the context and the listener, so the choice comes back through
        // onSelected with the request code given below.
        SingleChoiceDialog dialogSingle = new SingleChoiceDialog(this, this);
        dialogSingle.show(items, choice, request,
                "", "", getResources().getString(R.string.ok), getResources().getString(R.string.cancel), false);
    }

    /**
     * 确认用户输入的数据是否有效。
     * @return true: 至少1个人的信息填写完整；false: 两个人的信息都未填写完整。
     */
    private boolean validateInputs() {
        // Reset first so a result from an earlier submit cannot carry over into this one.
        person1Complete = false;
        person2Complete = false;
        // A person counts as complete when name, the "py" and "pym" fields, passport and phone are
        // all non-empty; gender, relation and birth date are not checked.
        if(nameInput.getText().toString() != null && !nameInput.getText().toString().isEmpty() &&
                firstNameInput.getText().toString() != null && !firstNameInput.getText().toString().isEmpty() &&
                lastNameInput.getText().toString() != null && !lastNameInput.getText().toString().isEmpty() &&
                passportInput.getText().toString() != null && !passportInput.getText().toString().isEmpty() &&
                phoneInput.getText().toString() != null && !phoneInput.getText().toString().isEmpty() ) {
            // These flags are reset at the start of each validation; collectFormData reads them to
            // choose which person to send.
            person1Complete = true;
        } else {
            // 如果此用户有填写其他的详细信息，则有些信息不能为空
            if (nameInput.getText().toString() != null && !nameInput.getText().toString().isEmpty()) {
                // Only the first missing field, in the order first name, last name, passport,
                // phone, gets a toast.
                if (firstNameInput.getText().toString() == null || firstNameInput.getText().toString().isEmpty()) {
                    Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_first_name), Toast.LENGTH_LONG).show();
                } else if (lastNameInput.getText().toString() == null || lastNameInput.getText().toString().isEmpty()) {
                    Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_last_name), Toast.LENGTH_LONG).show();
                } else if (passportInput.getText().toString() == null || passportInput.getText().toString().isEmpty()) {
                    Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_pasport), Toast.LENGTH_LONG).show();
                } else if (phoneInput.getText().toString() == null || phoneInput.getText().toString().isEmpty()) {
                    Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_phone), Toast.LENGTH_LONG).show();
                }
            } else Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_name), Toast.LENGTH_LONG).show();
        }
        // Person 2 is checked even when person 1 already failed, so each person can raise one
        // toast.
        if(nameInput2.getText().toString() != null && !nameInput2.getText().toString().isEmpty() &&
                firstNameInput2.getText().toString() != null && !firstNameInput2.getText().toString().isEmpty() &&
                lastNameInput2.getText().toString() != null && !lastNameInput2.getText().toString().isEmpty() &&
                passportInput2.getText().toString() != null && !passportInput2.getText().toString().isEmpty() &&
                phoneInput2.getText().toString() != null && !phoneInput2.getText().toString().isEmpty() ) {
            person2Complete = true;
        } else {
            // 如果有填写其他的详细信息，则有些信息不能为空
            if (nameInput2.getText().toString() != null && !nameInput2.getText().toString().isEmpty()) {
                if (firstNameInput2.getText().toString() == null || firstNameInput2.getText().toString().isEmpty()) {
                    Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_first_name), Toast.LENGTH_LONG).show();
                } else if (lastNameInput2.getText().toString() == null || lastNameInput2.getText().toString().isEmpty()) {
                    Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_last_name), Toast.LENGTH_LONG).show();
                } else if (passportInput2.getText().toString() == null || passportInput2.getText().toString().isEmpty()) {
                    Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_pasport), Toast.LENGTH_LONG).show();
                } else if (phoneInput2.getText().toString() == null || phoneInput2.getText().toString().isEmpty()) {
                    Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_phone), Toast.LENGTH_LONG).show();
                }
            } else Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.myschedule_edit_room_empty_name), Toast.LENGTH_LONG).show();
        }

        // Example: person 1 complete and person 2 blank shows the empty-name toast for person 2,
        // yet returns true and the submit goes ahead with person 1 only.
        if (person1Complete || person2Complete) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 提交给服务器端的数据，只包含信息填写完整的人。
     * @param formData  客户端准备提交的数据
     */
    private void collectFormData(Map formData) {
        // "jid" and "room" are always sent; a person who is not complete contributes none of their
        // keys.
        formData.put("jid", jobId);
        formData.put("room", roomCode);
        if (person1Complete) {
            formData.put("name", nameInput.getText().toString());
            // Sent as the numeric code 1 or 2, while the fetch response carries the gender as
            // text.
            formData.put("sex", genderCode);
            formData.put("rp", relationInput.getText().toString());
            formData.put("py", firstNameInput.getText().toString());
            formData.put("pym", lastNameInput.getText().toString());
            formData.put("pass", passportInput.getText().toString());
            // Sent under "birth" and "birth1", while fillFields reads the dates from "b" and "b1".
            formData.put("birth", birthMillis);
            formData.put("phone", phoneInput.getText().toString());
        }
        if (person2Complete) {
            formData.put("name1", nameInput2.getText().toString());
            formData.put("sex1", genderCode2);
            formData.put("rp1", relationInput2.getText().toString());
            formData.put("py1", firstNameInput2.getText().toString());
            formData.put("pym1", lastNameInput2.getText().toString());
            formData.put("pass1", passportInput2.getText().toString());
            formData.put("birth1", birthMillis2);
            formData.put("phone1", phoneInput2.getText().toString());
        }
    }

    // SingleChoiceDialog的回调函数，当对话框中选择了性别
    @Override
    public void onSelected(int choice, int request) {
        // Routes by request code; within it choice 0 means male and 1 female, and any other choice
        // leaves text and code unchanged.
        if (request == genderRequest1) {
            // clicked the first gender button
            if (choice == 0) {
                genderText.setText(getString(R.string.male));
                genderCode = 1;
            } else if (choice == 1) {
                genderText.setText(getString(R.string.famale));
                genderCode = 2;
            }
        } else if (request == genderRequest2) {
            // clicked the second gender button
            if (choice == 0) {
                genderText2.setText(getString(R.string.male));
                genderCode2 = 1;
            } else if (choice == 1) {
                genderText2.setText(getString(R.string.famale));
                genderCode2 = 2;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Built on each click and declared final so the picker listeners below can use the same
        // calendar and format.
        final Calendar cal = Calendar.getInstance();
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        switch (viewId) {
            // Back closes the page with the same slide animation used after a successful submit.
            case R.id.my_schedule_edit_room_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.my_schedule_edit_room_gender1:
                showGenderPicker(true);
                break;
            case R.id.my_schedule_edit_room_gender2:
                showGenderPicker(false);
                break;
            // The picker starts at the date already shown; if the text is empty or cannot be
            // parsed, cal keeps the current time.
            case R.id.my_schedule_edit_room_birth1:
                // pop up a time picker dialog
                if (birthText.getText().toString() != null && !birthText.getText().toString().isEmpty()) {
                    try {
                        cal.setTime(df.parse(birthText.getText().toString()));
                    } catch (ParseException e1) {
                        // do nothing, the picker starts at the current day if not parsed
                    }
                }
                WheelDatePickerDialog timePick = new WheelDatePickerDialog(this, cal,
                        false, new WheelDatePickerDialog.OnDatePickedListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar calendar) {
                        dialog.dismiss();
                        birthText.setText(df.format(calendar.getTime()));
                        // Text and millis are set together so the date shown and the date sent
                        // stay in step.
                        birthMillis = String.valueOf(calendar.getTimeInMillis());
                    }
                },getString(R.string.select_dlg_date));
                timePick.show();
                break;
            case R.id.my_schedule_edit_room_birth2:
                // pop up a time picker dialog
                if (birthText2.getText().toString() != null && !birthText2.getText().toString().isEmpty()) {
                    try {
                        cal.setTime(df.parse(birthText2.getText().toString()));
                    } catch (ParseException e1) {
                        // do nothing, the picker starts at the current day if not parsed
                    }
                }
                WheelDatePickerDialog timePick2 = new WheelDatePickerDialog(this, cal,
                        false, new WheelDatePickerDialog.OnDatePickedListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar calendar) {
                        dialog.dismiss();
                        birthText2.setText(df.format(calendar.getTime()));
                        birthMillis2 = String.valueOf(calendar.getTimeInMillis());
                    }
                },getString(R.string.select_dlg_date));
                timePick2.show();
                break;
            // The network check comes before validation and returns early, so no validation toasts
            // appear while offline.
            case R.id.my_schedule_edit_room_btn:
                if (!Applications.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                    return;
                }

                // The task starts only when at least one person is complete; otherwise the toasts
                // from validateInputs are the only feedback.
                if(validateInputs()) {
                    SubmitRoomTask task = new SubmitRoomTask();
                    task.execute();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the page with the shared Applications instance.
        Applications.instance.addActivity(this);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_edit_room);
        LinearLayout titleLayout = (LinearLayout)findViewById(R.id.my_schedule_edit_room_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        // 获取上一页面传过来的数据
        Intent intent = getIntent();
        scheduleDate = intent.getIntExtra("date", 0);
        jobId = intent.getStringExtra("jid");
        roomCode = intent.getStringExtra("room");

        // Without a network the form views are not looked up and no fetch starts; only the back
        // button below gets a listener.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            // 设置页面须填写的用户信息项
            TextView numText = (TextView) findViewById(R.id.my_schedule_edit_room_number);
            // The header text is formatted from a string resource with scheduleDate as its
            // argument.
            numText.setText(getString(R.string.my_schedule_edit_room_num, scheduleDate));
            nameInput = (EditText) findViewById(R.id.my_schedule_edit_room_name1);
            nameInput2 = (EditText) findViewById(R.id.my_schedule_edit_room_name2);
            genderText = (TextView) findViewById(R.id.my_schedule_edit_room_gender1);
            genderText.setOnClickListener(this);
            genderText2 = (TextView) findViewById(R.id.my_schedule_edit_room_gender2);
            genderText2.setOnClickListener(this);
            relationInput = (EditText) findViewById(R.id.my_schedule_edit_room_link1);
            relationInput2 = (EditText) findViewById(R.id.my_schedule_edit_room_link2);
            firstNameInput = (EditText) findViewById(R.id.my_schedule_edit_room_first_name1);
            firstNameInput2 = (EditText) findViewById(R.id.my_schedule_edit_room_first_name2);
            lastNameInput = (EditText) findViewById(R.id.my_schedule_edit_room_last_name1);
            lastNameInput2 = (EditText) findViewById(R.id.my_schedule_edit_room_last_name2);
            birthText = (TextView) findViewById(R.id.my_schedule_edit_room_birth1);
            birthText.setOnClickListener(this);
            birthText2 = (TextView) findViewById(R.id.my_schedule_edit_room_birth2);
            birthText2.setOnClickListener(this);
            passportInput = (EditText) findViewById(R.id.my_schedule_edit_room_pasport1);
            passportInput2 = (EditText) findViewById(R.id.my_schedule_edit_room_pasport2);
            phoneInput = (EditText) findViewById(R.id.my_schedule_edit_room_phone1);
            phoneInput2 = (EditText) findViewById(R.id.my_schedule_edit_room_phone2);

            Button submit = (Button) findViewById(R.id.my_schedule_edit_room_btn);
            submit.setOnClickListener(this);

            // Started only after every view is bound, because onPostExecute writes into them on
            // the UI thread.
            FetchRoomTask task = new FetchRoomTask();
            task.execute();
        }

        // Bound outside the network check so the user can always leave the page.
        ImageView backBtn = (ImageView) findViewById(R.id.my_schedule_edit_room_back);
        backBtn.setOnClickListener(this);
    }

    // 隐藏软键盘
    @Override
    protected void onPause() {
        super.onPause();

        // Hides the soft keyboard of whichever view holds focus when the page is left; nothing
        // happens when no view is focused.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    // 向服务器请求用户输入过的房源信息
    class FetchRoomTask extends AsyncTask<String, Void, Map> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it
         * covers the whole request.
         */
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyScheduleEditRoomActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(String... args) {
            // Runs on a background thread; the URL is built from a string resource with no extra
            // arguments.
            Applications.instance.prepareRequest();
            String apiUrl = Applications.buildUrl(getString(R.string.url_myschedule_get_room_edit_data), new String[0]);

            Map result = null;
            // The body holds the common parameters plus "uid" from the preference store, "jid" and
            // "room".
            Map postData = new HashMap();
            Applications.instance.addCommonParams(postData);
            postData.put("uid", Applications.preferenceStore.get("uid"));
            postData.put("jid", jobId);
            postData.put("room", roomCode);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            // The JSON converter lets the response be read into a Map, and the form converter lets
            // the Map body be sent as a form.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                return restTemplate.postForObject(apiUrl, postData, Map.class);
            } catch (RestClientException ex) {
                // request failed, result stays null
            }
            // Null means the request failed. onPostExecute then shows a message and disables the
            // submit button.
            return result;
        }

        @Override
        protected void onPostExecute(Map response) {
            progressDialog.dismiss();
            if (response != null) {
                // "return_code" must equal "SUCCESS"; any other value shows the server's
                // "err_code_desc" and leaves the form as it was.
                String ackCode = response.get("return_code").toString();
                if (ackCode.equals("SUCCESS")) {
                    Map data = (Map) response.get("data");
                    // The response's "data" holds the room code under "room" and the occupant
                    // fields under "info".
                    roomCode = (String) data.get("room");
                    Map room = (Map) data.get("info");
                    fillFields(room);
                } else {
                    Toast.makeText(MyScheduleEditRoomActivity.this, (String) response.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                findViewById(R.id.my_schedule_edit_room_btn).setEnabled(false);
            }
        }
    }

    // POST data to server to save room information
    class SubmitRoomTask extends AsyncTask<String, Void, Map> {
        /**
         * Same dialog handling as FetchRoomTask: it is shown before the request and dismissed when
         * the result arrives.
         */
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(MyScheduleEditRoomActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(String... args) {
            Applications.instance.prepareRequest();
            String apiUrl = Applications.buildUrl(getString(R.string.url_myschedule_send_room_edit_data), new String[0]);

            Map result = null;
            Map params = new HashMap();
            Applications.instance.addCommonParams(params);
            params.put("uid", Applications.preferenceStore.get("uid"));
            // Adds only the keys of the persons that validateInputs marked complete in the click
            // that started this task.
            collectFormData(params);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                return restTemplate.postForObject(apiUrl, params, Map.class);
            } catch (RestClientException ex) {
                // request failed, result stays null
            }
            // A failed request returns null, which onPostExecute shows as the network toast.
            return result;
        }

        @Override
        protected void onPostExecute(Map response) {
            progressDialog.dismiss();
            if (response != null) {
                String ackCode = response.get("return_code").toString();
                if (ackCode.equals("SUCCESS")) {
                    // finish the previous edit page and start it again so it shows the updated data
                    MyScheduleEditActivity activity = (MyScheduleEditActivity)MyScheduleEditActivity.currentActivity;
                    activity.finish();
                    Intent myscheduleEditIntent = new Intent(MyScheduleEditRoomActivity.this, MyScheduleEditActivity.class);
                    myscheduleEditIntent.putExtra("jid", jobId);
                    MyScheduleEditRoomActivity.this.startActivity(myscheduleEditIntent);
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {
                    Toast.makeText(MyScheduleEditRoomActivity.this, (String) response.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            } else {
                // The submit button stays enabled here, so the user can try again once the network
                // is back.
                Toast.makeText(MyScheduleEditRoomActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }
}
