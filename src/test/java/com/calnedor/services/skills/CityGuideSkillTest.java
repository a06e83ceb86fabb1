/*
 * Tests CatCityActivity, the city-guide skill form, under Robolectric. It checks the order of its
 * validation, saving, reloading of the saved values into the fields, and removal of the passport
 * photo by a long press. The second test shows that picking another country clears the chosen
 * city. Choices are made by list position through pick, and reloaded values are compared as shown
 * text.
 */
package com.calnedor.services.skills;

import static com.calnedor.services.skills.GuideSkillTest.text;
import static com.calnedor.services.skills.OperatorSkillTest.skillIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.roleCategory.CatCityActivity;
import com.calnedor.stub.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The local city-guide skill, with its passport and residence photos. */
@RunWith(RobolectricTestRunner.class)
public class CityGuideSkillTest extends SkillTestSupport {

    @Test
    public void declareCityGuideSkillOpenItAgainAndRemoveThePassport() throws Exception {
        login("13900000015", "pass");
        CatCityActivity a = Robolectric.buildActivity(CatCityActivity.class, skillIntent(0)).setup().get();
        runTasks();
        a.findViewById(R.id.cat_city_send_btn).performClick();
        // With everything empty, the passport photo is the first thing the form asks for.
        assertEquals(a.getString(R.string.cat_role_list_city_empty_pasport), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.main_city_pasport_img).performClick();
        pickPhoto(a);
        a.findViewById(R.id.main_city_live_img).performClick();
        // Both the passport and the residence photos are picked through the gallery before the
        // remaining fields.
        pickPhoto(a);
        a.findViewById(R.id.cat_city_date_inp).performClick();
        confirmMonth();
        a.findViewById(R.id.cat_city_group_inp).performClick();
        pick(0);
        // The city list needs the country first.
        a.findViewById(R.id.cat_city_city_inp).performClick();
        // Opening the city list before a country is picked shows the empty-country toast and no
        // list.
        assertEquals(a.getString(R.string.booking_dai_empty_country), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.cat_city_country_inp).performClick();
        pick(1);
        a.findViewById(R.id.cat_city_city_inp).performClick();
        // Position 1 in the country list and position 1 in the city list are what reload below as
        // the shown country and city.
        pick(1);
        ((TextView) a.findViewById(R.id.cat_city_recommand_inp)).setText("罗马本地导游");
        a.findViewById(R.id.cat_city_send_btn).performClick();
        runTasks();
        assertEquals("技能已提交审核", ShadowToast.getTextOfLatestToast());
        // A complete form shows the submitted-for-review toast and closes the screen.
        assertTrue(a.isFinishing());

        // skillIntent(1) reopens the saved skill, and its fields are filled in from the stored
        // values.
        CatCityActivity again = Robolectric.buildActivity(CatCityActivity.class, skillIntent(1)).setup().get();
        runTasks();
        assertEquals("意大利", text(again, R.id.cat_city_country_inp));
        assertEquals("米兰", text(again, R.id.cat_city_city_inp));
        assertEquals("个人", text(again, R.id.cat_city_group_inp));
        assertEquals("罗马本地导游", text(again, R.id.cat_city_recommand_inp));

        // A long press removes the passport photo, which is then required again.
        again.findViewById(R.id.main_city_pasport_img).performLongClick();
        confirmDialog();
        runTasks();
        again.findViewById(R.id.cat_city_send_btn).performClick();
        // Once the passport is removed after the confirmation, sending fails again with the
        // passport toast.
        assertEquals(again.getString(R.string.cat_role_list_city_empty_pasport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherCountryAsksForItsCityAgain() throws Exception {
        login("13900000016", "pass");
        CatCityActivity a = Robolectric.buildActivity(CatCityActivity.class, skillIntent(0)).setup().get();
        runTasks();
        a.findViewById(R.id.main_city_pasport_img).performClick();
        pickPhoto(a);
        a.findViewById(R.id.main_city_live_img).performClick();
        pickPhoto(a);
        a.findViewById(R.id.cat_city_date_inp).performClick();
        confirmMonth();
        a.findViewById(R.id.cat_city_group_inp).performClick();
        pick(0);
        a.findViewById(R.id.cat_city_country_inp).performClick();
        pick(1);
        a.findViewById(R.id.cat_city_city_inp).performClick();
        pick(1);
        // Another country clears the city, and the form asks for one of its cities.
        a.findViewById(R.id.cat_city_country_inp).performClick();
        // Picking country 2 clears the city chosen for country 1.
        pick(2);
        a.findViewById(R.id.cat_city_send_btn).performClick();
        runTasks();
        assertEquals(a.getString(R.string.booking_dai_empty_city), ShadowToast.getTextOfLatestToast());
        // The send stops at the empty-city check, so no skills row is written.
        assertEquals(0, Backend.table("skills").size());
    }
}
