/*
 * Lists the user's schedule entries and opens the edit screen, either for a new entry or for a
 * tapped one. onCreate sets up the list with an empty adapter only when a network is present.
 * onResume then starts LoadListTask, which posts the user id and, on a "SUCCESS" reply, turns the
 * "data" rows into models through buildModels and installs a new adapter over them. Tapping an
 * item passes the matching model with "old" true; the edit button passes "old" false and no model.
 * Since onResume runs again after each return from the edit screen, the list is fetched anew after
 * every change.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ScheduleInfoAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ScheduleCatInfoModel;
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

public class MyScheduleCatInforActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Replaced on each successful load, and each new adapter is built on this same list. A row
	 * position in onItemClick therefore indexes it directly.
	 */
	private List<ScheduleCatInfoModel> models;
	private ScheduleInfoAdapter adapter;

	/**
	 * Maps server rows onto ScheduleCatInfoModel: "id" goes into id, "date" into date
	 * and "title" into title. The edit screen sends id as "jid". Each value is cast to
	 * String, so these fields must arrive as strings.
	 */
	private void buildModels(List<Map> data) {

		// A fresh list is built each time, so rows from an earlier load never linger. An empty
		// "data" list gives an empty list and no rows.
		models = new ArrayList<ScheduleCatInfoModel>();

		for (int i = 0; i < data.size(); i++) {
			Map dataRow = data.get(i);

			ScheduleCatInfoModel model = new ScheduleCatInfoModel();
			
			model.setId((String) dataRow.get("id"));
			model.setDate((String) dataRow.get("date"));
			model.setTitle((String) dataRow.get("title"));

			models.add(model);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_schedule_cat_info_back:
			MyScheduleCatInforActivity.this.finish();
			MyScheduleCatInforActivity.this.overridePendingTransition(
					R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.my_schedule_cat_info_edit:
			// A new entry gets "old" false and no "model" extra, so the edit screen starts with an
			// empty editor and hides update and delete.
			Intent addIntent = new Intent(this,
					MyScheduleCatInfoEditActivity.class);
			addIntent.putExtra("old", false);
			startActivity(addIntent);
			overridePendingTransition(R.anim.trans_left_in,
					R.anim.trans_left_out);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_schedule_cat_infor);

		LinearLayout titleLayout = (LinearLayout) this
				.findViewById(R.id.my_schedule_cat_info_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			this.listView = (ListView) this
					.findViewById(R.id.my_schedule_cat_info_list);
			this.listView.setDivider(null);
			this.listView.setOnItemClickListener(this);

			// The first adapter has no rows, so nothing can be tapped until a load succeeds. By
			// then models is already set when onItemClick reads it.
			this.adapter = new ScheduleInfoAdapter(this,
					new ArrayList<ScheduleCatInfoModel>());
			this.listView.setAdapter(this.adapter);
			((ImageView) this.findViewById(R.id.my_schedule_cat_info_edit))
					.setOnClickListener(this);
		}

		((ImageView) this.findViewById(R.id.my_schedule_cat_info_back))
				.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		ScheduleCatInfoModel model = models.get(position);

		Intent intent = new Intent(this, MyScheduleCatInfoEditActivity.class);
		intent.putExtra("old", true);
		// Passed as a Serializable extra, which the edit screen reads back with
		// getSerializableExtra and casts to ScheduleCatInfoModel.
		intent.putExtra("model", model);
		startActivity(intent);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume once the list is set up (it is not when the screen opened
		// offline), so additions, updates and deletions made on the edit screen show on return.
		if (listView != null)
			new LoadListTask().execute();
	}

	/**
	 * LoadListTask
	 */
	class LoadListTask extends AsyncTask<Integer, Integer, Map> {

		LoadingDialog progressDialog;

		protected Map sendRequest(Integer... params) {
			String finalURL = Applications.buildUrl(getString(R.string.url_myschedule_get_daily_data));

			Map requestParams = new HashMap();
			Applications.instance.addCommonParams(requestParams);

			// The body holds only the common parameters and the stored uid, so the server picks
			// the entries by user.
			requestParams.put("uid",
					Applications.preferenceStore.get("uid"));

			final ClientHttpRequestFactory factory = Applications.createRequestFactory();
			final RestTemplate restTemplate = new RestTemplate(factory);

			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map result = null;
			try {
				// A RestClientException leaves result null, which handleResponse reports with the
				// network message.
				result = restTemplate.postForObject(finalURL, requestParams,
						Map.class);
			} catch (RestClientException e) {

			}

			return result;
		}

		/**
		 * A null result dismisses the dialog and shows the network message. Otherwise return_code
		 * must be present; anything but "SUCCESS" shows err_code_desc.
		 */
		protected void handleResponse(Map result) {
			this.progressDialog.dismiss();
			if (result != null) {
				boolean isError = true;
				String return_code = result.get("return_code").toString();
				if (return_code.equals("SUCCESS")) {
					isError = false;
				}

				if (isError) {
					Toast.makeText(MyScheduleCatInforActivity.this,
							(String) result.get("err_code_desc"),
							Toast.LENGTH_SHORT).show();
				} else {
					// "data" must be a list of maps. Each map becomes one model in server order,
					// for example two rows give positions 0 and 1.
					buildModels((List) result.get("data"));

					// A new adapter is set instead of updating the old one, so the list view
					// always shows exactly the latest models.
					adapter = new ScheduleInfoAdapter(
							MyScheduleCatInforActivity.this, models);
					listView.setAdapter(adapter);
				}
			} else {
				Toast.makeText(MyScheduleCatInforActivity.this,
						getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Map doInBackground(Integer... params) {
			return sendRequest(params);
		}

		@Override
		protected void onPostExecute(Map result) {
			handleResponse(result);
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new LoadingDialog(
					MyScheduleCatInforActivity.this);
			this.progressDialog.show();
		}
	}
}
