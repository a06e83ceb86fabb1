/*
 * Lets the user pick an hour and a minute on two wheels and hands the listener a copy of the given
 * date with that time.
 */
package com.calnedor.services.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.utils.wheel.NumericWheelAdapter;
import com.calnedor.services.utils.wheel.WheelView;

import java.util.Calendar;

/**
 * Bottom-anchored hour and minute picker. It is not cancelable. The result is the given date with
 * the picked hour and minute.
 */
public class TimePickerDialog extends Dialog {

    /**
     * The date passed in is only read: it sets the starting wheel positions, and confirm works on
     * a clone.
     */
    public TimePickerDialog(Context context, final Calendar date, final TimePickerControllerListener listener, String title) {
        super(context, android.R.style.Theme_NoTitleBar);
        // Not cancelable, so the back key does not close it; only the listener can.
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Gravity BOTTOM anchors the window to the bottom edge of the screen.
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        setContentView(R.layout.time_picker_dlg);
        TextView dlgTitle = (TextView) findViewById(R.id.time_picker_dlg_title);
        dlgTitle.setText(title);
        final WheelView hourWheel = (WheelView) findViewById(R.id.time_picker_dlg_wheel_hour);
        final WheelView minuteWheel = (WheelView) findViewById(R.id.time_picker_dlg_wheel_min);
        // Full width and content height, so the wheels span the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Item i is hour i and minute i.
        hourWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 23));
        hourWheel.setCurrentItem(date.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
        minuteWheel.setCurrentItem(date.get(Calendar.MINUTE));

        findViewById(R.id.time_picker_dlg_determine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cloning leaves the caller's date as it is. The date, seconds and milliseconds
                // carry over, so 02:30:15 with 14 and 5 picked becomes 14:05:15.
                Calendar time = (Calendar) date.clone();
                time.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
                time.set(Calendar.MINUTE, minuteWheel.getCurrentItem());
                listener.onConfirm(TimePickerDialog.this, time);
            }
        });
        findViewById(R.id.time_picker_dlg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(TimePickerDialog.this);
            }
        });
    }

    /**
     * Neither button dismisses the dialog; the listener must do it.
     */
    public interface TimePickerControllerListener {
        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog, Calendar date);
    }
}
