/*
 * Exercises helpers of the Applications instance that Robolectric starts, giving each chosen input
 * and comparing the output with fixed expectations. Tests write into the static
 * Applications.preferenceStore directly and read back through fresh PreferenceStore instances
 * built on the same application. The date checks take their inputs from Calendar.getInstance, so
 * each case is placed a minute, a day or a month away from the moment the test runs.
 */
package com.calnedor.services.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnedor.services.R;
import com.calnedor.services.model.UserModel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {
    private Applications app;

    @Before
    public void setUp() {
        app = (Applications) RuntimeEnvironment.getApplication();
    }

    @Test
    public void buildUrlAppendsTheUrlResourceToTheBaseUrl() {
        // With no extra arguments the result is the base address followed by the login resource.
        assertEquals("http://127.0.0.1:8087/login", Applications.buildUrl(app.getString(R.string.url_login), new String[0]));
    }

    @Test
    public void commonParamsCarryTheStoredUidAndASignThatChangesWithEachRequest() {
        Map params = new HashMap();
        app.addCommonParams(params);
        // Without a stored uid the upload tasks' fallback is sent.
        assertEquals("0123456789", params.get("uid"));
        assertEquals(app.getPartner(), params.get("partner"));
        assertEquals(app.getSign(), params.get("sign"));

        Applications.preferenceStore.put("uid", "u42");
        // prepareRequest runs before the second map is filled, and the assertions then expect a
        // new nonceStr and sign.
        app.prepareRequest();
        Map next = new HashMap();
        app.addCommonParams(next);
        assertEquals("u42", next.get("uid"));
        // Comparing with the first map's values shows the nonce and the sign change per request
        // rather than staying fixed.
        assertNotEquals(params.get("nonceStr"), next.get("nonceStr"));
        assertNotEquals(params.get("sign"), next.get("sign"));
    }

    @Test
    public void decodeGivesTheFourPartsOfTheLoginTopic() {
        // The topic is Base64 of four slash-separated parts, so decode must give back the exact
        // text for the split to yield all four.
        String topic = Base64.getEncoder().encodeToString("localhost/wc42/secret/push42".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(new String[]{"localhost", "wc42", "secret", "push42"}, app.decode(topic).split("/"));
        // Unpadded text and line breaks decode the same.
        assertEquals("ab", app.decode("Y\nWI"));
    }

    @Test
    public void storeKeepsStringsAndSerializableModelsAcrossARestart() {
        UserModel user = new UserModel();
        user.setNickname("Anna");
        Applications.preferenceStore.put("uid", "u7");
        Applications.preferenceStore.put("usermodel", user);
        Applications.preferenceStore.put("cat", 300);

        // A new PreferenceStore on the same application must read what the static store wrote, so
        // values have to be persisted rather than only held in memory; the int and the UserModel
        // must come back with their types.
        Applications.PreferenceStore restarted = new Applications.PreferenceStore(app);
        assertEquals("u7", restarted.get("uid"));
        assertEquals("Anna", ((UserModel) restarted.get("usermodel")).getNickname());
        assertEquals(300, (int) restarted.get("cat"));

        // Storing null must leave a freshly built store reading null for that key.
        Applications.preferenceStore.put("uid", null);
        assertNull(new Applications.PreferenceStore(app).get("uid"));
    }

    @Test
    public void dateChecksAcceptAndRejectAtTheirBoundaries() {
        // Offsets of a minute keep each case clear of the boundary while the test runs.
        assertTrue(app.isAfterNow(shifted(Calendar.MINUTE, 1)));
        assertFalse(app.isAfterNow(shifted(Calendar.MINUTE, -1)));

        assertTrue(app.isValidBookingDate(Calendar.getInstance()));
        assertFalse(app.isValidBookingDate(shifted(Calendar.DAY_OF_MONTH, -1)));

        assertFalse(app.isInvalidMonth(Calendar.getInstance()));
        assertFalse(app.isInvalidMonth(shifted(Calendar.MONTH, -1)));
        // Only the month after now counts as invalid; the current and the previous month both
        // pass.
        assertTrue(app.isInvalidMonth(shifted(Calendar.MONTH, 1)));

        Calendar earlyMorning = Calendar.getInstance();
        earlyMorning.set(Calendar.HOUR_OF_DAY, 0);
        earlyMorning.set(Calendar.MINUTE, 0);
        // Midnight as the time of day is allowed for tomorrow but not for today, when it has
        // already passed.
        assertTrue(app.isTimeAllowed(shifted(Calendar.DAY_OF_MONTH, 1), earlyMorning));
        assertFalse(app.isTimeAllowed(Calendar.getInstance(), earlyMorning));

        Calendar start = Calendar.getInstance();
        Calendar same = (Calendar) start.clone();
        // The boolean decides whether an end equal to the start is accepted: true rejects it,
        // false accepts it; an end an hour before the start is rejected.
        assertFalse(app.isValidEndTime(start, same, true));
        assertTrue(app.isValidEndTime(start, same, false));
        assertFalse(app.isValidEndTime(start, shifted(Calendar.HOUR_OF_DAY, -1), false));
    }

    private static Calendar shifted(int field, int amount) {
        // Starts from the current time, so each shifted value is relative to when the test runs.
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c;
    }
}
