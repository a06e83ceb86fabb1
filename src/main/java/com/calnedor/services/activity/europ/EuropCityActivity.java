/*
 * Lets the user pick a destination city from a grid of recommended countries and from a
 * letter-indexed, sorted list with a side letter bar and two text searches. When the network is
 * up, onCreate binds empty adapters and starts CityListTask, which feeds loadCities, and
 * RecommendedCountryTask, which feeds showCountryGrid. The country search button starts
 * CountrySearchTask, whose rows go through loadSearchCountries. Every list load ends in
 * setupCityList, which reads the shared cityNames array index by index against the entries it is
 * given. Tapping a row opens EuropCityNextActivity with that entry's name and id.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.CityListAdapter;
import com.calnedor.services.adapter.SortAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.model.SortListModel.CharacterParser;
import com.calnedor.services.model.SortListModel.SideBar;
import com.calnedor.services.model.SortListModel.SortEntry;
import com.calnedor.services.model.SortListModel.SortEntryComparator;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class EuropCityActivity extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * Set to the newest instance in onCreate; because it is static, other classes can reach it by
	 * this name.
	 */
	public static Activity currentActivity;

	private GridView countryGrid;

	private List<DualTextModel> countries;

	private CityListAdapter countryGridAdapter;

	private EditText countrySearchInput, citySearchInput;

	/**
	 * Holds the text of the country search box, or an empty string when the box is blank;
	 * CountrySearchTask sends it as key.
	 */
	private String keyword;

	private ListView searchList;

	private SortAdapter citySearchAdapter;

	/**
	 * Holds the sorted entries the adapter shows; onItemClick looks rows up here by position, so
	 * this list must stay in the adapter's order.
	 */
	private List<SortEntry> cities;

	/**
	 * The set that filterCities searches; setupCityList overwrites it with whatever entries it is
	 * given.
	 */
	private List<SortEntry> allCities;

	private TextView dialogText;

	private SideBar sideBar;

	private CharacterParser pinyinHelper;

	private SortEntryComparator pinyinComparator;

	/**
	 * Runs parallel to the entries passed to setupCityList: cityNames[i] must be the name of entry
	 * i, because indexCities pairs them by index.
	 */
	public String[] cityNames;


	/**
	 * Builds the country grid from the reply: cid and cname form the model, sid becomes its
	 * countryId and sname its countryName. The grid adapter also gets the list, its adapter and
	 * both inputs.
	 */
	private void showCountryGrid(List<Map> rawData) {
		// Builds a new list on each reply, replacing the empty one set up in onCreate.
		countries = new ArrayList<DualTextModel>();

		for (int i = 0; i < rawData.size(); i++) {
			Map country = rawData.get(i);

			DualTextModel countryModel = new DualTextModel((String)country.get("cid"), (String)country.get("cname"));
			countryModel.setCountryId((String)country.get("sid"));
			countryModel.setCountryName((String)country.get("sname"));
			countries.add(countryModel);
		}

		countryGridAdapter = new CityListAdapter(EuropCityActivity.this,
				EuropCityActivity.this, countries, searchList, citySearchAdapter, countrySearchInput, citySearchInput);
		countryGrid.setAdapter(countryGridAdapter);
	}



	/**
	 * Turns the full city reply into entries: cid and cname become id and name, sid and sname
	 * become the country fields. It fills cityNames at the same index, so three rows give a
	 * three-slot array and three entries in matching order.
	 */
	private void loadCities(List<Map> rawData) {
		List<SortEntry> entries = new ArrayList<SortEntry>();
		cityNames = new String[rawData.size()];

		for (int i = 0; i < rawData.size(); i++) {
			Map map = rawData.get(i);
			SortEntry city = new SortEntry((String)map.get("cid"), (String)map.get("cname"));
			city.setCountryId((String)map.get("sid"));
			city.setCountryName((String)map.get("sname"));
			entries.add(city);
			cityNames[i] = (String)map.get("cname");
		}

		setupCityList(entries);
	}

	/**
	 * Has the same shape as loadCities but handles country search replies, whose keys are aid and
	 * name for id and name and pid and nameEn for the country fields; the results replace the city
	 * list.
	 */
	private void loadSearchCountries(List<Map> rawData) {
		List<SortEntry> entries = new ArrayList<SortEntry>();
		cityNames = new String[rawData.size()];

		for (int i = 0; i < rawData.size(); i++) {
			Map map = rawData.get(i);
			SortEntry city = new SortEntry((String)map.get("aid"), (String)map.get("name"));
			city.setCountryId((String)map.get("pid"));
			city.setCountryName((String)map.get("nameEn"));
			entries.add(city);
			cityNames[i] = (String)map.get("name");
		}

		setupCityList(entries);
	}

	/**
	 * Gives each entry with a non-null name an initial taken from the first letter of its pinyin,
	 * upper-cased: pinyin starting with "b" yields "B", and anything outside A to Z yields "#".
	 * Entries whose name is null are left out, so the result can be shorter than entries. names
	 * must not be longer than entries, and each pinyin needs at least one character for
	 * substring(0, 1).
	 */
	public ArrayList<SortEntry> indexCities(String[] names, List<SortEntry> entries) {
		ArrayList<SortEntry> indexedCities = new ArrayList<SortEntry>();

		//store the indexed cities in entries
		for(int i = 0; i < names.length; i++) {
			if(names[i] != null) {
				//hanzi to pinyin
				String pinyin = pinyinHelper.toPinyin(names[i]);

				String firstLetter = pinyin.substring(0, 1).toUpperCase();

				//pick a index character
				if(firstLetter.matches("[A-Z]")) {
					entries.get(i).setInitial(firstLetter.toUpperCase());
				} else {
					entries.get(i).setInitial("#");
				}

				indexedCities.add(entries.get(i));
			}
		}
		return indexedCities;
	}

	/**
	 * Makes the given entries the shown list: it records them as allCities, wires the letter bar,
	 * indexes and sorts them, then binds a new SortAdapter. searchList must already be assigned,
	 * and callers must set cityNames to match entries first, because indexCities reads that shared
	 * array.
	 */
	public void setupCityList(List<SortEntry> entries) {
		allCities = entries;
		//init object for the city sorter
		pinyinHelper = CharacterParser.getInstance();
		pinyinComparator = new SortEntryComparator();

		//bar for index cities
		sideBar = (SideBar) findViewById(R.id.europ_city_sidebar);
		dialogText = (TextView) findViewById(R.id.europ_city_dialog);
		sideBar.setTextView(dialogText);
		sideBar.setFontsize(9);
		sideBar
		.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Reads citySearchAdapter at touch time, so the jump always uses the newest
				// adapter; -1 means no row has that initial, and the selection is left unchanged.
				int position = citySearchAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					searchList.setSelection(position);
				}
			}
		});

		//for list item onclick
		searchList.setOnItemClickListener(this);

		//assign an index letter to every city
		cities = indexCities(cityNames, entries);

		// sort by initial
		Collections.sort(cities, pinyinComparator);

		// update list content
		citySearchAdapter = new SortAdapter(this, cities);
		// The adapter is built from the same sorted list stored in cities, so an adapter position
		// and a cities index name the same entry, which onItemClick relies on.
		searchList.setAdapter(citySearchAdapter);
	}

	/**
	 * Keeps the entries of allCities whose name contains s, ignoring case, and rebuilds cityNames
	 * to match before showing them.
	 */
	private void filterCities(String s) {
		List<SortEntry> filteredCities = new ArrayList<SortEntry>();

		for (int i = 0; i < allCities.size(); i++) {
			if (allCities.get(i).getName().toLowerCase().contains(s.toLowerCase())) {
				filteredCities.add(allCities.get(i));
			}
		}

		cityNames = new String[filteredCities.size()];

		for(int i = 0; i < cityNames.length; i++) {
			cityNames[i] = filteredCities.get(i).getName();
		}

		// Sets the full set aside because setupCityList replaces allCities with the filtered rows;
		// restoring it lets the next filter search everything again. For example, Paris, Parma and
		// Rome filtered by "par" show two rows, while allCities keeps all three.
		List<SortEntry> all = allCities;
		setupCityList(filteredCities);
		allCities = all;
	}

	/**
	 * One handler serves every control, told apart by view id; the search and cancel branches also
	 * hide the soft keyboard from the window.
	 */
	@Override
	public void onClick(View v) {
		InputMethodManager manager;
		switch(v.getId()) {
		// back
		case R.id.europ_city_back:
			EuropCityActivity.this.finish();
			EuropCityActivity.this.overridePendingTransition(
					R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		// Tapping the country search box clears the grid adapter's selection.
		case R.id.europ_city_country_search_txt:
			countryGridAdapter.clearSelection();
			break;
		case R.id.europ_city_country_search_btn:
			// A blank box sends an empty keyword; a fresh task is started on each press.
			if(countrySearchInput.getText() != null && !countrySearchInput.getText().toString().isEmpty()) {
				keyword = countrySearchInput.getText().toString();
			} else {
				keyword = "";
			}

			new CountrySearchTask().execute();

			// hide soft input keyboard
			manager = ((InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(
					EuropCityActivity.this.getWindow().getDecorView()
					.getWindowToken(),
					0);
			break;
		case R.id.europ_city_country_search_cancel:
			countrySearchInput.setText("");
			// hide soft input keyboard
			manager = ((InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(
					EuropCityActivity.this.getWindow().getDecorView()
					.getWindowToken(),
					0);
			break;
		// Rebuilds the list from the rows and names the adapter holds now; those rows then become
		// allCities for later filters.
		case R.id.europ_city_city_search_txt:
			cities = citySearchAdapter.getItems();
			cityNames = citySearchAdapter.getNames();
			setupCityList(cities);

			break;
		case R.id.europ_city_city_search_btn:
			//do filtering
			if(citySearchInput.getText() != null && !citySearchInput.getText().toString().isEmpty()) {
				// With an empty box nothing is filtered and the list stays as it is; the keyboard
				// is hidden either way.
				filterCities(citySearchInput.getText().toString());
			}
			// hide soft input keyboard
			manager = ((InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(
					EuropCityActivity.this.getWindow().getDecorView()
					.getWindowToken(),
					0);
			break;
		case R.id.europ_city_city_search_cancel:
			// Clearing the city box leaves the shown list unchanged.
			citySearchInput.setText("");
			// hide soft input keyboard
			manager = ((InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(
					EuropCityActivity.this.getWindow().getDecorView()
					.getWindowToken(),
					0);

		default:
			break;
		}
	}

	/**
	 * Sends the keyword as key, with cid "--", alongside the common fields. A SUCCESS reply
	 * replaces the city list, allCities and cityNames through loadSearchCountries; any other reply
	 * shows err_code_desc, and a failed request shows the network message.
	 */
	class CountrySearchTask extends AsyncTask<Integer, Integer, Map> {
		LoadingDialog loadingDialog;

		@Override
		protected Map doInBackground(Integer... params) {
			Map returnBody = null;

			// remote url
			String baseUrl = Applications
					.buildUrl(getString(R.string.url_booking_city_search_country));

			// query params
			Map queryParams = new HashMap();
			Applications.instance.addCommonParams(queryParams);
			queryParams.put("cid", "--");
			queryParams.put("key", keyword);

			// client http request factory
			ClientHttpRequestFactory factory = Applications
					.createRequestFactory();

			RestTemplate template = new RestTemplate(factory);

			// json body
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			// form body
			template.getMessageConverters()
			.add(new FormHttpMessageConverter());

			// send request and get response
			try {
				// A failed request returns null, and onPostExecute then reports the failure.
				returnBody = template.postForObject(baseUrl, queryParams,
						Map.class);
			} catch (RestClientException cliEx) {
				//
			}

			return returnBody;
		}

		@Override
		protected void onPostExecute(Map result) {
			loadingDialog.dismiss();

			// error handler
			if (null != result) {
				String status = result.get("return_code").toString();

				if (status.equals("SUCCESS")) {
					@SuppressWarnings("unchecked")
					List<Map> rawData = (List<Map>) result.get("data");
					loadSearchCountries(rawData);
				} else {
					Toast.makeText(EuropCityActivity.this,
							result.get("err_code_desc").toString(),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(EuropCityActivity.this,
						getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created and shown on the UI thread before the request; onPostExecute
			// dismisses it on every path.
			loadingDialog = new LoadingDialog(EuropCityActivity.this);
			loadingDialog.show();
		}

	}



	/**
	 * Order matters here: the title feature is requested before setContentView. searchList and
	 * citySearchAdapter are assigned before CityListTask starts, because its reply goes through
	 * setupCityList, which uses both. When offline, only the back button is wired and the search
	 * views stay null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_europ_city);

		currentActivity = this;

		LinearLayout li = (LinearLayout) findViewById(R.id.europ_city_title_layout);
		Applications.instance.setupTitleLayout(li);

		// return button
		ImageView backBtn = (ImageView) findViewById(R.id.europ_city_back);

		// network status
		boolean networkAvailable = Applications
				.isNetworkAvailable(this);

		// show network error message
		if (!networkAvailable) {
			// network connection error
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			// search input
			countrySearchInput = (EditText) findViewById(R.id.europ_city_country_search_txt);
			countrySearchInput.setOnClickListener(this);

			// search input
			citySearchInput = (EditText) findViewById(R.id.europ_city_city_search_txt);

			// city list
			searchList = (ListView) findViewById(R.id.europ_city_search_list);

			// empty list until the cities are loaded
			citySearchAdapter = new SortAdapter(this, new ArrayList<SortEntry>());
			searchList.setAdapter(citySearchAdapter);
			new CityListTask().execute();
			// setupCityList sets this same listener again each time it runs.
			searchList.setOnItemClickListener(this);

			// grid list for country
			countryGrid = (GridView) findViewById(R.id.europ_city_country_grid);
			// Empty placeholder grid, replaced by showCountryGrid once the recommended countries
			// arrive.
			countries = new ArrayList<DualTextModel>();
			countryGridAdapter = new CityListAdapter(EuropCityActivity.this,
					EuropCityActivity.this, countries, searchList, citySearchAdapter, countrySearchInput, citySearchInput);
			countryGrid.setAdapter(countryGridAdapter);

			// get recommended countries
			new RecommendedCountryTask().execute();

			// click event
			ImageView searchBtn = (ImageView) findViewById(R.id.europ_city_country_search_btn);
			ImageView edittextBtn = (ImageView) findViewById(R.id.europ_city_city_search_btn);
			TextView searchCancel = (TextView) findViewById(R.id.europ_city_country_search_cancel);
			TextView edittextCancel = (TextView) findViewById(R.id.europ_city_city_search_cancel);

			searchBtn.setOnClickListener(this);
			edittextBtn.setOnClickListener(this);
			searchCancel.setOnClickListener(this);
			edittextCancel.setOnClickListener(this);
		}

		// global event
		backBtn.setOnClickListener(this);
	}

	/**
	 * Loads the recommended countries into the grid. Unlike the other tasks, it shows no loading
	 * dialog and calls prepareRequest first.
	 */
	class RecommendedCountryTask extends AsyncTask<String, Integer, Map> {

		@Override
		protected Map doInBackground(String... params) {
			Map returnBody = null;

			Applications.instance.prepareRequest();

			// remote url
			String baseUrl = Applications
					.buildUrl(getString(R.string.url_booking_get_recommand_country));

			// query params
			Map queryParams = new HashMap();
			Applications.instance.addCommonParams(queryParams);

			// client http request factory
			ClientHttpRequestFactory factory = Applications
					.createRequestFactory();

			RestTemplate template = new RestTemplate(factory);

			// json body
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			// form body
			template.getMessageConverters()
			.add(new FormHttpMessageConverter());

			// send request and get response
			try {
				returnBody = template.postForObject(baseUrl, queryParams,
						Map.class);
			} catch (RestClientException cliEx) {
				//
			}

			return returnBody;
		}

		/**
		 * A null reply is dropped without any message, unlike in the other tasks, and the grid
		 * keeps its empty placeholder.
		 */
		@Override
		protected void onPostExecute(Map result) {

			// error handler
			if (null != result) {
				String status = result.get("return_code").toString();

				if (status.equals("SUCCESS")) {
					@SuppressWarnings("unchecked")
					List<Map> rawData = (List<Map>) result.get("data");

					showCountryGrid(rawData);
				} else {
					Toast.makeText(EuropCityActivity.this,
							result.get("err_code_desc").toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Loads every city: the dialog shows before the request, onPostExecute always dismisses it,
	 * and a SUCCESS reply goes to loadCities.
	 */
	class CityListTask extends AsyncTask<Integer, Integer, Map> {
		LoadingDialog loadingDialog;

		@Override
		protected Map doInBackground(Integer... params) {
			// remote url
			String baseUrl = Applications.buildUrl(
					getString(R.string.url_booking_get_total_city));

			// query params
			Map queryParams = new HashMap();
			Applications.instance.addCommonParams(queryParams);

			// client http request factory
			ClientHttpRequestFactory factory = Applications
					.createRequestFactory();

			RestTemplate template = new RestTemplate(factory);

			// json body
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			// form body
			template.getMessageConverters()
			.add(new FormHttpMessageConverter());

			// send request and get response
			Map returnBody = null;

			// send request
			try {
				returnBody = template.postForObject(baseUrl, queryParams,
						Map.class);
			} catch (RestClientException cliEx) {
				//
			}

			return returnBody;
		}

		@Override
		protected void onPostExecute(Map result) {
			loadingDialog.dismiss();

			// error handler
			if (null != result) {
				String status = result.get("return_code").toString();

				if (status.equals("SUCCESS")) {
					@SuppressWarnings("unchecked")
					List<Map> rawData = (List<Map>) result.get("data");
					loadCities(rawData);
				} else {
					Toast.makeText(EuropCityActivity.this,
							result.get("err_code_desc").toString(),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(EuropCityActivity.this,
						getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(EuropCityActivity.this);
			loadingDialog.show();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes cities, which holds the rows in the adapter's sorted order, so the
		// entry matches the tapped row.
		SortEntry item = cities.get(position);
		Intent intent = new Intent(EuropCityActivity.this,
				EuropCityNextActivity.class);

		intent.putExtra("name", item.getName());
		intent.putExtra("id", item.getId());
		startActivity(intent);
		// Slides left on the way forward, the mirror of the slide-right animation used when
		// closing.
		EuropCityActivity.this.overridePendingTransition(R.anim.trans_left_in,
				R.anim.trans_left_out);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// hide soft input keyboard
		InputMethodManager manager = ((InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		// getCurrentFocus is null when no view has focus, and calling getWindowToken on it would
		// then throw, so the keyboard is hidden only when something is focused.
		if (EuropCityActivity.this.getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(
					EuropCityActivity.this.getCurrentFocus()
					.getWindowToken(),
					0);
		}

	}
}
