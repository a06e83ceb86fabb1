/*
 * Exercises transport bookings on the Europe screens for a logged-in user: city transport picked
 * from a list filtered by country, the shuttle picker that leads to the same form, a chauffeur
 * priced by daily rate and days, a package trip with its options screen, and the three-step Dai
 * service ending at payment. Each form is first sent incomplete to check the toast its validation
 * shows and, where asserted, that no booking was stored. It is then completed through the wheel
 * and date pickers and sent. Success is proved by the next screen's intent and by the params map
 * kept in the Backend bookings table for that kind.
 */
package com.calnedor.services.europ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.BookingSuccessListActivity;
import com.calnedor.services.activity.europ.EuropCityActivity;
import com.calnedor.services.activity.europ.EuropCityNextActivity;
import com.calnedor.services.activity.europ.EuropDriverScopeActivity;
import com.calnedor.services.activity.europ.EuropShuttleActivity;
import com.calnedor.services.activity.europ.EuropTotalBookingActivity;
import com.calnedor.services.activity.europ.EuropTotalBookingIntroActivity;
import com.calnedor.services.activity.europ.Yuyue_DaiActivity;
import com.calnedor.services.activity.europ.Yuyue_DaiNextActivity;
import com.calnedor.services.activity.europ.Yuyue_DaiTwoActivity;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.model.SortListModel.SortEntry;
import com.calnedor.stub.server.Backend;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Booking city transport, a chauffeur by scope, a package trip and the Dai service. */
@RunWith(RobolectricTestRunner.class)
public class EuropTransportBookingTest extends EuropTestSupport {

    @Before
    public void loggedIn() throws Exception {
        // Every test here books as this logged-in user; login is provided by the shared base
        // class.
        login("13800000026", "secret");
    }

    @After
    public void zeroScreens() {
        // Hands the four starting screen classes of these tests to the base class's zero after
        // each test.
        zero(EuropCityActivity.class, EuropTotalBookingActivity.class, Yuyue_DaiActivity.class, Yuyue_DaiTwoActivity.class);
    }

    /**
     * A grid cell is toggled by building its view with getView and clicking its btn_check box;
     * tasks are then run so the selection has taken effect before the next step.
     */
    private static void check(GridView grid, int position) {
        ((CheckBox) grid.getAdapter().getView(position, null, grid).findViewById(R.id.btn_check)).performClick();
        runTasks();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSmallScreenShowsWholeCitiesToTap() {
        // Only this test sets a 320 by 470 dp screen and native graphics, so the list is really
        // measured and laid out.
        EuropCityActivity cities = open(EuropCityActivity.class, new Intent());
        ListView list = (ListView) cities.findViewById(R.id.europ_city_search_list);
        // At least three rows must be laid out, and the third must end within the list's height,
        // so it is fully visible to tap.
        assertTrue(list.getChildCount() >= 3);
        assertTrue(list.getChildAt(2).getBottom() <= list.getHeight());
        // Unlike tapRow, this passes the row's own view and runs no tasks before started() reads
        // the intent.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("罗马", started(cities, EuropCityNextActivity.class).getStringExtra("name"));
    }

    @Test
    public void cityTransportInACityOfACountry() {
        EuropCityActivity cities = open(EuropCityActivity.class, new Intent());
        ListView list = (ListView) cities.findViewById(R.id.europ_city_search_list);
        // Before any country is picked, the list holds all six cities.
        assertEquals(6, list.getAdapter().getCount());
        // The country button 意大利 narrows the list to its cities.
        check((GridView) cities.findViewById(R.id.europ_city_country_grid), 1);
        // Only two cities are left after the country filter.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("罗马", ((SortEntry) list.getAdapter().getItem(0)).getName());
        tapRow(list, 0);

        EuropCityNextActivity form = open(EuropCityNextActivity.class, started(cities, EuropCityNextActivity.class));
        assertEquals("罗马", ((TextView) form.findViewById(R.id.europ_city_next_city)).getText().toString());
        // With nothing picked, the start time is the first thing asked for.
        click(form, R.id.europ_city_next_start_booking);
        assertEquals(form.getString(R.string.booking_total_intro_empty_date_20), toast());
        // Clicking the end time before any start time gives the date_1 toast.
        click(form, R.id.europ_city_next_end_time);
        assertEquals(form.getString(R.string.booking_total_intro_empty_date_1), toast());
        pickDateTime(form, R.id.europ_city_next_start_time, 2);
        pickDateTime(form, R.id.europ_city_next_end_time, 1);
        // The start is two days ahead and the end one day ahead, so an end before the start is
        // rejected with the date_10 toast.
        assertEquals(form.getString(R.string.booking_total_intro_empty_date_10), toast());
        // Four days ahead falls after the start, so this end is kept.
        pickDateTime(form, R.id.europ_city_next_end_time, 4);
        click(form, R.id.europ_city_next_start_booking);
        // The dates now pass, but the missing party size stops the send, and no city booking is
        // stored.
        assertEquals(form.getString(R.string.booking_rest_empty_people), toast());
        assertTrue(bookings("city").isEmpty());

        // Wheel index 3 gives a party of 4, as cn shows below.
        pick(form, R.id.europ_city_next_number, 3);
        form.findViewById(R.id.europ_city_next_not_radio).performClick();
        click(form, R.id.europ_city_next_start_booking);
        // The success list screen gets the new booking's sn, which must match the sn kept on the
        // stored booking.
        String sn = started(form, BookingSuccessListActivity.class).getStringExtra("sn");
        Map<String, Object> b = bookings("city").get(0);
        assertEquals(b.get("sn"), sn);
        // area is the id of 罗马 as a string, while cn and f1 are ints; f1 is 1 after the not radio
        // was clicked.
        assertEquals("301", sent(b).get("area"));
        assertEquals(4, sent(b).get("cn"));
        assertEquals(1, sent(b).get("f1"));
        // The city list that led to the form is finishing too.
        assertTrue(cities.isFinishing());
    }

    @Test
    public void aSecondCitySearchLooksThroughAllTheCitiesShown() {
        EuropCityActivity cities = open(EuropCityActivity.class, new Intent());
        ListView list = (ListView) cities.findViewById(R.id.europ_city_search_list);
        type(cities, R.id.europ_city_city_search_txt, "巴");
        click(cities, R.id.europ_city_city_search_btn);
        // Searching 巴 among all six cities finds a single city.
        assertEquals(1, list.getAdapter().getCount());
        type(cities, R.id.europ_city_city_search_txt, "罗");
        // The second search looks through the full list again, not through the one result of the
        // first, so 罗 finds 罗马.
        click(cities, R.id.europ_city_city_search_btn);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("罗马", ((SortEntry) list.getAdapter().getItem(0)).getName());
        // After a country button, a search looks through that country's cities only.
        check((GridView) cities.findViewById(R.id.europ_city_country_grid), 1);
        type(cities, R.id.europ_city_city_search_txt, "巴");
        click(cities, R.id.europ_city_city_search_btn);
        // After the country filter, 巴 matches none of that country's cities.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aLaterStartClearsTheCityTransportEndBeforeIt() {
        // Opened directly with the extras the shuttle screen sends: city id, city name and
        // isbooking true.
        EuropCityNextActivity form = open(EuropCityNextActivity.class,
                new Intent().putExtra("id", "301").putExtra("name", "罗马").putExtra("isbooking", true));
        pickDateTime(form, R.id.europ_city_next_start_time, 2);
        pickDateTime(form, R.id.europ_city_next_end_time, 4);
        // The end is set four days ahead, then the start is moved to five days ahead, past that
        // end.
        pickDateTime(form, R.id.europ_city_next_start_time, 5);
        pick(form, R.id.europ_city_next_number, 1);
        click(form, R.id.europ_city_next_start_booking);
        // The send shows the date_2 toast and stores nothing, so the earlier end no longer counts.
        assertEquals(form.getString(R.string.booking_total_intro_empty_date_2), toast());
        assertTrue(bookings("city").isEmpty());
    }

    @Test
    public void shuttleBusBooksTheTransportOfAPickedCity() {
        EuropShuttleActivity shuttle = open(EuropShuttleActivity.class, new Intent());
        click(shuttle, R.id.europ_shuttle_next);
        // Sending before a city is picked shows the empty city toast.
        assertEquals(shuttle.getString(R.string.booking_dai_empty_city), toast());
        // Wheel item 2 is 罗马, whose id 301 is passed on.
        pick(shuttle, R.id.europ_shuttle_city, 2);
        click(shuttle, R.id.europ_shuttle_next);
        Intent next = started(shuttle, EuropCityNextActivity.class);
        assertEquals("301", next.getStringExtra("id"));
        assertEquals("罗马", next.getStringExtra("name"));
        // Not opened from the city list, so booking leaves no city list to close.
        assertTrue(next.getBooleanExtra("isbooking", false));
    }

    @Test
    public void chauffeurWithinACityPricedOnThePhone() {
        EuropDriverScopeActivity driver = open(EuropDriverScopeActivity.class, new Intent());
        // Sending with nothing picked asks for a country first.
        click(driver, R.id.europ_driver_scope_start_booking);
        assertEquals(driver.getString(R.string.booking_dai_empty_country), toast());
        // Opening the city picker before a country gives the same country toast.
        click(driver, R.id.europ_driver_scope_city);
        assertEquals(driver.getString(R.string.booking_dai_empty_country), toast());

        pick(driver, R.id.europ_driver_scope_country, 0);
        pick(driver, R.id.europ_driver_scope_city, 0);
        // The first city of the first country shows as 巴黎.
        assertEquals("巴黎", ((TextView) driver.findViewById(R.id.europ_driver_scope_city)).getText().toString());
        type(driver, R.id.europ_driver_scope_start_pointer, "戴高乐机场");
        type(driver, R.id.europ_driver_scope_end_pointer, "卢浮宫");
        pickDateTime(driver, R.id.europ_driver_scope_start_time, 1);
        pickDateTime(driver, R.id.europ_driver_scope_end_time, 3);
        // The second car type, sent below as car "2".
        check((GridView) driver.findViewById(R.id.europ_driver_scope_type_grid), 1);
        pick(driver, R.id.europ_driver_scope_number, 1);
        click(driver, R.id.europ_driver_scope_start_booking);
        // Everything but the daily rate is set, so the price toast stops the send.
        assertEquals(driver.getString(R.string.booking_driver_empty_price), toast());

        pick(driver, R.id.europ_driver_scope_daily, 1);       // 100 a day
        pick(driver, R.id.europ_driver_scope_daily_days, 3);  // 2.0 days
        pick(driver, R.id.europ_driver_scope_subsidy, 3);     // 30, not counted within a city
        // The first amount is 100 a day times 2.0 days = 200.00; the subsidy of 30 is not added
        // within one city.
        assertEquals(driver.getString(R.string.euro_rmb_pay, "200.00", "1200.00"),
                ((TextView) driver.findViewById(R.id.europ_driver_scope_pay)).getText().toString());
        click(driver, R.id.europ_driver_scope_start_booking);
        started(driver, BookingSuccessListActivity.class);
        Map<String, Object> sent = sent(bookings("driver").get(0));
        assertEquals("201", sent.get("area"));
        assertEquals("戴高乐机场", sent.get("here"));
        assertEquals("2", sent.get("car"));
        // The price is sent as the string of a double, 200.0.
        assertEquals("200.0", sent.get("price"));
        // The cid sent must be an id that exists in the ccids table.
        assertEquals(Backend.table("ccids").find((String) sent.get("cid")).get("id"), sent.get("cid"));
    }

    @Test
    public void chauffeurOfAnItineraryCityKeepsItAfterTheOneCountryScope() {
        // The screen opens with its country and city already given, as from an itinerary.
        Intent city = new Intent().putExtra("country_id", "2").putExtra("country_name", "法国")
                .putExtra("city_id", "201").putExtra("city_name", "巴黎");
        EuropDriverScopeActivity driver = open(EuropDriverScopeActivity.class, city);
        driver.findViewById(R.id.europ_driver_scope_singl_radio).performClick();
        // Switching to the single scope and then to the one-country scope must keep the city
        // passed in, as area 201 below shows.
        driver.findViewById(R.id.europ_driver_scope_country_radio).performClick();
        type(driver, R.id.europ_driver_scope_start_pointer, "北站");
        type(driver, R.id.europ_driver_scope_end_pointer, "凡尔赛宫");
        pickDateTime(driver, R.id.europ_driver_scope_start_time, 1);
        pickDateTime(driver, R.id.europ_driver_scope_end_time, 2);
        check((GridView) driver.findViewById(R.id.europ_driver_scope_type_grid), 0);
        pick(driver, R.id.europ_driver_scope_number, 0);
        pick(driver, R.id.europ_driver_scope_daily, 0);
        // Daily rate and days are picked here, so the price check passes without a subsidy.
        pick(driver, R.id.europ_driver_scope_daily_days, 1);
        click(driver, R.id.europ_driver_scope_start_booking);
        started(driver, BookingSuccessListActivity.class);
        assertEquals("201", sent(bookings("driver").get(0)).get("area"));
    }

    @Test
    public void packageTripWithItsOptions() {
        EuropTotalBookingActivity trip = open(EuropTotalBookingActivity.class, new Intent());
        click(trip, R.id.europ_total_booking_next);
        // Sending with no route picked shows the empty route toast.
        assertEquals(trip.getString(R.string.booking_total_intro_empty_road), toast());

        check((GridView) trip.findViewById(R.id.europ_total_booking_road_grid), 0);
        click(trip, R.id.europ_total_booking_next);
        // With a route but no cities, the first city is asked for.
        assertEquals(trip.getString(R.string.booking_total_intro_empty_city_1), toast());
        // The picks of edit1 and edit2 are sent below as oa 101 and ia 202.
        pick(trip, R.id.europ_total_booking_edit1, 0);
        pick(trip, R.id.europ_total_booking_edit2, 1);
        // Opening the end date before the start date gives the date_1 toast.
        click(trip, R.id.europ_total_booking_edit5);
        assertEquals(trip.getString(R.string.booking_total_intro_empty_date_1), toast());
        // The start is one year past the picker's date and the end two years past it.
        pickDate(trip, R.id.europ_total_booking_edit4, 1);
        pickDate(trip, R.id.europ_total_booking_edit5, 2);
        click(trip, R.id.europ_total_booking_next);
        Intent next = started(trip, EuropTotalBookingIntroActivity.class);
        // The options screen is told it comes from the total trip.
        assertEquals("total", next.getStringExtra("flag"));

        EuropTotalBookingIntroActivity intro = open(EuropTotalBookingIntroActivity.class, next);
        // Tour card 2 is chosen; f2, cn and desc below are checked from the stored params.
        intro.findViewById(R.id.europ_total_booking_tuor_card2).performClick();
        type(intro, R.id.europ_total_booking_intro_prop, "需要中文导游");
        click(intro, R.id.europ_total_booking_intro_send);
        started(intro, BookingSuccessListActivity.class);
        Map<String, Object> sent = sent(bookings("total").get(0));
        assertEquals("1", sent.get("lcat"));
        assertEquals("101", sent.get("oa"));
        assertEquals("202", sent.get("ia"));
        assertEquals(1, sent.get("f2"));
        assertEquals(30, sent.get("cn"));
        assertEquals("需要中文导游", sent.get("desc"));
        // The trip screen is finishing once the options screen has booked.
        assertTrue(trip.isFinishing());
    }

    @Test
    public void anEndDateKeptFromATotalTripWaitsForTheOverseaDate() {
        EuropTotalBookingActivity trip = open(EuropTotalBookingActivity.class, new Intent());
        pickDate(trip, R.id.europ_total_booking_edit4, 1);
        pickDate(trip, R.id.europ_total_booking_edit5, 2);
        // Dates were set for the total trip before switching to the oversea radio.
        trip.findViewById(R.id.europ_total_booking_oversea_radio).performClick();
        // The end date is still shown, so its picker opens; the third date it follows is not set.
        pickDate(trip, R.id.europ_total_booking_edit5, 0);
        // Confirming the end date now gives the date_4 toast, because the oversea date it follows
        // is not set.
        assertEquals(trip.getString(R.string.booking_total_intro_empty_date_4), toast());
    }

    @Test
    public void daiServiceThroughThreeSteps() {
        Yuyue_DaiActivity dai = open(Yuyue_DaiActivity.class, new Intent());
        click(dai, R.id.yuyue_dai_send_btn);
        // Sending with nothing picked asks for a country first.
        assertEquals(dai.getString(R.string.booking_dai_empty_country), toast());
        pick(dai, R.id.yuyue_dai_select_country, 0);
        pick(dai, R.id.yuyue_dai_select_city, 0);
        // The date is confirmed at the picker's own year.
        pickDate(dai, R.id.yuyue_dai_select_date, 0);
        click(dai, R.id.yuyue_dai_send_btn);

        Yuyue_DaiTwoActivity options = open(Yuyue_DaiTwoActivity.class, started(dai, Yuyue_DaiTwoActivity.class));
        click(options, R.id.yuyue_dai_two_pay_btn);
        // The options step asks for a start time first.
        assertEquals(options.getString(R.string.yuyue_dai_empty_start_time), toast());
        pick(options, R.id.yuyue_dai_two_select_1, 0);
        pick(options, R.id.yuyue_dai_two_select_2, 0);
        click(options, R.id.yuyue_dai_two_pay_btn);

        Intent next = started(options, Yuyue_DaiNextActivity.class);
        // The price is passed on as a two-decimal string.
        assertEquals("120.00", next.getStringExtra("price"));
        Yuyue_DaiNextActivity company = open(Yuyue_DaiNextActivity.class, next);
        type(company, R.id.yuyue_dai_next_drive_txt, "巴黎旅游车公司");
        type(company, R.id.yuyue_dai_next_drive_num, "AB-123-CD");
        type(company, R.id.yuyue_dai_next_company_addr, "1 Rue de Rivoli");
        type(company, R.id.yuyue_dai_next_tax_num, "FR123");
        type(company, R.id.yuyue_dai_next_company_phone, "1234");
        click(company, R.id.yuyue_dai_next_start_booking);
        // A four-digit company phone is rejected.
        assertEquals(company.getString(R.string.yuyue_dai_next_error_company_phone), toast());
        type(company, R.id.yuyue_dai_next_company_phone, "13800000000");
        type(company, R.id.yuyue_dai_next_email, "fleet@example");
        click(company, R.id.yuyue_dai_next_start_booking);
        // An email with no dot after the @ is rejected.
        assertEquals(company.getString(R.string.error_email), toast());
        type(company, R.id.yuyue_dai_next_email, "fleet@example.com");
        type(company, R.id.yuyue_dai_next_fax_num, "+33 1 0000");
        click(company, R.id.yuyue_dai_next_start_booking);

        // The payment screen gets the new booking's sn.
        String sn = started(company, MyPayActivity.class).getStringExtra("sn");
        Map<String, Object> b = bookings("dai").get(0);
        assertEquals(b.get("sn"), sn);
        assertEquals("d3", sent(b).get("pid"));
        // The price is kept on the booking itself, not in its params.
        assertEquals("120.00", b.get("price"));
        // Both earlier steps are finishing once the booking is made.
        assertTrue(dai.isFinishing() && options.isFinishing());
    }
}
