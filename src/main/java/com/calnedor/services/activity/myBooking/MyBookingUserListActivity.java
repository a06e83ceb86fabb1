/*
 * Shows, for the booking in Applications.bookingId, a sortable list of users and a block of
 * name/value detail rows, each filled by its own background POST that sends the same uid and bbid.
 * When the network is available, onCreate binds the views and starts both tasks. The list task
 * parses its response into the bookings field and sorts it newest first. The radio group re-sorts
 * by work years or time, and each sort rebuilds the adapter from bookings. A tapped row stores its
 * bid in the shared Applications.itemBookingId and opens MyBookingUserActivity. The detail task
 * writes the title and appends the rows.
 */
package com.calnedor.services.activity.myBooking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.BookingUserListAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.LinkItemModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyBookingUserListActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Assigned this instance in onCreate, so it holds a reference to the most recently created
     * screen of this type.
     */
    public static Activity activity;
    private LinearLayout detailLayout;
    private LinearLayout priceLayout;
    private TextView titleText;
    private TextView priceText;
    private TextView statusText;
    private ListView listView;
    private RadioGroup sortGroup;
    /**
     * Stays null until a successful user list response. parseBookings replaces it, and
     * sortBookings reorders it in place. onItemClick indexes it by list position.
     */
    private List<LinkItemModel> bookings;
    private BookingUserListAdapter adapter;
    /**
     * Taken from the "cat" value of the user list response; the cast requires that value to be an
     * Integer.
     */
    private Integer category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        // Must run before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_booking_user_list);
        activity = this;

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.my_booking_user_list_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);

        // Without a network only the toast and the back button are set up: no views are bound, no
        // listeners are set and no request is sent.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network),
                    Toast.LENGTH_LONG).show();
        } else {
            String title = getIntent().getStringExtra("title");
            listView = (ListView) findViewById(R.id.my_booking_user_list);
            // Starts with an empty list so the ListView has an adapter before any data arrives;
            // sortBookings later swaps in one built from bookings.
            adapter = new BookingUserListAdapter(this, new ArrayList<LinkItemModel>());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            priceLayout = (LinearLayout) findViewById(R.id.price_layout);
            // Hidden here, and nothing else in this class makes it visible again.
            priceLayout.setVisibility(View.GONE);

            // The task starts before titleText, statusText and sortGroup are looked up. That works
            // because onPostExecute runs on the main thread, which cannot happen until onCreate
            // has returned.
            new LoadUserListTask().execute();

            titleText = (TextView) findViewById(R.id.my_booking_user_list_title_txt);
            priceText = (TextView) findViewById(R.id.my_booking_user_list_price);
            statusText = (TextView) findViewById(R.id.my_booking_user_list_status);

            sortGroup = (RadioGroup) findViewById(R.id.my_booking_user_list_radio_group);
            sortGroup.setOnCheckedChangeListener(this);

            detailLayout = (LinearLayout) findViewById(R.id.my_booking_user_list_view);
            // Runs independently of the list task; its result only touches titleText and
            // detailLayout.
            new LoadDetailTask().execute();
        }

        ImageView backImage = (ImageView) findViewById(R.id.my_booking_user_list_back);
        backImage.setOnClickListener(this);
    }

    /**
     * Posts the current uid and Applications.bookingId to the user list endpoint while a loading
     * dialog is shown.
     */
    class LoadUserListTask extends AsyncTask<String, Void, Map> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so it stays on screen for the
         * whole request.
         */
        LoadingDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new LoadingDialog(MyBookingUserListActivity.this);
            dialog.show();
        }

        /**
         * Builds the form from the common params plus uid from the preference store and bbid. It
         * then posts it and reads the reply as a Map.
         */
        protected Map doInBackground(String... args) {
            String getUserListUrl = Applications
                    .buildUrl(getString(R.string.url_mybooking_get_user_list));
            Map<String, Object> params = new HashMap<String, Object>();
            Applications.instance.addCommonParams(params);
            params.put("uid", Applications.preferenceStore.get("uid"));
            params.put("bbid", Applications.bookingId);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            // Both converters are appended to those the RestTemplate already has, so the defaults
            // are still tried first.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map responseEntity = null;
            // Any RestClientException is swallowed, leaving responseEntity null; onPostExecute
            // treats null as a network failure.
            try {
                responseEntity = restTemplate.postForObject(getUserListUrl,
                        params, Map.class);
            } catch (RestClientException ex) {
            }
            return responseEntity;
        }

        protected void onPostExecute(Map result) {
            dialog.dismiss();
            // A null result means the request threw and doInBackground returned null. The list is
            // then left empty and a network message is shown.
            if (result != null) {
                // The response must carry return_code; only a value whose string form is exactly
                // SUCCESS counts as success.
                String returnCode = result.get("return_code").toString();
                if (returnCode.equals("SUCCESS")) {
                    // "data" is read as a list with one map per user; parseBookings turns it into
                    // a fresh bookings list.
                    List<Map> list = (List<Map>) result.get("data");
                    parseBookings(list);
                    String money = (String) result.get("money");

                    // status must be a string, or this cast throws.
                    statusText.setText((String) result.get("status"));
                    category = (Integer) result.get("cat");

                    String cnt = (String) result.get("cnt");
                    // Mode 1 puts the largest timestamps first and rebuilds the adapter; the radio
                    // group's checked button is not changed here.
                    sortBookings(1);

                } else {
                    // A non-SUCCESS code shows the server's err_code_desc, and the existing list
                    // is left untouched.
                    Toast.makeText(MyBookingUserListActivity.this,
                            (String) result.get("err_code_desc"),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MyBookingUserListActivity.this,
                        getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * sortby 0 orders by work years and 1 by timestamp, both largest first. Any other value leaves
     * the order alone but still rebuilds the adapter. Collections.sort is stable, so equal keys
     * keep their parse order.
     */
    private void sortBookings(int sortby) {
        // Nothing to sort until the user list has been loaded
        if (bookings == null) {
            return;
        }
        if (sortby == 0) {
            Collections.sort(bookings, new Comparator() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public int compareItems(LinkItemModel a, LinkItemModel b) {
                    // Negating both keys reverses the order so the larger work years come first,
                    // e.g. 5 and 2 compare as -5 against -2, placing 5 ahead.
                    return Integer.compare(-a.getWorkYears(), -b.getWorkYears());
                }

                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public int compare(Object a, Object b) {
                    return compareItems((LinkItemModel) a, (LinkItemModel) b);
                }
            });
        } else if (sortby == 1) {
            Collections.sort(bookings, new Comparator() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public int compareItems(LinkItemModel a, LinkItemModel b) {
                    // Negated keys give descending order, e.g. timestamps 200 and 100 compare as
                    // -200 against -100, so 200 comes first.
                    return Long.compare(-a.getTimestamp(), -b.getTimestamp());
                }

                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public int compare(Object a, Object b) {
                    return compareItems((LinkItemModel) a, (LinkItemModel) b);
                }
            });
        }

        // The adapter is recreated rather than notified, so the ListView shows the new order and
        // positions line up with bookings.
        adapter = new BookingUserListAdapter(MyBookingUserListActivity.this, bookings);
        listView.setAdapter(adapter);
    }

    /**
     * Replaces bookings with a new list; an empty response list gives an empty bookings list. The
     * field mapping is: bid to bidId, uname to nickname, cert to skillName, work to
     * workYearsText, workV to workYears, bdate to timestamp.
     */
    private void parseBookings(List<Map> listMap) {
        LinkItemModel linkItemModel;
        // The casts below require each value to be a String, except workV, which must be an
        // Integer, and bdate, which must be a Long; any other type throws ClassCastException.
        bookings = new ArrayList<LinkItemModel>();
        for (int i = 0; i < listMap.size(); i++) {
            Map map = listMap.get(i);
            linkItemModel = new LinkItemModel();
            linkItemModel.setBidId((String) map.get("bid"));
            linkItemModel.setNickname((String) map.get("uname"));
            linkItemModel.setSkillName((String) map.get("cert"));
            // The url value becomes avatarUrl.
            linkItemModel.setAvatarUrl((String) map.get("url"));
            linkItemModel.setWorkYearsText((String) map.get("work"));
            linkItemModel.setWorkYears((Integer) map.get("workV"));
            linkItemModel.setTimestamp((Long) map.get("bdate"));
            bookings.add(linkItemModel);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Colours are set by child index, so the year button must be child 0 and the time button
        // child 1. The checked one turns white and the other black before the list is re-sorted.
        switch (checkedId) {
            case R.id.my_booking_user_list_year:
                ((RadioButton) group.getChildAt(0)).setTextColor(Color.WHITE);
                ((RadioButton) group.getChildAt(1)).setTextColor(Color.BLACK);
                sortBookings(0);
                break;
            case R.id.my_booking_user_list_time:
                ((RadioButton) group.getChildAt(1)).setTextColor(Color.WHITE);
                ((RadioButton) group.getChildAt(0)).setTextColor(Color.BLACK);
                sortBookings(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into bookings because the adapter was built from this same list
        // in its current order.
        LinkItemModel linkItem = bookings.get(position);
        Intent intent = new Intent(MyBookingUserListActivity.this,
                MyBookingUserActivity.class);
        // The item's bidId holds the bid, which is handed on through the shared
        // Applications.itemBookingId field rather than the intent.
        Applications.itemBookingId = linkItem.getBidId();
        // The extra is passed under the key "flag" with the value "flg".
        intent.putExtra("flag","flg");
        startActivity(intent);
        // Slides the new screen in from the left.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_booking_user_list_back:
                finish();
                // Called after finish so the closing screen uses the right-hand slide animation.
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the same uid and bbid form as the list task but to the detail endpoint, without a
     * loading dialog. On success it sets the title and appends one row per entry.
     */
    class LoadDetailTask extends AsyncTask<String, Void, Map> {

        protected Map doInBackground(String... args) {
            String getDetailUrl = Applications
                    .buildUrl(getString(R.string.my_booking_detail_view_data));
            Map<String, Object> params = new HashMap<String, Object>();
            Applications.instance.addCommonParams(params);
            params.put("uid", Applications.preferenceStore.get("uid"));
            params.put("bbid", Applications.bookingId);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            // A RestClientException leaves this null, and onPostExecute then shows the network
            // message.
            Map responseEntity = null;
            try {
                responseEntity = restTemplate.postForObject(getDetailUrl,
                        params, Map.class);
            } catch (RestClientException ex) {
            }
            return responseEntity;
        }

        protected void onPostExecute(Map result) {
            if (result != null) {
                // As with the list task, return_code must be present, and only the string SUCCESS
                // is treated as success.
                String returnCode = result.get("return_code").toString();
                if (returnCode.equals("SUCCESS")) {
                    // The reply nests its content: result.data is a map holding the title and its
                    // own "data" list of name/value maps.
                    Map<String, Object> map = (Map) result.get("data");
                    titleText.setText((String) map.get("title"));
                    List<Map> list = (List<Map>) map.get("data");
                    addDetailRows(list);

                    String files = (String) result.get("files");
                    if (files != null && files.equals("OK")) {
                    }
                } else {
                    Toast.makeText(MyBookingUserListActivity.this,
                            (String) result.get("err_code_desc"), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(MyBookingUserListActivity.this,
                        getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An empty list adds nothing. Rows are only appended, never cleared, so each call adds to
     * whatever detailLayout already holds.
     */
    private void addDetailRows(List<Map> list) {
        if (list.size() > 0) {
            // Zero width with weight 1 gives the name and value columns equal halves of each row.
            // The margins are 5dp left and right and 15dp below, converted to pixels. One params
            // object is shared by every TextView.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(ImageUtils.dipToPx(MyBookingUserListActivity.this, 5), 0,
                    ImageUtils.dipToPx(MyBookingUserListActivity.this, 5),
                    ImageUtils.dipToPx(MyBookingUserListActivity.this, 15));
            for (int i = 0; i < list.size(); i++) {
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView nameText = new TextView(this);
                nameText.setLayoutParams(params);
                // setTextSize without a unit is in scaled pixels, so 13 follows the user's font
                // scale.
                nameText.setTextSize(13);
                nameText.setTextColor(getResources().getColor(R.color.schedul_backgroun_3));
                nameText.setText((String) list.get(i).get("name"));
                TextView valueText = new TextView(this);
                valueText.setLayoutParams(params);
                valueText.setTextSize(13);
                valueText.setTextColor(getResources().getColor(R.color.black));
                valueText.setText((String) list.get(i).get("value"));
                rowLayout.addView(nameText);
                rowLayout.addView(valueText);
                detailLayout.addView(rowLayout);
            }
        }
    }
}
