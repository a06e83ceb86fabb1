package com.calnedor.services.utils.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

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
public class ListAndTimePickerDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    private final ListPickerDialog.ListPickerListener listener = new ListPickerDialog.ListPickerListener() {
        public void onCancel(Dialog dialog) {
            calls.add("cancel");
        }

        public void onItemSelected(Dialog dialog, String value, int index) {
            calls.add(value + "@" + index);
        }
    };

    @Test
    public void listPickerStartsOnTheCurrentTextAndReportsThePickedOne() {
        String[] items = {"1", "2", "3"};
        ListPickerDialog dialog = new ListPickerDialog(activity, items, "2", listener, "t");
        dialog.findViewById(R.id.list_picker_dlg_determine).performClick();
        ((WheelView) dialog.findViewById(R.id.list_picker_dlg_wheel)).setCurrentItem(2);
        dialog.findViewById(R.id.list_picker_dlg_determine).performClick();
        dialog.findViewById(R.id.list_picker_dlg_cancel).performClick();
        // A text not in the list starts on the first entry.
        new ListPickerDialog(activity, items, "", listener, "t").findViewById(R.id.list_picker_dlg_determine).performClick();
        assertEquals("[2@1, 3@2, cancel, 1@0]", calls.toString());
    }

    @Test
    public void timePickerGivesTheDateWithThePickedHourAndMinute() {
        Calendar date = Calendar.getInstance();
        date.set(2025, Calendar.JUNE, 9, 8, 30);
        TimePickerDialog dialog = new TimePickerDialog(activity, date, new TimePickerDialog.TimePickerControllerListener() {
            public void onCancel(Dialog dialog) {
                calls.add("cancel");
            }

            public void onConfirm(Dialog dialog, Calendar time) {
                calls.add(String.format("%tF %<tR", time));
            }
        }, "t");
        dialog.findViewById(R.id.time_picker_dlg_determine).performClick();
        ((WheelView) dialog.findViewById(R.id.time_picker_dlg_wheel_hour)).setCurrentItem(17);
        ((WheelView) dialog.findViewById(R.id.time_picker_dlg_wheel_min)).setCurrentItem(5);
        dialog.findViewById(R.id.time_picker_dlg_determine).performClick();
        dialog.findViewById(R.id.time_picker_dlg_cancel).performClick();
        assertEquals("[2025-06-09 08:30, 2025-06-09 17:05, cancel]", calls.toString());
    }
}
