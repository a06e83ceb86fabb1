/*
 * Shows the countries of a city picker as check-box rows. The selected flag on each DualTextModel,
 * not the check box, is what getView redraws from. A check runs selectCountry, which resets the
 * flags, starts LoadCitiesTask with the country key and updates the header views. The task posts
 * the key with common parameters while a loading dialog shows. A SUCCESS reply's data list goes to
 * loadCities, which fills the activity's city names and list; any other reply shows the server's
 * error text as a toast.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.EuropCityActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.model.SortListModel.SortEntry;
import com.calnedor.services.utils.dialog.LoadingDialog;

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
 * Single-choice country list. Picking a country marks only that one, fetches its cities in the
 * background and hands the result to the activity.
 */
public class CityListAdapter extends BaseAdapter {

	private List<DualTextModel> countries;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Rebuilt by every successful load; this same list instance is handed to the activity.
	 */
	private List<SortEntry> cities;
	private EuropCityActivity activity;
	/**
	 * Header views that selectCountry writes into after each new choice.
	 */
	private TextView nameView;
	private TextView subtitleView;
	private ListView listView;
	@SuppressWarnings("unused")
	private SortAdapter callback;

	public CityListAdapter(Context context, EuropCityActivity activity,
			List<DualTextModel> countries, ListView listView,
			SortAdapter callback, TextView nameView,
			TextView subtitleView) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.activity = activity;
		this.countries = countries;
		this.listView = listView;
		this.callback = callback;
		this.nameView = nameView;
		this.subtitleView = subtitleView;
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int arg0) {
		return countries.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Acts only when the button becomes checked. All flags are cleared first, so exactly one country
	 * stays selected.
	 */
	private void selectCountry(CompoundButton buttonView, int position) {

		// An uncheck event does nothing, so the previous choice stays until another country is
		// checked.
		if (buttonView.isChecked()) {
			for (int i = 0; i < countries.size(); i++) {
				countries.get(i).setSelected(false);
			}

			countries.get(position).setSelected(true);

			// The selected country's key is the only task parameter and is sent as "cid".
			new LoadCitiesTask().execute(new String[] { countries.get(position).getKey() });
			
			// Redraws every row from the flags, which checks and disables the chosen row and
			// unchecks the one chosen before.
			notifyDataSetChanged();
			// The header shows the new country and the subtitle is cleared until a new choice is
			// made.
			nameView.setText(countries.get(position).getValue());
			subtitleView.setText("");
		}
	}

	/**
	 * Turns the raw response maps into SortEntry items using the keys aid, name, nameEn and pid.
	 * cityNames[i] matches cities.get(i), and an empty result gives two empty arrays.
	 */
	private void loadCities(List queryResult) {

		// Replaced rather than cleared, so a list handed to the activity by an earlier load is
		// left as it was.
		cities = new ArrayList<SortEntry>();
		String[] cityNames = new String[queryResult.size()];

		for (int i = 0; i < queryResult.size(); i++) {

			Map city = (Map) queryResult.get(i);
			SortEntry entry = new SortEntry(
					(String) city.get("aid"), (String) city.get("name"));
			entry.setCountryName((String) city.get("nameEn"));
			entry.setCountryId((String) city.get("pid"));

			cityNames[i] = (String) city.get("name");

			cities.add(entry);
		}

		// The name array is set on the activity before setupCityList is called with the matching
		// entries.
		activity.cityNames = cityNames;
		activity.setupCityList(cities);

	}

	/**
	 * Clears every flag and redraws, so all rows become checkable again; the header texts and the
	 * loaded cities are left as they are.
	 */
	public void clearSelection() {
		for (int i = 0; i < countries.size(); i++) {
			countries.get(i).setSelected(false);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.multi_check_btn, null);
		}

		CheckBox btn = (CheckBox) (convertView
				.findViewById(R.id.btn_check));
		btn.setText(countries.get(position).getValue());
		// The listener is detached before setChecked, so restoring a recycled row's state does not
		// run selectCountry and start a load.
		btn.setOnCheckedChangeListener(null);

		if (countries.get(position).isSelected()) {
			btn.setChecked(true);
			// The chosen row is disabled, so a tap can't uncheck it.
			btn.setEnabled(false);
			btn.setTextColor(Color.WHITE);
		} else {
			btn.setChecked(false);
			btn.setEnabled(true);
			btn.setTextColor(Color.BLACK);
		}

		// Attached only after the state is set. The captured final position makes the handler act
		// on the row this view now shows.
		btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				selectCountry(buttonView, position);
			}
		});

		return convertView;
	}

	/**
	 * Raw AsyncTask whose doInBackground receives the String[] built in selectCountry.
	 * onPostExecute receives the Map, or null, that fetchCities returned.
	 */
	class LoadCitiesTask extends AsyncTask {

		/**
		 * Created in onPreExecute on the UI thread and dismissed in handleResponse.
		 */
		private LoadingDialog progressDialog;

		@SuppressWarnings("unchecked")
		protected Map fetchCities(String... params) {

			// Built with an empty argument array; the country id travels in the request body
			// instead.
			String url = Applications
					.buildUrl(
							context
									.getString(R.string.url_booking_city_search_country),new String[] {});
			Map<String, Object> requestVariable = new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestVariable);
			// Common parameters go in first, so a "cid" among them would be replaced here.
			requestVariable.put("cid", params[0]);
			ClientHttpRequestFactory factory = Applications
					.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			// The Jackson converter lets the JSON reply be read into a Map.
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map queryResult = null;

			// Any RestClientException yields null; handleResponse then only closes the dialog and
			// shows nothing.
			try {
				queryResult = restTemplate.postForObject(url,
						requestVariable, Map.class);

			} catch (RestClientException rce) {
				queryResult = null;
			}
			return queryResult;
		}

		@SuppressWarnings("rawtypes")
		protected void handleResponse(Map queryResult) {

			// Dismissed first, so the dialog closes on every outcome, including a null result.
			progressDialog.dismiss();

			if (queryResult != null) {

				// The reply must carry return_code; its string form is compared with SUCCESS.
				if (queryResult.get("return_code").toString()
						.equals("SUCCESS")) {

					// The data entry holds the list of city maps that loadCities converts.
					List queryCities = (List) queryResult.get("data");
					loadCities(queryCities);

				}else{

					// Any other code shows the server's err_code_desc text as a short toast.
					Toast.makeText(context, (String) queryResult.get("err_code_desc"), Toast.LENGTH_SHORT).show();

				}
			}
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Object doInBackground(Object[] params) {

			// The cast works because execute was passed a real String[], which becomes this params
			// array.
			return fetchCities((String[]) params);
		}
	  
	  @SuppressWarnings("rawtypes")
	  @Override
	  protected void onPostExecute(Object result){
	    
	    handleResponse((Map)result);
	  }
	  
	  @Override
	  protected void onPreExecute() {
	    
	    progressDialog = new LoadingDialog(context);
		progressDialog.show();
	  }	  	  
	}
}
