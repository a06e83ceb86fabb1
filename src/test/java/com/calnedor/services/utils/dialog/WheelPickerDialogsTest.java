package com.calnedor.services.utils.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnedor.services.R;
import com.calnedor.services.utils.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelPickerDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> calls = new ArrayList<>();
    private final int thisYear = Calendar.getInstance().get(Calendar.YEAR);

    private final WheelDatePickerDialog.OnDatePickedListener dateListener = new WheelDatePickerDialog.OnDatePickedListener() {
        public void onCancel(Dialog dialog) {
            calls.add("cancel");
        }

        public void onConfirm(Dialog dialog, Calendar date) {
            calls.add(date);
        }
    };

    private static Calendar date(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.set(year, month, day);
        return date;
    }

    private WheelView wheel(Dialog dialog, int id) {
        return (WheelView) dialog.findViewById(id);
    }

    private Calendar confirm(Dialog dialog, int okId) {
        dialog.findViewById(okId).performClick();
        return (Calendar) calls.get(calls.size() - 1);
    }

    /** Drags the wheel's content up by rows items, as a finger does. */
    private static void dragUp(WheelView wheel, int rows) {
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, 300, wheel.getMeasuredHeight());
        float rowHeight = wheel.getMeasuredHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        float y = 400;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, y, 0));
        // Slow steps, so the release is no fling.
        for (int i = 1; i <= 4 * rows; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 150, y - i * rowHeight / 4, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * rows + 500, MotionEvent.ACTION_UP, 150, y - rows * rowHeight, 0));
    }

    @Test
    public void datePickerOpensOnTheDateAndKeepsTheDayWithinTheMonthsLength() {
        WheelDatePickerDialog dialog = new WheelDatePickerDialog(activity, date(2024, Calendar.JANUARY, 31), false, dateListener, "t");
        Calendar picked = confirm(dialog, R.id.custom_dlg_determine);
        assertEquals("2024-0-31", picked.get(Calendar.YEAR) + "-" + picked.get(Calendar.MONTH) + "-" + picked.get(Calendar.DAY_OF_MONTH));

        // February of a leap year has 29 days, so the 31st becomes the 29th.
        wheel(dialog, R.id.custom_dlg_wheel_month).setCurrentItem(Calendar.FEBRUARY);
        picked = confirm(dialog, R.id.custom_dlg_determine);
        assertEquals(Calendar.FEBRUARY, picked.get(Calendar.MONTH));
        assertEquals(29, picked.get(Calendar.DAY_OF_MONTH));

        // 2023 is no leap year: 28 days. The past-mode year wheel ends on this year.
        wheel(dialog, R.id.custom_dlg_wheel_year).setCurrentItem(2023 - (thisYear - 100));
        picked = confirm(dialog, R.id.custom_dlg_determine);
        assertEquals("2023-1-28", picked.get(Calendar.YEAR) + "-" + picked.get(Calendar.MONTH) + "-" + picked.get(Calendar.DAY_OF_MONTH));

        dialog.findViewById(R.id.custom_dlg_cancel).performClick();
        assertEquals("cancel", calls.get(calls.size() - 1));
    }

    @Test
    public void futureDatePickerOpensOnTheGivenYear() {
        WheelDatePickerDialog dialog = new WheelDatePickerDialog(activity, date(thisYear + 2, Calendar.MAY, 3), true, dateListener, "t");
        Calendar picked = confirm(dialog, R.id.custom_dlg_determine);
        assertEquals((thisYear + 2) + "-4-3", picked.get(Calendar.YEAR) + "-" + picked.get(Calendar.MONTH) + "-" + picked.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void monthPickerReturnsTheMonthTheWheelIsDraggedTo() {
        WheelMonthPickerDialog dialog = new WheelMonthPickerDialog(activity, date(2020, Calendar.MARCH, 1), false,
                new WheelMonthPickerDialog.OnMonthPickedListener() {
                    public void onCancel(Dialog dialog) {
                        calls.add("cancel");
                    }

                    public void onConfirm(Dialog dialog, Calendar date) {
                        calls.add(date);
                    }
                }, "t");
        dragUp(wheel(dialog, R.id.custom_month_dlg_wheel_month), 2);
        Calendar picked = confirm(dialog, R.id.custom_month_dlg_determine);
        assertEquals(2020, picked.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, picked.get(Calendar.MONTH));
    }

    @Test
    public void dateTimePickerGivesTheDayOffsetHourAndTenMinuteSlot() {
        Calendar preset = Calendar.getInstance();
        preset.add(Calendar.DAY_OF_MONTH, 2);
        preset.set(Calendar.HOUR_OF_DAY, 14);
        preset.set(Calendar.MINUTE, 23);
        WheelDateTimePickerDialog dialog = new WheelDateTimePickerDialog(activity, preset, new WheelDateTimePickerDialog.OnDateTimePickedListener() {
            public void onCancel(Dialog dialog) {
                calls.add("cancel");
            }

            public void onConfirm(Dialog dialog, Calendar date) {
                calls.add(date);
            }
        }, "t");
        Calendar picked = confirm(dialog, R.id.custom_datetime_dlg_determine);
        assertEquals(preset.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
        assertEquals(14, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(20, picked.get(Calendar.MINUTE));

        // Another day resets the hour to 0.
        wheel(dialog, R.id.custom_datetime_dlg_wheel_year).setCurrentItem(0);
        picked = confirm(dialog, R.id.custom_datetime_dlg_determine);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, picked.get(Calendar.HOUR_OF_DAY));

        dialog.findViewById(R.id.custom_datetime_dlg_cancel).performClick();
        assertSame("cancel", calls.get(calls.size() - 1));
    }
}
