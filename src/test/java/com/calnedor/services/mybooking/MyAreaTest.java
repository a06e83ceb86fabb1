package com.calnedor.services.mybooking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.wheel.WheelView;
import com.calnedor.stub.server.AccountApi;
import com.calnedor.stub.server.Backend;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Base of the tests of the "my" screens (not a test): posts to the backend stand-in as another
 * user or screen would (placing bookings, bidding) and starts a screen as its caller does.
 */
public abstract class MyAreaTest extends TestSupport {

    /** Posts kv to the stand-in and checks that it answers SUCCESS. */
    static Map post(String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        RestTemplate t = new RestTemplate();
        t.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        Map reply = t.postForObject(Backend.baseUrl() + path, body, Map.class);
        assertEquals(reply.toString(), "SUCCESS", reply.get("return_code"));
        return reply;
    }

    /** A city-transport order of uid in Paris: one that providers bid on (cat 200). */
    static String cityBooking(String uid) {
        return (String) post("booking_city_yuyue", "uid", uid, "area", "201", "sdate", "1767261600000", "cn", 2).get("bbid");
    }

    /** A ticket booking of uid for the Eiffel tower, two adults (cat 400, paid for at once). */
    static String ticketBooking(String uid) {
        return (String) post("booking_ticket_yuyue", "uid", uid, "sid", "4001", "total", 2, "total1", 0,
                "dt1", "1767261600000", "dt2", "1767265200000").get("bbid");
    }

    /** Registers a user at the stand-in and logs the app in as that user. */
    static String signIn(String phone) throws Exception {
        return login(phone, "secret1");
    }

    /** A user the app is not logged in as (a customer or another provider). */
    static String other(String phone) {
        return AccountApi.createUser("86", phone, "secret2");
    }

    /** Starts the screen with the intent (and the uid that is logged in), lets its requests run. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        runTasks();
        return activity;
    }

    /** Picks entry index in the list picker on screen and confirms it; lets the request run. */
    static void pick(int index) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.list_picker_dlg_wheel)).setCurrentItem(index);
        picker.findViewById(R.id.list_picker_dlg_determine).performClick();
        runTasks();
    }

    /** Clicks menu item item of the swipe menu of a row, as after swiping the row open. */
    static void swipeMenuClick(ListView list, int row, int item) {
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(0);
        menu.getChildAt(item).performClick();
        runTasks();
    }

    static Intent intent(Class<? extends Activity> screen) {
        return new Intent(Applications.instance, screen);
    }
}
