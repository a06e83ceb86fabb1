/*
 * Declares a museum-guide skill on CatMuseumActivity, first hitting the missing-museum message,
 * then reopens it with state 1. Cells 0 and 2 of the museum grid are checked and cell 1 is left
 * clear. The reopened form must therefore restore each museum's choice on its own, not a count or
 * a leading range.
 */
package com.calnedor.services.skills;

import static com.calnedor.services.skills.GuideSkillTest.text;
import static com.calnedor.services.skills.OperatorSkillTest.check;
import static com.calnedor.services.skills.OperatorSkillTest.skillIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.roleCategory.CatMuseumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The museum-guide skill. */
@RunWith(RobolectricTestRunner.class)
public class MuseumSkillTest extends SkillTestSupport {

    @Test
    public void declareMuseumSkillAndOpenItAgain() throws Exception {
        login("13900000017", "pass");
        CatMuseumActivity a = Robolectric.buildActivity(CatMuseumActivity.class, skillIntent(0)).setup().get();
        runTasks();
        a.findViewById(R.id.cat_museum_nature_west_radio).performClick();
        a.findViewById(R.id.cat_museum_send_btn).performClick();
        // With the west radio set but no museum checked, the send stops at the museum check and
        // shows only this message.
        assertEquals(a.getString(R.string.cat_role_list_jiang_empty_jiang), ShadowToast.getTextOfLatestToast());

        GridView museums = a.findViewById(R.id.cat_museum_region_grid);
        check(museums, 0);
        check(museums, 2);
        a.findViewById(R.id.cat_museum_date_txt).performClick();
        // The month picker is confirmed where it opened; the saved date is not checked on
        // reopening.
        confirmMonth();
        a.findViewById(R.id.cat_museum_group_txt).performClick();
        // Group index 1 reopens as 欧洲导游协会, as in the driver and guide tests.
        pick(1);
        ((TextView) a.findViewById(R.id.cat_museum_recommend_txt)).setText("卢浮宫讲解");
        a.findViewById(R.id.cat_museum_send_btn).performClick();
        runTasks();
        assertEquals("技能已提交审核", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        CatMuseumActivity again = Robolectric.buildActivity(CatMuseumActivity.class, skillIntent(1)).setup().get();
        runTasks();
        assertTrue(((RadioButton) again.findViewById(R.id.cat_museum_nature_west_radio)).isChecked());
        museums = again.findViewById(R.id.cat_museum_region_grid);
        assertTrue(((CheckBox) museums.getChildAt(0).findViewById(R.id.btn_check)).isChecked());
        // Cell 1 was never clicked, so it must come back unchecked.
        assertTrue(!((CheckBox) museums.getChildAt(1).findViewById(R.id.btn_check)).isChecked());
        assertTrue(((CheckBox) museums.getChildAt(2).findViewById(R.id.btn_check)).isChecked());
        assertEquals("欧洲导游协会", text(again, R.id.cat_museum_group_txt));
        assertEquals("卢浮宫讲解", text(again, R.id.cat_museum_recommend_txt));
    }
}
