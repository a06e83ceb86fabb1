/*
 * Gathers the choices for a Europe tour booking into a BookingTotalModel: routes, tour nature,
 * counts, cities and dates. It then passes that model to EuropTotalBookingIntroActivity. onCreate
 * starts five background requests. Their results fill the route grid, the entry, exit and transit
 * city lists, and two ccid values. Each picker callback writes its choice both to a TextView and
 * to the model. A radio group switches between total and oversea mode, which changes the visible
 * fields, the ccid sent and the validator used. The dates must be picked in order: first date,
 * then end date; in oversea mode, first, second, third, then end date.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.calnedor.services.adapter.MultiCheckAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.BookingTotalModel;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.ListPickerDialog.ListPickerListener;
import com.calnedor.services.utils.dialog.WheelDatePickerDialog;
import com.calnedor.services.utils.dialog.WheelDatePickerDialog.OnDatePickedListener;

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

public class EuropTotalBookingActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Set to this instance in onCreate and never cleared here, so it keeps pointing at the most
	 * recently created screen.
	 */
	public static Activity currentActivity;

	private TextView peopleView;
	private TextView dateSpinner;
	private TextView citySpinner;
	private TextView cityView1;
	private TextView cityView2;
    private TextView cityView3;
    private TextView firstDateView;
    private TextView secondDateView;
    private TextView thirdDateView;
	private TextView endDateView;

    private RadioGroup tripTypeGroup;
    private RadioGroup natureGroup;
    /**
     * Starts true to match the default total mode. It selects the validator run on Next, the ccid
     * copied into the model, the lower bound for the end date and the flag extra sent with the
     * intent.
     */
    private boolean isTotalTrip = true;

	/**
	 * Created empty in onCreate and filled one field at a time by the picker callbacks and the
	 * Next handler, then sent as the "model" extra.
	 */
	private BookingTotalModel bookingModel;
    // 欧洲航线
    private List<TokenInfo> roads;
    /**
     * Only assigned when the network check in onCreate passes, so it stays null when there is no
     * connection.
     */
    public GridView roadGrid;
    private MultiCheckAdapter roadAdapter;
	// 欧洲城市数据
	private String[] cityNames1;
	/**
	 * Built at the same indexes as cityNames1, so the position the picker reports for a name is
	 * also the index of that city's LabelValue and id.
	 */
	private List<LabelValue> cityList1;
    private String[] cityNames2;
    private List<LabelValue> cityList2;
    private String[] cityNames3;
    private List<LabelValue> cityList3;
    private String domesticCcid;      // 总行程的 ccid 值
    private String overseaCcid;       // 出境游的 ccid 值
    /**
     * Copied from domesticCcid or overseaCcid when the mode changes, or when AuthIdTask finishes
     * while total mode is active; written into the model only when Next is tapped.
     */
    private String selectedCcid;

    /**
     * The first date, formatted with the display pattern and set together with firstDate. It seeds
     * the end-date picker in total mode and the second-date picker, and gates both when their
     * views are empty.
     */
    private String startDate;
    /**
     * Holds the second date, formatted with the display pattern and set by the second-date picker.
     * It seeds and gates the third-date picker when that view is empty.
     */
    private String endDate;
    /**
     * Holds the third date, formatted with the display pattern and set by the third-date picker.
     * In oversea mode it seeds and gates the end-date picker when that view is empty.
     */
    private String overseaEndDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_europ_total_booking);

		currentActivity = this;
		bookingModel = new BookingTotalModel();
        // A natureType of 1 matches the value set by the first nature option. A peopleCount of 30
        // means the people check in validateOverseaBooking passes even if no people count is ever
        // picked.
        bookingModel.setNatureType(1);
        bookingModel.setPeopleCount(30);
		LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.europ_total_booking_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		// Offline, none of the requests start and only the back button gets a listener. Every
		// other view stays without a click handler, and roadAdapter and roadGrid remain null.
		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
            // AsynTask to get authorization id
            new AuthIdTask().execute();
            // Both ccid tasks post the same common parameters to the same URL. The reply that
            // AuthIdTask receives becomes domesticCcid, and the reply that OverseaAuthIdTask
            // receives becomes overseaCcid.
            new OverseaAuthIdTask().execute();
            roadGrid = (GridView)this.findViewById(R.id.europ_total_booking_road_grid);
            // Sets an empty adapter so the grid has one before RoadDataTask replies; applyRoadData
            // swaps in a new adapter built from the fetched routes.
            roadAdapter = new MultiCheckAdapter(this, new ArrayList<TokenInfo>(), false);
            roadGrid.setAdapter(roadAdapter);
			// AsynTask to get road data
            new RoadDataTask().execute();
			// AsynTask to get city and country number list
			new CityCountryTask().execute();
			// AsynTask to get europe cities list
			new EuropCityTask().execute();

            // Each task's onPostExecute runs on the main thread after onCreate returns, so the
            // views found below are assigned before any reply is applied.
            tripTypeGroup = (RadioGroup) findViewById(R.id.europ_total_booking_radio_group);
            tripTypeGroup.setOnCheckedChangeListener(this);
			peopleView = (TextView) findViewById(R.id.europ_total_booking_number);
			peopleView.setOnClickListener(this);
            dateSpinner = (TextView) findViewById(R.id.europ_total_booking_date_spinner);
            dateSpinner.setOnClickListener(this);
			citySpinner = (TextView) findViewById(R.id.europ_total_booking_city_spinner);
			citySpinner.setOnClickListener(this);
			cityView1 = (TextView) findViewById(R.id.europ_total_booking_edit1);
			cityView1.setOnClickListener(this);
			cityView2 = (TextView) findViewById(R.id.europ_total_booking_edit2);
			cityView2.setOnClickListener(this);
			cityView3 = (TextView) findViewById(R.id.europ_total_booking_edit3);
			cityView3.setOnClickListener(this);
            firstDateView = (TextView) findViewById(R.id.europ_total_booking_edit4);
            firstDateView.setOnClickListener(this);
			endDateView = (TextView) findViewById(R.id.europ_total_booking_edit5);
			endDateView.setOnClickListener(this);
            secondDateView = (TextView) findViewById(R.id.europ_total_booking_edit6);
            secondDateView.setOnClickListener(this);
            thirdDateView = (TextView) findViewById(R.id.europ_total_booking_edit7);
            thirdDateView.setOnClickListener(this);
            natureGroup = (RadioGroup) findViewById(R.id.europ_total_booking_nature_group);
            natureGroup.setOnCheckedChangeListener(this);
			Button nextView = (Button) findViewById(R.id.europ_total_booking_next);
			nextView.setOnClickListener(this);
		}

		ImageView backView = (ImageView) this.findViewById(R.id.europ_total_booking_back);
		backView.setOnClickListener(this);
	}

    /**
     * Replaces roads with one unchecked TokenInfo per entry. String.valueOf turns an id of any
     * JSON type into text, for example a numeric 12 becomes "12", while "name" is cast to String.
     * data must be non-null.
     */
    private void buildRoadList(List<Map> data) {
        roads = new ArrayList<TokenInfo>();
        for (int i = 0; i < data.size(); i++) {
            Map map = data.get(i);
            TokenInfo ti = new TokenInfo(String.valueOf(map.get("id")), (String) map.get("name"), false);
            roads.add(ti);
        }
    }

	// build map for the 1 category
	private void buildCityList(List<Map> data) {

		// Both arrays are rebuilt from scratch, so a later reply would replace the earlier
		// choices. "aid", "name" and "pid" are cast to String and must arrive as strings.
		cityNames1 = new String[data.size()];
		cityList1 = new ArrayList<LabelValue>();

		for (int i = 0; i < data.size(); i++) {
			Map map = data.get(i);

			cityNames1[i] = map.get("name").toString();
			LabelValue lv = new LabelValue((String) map.get("aid"), (String) map.get("name"), (String) map.get("pid"));
			cityList1.add(lv);
		}
	}

	// async task to get city and country number
	class CityCountryTask extends AsyncTask<String, Integer, Map> {

		/**
		 * Runs on the worker thread through doInBackground. The JSON converter lets postForObject
		 * read the reply as a Map. A RestClientException is swallowed and turns into a null
		 * return, which applyCityCountry ignores.
		 */
		protected Map fetchCityCountry(String... params) {
			
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_myschedule_get_city_country));
			Map<String, String> requestParams = new HashMap<String, String>();
			Applications.instance.addCommonParams(requestParams);
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

			Map response = null;
			try {
				response = restTemplate.postForObject(url, requestParams, Map.class);
			} catch (RestClientException e) {
			}

			return response;
		}

		/**
		 * Runs on the main thread. Data is used only when "return_code" is exactly "SUCCESS"; any
		 * other code shows "err_code_desc" in a toast, and a null result shows nothing.
		 */
		protected void applyCityCountry(Map result) {
			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					List<Map> data = (List<Map>) result.get("data");
					buildCityList(data);
				} else {
					Toast.makeText(EuropTotalBookingActivity.this, result.get("err_code_desc").toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		}

		protected Map doInBackground(String... params) {
			return fetchCityCountry(params);
		}

		protected void onPostExecute(Map result) {
			applyCityCountry(result);
		}
	}

    // build map for the 2,3 category
    private void buildCityLists(List<Map> data) {
        cityNames2 = new String[data.size()];
        cityNames3 = new String[data.size()];
        cityList2 = new ArrayList<LabelValue>();
        cityList3 = new ArrayList<LabelValue>();

        for (int i = 0; i < data.size(); i++) {
            Map map = data.get(i);

            cityNames2[i] = map.get("name").toString();
            cityNames3[i] = map.get("name").toString();
            LabelValue lv2 = new LabelValue((String) map.get("aid"), (String) map.get("name"), "");
            cityList2.add(lv2);
            LabelValue lv3 = new LabelValue((String) map.get("aid"), (String) map.get("name"), "");
            cityList3.add(lv3);
        }
    }

	// AsyncTask to get europ city list
	class EuropCityTask extends AsyncTask<Integer, Integer, Map> {

		/**
		 * Same request pattern as fetchCityCountry. A RestClientException yields null, and
		 * applyEuropCities then leaves the lists unset, so the exit and transit pickers do not
		 * open.
		 */
		protected Map fetchEuropCities(Integer... params) {
			String url = Applications.buildUrl(getString(R.string.url_myschedule_get_europ_city));
			Map<String, String> requestParams = new HashMap<String, String>();
			Applications.instance.addCommonParams(requestParams);
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

			Map response = null;
			try {
				response = restTemplate.postForObject(url, requestParams, Map.class);
			} catch (RestClientException e) {
			}

			return response;
		}

		/**
		 * On success the two lists are rebuilt; on an error code the server's description is shown
		 * in a long toast.
		 */
		protected void applyEuropCities(Map result) {
			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					List<Map> data = (List<Map>) result.get("data");
					buildCityLists(data);
				} else {
					Toast.makeText(EuropTotalBookingActivity.this, result.get("err_code_desc").toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		}

		protected Map doInBackground(Integer... params) {
			return fetchEuropCities(params);
		}

		protected void onPostExecute(Map result) {
			applyEuropCities(result);
		}
	}

    // AsyncTask to get road data
    class RoadDataTask extends AsyncTask<String, Integer, Map> {

        protected Map fetchRoadData(String... params) {

            Applications.instance.prepareRequest();
            String url = Applications.buildUrl(getString(R.string.url_get_road_data));
            Map<String, String> requestParams = new HashMap<String, String>();
            Applications.instance.addCommonParams(requestParams);
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map response = null;
            try {
                response = restTemplate.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return response;
        }

        /**
         * Builds a new adapter over roads with no boxes checked and passes the route count to
         * setGridViewHeight, so the grid is sized from the number of items.
         */
        protected void applyRoadData(Map result) {
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    List<Map> data = (List<Map>) result.get("data");
                    buildRoadList(data);
                    roadAdapter = new MultiCheckAdapter(EuropTotalBookingActivity.this, roads, false);
                    roadGrid.setAdapter(roadAdapter);
                    Applications.instance.setGridViewHeight(roadGrid, roads.size());
                } else {
                    Toast.makeText(EuropTotalBookingActivity.this, result.get("err_code_desc").toString(),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        protected Map doInBackground(String... params) {
            return fetchRoadData(params);
        }

        protected void onPostExecute(Map result) {
            applyRoadData(result);
        }
    }

    // AsyncTask to get authorization id
    class AuthIdTask extends AsyncTask<String, Integer, Map> {

        protected Map fetchAuthId(String... params) {

            String url = Applications.buildUrl(getString(R.string.url_booking_get_autho_id));
            Map<String, String> requestParams = new HashMap<String, String>();
            Applications.instance.addCommonParams(requestParams);
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map response = null;
            try {
                response = restTemplate.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return response;
        }

        /**
         * selectedCcid is updated only while total mode is active. If the user already switched to
         * oversea mode, selectedCcid keeps overseaCcid; switching back later copies domesticCcid
         * in onCheckedChanged.
         */
        protected void applyAuthId(Map result) {
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    domesticCcid = (String) result.get("ccid");
                    // for default
                    if (isTotalTrip) {
                        selectedCcid = domesticCcid;
                    }
                } else {
                    Toast.makeText(EuropTotalBookingActivity.this, (String) result.get("err_code_desc"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        protected Map doInBackground(String... params) {

            return fetchAuthId(params);
        }

        protected void onPostExecute(Map result) {

            applyAuthId(result);
        }
    }

    // AsyncTask to get authorization id
    class OverseaAuthIdTask extends AsyncTask<String, Integer, Map> {

        protected Map fetchOverseaAuthId(String... params) {

            String url = Applications.buildUrl(getString(R.string.url_booking_get_autho_id));
            Map<String, String> requestParams = new HashMap<String, String>();
            Applications.instance.addCommonParams(requestParams);
            ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map response = null;
            try {
                response = restTemplate.postForObject(url, requestParams, Map.class);
            } catch (RestClientException e) {
            }

            return response;
        }

        /**
         * Does not touch selectedCcid. Oversea mode copies overseaCcid when its radio button is
         * checked, so it takes whatever value overseaCcid holds at that moment.
         */
        protected void applyOverseaAuthId(Map result) {
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    overseaCcid = (String) result.get("ccid");
                } else {
                    Toast.makeText(EuropTotalBookingActivity.this, (String) result.get("err_code_desc"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        protected Map doInBackground(String... params) {

            return fetchOverseaAuthId(params);
        }

        protected void onPostExecute(Map result) {

            applyOverseaAuthId(result);
        }
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == tripTypeGroup) {
            switch (checkedId) {
                case R.id.europ_total_booking_total_radio:
                    ((RadioButton) tripTypeGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) tripTypeGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    // A total trip hides the third city and the second and third dates, and
                    // validateTotalBooking does not check transitCityId, secondDate or thirdDate.
                    cityView3.setVisibility(View.GONE);
                    secondDateView.setVisibility(View.GONE);
                    thirdDateView.setVisibility(View.GONE);
                    isTotalTrip = true;
                    // If AuthIdTask has not replied yet this copies null, and applyAuthId fills
                    // selectedCcid when the reply arrives because total mode is active.
                    selectedCcid = domesticCcid;
                    break;
                // Showing the extra views does not clear anything, so a city or date picked in an
                // earlier oversea session stays in the model after switching modes.
                case R.id.europ_total_booking_oversea_radio:
                    ((RadioButton) tripTypeGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) tripTypeGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    cityView3.setVisibility(View.VISIBLE);
                    secondDateView.setVisibility(View.VISIBLE);
                    thirdDateView.setVisibility(View.VISIBLE);
                    isTotalTrip = false;
                    selectedCcid = overseaCcid;
                    break;
            }
        } else if (group == natureGroup) {
            switch (checkedId) {
                case R.id.europ_total_booking_tour_san:
                    ((RadioButton) natureGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) natureGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    ((RadioButton) natureGroup.getChildAt(2)).setTextColor(Color.BLACK);
                    // The nature options map to a natureType of 1, 2 and 3. This path never
                    // produces 0, the value the validators reject.
                    bookingModel.setNatureType(1);
                    break;
                case R.id.europ_total_booking_tour_single:
                    ((RadioButton) natureGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) natureGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) natureGroup.getChildAt(2)).setTextColor(Color.BLACK);
                    bookingModel.setNatureType(2);
                    break;
                case R.id.europ_total_booking_tour_vip:
                    ((RadioButton) natureGroup.getChildAt(2)).setTextColor(Color.WHITE);
                    ((RadioButton) natureGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    ((RadioButton) natureGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    bookingModel.setNatureType(3);
                    break;
            }
        }
	}

	@Override
	public void onClick(View v) {
		// One calendar and one formatter are created per tap and captured by that tap's picker
		// callbacks. The pattern is used both to display dates and to parse them back, so
		// displayed text, startDate, endDate and overseaEndDate round-trip through the same
		// format.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy - MM -  dd");

		switch (v.getId()) {
		case R.id.europ_total_booking_back:
			this.finish();
			this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.europ_total_booking_number:
			// Offers "1" to "60". When the view is empty, numbers[24], which is "25", is
			// highlighted. Every item is numeric text, so the parseInt in the callback succeeds
			// and replaces the default people count of 30.
			String[] numbers = new String[60];
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = String.valueOf(i + 1);
			}
			String value = peopleView.getText().toString();
			if (value == null || value.isEmpty()) {
				value = numbers[24];
			}
			new ListPickerDialog(this, numbers, value, new ListPickerListener() {
				@Override
				public void onCancel(Dialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void onItemSelected(Dialog dialog, String item, int position) {
					dialog.dismiss();
					peopleView.setText(item);
                    bookingModel.setPeopleCount(Integer.parseInt(item));
				}
			}, getString(R.string.select_dlg_people)).show();

			break;
        case R.id.europ_total_booking_date_spinner:
            // The picker offers "1" to "30" and highlights "8" when the view is empty. The pick is
            // stored as dayCount, which validateOverseaBooking requires to be non-zero.
            String[] dateNumbers = new String[30];
            for (int i = 0; i < dateNumbers.length; i++) {
                dateNumbers[i] = String.valueOf(i + 1);
            }
            String value1 = dateSpinner.getText().toString();
            if (value1 == null || value1.isEmpty()) {
                value1 = dateNumbers[7];
            }
            new ListPickerDialog(this, dateNumbers, value1, new ListPickerListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onItemSelected(Dialog dialog, String item, int position) {
                    dialog.dismiss();
                    dateSpinner.setText(item);
                    bookingModel.setDayCount(Integer.parseInt(item));
                }
            }, getString(R.string.select_dlg_number)).show();

            break;
		case R.id.europ_total_booking_city_spinner:
			// The picker offers "1" to "20" and highlights "3" when the view is empty. The pick is
			// stored as countryCount, which validateOverseaBooking requires to be non-zero.
			String[] cityNumbers = new String[20];
			for (int i = 0; i < cityNumbers.length; i++) {
				cityNumbers[i] = String.valueOf(i + 1);
			}
            String value2 = citySpinner.getText().toString();
            if (value2 == null || value2.isEmpty()) {
                value2 = cityNumbers[2];
            }
			new ListPickerDialog(this, cityNumbers, value2, new ListPickerListener() {
				@Override
				public void onCancel(Dialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void onItemSelected(Dialog dialog, String item, int position) {
					dialog.dismiss();
					citySpinner.setText(item);
                    bookingModel.setCountryCount(Integer.parseInt(item));
				}
			}, getString(R.string.select_dlg_number)).show();

			break;
		// The picker opens only after CityCountryTask has filled cityNames1; before that, or after
		// a failed request, a tap does nothing. When the view is empty the first name is
		// highlighted.
		case R.id.europ_total_booking_edit1:
			if (cityNames1 != null && cityNames1.length > 0) {
				String value3 = cityView1.getText().toString();
				if (value3 == null || value3.isEmpty()) {
					value3 = cityNames1[0];
				}
				new ListPickerDialog(this, cityNames1, value3, new ListPickerListener() {
					@Override
					public void onCancel(Dialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onItemSelected(Dialog dialog, String item, int position) {
						dialog.dismiss();
						cityView1.setText(item);
						// The picker position indexes cityList1, which was built in the same order
						// as cityNames1, so the model gets the aid of the name shown.
						bookingModel.setEntryCityId(cityList1.get(position).getId());
					}
				}, getString(R.string.select_dlg_city)).show();
			}

			break;
        case R.id.europ_total_booking_edit2:
			// Depends on EuropCityTask having filled cityNames2; the chosen position maps to
			// cityList2 in the same way as for the entry city.
			if (cityNames2 != null && cityNames2.length > 0) {
				String value4 = cityView2.getText().toString();
				if (value4 == null || value4.isEmpty()) {
					value4 = cityNames2[0];
				}
				new ListPickerDialog(this, cityNames2, value4, new ListPickerListener() {
					@Override
					public void onCancel(Dialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onItemSelected(Dialog dialog, String item, int position) {
						dialog.dismiss();
						cityView2.setText(item);
                        bookingModel.setExitCityId(cityList2.get(position).getId());
					}
				}, getString(R.string.select_dlg_city)).show();
			}
			break;
        case R.id.europ_total_booking_edit3:
            // Uses cityNames3, which holds the same names as cityNames2 but feeds the transit city
            // id instead of the exit city id.
            if (cityNames3 != null && cityNames3.length > 0) {
                String value5 = cityView3.getText().toString();
                if (value5 == null || value5.isEmpty()) {
                    value5 = cityNames3[0];
                }
                new ListPickerDialog(this, cityNames3, value5, new ListPickerListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemSelected(Dialog dialog, String item, int position) {
                        dialog.dismiss();
                        cityView3.setText(item);
                        bookingModel.setTransitCityId(cityList3.get(position).getId());
                    }
                }, getString(R.string.select_dlg_city)).show();
            }

            break;
        case R.id.europ_total_booking_edit4:
            // Seeds the picker from the date already shown; if parsing throws, the calendar keeps
            // the current time. An empty view also starts at the current time.
            if (firstDateView.getText().toString() != null && !firstDateView.getText().toString().isEmpty()) {
                try {
                    calendar.setTime(sdf.parse(firstDateView.getText().toString()));
                } catch (ParseException e) {
                }
            }
            new WheelDatePickerDialog(this, calendar, true, new OnDatePickedListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(Dialog dialog, Calendar calendar) {
                    dialog.dismiss();
                    // Applications decides whether the picked date is allowed. On rejection only a
                    // toast is shown, so the earlier view text, firstDate and startDate are kept.
                    boolean ok = Applications.instance.isValidBookingDate(calendar);
                    if (!ok) {
                        Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.select_date_then_curr_date),
                                Toast.LENGTH_LONG).show();
                    } else {
                        firstDateView.setText(sdf.format(calendar.getTime()));
                        // firstDate holds the first date as epoch milliseconds in string form. The
                        // end-date check parses it back, and both validators test it for
                        // emptiness.
                        bookingModel.setFirstDate(String.valueOf(calendar.getTimeInMillis()));
                        startDate = sdf.format(calendar.getTime());
                    }
                }
            }, getString(R.string.select_dlg_date)).show();
            break;
		case R.id.europ_total_booking_edit5:
			// An existing end date seeds the picker. An empty view seeds from startDate in total
			// mode or from overseaEndDate in oversea mode, and each mode first checks that its
			// seed has been picked.
			if (endDateView.getText().toString() != null && !endDateView.getText().toString().isEmpty()) {
				try {
					calendar.setTime(sdf.parse(endDateView.getText().toString()));
				} catch (ParseException e) {
				}
			}else{
				if (!isTotalTrip) {
					// overseaEndDate and thirdDate are written together when the third date is
					// confirmed, so requiring overseaEndDate here means thirdDate is set before it is
					// parsed below.
					if (overseaEndDate == null) {
						Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.booking_total_intro_empty_date_4),
								Toast.LENGTH_LONG).show();
						// Leaves onClick without opening the picker, so no end date can be chosen
						// until the third date exists.
						return;
					}
				} else {
					// startDate and firstDate are written together when the first date is
					// confirmed, so this guard also ensures firstDate holds millis before it is
					// parsed below.
					if (startDate == null) {
						Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.booking_total_intro_empty_date_1),
								Toast.LENGTH_LONG).show();
						return;
					}
				}

                try {
                    if (isTotalTrip) {
                        calendar.setTime(sdf.parse(startDate));
                    } else {
                        calendar.setTime(sdf.parse(overseaEndDate));
                    }
                } catch (ParseException e) {
                }
			}
			new WheelDatePickerDialog(this, calendar, true, new OnDatePickedListener() {
				@Override
				public void onCancel(Dialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void onConfirm(Dialog dialog, Calendar calendar) {
					dialog.dismiss();
					// The end date must be strictly later than the earlier date, compared in epoch
					// milliseconds. For a total trip that is the first date, held in firstDate; for
					// an oversea trip it is the third date, held in thirdDate.
					float stdDateTime = 0;
					if (isTotalTrip) {
						stdDateTime = Float.parseFloat(bookingModel.getFirstDate());
                    } else {
						// This check runs even when the end-date view already had text, because
						// the guard above applies only to an empty view.
						if (bookingModel.getThirdDate() == null) {
							Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.booking_total_intro_empty_date_4),
									Toast.LENGTH_LONG).show();
							return;
						}
						stdDateTime = Float.parseFloat(bookingModel.getThirdDate());
					}
					// The comparison is strict. For example, an end date whose millis equal the
					// lower bound fails and clears the view.
					boolean ok = stdDateTime < calendar.getTimeInMillis();

					if (!ok) {
						Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.booking_total_intro_empty_date_10),
								Toast.LENGTH_LONG).show();
						// Only the displayed text is cleared; an endDate stored by an earlier
						// accepted pick stays in the model.
						endDateView.setText("");
					} else {
						endDateView.setText(sdf.format(calendar.getTime()));
						// endDate holds the end date in milliseconds, and both validators require
						// it.
						bookingModel.setEndDate(String.valueOf(calendar.getTimeInMillis()));
					}
				}
			}, getString(R.string.select_dlg_date)).show();
			break;
        case R.id.europ_total_booking_edit6:
            // Seeds from the shown second date, or else from startDate. An empty second-date view
            // therefore requires the first date to have been picked.
            if (secondDateView.getText().toString() != null && !secondDateView.getText().toString().isEmpty()) {
                try {
                    calendar.setTime(sdf.parse(secondDateView.getText().toString()));
                } catch (ParseException e) {
                }
            } else {
                if (startDate == null) {
                    Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.booking_total_intro_empty_date_1),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    calendar.setTime(sdf.parse(startDate));
                } catch (ParseException e) {
                }
            }
            new WheelDatePickerDialog(this, calendar, true, new OnDatePickedListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(Dialog dialog, Calendar calendar) {
                    dialog.dismiss();
                    // Checked only through isValidBookingDate, not against the first date. The
                    // third-date picker is the one that compares against this date.
                    boolean ok = Applications.instance.isValidBookingDate(calendar);
                    if (!ok) {
                        Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.select_date_then_curr_date),
                                Toast.LENGTH_LONG).show();
                    } else {
                        secondDateView.setText(sdf.format(calendar.getTime()));
                        // secondDate holds the second date in milliseconds. The third-date check
                        // compares against it, and validateOverseaBooking requires it.
                        bookingModel.setSecondDate(String.valueOf(calendar.getTimeInMillis()));
                        endDate = sdf.format(calendar.getTime());
                    }
                }
            }, getString(R.string.select_dlg_date)).show();
            break;
        case R.id.europ_total_booking_edit7:
            // Seeds from the shown third date, or else from endDate, which holds the formatted
            // second date. An empty view therefore requires the second date first.
            if (thirdDateView.getText().toString() != null && !thirdDateView.getText().toString().isEmpty()) {
                try {
                    calendar.setTime(sdf.parse(thirdDateView.getText().toString()));
                } catch (ParseException e) {
                }
            } else {
                if (endDate == null) {
                    Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.booking_total_intro_empty_date_3),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    calendar.setTime(sdf.parse(endDate));
                } catch (ParseException e) {
                }
            }
            new WheelDatePickerDialog(this, calendar, true, new OnDatePickedListener() {
                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(Dialog dialog, Calendar calendar) {
                    dialog.dismiss();
                    // The third date must be later than the second date, whose millis are stored
                    // in secondDate by the second-date picker.
                    boolean ok = Float.parseFloat(bookingModel.getSecondDate()) < calendar.getTimeInMillis();
                    if (!ok) {
                        Toast.makeText(EuropTotalBookingActivity.this, getString(R.string.booking_total_intro_empty_date_21),
                                Toast.LENGTH_LONG).show();
                        // A rejected pick clears only the text; thirdDate and overseaEndDate keep
                        // any earlier accepted value.
                        thirdDateView.setText("");
                    } else {
                        thirdDateView.setText(sdf.format(calendar.getTime()));
                        // thirdDate holds the third date in milliseconds. In oversea mode this is the
                        // lower bound for the end date.
                        bookingModel.setThirdDate(String.valueOf(calendar.getTimeInMillis()));
                        overseaEndDate = sdf.format(calendar.getTime());
                    }
                }
            }, getString(R.string.select_dlg_date)).show();
            break;
		case R.id.europ_total_booking_next:

            // Both branches validate, join the checked route values with "-", copy selectedCcid,
            // and start the intro screen. They differ only in the validator and the flag extra.
            if (isTotalTrip) {
                boolean success = validateTotalBooking();
                if (success) {
                    StringBuffer sb = new StringBuffer();
                    List<String> values = roadAdapter.getCheckedValues();
                    // For checked values "3", "7" and "9" the loop builds "3-7-9"; with one value
                    // no separator is added.
                    for (int i = 0; i < values.size(); i++) {
                        sb.append(values.get(i));
                        if (i != values.size() - 1) {
                            sb.append("-");
                        }
                    }

                    // The model's ccid field carries the selected ccid, and roads carries the
                    // joined road values.
                    bookingModel.setCcid(selectedCcid);
                    bookingModel.setRoads(sb.toString());
                    Intent intent = new Intent(this, EuropTotalBookingIntroActivity.class);
                    intent.putExtra("model", bookingModel);
                    // The intro screen receives "total" here and the string "flag" in the oversea
                    // branch, which is how the two modes are told apart.
                    intent.putExtra("flag", "total");
                    startActivity(intent);
                    this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
            } else {
                boolean success = validateOverseaBooking();
                if (success) {
                    StringBuffer sb1 = new StringBuffer();
                    List<String> values1 = roadAdapter.getCheckedValues();
                    for (int i = 0; i < values1.size(); i++) {
                        sb1.append(values1.get(i));
                        if (i != values1.size() - 1) {
                            sb1.append("-");
                        }
                    }
                    bookingModel.setCcid(selectedCcid);
                    bookingModel.setRoads(sb1.toString());
                    Intent intent = new Intent(this, EuropTotalBookingIntroActivity.class);
                    intent.putExtra("model", bookingModel);
                    // Same as the total branch except that validateOverseaBooking ran and the flag
                    // extra is the string "flag".
                    intent.putExtra("flag", "flag");
                    startActivity(intent);
                    this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
            }

			break;
		}
	}


    /**
     * Runs the checks in a fixed order and shows a toast only for the first one that fails, so one
     * tap reports at most one problem. It returns true only when every check passes. roadAdapter
     * is null when onCreate ran without a network connection.
     */
    private boolean validateTotalBooking() {
        boolean ok = false;

        if (roadAdapter == null || roadAdapter.getCheckedValues().size() == 0) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_road), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getNatureType() == 0){
            Toast.makeText(this, getString(R.string.cat_role_list_op_empty_tour), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getEntryCityId() == null || bookingModel.getEntryCityId().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_city_1), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getExitCityId() == null || bookingModel.getExitCityId().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_city_2), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getFirstDate() == null || bookingModel.getFirstDate().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_1), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getEndDate() == null || bookingModel.getEndDate().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_2), Toast.LENGTH_LONG).show();
        }  else {
            ok = true;
        }
        return ok;
    }

    /**
     * This adds countryCount, dayCount, transitCityId, the second and third dates and peopleCount to the
     * checks of validateTotalBooking.
     */
    private boolean validateOverseaBooking() {
        // Stops at the first failed check. Unlike validateTotalBooking, it checks the country and
        // day counts before the cities and the people count last.
        boolean ok = false;

        if (roadAdapter == null || roadAdapter.getCheckedValues().size() == 0) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_road), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getNatureType() == 0){
            Toast.makeText(this, getString(R.string.cat_role_list_op_empty_tour), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getCountryCount() == 0){
            Toast.makeText(this, getString(R.string.myschedule_create_empty_arean), Toast.LENGTH_LONG).show();
        }else if (bookingModel.getDayCount() == 0){
            Toast.makeText(this, getString(R.string.myschedule_create_empty_dayn), Toast.LENGTH_LONG).show();
        }else if (bookingModel.getEntryCityId() == null || bookingModel.getEntryCityId().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_city_1), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getExitCityId() == null || bookingModel.getExitCityId().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_city_2), Toast.LENGTH_LONG).show();
        }else if (bookingModel.getTransitCityId() == null || bookingModel.getTransitCityId().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_city_3), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getFirstDate() == null || bookingModel.getFirstDate().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_1), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getSecondDate() == null || bookingModel.getSecondDate().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_3), Toast.LENGTH_LONG).show();
        } else if (bookingModel.getThirdDate() == null || bookingModel.getThirdDate().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_4), Toast.LENGTH_LONG).show();
        }  else if (bookingModel.getEndDate() == null || bookingModel.getEndDate().isEmpty()) {
            Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_2), Toast.LENGTH_LONG).show();
        }  else if (bookingModel.getPeopleCount() == 0){
            Toast.makeText(this, getString(R.string.booking_rest_empty_people), Toast.LENGTH_LONG).show();
        } else {
            ok = true;
        }
        return ok;
    }
}
