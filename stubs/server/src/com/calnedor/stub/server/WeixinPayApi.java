package com.calnedor.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for WeChat Pay's unified order (WeChat's host can't be had here), served by the backend
 * stand-in at /pay/unifiedorder, the app's wx_unified_order_url string. The app posts the order as
 * {@code <xml><key>value</key>...</xml>}; the answer is the same form: return_code SUCCESS and a
 * prepay_id made from the order (mch_id and out_trade_no), or return_code FAIL when the order has
 * no out_trade_no. Nothing is paid: WeChat's IWXAPI stand-in answers unpaid.
 */
final class WeixinPayApi {

    static void unifiedOrder(HttpExchange ex) throws IOException {
        try {
            Map<String, String> order = new LinkedHashMap<>();
            Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>")
                    .matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) order.put(m.group(1), m.group(2));
            String answer = order.get("out_trade_no") == null
                    ? "<return_code>FAIL</return_code><return_msg>out_trade_no missing</return_msg>"
                    : "<return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>SUCCESS</result_code>"
                    + "<prepay_id>wx" + order.get("mch_id") + order.get("out_trade_no") + "</prepay_id>"
                    + "<trade_type>" + order.get("trade_type") + "</trade_type>";
            byte[] out = ("<xml>" + answer + "</xml>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }
}
