/*
 * Shows a scrollable month calendar built in code, one row per month, and keeps the days the user
 * picks as midnight milliseconds. Call init first: it sets the range, fills the month list and
 * attaches the adapter. The FluentInitializer it returns then sets the mode and the days selected
 * at the start. Each tap toggles a day and redraws the rows, and getSelectedDates reads the
 * result. For example, min Jan 15 and max Mar 10 give Jan, Feb and Mar rows, because Mar 1 is
 * earlier than Mar 10; a max of Mar 1 gives only Jan and Feb.
 */
package com.calnedor.services.utils.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * One list row per month, from the month of the min date to the month before the max date. Days
 * from the min date's day up to, not including, the max date can be tapped to select or
 * unselect them.
 */
public class CalendarPickerView extends ListView {
    /**
     * First day of each shown month at midnight, in order; getView clones these rather than
     * changing them.
     */
    private List<Calendar> months = new ArrayList<>();
    // Selected days as the milliseconds of their midnight.
    private TreeSet<Long> selectedDays = new TreeSet<>();
    /**
     * Midnight of the min date; the lower bound of the selectable days, inclusive.
     */
    private long minDay;
    /**
     * Midnight of the max date; the upper bound, exclusive, so the max day itself cannot be
     * picked.
     */
    private long maxDate;
    private SelectionMode selectionMode;
    private MonthAdapter monthAdapter = new MonthAdapter();

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts over with no selection, in SINGLE mode.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        minDay = dayStart(minDate).getTimeInMillis();
        this.maxDate = dayStart(maxDate).getTimeInMillis();
        selectedDays.clear();
        selectionMode = SelectionMode.SINGLE;
        months.clear();
        // Starts at the 1st of the min date's month, so the first row is that whole month even
        // when min is mid-month.
        Calendar month = dayStart(minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        while (month.getTimeInMillis() < this.maxDate) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        // Set only after months is filled, so the list sizes itself from the new range.
        setAdapter(monthAdapter);
        // The initializer is an inner class, so its calls change this view's mode and selection.
        return new FluentInitializer();
    }

    /**
     * Day decorators. The screen passes none (an empty list), and this view draws only the
     * selectable and selected days, so there is nothing to apply.
     */
    public void setDecorators(List<?> decorators) {
    }

    /**
     * The TreeSet keeps days in ascending order, so the dates come back oldest first.
     */
    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<>();
        for (Long day : selectedDays) {
            dates.add(new Date(day));
        }
        return dates;
    }

    /**
     * Uses the default time zone; all day keys in selectedDays come from this or from cells built
     * from these values.
     */
    private static Calendar dayStart(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private boolean selectable(long day) {
        return day >= minDay && day < maxDate;
    }

    /**
     * SINGLE keeps one selected day, MULTIPLE any number.
     */
    private void toggle(long day) {
        // remove returning true means the day was selected, so the tap unselects it. Otherwise
        // SINGLE mode drops the old day before adding the new one.
        if (!selectedDays.remove(day)) {
            if (selectionMode == SelectionMode.SINGLE) {
                selectedDays.clear();
            }
            selectedDays.add(day);
        }
    }

    public enum SelectionMode {
        SINGLE, MULTIPLE
    }

    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            selectionMode = mode;
            return this;
        }

        /**
         * Days outside the selectable range are left out.
         */
        public FluentInitializer withSelectedDates(Collection<Date> dates) {
            for (Date date : dates) {
                long day = dayStart(date).getTimeInMillis();
                // The contains check keeps a repeated date from unselecting itself through toggle.
                // In SINGLE mode each later date replaces the earlier one, so the last selectable
                // date is the one kept.
                if (selectable(day) && !selectedDays.contains(day)) {
                    toggle(day);
                }
            }
            // Rebuilds the rows so the preset days are drawn highlighted.
            monthAdapter.notifyDataSetChanged();
            return this;
        }
    }

    /**
     * A month row: its title, the weekday names, then one line of seven cells per week.
     */
    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            LinearLayout monthView = new LinearLayout(context);
            monthView.setOrientation(LinearLayout.VERTICAL);
            // A clone, because the loop below moves this calendar day by day.
            Calendar day = (Calendar) months.get(position).clone();

            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setText(new SimpleDateFormat(context.getString(R.string.month_name_format)).format(day.getTime()));
            monthView.addView(title);

            String[] weekdays = new DateFormatSymbols().getShortWeekdays();
            LinearLayout week = newWeek(monthView);
            for (int i = 0; i < 7; i++) {
                // getShortWeekdays is indexed 1 to 7 from Sunday. With Monday (2) as the first
                // day, i = 0 gives index 2 (Monday) and i = 6 gives (1 + 6) % 7 + 1 = 1 (Sunday).
                newCell(week, weekdays[(day.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
            }

            int month = day.get(Calendar.MONTH);
            // Empty cells before the 1st.
            week = newWeek(monthView);
            // The number of blank cells before the 1st. With Sunday (1) as the first day and the
            // 1st on a Wednesday (4): (4 - 1 + 7) % 7 = 3. With Monday first and the 1st on a
            // Sunday: (1 - 2 + 7) % 7 = 6.
            int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
            for (int i = 0; i < lead; i++) {
                newCell(week, "");
            }
            // Ends when adding a day rolls the calendar into the next month.
            while (day.get(Calendar.MONTH) == month) {
                // Starts a new line once the current week holds seven cells.
                if (week.getChildCount() == 7) {
                    week = newWeek(monthView);
                }
                // Final because the click listener captures it. Adding days keeps the time fields
                // at zero, so the value matches the selectedDays keys.
                final long dayMillis = day.getTimeInMillis();
                TextView cell = newCell(week, String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                if (selectable(dayMillis)) {
                    if (selectedDays.contains(dayMillis)) {
                        cell.setBackgroundColor(Color.rgb(0, 159, 232));
                        cell.setTextColor(Color.WHITE);
                    }
                    cell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggle(dayMillis);
                            // Redraws every row, so a day unselected in SINGLE mode loses its
                            // highlight in whichever month it is.
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    // Days outside the range are grey and get no click listener.
                    cell.setTextColor(Color.LTGRAY);
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Pads the last week to seven cells so its cells keep the same width as full weeks.
            while (week.getChildCount() < 7) {
                newCell(week, "");
            }
            return monthView;
        }

        private LinearLayout newWeek(LinearLayout monthView) {
            LinearLayout week = new LinearLayout(getContext());
            monthView.addView(week);
            return week;
        }

        private TextView newCell(LinearLayout week, String text) {
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setText(text);
            cell.setTextColor(Color.BLACK);
            // A 40 dp row height converted to pixels.
            int height = (int) (40 * getResources().getDisplayMetrics().density);
            // Zero width with weight 1 shares the row width equally among the seven cells.
            week.addView(cell, new LinearLayout.LayoutParams(0, height, 1));
            return cell;
        }
    }
}
