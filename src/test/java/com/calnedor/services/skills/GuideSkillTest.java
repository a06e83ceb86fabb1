/*
 * Fills the guide / tour-leader form on CatTotalActivity, sends it, and checks that reopening with
 * state 1 shows every saved value. It also holds two helpers that the other skill tests import.
 * text reads a TextView's string. pickAgency answers the agency picker by delivering a result
 * intent straight to the calling activity. The month picker offers no later year, so the test
 * moves the year wheel back one and later checks the reopened date against the current month one
 * year earlier.
 */
package com.calnedor.services.skills;

import static com.calnedor.services.skills.OperatorSkillTest.check;
import static com.calnedor.services.skills.OperatorSkillTest.skillIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.roleCategory.CatTotalActivity;
import com.calnedor.services.activity.roleCategory.CitySortActivity;
import com.calnedor.services.model.SortListModel.CitySortModel;
import com.calnedor.services.utils.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The national guide / tour leader skill. */
@RunWith(RobolectricTestRunner.class)
public class GuideSkillTest extends SkillTestSupport {

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the screen's layout.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The agency the user picks in CitySortActivity, handed back as it does. */
    static void pickAgency(Activity a, int resultCode) {
        // started first asserts that the last click opened CitySortActivity; that same intent goes
        // back to receiveResult, so the result matches the request the screen made.
        Intent sort = started(a, CitySortActivity.class);
        // receiveResult calls the activity's onActivityResult with resultCode and a CitySortModel
        // of id 2, so callers expect 燕山国际旅行社 in the agency field afterwards.
        shadowOf(a).receiveResult(sort, resultCode, new Intent().putExtra("model", new CitySortModel(2, "燕山国际旅行社")));
    }

    @Test
    public void declareGuideSkillAndOpenItAgain() throws Exception {
        login("13900000013", "pass");
        CatTotalActivity a = Robolectric.buildActivity(CatTotalActivity.class, skillIntent(0)).setup().get();
        runTasks();
        check((GridView) a.findViewById(R.id.cat_list_total_road_grid), 0);
        a.findViewById(R.id.cat_list_total_tour_vip).performClick();
        // The start month is required before the rest.
        a.findViewById(R.id.main_list_total_send_btn).performClick();
        assertEquals(a.getString(R.string.cat_role_total_start_hint), ShadowToast.getTextOfLatestToast());

        // A month before this one is taken (the picker offers no later year).
        a.findViewById(R.id.cat_role_total_date_inp).performClick();
        WheelView year = ShadowDialog.getLatestDialog().findViewById(R.id.custom_month_dlg_wheel_year);
        // Only the year wheel moves, one back from the current year, so the saved date is the
        // current month a year earlier.
        year.setCurrentItem(year.getCurrentItem() - 1);
        confirmMonth();
        a.findViewById(R.id.cat_role_total_travel_city_inp).performClick();
        pick(0);
        a.findViewById(R.id.cat_role_total_travel_inp).performClick();
        // The guide screen is given result code 200; the operator test's real picker returns 100
        // instead.
        pickAgency(a, 200);
        a.findViewById(R.id.cat_role_total_group_sel).performClick();
        pick(1);
        a.findViewById(R.id.cat_role_total_city_inp).performClick();
        pick(1);
        a.findViewById(R.id.main_list_total_part_radio).performClick();
        ((TextView) a.findViewById(R.id.cat_role_total_recommend_inp)).setText("熟悉北京");
        ((TextView) a.findViewById(R.id.cat_role_total_experience_inp)).setText("十年");
        a.findViewById(R.id.main_list_total_send_btn).performClick();
        runTasks();
        assertEquals("技能已提交审核", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        CatTotalActivity again = Robolectric.buildActivity(CatTotalActivity.class, skillIntent(1)).setup().get();
        runTasks();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // The expected text uses the pattern year, space, hyphen, space, two-digit month, so a
        // fourth month ends in " - 04".
        assertEquals(new SimpleDateFormat("yyyy - MM").format(lastYear.getTime()), text(again, R.id.cat_role_total_date_inp));
        assertEquals("熟悉北京", text(again, R.id.cat_role_total_recommend_inp));
        assertEquals("十年", text(again, R.id.cat_role_total_experience_inp));
        assertEquals("燕山国际旅行社", text(again, R.id.cat_role_total_travel_inp));
        assertEquals("北京", text(again, R.id.cat_role_total_travel_city_inp));
        assertEquals("上海", text(again, R.id.cat_role_total_city_inp));
        assertEquals("欧洲导游协会", text(again, R.id.cat_role_total_group_sel));
        assertTrue(((CheckBox) again.findViewById(R.id.cat_list_total_tour_vip)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.main_list_total_part_radio)).isChecked());
    }
}
