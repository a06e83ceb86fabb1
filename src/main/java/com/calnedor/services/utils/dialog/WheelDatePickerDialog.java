/*
 * Shows a bottom-anchored, full-width dialog with month, year and day wheels and hands the chosen
 * date to an OnDatePickedListener. The constructor fills the month wheel from the months string
 * array and the year wheel with a range set by futureDate. It then calls getSelectedDate, which
 * also runs on every month or year change to rebuild the day wheel to that month's length. Both
 * places map year items to years starting from the current year, so the two must stay in step.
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

import java.util.Calendar;

public class WheelDatePickerDialog extends Dialog
{
    private String title;
    private Context context;
    /**
     * Chooses the year range: true lists the current year and the next 20, and false lists the
     * previous 100 years up to the current one.
     */
    private boolean future;
    private int startYearOffset = 50;
    /**
     * The number of past years shown; getSelectedDate subtracts it to turn a year item back into a
     * year.
     */
    private int yearSpan        = 100;

    public WheelDatePickerDialog(Context context, Calendar date, boolean futureDate, final OnDatePickedListener listener, String title)
    {
        // Theme_NoTitleBar gives the window no title bar, and the gravity set next anchors it to
        // the bottom of the screen.
        super(context, android.R.style.Theme_NoTitleBar);
        this.context = context;
        this.future = futureDate;
        this.title = title;
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        setContentView(R.layout.custom_datapicker_dlg);
        TextView dlgTitle = (TextView) findViewById(R.id.date_picker_dlg_title);
        dlgTitle.setText(title);
        Button btn_ok = (Button) findViewById(R.id.custom_dlg_determine);
        Button btn_cancel = (Button) findViewById(R.id.custom_dlg_cancel);
        final WheelView monthWheel  = (WheelView) findViewById(R.id.custom_dlg_wheel_month);
        final WheelView yearWheel = (WheelView) findViewById(R.id.custom_dlg_wheel_year);
        final WheelView dayWheel = (WheelView) findViewById(R.id.custom_dlg_wheel_day);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        WheelChangeListener wheelListener = new WheelChangeListener()
        {
            @Override
            public void onChanged(WheelView aWheel, int oldValue, int newValue)
            {
                // The returned date is not needed here; the call only rebuilds the day wheel for
                // the newly selected month and year.
                getSelectedDate(yearWheel, monthWheel, dayWheel);
            }
        };

        int currentMonth = date.get(Calendar.MONTH);
        String[] months = this.context.getResources().getStringArray(R.array.months);
        // Month items follow Calendar.MONTH numbering, so the month item is used directly as the
        // Calendar month.
        monthWheel.setViewAdapter(new MonthWheelAdapter(context, months, currentMonth));
        monthWheel.setCurrentItem(currentMonth);
        monthWheel.addChangingListener(wheelListener);
        Calendar currentDate = Calendar.getInstance();
        int currentYear = date.get(Calendar.YEAR);
        if (futureDate)
        {
            int thisYear = currentDate.get(Calendar.YEAR);
            // In future mode item 0 is the current year, so a preset two years ahead selects item
            // 2.
            yearWheel.setViewAdapter(new YearWheelAdapter(context, thisYear, thisYear + 20, startYearOffset));
            yearWheel.setCurrentItem(currentYear - thisYear);
        } else {
            int thisYear = currentDate.get(Calendar.YEAR);
            // In past mode the range starts 100 years back, so a preset in the current year
            // selects item 100 and one 30 years back selects item 70.
            yearWheel.setViewAdapter(new YearWheelAdapter(context, thisYear - yearSpan, thisYear, currentYear));
            yearWheel.setCurrentItem(currentYear - (thisYear - yearSpan));
        }
        yearWheel.addChangingListener(wheelListener);
        // The day wheel gets its adapter only inside getSelectedDate, so this call must run before
        // the preset day is selected.
        getSelectedDate(yearWheel, monthWheel, dayWheel);
        // Days are zero-based items, so the 15th is item 14. The wheel already holds the preset
        // month's length, so the item fits.
        dayWheel.setCurrentItem(date.get(Calendar.DAY_OF_MONTH) - 1);
        btn_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The date is read again from the wheels on confirm. Neither button dismisses the
                // dialog; that is left to the listener.
                Calendar selectedDate = getSelectedDate(yearWheel, monthWheel, dayWheel);
                listener.onConfirm(WheelDatePickerDialog.this, selectedDate);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onCancel(WheelDatePickerDialog.this);
            }
        });
    }

    // Rebuilds the day wheel for the selected month and returns the selected date
    Calendar getSelectedDate(WheelView yearWheel, WheelView monthWheel, WheelView dayWheel)
    {
        // Starts from now, so hour, minute and second keep the current time. Day 1 keeps a
        // shorter month from rolling over into the next one while year and month are set.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        if (future)
        {
            // In future mode item n is n years after the current year, mirroring the adapter that
            // starts at the current year.
            date.set(Calendar.YEAR, date.get(Calendar.YEAR) + yearWheel.getCurrentItem());
        } else {
            // In past mode item 100 is the current year and item 0 is 100 years earlier.
            date.set(Calendar.YEAR, date.get(Calendar.YEAR) + yearWheel.getCurrentItem() - yearSpan);
        }

        date.set(Calendar.MONTH, monthWheel.getCurrentItem());
        int maxDays = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayWheel.setViewAdapter(new YearWheelAdapter(context, 1, maxDays, date.get(Calendar.DAY_OF_MONTH) - 1));
        // Keeps the previous day item but clamps it to the new month, so day 31 (item 30) moved to
        // a 30-day month becomes day 30, item 29.
        int currentDay = Math.min(maxDays, dayWheel.getCurrentItem() + 1);
        dayWheel.setCurrentItem(currentDay - 1, true);
        date.set(Calendar.DAY_OF_MONTH, currentDay);

        return date;
    }

    /**
     * Both callbacks receive the dialog instance, and onConfirm also gets the date computed from
     * the wheels when OK is pressed.
     */
    public interface OnDatePickedListener
    {
        void onCancel(Dialog dialog);
        void onConfirm(Dialog dialog, Calendar date);
    }

    private class YearWheelAdapter extends NumericWheelAdapter
    {
        int selectedIndex;
        int position;

        public YearWheelAdapter(Context context, int minValue, int maxValue, int index)
        {
            super(context, minValue, maxValue);
            selectedIndex = index;
            setTextSize(20);
        }

        @Override
        public View getView(int index, View cachedView, ViewGroup parent)
        {
            // Records the index being built so that configureItemView, which has no index
            // parameter, can compare it with selectedIndex.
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

    private class MonthWheelAdapter extends ArrayWheelAdapter<String>
    {
        int selectedIndex;
        int position;

        public MonthWheelAdapter(Context context, String[] values, int index)
        {
            super(context, values);
            selectedIndex = index;
            setTextSize(20);
        }

        @Override
        public View getView(int index, View cachedView, ViewGroup parent) {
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

}
