package com.calnedor.services.europ;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.europ.EuropMainListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.wheel.WheelView;
import com.calnedor.stub.server.Backend;

import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test support of the Europe screens (not a test): starting screens and using the pickers. */
abstract class EuropTestSupport extends TestSupport {

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        runTasks();
        return a;
    }

    /** The screen that from started last, checked to be screen. */
    static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        runTasks();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks item index in the list picker the click at id opens. */
    static void pick(Activity a, int id, int index) {
        a.findViewById(id).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.list_picker_dlg_wheel)).setCurrentItem(index);
        d.findViewById(R.id.list_picker_dlg_determine).performClick();
        runTasks();
    }

    /** Picks a time daysAhead days from now in the date-time picker the click at id opens. */
    static void pickDateTime(Activity a, int id, int daysAhead) {
        a.findViewById(id).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.custom_datetime_dlg_wheel_year)).setCurrentItem(daysAhead);
        d.findViewById(R.id.custom_datetime_dlg_determine).performClick();
        runTasks();
    }

    /** Confirms the date picker the click at id opens, yearsAhead years from its date. */
    static void pickDate(Activity a, int id, int yearsAhead) {
        a.findViewById(id).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) d.findViewById(R.id.custom_dlg_wheel_year);
        year.setCurrentItem(year.getCurrentItem() + yearsAhead);
        d.findViewById(R.id.custom_dlg_determine).performClick();
        runTasks();
    }

    /** Taps row position of a list. */
    static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(null, position, position);
        runTasks();
    }

    /** The detail screen's intent for venue row (0 = first) of a category list, as a tap starts it. */
    static Intent fromList(int cat, int row) {
        Applications.preferenceStore.put("cat", cat);
        EuropMainListActivity list = open(EuropMainListActivity.class, new Intent());
        tapRow((ListView) list.findViewById(R.id.europ_main_list), row + 1);
        return started(list, com.calnedor.services.activity.europ.EuropListItemActivity.class);
    }

    /** The "model" extra of a category list's venue row, as the booking screens get it. */
    static Intent venue(int cat, int row) {
        return new Intent().putExtra("model", fromList(cat, row).getSerializableExtra("model"));
    }

    static List<Map<String, Object>> bookings(String kind) {
        return Backend.table("bookings").where("kind", kind);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sent(Map<String, Object> booking) {
        return (Map<String, Object>) booking.get("params");
    }
}
