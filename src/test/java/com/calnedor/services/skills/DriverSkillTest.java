/*
 * Drives the two-screen driver skill form from start to finish. Step one (CatDriverActivity) takes
 * a car type, five photos, plate text and a date. Its send button starts CatDriverNextActivity,
 * and the test builds step two from that started intent. Step two's send posts the skill and, on
 * success, finishes both screens. The test then reopens step one with state 1 and follows its send
 * into step two again, so both screens must refill their fields from the saved skill.
 */
package com.calnedor.services.skills;

import static com.calnedor.services.skills.GuideSkillTest.text;
import static com.calnedor.services.skills.OperatorSkillTest.check;
import static com.calnedor.services.skills.OperatorSkillTest.skillIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.roleCategory.CatDriverActivity;
import com.calnedor.services.activity.roleCategory.CatDriverNextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The driver skill in two steps. */
@RunWith(RobolectricTestRunner.class)
public class DriverSkillTest extends SkillTestSupport {

    /**
     * Confirms the latest date dialog without moving its wheels, so the date taken is whatever the
     * dialog opened on; no queued tasks are run here.
     */
    static void pickToday() {
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_determine).performClick();
    }

    @Test
    public void declareDriverSkillInTwoStepsAndOpenItAgain() throws Exception {
        login("13900000016", "pass");
        // State 0 opens an empty form; the own-car radio is already checked before any click, so
        // the check below holds on a fresh screen.
        CatDriverActivity a = Robolectric.buildActivity(CatDriverActivity.class, skillIntent(0)).setup().get();
        runTasks();
        // New forms show the defaults they send: 有 own car, and in step 2 有 air conditioning, 有 licence, 普通 and 个人.
        assertTrue(((RadioButton) a.findViewById(R.id.main_driver_leader_have)).isChecked());
        a.findViewById(R.id.cat_driver_send_btn).performClick();
        // With only the defaults set, the car-type check is the first to fail, and its message is
        // the latest toast.
        assertEquals(a.getString(R.string.cat_role_list_driver_empty_driver_model), ShadowToast.getTextOfLatestToast());

        check((GridView) a.findViewById(R.id.cat_driver_type_grid), 1);
        // Each of the five photo views is clicked and pickPhoto follows each click, so every photo
        // slot is filled before the send.
        for (int photo : new int[]{R.id.cat_driver_live_img, R.id.cat_driver_commer, R.id.cat_driver_licence,
                R.id.cat_driver_driving, R.id.cat_driver_operat}) {
            a.findViewById(photo).performClick();
            pickPhoto(a);
        }
        ((TextView) a.findViewById(R.id.cat_driver_pin_txt)).setText("FR-2231");
        a.findViewById(R.id.cat_driver_date_txt).performClick();
        pickToday();
        a.findViewById(R.id.cat_driver_send_btn).performClick();
        // started asserts the screen opened is CatDriverNextActivity; its intent carries step
        // one's data, so step two must be built from it and not from a fresh intent.
        Intent next = started(a, CatDriverNextActivity.class);

        CatDriverNextActivity b = Robolectric.buildActivity(CatDriverNextActivity.class, next).setup().get();
        runTasks();
        assertTrue(((RadioButton) b.findViewById(R.id.cat_driver_next_air_have)).isChecked());
        assertTrue(((RadioButton) b.findViewById(R.id.cat_driver_next_licence_have)).isChecked());
        assertTrue(((RadioButton) b.findViewById(R.id.cat_driver_next_leader_general)).isChecked());
        assertTrue(((RadioButton) b.findViewById(R.id.cat_driver_next_belong_personal)).isChecked());
        b.findViewById(R.id.cat_driver_next_send_btn).performClick();
        // With only step two's defaults, the first failing check is the one named by
        // cat_role_list_driver_empty_vc.
        assertEquals(b.getString(R.string.cat_role_list_driver_empty_vc), ShadowToast.getTextOfLatestToast());
        b.findViewById(R.id.cat_driver_next_city_inp).performClick();
        // City index 2 reopens below as 德国, and group index 1 as 欧洲导游协会.
        pick(2);
        b.findViewById(R.id.cat_driver_next_group_inp).performClick();
        pick(1);
        b.findViewById(R.id.cat_driver_next_leader_luxury).performClick();
        b.findViewById(R.id.cat_driver_next_get_date).performClick();
        pickToday();
        // The form lets a driver skill go without its licence expiry; the stand-in refuses it.
        b.findViewById(R.id.cat_driver_next_send_btn).performClick();
        runTasks();
        assertEquals("请选择驾照有效期限", ShadowToast.getTextOfLatestToast());
        b.findViewById(R.id.cat_driver_next_date_txt).performClick();
        // Confirming the expiry picker where it opened is enough for the next send to pass.
        confirmMonth();
        b.findViewById(R.id.cat_driver_next_send_btn).performClick();
        runTasks();
        assertEquals("技能已提交审核", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
        // A successful step-two send finishes step one as well, not only itself.
        assertTrue(a.isFinishing());

        // Opened again, both steps show what was saved.
        CatDriverActivity again = Robolectric.buildActivity(CatDriverActivity.class, skillIntent(1)).setup().get();
        runTasks();
        assertEquals("FR-2231", text(again, R.id.cat_driver_pin_txt));
        // Cell 1 is the car type checked earlier; getChildAt reaches only laid-out cells, which
        // setup and runTasks provide.
        assertTrue(((CheckBox) ((GridView) again.findViewById(R.id.cat_driver_type_grid)).getChildAt(1)
                .findViewById(R.id.btn_check)).isChecked());
        again.findViewById(R.id.cat_driver_send_btn).performClick();
        CatDriverNextActivity step2 = Robolectric.buildActivity(CatDriverNextActivity.class,
                started(again, CatDriverNextActivity.class)).setup().get();
        runTasks();
        assertEquals("德国", text(step2, R.id.cat_driver_next_city_inp));
        assertEquals("欧洲导游协会", text(step2, R.id.cat_driver_next_group_inp));
        assertTrue(((RadioButton) step2.findViewById(R.id.cat_driver_next_leader_luxury)).isChecked());
    }
}
