/*
 * Declares an overseas tour-leader skill on CatOverseaActivity, hitting the permit check first. It
 * then reopens the skill with state 1 and checks permit, citizenship, group, agency, city and
 * recommendation. The agency comes from pickAgency in GuideSkillTest, so no picker screen runs
 * here.
 */
package com.calnedor.services.skills;

import static com.calnedor.services.skills.GuideSkillTest.pickAgency;
import static com.calnedor.services.skills.GuideSkillTest.text;
import static com.calnedor.services.skills.OperatorSkillTest.check;
import static com.calnedor.services.skills.OperatorSkillTest.skillIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.roleCategory.CatOverseaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The overseas tour-leader skill. */
@RunWith(RobolectricTestRunner.class)
public class OverseaSkillTest extends SkillTestSupport {

    @Test
    public void declareOverseaSkillAndOpenItAgain() throws Exception {
        login("13900000014", "pass");
        CatOverseaActivity a = Robolectric.buildActivity(CatOverseaActivity.class, skillIntent(0)).setup().get();
        runTasks();
        check((GridView) a.findViewById(R.id.cat_list_oversea_road_grid), 2);
        a.findViewById(R.id.cat_list_oversea_tour_san).performClick();
        a.findViewById(R.id.cat_role_oversea_date_inp).performClick();
        confirmMonth();
        // The residence permit is required.
        a.findViewById(R.id.main_list_oversea_send_btn).performClick();
        // Road, tour type and month are already set, so the missing permit is the check that stops
        // this send.
        assertEquals(a.getString(R.string.cat_role_list_oversea_empty_permit), ShadowToast.getTextOfLatestToast());

        // A permit in the second row replaces one picked in the first.
        a.findViewById(R.id.cat_list_oversea_permit_student).performClick();
        // Student is clicked first and long second; the reopened form must show long on and
        // student off.
        a.findViewById(R.id.cat_list_oversea_permit_long).performClick();
        a.findViewById(R.id.cat_list_oversea_full_radio).performClick();
        a.findViewById(R.id.cat_list_oversea_citizen_macao).performClick();
        a.findViewById(R.id.cat_role_oversea_travel_group_inp).performClick();
        // Group index 2 reopens as 旅行社, and city index 0 as 北京, the same city entry as in the
        // operator and guide tests.
        pick(2);
        a.findViewById(R.id.cat_role_oversea_city_inp).performClick();
        pick(0);
        a.findViewById(R.id.cat_role_oversea_travel_name_inp).performClick();
        // This screen is given result code 300, where the guide test passes 200 and the picker
        // itself returns 100.
        pickAgency(a, 300);
        ((TextView) a.findViewById(R.id.cat_role_oversea_recommend_inp)).setText("带团五年");
        a.findViewById(R.id.main_list_oversea_send_btn).performClick();
        runTasks();
        assertEquals("技能已提交审核", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        CatOverseaActivity again = Robolectric.buildActivity(CatOverseaActivity.class, skillIntent(1)).setup().get();
        runTasks();
        // Both permit radios are checked, which shows that only the later pick was saved.
        assertTrue(((RadioButton) again.findViewById(R.id.cat_list_oversea_permit_long)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.cat_list_oversea_permit_student)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.cat_list_oversea_citizen_macao)).isChecked());
        assertEquals("带团五年", text(again, R.id.cat_role_oversea_recommend_inp));
        assertEquals("旅行社", text(again, R.id.cat_role_oversea_travel_group_inp));
        assertEquals("燕山国际旅行社", text(again, R.id.cat_role_oversea_travel_name_inp));
        assertEquals("北京", text(again, R.id.cat_role_oversea_city_inp));
    }
}
