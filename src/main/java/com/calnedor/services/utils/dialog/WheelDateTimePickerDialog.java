/*
 * Shows a bottom-anchored dialog with three wheels: a day wheel covering the next 60 days from
 * today, an hour wheel and a ten-minute wheel. The wheels are preset from a given Calendar, and
 * the chosen moment goes to an OnDateTimePickedListener. The constructor builds the day labels by
 * stepping a Calendar forward, finds the preset day among them and rounds the preset minute to a
 * slot. A shared wheel listener resets the hour when the day changes, and getSelectedDateTime
 * turns the three items back into a Calendar counted from the current moment.
 */
package com.calnedor.services.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.utils.wheel.ArrayWheelAdapter;
import com.calnedor.services.utils.wheel.NumericWheelAdapter;
import com.calnedor.services.utils.wheel.WheelChangeListener;
import com.calnedor.services.utils.wheel.WheelView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WheelDateTimePickerDialog extends Dialog
{
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private String title;
    private Context context;
    /**
     * Holds the preset date passed to the constructor; only getDefaultMinuteIndex reads it.
     */
    private Calendar calendar;
    /**
     * Item i stands for i × 10 minutes, which getSelectedDateTime relies on when it multiplies the
     * minute item by 10.
     */
    private String[] minuteValues = {"0", "10", "20", "30", "40", "50"};

    public WheelDateTimePickerDialog(Context context, Calendar date, final OnDateTimePickedListener listener, String title)
    {
        super(context, android.R.style.Theme_NoTitleBar);
        this.calendar = date;
        this.context = context;
        this.title = title;
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        setContentView(R.layout.custom_date_timepicker_dlg);

        TextView dlgTitle = (TextView) findViewById(R.id.date_time_picker_dlg_title);
        dlgTitle.setText(title);

        Button btn_ok = (Button) findViewById(R.id.custom_datetime_dlg_determine);
        Button btn_cancel = (Button) findViewById(R.id.custom_datetime_dlg_cancel);
        dayWheel = (WheelView) findViewById(R.id.custom_datetime_dlg_wheel_year);
        hourWheel = (WheelView) findViewById(R.id.custom_datetime_dlg_wheel_hour);
        minuteWheel = (WheelView) findViewById(R.id.custom_datetime_dlg_wheel_min);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The day wheel lists the next 60 days starting today
        String[] values = new String[60];
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        // This local shadows the calendar field: it walks forward from today, while the field
        // keeps the preset.
        Calendar calendar = Calendar.getInstance();
        // Days are compared as yyyy/MM/dd strings, so the preset's time of day does not affect the
        // match.
        String presetDay = format.format(date.getTimeInMillis());
        values[0] = format.format(calendar.getTimeInMillis());
        // Stays 0, selecting today, when the preset day is not among the 60 listed days.
        int currentIndex = 0;
        if (values[0].equals(presetDay)) {
            currentIndex = 0;
        }
        for (int i = 1; i < 60; i++)
        {
            // Calendar is lenient by default, so setting the day past the month's end rolls into
            // the next month; the 31st plus one becomes the 1st of the following month.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
            values[i] = format.format(calendar.getTimeInMillis());
            if (values[i].equals(presetDay)) {
                currentIndex = i;
            }
        }

        dayWheel.setViewAdapter(new DayWheelAdapter(context, values, currentIndex));
        dayWheel.setCurrentItem(currentIndex);
        dayWheel.addChangingListener(wheelListener);

        int currentHour = date.get(Calendar.HOUR_OF_DAY);
        // The hours run from 0 to 23, so the item index equals the hour of day.
        hourWheel.setViewAdapter(new HourWheelAdapter(context, 0, 23, currentHour));
        hourWheel.setCurrentItem(currentHour);
        hourWheel.addChangingListener(wheelListener);
        int minuteIndex = getDefaultMinuteIndex();

        // The minute wheel reuses the string array adapter with the six slot labels.
        minuteWheel.setViewAdapter(new DayWheelAdapter(context, minuteValues, minuteIndex));
        minuteWheel.setCurrentItem(minuteIndex);
        minuteWheel.addChangingListener(wheelListener);

        getSelectedDateTime(dayWheel, hourWheel, minuteWheel);

        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar cal = getSelectedDateTime(dayWheel, hourWheel, minuteWheel);
                listener.onConfirm(WheelDateTimePickerDialog.this,cal);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onCancel(WheelDateTimePickerDialog.this);
            }
        });

    }

    // Index into minuteValues for the preset minute, rounded to a ten-minute slot
    private int getDefaultMinuteIndex() {
        // The default 5 ("50") stays for minutes 46 to 59. Minutes 6–15 give 1, 16–25 give 2,
        // 26–35 give 3 and 36–45 give 4. Minutes 0–5 miss those branches and reach the last one,
        // which gives 0. For example, minute 27 gives 3, shown as "30".
        int index = 5;

        if (calendar.get(Calendar.MINUTE) >= 0 &&calendar.get(Calendar.MINUTE) <= 5) {
        }

        if (calendar.get(Calendar.MINUTE) > 5 &&calendar.get(Calendar.MINUTE) <= 15) {
            index = 1;
        } else if (calendar.get(Calendar.MINUTE) > 15 &&calendar.get(Calendar.MINUTE) <= 25) {
            index = 2;
        } else if (calendar.get(Calendar.MINUTE) > 25 &&calendar.get(Calendar.MINUTE) <= 35) {
            index = 3;
        } else if (calendar.get(Calendar.MINUTE) > 35 &&calendar.get(Calendar.MINUTE) <= 45) {
            index = 4;
        } else if (calendar.get(Calendar.MINUTE) <= 45 || calendar.get(Calendar.MINUTE) > 60) {
            index = 0;
        }

        return index;
    }

    /**
     * Field initializers run before the constructor body, so this listener exists by the time the
     * constructor registers it on all three wheels.
     */
    private WheelChangeListener wheelListener = new WheelChangeListener()
    {
        @Override
        public void onChanged(WheelView aWheel, int oldValue, int newValue)
        {
            if (aWheel == dayWheel)
            {
                // Picking a new day moves the hour wheel back to item 0, which is midnight.
                hourWheel.setCurrentItem(0);
            }
            getSelectedDateTime(dayWheel, hourWheel, minuteWheel);
        }
    };

    Calendar getSelectedDateTime(WheelView dayWheel, WheelView hourWheel, WheelView minuteWheel)
    {
        Calendar cal = Calendar.getInstance();
        // Counts the day item forward from today with the same lenient rollover used to build the
        // labels: item 0 is today and item 59 is 59 days ahead.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + dayWheel.getCurrentItem());
        cal.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
        // Seconds and milliseconds stay those of the current moment; for example, hour item 14 and
        // minute item 3 give 14:30.
        cal.set(Calendar.MINUTE, minuteWheel.getCurrentItem() * 10);
        return cal;
    }

    /**
     * Works like DayWheelAdapter but is numeric. getView records the item index so
     * configureItemView can compare it with selectedIndex.
     */
    private class HourWheelAdapter extends NumericWheelAdapter {
        int position;
        int selectedIndex;

        public HourWheelAdapter(Context context, int minValue, int maxValue, int index) {
            super(context, minValue, maxValue);
            selectedIndex = index;
            setTextSize(20);
        }

        @Override
        public View getView(int index, View cachedView, ViewGroup parent) {
            position = index;
            return super.getView(index, cachedView, parent);
        }

        @Override
        protected void configureItemView(TextView item) {
            super.configureItemView(item);
            if (position == selectedIndex) {
                setTextSize(20);
            }
        }

    }

    private class DayWheelAdapter extends ArrayWheelAdapter<String>
    {
        int selectedIndex;
        int position;
        public DayWheelAdapter(Context context, String[] items, int index)
        {
            super(context, items);
            selectedIndex = index;
            setTextSize(20);
        }

        @Override
        public View getView(int index, View cachedView, ViewGroup parent)
        {
            position = index;
            return super.getView(index, cachedView, parent);
        }

        @Override
        protected void configureItemView(TextView textView)
        {
            super.configureItemView(textView);
            if (position == selectedIndex)
            {
                setTextSize(20);
            }
        }
    }

    /**
     * Both callbacks get the dialog instance, and neither button handler dismisses it.
     */
    public interface OnDateTimePickedListener
    {
        void onCancel(Dialog dialog);
        void onConfirm(Dialog dialog, Calendar date);
    }

}
