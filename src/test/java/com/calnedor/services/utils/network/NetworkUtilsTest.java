package com.calnedor.services.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    // The example of WeChat pay's signing guide.
    private static final String KEY = "192006250b4c09247ec02edce69f6a2d";
    private static final String SIGN = "9A0A8659F005D6984697E2CA0A9CF3B7";

    @Test
    public void signsByAscendingKeySkippingEmptyValues() {
        Map<String, String> order = new HashMap<>();
        order.put("mch_id", "10000100");
        order.put("body", "test");
        order.put("nonce_str", "ibuaiVcKdpRxkhJA");
        order.put("appid", "wxd930ea5d5a258f4f");
        order.put("device_info", "1000");
        order.put("attach", "");
        assertEquals(SIGN, NetworkUtils.signMap(order, KEY));

        List<NameValuePair> request = Arrays.<NameValuePair>asList(new BasicNameValuePair("appid", "wxd930ea5d5a258f4f"),
                new BasicNameValuePair("body", "test"), new BasicNameValuePair("device_info", "1000"),
                new BasicNameValuePair("mch_id", "10000100"), new BasicNameValuePair("nonce_str", "ibuaiVcKdpRxkhJA"));
        assertEquals(SIGN, NetworkUtils.signParams(request, KEY));
    }

    @Test
    public void parsesTheChildrenOfTheXmlReply() {
        Map<String, String> reply = NetworkUtils.parseXml(
                "<xml><return_code><![CDATA[SUCCESS]]></return_code><prepay_id>wx201410272009395522657a690389285100</prepay_id></xml>");
        assertEquals("SUCCESS", reply.get("return_code"));
        assertEquals("wx201410272009395522657a690389285100", reply.get("prepay_id"));
        assertNull(NetworkUtils.parseXml("not xml <"));
    }
}
