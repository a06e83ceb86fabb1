/*
 * Sends the order with postJson, reads the flat XML reply with parseXml, and builds signatures
 * with signMap and signParams. Both signers share md5. randomNonce and currentTimeSeconds give a
 * 32-character hex nonce and a Unix timestamp in seconds. showNfcSettingsDialog stands apart and
 * only sends the user to the system NFC settings.
 */
package com.calnedor.services.utils.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.util.Xml;

import com.calnedor.services.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Helpers for the WeChat pay order: posting it, reading the XML reply and signing. */
public class NetworkUtils {

    /** POSTs body as UTF-8 and returns the reply bytes, or null when the request fails. */
    public static byte[] postJson(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Waits up to 15 s to connect and up to 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // getInputStream throws IOException on an error status such as 404 or 500, so those
            // replies also give null.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, releasing the connection in both cases.
            if (connection != null) connection.disconnect();
        }
    }

    /** Reads {@code <xml><key>value</key>...</xml>} into a map; null when the text is not XML. */
    public static Map<String, String> parseXml(String text) {
        Map<String, String> map = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(text));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Depth 2 takes only the direct children of the root. For example,
                // <xml><return_code>SUCCESS</return_code></xml> gives {return_code=SUCCESS}. A
                // child that holds elements makes nextText throw, and the whole result becomes
                // null.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    map.put(parser.getName(), parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        return map;
    }

    public static String randomNonce() {
        // 36 UUID characters minus 4 hyphens leave 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** WeChat pay sign of the order: non-empty values by ascending key, then the key, MD5 in upper case. */
    public static String signMap(Map<String, String> map, String key) {
        StringBuilder text = new StringBuilder();
        // The TreeMap copy sorts by key. For example, {b=2, a=1, c=""} with key K signs
        // "a=1&b=2&key=K", because empty values are left out.
        for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        return md5(text.append("key=").append(key).toString());
    }

    /** WeChat pay sign of the pay request, whose parameters come already in ascending key order. */
    public static String signParams(List<NameValuePair> params, String key) {
        StringBuilder text = new StringBuilder();
        for (NameValuePair param : params) {
            // Unlike signMap, this neither sorts nor skips empty values; the list order is kept as
            // given.
            text.append(param.getName()).append('=').append(param.getValue()).append('&');
        }
        return md5(text.append("key=").append(key).toString());
    }

    /** Offers the NFC settings when the device has NFC switched off. */
    public static void showNfcSettingsDialog(final Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // A null adapter means the device has no NFC, so no dialog is shown.
        if (adapter == null || adapter.isEnabled()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.nfc_disabled)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02X turns each byte, negative ones included, into two upper-case hex digits,
                // giving 32 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
