/*
 * Lets the user mark days on a calendar running from today to one year ahead and saves them to a
 * server. When the network is reachable, onCreate sets up the CalendarPickerView in
 * multiple-selection mode with nothing selected, then starts FetchDatesTask. That task posts to
 * the get-data URL and reinitialises the calendar with the dates the server returns. Tapping
 * confirm copies the selection into selectedDateStrings as millisecond timestamps and starts
 * SubmitDatesTask, which posts them as "wdate" and closes the screen on a SUCCESS reply. Both
 * tasks show a LoadingDialog while their request runs; a server error shows err_code_desc, and a
 * null result shows the network message.
 */
package com.calnedor.services.activity.myData;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.calendar.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyTimeScheduleActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener
{
    private CalendarPickerView calendarView;
    /**
     * Today plus one year, set once in onCreate. The first setup and the refresh after fetching
     * both use it as the end of the range, e.g. started on 10 March, the range ends on 10 March of
     * the next year.
     */
    private Calendar maxDate;
    private List<Date> selectedDates;
    /**
     * Filled by the confirm click and read by SubmitDatesTask on its worker thread. onClick fills
     * it before calling execute.
     */
    private String[] selectedDateStrings;

    private TextView titleView;
    private SimpleDateFormat dateFormat;
    /**
     * Created in onCreate on the main thread, so the title Runnable posted from onScroll runs
     * there and may touch views.
     */
    private Handler handler;

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.calendar_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.calendar_confirm:
                selectedDates = calendarView.getSelectedDates();
                selectedDateStrings = new String[selectedDates.size()];
                if(selectedDates.size() > 0)
                {
                    for(int i = 0; i < selectedDates.size(); i ++)
                    {
                        // Each date becomes its epoch-millisecond value as a decimal string, e.g.
                        // a Date at 1000 ms becomes "1000".
                        selectedDateStrings[i] = "" + selectedDates.get(i).getTime();
                    }
                }
                // Passes an empty Map array. submitDates reads selectedDateStrings instead of its
                // parameters.
                new SubmitDatesTask().execute(new Map[0]);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(MyTimeScheduleActivity.this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_time_schedule);

        handler = new Handler();
        // When offline, only the toast and the back button are set up, and calendarView, titleView
        // and dateFormat stay null.
        if(!Applications.isNetworkAvailable(MyTimeScheduleActivity.this))
        {
            Toast.makeText(MyTimeScheduleActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
        else
        {
            maxDate = Calendar.getInstance();
            maxDate.add(Calendar.YEAR, 1);

            calendarView = (CalendarPickerView)findViewById(R.id.calendar_view);
            calendarView.setOnScrollListener(this);
            calendarView.setVerticalScrollBarEnabled(false);
            calendarView.setDecorators(Collections.emptyList());
            // The calendar is first initialised with no selection so it is usable while the fetch
            // runs. handleFetchResult calls init again with the server's dates.
            calendarView.init(new Date(), maxDate.getTime())
                    .inMode(CalendarPickerView.SelectionMode.MULTIPLE)
                    .withSelectedDates(new ArrayList<Date>());

            ImageView confirmView = (ImageView)findViewById(R.id.calendar_confirm);
            confirmView.setOnClickListener(this);

            titleView = (TextView)findViewById(R.id.calendar_top_title);
            dateFormat = new SimpleDateFormat(getString(R.string.month_name_format));
            titleView.setText(dateFormat.format(new Date()));

            // The fetch starts only after calendarView and maxDate exist, since handleFetchResult
            // re-initialises the calendar with both.
            new FetchDatesTask().execute(new String[0]);
        }
        ImageView backView = (ImageView)findViewById(R.id.calendar_back);
        backView.setOnClickListener(this);
    }

    // Shows the month of the first visible calendar row in the title
    private Runnable updateTitleTask = new Runnable()
    {
        @Override
        public void run()
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // The first visible row index is taken as a month offset from today: row 0 gives the
            // current month, and row 2 gives the month two later.
            calendar.add(Calendar.MONTH, calendarView.getFirstVisiblePosition());

            dateFormat = new SimpleDateFormat(getString(R.string.month_name_format));
            titleView.setText(dateFormat.format(calendar.getTime()));
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Each scroll callback posts the title update 300 ms later, so the title trails the scroll
        // by that delay.
        handler.postDelayed(updateTitleTask, 300);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

    }

    /**
     * A raw AsyncTask: fetchDates runs on a worker thread, and handleFetchResult runs on the main
     * thread with its result.
     */
    class FetchDatesTask extends AsyncTask
    {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new LoadingDialog(MyTimeScheduleActivity.this);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // execute passed a String array as the varargs array, so this cast holds; fetchDates
            // ignores the array.
            return fetchDates((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            handleFetchResult((Map)o);
        }

        protected Map fetchDates(String[] params)
        {
            // The body holds the app's common params plus the stored uid. JSON and form converters
            // are added to the template's defaults so the JSON reply can be read into a Map.
            String url = Applications.buildUrl(getResources().getString(R.string.url_calendar_get_data), new String[0]);
            Map<String, Object> vars = new HashMap<String, Object>();
            Applications.instance.addCommonParams(vars);
            vars.put("uid", Applications.preferenceStore.get("uid"));
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(requestFactory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map resultMap = null;
            try
            {
                // A RestClientException leaves resultMap null. The caller then dismisses the
                // dialog and shows a network message.
                resultMap = template.postForObject(url, vars, Map.class);
            }
            catch(RestClientException e)
            {

            }
            return resultMap;
        }

        protected void handleFetchResult(Map resultMap)
        {
            // The dialog is dismissed first, so it closes on every outcome.
            progressDialog.dismiss();
            if(resultMap != null)
            {
                // return_code must be present in any non-null reply, since toString is called on
                // it directly.
                if(resultMap.get("return_code").toString().equals("SUCCESS"))
                {
                    // Each entry of "data" is parsed as an epoch-millisecond string, e.g.
                    // "86400000" is one day after the epoch. A non-numeric entry throws
                    // NumberFormatException.
                    List<String> dataList = (List<String>)resultMap.get("data");
                    ArrayList<Date> selectedDates = new ArrayList<Date>();
                    for(int i = 0; i < dataList.size(); i ++)
                    {
                        Long timeStamp = Long.parseLong(dataList.get(i));
                        Date fetchDate = new Date(timeStamp);
                        selectedDates.add(fetchDate);
                    }
                    calendarView.setDecorators(Collections.emptyList());
                    // Rebuilds the calendar over the same today-to-maxDate range, with the fetched
                    // dates preselected.
                    calendarView.init(new Date(), maxDate.getTime())
                            .inMode(CalendarPickerView.SelectionMode.MULTIPLE)
                            .withSelectedDates(selectedDates);
                }
                else
                {
                    Toast.makeText(MyTimeScheduleActivity.this, (String)resultMap.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(MyTimeScheduleActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same dialog and thread split as FetchDatesTask, but it sends the confirmed dates.
     */
    class SubmitDatesTask extends AsyncTask
    {
        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new LoadingDialog(MyTimeScheduleActivity.this);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The Map array from execute is empty and unused.
            return submitDates((Map[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            handleSubmitResult((Map) o);
        }

        protected Map submitDates(Map[] params)
        {
            String url = Applications.buildUrl(getString(R.string.url_calendar_set_data), new String[0]);
            Map<String, Object> vars = new HashMap<String, Object>();
            Applications.instance.addCommonParams(vars);
            vars.put("uid", Applications.preferenceStore.get("uid"));
            // The timestamps from the latest confirm click go out under "wdate" as a String array;
            // if nothing was selected, the array is empty.
            vars.put("wdate", selectedDateStrings);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(requestFactory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map resultMap = null;
            try
            {
                resultMap = template.postForObject(url, vars, Map.class);
            }
            catch(RestClientException ex)
            {

            }
            return resultMap;
        }



        protected void handleSubmitResult(Map resultMap)
        {
            // Dismissed before checking the reply, so the dialog closes on every outcome.
            progressDialog.dismiss();
            if(resultMap != null)
            {
                if (resultMap.get("return_code").toString().equals("SUCCESS"))
                {
                    // Only a SUCCESS reply closes the screen. Otherwise the calendar stays open
                    // with the current selection.
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                }
                else
                {
                    Toast.makeText(MyTimeScheduleActivity.this, (String)resultMap.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(MyTimeScheduleActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }
        }
    }
}
