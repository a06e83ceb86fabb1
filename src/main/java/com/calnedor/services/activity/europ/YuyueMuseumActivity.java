/*
 * Runs a museum booking form in which picking a date posts a schedule request, whose slots are
 * split into morning and afternoon lists and shown in a grid. Visitor counts and a ticket option
 * then drive the price rows. bookingModel is the one shared record of the choices: the radio
 * groups, pickers and dialog callbacks write to it, and isBookingValid, refreshPriceTexts and
 * buildBookingParams read from it. On every resume, ExchangeRateTask refreshes the rate used for
 * each row's second amount. Submit validates by mode, then forwards the model to the next screen,
 * runs BookingTask, or saves the request map and opens registration when no user model is stored.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.PriceOptionAdapter;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.BookingMuseumModel;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.model.ProductSpec;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.ScheduleCategoryWebDialog;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.TimePickerDialog;
import com.calnedor.services.utils.dialog.WheelDatePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Booking screen for one museum entry, with two modes held in bookingModel's booking mode: 1 is
 * the individual mode, which hands off to YuyueMuseumNextActivity, and 2 is the group mode, which
 * posts the booking from here. bookingModel's museumId holds the entry id, visitDate the visit
 * date in epoch millis, adultCount the adult count, childCount the child count, ticketFlag the
 * ticket flag, visitTime the chosen "HH:mm" time and slotId the selected slot id.
 */
public class YuyueMuseumActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Set to the newest instance in onCreate and not cleared anywhere in this class, so it can
     * outlive the screen it points to.
     */
    public static Activity currentActivity;
    /**
     * Entry passed in as the "model" intent extra. It supplies the id sent as "sid", the journey
     * id and the four per-person prices.
     */
    private EuropMainListModel mainModel;
    /**
     * Created fresh in onCreate, then written by the radio groups, the pickers and the date and
     * time dialogs. It is read by validation, pricing and the request builder, and it is handed
     * whole to YuyueMuseumNextActivity.
     */
    private BookingMuseumModel bookingModel;
    private LinearLayout groupLayout, payLayout;
    private TextView timeText, visitDateText, adultNumberText, childNumberText;
    private RadioGroup groupRadio, dayRadio, ticketRadio;
    /**
     * Filled only by loadTimeSlots from the latest schedule response. The two lists back whichever
     * adapter the day radio currently selects.
     */
    private List<ProductSpec> morningSlots, afternoonSlots;
    /**
     * Replaced each time the day radio changes or a schedule arrives. Its getSelectedItem is the
     * slot whose price, id and capacity the group flow uses, and null there means no slot is
     * chosen yet.
     */
    private PriceOptionAdapter timeAdapter;
    private GridView timeGrid;
    private LinearLayout adultPayLayout, childPayLayout, adultGroupPayLayout, childGroupPayLayout;
    private TextView adultTicketPriceText, childIntroPriceText, adultGroupIntroText, adultServicePayText,
            childServicePayText, childGroupIntroText, childGroupTicketText;
    private TextView adultIntroPayText, adultPayText, childIntroPayText, childPayText, totalPayText;
    /**
     * Null until a date is confirmed, then the epoch-millis string of that date. ScheduleTask
     * reads it, and the group radio warns while it is still null.
     */
    private String visitDate;
    /**
     * Calendar of the last confirmed date, passed with the picked time to isTimeAllowed so the
     * time is judged against that day.
     */
    private Calendar visitCalendar;
    private Button startPayButton;
    /**
     * Multiplier for the second amount on every pay row. As a float field it starts at 0, so those
     * amounts read 0.00 until ExchangeRateTask succeeds, and it returns to 0 when a success
     * response has an empty price.
     */
    private float exchangeRate;

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the shared application object before any views are set up.
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_yuyue_museum);
        YuyueMuseumActivity.currentActivity = this;

        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.museum_title_layout);
        Applications.instance.setupTitleLayout(linearLayout);
        // mainModel's adultTicketPrice, adultServicePrice, childTicketPrice and childServicePrice
        // are used as prices throughout.
        mainModel = (EuropMainListModel) this.getIntent().getSerializableExtra("model");
        // The model starts in individual mode with zero counts and ticket flag 0, so validation
        // and the price rows begin from a known zero state before the user touches anything.
        bookingModel = new BookingMuseumModel();
        bookingModel.setMuseumId(String.valueOf(mainModel.getId()));
        bookingModel.setBookingMode(1);
        bookingModel.setAdultCount(0);
        bookingModel.setChildCount(0);
        bookingModel.setTicketFlag(0);
        // Without a network, only a toast is shown and every form view field stays unbound. Only
        // the back button below gets wired in that case.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            groupLayout = (LinearLayout) this.findViewById(R.id.museum_group_layout);
            payLayout = (LinearLayout) this.findViewById(R.id.museum_pay_layout);
            timeText = (TextView) this.findViewById(R.id.booking_museum_explain_time);
            timeText.setOnClickListener(this);
            visitDateText = (TextView) this.findViewById(R.id.museum_visit_date);
            visitDateText.setOnClickListener(this);
            groupRadio = (RadioGroup) this.findViewById(R.id.museum_group_radio);
            groupRadio.setOnCheckedChangeListener(this);
            dayRadio = (RadioGroup) this.findViewById(R.id.museum_day_radio);
            dayRadio.setOnCheckedChangeListener(this);
            ticketRadio = (RadioGroup) this.findViewById(R.id.museum_need_radio);
            ticketRadio.setOnCheckedChangeListener(this);

            // The slot lists are created empty before the first adapter, so the grid shows nothing
            // until a date is chosen and ScheduleTask fills them.
            morningSlots = new ArrayList<>();
            afternoonSlots = new ArrayList<>();
            timeGrid = (GridView) this.findViewById(R.id.museum_time_grid);
            timeAdapter = new PriceOptionAdapter(this, morningSlots, adultGroupIntroText, childGroupIntroText);
            timeGrid.setAdapter(timeAdapter);
            adultPayLayout = (LinearLayout) this.findViewById(R.id.museum_adult_pay_layout);
            childPayLayout = (LinearLayout) this.findViewById(R.id.museum_child_pay_layout);
            adultGroupPayLayout = (LinearLayout) this.findViewById(R.id.museum_adult_pay_group_layout);
            childGroupPayLayout = (LinearLayout) this.findViewById(R.id.museum_child_pay_group_layout);
            adultNumberText = (TextView) this.findViewById(R.id.museum_adult_number);
            adultNumberText.setOnClickListener(this);
            childNumberText = (TextView) this.findViewById(R.id.museum_child_number);
            childNumberText.setOnClickListener(this);
            adultTicketPriceText = (TextView) this.findViewById(R.id.museum_adult_ticket_price);
            // Each per-person price is formatted to two decimals into a two-argument template. For
            // example, ticket 15 and service 5 become "15.00" and "5.00".
            adultTicketPriceText.setText(getString(R.string.booking_euro_rmb_pay, String.format("%.2f", mainModel.getAdultTicketPrice()), String.format("%.2f", mainModel.getAdultServicePrice())));
            childIntroPriceText = (TextView) this.findViewById(R.id.museum_child_intro_price);
            childIntroPriceText.setText(getString(R.string.booking_euro_rmb_pay, String.format("%.2f", mainModel.getChildTicketPrice()), String.format("%.2f", mainModel.getChildServicePrice())));
            adultGroupIntroText = (TextView) this.findViewById(R.id.museum_adult_group_intro_price);
            // The computed rows below start at 0.00 in both amounts and are later overwritten by
            // refreshPriceTexts.
            String adultIntroPay = String.format("%.2f", 0.0);
            adultGroupIntroText.setText(getString(R.string.booking_adult_intro_pay, adultIntroPay));
            TextView textView = (TextView) this.findViewById(R.id.museum_adult_group_service_price);
            textView.setText(getString(R.string.booking_adult_service_pay, String.format("%.2f", mainModel.getAdultServicePrice())));
            adultServicePayText = (TextView) this.findViewById(R.id.museum_adult_service_pay);
            adultServicePayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
            textView = (TextView) this.findViewById(R.id.museum_adult_group_ticket_price);
            textView.setText(getString(R.string.booking_adult_ticket_pay, String.format("%.2f", mainModel.getAdultTicketPrice())));
            childGroupIntroText = (TextView) this.findViewById(R.id.museum_child_group_intro_price);
            childGroupIntroText.setText(getString(R.string.booking_child_ticket_pay, String.format("%.2f", mainModel.getChildTicketPrice())));
            textView = (TextView) this.findViewById(R.id.museum_child_group_service_price);
            textView.setText(getString(R.string.booking_child_service_pay, String.format("%.2f", mainModel.getChildServicePrice())));
            childServicePayText = (TextView) this.findViewById(R.id.museum_child_service_pay);
            childServicePayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
            childGroupTicketText = (TextView) this.findViewById(R.id.museum_child_group_ticket_price);
            childGroupTicketText.setText(getString(R.string.booking_child_intro_pay, String.format("%.2f", 0.0)));
            adultIntroPayText = (TextView) this.findViewById(R.id.museum_adult_intro_pay);
            adultIntroPayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
            adultPayText = (TextView) this.findViewById(R.id.museum_adult_pay);
            adultPayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
            childIntroPayText = (TextView) this.findViewById(R.id.museum_child_intro_pay);
            childIntroPayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
            childPayText = (TextView) this.findViewById(R.id.museum_child_pay);
            childPayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
            totalPayText = (TextView) this.findViewById(R.id.museum_total_pay);
            totalPayText.setText(getString(R.string.europ_booking_total_pay, String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
            TextView changeText = (TextView) this.findViewById(R.id.museum_pay_rate);
            changeText.setOnClickListener(this);
            // The rate link text is underlined over its whole length. Tapping it opens the rate
            // page in the museum_pay_rate branch of onClick.
            SpannableString content = new SpannableString(getText(R.string.booking_pay_rate));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            changeText.setText(content);
            startPayButton = (Button) this.findViewById(R.id.museum_start_pay);
            startPayButton.setOnClickListener(this);
        }

        // Wired outside the network check, so the user can always leave the screen.
        ImageView backImage = (ImageView) this.findViewById(R.id.museum_back);
        backImage.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, including the return from another screen, so the rate and the rows
        // that depend on it are refreshed every time.
        new ExchangeRateTask().execute();
    }

    // Splits the schedule into morning ("AM") and afternoon slots.
    private void loadTimeSlots(List list) {
        // Both lists are cleared first, so a new date replaces the previous day's slots instead of
        // appending to them.
        morningSlots.clear();
        afternoonSlots.clear();
        // Each entry is a map with keys id, apm, name, price, price1 and rm. price goes to
        // adultPrice, price1 to childPrice and rm to count. The count caps the group visitor
        // pickers.
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            ProductSpec spec = new ProductSpec();
            spec.setId((String) map.get("id"));
            spec.setCode((String) map.get("apm"));
            spec.setLabel((String) map.get("name"));
            // Prices are read through toString and then parseFloat, so both numeric and text JSON
            // values work. For example, 12.5 becomes "12.5" and then 12.5f.
            String value = map.get("price").toString();
            if (value == null) {
                spec.setAdultPrice(0.0f);
            } else {
                spec.setAdultPrice(Float.parseFloat(value));
            }
            value = map.get("price1").toString();
            if (value == null) {
                spec.setChildPrice(0.0f);
            } else {
                spec.setChildPrice(Float.parseFloat(value));
            }
            // rm must arrive as a JSON integer for this cast. It becomes the slot capacity read by
            // the group count pickers.
            spec.setCount((Integer) map.get("rm"));
            // Each parsed slot starts unselected, so the grid opens with no slot chosen.
            spec.setSelected(false);

            // The match is exact and case-sensitive: any code other than "AM", such as "PM" or
            // "am", is filed under afternoon.
            if (spec.getCode().equals("AM")) {
                morningSlots.add(spec);
            } else {
                afternoonSlots.add(spec);
            }
        }
    }

    /**
     * Checks run in order and only the first failure shows a toast, so the user fixes one problem
     * at a time. Individual mode checks the date, then the people, then the time. Group mode
     * checks the date, then the slot, then the people. For example, a group booking with a date
     * but no slot returns false with the time message. The result is true only when every check in
     * the current mode passes.
     */
    private boolean isBookingValid() {
        boolean validate = false;
        if (bookingModel.getBookingMode() == 1) {
            // In individual mode only a null date is rejected here. The group branch below also
            // rejects an empty date.
            if (bookingModel.getVisitDate() == null) {
                String errmsg = getString(R.string.booking_museum_empty_visit_date);
                Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
            } else {
                if (bookingModel.getAdultCount() == 0 && bookingModel.getChildCount() == 0) {
                    String errmsg = getString(R.string.booking_rest_empty_people);
                    Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                } else {
                    // A time counts as missing when it is null or empty. The date handler sets it
                    // back to null whenever a new date is confirmed.
                    if (bookingModel.getVisitTime() == null || bookingModel.getVisitTime().isEmpty()) {
                        String errmsg = getString(R.string.booking_museum_empty_exp_time);
                        Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                    } else {
                        validate = true;
                    }
                }
            }
        } else {
            if (bookingModel.getVisitDate() == null || bookingModel.getVisitDate().isEmpty()) {
                String errmsg = getString(R.string.booking_museum_empty_visit_date);
                Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
            } else {
                // In group mode, the chosen slot takes the place of a time.
                if (timeAdapter == null || timeAdapter.getSelectedItem() == null) {
                    String errmsg = getString(R.string.booking_museum_empty_exp_time);
                    Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                } else {
                    if (bookingModel.getAdultCount() == 0 && bookingModel.getChildCount() == 0) {
                        String errmsg = getString(R.string.booking_rest_empty_people);
                        Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                    } else {
                        validate = true;
                    }
                }
            }
        }

        return validate;
    }

    /**
     * Builds the booking request from bookingModel using the field meanings noted on the class.
     * "jid" is added only when mainModel has a non-empty journey id. BookingTask uses this map, and it
     * is also stored in Applications.mapU before the registration screen opens.
     */
    private Map buildBookingParams() {
        // Common parameters go in first, so the booking keys put afterwards replace any common key
        // that has the same name.
        Map map = new HashMap<>();
        Applications.instance.addCommonParams(map);
        // The uid is taken as stored in preferences. This map can be built before a user has
        // registered, when it is saved to Applications.mapU.
        map.put("uid", Applications.preferenceStore.get("uid"));
        map.put("sid", bookingModel.getMuseumId());
        map.put("vd", bookingModel.getVisitDate());
        // "flag" carries the mode, 1 or 2, so the server sees which flow produced the request.
        map.put("flag", bookingModel.getBookingMode());
        map.put("cn1", bookingModel.getAdultCount());
        map.put("cn2", bookingModel.getChildCount());
        map.put("tflag", bookingModel.getTicketFlag());
        // "ssid" is whatever the group pickers last recorded. It is not set in individual mode.
        map.put("ssid", bookingModel.getSlotId());
        if (mainModel.getJourneyId() != null && !mainModel.getJourneyId().isEmpty()) {
            map.put("jid", mainModel.getJourneyId());
        }

        return map;
    }

    /**
     * Recomputes every pay row from the current counts. The slot rows use the selected slot's
     * adultPrice times each count. The group rows are filled only while the ticket flag is set,
     * otherwise they stay 0. Example: adult price 20, 2 adults, 1 child gives total 40 and total1
     * 20. With the ticket flag on and adult ticket 15, adult service 5, child ticket 10, child service 3, the group
     * values are groupTotal 30, groupTot1 10, groupSerTot 10 and serviceTot 3. Each row also shows
     * its amount times exchangeRate.
     */
    private void refreshPriceTexts() {
        float total = 0.0f, total1 = 0.0f, serviceTot = 0.0f, groupTotal = 0.0f,
                groupTot1 = 0.0f, groupSerTot = 0.0f;
        // Without an adapter or a selected slot, both slot-based rows stay at 0.
        if (timeAdapter != null && timeAdapter.getSelectedItem() != null) {
            total = (bookingModel.getAdultCount() * timeAdapter.getSelectedItem().getAdultPrice());
            total1 =  (bookingModel.getChildCount() * timeAdapter.getSelectedItem().getAdultPrice());
        }
        // With the ticket flag at 0, all four ticket and service amounts stay 0. Switching the
        // ticket radio therefore changes the group rows at once.
        if (bookingModel.getTicketFlag() != 0) {
            groupTotal = (bookingModel.getAdultCount() * mainModel.getAdultTicketPrice());
            groupTot1 = (bookingModel.getAdultCount() * mainModel.getAdultServicePrice());
            groupSerTot = (bookingModel.getChildCount() * mainModel.getChildTicketPrice());
            serviceTot = (bookingModel.getChildCount() * mainModel.getChildServicePrice());
        }

        // Row mapping: total goes to the adult slot row, groupTotal to the adult ticket row,
        // groupTot1 to the adult service row, total1 to the child slot row, groupSerTot to the
        // child ticket row and serviceTot to the child service row.
        adultIntroPayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", total), String.format("%.2f", (total * exchangeRate))));
        adultPayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", groupTotal), String.format("%.2f", (groupTotal * exchangeRate))));
        adultServicePayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", groupTot1), String.format("%.2f", (groupTot1 * exchangeRate))));
        childIntroPayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", total1), String.format("%.2f", (total1 * exchangeRate))));
        childPayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", groupSerTot), String.format("%.2f", (groupSerTot * exchangeRate))));
        childServicePayText.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", serviceTot), String.format("%.2f", (serviceTot * exchangeRate))));
        // The total row adds groupTotal and groupSerTot, the adult and child ticket amounts. In
        // the class example that is 30 + 10 = 40, and with a rate of 7.5 the second amount is
        // 300.00.
        totalPayText.setText(getString(R.string.europ_booking_total_pay, String.format("%.2f", (groupTotal + groupSerTot)), String.format("%.2f", (groupTotal + groupSerTot) * exchangeRate)));
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (radioGroup == groupRadio) {
            switch (checkedId) {
                // Individual mode shows the time field and the individual pay layouts, hides the
                // group sections, relabels the button as next and clears both counts. Prices are
                // not recomputed on this path.
                case R.id.museum_separator_group:
                    ((RadioButton) groupRadio.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) groupRadio.getChildAt(1)).setTextColor(Color.BLACK);
                    groupLayout.setVisibility(View.GONE);
                    payLayout.setVisibility(View.GONE);
                    timeText.setVisibility(View.VISIBLE);
                    adultGroupPayLayout.setVisibility(View.GONE);
                    childGroupPayLayout.setVisibility(View.GONE);
                    adultPayLayout.setVisibility(View.VISIBLE);
                    childPayLayout.setVisibility(View.VISIBLE);
                    adultTicketPriceText.setVisibility(View.GONE);
                    childIntroPriceText.setVisibility(View.GONE);
                    startPayButton.setText(getString(R.string.next));
                    adultNumberText.setText("");
                    childNumberText.setText("");
                    bookingModel.setBookingMode(1);
                    bookingModel.setAdultCount(0);
                    bookingModel.setChildCount(0);
                    break;
                case R.id.museum_group:
                    ((RadioButton) groupRadio.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) groupRadio.getChildAt(0)).setTextColor(Color.BLACK);
                    // A missing date only produces a warning. The switch to group mode still goes
                    // ahead below.
                    if (visitDate == null) {
                        String errmsg = this.getString(R.string.booking_museum_empty_visit_date);
                        Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                    }
                    payLayout.setVisibility(View.VISIBLE);
                    groupLayout.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.GONE);
                    adultGroupPayLayout.setVisibility(View.VISIBLE);
                    childGroupPayLayout.setVisibility(View.VISIBLE);
                    adultPayLayout.setVisibility(View.GONE);
                    childPayLayout.setVisibility(View.GONE);
                    startPayButton.setText(this.getString(R.string.yuyue_send));
                    adultNumberText.setText("");
                    childNumberText.setText("");
                    bookingModel.setBookingMode(2);
                    bookingModel.setAdultCount(0);
                    bookingModel.setChildCount(0);
                    // Prices are recomputed so that the group rows show the cleared counts right
                    // away.
                    refreshPriceTexts();

                    break;
            }
        } else if (radioGroup == dayRadio) {
            switch (checkedId) {
                case R.id.museum_morning_radio:
                    ((RadioButton) dayRadio.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) dayRadio.getChildAt(1)).setTextColor(Color.BLACK);
                    // The grid gets a new adapter over the morning list. Counts are cleared
                    // because the group pickers cap them by the selected slot's capacity.
                    timeAdapter = new PriceOptionAdapter(this, morningSlots, adultGroupIntroText, childGroupTicketText);
                    timeGrid.setAdapter(timeAdapter);
                    adultNumberText.setText("");
                    childNumberText.setText("");
                    bookingModel.setAdultCount(0);
                    bookingModel.setChildCount(0);
                    refreshPriceTexts();
                    break;
                case R.id.museum_afternoon_radio:
                    ((RadioButton) dayRadio.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) dayRadio.getChildAt(0)).setTextColor(Color.BLACK);
                    // Same reset as the morning branch, but the grid is built from the afternoon
                    // slots.
                    timeAdapter = new PriceOptionAdapter(this, afternoonSlots, adultGroupIntroText, childGroupTicketText);
                    timeGrid.setAdapter(timeAdapter);
                    adultNumberText.setText("");
                    childNumberText.setText("");
                    bookingModel.setAdultCount(0);
                    bookingModel.setChildCount(0);
                    refreshPriceTexts();
                    break;
            }
        } else if (radioGroup == ticketRadio) {
            switch (checkedId) {
                case R.id.museum_need_ticket:
                    ((RadioButton) ticketRadio.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) ticketRadio.getChildAt(1)).setTextColor(Color.BLACK);
                    // Flag 1 turns on the group ticket and service rows in refreshPriceTexts and
                    // is sent as "tflag".
                    bookingModel.setTicketFlag(1);
                    refreshPriceTexts();
                    break;
                case R.id.museum_not_need_ticket:
                    ((RadioButton) ticketRadio.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) ticketRadio.getChildAt(0)).setTextColor(Color.BLACK);
                    // Flag 0 zeroes those rows on the recompute that follows.
                    bookingModel.setTicketFlag(0);
                    refreshPriceTexts();
                    break;
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Starts as the current moment and seeds the date and time pickers when no earlier choice
        // is shown.
        Calendar calendar = Calendar.getInstance();
        switch (view.getId()) {
            case R.id.museum_back:
                this.finish();
                this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.museum_visit_date:
                // The pattern has spaces around the dashes. It has to match the text written in
                // onConfirm below so that reopening the picker can parse it. If parsing fails, the
                // calendar stays at now.
                final DateFormat format = new SimpleDateFormat("yyyy - MM - dd");
                if (visitDateText.getText().toString() != null && !visitDateText.getText().toString().isEmpty()) {
                    try {
                        calendar.setTime(format.parse(visitDateText.getText().toString()));
                    } catch (ParseException pe) {
                    }
                }
                // The dialog shows the parsed or current date, and the listener receives the date
                // the user confirms.
                WheelDatePickerDialog.OnDatePickedListener controller = new WheelDatePickerDialog.OnDatePickedListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar calendar) {
                        dialog.dismiss();
                        // Dates that Applications.isValidBookingDate rejects are refused, and no state
                        // changes.
                        if (!Applications.instance.isValidBookingDate(calendar)) {
                            String errmsg = YuyueMuseumActivity.this.getString(R.string.select_date_then_curr_date);
                            Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                        } else {
                            // Display text, model date and calendar are updated together, so the
                            // field and the stored values stay in step.
                            visitDateText.setText(format.format(calendar.getTime()));
                            // visitDate and the model's visitDate both hold the date as an epoch-millis
                            // string. visitDate is what ScheduleTask sends as "vd".
                            visitDate = String.valueOf(calendar.getTimeInMillis());
                            bookingModel.setVisitDate(String.valueOf(calendar.getTimeInMillis()));
                            // Kept so the later time check can compare the chosen time against
                            // this date.
                            visitCalendar = calendar;
                            // A time picked for the old date is discarded, and the field is
                            // emptied to match, so individual validation will ask for a new time.
                            bookingModel.setVisitTime(null);
                            timeText.setText("");
                            // Loads the slots for the newly confirmed date.
                            new ScheduleTask().execute();
                        }
                    }
                };
                WheelDatePickerDialog datePicker = new WheelDatePickerDialog(YuyueMuseumActivity.this, calendar, true, controller, this.getString(R.string.select_dlg_date));
                datePicker.show();
                break;
            case R.id.museum_adult_number:
                // Individual mode offers a fixed list from "0" to "50" with no link to slot
                // capacity.
                if (bookingModel.getBookingMode() == 1) {
                    String[] peoples = new String[51];
                    for (int i = 0; i < 51; i++) {
                        peoples[i] = String.valueOf(i);
                    }
                    String value;
                    if (adultNumberText.getText().toString() != null && !adultNumberText.getText().toString().isEmpty()) {
                        value = adultNumberText.getText().toString();
                    } else {
                        // An empty field preselects "1"; otherwise the current text is
                        // preselected.
                        value = peoples[1];
                    }

                    ListPickerDialog.ListPickerListener controller1 = new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String value, int position) {
                            dialog.dismiss();
                            adultNumberText.setText(value);
                            // The individual path stores the count without repricing, because its
                            // rows depend on group state.
                            bookingModel.setAdultCount(Integer.parseInt(value));
                        }
                    };

                    ListPickerDialog pickerDialog = new ListPickerDialog(this, peoples, value, controller1, this.getString(R.string.select_dlg_people));
                    pickerDialog.show();
                } else {
                    // Group counts need a selected slot, because the slot's capacity sets the
                    // choices.
                    if (timeAdapter == null || timeAdapter.getSelectedItem() == null) {
                        String errmsg = this.getString(R.string.booking_museum_empty_exp_time);
                        Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                    } else {
                        // The slot id is recorded in slotId each time a count is picked, so it
                        // follows the latest selection. It is sent as "ssid".
                        bookingModel.setSlotId(timeAdapter.getSelectedItem().getId());
                        // Capacity comes from the slot's rm value. Below 1, the slot is treated
                        // like an unchosen time.
                        int itemCount = timeAdapter.getSelectedItem().getCount();
                        if (itemCount < 1) {
                            String errmsg = this.getString(R.string.booking_museum_empty_exp_time);
                            Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                        } else {
                            // The child count is subtracted so that adults plus children stay
                            // within capacity. For example, rm 10 with 3 children gives 7, and the
                            // list runs from "0" to "7".
                            if (bookingModel.getChildCount() > 0) {
                                itemCount = itemCount - bookingModel.getChildCount();
                            }
                            // The array has one more entry than the limit because zero is a valid
                            // choice.
                            String[] peoples = new String[itemCount + 1];
                            for (int i = 0; i <= itemCount; i++) {
                                peoples[i] = String.valueOf(i);
                            }
                            String value;
                            if (adultNumberText.getText().toString() != null && !adultNumberText.getText().toString().isEmpty()) {
                                value = adultNumberText.getText().toString();
                            } else {
                                // In group mode an empty field preselects "0" rather than "1".
                                value = peoples[0];
                            }

                            ListPickerDialog.ListPickerListener controller1 = new ListPickerDialog.ListPickerListener() {
                                @Override
                                public void onCancel(Dialog dialog) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onItemSelected(Dialog dialog, String value, int position) {
                                    dialog.dismiss();
                                    adultNumberText.setText(value);
                                    bookingModel.setAdultCount(Integer.parseInt(value));
                                    // Group counts feed every pay row, so prices are recomputed
                                    // after each pick.
                                    refreshPriceTexts();
                                }
                            };

                            ListPickerDialog pickerDialog = new ListPickerDialog(this, peoples, value, controller1, this.getString(R.string.select_dlg_people));
                            pickerDialog.show();

                        }
                    }
                }

                break;
            case R.id.museum_child_number:
                // The child picker mirrors the adult one, with a fixed 0–50 list in individual
                // mode.
                if (bookingModel.getBookingMode() == 1) {
                    String[] peoples = new String[51];
                    for (int i = 0; i < 51; i++) {
                        peoples[i] = String.valueOf(i);
                    }
                    String value;
                    if (childNumberText.getText().toString() != null && !childNumberText.getText().toString().isEmpty()) {
                        value = childNumberText.getText().toString();
                    } else {
                        // An empty field preselects "1" here as well.
                        value = peoples[1];
                    }

                    ListPickerDialog.ListPickerListener controller1 = new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String value, int position) {
                            dialog.dismiss();
                            childNumberText.setText(value);
                            bookingModel.setChildCount(Integer.parseInt(value));
                        }
                    };

                    ListPickerDialog pickerDialog = new ListPickerDialog(this, peoples, value, controller1, this.getString(R.string.select_dlg_people));
                    pickerDialog.show();
                } else {
                    // The group child path also requires a selected slot and records its id first.
                    if (timeAdapter == null || timeAdapter.getSelectedItem() == null) {
                        String errmsg = this.getString(R.string.booking_museum_empty_exp_time);
                        Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                    } else {
                        bookingModel.setSlotId(timeAdapter.getSelectedItem().getId());
                        int itemCount = timeAdapter.getSelectedItem().getCount();
                        if (itemCount < 1) {
                            String errmsg = this.getString(R.string.booking_museum_empty_exp_time);
                            Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                        } else {
                            // The adult count is subtracted, the mirror of the adult picker. For
                            // example, rm 8 with 5 adults offers "0" to "3".
                            if (bookingModel.getAdultCount() > 0) {
                                itemCount = itemCount - bookingModel.getAdultCount();
                            }
                            String[] peoples = new String[itemCount + 1];
                            for (int i = 0; i <= itemCount; i++) {
                                peoples[i] = String.valueOf(i);
                            }
                            String value;
                            if (childNumberText.getText().toString() != null && !childNumberText.getText().toString().isEmpty()) {
                                value = childNumberText.getText().toString();
                            } else {
                                // An empty field preselects "0".
                                value = peoples[0];
                            }

                            ListPickerDialog.ListPickerListener controller1 = new ListPickerDialog.ListPickerListener() {
                                @Override
                                public void onCancel(Dialog dialog) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onItemSelected(Dialog dialog, String value, int position) {
                                    dialog.dismiss();
                                    childNumberText.setText(value);
                                    bookingModel.setChildCount(Integer.parseInt(value));
                                    // Recomputes prices so the child rows and the total follow the
                                    // new count.
                                    refreshPriceTexts();
                                }
                            };

                            ListPickerDialog pickerDialog = new ListPickerDialog(this, peoples, value, controller1, this.getString(R.string.select_dlg_people));
                            pickerDialog.show();

                        }

                    }

                }
                break;
            case R.id.booking_museum_explain_time:
                // A time can only be picked after a date, because the check below compares it with
                // visitCalendar.
                if (bookingModel.getVisitDate() == null || bookingModel.getVisitDate().isEmpty()) {
                    String errmsg = this.getString(R.string.booking_museum_empty_visit_date);
                    Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                } else {
                    final DateFormat format1 = new SimpleDateFormat("HH:mm");
                    if (timeText.getText().toString() != null && !timeText.getText().toString().isEmpty()) {
                        // The shown "HH:mm" text is read by character position to seed the picker.
                        // For example, "09:30" gives hour 9 and minute 30.
                        int hour = Integer.parseInt(timeText.getText().toString().substring(0, 2));
                        int minute = Integer.parseInt(timeText.getText().toString().substring(3, 5));
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                    }

                    TimePickerDialog.TimePickerControllerListener listener = new TimePickerDialog.TimePickerControllerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirm(Dialog dialog, Calendar calendar) {
                            dialog.dismiss();
                            // A time that isTimeAllowed rejects for the chosen date shows a toast
                            // and leaves the stored time unchanged.
                            if (!Applications.instance.isTimeAllowed(visitCalendar, calendar)) {
                                String errmsg = YuyueMuseumActivity.this.getString(R.string.select_time_then_curr_time);
                                Toast.makeText(YuyueMuseumActivity.this, errmsg, Toast.LENGTH_LONG).show();
                            } else {
                                timeText.setText(format1.format(calendar.getTime()));
                                // visitTime receives the time as "HH:mm". isBookingValid checks
                                // this in individual mode.
                                bookingModel.setVisitTime(format1.format(calendar.getTimeInMillis()));
                            }
                        }
                    };
                    TimePickerDialog dialog = new TimePickerDialog(this, calendar, listener, this.getString(R.string.select_dlg_time));
                    dialog.show();
                }
                break;
            case R.id.museum_pay_rate:
                // The rate page URL is built with no extra arguments and shown in a web dialog.
                String url = getString(R.string.url_myschedule_get_cat_exchange_data);
                url = Applications.buildUrl(url, new String[0]);
                ScheduleCategoryWebDialog dialog = new ScheduleCategoryWebDialog(YuyueMuseumActivity.this, R.mipmap.schedule_img2, this.getString(R.string.my_schedule_item2), url);
                dialog.show();
                break;
            case R.id.museum_start_pay:
                // Nothing below runs unless the checks for the current mode pass. A failure has
                // already shown its toast.
                if (isBookingValid()) {
                    // Individual mode continues on the next screen. The four mainModel prices go
                    // along as extras "a1", "a12", "a2" and "a22", with the journey id as "jid".
                    if (bookingModel.getBookingMode() == 1) {
                        // The next screen receives the whole booking model plus the prices and
                        // journey id it needs to continue.
                        Intent intent = new Intent(YuyueMuseumActivity.this, YuyueMuseumNextActivity.class);
                        intent.putExtra("model", bookingModel);
                        intent.putExtra("a1", mainModel.getAdultTicketPrice());
                        intent.putExtra("a12", mainModel.getAdultServicePrice());
                        intent.putExtra("a2", mainModel.getChildTicketPrice());
                        intent.putExtra("a22", mainModel.getChildServicePrice());
                        intent.putExtra("jid", mainModel.getJourneyId());
                        YuyueMuseumActivity.this.startActivity(intent);
                    } else {
                        // The network is rechecked only for the group path, which posts from this
                        // screen.
                        if (!Applications.isNetworkAvailable(this)) {
                            Toast.makeText(this, this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                        } else {
                            // Without a stored user model, the request map is saved in
                            // Applications.mapU and loginTarget is set before the registration
                            // screen opens. This screen then finishes, so the map has to be saved
                            // first.
                            UserModel user = (UserModel) Applications.preferenceStore.get("usermodel");
                            if (user != null) {
                                new BookingTask().execute();
                            } else {
                                Applications.loginTarget = 9;
                                Applications.mapU = buildBookingParams();

                                Intent intent = new Intent(this, RegisterActivity.class);
                                startActivity(intent);
                                this.finish();
                                this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                            }
                        }
                    }

                    // Runs after both the individual and the group branch once validation has
                    // passed.
                    this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
                break;
        }
    }

    /**
     * Posts a request with price "1" and reads the returned "price" as the rate. A
     * RestClientException leaves the result null, and a null result is ignored with no message.
     */
    class ExchangeRateTask extends AsyncTask<String, Void, Map> {

        @Override
        protected Map doInBackground(String... strings) {
            // The shared application object is prepared before the URL and parameters are built,
            // as in the other two tasks.
            Applications.instance.prepareRequest();
            String url = getString(R.string.url_get_exchange);
            url = Applications.buildUrl(url, new String[0]);
            Map params = new HashMap();
            Applications.instance.addCommonParams(params);
            params.put("price", "1");
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            // The JSON converter parses the response into a Map. The form converter is added after
            // it.
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map result = null;
            try {
                result = template.postForObject(url, params, Map.class);
            } catch (RestClientException re) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map map) {
            if (map != null) {
                // Only a return_code of "SUCCESS" updates the rate. Any other code shows
                // err_code_desc as a toast.
                String returnCode = map.get("return_code").toString();
                if (returnCode.equals("SUCCESS")) {
                    if (map.get("price") == null || map.get("price").toString().isEmpty()) {
                        exchangeRate = 0.0f;
                    } else {
                        String value = map.get("price").toString();
                        exchangeRate = Float.parseFloat(value);
                    }
                    // The null check skips repricing when the views were never bound because the
                    // network was missing at creation.
                    if (adultIntroPayText != null) {
                        refreshPriceTexts();
                    }
                } else {
                    Toast.makeText(YuyueMuseumActivity.this, map.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts the uid, the entry id and the chosen date to fetch that day's slots. onPostExecute
     * then rebuilds the grid on the main thread.
     */
    class ScheduleTask extends AsyncTask<String, Void, Map> {
        @Override
        protected Map doInBackground(String... strings) {
            Applications.instance.prepareRequest();
            String url = getString(R.string.url_booking_museum_get_schedule);
            url = Applications.buildUrl(url, new String[0]);
            Map params = new HashMap();
            Applications.instance.addCommonParams(params);
            String uid = (String) Applications.preferenceStore.get("uid");
            // When no uid is stored, a fixed fallback value is sent instead.
            uid = (uid == null ? "0123456789" : uid);
            params.put("uid", uid);
            params.put("sid", String.valueOf(mainModel.getId()));
            // Sends visitDate, which the date dialog sets before starting this task.
            params.put("vd", visitDate);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());

            return template.postForObject(url, params, Map.class);
        }

        @Override
        protected void onPostExecute(Map map) {
            String returnCode = map.get("return_code").toString();
            if (returnCode.equals("SUCCESS")) {
                // The "data" list holds one map per slot and is parsed by loadTimeSlots.
                List list = (List) map.get("data");
                loadTimeSlots(list);
                // Each schedule shows the morning slots first, on a fresh adapter.
                timeAdapter = new PriceOptionAdapter(YuyueMuseumActivity.this, morningSlots, adultGroupIntroText, childGroupTicketText);
                timeGrid.setAdapter(timeAdapter);
                // The grid height is set from the number of morning slots.
                Applications.instance.setGridViewHeight(timeGrid, morningSlots.size());
                // If morning was not already checked, this fires onCheckedChanged, which builds
                // another morning adapter, clears the counts and reprices.
                dayRadio.check(R.id.museum_morning_radio);
            } else {
                String errMsg = map.get("err_code_desc").toString();
                Toast.makeText(YuyueMuseumActivity.this, errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Started with no arguments. The request body comes from buildBookingParams at the time
     * doInBackground runs, so it reflects the state when the task starts.
     */
    class BookingTask extends AsyncTask<Map, Void, Map> {
        /**
         * Created in onPreExecute on the main thread and dismissed first in onPostExecute.
         */
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = getString(R.string.url_booking_museum_yuyue);
            url = Applications.buildUrl(url, new String[0]);
            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate template = new RestTemplate(factory);
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                // A RestClientException leaves the result null, and onPostExecute reports that as
                // a network problem.
                result = template.postForObject(url, buildBookingParams(), Map.class);
            } catch (RestClientException re) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map map) {
            progressDialog.dismiss();
            // A null result means the request failed, so the network message is shown and the
            // screen stays open for another try.
            if (map == null) {
                Toast.makeText(YuyueMuseumActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                return;
            }
            String returnCode = map.get("return_code").toString();
            if (returnCode.equals("SUCCESS")) {
                // On success the screen moves to BookingSuccessActivity and finishes. Any other
                // code shows err_code_desc briefly and keeps the form.
                Intent intent = new Intent(YuyueMuseumActivity.this, BookingSuccessActivity.class);
                YuyueMuseumActivity.this.startActivity(intent);
                YuyueMuseumActivity.this.finish();
                YuyueMuseumActivity.this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(YuyueMuseumActivity.this, (String) map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is shown before the request starts and covers the screen until
            // the response is handled.
            progressDialog = new LoadingDialog(YuyueMuseumActivity.this);
            progressDialog.show();
        }
    }

}
