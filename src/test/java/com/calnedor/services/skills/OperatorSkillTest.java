/*
 * Tests the tour-operator form on CatOPActivity together with CitySortActivity, the agency picker
 * it opens with the chosen city's id. The first test takes the form from empty through validation,
 * city choice, agency search and selection to a successful send. It then reopens the form and
 * sends it untouched, to prove that unchanged fields keep their saved values. The second test
 * drives the picker alone. The third seeds the skills table directly, so the form must load and
 * resend a row that holds every road. skillIntent and check are imported by the other skill tests.
 */
package com.calnedor.services.skills;

import static com.calnedor.stub.server.Backend.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.roleCategory.CatOPActivity;
import com.calnedor.services.activity.roleCategory.CitySortActivity;
import com.calnedor.services.model.SortListModel.CitySortModel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The tour-operator skill, with the travel agency picked in CitySortActivity. */
@RunWith(RobolectricTestRunner.class)
public class OperatorSkillTest extends SkillTestSupport {

    /**
     * The tests pass state 0 for a new form and 1 to reopen the saved skill; view is false in both
     * cases.
     */
    static Intent skillIntent(int state) {
        return new Intent().putExtra("state", state).putExtra("view", false);
    }

    /**
     * Clicks instead of calling setChecked, so any click listener on the box runs as it would for
     * a user; getChildAt only reaches laid-out cells, so call this after setup and runTasks.
     */
    static void check(GridView grid, int i) {
        ((CheckBox) grid.getChildAt(i).findViewById(R.id.btn_check)).performClick();
    }

    @Test
    public void declareOperatorSkillAndOpenItAgain() throws Exception {
        login("13900000012", "pass");
        CatOPActivity a = Robolectric.buildActivity(CatOPActivity.class, skillIntent(0)).setup().get();
        runTasks();
        // A new form shows 散客 checked, as it sends it untouched.
        assertTrue(((CheckBox) a.findViewById(R.id.cat_role_op_tour_san)).isChecked());

        // Nothing chosen: the first missing field is named and nothing is sent.
        a.findViewById(R.id.cat_list_op_send_btn).performClick();
        assertEquals(a.getString(R.string.cat_role_list_op_empty_road), ShadowToast.getTextOfLatestToast());
        check((GridView) a.findViewById(R.id.cat_list_op_road_grid), 1);
        // The agency picker needs the city first.
        a.findViewById(R.id.cat_list_op_travel_txt).performClick();
        // Clicking the agency field before any city is chosen gives this message, because the
        // picker needs the city's id.
        assertEquals(a.getString(R.string.booking_dai_empty_city), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.cat_role_op_city_inp).performClick();
        pick(0);
        a.findViewById(R.id.cat_list_op_travel_txt).performClick();
        Intent sort = started(a, CitySortActivity.class);
        // City index 0 has id "101", which reaches the picker as a String extra; the reopened form
        // shows it as 北京.
        assertEquals("101", sort.getStringExtra("city_id"));

        // The picker lists the city's agencies by pinyin and finds one by keyword.
        CitySortActivity picker = Robolectric.buildActivity(CitySortActivity.class, sort).setup().get();
        runTasks();
        ListView list = picker.findViewById(R.id.city_sort_search_list);
        assertEquals("京华旅行社", ((CitySortModel) list.getItemAtPosition(0)).getName());
        // Row 0 is 京华旅行社 and row 1 carries letter Y, so a J-initial name comes before the Y group.
        assertEquals("Y", ((CitySortModel) list.getItemAtPosition(1)).getSortLetter());
        TextView search = picker.findViewById(R.id.city_sort_search_txt);
        shadowOf(picker).setCurrentFocus(search);
        search.setText("燕山");
        picker.findViewById(R.id.city_sort_search_btn).performClick();
        runTasks();
        list = picker.findViewById(R.id.city_sort_search_list);
        // The 燕山 search leaves exactly one row, the agency later shown as 燕山国际旅行社.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(100, shadowOf(picker).getResultCode());
        // The picker's own result code and intent go to the form unchanged, so the form reads the
        // agency just as the picker built it.
        shadowOf(a).receiveResult(sort, 100, shadowOf(picker).getResultIntent());
        // 散客 off and 单团 on, so the saved skill holds s1 = 0.
        a.findViewById(R.id.cat_role_op_tour_san).performClick();
        a.findViewById(R.id.cat_role_op_tour_single).performClick();

        a.findViewById(R.id.cat_list_op_send_btn).performClick();
        runTasks();
        assertEquals("技能已提交审核", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // Opened again from the list, the form shows what was saved.
        CatOPActivity again = Robolectric.buildActivity(CatOPActivity.class, skillIntent(1)).setup().get();
        runTasks();
        assertEquals("燕山国际旅行社", ((TextView) again.findViewById(R.id.cat_list_op_travel_txt)).getText().toString());
        assertEquals("北京", ((TextView) again.findViewById(R.id.cat_role_op_city_inp)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.cat_role_op_tour_san)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cat_role_op_tour_single)).isChecked());
        GridView roads = again.findViewById(R.id.cat_list_op_road_grid);
        assertTrue(((CheckBox) roads.getChildAt(1).findViewById(R.id.btn_check)).isChecked());
        // Sent again untouched, it still holds 散客 off.
        again.findViewById(R.id.cat_list_op_send_btn).performClick();
        runTasks();
        // assertEquals(0, Object) boxes 0 as an Integer and compares by equals, so the stored s1
        // must be an Integer 0; a Long or a String would fail.
        assertEquals(0, table("skills").where("sid", "1").get(0).get("s1"));
    }

    @Test
    public void pickingAnAgencyClosesThePicker() throws Exception {
        login("13900000013", "pass");
        ActivityController<CitySortActivity> picker = Robolectric.buildActivity(CitySortActivity.class,
                new Intent().putExtra("city_id", "101").putExtra("cat", 1)).setup();
        runTasks();
        ListView list = picker.get().findViewById(R.id.city_sort_search_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(100, shadowOf(picker.get()).getResultCode());
        picker.pause().stop().destroy();
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void aSkillHoldingEveryRoadIsSentAgainWithTheSameRoads() throws Exception {
        String uid = login("13900000020", "pass");
        Map<String, Object> skill = new HashMap<>();
        skill.put("uid", uid);
        skill.put("sid", "1");
        skill.put("state", 1);
        skill.put("lcat", "1-2-3-4");
        skill.put("travel", 2);
        skill.put("s1", 1);
        // The row goes straight into the skills table under the logged-in uid, with four roads in
        // lcat, travel 2 and s1 1, so the form must build its state from this row and not from
        // clicks.
        table("skills").add(skill);

        // Every road is checked, so 全选 shows checked too; sent untouched, the roads stay as they were.
        CatOPActivity again = Robolectric.buildActivity(CatOPActivity.class, skillIntent(1)).setup().get();
        runTasks();
        GridView roads = again.findViewById(R.id.cat_list_op_road_grid);
        // Cell 4 comes after the four road cells and must show checked when every road is.
        assertTrue(((CheckBox) roads.getChildAt(4).findViewById(R.id.btn_check)).isChecked());
        again.findViewById(R.id.cat_list_op_send_btn).performClick();
        runTasks();
        assertEquals("技能已提交审核", ShadowToast.getTextOfLatestToast());
        // The exact string is compared, so the resend must keep the same road values, their order
        // and the hyphens.
        assertEquals("1-2-3-4", table("skills").where("sid", "1").get(0).get("lcat"));
    }
}
