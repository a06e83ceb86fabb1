/*
 * Edits one schedule entry as text. It either creates a new entry or loads, updates or deletes an
 * existing one through four background tasks that post to server URLs. onCreate reads the "old"
 * and "model" extras and picks the mode; for an existing entry it starts LoadDetailTask, which
 * fills the editor and replaces the model's id. onClick sends save to SaveTask or UpdateTask
 * according to isOldInfo, and delete to DeleteTask, while the fields content, model and isOldInfo
 * carry the text and id into those tasks. Save, update and delete close the screen when the server
 * answers "SUCCESS".
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ScheduleCatInfoModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyScheduleCatInfoEditActivity extends Activity implements
		View.OnClickListener {

	private EditText contentEdit;
	private TextView titleView;
	private LinearLayout changeLayout;
	private ScheduleCatInfoModel model;
	/**
	 * Text the save, update and load tasks post as "cnt". It is set on the UI thread before a task
	 * starts, and the task reads it later from its background thread.
	 */
	private String content;
	/**
	 * True while an existing entry is being edited. On save it selects UpdateTask over SaveTask,
	 * and the add button sets it back to false.
	 */
	private boolean isOldInfo;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_schedule_info_edit_back:
			
			MyScheduleCatInfoEditActivity.this.finish();
			// Every way this screen closes (back, and a successful save, update or delete) uses
			// this same right-side animation pair.
			MyScheduleCatInfoEditActivity.this.overridePendingTransition(
					R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.my_schedule_info_edit_save:
			// The network is checked before any request is started. When it is down, only a toast
			// is shown and no task is created.
			if (!Applications.isNetworkAvailable(this)) {
				Toast.makeText(this, getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			} else {
				// An empty editor shows a message and sends nothing, so the server never gets an
				// empty "cnt" from this path.
				if (contentEdit.getText().toString() == null || contentEdit.getText().toString().isEmpty()) {
					Toast.makeText(this, getString(R.string.my_schedule_edit_info_empty),
							Toast.LENGTH_LONG).show();
				} else {
					// The text is copied into the field here, before the task starts, because the
					// task builds its request off the UI thread.
					content = contentEdit.getText().toString();
					if (!isOldInfo) {
						new SaveTask().execute();
					} else {
						new UpdateTask().execute();
					}
				}
			}
			break;
		case R.id.my_schedule_info_edit_delete:
			if (!Applications.isNetworkAvailable(this)) {
				Toast.makeText(this, getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			} else {
				// Delete starts straight away with no confirmation step. It sends only uid and the
				// model's jid.
				new DeleteTask().execute();
			}
			break;
		// Clears the editor and hides the update and delete controls. The title, visibility and
		// mode change here, so the next save creates a new entry.
		case R.id.my_schedule_info_edit_add:
			titleView.setText(getString(R.string.my_schedule_cat_info_edit_add_title));
			contentEdit.setText("");
			changeLayout.setVisibility(View.GONE);
			isOldInfo = false;
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		// requestWindowFeature has to run before setContentView. Android rejects it once the
		// content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_schedule_cat_info_edit);

		LinearLayout titleLayout = (LinearLayout) this
				.findViewById(R.id.my_schedule_info_edit_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		// Without the "old" extra this screen creates a new entry. The "model" extra is read only
		// on the load, update and delete paths, and all three call model.getId().
		isOldInfo = getIntent().getBooleanExtra("old", false);
		model = (ScheduleCatInfoModel) getIntent().getSerializableExtra("model");

		// When offline, the editor, title and change layout are never looked up and only the back
		// button is wired. This keeps onClick from reaching branches that use those null fields.
		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			contentEdit = ((EditText) this
					.findViewById(R.id.my_schedule_info_edit_contents));
			titleView = (TextView) this.findViewById(R.id.my_schedule_info_edit_title);
			changeLayout = (LinearLayout) this.findViewById(R.id.my_schedule_info_edit_change_layout);
			if (isOldInfo) {
				titleView.setText(getString(R.string.my_schedule_cat_info_edit_old_title));
				changeLayout.setVisibility(View.VISIBLE);
				// content takes the editor's text as the layout first shows it. LoadDetailTask
				// then posts that text as "cnt" together with the jid.
				content = contentEdit.getText().toString();
				// The load runs in the background, so the editor is filled only when the reply
				// arrives, after onCreate has returned.
				new LoadDetailTask().execute();
			} else {
				titleView.setText(getString(R.string.my_schedule_cat_info_edit_add_title));
				changeLayout.setVisibility(View.GONE);
			}
			
			((ImageView) this.findViewById(R.id.my_schedule_info_edit_save))
					.setOnClickListener(this);
			((ImageView) this.findViewById(R.id.my_schedule_info_edit_delete))
			.setOnClickListener(this);
			((ImageView) this.findViewById(R.id.my_schedule_info_edit_add))
			.setOnClickListener(this);
		}
		((ImageView) this.findViewById(R.id.my_schedule_info_edit_back))
				.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The keyboard is hidden using the focused view's window token. When nothing has focus,
		// there is no token and the step is skipped.
		InputMethodManager inputMethodManager = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE);
	    View focus = getCurrentFocus();
	    if (focus != null) {
	    	inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	    }
	}

	/**
	 * Save Data Task
	 */
	class SaveTask extends AsyncTask<Integer, Integer, Map> {

		/**
		 * Created in onPreExecute on the UI thread and dismissed in handleResponse, which runs
		 * from onPostExecute. It therefore stays up for the whole request.
		 */
		LoadingDialog progressDialog;

		protected Map sendRequest(Integer... params) {
			// The body holds the common parameters, the stored uid and the text as "cnt". It has
			// no "jid" because no entry exists yet.
			String finalURL = Applications.buildUrl(getString(R.string.url_myschedule_save_daily_data));
			Map requestParams = new HashMap();
			Applications.instance.addCommonParams(requestParams);

			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			requestParams.put("cnt", content);

			final ClientHttpRequestFactory factory = Applications.createRequestFactory();
			final RestTemplate restTemplate = new RestTemplate(factory);

			// These converters are added after the template's default ones. postForObject reads
			// the reply into a plain Map.
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map result = null;
			// A RestClientException leaves result null. handleResponse then only dismisses the
			// dialog and shows no message.
			try {
				result = restTemplate.postForObject(finalURL, requestParams,
						Map.class);
			} catch (RestClientException e) {

			}

			return result;
		}

		protected void handleResponse(Map result) {
			this.progressDialog.dismiss();
			if (result != null) {
				boolean isError = true;
				// "return_code" must be in the reply, because toString is called on it directly.
				// Any value other than "SUCCESS" counts as an error.
				String return_code = result.get("return_code").toString();
				if (return_code.equals("SUCCESS")) {
					isError = false;
				}

				if (isError) {
					Toast.makeText(MyScheduleCatInfoEditActivity.this,
							(String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				} else {
					// On success the screen closes and returns to the one beneath. For the list
					// screen, that reload happens in its onResume.
					MyScheduleCatInfoEditActivity.this.finish();
					MyScheduleCatInfoEditActivity.this.overridePendingTransition(
							R.anim.trans_right_in, R.anim.trans_right_out);
				}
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
					MyScheduleCatInfoEditActivity.this);
			this.progressDialog.show();
		}
	}
	
	
	/**
	 * Update Data Task
	 */
	class UpdateTask extends AsyncTask<Integer, Integer, Map> {

		LoadingDialog progressDialog;

		protected Map sendRequest(Integer... params) {
			// Same request as SaveTask plus "jid", sent to the update URL. The text in the editor
			// replaces the stored entry.
			String finalURL = Applications.buildUrl(getString(R.string.url_myschedule_update_daily_data));
			Map requestParams = new HashMap();
			Applications.instance.addCommonParams(requestParams);

			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			requestParams.put("cnt", content);
			// "jid" identifies the entry. It is either the id the list screen filled from the
			// row's "id" or the one LoadDetailTask stored.
			requestParams.put("jid", model.getId());

			final ClientHttpRequestFactory factory = Applications.createRequestFactory();
			final RestTemplate restTemplate = new RestTemplate(factory);

			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map result = null;
			try {
				result = restTemplate.postForObject(finalURL, requestParams,
						Map.class);
			} catch (RestClientException e) {

			}

			return result;
		}

		protected void handleResponse(Map result) {
			this.progressDialog.dismiss();
			if (result != null) {
				boolean isError = true;
				// Same rule as the save task: "return_code" must be present, and only "SUCCESS"
				// closes the screen.
				String return_code = result.get("return_code").toString();
				if (return_code.equals("SUCCESS")) {
					isError = false;
				}

				if (isError) {
					Toast.makeText(MyScheduleCatInfoEditActivity.this,
							(String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				} else {
					MyScheduleCatInfoEditActivity.this.finish();
					MyScheduleCatInfoEditActivity.this.overridePendingTransition(
							R.anim.trans_right_in, R.anim.trans_right_out);
				}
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
					MyScheduleCatInfoEditActivity.this);
			this.progressDialog.show();
		}
	}
	
	/**
	 * Delete Data Task
	 */
	class DeleteTask extends AsyncTask<Integer, Integer, Map> {

		LoadingDialog progressDialog;

		protected Map sendRequest(Integer... params) {
			String finalURL = Applications.buildUrl(getString(R.string.url_myschedule_delete_daily_data));
			Map requestParams = new HashMap();
			Applications.instance.addCommonParams(requestParams);

			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			// The body has no "cnt", so the entry is deleted by uid and jid alone.
			requestParams.put("jid", model.getId());

			final ClientHttpRequestFactory factory = Applications.createRequestFactory();
			final RestTemplate restTemplate = new RestTemplate(factory);

			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map result = null;
			try {
				result = restTemplate.postForObject(finalURL, requestParams,
						Map.class);
			} catch (RestClientException e) {

			}

			return result;
		}

		protected void handleResponse(Map result) {
			this.progressDialog.dismiss();
			if (result != null) {
				boolean isError = true;
				String return_code = result.get("return_code").toString();
				if (return_code.equals("SUCCESS")) {
					isError = false;
				}

				// On failure the screen stays open with the entry unchanged, so the user can try
				// again.
				if (isError) {
					Toast.makeText(MyScheduleCatInfoEditActivity.this,
							(String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				} else {
					MyScheduleCatInfoEditActivity.this.finish();
					MyScheduleCatInfoEditActivity.this.overridePendingTransition(
							R.anim.trans_right_in, R.anim.trans_right_out);
				}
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
					MyScheduleCatInfoEditActivity.this);
			this.progressDialog.show();
		}
	}

	/**
	 * Load Data Task
	 */
	class LoadDetailTask extends AsyncTask<Integer, Integer, Map> {

		LoadingDialog progressDialog;

		protected Map sendRequest(Integer... params) {
			// Posts uid, the editor's initial text as "cnt", and the jid from the "model" extra to
			// the view URL.
			String finalURL = Applications.buildUrl(getString(R.string.url_myschedule_view_daily_data));
			Map requestParams = new HashMap();
			Applications.instance.addCommonParams(requestParams);

			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			requestParams.put("cnt", content);
			requestParams.put("jid", model.getId());
			final ClientHttpRequestFactory factory = Applications.createRequestFactory();
			final RestTemplate restTemplate = new RestTemplate(factory);

			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map result = null;
			try {
				result = restTemplate.postForObject(finalURL, requestParams,
						Map.class);
			} catch (RestClientException e) {

			}

			return result;
		}

		protected void handleResponse(Map result) {
			// As in the other tasks, a null result only closes the dialog, and the editor keeps
			// the text from the layout.
			this.progressDialog.dismiss();
			if (result != null) {
				boolean isError = true;
				String return_code = result.get("return_code").toString();
				if (return_code.equals("SUCCESS")) {
					isError = false;
				}

				if (isError) {
					Toast.makeText(MyScheduleCatInfoEditActivity.this,
							(String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				} else {
					// On success the editor shows the stored text, and the model's id is
					// replaced by the returned jid. Later update and delete calls send that jid.
					contentEdit.setText((String) result.get("data"));
					model.setId((String) result.get("jid"));
				}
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
					MyScheduleCatInfoEditActivity.this);
			this.progressDialog.show();
		}
	}
}
