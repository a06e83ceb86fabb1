/*
 * Lets the user search cities by keyword and pick one from an alphabetically indexed list,
 * returning the choice to the caller. onCreate reads the area id and category from the launching
 * intent, and wires the list and search views only when the network is available. After that,
 * onResume and the search button start CityListLoadTask, which posts the area and keyword to the
 * server. On success, regCitySortData builds models from the returned entries, and setCitySortData
 * gives each a pinyin initial, sorts them and binds them, while the side bar jumps to a letter's
 * first row. A row tap puts the chosen model into the result intent and finishes.
 */
package com.calnedor.services.activity.roleCategory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.CitySortAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.SortListModel.CharacterParser;
import com.calnedor.services.model.SortListModel.CitySortModel;
import com.calnedor.services.model.SortListModel.CitySortModelComparator;
import com.calnedor.services.model.SortListModel.SideBar;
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

public class CitySortActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * The adapter is built from this same list, so onItemClick can index it directly by the tapped
	 * row position.
	 */
	private List<CitySortModel> SourceDateList;
	private CharacterParser characterParser;// 汉字转换成拼音的类
	private CitySortAdapter adapter;
	private CitySortModelComparator pinyinComparator;
	private TextView dialog;
	private SideBar sideBar;
	/**
	 * Names of the loaded cities, parallel by index to the models passed from regCitySortData;
	 * filledData reads both arrays together.
	 */
	private String[] cityNames = null;

	private EditText search_content_txt;
	/**
	 * Area id from the launching intent's "city_id" extra, sent as "area" in every load request.
	 */
	private String cityId;
	/**
	 * Last searched keyword, sent as "key"; it is null until the first search, so the load started
	 * by onResume sends no keyword before then.
	 */
	private String key;
	/**
	 * Category from the "cat" extra, 0 when absent; onItemClick turns 1 to 4 into result codes 100
	 * to 400.
	 */
	private int cat;

	/**
	 * Keeps each name in cityNames at the same index as its model, because filledData pairs
	 * cityNames[i] with the i-th model.
	 */
	private void regCitySortData(List<Map> citys) {
		List<CitySortModel> sourceDateList = new ArrayList<CitySortModel>();
		cityNames = new String[citys.size()];
		for (int i = 0; i < citys.size(); i++) {
			Map city = citys.get(i);
			CitySortModel model = new CitySortModel(
					((Integer) city.get("id")).intValue(), (String) city
							.get("name"));
			sourceDateList.add(model);
			cityNames[i] = (String) city.get("name");
		}
		setCitySortData(sourceDateList);
	}

	/**
	 * Converts each non-null name to pinyin and takes its first character, upper-cased, as the
	 * model's sort letter, or "#" when that character is not A to Z. For example, pinyin starting
	 * with "b" gives "B", and pinyin starting with a digit gives "#". Models whose name is null
	 * are left out of the returned list.
	 */
	public ArrayList<CitySortModel> filledData(String[] date,
			List<CitySortModel> SourceDateList) {
		ArrayList<CitySortModel> mSortList = new ArrayList<CitySortModel>();
		for (int i = 0; i < date.length; i++) {
			if (null != date[i]) {
				String pinyin = characterParser.toPinyin(date[i]);
				String sortString = pinyin.substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z]")) {
					SourceDateList.get(i).setSortLetter(sortString.toUpperCase());
				} else {
					SourceDateList.get(i).setSortLetter("#");
				}
				mSortList.add(SourceDateList.get(i));
			}
		}
		return mSortList;
	}

	/**
	 * Sets up the parser, comparator, side bar and item listener on each call, then fills, sorts
	 * and binds the data; each load replaces the adapter with a new one.
	 */
	public void setCitySortData(List<CitySortModel> sourceDateList) {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new CitySortModelComparator();
		sideBar = (SideBar) findViewById(R.id.city_sort_sidebar);
		dialog = (TextView) findViewById(R.id.city_sort_dialog);
		sideBar.setTextView(dialog);
		// The adapter gives the first row of the touched letter's section, or -1 when no row has
		// that letter, in which case the list does not scroll.
		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		listView.setOnItemClickListener(this);

		// filledData sets every kept model's sort letter before the sort runs and before the
		// adapter is created from the sorted list.
		SourceDateList = filledData(cityNames, sourceDateList);
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new CitySortAdapter(this, SourceDateList);
		listView.setAdapter(adapter);
	}

	/**
	 * 加载城市列表
	 */
	class CityListLoadTask extends AsyncTask<Integer, Void, Map> {

		private LoadingDialog progressDialog;

		@SuppressWarnings("unchecked")
		@Override
		protected Map doInBackground(Integer... params) {
			String url = Applications.buildUrl(
					getString(R.string.url_get_china_travel_data), new String[0]);

			Map<String, Object> loginData = new HashMap<String, Object>();
			Applications.instance.addCommonParams(loginData);
			loginData.put("area", cityId);
			loginData.put("key", key);

			ClientHttpRequestFactory rf = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(rf);
			// Jackson turns the JSON reply into the Map returned by postForObject.
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			// A RestClientException becomes null, which handleResponse reports as a network
			// problem.
			try {
				return template.postForObject(url, loginData, Map.class);
			} catch (RestClientException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map result) {
			handleResponse(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(CitySortActivity.this);
			progressDialog.show();
		}

		/**
		 * Dismisses the loading dialog before any check, so it closes on every outcome. It then
		 * loads the "data" list when return_code is "SUCCESS", or shows err_code_desc otherwise.
		 */
		protected void handleResponse(Map result) {
			progressDialog.dismiss();
			if (result == null) {
				Toast.makeText(CitySortActivity.this,
						getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				return;
			}
			if (result.get("return_code").toString().equals("SUCCESS")) {
				regCitySortData((List<Map>)result.get("data"));
			} else {
				Toast.makeText(CitySortActivity.this,
						result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.city_sort_back:
			finish();
			overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
			break;
		case R.id.city_sort_search_btn:
			key = search_content_txt.getText().toString();
			if (key != null && !key.isEmpty()) {
				CityListLoadTask ct = new CityListLoadTask();
				ct.execute();
				search_content_txt.setText("");
			}
			// 搜索完后关闭软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					v.getWindowToken(), 0);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_city_sort);
		LinearLayout title = (LinearLayout) findViewById(R.id.city_sort_title_layout);
		Applications.instance.setupTitleLayout(title);
		cityId = this.getIntent().getStringExtra("city_id");
		cat = this.getIntent().getIntExtra("cat", 0);
		if (!Applications.isNetworkAvailable(CitySortActivity.this)) {
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			listView = (ListView) findViewById(R.id.city_sort_search_list);
			search_content_txt = (EditText) findViewById(R.id.city_sort_search_txt);
			ImageView sure_btn = (ImageView) findViewById(R.id.city_sort_search_btn);
			sure_btn.setOnClickListener(this);
		}
		ImageView back = (ImageView) findViewById(R.id.city_sort_back);
		back.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CitySortModel model = SourceDateList.get(position);
		Intent intent = new Intent();
		intent.putExtra("model", model);
		if (cat == 1) {
			setResult(100, intent);
		} else if (cat == 2) {
			setResult(200, intent);
		} else if (cat == 3) {
			setResult(300, intent);
		} else if (cat == 4) {
			setResult(400, intent);
		}
		finish();
		overridePendingTransition(R.anim.trans_right_in,
				R.anim.trans_right_out);
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listView != null) {
			CityListLoadTask cityTask = new CityListLoadTask();
			cityTask.execute();
		}
	}
}
