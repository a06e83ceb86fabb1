/*
 * Drives the Europe browsing screens under Robolectric: a category list chosen through the "cat"
 * preference, its keyword search and result list, the all-cities picker, and a restaurant's detail
 * screen. Each test opens a screen with open(), acts through the shared helpers, and takes the
 * intent the screen started with started(). It then opens that intent as the next screen, so
 * control moves from screen to screen the way a user's taps would. Preferences and Backend rows
 * are set before the screen that reads them is opened, because open() runs the screen's whole
 * setup at once.
 */
package com.calnedor.services.europ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.EuropCitySearchActivity;
import com.calnedor.services.activity.europ.EuropListItemActivity;
import com.calnedor.services.activity.europ.EuropMainListActivity;
import com.calnedor.services.activity.europ.EuropSearchActivity;
import com.calnedor.services.activity.europ.EuropSearchResultActivity;
import com.calnedor.services.activity.europ.YuyueRestActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.stub.server.Backend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browse a category and search it; a venue's detail and restaurant availability. */
@RunWith(RobolectricTestRunner.class)
public class EuropBrowseTest extends EuropTestSupport {

    @After
    public void zeroScreens() {
        // Hands both search screen classes to the base class's zero after every test; both are
        // opened by the first test here.
        zero(EuropSearchResultActivity.class, EuropSearchActivity.class);
    }

    @Test
    public void browseMuseumsSearchByKeywordAndOpenAResult() {
        // The category has to be in the preference store before open(), since the list is built
        // during setup; with code 300 the list holds the three museums checked below.
        Applications.preferenceStore.put("cat", 300);
        EuropMainListActivity list = open(EuropMainListActivity.class, new Intent());
        ListView lv = (ListView) list.findViewById(R.id.europ_main_list);
        // The header row, then the three museums.
        assertEquals(4, lv.getAdapter().getCount());
        // Position 1 is the first museum because position 0 is the header row.
        assertEquals("卢浮宫", ((EuropMainListModel) lv.getAdapter().getItem(1)).getName());
        // The recommended countries of the header grid.
        assertEquals(3, ((GridView) list.findViewById(R.id.list_header_grid)).getAdapter().getCount());
        // Row 2 is the second museum; tapRow passes the same value as position and id, then runs
        // pending tasks so the start is recorded.
        tapRow(lv, 2);
        assertEquals("奥赛博物馆", ((EuropMainListModel) started(list, EuropListItemActivity.class).getSerializableExtra("model")).getName());

        // The header's search field starts the search screen; open() relaunches that intent with
        // its class set to the same screen.
        list.findViewById(R.id.list_header_top_search_txt).performClick();
        EuropSearchActivity search = open(EuropSearchActivity.class, started(list, EuropSearchActivity.class));
        // With an empty keyword the send only shows the museum hint toast, and the null check
        // below proves no screen was started.
        click(search, R.id.search_btn);
        assertEquals(search.getString(R.string.search_title_museum_hint), toast());
        assertNull(shadowOf(search).getNextStartedActivity());

        // type() runs no tasks; the click after it does.
        type(search, R.id.search_txt, "梵蒂冈");
        click(search, R.id.search_btn);
        Intent next = started(search, EuropSearchResultActivity.class);
        // The keyword is kept in the search_museum history, whose string form is a one-item list.
        assertEquals("[梵蒂冈]", Applications.preferenceStore.get("search_museum").toString());

        EuropSearchResultActivity result = open(EuropSearchResultActivity.class, next);
        ListView rl = (ListView) result.findViewById(R.id.search_result_list);
        assertEquals(1, rl.getAdapter().getCount());
        tapRow(rl, 0);
        // getView with a null convertView builds a fresh row, so the title and booking button
        // below are read from that view.
        View row = rl.getAdapter().getView(0, null, rl);
        assertEquals("梵蒂冈博物馆", ((TextView) row.findViewById(R.id.search_result_item_title)).getText().toString());
        row.findViewById(R.id.search_result_booking).performClick();
        // The booking button inside the row also leads to the venue detail screen.
        started(result, EuropListItemActivity.class);
    }

    @Test
    public void aCityPickedFromAllCitiesListsItsVenues() {
        // Category 400 is put in the store before the city screen is opened.
        Applications.preferenceStore.put("cat", 400);
        EuropCitySearchActivity cities = open(EuropCitySearchActivity.class, new Intent());
        ListView all = (ListView) cities.findViewById(R.id.shop_shi_list);
        // Sorted by pinyin: 巴黎 (bali) comes first.
        assertEquals("巴黎", ((com.calnedor.services.model.SortListModel.SortEntry) all.getAdapter().getItem(0)).getName());
        tapRow(all, 0);
        Intent next = started(cities, EuropSearchResultActivity.class);
        // The picked city's country id travels as a string extra, not an int.
        assertEquals("2", next.getStringExtra("country_id"));

        EuropSearchResultActivity result = open(EuropSearchResultActivity.class, next);
        ListView rl = (ListView) result.findViewById(R.id.search_result_list);
        // The result list shows only the one venue of that country.
        assertEquals(1, rl.getAdapter().getCount());
        assertEquals("埃菲尔铁塔", ((EuropMainListModel) rl.getAdapter().getItem(0)).getName());
    }

    @Test
    public void restaurantDetailShowsTheDaysBookingsAndOpensTheBookingForm() {
        Map<String, Object> booked = new HashMap<>();
        booked.put("kind", "rest");
        booked.put("sid", "2001");
        // The date is the current time in milliseconds as a string, so this booking falls on
        // today.
        booked.put("date", String.valueOf(System.currentTimeMillis()));
        booked.put("people", 3);
        // A rest booking of 3 people for venue 2001 is stored before the detail screen opens, so
        // its count of the day's bookings can be checked.
        Backend.table("bookings").add(booked);

        // fromList sets category 200, taps list position 1 (row 0 after the header) and returns
        // the intent of the detail screen.
        EuropListItemActivity detail = open(EuropListItemActivity.class, fromList(200, 0));
        // The formatted count must equal 3, the people of the booking stored above.
        assertEquals(detail.getString(R.string.din_one_yuyue_num_txt, 3),
                ((TextView) detail.findViewById(R.id.europ_booking_number)).getText().toString());
        assertEquals("12 Quai de la Seine, Paris", ((TextView) detail.findViewById(R.id.europ_booking_address)).getText().toString());

        // pick() clicks the day field, sets wheel item 1 in the dialog and confirms it.
        pick(detail, R.id.europ_booking_day, 1);
        click(detail, R.id.europ_booking_send_btn);
        Intent next = started(detail, YuyueRestActivity.class);
        // The restaurant form gets style 2 as an int extra.
        assertEquals(2, next.getIntExtra("style", 0));
        // The venue id is also kept in the shared Applications field, as the int 2001.
        assertEquals(2001, Applications.bookingItemId);
        // The detail screen finishes once it has started the booking form.
        assertTrue(detail.isFinishing());
    }
}
