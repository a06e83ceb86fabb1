/*
 * Collects a driver booking in one of three trip modes, shows a running price, and then submits
 * the booking or hands it to registration. onCreate binds the views and starts background tasks
 * that fill the car-type grid, the country list and three ids; chosenId is switched among those
 * ids by mode. onCheckedChanged switches the mode, the radio colours and the related fields, while
 * onClick opens list and date pickers that each write a shown text and, in most cases, a backing
 * field. Every price picker calls updatePrice, which recomputes the total from the shown texts.
 * The booking button runs validateBooking; BookingSubmitTask then posts buildBookingParams, or,
 * when no "usermodel" is stored, the same params are parked in Applications before
 * RegisterActivity opens.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.CheckListAdapter;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelDateTimePickerDialog;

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
 * The activity is its own click and checked-change listener, so every clickable view and all three
 * radio groups route into onClick or onCheckedChanged, which branch by view id or by group.
 */
public class EuropDriverScopeActivity extends Activity
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private ScrollView scrollView;

    /**
     * All three groups are handled in onCheckedChanged, which recolours their children by position
     * with getChildAt, so the layout order of the radio buttons must match the ids tested there.
     */
    private RadioGroup scopeRadioGroup, cardGroup, licenseGroup;

    /**
     * These are shown or hidden by trip mode: countryLayout only in mode 1, singleLayout and
     * subLayout in modes 2 and 3.
     */
    private LinearLayout countryLayout, singleLayout, subLayout;

    /**
     * multiCountryInput is free text that is sent as via and is required in mode 3. The start and
     * end pointer inputs supply the points in mode 1, and propInput is sent as desc.
     */
    private EditText multiCountryInput, startPointerInput, endPointerInput, propInput;

    /**
     * Most of these TextViews double as picker buttons. For daily, days, tips and subsidy the
     * shown string is the only copy of the value, and updatePrice parses it back from the text.
     */
    private TextView singleCountryText, countryText, cityText, startTimeText, endTimeText, numberText, payText, startCityText, endCityText,
            dailyText, dailyDaysText, tipsText, tipsDaysText, subsidyText;

    private GridView typeGrid;
    /**
     * This is replaced by a new adapter when the car types arrive, so the selected value is always
     * read from whichever adapter is current.
     */
    private CheckListAdapter typeAdapter;

    /**
     * The list runs parallel to countryNames: the index a picker returns into one is also the
     * index into the other.
     */
    private List<LabelValue> countryItems;

    /**
     * Sent as area. Depending on mode and on the last picker used, it holds a city id from
     * loadCities, the country id, the intent's city id, or an empty string after a new country is
     * picked.
     */
    private String cityId;
    /**
     * defaultCountryId, singleCountryId and multiCountryId are filled by the three id tasks, and
     * chosenId copies one of them per mode. startPoint and endPoint hold city ids in modes 2 and 3
     * and the typed text in mode 1.
     */
    private String defaultCountryId, singleCountryId, multiCountryId, countryId, cityName, countryName, startPoint, endPoint;

    /**
     * tripType is 1, 2 or 3 for the country, single and multi radio. licenseType and cardType are
     * 2 or 1. personCount stays null until the people picker is used.
     */
    private Integer licenseType, cardType, tripType, personCount;

    /**
     * Rebuilt by every city load and index-parallel to cityNames; both are set to null before each
     * request.
     */
    private List<LabelValue> cityItems;
    private String[] cityNames, countryNames;

    /**
     * startTime and endTime are epoch milliseconds as decimal strings. startDate holds the same
     * start moment in the display format and seeds the end picker.
     */
    private String chosenId, jid, jdate, startDate, startTime, endTime;
    
    /**
     * noSubsidy leaves the subsidy out of the price and is true only in mode 1. hasPresetCity is
     * set once in onCreate and decides what the country and single radios restore.
     */
    private boolean noSubsidy = true, hasPresetCity = false;
    /**
     * The last total computed by updatePrice. validateBooking rejects 0, and buildBookingParams
     * sends the value as text.
     */
    private float price;
    /**
     * Built from the car-model response; each TokenInfo carries the cid as its value and the cname
     * as its label.
     */
    private List<TokenInfo> carTypes;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // In each branch the checked button turns white and its siblings black, so exactly one
        // highlighted button shows per group.
        if (group == scopeRadioGroup) {
            switch (checkedId) {
                case R.id.europ_driver_scope_country_radio:

                    ((RadioButton) scopeRadioGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) scopeRadioGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    ((RadioButton) scopeRadioGroup.getChildAt(2)).setTextColor(Color.BLACK);

                    // Mode 1 hides the subsidy row, which matches noSubsidy being set to true
                    // below.
                    countryLayout.setVisibility(View.VISIBLE);
                    singleLayout.setVisibility(View.GONE);
                    subLayout.setVisibility(View.GONE);

                    // Set before updatePrice, so the shown total drops the subsidy at once.
                    noSubsidy = true;
                    tripType = 1;
                    // This may still be null if DefaultCountryIdTask has not returned yet; that
                    // task writes chosenId itself on success.
                    chosenId = defaultCountryId;
                    // Every mode switch clears both points and their shown city names, so no
                    // selection carries over from one mode to another.
                    startPoint = null;
                    endPoint = null;

                    startCityText.setText("");
                    endCityText.setText("");

                    // Recomputes the total with noSubsidy just changed. For example, a base of 200
                    // with a subsidy of 50 shows 250 in modes 2 and 3 and 200 here.
                    updatePrice();

                    // Without a preset city, entering country mode clears countryId so a country
                    // must be picked again. With a preset one, the intent's country and city are restored.
                    if (!hasPresetCity) {
                        countryId = null;
                    }
                    else {
                        cityId = getIntent().getStringExtra("city_id");
                        countryId = getIntent().getStringExtra("country_id");
                    }

                    break;

                case R.id.europ_driver_scope_singl_radio:

                    ((RadioButton) scopeRadioGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) scopeRadioGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) scopeRadioGroup.getChildAt(2)).setTextColor(Color.BLACK);

                    countryLayout.setVisibility(View.GONE);
                    singleLayout.setVisibility(View.VISIBLE);
                    // Single mode shows the country picker text and hides the free-text country
                    // input; mode 3 does the reverse.
                    singleCountryText.setVisibility(View.VISIBLE);
                    multiCountryInput.setVisibility(View.GONE);
                    subLayout.setVisibility(View.VISIBLE);

                    // From here on the subsidy counts toward the price.
                    noSubsidy = false;
                    tripType = 2;
                    chosenId = singleCountryId;
                    startPoint = null;
                    endPoint = null;

                    startCityText.setText("");
                    endCityText.setText("");

                    updatePrice();

                    if (hasPresetCity) {
                        countryId = getIntent().getStringExtra("country_id");
                        // In this mode cityId is set to the country id, so area carries the
                        // country; the single-country picker does the same.
                        cityId = countryId;
                    }
                    else {
                        // Without a preset city, a country must be picked in the single-country
                        // picker before the start or end city can load.
                        countryId = null;
                    }

                    break;

                case R.id.europ_driver_scope_multi_radio:

                    ((RadioButton) scopeRadioGroup.getChildAt(2)).setTextColor(Color.WHITE);
                    ((RadioButton) scopeRadioGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    ((RadioButton) scopeRadioGroup.getChildAt(0)).setTextColor(Color.BLACK);

                    countryLayout.setVisibility(View.GONE);
                    singleLayout.setVisibility(View.VISIBLE);
                    singleCountryText.setVisibility(View.GONE);
                    multiCountryInput.setVisibility(View.VISIBLE);
                    subLayout.setVisibility(View.VISIBLE);

                    noSubsidy = false;
                    // Mode 3 needs no country id because its cities come from loadMultiCities.
                    // cityId keeps whatever it held and is still sent as area.
                    countryId = null;
                    tripType = 3;
                    chosenId = multiCountryId;
                    startPoint = null;
                    endPoint = null;

                    startCityText.setText("");
                    endCityText.setText("");

                    updatePrice();

                    break;
            }
        }

        else if (group == cardGroup) {
            switch (checkedId) {
                case R.id.europ_driver_scope_card1:

                    // card1 maps to 2 and card2 to 1; onCreate starts cardType at 2, the value
                    // card1 sets.
                    cardType = 2;
                    ((RadioButton) cardGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) cardGroup.getChildAt(1)).setTextColor(Color.BLACK);

                    break;

                case R.id.europ_driver_scope_card2:

                    cardType = 1;
                    ((RadioButton) cardGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) cardGroup.getChildAt(0)).setTextColor(Color.BLACK);

                    break;
            }
        }

        else if (group == licenseGroup) {
            switch (checkedId) {
                case R.id.europ_driver_scope_license1:

                    // license1 maps to 2 and license2 to 1; onCreate starts licenseType at 2, the
                    // value license1 sets.
                    licenseType = 2;
                    ((RadioButton) licenseGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) licenseGroup.getChildAt(1)).setTextColor(Color.BLACK);

                    break;

                case R.id.europ_driver_scope_license2:

                    licenseType = 1;
                    ((RadioButton) licenseGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) licenseGroup.getChildAt(0)).setTextColor(Color.BLACK);

                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Start and end texts are both written and reparsed with this one pattern, so changing it
        // affects both directions.
        DateFormat df_disp = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // Defaults to now; the time cases overwrite it from the shown text when that text parses.
        final Calendar calendar = Calendar.getInstance();

        switch (v.getId()) {

            case R.id.europ_driver_scope_country:

                // Does nothing until CountryLoadTask has filled countryNames; before that, or
                // after a failed load, a tap has no effect.
                if ((countryNames != null) && (countryNames.length > 0)) {
                    // When nothing has been chosen yet, the picker opens on the first country.
                    String defCountry = (countryText.getText().toString() == null || countryText.getText().toString().isEmpty()) ?
                            countryNames[0] : countryText.getText().toString();

                    ListPickerDialog countryDialog = new ListPickerDialog(this, countryNames, defCountry, new ListPickerDialog.ListPickerListener() {

                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String value, int which) {
                            dialog.dismiss();
                            countryText.setText(value);
                            // The pickers index countryItems with the same position as
                            // countryNames; both are filled in one loop. The id holds the
                            // country "cid".
                            countryId = countryItems.get(which).getId();

                            // A city from the previous country would not match, so the city is
                            // cleared; the empty string fails validateBooking just as null does.
                            cityText.setText("");
                            cityId = "";
                        }
                    }, getString(R.string.select_dlg_country));

                    countryDialog.show();
                }

                break;

            case R.id.europ_driver_scope_city:

                // The city list depends on a picked or preset country; without one only a toast
                // shows.
                if (countryId != null) {
                    // This refills cityNames and cityItems before the dialog reads them. A failed
                    // response leaves them unset.
                    loadCities(countryId);
                    // cityNames is null when the request threw or was not SUCCESS, and a
                    // zero-length array when the country has no cities; both reach the same toast.
                    if ((cityNames != null) && (cityNames.length > 0)) {
                        String defCity = (cityText.getText().toString() == null || cityText.getText().toString().isEmpty()) ?
                                cityNames[0] : cityText.getText().toString();

                        ListPickerDialog cityDialog = new ListPickerDialog(this, cityNames, defCity, new ListPickerDialog.ListPickerListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onItemSelected(Dialog dialog, String value, int which) {
                                dialog.dismiss();
                                cityText.setText(value);
                                // The index matches because buildCitiesWithCode filled cityNames
                                // and cityItems in the same loop.
                                cityId = cityItems.get(which).getId();
                            }
                        }, getString(R.string.select_dlg_city));

                        cityDialog.show();
                    }

                    else {
                        Toast.makeText(this, getString(R.string.booking_empty_other_country), Toast.LENGTH_LONG).show();
                    }
                }

                else {
                    Toast.makeText(this, getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.europ_driver_scope_single_country_spin:

                // Also gated on the loaded country list. This picker drives mode 2, where the
                // country id also becomes cityId.
                if ((countryNames != null) && (countryNames.length > 0)) {
                    String defCountry = (singleCountryText.getText().toString() == null || singleCountryText.getText().toString().isEmpty()) ?
                            countryNames[0] : singleCountryText.getText().toString();

                    ListPickerDialog singleCountryDialog = new ListPickerDialog(this, countryNames, defCountry, new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String value, int which) {
                            dialog.dismiss();

                            singleCountryText.setText(value);
                            // Picking a country resets both points and their texts, because city
                            // ids from the previous country would not belong to the new one.
                            countryId = countryItems.get(which).getId();
                            startCityText.setText("");
                            startPoint = "";
                            endCityText.setText("");
                            endPoint = "";
                            cityId = countryItems.get(which).getId();
                        }
                    }, getString(R.string.select_dlg_country));

                    singleCountryDialog.show();
                }

                break;

            case R.id.europ_driver_scope_start_city:

                // Mode 2 loads the cities of the picked country, mode 3 loads the list from
                // loadMultiCities, and mode 1 loads nothing, so the dialog then uses whatever list
                // was fetched last.
                if (tripType == 2) {
                    if (countryId == null) {
                        Toast.makeText(this, getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
                        break;
                    }

                    else {
                        loadCities(countryId);

                        // Catches a successful but empty list early; a null list falls through to
                        // the check below, which covers both cases.
                        if (cityNames != null && cityNames.length < 1) {
                            Toast.makeText(this, getString(R.string.booking_empty_other_country), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }

                else if (tripType == 3) {
                    loadMultiCities();
                }

                // Stops here when no list is available, so cityNames[0] below is never read from
                // an empty array.
                if (cityNames == null || cityNames.length < 1) {
                    Toast.makeText(this, getString(R.string.booking_empty_other_country), Toast.LENGTH_LONG).show();
                    break;
                }

                // Opens on the current start city, or on the first city when none is chosen.
                String defCityName = startCityText.getText().toString() == null || startCityText.getText().toString().isEmpty() ? cityNames[0] : startCityText.getText().toString();

                ListPickerDialog startCityDialog = new ListPickerDialog(this, cityNames, defCityName, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        startCityText.setText(value);
                        // The stored point is the city's id: the "id" from loadCities in mode 2
                        // or the "aid" from loadMultiCities in mode 3. It is not the shown name.
                        startPoint = cityItems.get(which).getId();
                    }
                }, getString(R.string.select_dlg_city));

                startCityDialog.show();

                break;

            case R.id.europ_driver_scope_end_city:

                // Uses the same loading and checks as the start city, so in mode 2 both pickers
                // list the same country's cities.
                if (tripType == 2) {
                    if (countryId == null) {
                        Toast.makeText(this, getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
                        break;
                    }

                    else {
                        loadCities(countryId);

                        if (cityNames != null && cityNames.length < 1) {
                            Toast.makeText(this, getString(R.string.booking_empty_other_country), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }

                else if (tripType == 3) {
                    loadMultiCities();
                }

                if (cityNames == null || cityNames.length < 1) {
                    Toast.makeText(this, getString(R.string.booking_empty_other_country), Toast.LENGTH_LONG).show();
                    break;
                }

                // Reuses defCityName declared in the start-city case, since all cases of the
                // switch share one scope.
                defCityName = endCityText.getText().toString() == null || endCityText.getText().toString().isEmpty() ? cityNames[0] : endCityText.getText().toString();

                ListPickerDialog endCityDialog = new ListPickerDialog(this, cityNames, defCityName, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        endCityText.setText(value);
                        // Same as the start point: the id of whichever city list was loaded
                        // last.
                        endPoint = cityItems.get(which).getId();
                    }
                }, getString(R.string.select_dlg_city));

                endCityDialog.show();

                break;

            case R.id.europ_driver_scope_start_time:

                // Reopens the picker at the previously chosen time; text that fails to parse is
                // ignored and the picker starts at now.
                if (startTimeText.getText().toString() != null && !startTimeText.getText().toString().isEmpty()) {
                    try {
                        calendar.setTime(df_disp.parse(startTimeText.getText().toString()));
                    } catch (ParseException e) {
                    }
                }

                WheelDateTimePickerDialog startTimeDialog = new WheelDateTimePickerDialog(this, calendar, new WheelDateTimePickerDialog.OnDateTimePickedListener() {

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar calendar) {
                        dialog.dismiss();
                        // A time that is not after now is rejected with a toast and leaves all
                        // fields unchanged.
                        if (!Applications.instance.isAfterNow(calendar)) {
                            Toast.makeText(EuropDriverScopeActivity.this, getString(R.string.select_time_then_curr_time), Toast.LENGTH_LONG).show();
                        }

                        else {
                            startTimeText.setText(df_disp.format(calendar.getTime()));

                            // Kept as milliseconds for the request and for the end-time
                            // comparison, and formatted again as startDate to seed the end picker.
                            startTime = String.valueOf(calendar.getTimeInMillis());
                            startDate = df_disp.format(calendar.getTime());

                            // A new start clears the end, so an end chosen against the old start
                            // has to be picked again.
                            endTimeText.setText("");
                            endTime = null;
                        }
                    }
                }, getString(R.string.select_dlg_time));

                startTimeDialog.show();

                break;

            case R.id.europ_driver_scope_end_time:

                // With an end already chosen, the picker opens at that end; otherwise it opens at
                // the start time, and with no start it refuses to open.
                if (endTimeText.getText().toString() != null && !endTimeText.getText().toString().isEmpty()) {
                    try {
                        calendar.setTime(df_disp.parse(endTimeText.getText().toString()));
                    } catch (ParseException e) {
                    }
                }

                else {
                    if (startDate == null) {
                        Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_1), Toast.LENGTH_LONG).show();
                        break;
                    }

                    else {
                        try {
                            calendar.setTime(df_disp.parse(startDate));
                        } catch (ParseException e) {
                        }
                    }
                }

                WheelDateTimePickerDialog endTimeDialog = new WheelDateTimePickerDialog(this, calendar, new WheelDateTimePickerDialog.OnDateTimePickedListener() {

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar calendar) {
                        dialog.dismiss();
                        // startTime is set here: the end picker opens only after a start has been
                        // confirmed, and a new start clears the end text. An end equal to or
                        // before the start, such as the same minute, is rejected.
                        if (Long.parseLong(startTime) >= calendar.getTimeInMillis()) {
                            Toast.makeText(EuropDriverScopeActivity.this, getString(R.string.booking_total_intro_empty_date_10), Toast.LENGTH_LONG).show();
                            endTimeText.setText("");
                        }
                        else {
                            endTimeText.setText(df_disp.format(calendar.getTime()));
                            endTime = String.valueOf(calendar.getTimeInMillis());
                        }
                    }
                }, getString(R.string.select_dlg_time));

                endTimeDialog.show();

                break;

            case R.id.europ_driver_scope_number:

                // The people list runs from "1" to "60"; the shown string is parsed into
                // personCount on selection.
                String[] nums = new String[60];

                for (int i = 0; i < 60; i++) {
                    nums[i] = String.valueOf(i + 1);
                }

                String defPerson = (numberText.getText().toString() == null || numberText.getText().toString().isEmpty()) ?
                        nums[0] : numberText.getText().toString();

                ListPickerDialog numDialog = new ListPickerDialog(this, nums, defPerson, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        numberText.setText(value);
                        personCount = Integer.parseInt(value);
                    }
                }, getString(R.string.select_dlg_people));

                numDialog.show();

                break;

            case R.id.europ_driver_scope_daily:

                // The rate range depends on the car type, so a type must be chosen first.
                if (typeAdapter.getSelectedValue() == null) {
                    Toast.makeText(this, getString(R.string.booking_driver_empty_type), Toast.LENGTH_LONG).show();
                    break;
                }

                // The selected value is the car type's cid as returned by the server, parsed here
                // as an int.
                int type = Integer.parseInt(typeAdapter.getSelectedValue());
                String[] dailyValues;
                boolean needSelect = false;

                // car types 1-4 use the lower daily rate range
                if (type == 1 || type == 2 || type == 3 || type == 4) {
                    // Ten rates for these types: 50, 100, and so on up to 500.
                    dailyValues = new String[10];

                    for (int i = 0; i < 10; i++) {
                        dailyValues[i] = String.valueOf((i + 1) * 50);
                    }
                }

                else {
                    // Fifteen rates for any other type: (0+6)*50 = 300 up to (14+6)*50 = 1000.
                    dailyValues = new String[15];

                    for (int i = 0; i < 15; i++) {
                        dailyValues[i] = String.valueOf((i + 6) * 50);
                    }
                }

                // Checks whether the shown rate belongs to the new list. After switching from type
                // 1 with 100 to type 5, for example, 100 is absent and the dialog opens on 300
                // instead.
                for (int i = 0; i < dailyValues.length; i++) {
                    if (dailyText.getText().toString().equals(dailyValues[i])) {
                        needSelect = true;
                        break;
                    }
                }

                String defDailyCharge = (dailyText.getText().toString() == null || dailyText.getText().toString().isEmpty() || !needSelect) ?
                        dailyValues[0] : dailyText.getText().toString();

                ListPickerDialog dailyDialog = new ListPickerDialog(this, dailyValues, defDailyCharge, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        dailyText.setText(value);
                        updatePrice();
                    }
                }, getString(R.string.select_dlg_price1));

                dailyDialog.show();

                break;

            case R.id.europ_driver_scope_daily_days:

                // Half-day steps from 0.5 to 30.0. The float cast makes each text look like "1.0",
                // which updatePrice reads with parseFloat.
                String[] dayValues = new String[60];
                for (int i = 0; i < 60; i++) {
                    dayValues[i] = String.valueOf((float)((i + 1) * 0.5));
                }

                // When empty, the picker opens on the second entry, "1.0".
                String defDailyDays = (dailyDaysText.getText().toString() == null || dailyDaysText.getText().toString().isEmpty()) ?
                        dayValues[1] : dailyDaysText.getText().toString();

                ListPickerDialog dailyDaysDialog = new ListPickerDialog(this, dayValues, defDailyDays, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        dailyDaysText.setText(value);
                        updatePrice();
                    }
                }, getString(R.string.select_dlg_price2));

                dailyDaysDialog.show();

                break;

            case R.id.europ_driver_scope_tips:

                // Tips run from 0 to 100 in steps of 10; when empty, the picker opens on 10.
                String[] tipsValues = new String[11];

                for (int i = 0; i <= 10; i++) {
                    tipsValues[i] = String.valueOf(i * 10);
                }

                String defTipsValue = (tipsText.getText().toString() == null || tipsText.getText().toString().isEmpty()) ?
                        tipsValues[1] : tipsText.getText().toString();

                ListPickerDialog tipsDialog = new ListPickerDialog(this, tipsValues, defTipsValue, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        tipsText.setText(value);
                        updatePrice();
                    }
                }, getString(R.string.select_dlg_price3));

                tipsDialog.show();

                break;

            case R.id.europ_driver_scope_tips_days:

                // The same half-day list as the daily days, again opening on "1.0" when empty.
                String[] tipsDaysValues = new String[60];

                for (int i = 0; i < 60; i++) {
                    tipsDaysValues[i] = String.valueOf((float)((i + 1) * 0.5));
                }

                String defTipsDays = (tipsDaysText.getText().toString() == null || tipsDaysText.getText().toString().isEmpty()) ?
                        tipsDaysValues[1] : tipsDaysText.getText().toString();

                ListPickerDialog tipsDaysDialog = new ListPickerDialog(this, tipsDaysValues, defTipsDays, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        tipsDaysText.setText(value);
                        updatePrice();
                    }
                }, getString(R.string.select_dlg_price2));

                tipsDaysDialog.show();

                break;

            case R.id.europ_driver_scope_subsidy:

                // Subsidy runs from 0 to 500 in steps of 10 and opens on 0 when empty.
                String[] subsidyValues = new String[51];

                for (int i = 0; i <= 50; i++) {
                    subsidyValues[i] = String.valueOf(i * 10);
                }

                String defSubsidyValue = (subsidyText.getText().toString() == null || subsidyText.getText().toString().isEmpty()) ?
                        subsidyValues[0] : subsidyText.getText().toString();

                ListPickerDialog subsidyDialog = new ListPickerDialog(this, subsidyValues, defSubsidyValue, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String value, int which) {
                        dialog.dismiss();
                        subsidyText.setText(value);
                        // In mode 1 the chosen subsidy is kept in the text but left out of the
                        // total.
                        updatePrice();
                    }
                }, getString(R.string.select_dlg_price4));

                subsidyDialog.show();

                break;

            case R.id.europ_driver_scope_start_booking:

                // Mode 1 reads its points from the typed inputs at submit time; modes 2 and 3
                // already hold city ids from the pickers.
                if (tripType == 1) {
                    startPoint = startPointerInput.getText().toString();
                    endPoint = endPointerInput.getText().toString();
                }

                if (validateBooking()) {

                    // Validation runs before the network check, so form errors are reported even
                    // while offline.
                    if (!Applications.isNetworkAvailable(this)) {
                        Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A stored usermodel counts as logged in, and the request then goes out in the
                    // background.
                    if (Applications.preferenceStore.get("usermodel") != null) {
                        new BookingSubmitTask().execute();
                    }

                    else {
                        // not logged in: keep the booking parameters and go to registration first
                        Applications.loginTarget = 12;
                        // The params are built now, so the uid in them is whatever preferenceStore
                        // holds before registration.
                        Applications.mapU = buildBookingParams();

                        startActivity(new Intent(this, RegisterActivity.class));
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    }
                }
                
                break;
            case R.id.europ_driver_scope_back:
                // Finishing without a result; the slide animation runs in the opposite direction
                // to forward navigation.
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);

        // This has to come before setContentView for the window feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_europ_driver_scope);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.europ_driver_scope_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);
        
        // jid is sent with the booking when it is non-empty; the location extras preset the
        // country and city.
        jid = getIntent().getStringExtra("jid");
        jdate = getIntent().getStringExtra("jdate");

        cityId = getIntent().getStringExtra("city_id");
        cityName = getIntent().getStringExtra("city_name");
        countryId = getIntent().getStringExtra("country_id");
        countryName = getIntent().getStringExtra("country_name");

        // These are the starting values before any radio event: mode 1, and 2 for license and
        // card, the values the first button of each group sets.
        tripType = 1;
        licenseType = 2;
        cardType = 2;

        // While offline, no data views are bound and no task starts; only the back button gets a
        // listener.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
        else {
            scrollView = (ScrollView) findViewById(R.id.europ_driver_scope_scroll);
            typeGrid = (GridView) findViewById(R.id.europ_driver_scope_type_grid);
            // Starts with an empty list so the grid has an adapter until CarModelLoadTask swaps in
            // the real types.
            typeAdapter = new CheckListAdapter(this, new ArrayList<TokenInfo>(), false);
            typeGrid.setAdapter(typeAdapter);

            // Its result is delivered on the main thread after onCreate returns, so the views
            // bound below are ready by then.
            new CarModelLoadTask().execute();

            scopeRadioGroup = (RadioGroup) findViewById(R.id.europ_driver_scope_radio_group);
            scopeRadioGroup.setOnCheckedChangeListener(this);
            countryLayout = (LinearLayout) findViewById(R.id.europ_driver_scope_country_layout);
            singleLayout = (LinearLayout) findViewById(R.id.europ_driver_scope_single_layout);
            singleCountryText = (TextView) findViewById(R.id.europ_driver_scope_single_country_spin);
            countryText = (TextView) findViewById(R.id.europ_driver_scope_country);
            cityText = (TextView) findViewById(R.id.europ_driver_scope_city);
            startCityText = (TextView)findViewById(R.id.europ_driver_scope_start_city);
            startCityText.setOnClickListener(this);
            endCityText = (TextView) findViewById(R.id.europ_driver_scope_end_city);
            endCityText.setOnClickListener(this);
            multiCountryInput = (EditText) findViewById(R.id.europ_driver_scope_multi_country_inp);
            startTimeText = (TextView) findViewById(R.id.europ_driver_scope_start_time);
            startTimeText.setOnClickListener(this);
            endTimeText = (TextView) findViewById(R.id.europ_driver_scope_end_time);
            endTimeText.setOnClickListener(this);
            numberText = (TextView) findViewById(R.id.europ_driver_scope_number);
            numberText.setOnClickListener(this);
            payText = (TextView) findViewById(R.id.europ_driver_scope_pay);
            subLayout = (LinearLayout) findViewById(R.id.europ_driver_scope_sub_lay);
            dailyText = (TextView) findViewById(R.id.europ_driver_scope_daily);
            dailyText.setOnClickListener(this);
            dailyDaysText = (TextView) findViewById(R.id.europ_driver_scope_daily_days);
            dailyDaysText.setOnClickListener(this);
            tipsText = (TextView) findViewById(R.id.europ_driver_scope_tips);
            tipsText.setOnClickListener(this);
            tipsDaysText = (TextView) findViewById(R.id.europ_driver_scope_tips_days);
            tipsDaysText.setOnClickListener(this);
            subsidyText = (TextView) findViewById(R.id.europ_driver_scope_subsidy);
            subsidyText.setOnClickListener(this);
            payText = (TextView) findViewById(R.id.europ_driver_scope_pay);

            // These four run concurrently. Until DefaultCountryIdTask returns, chosenId is null,
            // and until CountryLoadTask returns, the country pickers do nothing.
            new CountryLoadTask().execute();
            new DefaultCountryIdTask().execute();
            new SingleCountryIdTask().execute();
            new MultiCountryIdTask().execute();

            startPointerInput = (EditText) findViewById(R.id.europ_driver_scope_start_pointer);
            endPointerInput = (EditText) findViewById(R.id.europ_driver_scope_end_pointer);
            propInput = (EditText) findViewById(R.id.europ_driver_scope_prop);

            cardGroup = (RadioGroup) findViewById(R.id.europ_driver_scope_card_group);
            cardGroup.setOnCheckedChangeListener(this);
            licenseGroup = (RadioGroup) findViewById(R.id.europ_driver_scope_license_group);
            licenseGroup.setOnCheckedChangeListener(this);

            Button startBookingBtn = (Button) findViewById(R.id.europ_driver_scope_start_booking);
            startBookingBtn.setOnClickListener(this);

            // Sets the pay text from whatever the price fields hold at start.
            updatePrice();

            // a city passed in by the caller fixes country and city, so their pickers stay disabled
            if (cityId != null && !cityId.isEmpty()) {
                hasPresetCity = true;
                countryText.setText(countryName);
                cityText.setText(cityName);
                singleCountryText.setText(countryName);
            }
            else {
                hasPresetCity = false;
                // Only without a preset city do the three location pickers become clickable.
                countryText.setOnClickListener(this);
                cityText.setOnClickListener(this);
                singleCountryText.setOnClickListener(this);
            }
        }

        // The back button is bound outside the network branch, so it works even while offline.
        ImageView backImg = (ImageView) findViewById(R.id.europ_driver_scope_back);
        backImg.setOnClickListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Posts the common params plus uid to the car-model endpoint. A RestClientException leaves the
     * result null, which onPostExecute ignores without any message.
     */
    class CarModelLoadTask extends AsyncTask<String, Void, Map> {

        @Override
        protected Map doInBackground(String... params) {

            String url;
            Map map = new HashMap<>();
            Map result = null;

            Applications.instance.prepareRequest();
            url = Applications.buildUrl(getString(R.string.url_view_driver_cars_model), new String[0]);

            Applications.instance.addCommonParams(map);
            map.put("uid", Applications.preferenceStore.get("uid"));

            ClientHttpRequestFactory httpsRequestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpsRequestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                // A return_code of SUCCESS means data holds the list of car types; any other code
                // shows err_code_desc.
                if(result.get("return_code").toString().equals("SUCCESS")) {
                    buildCarTypes((List) result.get("data"));

                    // The new adapter is built from carTypes with every item unselected.
                    typeAdapter = new CheckListAdapter(EuropDriverScopeActivity.this, carTypes, false);
                    typeGrid.setAdapter(typeAdapter);

                    // Sizes the grid by the number of types, so all of them are laid out.
                    Applications.instance.setGridViewHeight(typeGrid, carTypes.size());
                }

                else {
                    Toast.makeText(EuropDriverScopeActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Fetches the country list once. The common params are its only request fields, and a failure
     * just leaves the country pickers inert.
     */
    class CountryLoadTask extends AsyncTask<String, Void, Map> {

        @Override
        protected Map doInBackground(String... params) {

            String url;
            Map result = null;
            Map map = new HashMap<>();

            Applications.instance.prepareRequest();
            url = Applications.buildUrl(getString(R.string.url_get_europ_country_data), new String[0]);

            Applications.instance.addCommonParams(map);

            ClientHttpRequestFactory httpsRequestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpsRequestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                if(result.get("return_code").toString().equals("SUCCESS")) {
                    // Fills countryNames and countryItems, which every country picker reads.
                    buildCountries((List) result.get("data"));
                }

                else {
                    Toast.makeText(EuropDriverScopeActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * DefaultCountryIdTask, SingleCountryIdTask and MultiCountryIdTask post the same common params
     * to the same endpoint, and each stores the ccid of the reply in its own field; only this one
     * also sets chosenId, since the screen starts in mode 1.
     */
    class DefaultCountryIdTask extends AsyncTask<String, Void, Map> {

        @Override
        protected Map doInBackground(String... params) {

            String url;
            Map result = null;

            url = Applications.buildUrl(getString(R.string.url_booking_get_autho_id), new String[0]);

            Map map = new HashMap<>();
            Applications.instance.addCommonParams(map);

            ClientHttpRequestFactory httpsRequestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpsRequestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                if(result.get("return_code").toString().equals("SUCCESS")) {
                    defaultCountryId = (String) result.get("ccid");
                    // This overwrites chosenId even if the user has already switched modes before
                    // the reply arrived.
                    chosenId = defaultCountryId;
                }

                else {
                    Toast.makeText(EuropDriverScopeActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    class SingleCountryIdTask extends AsyncTask<String, Void, Map> {

        @Override
        protected Map doInBackground(String... params) {

            String url;
            Map result = null;

            url = Applications.buildUrl(getString(R.string.url_booking_get_autho_id), new String[0]);

            Map map = new HashMap<>();
            Applications.instance.addCommonParams(map);

            ClientHttpRequestFactory httpsRequestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpsRequestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                if(result.get("return_code").toString().equals("SUCCESS")) {
                    // Read only when the single radio is checked; a reply arriving after that does
                    // not update chosenId.
                    singleCountryId = (String) result.get("ccid");
                }

                else {
                    Toast.makeText(EuropDriverScopeActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    class MultiCountryIdTask extends AsyncTask<String, Void, Map> {

        @Override
        protected Map doInBackground(String... params) {

            String url;
            Map result = null;

            url = Applications.buildUrl(getString(R.string.url_booking_get_autho_id), new String[0]);

            Map map = new HashMap<>();
            Applications.instance.addCommonParams(map);

            ClientHttpRequestFactory httpsRequestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpsRequestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                if(result.get("return_code").toString().equals("SUCCESS")) {
                    // Read only when the multi radio is checked; a reply arriving after that does
                    // not update chosenId.
                    multiCountryId = (String) result.get("ccid");
                }

                else {
                    Toast.makeText(EuropDriverScopeActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    // loads the cities of a country synchronously on the calling thread
    private void loadCities(final String code) {

        String url;
        Map map = new HashMap<>();
        Map result = null;

        Applications.instance.prepareRequest();
        url = Applications.buildUrl(getString(R.string.url_phone_region), new String[0]);

        Applications.instance.addCommonParams(map);

        // The country id goes out as the level parameter.
        map.put("level", code);

        // Cleared first, so a failed or non-SUCCESS reply leaves both null, which the callers test
        // for.
        cityNames = null;
        cityItems = null;

        ClientHttpRequestFactory httpsRequestFactory = Applications.createRequestFactory();
        RestTemplate restTemplate = new RestTemplate(httpsRequestFactory);
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

        try {
            result = restTemplate.postForObject(url, map, Map.class);
            // Only a SUCCESS reply fills the lists; a RestClientException from the request is
            // swallowed.
            if(result.get("return_code").toString().equals("SUCCESS")) {
                buildCitiesWithCode((List) result.get("data"));
            }
        } catch (RestClientException e) {
        }
    }

    // loads all European cities synchronously on the calling thread
    private void loadMultiCities() {

        String url;
        Map map = new HashMap<>();
        Map result = null;

        Applications.instance.prepareRequest();
        url = Applications.buildUrl(getString(R.string.url_myschedule_get_europ_city), new String[0]);

        // Cleared before the request, as in loadCities, so the pickers see null after any failure.
        cityNames = null;
        cityItems = null;

        Applications.instance.addCommonParams(map);

        ClientHttpRequestFactory httpsRequestFactory = Applications.createRequestFactory();
        RestTemplate restTemplate = new RestTemplate(httpsRequestFactory);
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

        try {
            result = restTemplate.postForObject(url, map, Map.class);
            if(result.get("return_code").toString().equals("SUCCESS")) {
                buildCitiesByAid((List) result.get("data"));
            }
        } catch (RestClientException e) {
        }
    }


    /**
     * Builds countryNames and countryItems index by index from cname and cid. An empty data list
     * gives a zero-length array, which the pickers treat as no countries.
     */
    private void buildCountries(List data) {
        countryNames = new String[data.size()];
        countryItems = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            Map row = (Map) data.get(i);

            countryNames[i] = row.get("cname").toString();
            countryItems.add(new LabelValue((String) row.get("cid"), (String) row.get("cname"), ""));
        }
    }

    /**
     * cid passes through String.valueOf, so a numeric id in the JSON becomes its text; for
     * example, 3 becomes "3", which the daily-rate case parses back.
     */
    private void buildCarTypes(List data) {

        carTypes = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            Map item = (Map) data.get(i);
            carTypes.add(new TokenInfo(String.valueOf(item.get("cid")), (String) item.get("cname"), false));
        }

    }

    /**
     * The name becomes the picker label, and id, name and code go into the matching item at the
     * same index.
     */
    private void buildCitiesWithCode(List data) {
        cityNames = new String[data.size()];
        cityItems = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            Map row = (Map) data.get(i);

            cityNames[i] = row.get("name").toString();
            // These items keep "id" as the id and the "code" value as the third field.
            cityItems.add(new LabelValue((String) row.get("id"), (String) row.get("name"), (String) row.get("code")));
        }
    }

    /**
     * Same shape as buildCitiesWithCode, but it reads the multi-city reply.
     */
    private void buildCitiesByAid(List data) {
        cityNames = new String[data.size()];
        cityItems = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            Map row = (Map) data.get(i);

            cityNames[i] = row.get("name").toString();
            // These items use "aid" as the id, so mode 3 sends "aid" values as points.
            cityItems.add(new LabelValue((String) row.get("aid"), (String) row.get("name"), ""));
        }
    }
    
    // total in euro (daily rate * days + tips * days, plus subsidy outside country mode) and its RMB equivalent
    private void updatePrice() {
        // Starts at 0, so an empty subsidy text adds nothing.
        float subsidy = 0;

        // The base is rate times days and is reset to 0 when either is empty, so an old total does
        // not carry over. For example, 100 and 2.5 give 250.
        if (dailyText.getText().toString() != null && !dailyText.getText().toString().isEmpty() && dailyDaysText.getText().toString() != null && !dailyDaysText.getText().toString().isEmpty()) {
            price = Integer.parseInt(dailyText.getText().toString()) * Float.parseFloat(dailyDaysText.getText().toString());
        }

        else {
            price = 0;
        }

        if (tipsText.getText().toString() != null && !tipsText.getText().toString().isEmpty() && tipsDaysText.getText().toString() != null && !tipsDaysText.getText().toString().isEmpty()) {
            // Tips are added the same way: 20 and 2.0 add 40, so 250 becomes 290.
            price += Integer.parseInt(tipsText.getText().toString()) * Float.parseFloat(tipsDaysText.getText().toString());
        }

        if (subsidyText.getText().toString() != null && !subsidyText.getText().toString().isEmpty()) {
            subsidy = Integer.parseInt(subsidyText.getText().toString());
        }

        // Modes 2 and 3 add the subsidy, so with 50 the 290 becomes 340; mode 1 keeps 290.
        price = noSubsidy ? price : price + subsidy;

        String euro = String.format("%.2f", price);
        // The second amount is the total times the fixed factor 6.0: 340 shows as "340.00" and
        // "2040.00".
        String rmb = String.format("%.2f", price * 6.0F);

        payText.setText(getString(R.string.euro_rmb_pay, euro, rmb));
    }

    /**
     * Shows a LoadingDialog for the length of the request, posts the booking, and on success moves
     * to the booking list.
     */
    class BookingSubmitTask extends AsyncTask<Map, Void, Map> {

        LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Created on the main thread before the background work starts, and dismissed first
            // thing in onPostExecute.
            progressDialog = new LoadingDialog(EuropDriverScopeActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(Map... params) {
            String url;
            Map result = null;

            url = Applications.buildUrl(getString(R.string.url_booking_driver_yuyue), new String[0]);

            ClientHttpRequestFactory httpsRequestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpsRequestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            try {
                // The params are built on the background thread from the current fields and views.
                result = restTemplate.postForObject(url, buildBookingParams(), Map.class);
            } catch (RestClientException e) {
            }

            return result;

        }

        @Override
        protected void onPostExecute(Map result) {

            progressDialog.dismiss();

            if (result != null) {

                if(result.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(EuropDriverScopeActivity.this, (String)result.get("return_msg"), Toast.LENGTH_LONG).show();

                    // The reply's sn is passed on, then this screen finishes, so going back skips
                    // the filled form.
                    Intent intent = new Intent(EuropDriverScopeActivity.this, BookingSuccessListActivity.class);
                    intent.putExtra("sn", (String)result.get("sn"));
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }

                else {
                    // A reply other than SUCCESS keeps the form as it is so the user can retry.
                    Toast.makeText(EuropDriverScopeActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }

            }

            else {
                // A null result, which follows any request exception, is reported as a network
                // problem.
                Toast.makeText(EuropDriverScopeActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, which shows its own toast:
     * the mode-specific fields first, then times, car type, people and price.
     */
    private boolean validateBooking() {

        if (tripType == 1) {

            // Mode 1 needs a country and a city from the pickers or the intent, plus both typed
            // points.
            if (countryId == null || countryId.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
                return false;
            }

            if (cityId == null || cityId.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
                return false;
            }

            if (startPoint == null || startPoint.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_driver_start_pointer), Toast.LENGTH_LONG).show();
                return false;
            }

            if (endPoint == null || endPoint.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_driver_end_pointer), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        else if (tripType == 2) {

            // Mode 2 checks cityId, which holds the country id here, and reports a missing value
            // with the country message.
            if (cityId == null || cityId.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
                return false;
            }

            if (startPoint == null || startPoint.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_driver_start_city), Toast.LENGTH_LONG).show();
                return false;
            }

            if (endPoint == null || endPoint.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_driver_end_city), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        else if (tripType == 3) {

            // Mode 3 needs the free-text countries in place of a country id.
            if (multiCountryInput.getText().toString() == null || multiCountryInput.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_driver_empty_country), Toast.LENGTH_LONG).show();
                return false;
            }

            if (startPoint == null || startPoint.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_driver_start_city), Toast.LENGTH_LONG).show();
                return false;
            }

            if (endPoint == null || endPoint.isEmpty()) {
                Toast.makeText(this, getString(R.string.booking_driver_end_city), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // The time pickers set these values only after their own checks, so any set value has
        // already passed them.
        if (startTime == null || startTime.isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_driver_start_time), Toast.LENGTH_LONG).show();
            return false;
        }

        if (endTime == null || endTime.isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_driver_end_time), Toast.LENGTH_LONG).show();
            return false;
        }

        if (typeAdapter.getSelectedValue() == null) {
            Toast.makeText(this, getString(R.string.booking_driver_empty_type), Toast.LENGTH_LONG).show();
            return false;
        }

        // The picker only offers 1 to 60, so in practice this catches a count that was never
        // picked.
        if (personCount == null || personCount == 0) {
            Toast.makeText(this, getString(R.string.booking_rest_empty_people), Toast.LENGTH_LONG).show();
            return false;
        }

        // Uses the total from the last updatePrice. In mode 1 a subsidy alone still leaves 0 and
        // fails here.
        if (price == 0.0) {
            Toast.makeText(this, getString(R.string.booking_driver_empty_price), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Assembles the request map from the common params and the current state. It is used both by
     * BookingSubmitTask and to park the booking before registration.
     */
    private Map buildBookingParams() {

        Map result = new HashMap<>();
        Applications.instance.addCommonParams(result);

        result.put("uid", Applications.preferenceStore.get("uid"));
        // cid is the per-mode id from the id tasks, not a country picked by the user.
        result.put("cid", chosenId);
        result.put("cat", 1);
        result.put("type", tripType);
        result.put("cn", personCount);
        // area is sent in every mode, carrying whatever cityId holds at that moment.
        result.put("area", cityId);

        // Modes 2 and 3 send the picked city ids; mode 1 rereads the typed inputs.
        if (tripType == 2 || tripType == 3) {
            result.put("here", startPoint);
            result.put("here1", endPoint);
        }

        else if (tripType == 1) {
            result.put("here", startPointerInput.getText().toString());
            result.put("here1", endPointerInput.getText().toString());
        }

        // via is sent in every mode and is empty unless text was typed.
        result.put("via", multiCountryInput.getText().toString());
        result.put("car", typeAdapter.getSelectedValue());
        result.put("dtime", startTime);
        result.put("etime", endTime);
        // The price goes as float text; 340, for example, is sent as "340.0".
        result.put("price", String.valueOf(price));
        result.put("nl", licenseType);
        result.put("ng", cardType);
        result.put("desc", propInput.getText().toString());

        // jid is added only when the intent supplied a non-empty one.
        if (jid != null && !jid.isEmpty()) {
            result.put("jid", jid);
        }

        return result;
    }
}
