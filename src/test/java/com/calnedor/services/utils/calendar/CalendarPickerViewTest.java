package com.calnedor.services.utils.calendar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarPickerViewTest {
    private final Calendar today = Calendar.getInstance();
    private CalendarPickerView calendar;

    private Date day(int offset) {
        Calendar day = (Calendar) today.clone();
        day.add(Calendar.DAY_OF_MONTH, offset);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /** Taps the cell of the day in its month's row, as built by the calendar. */
    private void tap(int offset) {
        Calendar day = Calendar.getInstance();
        day.setTime(day(offset));
        int row = (day.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - today.get(Calendar.MONTH);
        ViewGroup month = (ViewGroup) calendar.getAdapter().getView(row, null, calendar);
        for (int w = 2; w < month.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) month.getChildAt(w);
            for (int c = 0; c < 7; c++) {
                View cell = week.getChildAt(c);
                if (((TextView) cell).getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                    cell.performClick();
                    return;
                }
            }
        }
    }

    @Test
    public void daysInRangeAreSelectedByTapInTheChosenMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        calendar = new CalendarPickerView(activity, null);
        Calendar max = (Calendar) today.clone();
        max.add(Calendar.YEAR, 1);

        // Yesterday lies before the range and is left out; one row per month. The max date is
        // excluded, so on the 1st its month has no selectable day and no row.
        calendar.init(new Date(), max.getTime()).inMode(CalendarPickerView.SelectionMode.MULTIPLE)
                .withSelectedDates(Arrays.asList(day(-1), day(3)));
        assertEquals(today.get(Calendar.DAY_OF_MONTH) == 1 ? 12 : 13, calendar.getAdapter().getCount());
        assertEquals(Arrays.asList(day(3)), calendar.getSelectedDates());
        tap(40);
        tap(3);
        tap(-1);
        assertEquals(Arrays.asList(day(40)), calendar.getSelectedDates());

        // Re-initialising clears the selection; single mode keeps the last tapped day only.
        calendar.init(new Date(), max.getTime()).withSelectedDates(new ArrayList<Date>());
        tap(5);
        tap(6);
        assertEquals(Arrays.asList(day(6)), calendar.getSelectedDates());
    }
}
