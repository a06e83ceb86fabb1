/*
 * Shows the bookings for one city of a journey: a header with one restaurant and one shop, plus a
 * list of booking items below it. onCreate reads the city, country and journey extras, builds the
 * header, attaches an empty adapter and starts BookingDataTask. That task posts to the server on a
 * worker thread, then on the UI thread fills the header, loads the two images with Picasso and
 * swaps in a new adapter. Tapping a header image runs ItemDetailTask, which fetches one item and
 * opens its detail screen, and the "more" icons open a search screen. The "cat" entry in
 * Applications.preferenceStore is shared state: onClick writes it, and toListModel and
 * handleItemDetail read it back to pick fields and branches.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ScheduleBookingListAdapter;
import com.calnedor.services.activity.europ.EuropListItemActivity;
import com.calnedor.services.activity.europ.EuropSearchResultActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.model.ScheduleBookingListModel;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyScheduleBookingListActivity extends Activity implements View.OnClickListener{

    private ListView bookingList;
    /**
     * Comes from the "jid" extra and is passed unchanged to both adapters and to every model built
     * by toListModel.
     */
    private String journeyId;
    private String cityId;
    private String cityName;
    /**
     * Boxed so that null can mean "not loaded yet". It is set only from the "rest" map of a
     * successful booking response.
     */
    private Integer restId;
    private String restImageUrl;
    private Integer shopId;
    private String shopImageUrl;
    /**
     * Replaced with a fresh list on each parse, never appended to, so a second successful load
     * does not duplicate rows.
     */
    private List<ScheduleBookingListModel> bookingItems;
    /**
     * Starts as an empty adapter in onCreate and is replaced, not updated, once booking data
     * arrives.
     */
    private ScheduleBookingListAdapter adapter;
    private TextView cityView;
    private ImageView restImage;
    private TextView restTitle;
    private ImageView shopImage;
    private TextView shopTitle;
    private String journeyDate;
    /**
     * Starts from the "country_id" extra but is overwritten by the server's "areaid" on success,
     * before the new adapter is built with it.
     */
    private String countryId;
    private String countryName;
    /**
     * Turns the "data" map of an item-detail response into the model sent to the detail screen.
     * The "cat" store value must be present as an Integer for the int cast to unbox. With 200 the
     * category fields are copied, with 100 "t1" and "t2" are copied, and with any other value both
     * pairs stay unset.
     */
    private EuropMainListModel toListModel(Map map){
        EuropMainListModel model = new EuropMainListModel();
        int cat = (int)Applications.preferenceStore.get("cat");
        model.setId((Integer)map.get("id"));
        model.setLocation((String)map.get("area"));
        model.setName((String)map.get("name"));
        model.setEnglishName((String)map.get("nameEn"));
        model.setIntro((String)map.get("intro"));
        model.setImageUrl((String)map.get("url"));
        model.setDetailImageUrl((String)map.get("hurl"));
        model.setPhone((String)map.get("phone"));
        model.setAddress((String)map.get("addr"));
        model.setJourneyId(journeyId);
        model.setJourneyDate(journeyDate);
        if(cat == 200){
            model.setCategory((String)map.get("cat"));
            model.setCategoryImageUrl((String)map.get("catUrl"));
        }
        if(cat == 100){
            model.setT1((String)map.get("t1"));
            model.setT2((String)map.get("t2"));
        }
        return model;
    }

    /**
     * Expects a non-null list whose entries each carry an Integer "id". Each entry maps to one row
     * model holding id, name and image URL, in server order.
     */
    private void parseBookingItems(List<Map> list){
        bookingItems = new ArrayList<>();
        for(int i = 0; i < list.size(); i ++){
            Map item = list.get(i);
            ScheduleBookingListModel bookingListModel = new ScheduleBookingListModel();
            bookingListModel.setBookingId(((Integer)item.get("id")).intValue());
            bookingListModel.setName((String)item.get("name"));
            bookingListModel.setImageUrl((String)item.get("image"));
            bookingItems.add(bookingListModel);
        }
    }

    /**
     * Sets Applications.viewClicked on every tap before dispatching. The three "more" icons share
     * the same flow and differ only in the "cat" value they store: 200 for the restaurant icon,
     * 100 for the shop icon and 400 for the museum icon. Each one then opens the search screen
     * with searchType 2, the city id and name, and "isbooking" true.
     */
    @Override
    public void onClick(View v) {
        Applications.viewClicked = true;
        switch (v.getId()){
            case R.id.my_schedule_booking_back:
                // Uses the right-slide animation pair to close, while forward navigation below
                // uses the left-slide pair.
                this.finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            break;
            case R.id.booking_rest_more_img:
                Applications.searchType = 2;
                Applications.preferenceStore.put("cat", 200);
                Intent intentToRest = new Intent(this, EuropSearchResultActivity.class);
                intentToRest.putExtra("cid", cityId);
                intentToRest.putExtra("cname", cityName);
                intentToRest.putExtra("isbooking", true);
                startActivity(intentToRest);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            break;
            case R.id.booking_shop_more_img:
                Applications.searchType = 2;
                Applications.preferenceStore.put("cat", 100);
                Intent intentToShop = new Intent(this, EuropSearchResultActivity.class);
                intentToShop.putExtra("cid", cityId);
                intentToShop.putExtra("cname", cityName);
                intentToShop.putExtra("isbooking", true);
                startActivity(intentToShop);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            break;
            case R.id.booking_museum_more_img:
                Applications.searchType = 2;
                Applications.preferenceStore.put("cat", 400);
                Intent intentToMuseum = new Intent(this, EuropSearchResultActivity.class);
                intentToMuseum.putExtra("cid", cityId);
                intentToMuseum.putExtra("cname", cityName);
                intentToMuseum.putExtra("isbooking", true);
                startActivity(intentToMuseum);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            break;
            case R.id.booking_shop_image:
                // "cat" is stored even when the id is still null, so a later detail response is
                // handled by the value of the most recent tap.
                Applications.preferenceStore.put("cat", 100);
                // shopId and restId stay null until BookingDataTask succeeds. A tap before then
                // sends no request.
                if(shopId == null) break;
                // The array carries the item id at index 0 and the category at index 1, the order
                // ItemDetailTask reads them in.
                new ItemDetailTask().execute(new Integer[]{shopId, 100});
            break;
            case R.id.booking_rest_image:
                Applications.preferenceStore.put("cat", 200);
                if(restId == null) break;
                new ItemDetailTask().execute(new Integer[]{restId, 200});
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the shared application object so it can be tracked
        // alongside the app's other screens.
        Applications.instance.addActivity(this);
        // Android requires requestWindowFeature before setContentView, so these two calls must
        // stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_booking_list);

        LinearLayout myScheduleBookingTitleLayout = (LinearLayout)findViewById(R.id.my_schedule_booking_title_layout);
        Applications.instance.setupTitleLayout(myScheduleBookingTitleLayout);
        cityId = getIntent().getStringExtra("cid");
        cityName = getIntent().getStringExtra("cname");
        countryId = getIntent().getStringExtra("country_id");
        countryName = getIntent().getStringExtra("country_name");
        journeyId = getIntent().getStringExtra("jid");
        journeyDate = getIntent().getStringExtra("jdate");
        // When offline, only a toast is shown. The list, header views and adapter stay null and no
        // task starts, but the back button below is still wired up.
        if(!Applications.isNetworkAvailable(this)){
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }else {
            bookingList = (ListView) findViewById(R.id.my_schedule_booking_list);
            // Inflated against the list for layout parameters but not attached, because
            // addHeaderView adds it to the list.
            View view = getLayoutInflater().inflate(R.layout.schedule_booking_header,bookingList,false);
            cityView = (TextView)view.findViewById(R.id.schedule_booking_header_city);
            restImage = (ImageView) view.findViewById(R.id.booking_rest_image);
            restImage.setOnClickListener(this);
            restTitle = (TextView)view.findViewById(R.id.booking_rest_title);
            shopImage = (ImageView)view.findViewById(R.id.booking_shop_image);
            shopImage.setOnClickListener(this);
            shopTitle = (TextView)view.findViewById(R.id.booking_shop_title);
            ImageView restMoreImg = (ImageView)view.findViewById(R.id.booking_rest_more_img); //预约餐厅的更多
            restMoreImg.setOnClickListener(this);
            ImageView shopMoreImg = (ImageView)view.findViewById(R.id.booking_shop_more_img); //预约店铺的更多
            shopMoreImg.setOnClickListener(this);
            ImageView museumMoreImg = (ImageView)view.findViewById(R.id.booking_museum_more_img); //预约博物馆的更多
            museumMoreImg.setOnClickListener(this);
            // On older Android versions a header must be added before setAdapter, so this call
            // precedes the adapter setup.
            bookingList.addHeaderView(view);
            // An empty adapter lets the header show while the request runs, and it receives the
            // same journey, city and country values as the later one.
            adapter = new ScheduleBookingListAdapter(this,new ArrayList<ScheduleBookingListModel>(),journeyId,cityId,cityName,journeyDate,countryId,countryName);
            bookingList.setAdapter(adapter);
            // The empty array is never read, since doInBackground takes all its inputs from the
            // activity's fields.
            new BookingDataTask().execute(new Integer[0]);
        }
        ImageView back = (ImageView)findViewById(R.id.my_schedule_booking_back);
        back.setOnClickListener(this);
    }

    /**
     * Raw AsyncTask. onPreExecute shows a loading dialog on the UI thread, doInBackground posts
     * the request, and onPostExecute passes the result to handleBookingData, which closes the
     * dialog.
     */
    class BookingDataTask extends AsyncTask{
        LoadingDialog loadingDialog;
        @Override
        protected Object doInBackground(Object[] params) {
            // The endpoint comes from a string resource with no path arguments. The body holds the
            // common params, the stored "uid" and the city id.
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_booking_data), new String[0]);
            Map reqParams = new HashMap();
            Applications.instance.addCommonParams(reqParams);
            reqParams.put("uid", Applications.preferenceStore.get("uid"));
            reqParams.put("cid", cityId);
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(requestFactory);
            // The Jackson converter lets the JSON response be read into a plain Map. The form
            // converter is appended after any defaults.
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map resultMap = null;
            // Only RestClientException is caught. It yields null, which closes the dialog and
            // shows an error message. Other runtime errors still propagate.
            try {
                resultMap = template.postForObject(url, reqParams, Map.class);
            }catch (RestClientException e){

            }
            return resultMap;
        }

        @Override
        protected void onPostExecute(Object o) {
            handleBookingData((Map)o);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(MyScheduleBookingListActivity.this);
            loadingDialog.show();
        }

        /**
         * The dialog is dismissed first, so it closes on success, on a server error and on a
         * failed request. A non-null response must contain "return_code". On success it must also
         * contain "rest" and "shop" maps, which are read without checks.
         */
        private void handleBookingData(Map map){
            loadingDialog.dismiss();
            if (map != null) {
                String returnCode = map.get("return_code").toString();
                if (returnCode.equals("SUCCESS")) {
                    // Read here but parsed last, after the header has been filled.
                    List<Map> bookList = (List<Map>)map.get("ss");
                    countryId = (String)map.get("areaid");
                    countryName = (String)map.get("areaN");
                    // The server's city name replaces the intent's value, while cityId keeps the
                    // intent's value for later searches and the adapter.
                    cityName = (String)map.get("city");
                    cityView.setText(cityName);
                    Map restMap = (Map)map.get("rest");
                    String restTitleStr = (String)restMap.get("name");
                    restTitle.setText(restTitleStr);
                    restId = (Integer)restMap.get("id");
                    restImageUrl = (String)restMap.get("image");
                    Map shopMap = (Map) map.get("shop");
                    String shopTitleStr = (String)shopMap.get("name");
                    shopTitle.setText(shopTitleStr);
                    shopId = (Integer)shopMap.get("id");
                    shopImageUrl = (String)shopMap.get("image");
                    // A null, empty or "--" URL loads the bundled default image directly. For
                    // example, restImageUrl "--" shows default_m without any request. A real URL
                    // that fails to load also falls back to default_m through error().
                    if(restImageUrl != null && !restImageUrl.isEmpty() && !restImageUrl.equals("--")){
                        Picasso.with(MyScheduleBookingListActivity.this).load(restImageUrl).error(R.mipmap.default_m).into(restImage);
                    }else {
                        Picasso.with(MyScheduleBookingListActivity.this).load(R.mipmap.default_m).into(restImage);
                    }
                    if(shopImageUrl != null && !shopImageUrl.isEmpty() && !shopImageUrl.equals("--")){
                        Picasso.with(MyScheduleBookingListActivity.this).load(shopImageUrl).error(R.mipmap.default_m).into(shopImage);
                    }else {
                        Picasso.with(MyScheduleBookingListActivity.this).load(R.mipmap.default_m).into(shopImage);
                    }
                    parseBookingItems(bookList);
                    // A new adapter is built rather than the first one updated, so it picks up the
                    // country and city values just taken from the response.
                    adapter = new ScheduleBookingListAdapter(MyScheduleBookingListActivity.this,bookingItems,journeyId,cityId,cityName,journeyDate,countryId,countryName);
                    bookingList.setAdapter(adapter);
                } else {
                    // A response that is not "SUCCESS" shows the server's own "err_code_desc"
                    // text.
                    Toast.makeText(MyScheduleBookingListActivity.this, (String) map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(MyScheduleBookingListActivity.this, getString(R.string.error_data), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches one restaurant or shop by id and category. For a shop tap with shopId 17, it sends
     * "sid" as the string "17" and "cat" as the Integer 100.
     */
    class ItemDetailTask extends AsyncTask{

        LoadingDialog loadingDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            String url = Applications.buildUrl(getString(R.string.url_myschedule_get_item_detail_data), new String[0]);
            Map reqParams = new HashMap();
            Applications.instance.addCommonParams(reqParams);
            reqParams.put("uid", Applications.preferenceStore.get("uid"));
            reqParams.put("sid", String.valueOf(((Integer) params[0])));
            reqParams.put("cat", params[1]);
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(requestFactory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map result = null;
            try {
                result = template.postForObject(url, reqParams, Map.class);
            }catch (RestClientException e){

            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {

            // The result is null when the request threw a RestClientException, which
            // handleItemDetail reports as a data error.
            handleItemDetail((Map)o);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(MyScheduleBookingListActivity.this);
            loadingDialog.show();
        }

        /**
         * Closes the dialog on every path. On success it needs a "data" map. It re-reads "cat"
         * from the store rather than from the task's params, so the value written by the latest
         * tap decides the branch.
         */
        protected void handleItemDetail(Map map){
            loadingDialog.dismiss();
            if(map != null){
                String returnCode = map.get("return_code").toString();
                if(returnCode.equals("SUCCESS")){
                    Map result = (Map)map.get("data");
                    if(result != null){
                        EuropMainListModel model = toListModel(result);
                        int cat = (int)Applications.preferenceStore.get("cat");
                        if(cat == 200){
                            // This branch writes back the value it just read, so the store does
                            // not change. Both branches open the same detail screen.
                            Applications.preferenceStore.put("cat", 200);
                            Intent intent = new Intent(MyScheduleBookingListActivity.this, EuropListItemActivity.class);
                            // putExtra takes the model only as a Serializable or Parcelable, so
                            // EuropMainListModel has to stay one of those.
                            intent.putExtra("model",model);
                            startActivity(intent);
                        }else if(cat == 100){
                            Intent intent = new Intent(MyScheduleBookingListActivity.this, EuropListItemActivity.class);
                            intent.putExtra("model",model);
                            startActivity(intent);
                        }
                    }else {
                        // A "SUCCESS" reply with no "data" map is shown the same way as a failed
                        // request.
                        Toast.makeText(MyScheduleBookingListActivity.this, getString(R.string.error_data), Toast.LENGTH_SHORT).show();
                    }

                }else {
                    Toast.makeText(MyScheduleBookingListActivity.this, (String)map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(MyScheduleBookingListActivity.this, getString(R.string.error_data), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
