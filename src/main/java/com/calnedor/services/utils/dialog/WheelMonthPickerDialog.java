/*
 * Shows a bottom-anchored dialog with month and year wheels and reports the chosen month to an
 * OnMonthPickedListener as a Calendar. The year range depends on futureDate as in the date picker:
 * either the current year and the 20 after it, or the 100 years up to the current one.
 * getSelectedDate maps the wheel items back to a year and month and fills in today's day of month
 * and time. Because that day is clamped, a confirmed value always lies inside the picked month.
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

public class WheelMonthPickerDialog extends Dialog {
    private String title;
    private Context context;
    /**
     * True lists years forward from the current one, and false lists the 100 years before it up to
     * now.
     */
    private boolean future;
    private int startYearOffset = 50;
    /**
     * The past-mode span; getSelectedDate subtracts it so that item 100 maps back to the current
     * year.
     */
    private int yearSpan = 100;

    public WheelMonthPickerDialog(Context context, Calendar date,
                                  boolean futureDate, final OnMonthPickedListener listener,
                                  String title) {
        // The theme removes the title bar, and the lines below move the window to the bottom and
        // stretch it to full width.
        super(context, android.R.style.Theme_NoTitleBar);
        this.context = context;
        this.future = futureDate;
        this.title = title;
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        setContentView(R.layout.custom_date_month_dlg);

        TextView dlgTitle = (TextView) findViewById(R.id.custom_month_dlg_title);
        dlgTitle.setText(title);

        Button btn_ok = (Button) findViewById(R.id.custom_month_dlg_determine);
        Button btn_cancel = (Button) findViewById(R.id.custom_month_dlg_cancel);
        final WheelView monthWheel = (WheelView) findViewById(R.id.custom_month_dlg_wheel_month);
        final WheelView yearWheel = (WheelView) findViewById(R.id.custom_month_dlg_wheel_year);
        getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Recomputes the selection on every month or year change; the result is not kept.
        WheelChangeListener wheelListener = new WheelChangeListener() {
            @Override
            public void onChanged(WheelView aWheel, int oldValue, int newValue) {
                getSelectedDate(yearWheel, monthWheel);
            }
        };

        int currentMonth = date.get(Calendar.MONTH);
        String[] months = this.context.getResources().getStringArray(
                R.array.months);
        // Month items follow Calendar.MONTH numbering, so getSelectedDate uses the month item
        // directly as the Calendar month.
        monthWheel.setViewAdapter(new MonthNameWheelAdapter(context, months, currentMonth));
        monthWheel.setCurrentItem(currentMonth);
        monthWheel.addChangingListener(wheelListener);
        Calendar currentDate = Calendar.getInstance();
        int currentYear = date.get(Calendar.YEAR);
        if (futureDate) {
            int thisYear = currentDate.get(Calendar.YEAR);
            yearWheel.setViewAdapter(new YearWheelAdapter(context, thisYear, thisYear + 20, startYearOffset));
            // In future mode item 0 is the current year, so a preset one year ahead selects item
            // 1.
            yearWheel.setCurrentItem(currentYear - thisYear);
        } else {
            int thisYear = currentDate.get(Calendar.YEAR);
            yearWheel.setViewAdapter(new YearWheelAdapter(context, thisYear - yearSpan, thisYear, currentYear));
            // In past mode the list starts 100 years back, so a preset in the current year selects
            // item 100.
            yearWheel.setCurrentItem(currentYear - (thisYear - yearSpan));
        }
        yearWheel.addChangingListener(wheelListener);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The month is read from the wheels only when OK is pressed, and neither handler
                // dismisses the dialog.
                Calendar selectedDate = getSelectedDate(yearWheel, monthWheel);
                listener.onConfirm(WheelMonthPickerDialog.this, selectedDate);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                listener.onCancel(WheelMonthPickerDialog.this);
            }
        });
    }

    /**
     * Starts from now, so the day of month and time come from the current moment; the day is cut
     * to the picked month's length. The year mapping matches the adapters built in the constructor.
     */
    Calendar getSelectedDate(WheelView yearWheel, WheelView monthWheel) {
        Calendar date = Calendar.getInstance();
        // Today's day is saved before the reset to 1, which keeps a short month from rolling over
        // while the year and month change.
        int day = date.get(Calendar.DAY_OF_MONTH);
        date.set(Calendar.DAY_OF_MONTH, 1);
        if (future) {
            // In future mode item n is n years after the current year.
            date.set(Calendar.YEAR, date.get(Calendar.YEAR) + yearWheel.getCurrentItem());
        } else {
            // In past mode item 100 is the current year and item 0 is the year 100 years back.
            date.set(Calendar.YEAR, date.get(Calendar.YEAR) + yearWheel.getCurrentItem() - yearSpan);
        }
        date.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // For example, on the 31st, picking a 30-day month gives the 30th, and picking February
        // gives the 28th or 29th.
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return date;
    }

    public interface OnMonthPickedListener {
        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog, Calendar date);
    }

    /**
     * Array adapter for the month names. getView records the item index so that configureItemView,
     * which has no index parameter, can compare it with selectedIndex and set text size 20.
     */
    private class MonthNameWheelAdapter extends ArrayWheelAdapter<String> {
        int selectedIndex;
        int position;

        public MonthNameWheelAdapter(Context context, String[] months,
                                     int index) {
            super(context, months);
            selectedIndex = index;
            setTextSize(20);
        }

        @Override
        public View getView(int index, View cachedView, ViewGroup parent) {
            position = index;
            return super.getView(index, cachedView, parent);
        }

        @Override
        protected void configureItemView(TextView textView) {
            super.configureItemView(textView);
            if (position == selectedIndex) {
                setTextSize(20);
            }
        }

    }

    /**
     * Numeric adapter for the year range, with the same index bookkeeping as the month adapter.
     */
    private class YearWheelAdapter extends NumericWheelAdapter {
        int selectedIndex;
        int position;

        public YearWheelAdapter(Context context, int minValue, int maxValue,
                                int index) {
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
        protected void configureItemView(TextView textView) {
            super.configureItemView(textView);
            if (position == selectedIndex) {
                setTextSize(20);
            }
        }

    }

}
