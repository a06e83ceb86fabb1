package com.calnedor.services.apps;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.calnedor.lib.crypto.Base64;
import com.calnedor.lib.crypto.ByteEncoder;
import com.calnedor.lib.crypto.CryptoCharsets;
import com.calnedor.lib.crypto.HmacSha256Util;
import com.calnedor.lib.crypto.StringDecoder;
import com.calnedor.services.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * The application object: request helpers (URL, request factory, signed common parameters), the
 * persistent key/value store, screen helpers and the globals the screens hand to each other.
 */
public class Applications extends Application {
    public static Applications instance;
    public static PreferenceStore preferenceStore;

    /** Sent as "partner" with every request; SIGN_KEY signs partner, timestamp and nonceStr. */
    private static final String PARTNER = "calnedor";
    private static final String SIGN_KEY = "calnedor-services";
    private String timestamp;
    private String nonceStr;
    private String sign;

    // Push (MQTT) login parts, decoded from the login topic; the password is stored as "mq_pass".
    public static String mqHost;
    public static String mqUser;
    public static String mqTopic;
    // Chat login: chatId is "user@server".
    public static String chatId;
    public static String chatUser;
    public static String chatServer;
    /** True while the chat user list is open; the chat connection reconnects only then. */
    public static boolean chatLoggedIn;
    public static AbstractXMPPConnection xmppConnection;

    // Session reset on a rejected login.
    public static boolean needLogin;
    public static String cachedUserName;
    public static String cachedUserPhone;
    public static String cachedUserAvatar;
    public static String cachedUserToken;
    public static String sessionUser;
    public static String sessionToken;
    public static String sessionCookie;
    public static String sessionKey;
    public static int newsBadgeCount;
    public static int bookingBadgeCount;
    public static int taskBadgeCount;
    public static int currentScreenCode;
    public static int lastScreenCode;
    public static int versionCode;
    // Left by logout.
    public static String lastPhone;
    public static String lastRegion;
    public static String lastAvatarUrl;
    public static String lastSignature;
    public static int sessionCount;
    public static int sessionIndex;
    /** Set by logout: the notification service is not restarted. */
    public static boolean restartDisabled;

    // Notifications.
    public static Service service;
    public static int notificationId;
    /** Type and title of the notification to open when LunchActivity resumes. */
    public static int notificationType;
    public static String notificationTitle;
    public static boolean hasPendingNotification;
    /** Value given to hasPendingNotification when a notification's screen intent is built. */
    public static final boolean notificationLaunchFlag = true;
    /** True while LunchActivity, the home screen, exists. */
    public static boolean mainActivityRunning;
    public static boolean payActivityActive;

    // Bookings.
    /** The booking being shown ("bbid" of the booking screens). */
    public static String bookingId;
    /** One bidder's entry of a booking (its "bid"), as the user list and push category 200 give. */
    public static String itemBookingId;
    /** Id of the item (shop, museum, ...) opened from a list for booking. */
    public static int bookingItemId;
    /** "total", "museum" or "no". */
    public static String bookingType;
    /** Where to continue after registering (the code table of RegisterSuccessActivity). */
    public static int loginTarget;
    /** Booking parameters parked until the user has registered. */
    public static Map mapU;
    public static boolean keepSearchResult;
    public static boolean keepCityPage;
    public static int searchType;
    public static boolean pickCardMode;
    public static List sortItems;
    public static List modelList;
    // Photo upload target, set by the image pagers for AlbumUploadActivity.
    public static int categoryIndex;
    public static int categoryType;
    public static boolean flagGlobal;
    public static boolean viewClicked;
    public static Typeface typeface;
    public static String wxTotalFee;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferenceStore = new PreferenceStore(this);
        prepareRequest();
    }

    /** The base_url resource followed by path; args fill format specifiers in path, if any. */
    public static String buildUrl(String path, String... args) {
        return String.format(instance.getString(R.string.base_url) + path, (Object[]) args);
    }

    public static ClientHttpRequestFactory createRequestFactory() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(15000);
        factory.setReadTimeout(30000);
        return factory;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Picks a fresh timestamp and nonceStr and signs them; called before each request. */
    public synchronized void prepareRequest() {
        timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        nonceStr = UUID.randomUUID().toString().replace("-", "");
        sign = HmacSha256Util.hmacSha256("partner=" + PARTNER + "&timestamp=" + timestamp + "&nonceStr=" + nonceStr, SIGN_KEY);
    }

    /** Adds partner, uid, timestamp, nonceStr and sign, as the upload tasks send them. */
    @SuppressWarnings("unchecked")
    public synchronized void addCommonParams(Map params) {
        String uid = (String) preferenceStore.get("uid");
        params.put("partner", PARTNER);
        params.put("uid", uid == null ? "0123456789" : uid);
        params.put("timestamp", timestamp);
        params.put("nonceStr", nonceStr);
        params.put("sign", sign);
    }

    public String getPartner() {
        return PARTNER;
    }

    public synchronized String getTimestamp() {
        return timestamp;
    }

    public synchronized String getNonceStr() {
        return nonceStr;
    }

    public synchronized String getSign() {
        return sign;
    }

    /** Decodes what the server sends encoded (the login topic, the WeChat pay config): Base64 of UTF-8. */
    public String decode(String encoded) {
        return encoded == null ? null : StringDecoder.decodeUtf8(new Base64().decode(encoded.getBytes(CryptoCharsets.UTF_8)));
    }

    /** Lets the screen draw under a translucent status bar; setupTitleLayout makes room for it. */
    public void addActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Pads the title bar by the status bar height, under which addActivity lets it draw. */
    public void setupTitleLayout(LinearLayout titleLayout) {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && id > 0) {
            titleLayout.setPadding(titleLayout.getPaddingLeft(), titleLayout.getPaddingTop() + getResources().getDimensionPixelSize(id),
                    titleLayout.getPaddingRight(), titleLayout.getPaddingBottom());
        }
    }

    /** Makes a grid inside a scroll view tall enough to show count items. */
    public void setGridViewHeight(GridView grid, int count) {
        ListAdapter adapter = grid.getAdapter();
        int columns = Math.max(1, grid.getNumColumns());
        int rows = (count + columns - 1) / columns;
        int height = 0;
        if (adapter != null && rows > 0) {
            View item = adapter.getView(0, null, grid);
            item.measure(0, 0);
            height = rows * item.getMeasuredHeight() + (rows - 1) * grid.getVerticalSpacing();
        }
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        params.height = height;
        grid.setLayoutParams(params);
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /** The file path behind a picked content or file Uri; null when it has none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    /**
     * Removes the app's notification once the screen it leads to is shown. Every notification is
     * posted under notificationId, whatever its type.
     */
    public void cancelNotification(Context context, int type) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    public static String getLauncherClassName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        return infos.isEmpty() ? null : infos.get(0).activityInfo.name;
    }

    /** checkVersion reads the update file on the main thread. */
    public void prepareUpdateCheck() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
    }

    public void loadVersionCode() {
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
    }

    // Date checks on picked values.

    /** True for a time later than now. */
    public boolean isAfterNow(Calendar time) {
        return time.after(Calendar.getInstance());
    }

    /** True for today or a later day. */
    public boolean isValidBookingDate(Calendar date) {
        return day(date) >= day(Calendar.getInstance());
    }

    /** True (rejected) for a month after the current one. */
    public boolean isInvalidMonth(Calendar month) {
        return day(month) / 100 > day(Calendar.getInstance()) / 100;
    }

    /** True when the time of day, taken on the given date, is later than now. */
    public boolean isTimeAllowed(Calendar date, Calendar time) {
        Calendar at = (Calendar) date.clone();
        at.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        at.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return isAfterNow(at);
    }

    /** True when end is after start; without strict, an end equal to start passes too. */
    public boolean isValidEndTime(Calendar start, Calendar end, boolean strict) {
        return strict ? end.after(start) : !end.before(start);
    }

    private static int day(Calendar c) {
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Key/value store that keeps its values across restarts of the app: Serializable values are
     * written to SharedPreferences as Base64 text. get gives back the object put, typed as the
     * caller reads it.
     */
    public static class PreferenceStore {
        private final SharedPreferences preferences;
        private final Map<String, Object> values = new HashMap<>();

        public PreferenceStore(Context context) {
            preferences = context.getSharedPreferences("preference_store", Context.MODE_PRIVATE);
        }

        @SuppressWarnings("unchecked")
        public synchronized <T> T get(String key) {
            if (!values.containsKey(key)) {
                values.put(key, read(preferences.getString(key, null)));
            }
            return (T) values.get(key);
        }

        /** A null value removes the key; a value that cannot be serialized lives until the app ends. */
        public synchronized void put(String key, Object value) {
            values.put(key, value);
            String text = write(value);
            if (text == null) {
                preferences.edit().remove(key).apply();
            } else {
                preferences.edit().putString(key, text).apply();
            }
        }

        private static Object read(String text) {
            if (text == null) {
                return null;
            }
            byte[] bytes = new Base64().decode(text.getBytes(CryptoCharsets.UTF_8));
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                return null;
            }
        }

        private static String write(Object value) {
            if (!(value instanceof Serializable)) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                return null;
            }
            return ByteEncoder.encodeToString(bytes.toByteArray());
        }
    }
}
