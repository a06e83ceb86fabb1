/*
 * Shows one journey, chosen by the "jid" extra, as a screen with a wheel of eight round buttons
 * and, below it, a timeline of day headers, city labels and cards that the code builds at run
 * time. onCreate loads resource arrays, draws the wheel and starts ResultDataTask; when the reply
 * arrives, it sets title, subtitle and bookingCount, redraws the wheel, turns "data" into mDetails
 * with parseDetails, and buildItemLayout lays out the timeline. While building, buildItemLayout
 * records estimated pixel ranges per day in itemOffsets, and findItemLayout collects the day
 * header views; the scroll callback reads both to show the current day in a fixed top bar and to
 * stretch the center line. Wheel taps and card taps either open other screens or start an
 * AsyncTask that posts to the server and shows a dialog or toast from the reply. Each network task
 * posts a map with RestTemplate, and a RestClientException becomes a null result.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.activity.myBooking.MyBookingMuseumActivity;
import com.calnedor.services.activity.myBooking.MyBookingShopActivity;
import com.calnedor.services.activity.myBooking.MyBookingStatusActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ItemGroupModel;
import com.calnedor.services.model.OrderDetail;
import com.calnedor.services.model.ProfileModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.LocationTracker;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.ScheduleBookingDialog;
import com.calnedor.services.utils.dialog.ScheduleCategoryWebDialog;
import com.calnedor.services.utils.dialog.ScheduleHotelInfoDialog;
import com.calnedor.services.utils.dialog.ScheduleTextDialog;
import com.calnedor.services.utils.dialog.WeatherDialog;
import com.calnedor.services.utils.scrollView.ObservableScrollView;
import com.calnedor.services.utils.scrollView.ScrollState;
import com.calnedor.services.utils.scrollView.ScrollViewCallbacks;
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

/**
 * 我的行程。
 */
public class MyScheduleActivity extends Activity implements OnClickListener, OnScrollChangedListener {

    /**
     * Scroll container whose callbacks, set in onCreate, drive the top bar and the center line;
     * onScrollChanged() also reads its scroll position for logging.
     */
    private ObservableScrollView scrollView;
    /**
     * topTxtLayout is the fixed bar shown while the scroll position lies inside a day's range;
     * centerCoor is the vertical center line whose height the scroll callback recomputes on every
     * scroll.
     */
    private LinearLayout topTxtLayout, centerCoor;
    /**
     * circleTitle shows the server's "title"; topTitleTxt and topDateTxt copy the text of the day
     * header that the scroll position currently falls in.
     */
    private TextView circleTitle, topTitleTxt, topDateTxt;
    /**
     * Day title views, one per day in day order, filled by findItemLayout; index i belongs to the
     * range between itemOffsets i and i + 1.
     */
    private List<TextView> titleViews;
    private List<TextView> subtitleViews;
    private LocationTracker mLocationTracker;
    /**
     * Resource ids read by loadImageArray from typed arrays; creatWheel reads indices 0 to 7 of
     * both topTxtIds and topImgIds, so each array needs at least eight entries.
     */
    private int[] topImgIds;
    private int[] topTxtIds;
    private int[] itemImgIds;
    /**
     * Pixel size of the display, read once in onCreate; screenHeight sizes the center line and
     * screenWidth is the starting value of itemOffsets.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Counts every flight, booking and hotel card across all days and is never reset, so the
     * left/right side of each card alternates over the whole list and not per day.
     */
    private int itemCounter;
    private LinearLayout itemLayout;
    /**
     * Estimated pixel offsets, filled in buildItemLayout and read by the scroll callback.
     */
    private List<Integer> itemOffsets;// 行程项目距离顶部的高度
    /**
     * One OrderDetail per element of the reply's "data" list, in server order; day index i here is
     * also the index into titleViews, subtitleViews and the schedule_titles array.
     */
    private List<OrderDetail> mDetails;
    /**
     * jid comes from the starting intent and is sent with most requests; jdate is only set from
     * the booking city reply before it is passed to ScheduleBookingDialog.
     */
    private String jid, jdate;
    /**
     * Set from "title" and "title1" of the result reply; subtitle is shown as the grey hint under
     * every card, so it must be set before buildItemLayout runs.
     */
    private String title, subtitle;
    /**
     * Reset to true at the start of each day. isHotel gates the flight card and isAir the hotel
     * card; each is cleared once its card is added, so a day gets at most one of each.
     */
    private boolean isHotel, isAir;
    /**
     * Value of the "noti" extra, 0 when absent; when above zero, the wheel badge shows and leaving
     * the screen opens MainActivity if Applications.mainActivityRunning is false.
     */
    private int notiFlag;
    /**
     * Parsed from the reply's "count"; wheel item 7 only starts BookingCityTask when this is above
     * zero, and the badge on that item also shows for a positive count.
     */
    private int bookingCount = 0;

    /****************************************
     * 收集行程头部View
     ****************************************/
    private void findItemLayout() {
        // New lists on every call, so a second build does not append to the day headers of an
        // earlier one.
        subtitleViews = new ArrayList<TextView>();
        titleViews = new ArrayList<TextView>();
        // Walks only direct children of itemLayout; cards live inside row layouts, so their inner
        // ids are never seen here.
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            // Only the day headers from buildItemLayout have ids above 1000. The lists therefore
            // fill in day order, and index i matches mDetails and the itemOffsets range of day i.
            if (itemLayout.getChildAt(i).getId() > 1000) {
                LinearLayout linearLayout = (LinearLayout) itemLayout.getChildAt(i);
                // Child 0 is the title and child 1 the date line, the order buildItemLayout adds
                // them in.
                titleViews.add((TextView) linearLayout.getChildAt(0));
                subtitleViews.add((TextView) linearLayout.getChildAt(1));
            }
        }
    }

    /****************************************
     * 行程item大图样式
     ****************************************/
    private void setWaitImage(ImageView imageView) {
        // Banner image spans the card width at a fixed height of dipToPx(90); FIT_XY stretches the
        // picture to that box without keeping its aspect ratio.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageUtils.dipToPx(this, 90)));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /****************************************
     * 行程item图标大小
     ****************************************/
    private void setIconImage(ImageView imageView) {
        // Square icon used by flight, hotel and booking cards alike.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 40), ImageUtils.dipToPx(this, 40)));
    }

    /**
     * Small marker between a card and the center line. flag is true for even itemCounter, where
     * the marker is added before the card, so its margin goes on the right, toward the card; false
     * puts it after the card with the margin on the left. Either way the gap between marker and
     * card is dipToPx(5).
     */
    private void setImageParms(ImageView imageView, boolean flag) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 15), ImageUtils.dipToPx(
                this, 15));
        if (flag) {
            layoutParams.setMargins(0, 0, ImageUtils.dipToPx(this, 5), 0);
        } else {
            layoutParams.setMargins(ImageUtils.dipToPx(this, 5), 0, 0, 0);
        }
        layoutParams.gravity = Gravity.CENTER;

        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundResource(R.mipmap.icon_booking);

    }

    /**
     * Style for the date line under each day title: centered, no margins, white text at 12.
     */
    private void setImageTitle(TextView textView) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, 0, 0, 0);

        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(12);
    }

    /**
     * Day title text comes from the schedule_titles string array by day index, so that array needs
     * at least as many entries as mDetails has days or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setItemTitle(TextView textView, int index) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, ImageUtils.dipToPx(this, 5), 0, 0);

        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setText(getResources().getStringArray(R.array.schedule_titles)[index]);
    }

    /**
     * Turns the raw "data" list into a tree: one OrderDetail per day, one ItemGroupModel per entry
     * of "cities", one ProfileModel per entry of "booking". Values are cast straight from the map,
     * so a key holding a different JSON type throws ClassCastException, and "--" markers are kept
     * as they are for buildItemLayout to test.
     */
    private void parseDetails(List<Map> list) {
        mDetails = new ArrayList<OrderDetail>();
        for (int i = 0; i < list.size(); i++) {
            OrderDetail orderDetail = new OrderDetail();
            List<ItemGroupModel> itemGroupModels = new ArrayList<ItemGroupModel>();
            Map map = list.get(i);
            orderDetail.setHotelId((String) map.get("hid"));
            orderDetail.setFlightIcon((String) map.get("aicon"));
            orderDetail.setFlight((String) map.get("air"));
            orderDetail.setFlightId((String) map.get("airid"));
            String date = (String) map.get("date");
            // lastIndexOf(10) looks for the character with code 10, the line feed; the weekday is
            // the tail of "date" from that character on, line feed included. "date" must contain
            // one, since lastIndexOf gives -1 otherwise and substring(-1) throws.
            orderDetail.setWeekday(date.substring(date.lastIndexOf(10)));
            orderDetail.setHotelIcon((String) map.get("hicon"));
            orderDetail.setHotel((String) map.get("hotel"));
            orderDetail.setJourneyDate((String) map.get("jdate"));
            // Without "cities", setItems is never called on this OrderDetail, yet buildItemLayout
            // reads getItems() for every day.
            if (map.get("cities") != null) {
                List<Map> cityList = (List<Map>) map.get("cities");
                for (int j = 0; j < cityList.size(); j++) {
                    Map cityMap = cityList.get(j);
                    ItemGroupModel itemGroupModel = new ItemGroupModel();
                    itemGroupModel.setCityName((String) cityMap.get("city"));
                    itemGroupModel.setCityId((String) cityMap.get("cityId"));
                    // Without "booking", this group gets no items list, yet buildItemLayout walks
                    // getItems() for every city.
                    if (cityMap.get("booking") != null) {
                        List<Map> orders = (List<Map>) cityMap.get("booking");
                        List<ProfileModel> profileModels = new ArrayList<ProfileModel>();
                        for (int k = 0; k < orders.size(); k++) {
                            Map orderMap = orders.get(k);
                            ProfileModel task = new ProfileModel();
                            task.setBookingId((String) orderMap.get("bbid"));
                            // "bcat" must arrive as a JSON integer so the parsed value is an
                            // Integer; the click handlers in buildItemLayout switch on it.
                            task.setBookingCategory((Integer) orderMap.get("bcat"));
                            task.setIconUrl((String) orderMap.get("curl"));
                            task.setBannerUrl((String) orderMap.get("hurl"));
                            task.setTitle((String) orderMap.get("title"));
                            profileModels.add(task);
                        }
                        itemGroupModel.setItems(profileModels);
                    }
                    itemGroupModels.add(itemGroupModel);
                }
                orderDetail.setItems(itemGroupModels);
            }
            mDetails.add(orderDetail);
        }
    }

    /**
     * Style for a city label: bold white centered text on the btn_register background, padded so
     * the background reads as a pill.
     */
    private void setTitle(TextView textView) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, ImageUtils.dipToPx(this, 5), 0, ImageUtils.dipToPx(this, 5));
        textView.setPadding(ImageUtils.dipToPx(this, 10), ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 10),
                ImageUtils.dipToPx(this, 5));
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundResource(R.drawable.btn_register);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);
    }

    /****************************************
     * 生成中间行程列表
     ****************************************/
    private void buildItemLayout() {
        // This assigns the field. The card blocks below declare a local itemLayout that hides it,
        // so inside those blocks this.itemLayout is the timeline and itemLayout is the card row.
        itemLayout = (LinearLayout) findViewById(R.id.schedule_item_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // One params object is shared by every day header and city label, giving each a margin of
        // dipToPx(20) above and below.
        layoutParams.setMargins(0, ImageUtils.dipToPx(this, 20), 0, ImageUtils.dipToPx(this, 20));
        // offTop is an estimate, not a measurement: each part adds a fixed amount when added. n
        // days give n + 1 entries in itemOffsets. With screenWidth 1080 and dipToPx scaling by 3,
        // a day with one city, a flight, one compact booking and a hotel adds 120 + 390 + 150 +
        // 240 + 390, so itemOffsets becomes [1080, 2370].
        int offTop = screenWidth;
        itemOffsets.add(offTop);
        for (int i = 0; i < mDetails.size(); i++) {
            LinearLayout itemAll = new LinearLayout(this);
            itemAll.setOrientation(LinearLayout.VERTICAL);

            // 头部行程描述
            TextView itemTitle = new TextView(this);
            setItemTitle(itemTitle, i);
            itemAll.addView(itemTitle);

            TextView itemSubtitle = new TextView(this);
            setImageTitle(itemSubtitle);
            itemSubtitle.setId(i);
            itemSubtitle.setText(mDetails.get(i).getWeekday());
            itemAll.addView(itemSubtitle);

            itemAll.setId(i + 1001);
            itemAll.setPadding(ImageUtils.dipToPx(this, 10), ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 10),
                    ImageUtils.dipToPx(this, 5));
            itemAll.setBackgroundResource(R.drawable.btn_blue_nomal);

            // The header goes in before the day's cities and cards, so the timeline reads header,
            // then per city its label and cards, in data order.
            itemLayout.addView(itemAll, layoutParams);

            isHotel = true;
            isAir = true;
            // Height estimate for the day header.
            offTop += ImageUtils.dipToPx(this, 40);
            for (int j = 0; j < mDetails.get(i).getItems().size(); j++) {
                final ItemGroupModel model = mDetails.get(i).getItems().get(j);
                // Inflated with no parent, so the layout's own root parameters are not applied;
                // setTitle and the params passed to addView supply the size and margins.
                TextView cityTextView = (TextView) getLayoutInflater().inflate(R.layout.schedule_item_city, null);
                setTitle(cityTextView);
                cityTextView.setText(model.getCityName());
                // Id is the city's index within its day, so ids repeat across days; findItemLayout
                // tells headers apart by the ids above 1000 instead.
                cityTextView.setId(j);

                // Copied into a final local so the anonymous listener can capture the day index.
                final int index = i;
                cityTextView.setOnClickListener(new OnClickListener() {// 城市点击事件

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyScheduleActivity.this, MyScheduleBookingListActivity.class);
                        intent.putExtra("jid", jid);
                        // CityId holds "cityId"; CityName holds the city name shown on the
                        // label.
                        intent.putExtra("cid", model.getCityId());
                        // journeyDate holds the day's "jdate".
                        intent.putExtra("jdate", mDetails.get(index).getJourneyDate());
                        startActivity(intent);

                    }
                });
                itemLayout.addView(cityTextView, layoutParams);
                // 航班描述
                if (!mDetails.get(i).getFlight().equals("--") && isHotel) {

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    // 外面最大布局
                    LinearLayout itemLayout = new LinearLayout(this);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setLayoutParams(params);

                    LinearLayout itemLayout1 = new LinearLayout(this);
                    itemLayout1.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout1.setLayoutParams(params);

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 160), LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.CENTER;
                    // 里面布局
                    LinearLayout detailLayoutAll = new LinearLayout(this);
                    detailLayoutAll.setOrientation(LinearLayout.VERTICAL);
                    detailLayoutAll.setLayoutParams(params1);

                    LinearLayout detailLayout = new LinearLayout(this);
                    detailLayout.setOrientation(LinearLayout.HORIZONTAL);
                    detailLayout.setLayoutParams(params1);
                    detailLayout.setPadding(ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5),
                            ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5));
                    // Side choice: the first card overall gets itemCounter 1, odd, so it uses the
                    // left border image and a right margin of dipToPx(82), which pushes it left of
                    // the center line; card 2 is even and goes right, and so on.
                    itemCounter++;
                    if (itemCounter % 2 == 0) {
                        detailLayout.setBackgroundResource(R.mipmap.schedule_item_border_right);
                        // params is shared by both rows, so the margin is changed first and
                        // setLayoutParams called again so each row picks up the new margins.
                        params.setMargins(ImageUtils.dipToPx(this, 82), ImageUtils.dipToPx(this, 5), 0,
                                ImageUtils.dipToPx(this, 5));
                        itemLayout.setLayoutParams(params);
                        itemLayout1.setLayoutParams(params);
                    } else {
                        detailLayout.setBackgroundResource(R.mipmap.schedule_item_border_left);
                        params.setMargins(0, ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 82),
                                ImageUtils.dipToPx(this, 5));
                        itemLayout.setLayoutParams(params);
                        itemLayout1.setLayoutParams(params);
                    }
                    ImageView detailImage = new ImageView(this);
                    detailImage.setId(i);
                    setIconImage(detailImage);
                    // Picasso loads the flight icon into the view without blocking the layout
                    // pass.
                    Picasso.with(this).load(mDetails.get(i).getFlightIcon()).into(detailImage);
                    detailLayout.addView(detailImage);

                    LinearLayout.LayoutParams detailTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    detailTitle.setMargins(ImageUtils.dipToPx(this, 7), 0, ImageUtils.dipToPx(this, 7), 0);
                    LinearLayout infoLayout = new LinearLayout(this);
                    infoLayout.setLayoutParams(detailTitle);
                    infoLayout.setOrientation(LinearLayout.VERTICAL);

                    TextView detailText = new TextView(this);
                    detailText.setText(mDetails.get(i).getFlight());
                    detailText.setId(i);
                    setDetailText(detailText);
                    infoLayout.addView(detailText);
                    TextView detailHint = new TextView(this);
                    // Every card shows the same hint, the reply's "title1".
                    detailHint.setText(subtitle);
                    setDetailHint(detailHint);
                    infoLayout.addView(detailHint);
                    detailLayout.setId(i);
                    detailLayout.addView(infoLayout);

                    final int index1 = i;
                    detailLayout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // flightId holds "airid", sent to the server as "aid".
                            new AirDataTask().execute(mDetails.get(index1).getFlightId());
                        }
                    });

                    ImageView itemDetail = new ImageView(this);
                    itemDetail.setId(itemCounter);
                    // Marker placement follows the same parity as the card background.
                    setImageParms(itemDetail, itemCounter % 2 == 0 ? true : false);

                    // Even: marker first, then card, so on the right side the marker sits between
                    // center line and card. Odd: card first, then marker, mirroring it on the
                    // left.
                    if (itemCounter % 2 == 0) {
                        itemLayout1.addView(itemDetail);
                        itemLayout1.addView(detailLayout);
                    } else {
                        itemLayout1.addView(detailLayout);
                        itemLayout1.addView(itemDetail);
                    }
                    this.itemLayout.addView(itemLayout1);

                    isHotel = false;
                    // Height estimate for a flight card.
                    offTop += ImageUtils.dipToPx(this, 130);
                }
                // Estimate for the city label; it is added after the flight estimate though the
                // label sits above the flight card, which only matters for the total.
                offTop += ImageUtils.dipToPx(this, 50);
                for (int k = 0; k < model.getItems().size(); k++) {
                    final ProfileModel task = model.getItems().get(k);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    // 外面最大布局
                    LinearLayout itemLayout = new LinearLayout(this);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setLayoutParams(params);

                    LinearLayout itemLayout1 = new LinearLayout(this);
                    itemLayout1.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout1.setLayoutParams(params);

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 160), LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.CENTER;
                    // 里面布局
                    LinearLayout detailLayoutAll = new LinearLayout(this);
                    detailLayoutAll.setOrientation(LinearLayout.VERTICAL);
                    detailLayoutAll.setLayoutParams(params1);

                    LinearLayout detailLayout = new LinearLayout(this);
                    detailLayout.setOrientation(LinearLayout.HORIZONTAL);
                    detailLayout.setLayoutParams(params1);
                    detailLayout.setPadding(ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5),
                            ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5));
                    // Each booking advances the shared counter, so bookings continue the
                    // left/right alternation from the flight card before them.
                    itemCounter++;
                    if (itemCounter % 2 == 0) {
                        detailLayout.setBackgroundResource(R.mipmap.schedule_item_border_right);
                        params.setMargins(ImageUtils.dipToPx(this, 82), ImageUtils.dipToPx(this, 5), 0,
                                ImageUtils.dipToPx(this, 5));
                        itemLayout.setLayoutParams(params);
                        itemLayout1.setLayoutParams(params);
                    } else {
                        detailLayout.setBackgroundResource(R.mipmap.schedule_item_border_left);
                        params.setMargins(0, ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 82),
                                ImageUtils.dipToPx(this, 5));
                        itemLayout.setLayoutParams(params);
                        itemLayout1.setLayoutParams(params);
                    }
                    // bannerUrl holds "hurl". "--" means there is no banner image, so the booking
                    // is drawn as a compact card. Any other value is loaded as a 90 dp banner above
                    // a white info strip, joined to the center by a short line.
                    if (task.getBannerUrl().equals("--")) {
                        // In the compact branch only detailLayout is placed; the banner container
                        // stays hidden.
                        detailLayoutAll.setVisibility(View.GONE);
                        detailLayout.setVisibility(View.VISIBLE);
                        ImageView detailImage = new ImageView(this);
                        detailImage.setId(k);
                        setIconImage(detailImage);
                        Picasso.with(this).load(task.getIconUrl()).into(detailImage);
                        detailLayout.addView(detailImage);

                        LinearLayout.LayoutParams detailTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        detailTitle.setMargins(ImageUtils.dipToPx(this, 7), 0, ImageUtils.dipToPx(this, 7), 0);
                        LinearLayout infoLayout = new LinearLayout(this);
                        infoLayout.setOrientation(LinearLayout.VERTICAL);
                        infoLayout.setLayoutParams(detailTitle);

                        TextView detailText = new TextView(this);
                        detailText.setText(task.getTitle());
                        detailText.setId(k);
                        setDetailText(detailText);
                        infoLayout.addView(detailText);

                        TextView detailHint = new TextView(this);
                        detailHint.setText(subtitle);
                        setDetailHint(detailHint);
                        infoLayout.addView(detailHint);
                        detailLayout.setId(k);
                        detailLayout.addView(infoLayout);

                        // Compact card tap: the category picks the target screen; the banner
                        // branch below uses the same switch, so both copies must change together.
                        detailLayout.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                final Intent intent;
                                // bookingCategory holds the numeric "bcat" value. Only 100, 200,
                                // 300 and 400 have a target screen.
                                switch (task.getBookingCategory()) {
                                    case 100:// 商户订单
                                        intent = new Intent(MyScheduleActivity.this, MyBookingShopActivity.class);
                                        break;
                                    case 200:// 用户订单
                                        intent = new Intent(MyScheduleActivity.this, MyBookingUserListActivity.class);
                                        intent.putExtra("flag", "flg");
                                        break;
                                    case 300:// 博物馆预定情况
                                        intent = new Intent(MyScheduleActivity.this, MyBookingMuseumActivity.class);
                                        break;
                                    case 400:
                                        intent = new Intent(MyScheduleActivity.this, MyBookingStatusActivity.class);
                                        break;
                                    default:
                                        intent = null;
                                        break;
                                }

                                // A category other than 100, 200, 300 or 400 ends the tap here
                                // without touching Applications.bookingId.
                                if (intent == null) {
                                    return;
                                }

                                // The booking id goes into the shared Applications.bookingId
                                // field, and only the title travels in the intent.
                                Applications.bookingId = task.getBookingId();
                                intent.putExtra("title", task.getTitle());
                                startActivity(intent);
                                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                            }
                        });

                        ImageView itemDetail = new ImageView(this);
                        itemDetail.setId(itemCounter);
                        setImageParms(itemDetail, itemCounter % 2 == 0 ? true : false);

                        if (itemCounter % 2 == 0) {
                            itemLayout1.addView(itemDetail);
                            itemLayout1.addView(detailLayout);
                        } else {
                            itemLayout1.addView(detailLayout);
                            itemLayout1.addView(itemDetail);
                        }
                        this.itemLayout.addView(itemLayout1);
                        // Height estimate for a compact booking card.
                        offTop += ImageUtils.dipToPx(this, 80);

                    } else {
                        // Banner branch: detailLayoutAll holds the banner image and the white
                        // strip, and the compact detailLayout stays hidden.
                        detailLayoutAll.setVisibility(View.VISIBLE);
                        detailLayout.setVisibility(View.GONE);
                        ImageView taskImage = new ImageView(this);
                        setWaitImage(taskImage);
                        // Banner loaded from "hurl" into the 90-high image set up by setWaitImage.
                        Picasso.with(this).load(task.getBannerUrl()).into(taskImage);
                        detailLayoutAll.addView(taskImage);

                        LinearLayout detailLinearLayout = new LinearLayout(this);
                        detailLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        detailLinearLayout.setPadding(ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5),
                                ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5));
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 160), LinearLayout.LayoutParams.WRAP_CONTENT);
                        params2.gravity = Gravity.CENTER;
                        detailLinearLayout.setLayoutParams(params2);
                        // White strip under the banner holding the icon, title and hint, the same
                        // content as a compact card.
                        detailLinearLayout.setBackgroundColor(Color.WHITE);

                        ImageView detailImage = new ImageView(this);
                        detailImage.setId(k);
                        setIconImage(detailImage);
                        Picasso.with(this).load(task.getIconUrl()).into(detailImage);
                        detailLinearLayout.addView(detailImage);

                        LinearLayout.LayoutParams detailTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        detailTitle.setMargins(ImageUtils.dipToPx(this, 7), 0, ImageUtils.dipToPx(this, 7), 0);
                        LinearLayout infoLayout = new LinearLayout(this);
                        infoLayout.setLayoutParams(detailTitle);
                        infoLayout.setOrientation(LinearLayout.VERTICAL);

                        TextView detailText = new TextView(this);
                        detailText.setText(task.getTitle());
                        detailText.setId(k);
                        setDetailText(detailText);
                        infoLayout.addView(detailText);
                        TextView detailHint = new TextView(this);
                        detailHint.setText(subtitle);
                        setDetailHint(detailHint);
                        infoLayout.addView(detailHint);
                        detailLayout.setId(k);
                        detailLinearLayout.addView(infoLayout);
                        detailLayoutAll.addView(detailLinearLayout);
                        // The whole banner card, image and strip, takes the tap.
                        detailLayoutAll.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                final Intent intent;
                                switch (task.getBookingCategory()) {
                                    case 100:// 商户订单
                                        intent = new Intent(MyScheduleActivity.this, MyBookingShopActivity.class);
                                        break;
                                    case 200:// 用户订单
                                        intent = new Intent(MyScheduleActivity.this, MyBookingUserListActivity.class);
                                        intent.putExtra("flag", "flg");
                                        break;
                                    case 300:// 博物馆预定情况
                                        intent = new Intent(MyScheduleActivity.this, MyBookingMuseumActivity.class);
                                        break;
                                    case 400:
                                        intent = new Intent(MyScheduleActivity.this, MyBookingStatusActivity.class);
                                        break;
                                    default:
                                        intent = null;
                                        break;
                                }
                                if (intent == null) {
                                    return;
                                }
                                Applications.bookingId = task.getBookingId();

                                intent.putExtra("title", task.getTitle());
                                startActivity(intent);
                                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                            }
                        });


                        // Short colored bar, dipToPx(9) by dipToPx(5), that joins a banner card to
                        // the center line instead of the round marker used by compact cards.
                        LinearLayout lineLayout = new LinearLayout(this);
                        LinearLayout.LayoutParams Line = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 9), ImageUtils.dipToPx(this, 5));
                        Line.gravity = Gravity.CENTER;

                        lineLayout.setLayoutParams(Line);
                        lineLayout.setBackgroundColor(getResources().getColor(R.color.reg_btn));

                        // Same parity rule as the markers: the bar goes on the side facing the
                        // center line.
                        if (itemCounter % 2 == 0) {
                            itemLayout.addView(lineLayout);
                            itemLayout.addView(detailLayoutAll);
                        } else {
                            itemLayout.addView(detailLayoutAll);
                            itemLayout.addView(lineLayout);
                        }

                        // Banner cards add the outer local row, while compact, flight and hotel
                        // cards add itemLayout1; both carry the same margins.
                        this.itemLayout.addView(itemLayout);
                        // Height estimate for a banner card.
                        offTop += ImageUtils.dipToPx(this, 100);
                    }
                }
                // 酒店描述
                if (!mDetails.get(i).getHotelId().equals("--") && isAir) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    // 外面最大布局
                    LinearLayout itemLayout = new LinearLayout(this);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setLayoutParams(params);

                    LinearLayout itemLayout1 = new LinearLayout(this);
                    itemLayout1.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout1.setLayoutParams(params);

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ImageUtils.dipToPx(this, 160), LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.CENTER;
                    // 里面布局
                    LinearLayout detailLayoutAll = new LinearLayout(this);
                    detailLayoutAll.setOrientation(LinearLayout.VERTICAL);
                    detailLayoutAll.setLayoutParams(params1);

                    LinearLayout detailLayout = new LinearLayout(this);
                    detailLayout.setOrientation(LinearLayout.HORIZONTAL);
                    detailLayout.setLayoutParams(params1);
                    detailLayout.setPadding(ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5),
                            ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 5));
                    // The hotel card shares the counter, so it continues the alternation after the
                    // day's bookings.
                    itemCounter++;
                    if (itemCounter % 2 == 0) {
                        detailLayout.setBackgroundResource(R.mipmap.schedule_item_border_right);
                        params.setMargins(ImageUtils.dipToPx(this, 82), ImageUtils.dipToPx(this, 5), 0,
                                ImageUtils.dipToPx(this, 5));
                        itemLayout.setLayoutParams(params);
                        itemLayout1.setLayoutParams(params);
                    } else {
                        detailLayout.setBackgroundResource(R.mipmap.schedule_item_border_left);
                        params.setMargins(0, ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 82),
                                ImageUtils.dipToPx(this, 5));
                        itemLayout.setLayoutParams(params);
                        itemLayout1.setLayoutParams(params);
                    }
                    ImageView detailImage = new ImageView(this);
                    detailImage.setId(i);
                    setIconImage(detailImage);
                    // The hotel icon comes from "hicon" of the day.
                    Picasso.with(this).load(mDetails.get(i).getHotelIcon()).into(detailImage);
                    detailLayout.addView(detailImage);

                    LinearLayout.LayoutParams detailTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    detailTitle.setMargins(ImageUtils.dipToPx(this, 7), 0, ImageUtils.dipToPx(this, 7), 0);
                    LinearLayout infoLayout = new LinearLayout(this);
                    infoLayout.setLayoutParams(detailTitle);
                    infoLayout.setOrientation(LinearLayout.VERTICAL);

                    TextView detailText = new TextView(this);
                    detailText.setText(mDetails.get(i).getHotel());
                    detailText.setId(i);

                    setDetailText(detailText);
                    infoLayout.addView(detailText);
                    TextView detailHint = new TextView(this);
                    detailHint.setText(subtitle);
                    setDetailHint(detailHint);
                    infoLayout.addView(detailHint);
                    detailLayout.setId(i);
                    detailLayout.addView(infoLayout);

                    final int index1 = i;
                    // Tapping the hotel card fetches its details from the server instead of
                    // opening a screen.
                    detailLayout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // hotelId holds "hid", sent as the hotel key.
                            new HotelDetailTask().execute(mDetails.get(index1).getHotelId());
                        }
                    });

                    ImageView itemDetail = new ImageView(this);

                    itemDetail.setId(itemCounter);
                    setImageParms(itemDetail, itemCounter % 2 == 0 ? true : false);

                    if (itemCounter % 2 == 0) {
                        itemLayout1.addView(itemDetail);
                        itemLayout1.addView(detailLayout);
                    } else {
                        itemLayout1.addView(detailLayout);
                        itemLayout1.addView(itemDetail);
                    }
                    this.itemLayout.addView(itemLayout1);

                    isAir = false;
                    // Height estimate for a hotel card.
                    offTop += ImageUtils.dipToPx(this, 130);
                }
            }
            // End of this day's range, which is also where the next day starts in itemOffsets.
            itemOffsets.add(offTop);
        }
        // Must run after every header has been added, since it collects them by walking the
        // finished list.
        findItemLayout();
    }

    /****************************************
     * 行程item文字样式
     ****************************************/
    private void setDetailText(TextView textView) {
        // Card title style: full width, pay_txt_color, size 15.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setTextColor(getResources().getColor(R.color.pay_txt_color));
        textView.setTextSize(15);
        textView.setLayoutParams(layoutParams);
    }

    /****************************************
     * 读取预存入数组内的图标和文字
     ****************************************/
    private void loadImageArray() {
        // Each typed array is copied into an int array of resource ids, with 0 for an entry that
        // is not a resource, and recycled before the next one is read.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.schedule_top_txt);
        topTxtIds = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            topTxtIds[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        typedArray = getResources().obtainTypedArray(R.array.schedule_top_imgs);
        topImgIds = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            topImgIds[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        typedArray = getResources().obtainTypedArray(R.array.schedule_item_imgs);
        itemImgIds = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            itemImgIds[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        // Starts the main data load, so a call to this method also begins the network request;
        // onCreate relies on this.
        new ResultDataTask().execute();
    }

    /****************************************
     * 行程item详情文字样式
     ****************************************/
    private void setDetailHint(TextView textView) {
        // Hint style for the line under a card title: grey, dipToPx(3) below the title.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setTextColor(getResources().getColor(R.color.gray_more));
        layoutParams.setMargins(0, ImageUtils.dipToPx(this, 3), 0, 0);
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Weather for the current position: a new LocationTracker is built on each tap, and its
     * latitude and longitude go to WeatherTask.
     */
    private void loadTemperData() {
        mLocationTracker = new LocationTracker(this);
        // Latitude and longitude are Double objects; if either is null there is no position, so a
        // toast shows and no request is made.
        if (mLocationTracker == null || mLocationTracker.getLatitude() == null || mLocationTracker.getLongitude() == null) {
            Toast.makeText(this, getString(R.string.my_schedule_error_position), Toast.LENGTH_LONG).show();
            return;
        }
        Double lon = mLocationTracker.getLongitude();
        Double lat = mLocationTracker.getLatitude();
        // Argument order matters: requestWeather reads params[0] as "lat" and params[1] as "lon".
        new WeatherTask().execute(String.valueOf(lat), String.valueOf(lon));
    }

    @Override
    public void onClick(View view) {
        // Cases 0 to 7 are the wheel image ids that creatWheel sets from the item index, so each
        // case matches the wheel item at that position and the same index in topImgIds and
        // topTxtIds.
        switch (view.getId()) {
            case 0:// 天气
                loadTemperData();
                break;
            case 1:
                // Item 1 opens a web dialog on the exchange data address, with the wheel's own
                // icon and label.
                String url = Applications.buildUrl(getString(R.string.url_myschedule_get_cat_exchange_data));
                ScheduleCategoryWebDialog dialog = new ScheduleCategoryWebDialog(this, topImgIds[1], getString(topTxtIds[1]), url);
                dialog.show();
                break;
            case 2:
                // Item 2 opens the journey items screen for this jid.
                Intent myBooking = new Intent(this, MyScheduleItemsActivity.class);
                myBooking.putExtra("jid", jid);
                startActivity(myBooking);
                //跳动页面效果
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case 3:
                // Item 3 shows fixed message text in a text dialog.
                ScheduleTextDialog dialog1 = new ScheduleTextDialog(this, getString(R.string.my_schedule_msg_contents),
                        topImgIds[3], getString(topTxtIds[3]));
                dialog1.show();
                break;
            case 4:
                // Item 4 opens the category room screen for this jid.
                Intent catactivity = new Intent(this, MyScheduleCatRoomActivity.class);
                catactivity.putExtra("jid", jid);
                startActivity(catactivity);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case 5:// 行程详情
                new ScheduleInfoTask().execute();
                break;
            case 6:// 信息
                Intent infor = new Intent(MyScheduleActivity.this, MyScheduleCatInforActivity.class);
                startActivity(infor);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case 7:
                // Item 7 only asks the server for a booking city when the result reply had a
                // positive "count"; otherwise a short toast shows.
                if (bookingCount > 0) {
                    new BookingCityTask().execute();
                } else {
                    Toast.makeText(this, getString(R.string.my_schedule_error_yuyue), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.my_schedule_back:// 返回
                // When the screen was opened with a positive "noti" value and MainActivity is not
                // running, it is started first so that leaving does not drop out of the app.
                if (notiFlag > 0 && !Applications.mainActivityRunning) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
        }
    }

    /****************************************
     * circle的layout创建
     ****************************************/
    private void creatWheel() {
        // Places eight items around the center of the frame. Called in onCreate and again after
        // the result arrives; each call adds eight new views.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.my_schedule_main_frame);
        for (int i = 0; i < 8; i++) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView textView = new TextView(this);
            textView.setText(getString(topTxtIds[i]));
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(13);
            linearLayout.addView(textView, 0);

            // Items 0 to 6 are a plain clickable icon; item 7 is wrapped in a RelativeLayout so a
            // badge can sit on its top right corner.
            if (i < 7) {
                ImageView imageView = new ImageView(this);
                imageView.setId(i);
                imageView.setOnClickListener(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundResource(topImgIds[i]);
                linearLayout.addView(imageView, 1);
            } else if (i == 7) {
                RelativeLayout ec_layout = new RelativeLayout(this);
                ec_layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                ImageView imageView = new ImageView(this);
                imageView.setId(i);
                imageView.setOnClickListener(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundResource(topImgIds[i]);
                ec_layout.addView(imageView);

                ImageView cnt_num = new ImageView(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ImageUtils.dipToPx(this, 20),
                        ImageUtils.dipToPx(this, 20));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The badge is aligned to the top right of the wrapper, and RIGHT_OF refers to the
                // icon by its id 7.
                layoutParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
                cnt_num.setLayoutParams(layoutParams);
                cnt_num.setId(i);
                cnt_num.setBackgroundResource(R.mipmap.red_radio);
                // The badge shows when the screen came with a positive "noti" value or when there
                // are bookings; in the onCreate call bookingCount is still 0, so only notiFlag can
                // show it then.
                if (notiFlag > 0 || bookingCount > 0) {
                    cnt_num.setVisibility(View.VISIBLE);
                } else {
                    cnt_num.setVisibility(View.GONE);
                }
                ec_layout.addView(cnt_num);
                linearLayout.addView(ec_layout, 1);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ImageUtils.dipToPx(this, 60), ImageUtils.dipToPx(
                    this, 75));
            layoutParams.gravity = Gravity.CENTER;
            linearLayout.setLayoutParams(layoutParams);
            // Angle in radians, starting at -90 degrees and stepping 45 degrees: item 0 sits
            // straight above the center, item 2 to the right, item 4 below and item 6 to the left.
            float radian = (float) ((i * 360.0f / 8 - 90) * Math.PI / 180);
            // The offsets trace an ellipse, dipToPx(110) wide and dipToPx(115) tall, as radii.
            // Item 2 at angle 0 gets x = dipToPx(110) and y = 0; item 0 gets x = 0 and y =
            // -dipToPx(115).
            float translationX = (ImageUtils.dipToPx(this, 110)) * (float) Math.cos(radian);
            linearLayout.setTranslationX(translationX);
            float translationY = ImageUtils.dipToPx(this, 115) * (float) Math.sin(radian);
            linearLayout.setTranslationY(translationY);
            frameLayout.addView(linearLayout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        // requestWindowFeature has to come before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.my_schedule_title_layout);
        Applications.instance.setupTitleLayout(linearLayout);
        // jid is null when the intent has no "jid" extra; it is sent as is in later requests.
        jid = getIntent().getStringExtra("jid");
        notiFlag = getIntent().getIntExtra("noti", 0);
        // With no network, none of the views below are looked up and no data is loaded; only the
        // back button is wired.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
            topTxtLayout = (LinearLayout) findViewById(R.id.my_schedule_top_txt_layout);
            centerCoor = (LinearLayout) findViewById(R.id.schedule_item_center_coor);
            topTitleTxt = (TextView) findViewById(R.id.my_schedule_top_title_txt);
            topDateTxt = (TextView) findViewById(R.id.my_schedule_top_date_txt);
            circleTitle = (TextView) findViewById(R.id.schedule_circle_title);
            scrollView = (ObservableScrollView) findViewById(R.id.my_schedule_scroll);
            scrollView.setScrollViewCallbacks(new ScrollViewCallbacks() {

                @Override
                public void onUpOrCancelMotionEvent(ScrollState arg0) {

                }

                @Override
                public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                    // Center line height is half the screen plus the scroll position, minus
                    // dipToPx(50). With a height of 1920, scrollY 600 and dipToPx scaling by 3,
                    // the line is 960 + 600 - 150 = 1410 pixels tall and 15 wide.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ImageUtils.dipToPx(MyScheduleActivity.this, 5), screenHeight
                            / 2 + scrollY - ImageUtils.dipToPx(MyScheduleActivity.this, 50));
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    centerCoor.setLayoutParams(layoutParams);
                    // Finds the day whose range holds scrollY. With itemOffsets [1080, 2370,
                    // 3000], scrollY 2500 matches i = 1, so the bar shows the second day's title
                    // and date; with fewer than two offsets the loop does not run.
                    for (int i = 0; i < itemOffsets.size() - 1; i++) {
                        if (scrollY >= itemOffsets.get(i) && scrollY < itemOffsets.get(i + 1)) {
                            topTxtLayout.setVisibility(View.VISIBLE);
                            topTitleTxt.setText(titleViews.get(i).getText().toString());
                            topDateTxt.setText(subtitleViews.get(i).getText().toString());
                        }
                        // Above the first day's start, the bar hides, so it only appears once the
                        // timeline has been scrolled to.
                        if (scrollY < itemOffsets.get(0)) {
                            topTxtLayout.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onDownMotionEvent() {
                }
            });
            // loadImageArray must run before creatWheel, which reads the id arrays it fills.
            loadImageArray();
            creatWheel();
            // Created after the data task has started, yet still in time, because the task's
            // onPostExecute runs on the main thread only after onCreate has returned.
            itemOffsets = new ArrayList<Integer>();
        }
        ((ImageView) findViewById(R.id.my_schedule_back)).setOnClickListener(this);// 返回
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键或回车键
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENTER:
                if (notiFlag > 0 && !Applications.mainActivityRunning) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            default:
                break;
        }

        // Returns false for every key, even after finishing the screen, so the event is reported
        // as not consumed.
        return false;
    }

    @Override
    public void onScrollChanged() {
        // Logs the current vertical scroll position under a warning tag.
        Log.w("ScrollView y:", String.valueOf(scrollView.getScrollY()));
    }

    // 航班详情
    class AirDataTask extends AsyncTask<String, Void, Map> {

        LoadingDialog progress;

        @Override
        protected Map doInBackground(String... params) {
            return requestAirData(params);
        }

        @Override
        protected void onPostExecute(Map result) {
            showAirData(result);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(MyScheduleActivity.this);
            progress.show();
        }

        /**
         * Posts common parameters, "uid" and "aid" to the flight data address.
         */
        protected Map requestAirData(String... params) {
            String host = getString(R.string.url_myschedule_get_air_data);
            String url = Applications.buildUrl(host);

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("uid", Applications.preferenceStore.get("uid"));
            map.put("aid", params[0]);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            // Adds a JSON converter, so the reply can be read into a Map, and a form converter,
            // both to the end of the converter list.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map returnData = null;
            try {
                // A RestClientException is swallowed and leaves returnData null, which showAirData
                // treats as nothing to show.
                returnData = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return returnData;
        }

        protected void showAirData(Map returnData) {
            // The dialog is closed before any check, so it never stays open on a failed request.
            progress.dismiss();

            if (returnData == null) {
                return;
            }
            // Any reply that is not null is expected to carry "return_code"; only "SUCCESS" opens
            // the flight text dialog, and anything else shows "err_code_desc" in a toast.
            if (returnData.get("return_code").toString().equals("SUCCESS")) {
                String air = (String) returnData.get("air");
                ScheduleTextDialog dialog = new ScheduleTextDialog(MyScheduleActivity.this, air, R.mipmap.schedule_item6, getString(R.string.my_schedule_cat_item6));
                dialog.show();
            } else {
                Toast.makeText(MyScheduleActivity.this, (String) returnData.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }

    }

    // 酒店详情
    class HotelDetailTask extends AsyncTask<String, Map, Map> {

        LoadingDialog progress;

        @Override
        protected Map doInBackground(String... params) {
            return requestHotelDetail(params);
        }

        @Override
        protected void onPostExecute(Map result) {
            showHotelDetail(result);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(MyScheduleActivity.this);
            progress.show();
        }

        protected Map requestHotelDetail(String... params) {
            Applications.instance.prepareRequest();

            String host = getString(R.string.uri_myschedule_get_hotel_detail_data);
            String url = Applications.buildUrl(host);

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("uid", Applications.preferenceStore.get("uid"));
            // The hotel id is sent as "hid", the same key it had in the day data.
            map.put("hid", params[0]);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map returnData = null;
            try {
                returnData = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return returnData;
        }

        protected void showHotelDetail(Map returnData) {
            progress.dismiss();

            // A null reply only closes the loading dialog, with no message.
            if (returnData != null) {
                if (returnData.get("return_code").toString().equals("SUCCESS")) {
                    // The hotel details sit under "data" as a map; its "hname", "date", "phone"
                    // and "fax" feed the info dialog.
                    Map hotel = (Map) returnData.get("data");
                    ScheduleHotelInfoDialog dialog = new ScheduleHotelInfoDialog(MyScheduleActivity.this, (String) hotel.get("hname"),
                            (String) hotel.get("date"), (String) hotel.get("phone"), (String) hotel.get("fax"));
                    dialog.show();
                } else {
                    Toast.makeText(MyScheduleActivity.this, (String) returnData.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    // 行程详情
    class ScheduleInfoTask extends AsyncTask<String, Map, Map> {

        @Override
        protected Map doInBackground(String... params) {
            return requestScheduleInfo(params);
        }

        @Override
        protected void onPostExecute(Map result) {
            showScheduleInfo(result);
        }

        protected Map requestScheduleInfo(String... params) {
            Applications.instance.prepareRequest();

            String host = getString(R.string.url_myschedule_get_cat_shcedule_data);
            String url = Applications.buildUrl(host);

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("uid", Applications.preferenceStore.get("uid"));
            map.put("jid", jid);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map returnData = null;
            try {
                returnData = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return returnData;
        }

        protected void showScheduleInfo(Map returnData) {
            // A null reply, from a network error, does nothing.
            if (returnData == null) {
                return;
            }
            if (returnData.get("return_code").toString().equals("SUCCESS")) {
                // The reply's "info" text is shown in a text dialog under the journey detail
                // title.
                String info = (String) returnData.get("info");
                ScheduleTextDialog dialog = new ScheduleTextDialog(MyScheduleActivity.this, info, R.mipmap.schedule_cat_detail,
                        getString(R.string.my_schedule_cat_detail_title));
                dialog.show();
            } else {
                Toast.makeText(MyScheduleActivity.this, (String) returnData.get("err_code_desc"), Toast.LENGTH_LONG).show();
            }
        }

    }

    // 详情
    class ResultDataTask extends AsyncTask<String, Void, Map> {
        LoadingDialog progress;

        @Override
        protected Map doInBackground(String... params) {
            return requestResultData(params);
        }

        @Override
        protected void onPostExecute(Map result) {
            applyResultData(result);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(MyScheduleActivity.this);
            progress.show();
        }

        protected Map requestResultData(String... params) {
            Applications.instance.prepareRequest();

            String host = getString(R.string.url_myschedule_get_result_data);
            String url = Applications.buildUrl(host);

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("uid", Applications.preferenceStore.get("uid"));
            map.put("jid", jid);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map returnData = null;
            try {
                returnData = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return returnData;
        }

        @SuppressWarnings("unchecked")
        protected void applyResultData(Map returnData) {
            progress.dismiss();
            if (returnData == null) {
                // A null reply shows the network message, and the timeline stays empty.
                Toast.makeText(MyScheduleActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                return;
            }
            if (returnData.get("return_code").toString().equals("SUCCESS")) {
                title = (String) returnData.get("title");
                subtitle = (String) returnData.get("title1");
                circleTitle.setText(title);
                String count = (String) returnData.get("count");
                // A missing or empty "count" means no bookings; any other value must be a decimal
                // integer string, as Integer.parseInt throws NumberFormatException otherwise.
                if (count == null || count.isEmpty()) {
                    bookingCount = 0;
                } else {
                    bookingCount = Integer.parseInt(count);
                }
                // The wheel is built again now that bookingCount is known, so the badge on item 7
                // reflects the count. This adds a further eight views to the frame; the ones from
                // onCreate are not updated.
                creatWheel();
                // Order matters here. title and subtitle are set first because every card in
                // buildItemLayout shows subtitle. parseDetails must fill mDetails before
                // buildItemLayout walks it.
                parseDetails((List<Map>) returnData.get("data"));
                buildItemLayout();

            } else {
                // On a non-success code only a toast shows; mDetails and the timeline are not
                // built.
                Toast.makeText(MyScheduleActivity.this, (String) returnData.get("err_code_desc"), Toast.LENGTH_LONG).show();
            }
        }

    }

    // 天气
    class WeatherTask extends AsyncTask<String, Map, Map> {

        LoadingDialog progress;

        @Override
        protected Map doInBackground(String... params) {
            return requestWeather(params);
        }

        @Override
        protected void onPostExecute(Map result) {
            showWeather(result);
        }

        @Override
        protected void onPreExecute() {
            progress = new LoadingDialog(MyScheduleActivity.this);
            progress.show();
        }

        protected Map requestWeather(String... params) {
            Applications.instance.prepareRequest();

            String host = getString(R.string.url_myschedule_get_temp_data);
            String url = Applications.buildUrl(host);

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("lat", params[0]);
            map.put("lon", params[1]);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map returnData = null;
            try {
                returnData = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return returnData;
        }

        protected void showWeather(Map returnData) {
            progress.dismiss();

            if (returnData != null) {
                if (returnData.get("return_code").toString().equals("SUCCESS")) {
                    // The weather dialog gets "date", "icon", "temp", "desc" and "detail" exactly
                    // as the server sent them.
                    String date = (String) returnData.get("date");
                    String icon = (String) returnData.get("icon");
                    String temper = (String) returnData.get("temp");
                    String desc = (String) returnData.get("desc");
                    String detail = (String) returnData.get("detail");
                    WeatherDialog weatherDialog = new WeatherDialog(MyScheduleActivity.this, date, icon, temper, desc, detail);
                    weatherDialog.show();
                } else {
                    Toast.makeText(MyScheduleActivity.this, (String) returnData.get("err_code_desc"), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    // 跳转城市
    class BookingCityTask extends AsyncTask<String, Map, Map> {

        @Override
        protected Map doInBackground(String... params) {
            return requestBookingCity(params);
        }

        @Override
        protected void onPostExecute(Map result) {
            showBookingCity(result);
        }

        protected Map requestBookingCity(String... params) {
            Applications.instance.prepareRequest();

            String host = getString(R.string.url_myschedule_get_booking_city);
            String url = Applications.buildUrl(host);

            Map map = new HashMap();
            Applications.instance.addCommonParams(map);
            map.put("uid", Applications.preferenceStore.get("uid"));
            map.put("jid", jid);

            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map returnData = null;
            try {
                returnData = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return returnData;
        }

        protected void showBookingCity(Map returnData) {
            if (returnData == null) {
                return;
            }
            if (returnData.get("return_code").toString().equals("SUCCESS")) {
                String id = (String) returnData.get("id");
                // An "id" of "--" means there is nothing to offer, so no dialog opens; "id" must
                // be present or equals would fail on null.
                if (id.equals("--")) {
                    return;
                } else {
                    // "city" must arrive as a JSON number for this Integer cast, as with "bcat" in
                    // parseDetails.
                    int city = (Integer) returnData.get("city");
                    String city_cnt = (String) returnData.get("cnt");
                    jdate = (String) returnData.get("jdate");
                    String city_id = null;
                    // "cid" is read only when "city" is 1; for any other value the dialog gets a
                    // null city id.
                    if (city == 1) {
                        city_id = (String) returnData.get("cid");
                    }
                    // The dialog receives this screen's jid together with the jdate just stored
                    // from the reply.
                    ScheduleBookingDialog dialog = new ScheduleBookingDialog(MyScheduleActivity.this, id, city, city_id, city_cnt, jid, jdate);
                    dialog.show();
                }
            } else {
                Toast.makeText(MyScheduleActivity.this, (String) returnData.get("err_code_desc"), Toast.LENGTH_LONG).show();
            }
        }

    }

}
