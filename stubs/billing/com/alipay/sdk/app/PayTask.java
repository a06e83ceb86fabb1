package com.alipay.sdk.app;

import android.app.Activity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for Alipay's PayTask (billing SDK, not to be had here). No payment is made: pay answers
 * resultStatus 6001 (cancelled by the user), i.e. unpaid, and no Alipay account exists. Only a
 * test's own call to {@link #answerPaidForTest} makes pay answer 9000 (paid); then, as Alipay's server
 * does, it first posts the trade's result to the order info's notify_url.
 */
public class PayTask {
    private static boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** For tests only: the following pay calls answer paid (true) or unpaid (false). */
    public static void answerPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public String pay(String orderInfo) {
        if (!paidForTest) return "resultStatus={6001};memo={用户取消};result={}";
        notifySeller(orderInfo);
        return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
    }

    /** Posts the paid trade, as a form, to the order's notify_url (key="value" pairs joined by &). */
    private static void notifySeller(String orderInfo) {
        Map<String, String> order = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(orderInfo);
        while (m.find()) order.put(m.group(1), m.group(2));
        try {
            StringBuilder form = new StringBuilder("notify_type=trade_status_sync&trade_status=TRADE_SUCCESS&notify_time=")
                    .append(URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "UTF-8"))
                    .append("&trade_no=").append(System.currentTimeMillis());
            for (String k : new String[]{"out_trade_no", "subject", "total_fee", "seller_id"})
                form.append('&').append(k).append('=').append(URLEncoder.encode(String.valueOf(order.get(k)), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL(order.get("notify_url")).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            // The seller's server is not reached: the payment stands all the same.
        }
    }

    public boolean checkAccountIfExist() {
        return false;
    }
}
