/*
 * Checks the city page and the messages tab of the home screen, all inside one LunchActivity,
 * against data from Backend and HomeApi. Tabs and list items are clicked directly on that
 * activity, and runTasks follows each click so that replies are shown before any text is read. The
 * detail and search screens are never built: the tests only read the intents that the home screen
 * starts and the values it leaves in Applications. zeroHome hands LunchActivity to zero after each
 * test.
 */
package com.calnedor.services.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.MyNews.ViewBookingDataActivity;
import com.calnedor.services.activity.europ.EuropListItemActivity;
import com.calnedor.services.activity.europ.EuropSearchResultActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.stub.server.Backend;
import com.calnedor.stub.server.HomeApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The city page (from tab 3 and from a featured city of tab 1) and the messages. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

    @After
    public void zeroHome() {
        zero(LunchActivity.class);
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Converts the CharSequence to a String so assertEquals can compare it with string literals.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        runTasks();
    }

    @Test
    public void cityPageOfTheFeaturedCities() throws Exception {
        // runTasks after setup lets the home screen's first load finish before any tab is clicked.
        LunchActivity home = Robolectric.buildActivity(LunchActivity.class).setup().get();
        runTasks();
        click(home, R.id.main_tab3);
        assertEquals("巴黎", text(home, R.id.pos_title_txt));
        // The featured venue shows the stand-in's picture once Picasso has loaded it.
        ImageView spot = (ImageView) home.findViewById(R.id.pos_image1);
        // Waits for the image at most 100 times, 50 ms apart (about 5 seconds), and idles the main
        // looper each time so a finished load can set the drawable.
        for (int i = 0; i < 100 && spot.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(spot.getDrawable());

        click(home, R.id.main_tab1);
        ListView cities = (ListView) home.findViewById(R.id.first_list);
        // Tab 1 lists three cities; position 1 opens the second one, whose title and two venues
        // are checked.
        assertEquals(3, cities.getAdapter().getCount());
        cities.performItemClick(null, 1, 1);
        runTasks();
        assertEquals("罗马", text(home, R.id.pos_title_txt));
        assertEquals("梵蒂冈博物馆", text(home, R.id.pos_title1));
        assertEquals("罗马意式餐厅", text(home, R.id.pos_title2));

        // Tapping the second venue passes that venue's model as the serializable "model" extra.
        click(home, R.id.pos_image2);
        Intent detail = next(home);
        assertEquals(EuropListItemActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("罗马意式餐厅", ((EuropMainListModel) detail.getSerializableExtra("model")).getName());
        // rest_lay opens the search results with cid "301" and sets searchType to 2 and "cat" to
        // 200 in the store.
        click(home, R.id.rest_lay);
        Intent more = next(home);
        assertEquals(EuropSearchResultActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("301", more.getStringExtra("cid"));
        assertEquals(2, Applications.searchType);
        assertEquals(200, (int) Applications.preferenceStore.get("cat"));
    }

    @Test
    public void aPushWhileTheCityPageLoadsLeavesItWorking() {
        // Keeps the controller so that each step can call get() on the same activity.
        ActivityController<LunchActivity> home = Robolectric.buildActivity(LunchActivity.class).setup();
        runTasks();
        home.get().findViewById(R.id.main_tab3).performClick();
        // Idles and runs background work but calls no runTasks, so the city reply is still pending
        // when the push below arrives.
        shadowOf(Looper.getMainLooper()).idle();
        runBackgroundWork();
        // A news push switches the home screen before the city's reply is shown.
        home.get().showContent(true, 100, "新闻");
        // Applies the fragment switch at once, before runTasks delivers the pending reply.
        home.get().getSupportFragmentManager().executePendingTransactions();
        runTasks();
        // Returning to tab 3 must still show the city title after the late reply.
        click(home.get(), R.id.main_tab3);
        assertEquals("巴黎", text(home.get(), R.id.pos_title_txt));
    }

    @Test
    public void readMessagesFromTheDrawer() throws Exception {
        // login returns the uid that both messages are posted to.
        String uid = login("13800000009", "secret1");
        // postNews returns the message id, which is used later to read its status; the last two
        // arguments are a key and value carried by the message, such as bbid 77.
        String order = HomeApi.postNews(uid, "order", "新订单：巴黎一日游", "bbid", "77");
        HomeApi.postNews(uid, "system", "系统将于今晚维护", "cat", "alert");
        LunchActivity home = Robolectric.buildActivity(LunchActivity.class).setup().get();
        runTasks();
        ((ListView) home.findViewById(R.id.main_list)).performItemClick(null, 4, 4);
        runTasks();

        // The tab opens on 全部, which lists the orders only.
        assertTrue(((RadioButton) home.findViewById(R.id.my_news_list_all_radio)).isChecked());
        ListView news = (ListView) home.findViewById(R.id.my_news_list);
        // Only one of the two posted messages is listed.
        assertEquals(1, news.getAdapter().getCount());
        news.performItemClick(null, 0, 0);
        runTasks();
        Intent open = next(home);
        assertEquals(ViewBookingDataActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("77", open.getStringExtra("bbid"));
        // Opening the order starts the booking view with its bbid and sets that message's status
        // to 1 in the news table.
        assertEquals(1, Backend.table("news").find(order).get("status"));

        ((RadioButton) home.findViewById(R.id.my_news_list_system_radio)).setChecked(true);
        // runTasks reloads the same ListView object for the system filter before its first item is
        // clicked.
        runTasks();
        news.performItemClick(null, 0, 0);
        runTasks();
        // A system message opens in a dialog instead of starting an activity.
        assertEquals("系统将于今晚维护", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_txt)).getText().toString());
    }
}
