/*
 * Runs the first booking step: the user picks a country, then a city, then a date, and the choices
 * are passed on to Yuyue_DaiTwoActivity. onCreate starts CountryLoadTask. Choosing a country
 * starts CityLoadTask for that country's id. Both tasks post the common request parameters with
 * RestTemplate and read the reply as a Map, which fills the parallel id and name lists behind the
 * picker dialogs. The static instance lets a later step close this screen once a booking succeeds.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.utils.dialog.ListPickerDialog;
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
 * 司机预约
 */
public class Yuyue_DaiActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate. Yuyue_DaiNextActivity casts it back and calls finish() on it after a
	 * successful booking, so it must point at this activity while that step runs.
	 */
	public static Activity instance;
	private TextView countryView, cityView, dateView;
	private String countryId, cityId, cityName, selectedTime;
	/**
	 * Each items list runs parallel to its names array: a name at index i and its id at index i
	 * come from the same server entry. The dialogs show the names, and the chosen index is looked
	 * up in the items list.
	 */
	private List<DualTextModel> countryItems, cityItems;
	private String[] countryNames, cityNames;

	// Input checker, country/city/time check
	private boolean validateInput()
	{
		Activity ctx = this;
		// Checks run in the order country, city, time and stop at the first gap. With neither
		// country nor city set, only the country field is flagged and toasted.
		boolean isOk = true;

		if (countryId == null || countryId.isEmpty()) {
			Toast.makeText(ctx, this.getString(R.string.booking_dai_empty_country), Toast.LENGTH_LONG).show();
			countryView.setError(this.getString(R.string.booking_dai_empty_country));
			isOk = false;
		}
		else if (cityId == null || cityId.isEmpty()) {
			Toast.makeText(ctx, this.getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
			cityView.setError(this.getString(R.string.booking_dai_empty_city));
			isOk = false;
		}
		else if (selectedTime == null || selectedTime.isEmpty()) {
			Toast.makeText(ctx, this.getString(R.string.booking_dai_empty_time), Toast.LENGTH_LONG).show();
			dateView.setError(this.getString(R.string.booking_dai_empty_time));
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Expects each entry to be a map with string values under "id" and "name", and rebuilds both
	 * structures from scratch. An empty list leaves them empty, so the country picker will not
	 * open.
	 */
	private void loadCountries(List countries)
	{
		countryItems = new ArrayList<DualTextModel>();
		countryNames = new String[countries.size()];

		for (int i = 0; i < countries.size(); i ++) {
			Map map = (Map) countries.get(i);
			countryItems.add(new DualTextModel((String) map.get("id"), (String) map.get("name")));
			countryNames[i] = (String) map.get("name");
		}
	}

	/**
	 * Same as loadCountries, but the server keys are "cid" and "cname".
	 */
	private void loadCities(List cities)
	{
		cityItems = new ArrayList<DualTextModel>();
		cityNames = new String[cities.size()];

		for (int i = 0; i < cities.size(); i ++) {
			Map map = (Map) cities.get(i);
			cityItems.add(new DualTextModel((String) map.get("cid"), (String) map.get("cname")));
			cityNames[i] = (String) map.get("cname");
		}
	}

	@Override
	public void onClick(View view) {

		Activity context = this;

		switch (view.getId()) {

			// Country label click, display available countries which service provide
			case R.id.yuyue_dai_select_country:

				// Tapping a field clears the mark that validateInput left on it.
				if (countryView.getError() != null)
					countryView.setError(null);

				// Before CountryLoadTask has delivered a non-empty list, for example while loading
				// or after a failed request, a tap does nothing.
				if (countryItems != null && countryItems.size() > 0) {
					// The dialog preselects the name already shown in the field, or the first name
					// when the field is empty.
					String prevoiusValue = countryNames[0];
					if (countryView.getText().toString() != null && !countryView.getText().toString().isEmpty())
						prevoiusValue = countryView.getText().toString();

					ListPickerDialog dialog = new ListPickerDialog(context, countryNames, prevoiusValue, new ListPickerDialog.ListPickerListener() {
						@Override
						public void onCancel(Dialog dlg) {
							dlg.dismiss();
						}

						@Override
						public void onItemSelected(Dialog dlg, String text, int index) {
							dlg.dismiss();
							// Country selected, update text and switch cities for selected country
							countryView.setText(text);
							// The index maps into countryItems because both were filled in the
							// same order. Picking the third name, index 2, takes
							// countryItems.get(2).getKey().
							countryId = countryItems.get(index).getKey();
							// The old country's cities are dropped before the new request, so the
							// city picker stays closed until CityLoadTask returns. The city text
							// and cityId are also cleared, so validateInput rejects the form until
							// a city is picked again.
							cityItems = null;
							cityNames = null;
							new CityLoadTask().execute(new String[]{countryId});
							cityView.setText("");
							cityId = null;
						}
					}, this.getString(R.string.select_dlg_country));

					dialog.show();
				}
				break;

			case R.id.yuyue_dai_select_city:

				if (cityView.getError() != null)
					cityView.setError(null);

				// A city can only be chosen after a country, because the city list is fetched per
				// country.
				if (countryId == null || countryId.isEmpty()) {
					Toast.makeText(context, this.getString(R.string.booking_driver_empty_country), Toast.LENGTH_LONG).show();
					return;
				}

				if (cityItems != null && cityItems.size() > 0) {
					String previousValue = cityNames[0];
					if (cityView.getText().toString() != null && !cityView.getText().toString().isEmpty())
						previousValue = cityView.getText().toString();

					ListPickerDialog dialog = new ListPickerDialog(context, cityNames, previousValue, new ListPickerDialog.ListPickerListener() {
						@Override
						public void onCancel(Dialog dlg) {
							dlg.dismiss();
						}

						@Override
						public void onItemSelected(Dialog dlg, String text, int index) {
							dlg.dismiss();
							// City selected, update displayed text
							cityView.setText(text);
							// cityName keeps the label so it can travel to the next step along
							// with the id.
							cityId = cityItems.get(index).getKey();
							cityName = text;
						}
					}, this.getString(R.string.select_dlg_city));

					dialog.show();
				}
				break;

			// Select booking date, rejected dates only show a hint
			case R.id.yuyue_dai_select_date:

				if (dateView.getError() != null)
					dateView.setError(null);

				Calendar cal = Calendar.getInstance();
				// One format both parses the shown text and writes the picked date back. The text
				// therefore always round-trips and the dialog reopens on the last chosen date.
				final DateFormat format = new SimpleDateFormat("yyyy - MM -  dd");

				if (dateView.getText().toString() != null && !dateView.getText().toString().isEmpty()) {
					try {
						// If parsing fails, the calendar keeps the current time as the dialog's
						// start.
						cal.setTime(format.parse(dateView.getText().toString()));
					} catch (ParseException ignored) {}
				}

				WheelDatePickerDialog datePickerDlg = new WheelDatePickerDialog(context, cal, true, new WheelDatePickerDialog.OnDatePickedListener() {
					@Override
					public void onCancel(Dialog dlg) {
						dlg.dismiss();
					}

					@Override
					public void onConfirm(Dialog dlg, Calendar calendar) {
						dlg.dismiss();
						// When Applications rejects the date, only a toast appears and the earlier
						// dateView text and selectedTime stay unchanged.
						boolean isNotPastDate = Applications.instance.isValidBookingDate(calendar);
						if (!isNotPastDate) {
							Toast.makeText(context, getString(R.string.select_date_then_curr_date), Toast.LENGTH_LONG).show();
						}
						else {
							dateView.setText(format.format(calendar.getTime()));
							// The date is stored as milliseconds since the epoch in string form,
							// and that is what goes out as the "date" extra.
							selectedTime = String.valueOf(calendar.getTimeInMillis());
						}
					}
				}, this.getString(R.string.select_dlg_date));

				datePickerDlg.show();
				break;

			// request the next booking step
			case R.id.yuyue_dai_send_btn:

				// Stops here with the first missing field flagged, so nothing is started.
				if (!validateInput())
					return;

				Intent intent = new Intent(this, Yuyue_DaiTwoActivity.class);
				// The next step receives the city id, its display name and the millisecond date
				// string.
				intent.putExtra("city", cityId); // city id
				intent.putExtra("city_name", cityName); // city name
				intent.putExtra("date", selectedTime);
				this.startActivity(intent);
				this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;

			// Back pressed
			case R.id.yuyue_dai_back:
				// The back button is wired even when offline, so this is the one way out of the
				// screen in that case.
				this.finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				break;
		}
 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_yuyue_dai);

		// Apply title again for language switch
		LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.yuyue_dai_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		// Assigned before the network check, so a later step can still finish this screen even if
		// it opened offline.
		instance = this;
		boolean isNetAvailable  = Applications.isNetworkAvailable(this);
		// Offline, the pickers and the send button get no listeners and the countries are never
		// requested. Only the back button responds.
		if (!isNetAvailable) {
			Toast.makeText(this, this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			// Setup country selection text field
			this.countryView = (TextView) this.findViewById(R.id.yuyue_dai_select_country);
			this.countryView.setOnClickListener(this);

			// Setup city selection text field
			this.cityView = (TextView) this.findViewById(R.id.yuyue_dai_select_city);
			this.cityView.setOnClickListener(this);

			// Setup date select text field
			this.dateView = (TextView) this.findViewById(R.id.yuyue_dai_select_date);
			// Country loading starts right after the date field is wired. Its result arrives later
			// through CountryLoadTask.onPostExecute.
			this.dateView.setOnClickListener(this);

			// Load available countries
			new CountryLoadTask().execute(new String[0]);

			// Setup send button
			((Button) this.findViewById(R.id.yuyue_dai_send_btn)).setOnClickListener(this);
		}

		// Setup back button
		((ImageView) this.findViewById(R.id.yuyue_dai_back)).setOnClickListener(this);
	}

	// Load available cities for selected country
	class CityLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] objects) {
			// Runs off the main thread. objects[0] is the country id passed from the country
			// picker.
			return fetchCities((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			// AsyncTask calls this on the main thread, so updating the city lists here is safe for
			// the UI.
			handleCityResult((Map) o);
		}

		protected Map fetchCities(String... ids) {
			Applications.instance.prepareRequest();

			// Booking/Driver get city api service end point
			String API =  Applications.buildUrl(getString(R.string.url_booking_dai_get_city), new String[0]);
			Map params =  new HashMap();

			// Prepare common request parameters
			Applications.instance.addCommonParams(params);
			// The server selects the cities by the "cid" parameter, which here holds the country
			// id.
			params.put("cid", ids[0]);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			// These converters are added to the template's existing ones. The reply body is read
			// into a plain Map.
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			Map result = null;
			try {
				// Any RestClientException leaves result null, and handleCityResult turns that into
				// the network toast.
				result = template.postForObject(API, params, Map.class);
			} catch (RestClientException ignored) {
			}

			return result;
		}

		/**
		 * Expects "return_code". On "SUCCESS", "data" holds the city list. Otherwise
		 * "err_code_desc" is shown. A null result shows the network message.
		 */
		protected void handleCityResult(Map cities) {
			if (cities != null) {
				if (cities.get("return_code").toString().equals("SUCCESS"))
					loadCities((List) cities.get("data"));
				else {
					Activity context = Yuyue_DaiActivity.this;
					Toast.makeText(context, cities.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				Activity context = Yuyue_DaiActivity.this;
				Toast.makeText(context, context.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
		}
	}

	// Load available countries which service provided
	class CountryLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] objects) {
			// Runs off the main thread. The parameters are ignored, since the country list needs
			// only the common request parameters.
			return fetchCountries((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleCountryResult((Map) o);
		}

		/**
		 * Builds the same kind of request as fetchCities but sends no country id. A failed call
		 * returns null.
		 */
		protected Map fetchCountries(String... params) {
			Applications.instance.prepareRequest();

			// Booking/Driver get countries api which provide services
			String API = Applications.buildUrl(getString(R.string.url_booking_dai_get_country), new String[0]);
			HashMap map = new HashMap();

			// Prepare common request parameters
			Applications.instance.addCommonParams(map);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			Map result = null;
			try {
				result = template.postForObject(API, map, Map.class);
			} catch (RestClientException ignored) {
			}

			return result;
		}

		protected void handleCountryResult(Map countries) {
			if (countries != null) {
				// On "SUCCESS", "data" is the country list. Otherwise the server's "err_code_desc"
				// text is shown, and a null reply means the request failed.
				if (countries.get("return_code").toString().equals("SUCCESS"))
					loadCountries((List) countries.get("data"));
				else {
					Activity context = Yuyue_DaiActivity.this;
					Toast.makeText(context, countries.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				Activity context = Yuyue_DaiActivity.this;
				Toast.makeText(context, context.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
		}
	}
}
