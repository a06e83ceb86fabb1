/*
 * Edits one hotel entry of a journey. On create it starts two background requests at once, one for
 * the entry and one for the selectable cities, and fills the form from their results. The date and
 * city fields open picker dialogs. Each picker writes both the text shown and a hidden value
 * (dateMillis or areaCode) that is later submitted. Submitting checks the network and the required
 * fields, copies the inputs into fields, and posts them with hotelId from a background task. On
 * success it replaces the schedule edit screen with a fresh one for journeyGroupId and closes
 * itself.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelDatePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The date field, city field, submit button and back button all use this class as their click
 * listener, so onClick tells them apart by view id.
 */
public class MyScheduleEditHotelActivity extends Activity implements OnClickListener
{

    private int itemNum;

    /**
     * Read from the "jid" intent extra and sent as "jid" when the hotel entry is loaded.
     */
    private String journeyId;

    /**
     * Read from the "jjid" intent extra and passed on as "jid" to the schedule edit screen that is
     * reopened after a successful submit.
     */
    private String journeyGroupId;

    private TextView dateView;

    private TextView cityView;

    private EditText hotelNameInput;

    private EditText phoneInput;

    private EditText faxInput;

    /**
     * Picker labels kept in the same order as cityList, so a position chosen in the picker indexes
     * straight into cityList.
     */
    private String[] cityNames;

    private List<LabelValue> cityList;

    /**
     * Epoch milliseconds as a decimal string. It is set from the loaded entry or from the date
     * picker and sent as "date".
     */
    private String dateMillis;

    /**
     * Taken from the loaded entry's "hid" and sent back as "hid" on submit. It stays null if the
     * load did not succeed.
     */
    private String hotelId;

    /**
     * City id sent as "area". It is first set from the loaded entry and replaced whenever a city
     * is picked.
     */
    private String areaCode;

    /**
     * Snapshots of the inputs, taken on the UI thread before SubmitHotelTask reads them on its
     * background thread.
     */
    private String hotelName;

    private String phone;

    private String fax;

    /**
     * Rebuilds both city arrays from the server list, replacing any earlier ones. Each element is
     * read as a map with "name" and "aid" keys. Each LabelValue is built with aid as its first
     * argument and the name as its second, at the same index as its name. An empty list gives an
     * empty cityNames, and the city click then does nothing.
     */
    private void loadCities(List cl)
    {
        cityNames = new String[cl.size()];
        cityList = new ArrayList<LabelValue>();

        for (int i = 0; i < cl.size(); i++) {
            Map<String, String> cell = (Map<String, String>) cl.get(i);

            cityNames[i] = cell.get("name").toString();

            cityList.add(new LabelValue(cell.get("aid"), cell.get("name"), ""));
        }

    }

    /**
     * Checks the date, then the hotel name, then the phone. The first empty one shows its own
     * toast and returns false, so only one message appears at a time. Fax and city are not checked
     * and may be submitted empty.
     */
    private boolean validateInput()
    {

        String errorMessage = "";

        if (dateView.getText().toString() == null
                || dateView.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.myschedule_edit_hotel_empty_date);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return false;
        }

        if (hotelNameInput.getText().toString() == null
                || hotelNameInput.getText().toString().isEmpty()) {

            errorMessage = getString(R.string.myschedule_edit_hotel_empty_name);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

            return false;
        }

        if (phoneInput.getText().toString() == null
                || phoneInput.getText().toString().isEmpty()) {

            errorMessage = getString(R.string.myschedule_edit_hotel_empty_phone);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

            return false;
        }

        return true;

    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId()) {

            case R.id.my_schedule_edit_hotel_date:
                // The picker starts at the current time unless the shown date parses as
                // yyyy-MM-dd. If parsing fails, it silently keeps the current time.
                Calendar calendar = Calendar.getInstance();
                final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                if (dateView.getText().toString() != null
                        && !dateView.getText().toString().isEmpty()) {

                    try {
                        calendar.setTime(df.parse(dateView.getText().toString()));
                    } catch (ParseException e) {

                    }
                }

                WheelDatePickerDialog dp = new WheelDatePickerDialog(
                        MyScheduleEditHotelActivity.this,
                        calendar,
                        true,
                        new WheelDatePickerDialog.OnDatePickedListener() {

                            @Override
                            public void onConfirm(Dialog dialog, Calendar c) {
                                dialog.dismiss();

                                // Both the visible text and dateMillis are updated, because the
                                // text is for display and only dateMillis is submitted.
                                dateView.setText(df.format(c.getTime()));

                                dateMillis = String.valueOf(c.getTimeInMillis());
                            }

                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();

                            }
                        }, getString(R.string.select_dlg_date));
                dp.show();
                break;

            case R.id.my_schedule_edit_hotel_city:

                // The picker opens only after LoadCityListTask has filled a non-empty list. Before
                // that, tapping the city does nothing.
                if (cityNames != null && cityNames.length > 0) {

                    String city = "";

                    if (cityView.getText().toString() != null
                            && !cityView.getText().toString().isEmpty()) {

                        city = cityView.getText().toString();

                    } else {
                        // With no city shown yet, the first city is preselected.
                        city = cityNames[0];
                    }

                    ListPickerDialog ld = new ListPickerDialog(
                            MyScheduleEditHotelActivity.this, cityNames, city,
                            new ListPickerDialog.ListPickerListener() {

                                @Override
                                public void onItemSelected(Dialog dialog, String s,
                                        int position) {
                                    dialog.dismiss();

                                    cityView.setText(s);

                                    // Position maps directly into cityList because loadCities
                                    // built both arrays in the same loop. For example, picking the
                                    // third name gives the id of cityList.get(2).
                                    areaCode = cityList.get(position)
                                            .getId();

                                }

                                @Override
                                public void onCancel(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            }, getString(R.string.select_dlg_city));
                    ld.show();
                }

                break;

            case R.id.my_schedule_edit_hotel_btn:

                // Network is checked before validation, so with no connection only the network
                // toast shows.
                if (!Applications.isNetworkAvailable(this)) {

                    Toast.makeText(
                            MyScheduleEditHotelActivity.this,
                            MyScheduleEditHotelActivity.this
                                    .getString(R.string.confirm_network),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                boolean result = validateInput();

                if (result) {
                    // The input text is copied here, on the UI thread, so the background task
                    // reads plain strings instead of touching the views.
                    hotelName = hotelNameInput.getText().toString();
                    phone = phoneInput.getText().toString();
                    fax = faxInput.getText().toString();

                    new SubmitHotelTask().execute();
                }
                break;

            case R.id.my_schedule_edit_hotel_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in,
                        R.anim.trans_right_out);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers this screen with the shared Applications instance.
        Applications.instance.addActivity(this);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_edit_hotel);

        LinearLayout headLayout = (LinearLayout) this
                .findViewById(R.id.my_schedule_edit_hotel_title_layout);

        Applications.instance.setupTitleLayout(headLayout);

        itemNum = this.getIntent().getIntExtra("num", 0);

        journeyId = this.getIntent().getStringExtra("jid");

        journeyGroupId = this.getIntent().getStringExtra("jjid");

        // Without a network, the form views are never looked up and neither request starts. Only
        // the back button, wired below in both cases, is set up.
        if (!Applications.isNetworkAvailable(this)) {

            Toast.makeText(MyScheduleEditHotelActivity.this,
                    this.getString(R.string.confirm_network), Toast.LENGTH_LONG)
                    .show();
        } else {

            dateView = (TextView) findViewById(R.id.my_schedule_edit_hotel_date);
            dateView.setOnClickListener(this);

            cityView = (TextView) findViewById(R.id.my_schedule_edit_hotel_city);
            cityView.setOnClickListener(this);

            hotelNameInput = (EditText) findViewById(R.id.my_schedule_edit_hotel_name);

            phoneInput = (EditText) findViewById(R.id.my_schedule_edit_hotel_phone);

            faxInput = (EditText) findViewById(R.id.my_schedule_edit_hotel_fax);

            Button btnSubmit = (Button) this
                    .findViewById(R.id.my_schedule_edit_hotel_btn);
            btnSubmit.setOnClickListener(this);

            // Both tasks run at the same time and either may finish first. The hotel load sets
            // areaCode and the city text, and a later city pick overrides them.
            new LoadHotelTask().execute();

            new LoadCityListTask().execute();
        }

        ImageView backButton = (ImageView) this
                .findViewById(R.id.my_schedule_edit_hotel_back);
        backButton.setOnClickListener(this);

    }

    @Override
    protected void onPause()
    {

        super.onPause();
        // Hides the soft keyboard of the focused view when the screen pauses. Nothing is done if
        // no view has focus.
        InputMethodManager im = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            im.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    // Loads the selectable cities for the city picker
    class LoadCityListTask extends AsyncTask<Integer, Integer, Map>
    {

        @Override
        protected Map doInBackground(Integer... params)
        {

            // Posts only the common parameters; no user or journey id is added for the city list.
            String url = Applications.buildUrl(
                    MyScheduleEditHotelActivity.this.getString(R.string.url_myschedule_get_europ_city),
                    new String[0]);

            HashMap<String, String> postData = new HashMap<String, String>();

            Applications.instance.addCommonParams(postData);

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);

            // The Jackson converter lets the JSON response be read into a Map.
            restTemplate.getMessageConverters().add(
                    new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(
                    new FormHttpMessageConverter());

            Map returnMap = null;

            // A RestClientException leaves returnMap null, and onPostExecute then does nothing.
            try {
                returnMap = restTemplate
                        .postForObject(url, postData, Map.class);
            } catch (RestClientException e) {

            }

            return returnMap;
        }

        @Override
        protected void onPostExecute(Map returnMap)
        {

            // On "SUCCESS", the "data" list feeds the picker. Any other return code shows the
            // server's err_code_desc.
            if (returnMap != null) {
                if (returnMap.get("return_code").toString().equals("SUCCESS")) {
                    loadCities((List) returnMap.get("data"));
                } else {
                    Toast.makeText(MyScheduleEditHotelActivity.this,
                            returnMap.get("err_code_desc").toString(),
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    // Loads the current hotel entry and fills the form
    class LoadHotelTask extends AsyncTask<String, Integer, Map>
    {

        /**
         * Created and shown in onPreExecute, which runs before onPostExecute, so the dismiss there
         * acts on a shown dialog.
         */
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(String... params)
        {

            // Called before the request is built, the same way as in SubmitHotelTask.
            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(
                    MyScheduleEditHotelActivity.this.getString(R.string.url_myschedule_get_hotel_edit_data),
                    new String[0]);

            HashMap<String, String> postData = new HashMap<String, String>();

            Applications.instance.addCommonParams(postData);

            // The user id comes from the shared preference store, not from the intent.
            postData.put("uid", Applications.preferenceStore.get("uid"));

            postData.put("jid", journeyId);

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);

            restTemplate.getMessageConverters().add(
                    new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(
                    new FormHttpMessageConverter());

            Map returnMap = null;

            try {
                returnMap = restTemplate
                        .postForObject(url, postData, Map.class);
            } catch (RestClientException e) {

            }

            return returnMap;
        }

        @Override
        protected void onPostExecute(Map returnMap)
        {

            progressDialog.dismiss();

            // A null result, from any RestClientException, shows the network message and closes
            // the screen. A non-success code only shows err_code_desc and keeps the screen open
            // with an empty form.
            if (returnMap != null) {
                if (returnMap.get("return_code").toString().equals("SUCCESS")) {
                    Map data = (Map) returnMap.get("data");

                    // The server sends the date as a millisecond string. It is parsed to a Long
                    // and formatted as yyyy-MM-dd in the device's default time zone, and the raw
                    // string is kept for resubmission.
                    dateMillis = (String) data.get("date");

                    Long time = Long.parseLong(dateMillis);

                    final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    dateView.setText(df.format(time));

                    // These fields are restored with the form, so an unchanged entry is
                    // resubmitted with the same hid, area and date values.
                    hotelId = (String) data.get("hid");
                    areaCode = (String) data.get("area");
                    cityView.setText((String) data.get("areaN"));
                    hotelNameInput.setText((String) data.get("name"));
                    phoneInput.setText((String) data.get("phone"));
                    faxInput.setText((String) data.get("fax"));

                } else {
                    Toast.makeText(MyScheduleEditHotelActivity.this,
                            (String) returnMap.get("err_code_desc"),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MyScheduleEditHotelActivity.this,
                        getString(R.string.confirm_network),
                        Toast.LENGTH_LONG).show();
                finish();
            }

        }

        @Override
        protected void onPreExecute()
        {

            progressDialog = new LoadingDialog(MyScheduleEditHotelActivity.this);
            progressDialog.show();

        }
    }

    // Sends the edited hotel entry and reopens the schedule editor on success
    class SubmitHotelTask extends AsyncTask<String, Integer, Map>
    {

        /**
         * Shown for the duration of the request and dismissed first thing in onPostExecute,
         * whatever the outcome.
         */
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(String... params)
        {

            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(
                    MyScheduleEditHotelActivity.this.getString(R.string.url_myschedule_send_hotel_edit_data),
                    new String[0]);

            HashMap<String, String> postData = new HashMap<String, String>();

            Applications.instance.addCommonParams(postData);

            postData.put("uid", Applications.preferenceStore.get("uid"));

            // All values sent here come from fields set earlier: hotelId and the loaded date and
            // area, updated by the pickers, plus the snapshots taken in onClick.
            postData.put("hid", hotelId);

            postData.put("date", dateMillis);

            postData.put("area", areaCode);

            postData.put("hname", hotelName);

            postData.put("phone", phone);

            postData.put("fax", fax);

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);

            restTemplate.getMessageConverters().add(
                    new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(
                    new FormHttpMessageConverter());

            Map returnMap = null;

            // As in the other tasks, a RestClientException leaves returnMap null, which
            // onPostExecute reports as a network problem.
            try {
                returnMap = restTemplate
                        .postForObject(url, postData, Map.class);
                
            } catch (RestClientException e) {

            }

            return returnMap;
        }

        @Override
        protected void onPostExecute(Map returnMap)
        {

            progressDialog.dismiss();

            if (returnMap != null) {
                // On success the server's return_msg is shown. The schedule edit screen referenced
                // by the static currentActivity is then finished, and a new one is started with
                // journeyGroupId as "jid". This screen closes last with the slide animation.
                if (returnMap.get("return_code").toString().equals("SUCCESS")) {

                    Toast.makeText(MyScheduleEditHotelActivity.this,
                            (String) returnMap.get("return_msg"),
                            Toast.LENGTH_LONG).show();

                    ((MyScheduleEditActivity) MyScheduleEditActivity.currentActivity).finish();

                    Intent intentSchedule = new Intent(
                            MyScheduleEditHotelActivity.this,
                            MyScheduleEditActivity.class);


                    intentSchedule.putExtra("jid", journeyGroupId);

                    MyScheduleEditHotelActivity.this.startActivity(intentSchedule);

                    MyScheduleEditHotelActivity.this.finish();

                    MyScheduleEditHotelActivity.this.overridePendingTransition(
                            R.anim.trans_right_in, R.anim.trans_right_out);

                } else {

                    // On failure the screen stays open with its inputs intact, so the user can
                    // correct them and submit again.
                    Toast.makeText(MyScheduleEditHotelActivity.this,
                            (String) returnMap.get("err_code_desc"),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MyScheduleEditHotelActivity.this,
                        getString(R.string.confirm_network),
                        Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute()
        {

            // The loading dialog appears before the request starts, on the UI thread.
            progressDialog = new LoadingDialog(MyScheduleEditHotelActivity.this);
            progressDialog.show();

        }
    }

}
