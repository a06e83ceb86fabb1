/*
 * Shows the signed-in user's schedules, loaded from a server and filtered by a status code picked
 * in a five-button radio group, and routes a tapped row either to a schedule screen or, in booking
 * mode, to a request that links it to a booking. onCreate reads the intent extras, wires the views
 * only when the network is up, and may preset the filter or react to a notification. Each onResume
 * and each filter change starts ScheduleListTask, which posts the uid and filterStatus, turns the
 * returned "data" list into ArticleSummary rows via parseSchedules, and swaps in a new adapter. In
 * booking mode onItemClick stores the row's id in jid and starts BookingLinkTask, which posts it
 * with the booking ids and, on success, opens the success screen and finishes. filterStatus and
 * jid are shared fields that the background tasks read when they run.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ScheduleListAdapter;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.activity.myBooking.BookingLinkSuccessActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ArticleSummary;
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
 * One instance listens for the back and create buttons, the error dialog's OK button, list row
 * taps and the radio group, and onClick tells the buttons apart by view id.
 */
public class MyScheduleListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	private RadioGroup filterGroup;
	private ListView scheduleList;
	private ScheduleListAdapter adapter;
	private List<ArticleSummary> schedules;
	/**
	 * Sent to the server as "st": 0 for the all radio and 1001 to 1004 for the other four radios
	 * in order.
	 */
	private int filterStatus = 0;
	/**
	 * Built only when a row that cannot be linked is tapped in booking mode, and dismissed by its
	 * OK button through onClick.
	 */
	private Dialog errorDialog;
	private boolean fromBooking;
	/**
	 * Starts as the "jid" extra, which notification type 12 opens in the editor; in booking mode
	 * onItemClick overwrites it with the tapped row's id before BookingLinkTask reads it.
	 */
	private String jid;
	private boolean fromNews;
	
	/**
	 * Taken from the "noti" extra and 0 when absent; 12 and 13 trigger actions in onCreate, and
	 * any positive value makes back start MainActivity when it is not running.
	 */
	private int notiType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_schedule_list);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.my_schedule_list_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);
		
		fromBooking = getIntent().getBooleanExtra("booking", false);
		fromNews = getIntent().getBooleanExtra("isnews", false);
		
		notiType = getIntent().getIntExtra("noti", 0);
		jid = getIntent().getStringExtra("jid");
		
		// When offline the list, radio group and create button are never wired and scheduleList
		// stays null, so onResume loads nothing and only the back button works.
		if (!Applications.isNetworkAvailable(this))
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		else {
			filterGroup = (RadioGroup) findViewById(R.id.my_schedule_list_radio_group);
			filterGroup.setOnCheckedChangeListener(this);
			scheduleList = (ListView) findViewById(R.id.my_schedule_list);
			// Starts empty; each finished ScheduleListTask replaces this adapter with one holding
			// the parsed rows.
			adapter = new ScheduleListAdapter(this, new ArrayList<ArticleSummary>());
			scheduleList.setAdapter(adapter);
			scheduleList.setOnItemClickListener(this);
			
			((Button) findViewById(R.id.my_schedule_list_create_btn)).setOnClickListener(this);
			
			// Booking mode presets the third radio, code 1002. Since the listener is already
			// attached, checking it also runs onCheckedChanged, which recolors the labels and
			// starts a load.
			if(fromBooking==true){
				filterStatus = 1002;
				((RadioButton) filterGroup.getChildAt(0)).setChecked(false);
				((RadioButton) filterGroup.getChildAt(2)).setChecked(true);
				// Disabling every radio keeps booking mode fixed on code 1002.
				for(int i=0; i< filterGroup.getChildCount(); i++){
					filterGroup.getChildAt(i).setEnabled(false);
				}
			}else if(fromNews==true){
				// News mode presets the second radio, code 1001, but leaves the radios enabled so
				// the user can still change the filter.
				filterStatus = 1001;
				((RadioButton) filterGroup.getChildAt(0)).setChecked(false);
				((RadioButton) filterGroup.getChildAt(1)).setChecked(true);
			}
			
			// Type 12 cancels its notification and opens the editor for the jid from the intent;
			// type 13 cancels its notification and shows the progress dialog.
			if(notiType == 12){
				Applications.instance.cancelNotification(this, notiType);
				Intent intent = new Intent(this, MyScheduleEditActivity.class);
				intent.putExtra("jid", jid);
				startActivity(intent);
			}else if(notiType == 13){
				Applications.instance.cancelNotification(this, notiType);
				showProgressDialog();
			}
			
			// Puts null under "noti_count", and only when that key currently holds a value.
			if(Applications.preferenceStore.get("noti_count")!= null)
				Applications.preferenceStore.put("noti_count", null);
		}
		
		((ImageView) findViewById(R.id.my_schedule_list_back)).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A null list marks the offline path; otherwise the list reloads on every resume,
		// including a return from the create or edit screens.
		if (scheduleList != null)
			new ScheduleListTask().execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_schedule_list_back:
			// Opened from a notification with MainActivity not running, back starts MainActivity
			// before this screen finishes.
			if(notiType>0){
				if(!Applications.mainActivityRunning)
					startActivity(new Intent(this, MainActivity.class));
			}			
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.my_schedule_list_create_btn:
			startActivity(new Intent(this, MyScheduleCreateActivity.class));
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			break;
		// OK button of the error dialog that onItemClick builds; errorDialog is set there before
		// this button can be clicked.
		case R.id.dlg_ok_btn:
			errorDialog.dismiss();
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArticleSummary schedule = (ArticleSummary) adapter.getItem(position);
		
		// In booking mode only rows with linkable 1 ("jr" == 1) can be linked; any other row gets
		// an OK-only error dialog.
		if (fromBooking && schedule.getLinkable() != 1) {
			// Reuses the OK/cancel layout with cancel hidden, so the only way out is OK, which
			// routes back to onClick.
			errorDialog = new Dialog(this);
			errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			errorDialog.setContentView(R.layout.custom_ok_cancel_dlg);
			TextView contents = (TextView) errorDialog.findViewById(R.id.dlg_contents);
			contents.setText(getString(R.string.booking_lnk_dlg_error));
			Button cancelBtn = (Button) errorDialog.findViewById(R.id.dlg_cancel_btn);
			cancelBtn.setVisibility(View.GONE);
			Button okBtn = (Button) errorDialog.findViewById(R.id.dlg_ok_btn);
			okBtn.setOnClickListener(this);
			errorDialog.show();
		} else if (fromBooking && schedule.getLinkable() == 1) {
			// BookingLinkTask reads the jid field instead of task parameters, so the id must be
			// stored before execute.
			jid =schedule.getScheduleId();
			new BookingLinkTask().execute();
		} else {
			// category holds the row's "cat" value. 100 shows the progress dialog, 200 opens the
			// editor, 300 opens the detail view, and any other value does nothing.
			switch (schedule.getCategory()) {
				case 100:
					showProgressDialog();
					break;
				case 200:
					Intent intent = new Intent(this, MyScheduleEditActivity.class);
					intent.putExtra("jid", schedule.getScheduleId());
					startActivity(intent);
					break;
				case 300:
					Intent intent1 = new Intent(this, MyScheduleActivity.class);
					intent1.putExtra("jid", schedule.getScheduleId());
					startActivity(intent1);
					break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Enter and Back both leave the screen the same way as the back icon.
		if(keyCode==KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_BACK){
			if(notiType>0){
				if(!Applications.mainActivityRunning)
					startActivity(new Intent(this, MainActivity.class));
			}
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}
		
		// Returns false even after finishing, so the key event is reported as not consumed.
		return false;
	}
	
	/**
	 * Each case sets the status code, starts a fresh load, and colors the checked label white and
	 * the other four blue; it relies on the group's children being five RadioButtons in the order
	 * all, unfinished, not started, progress, closed.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {		
		switch (checkedId) {
		case R.id.my_schedule_list_all_radio:
			filterStatus = 0;
			new ScheduleListTask().execute();
			((RadioButton) filterGroup.getChildAt(0)).setTextColor(Color.WHITE);
			((RadioButton) filterGroup.getChildAt(1)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(2)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(3)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(4)).setTextColor(getResources().getColor(R.color.blue_background));
			break;
		case R.id.my_schedule_list_unfinished_radio:
			filterStatus = 1001;
			new ScheduleListTask().execute();
			((RadioButton) filterGroup.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(1)).setTextColor(Color.WHITE);
			((RadioButton) filterGroup.getChildAt(2)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(3)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(4)).setTextColor(getResources().getColor(R.color.blue_background));
			break;
		case R.id.my_schedule_list_not_started_radio:
			filterStatus = 1002;
			new ScheduleListTask().execute();
			((RadioButton) filterGroup.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(1)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(2)).setTextColor(Color.WHITE);
			((RadioButton) filterGroup.getChildAt(3)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(4)).setTextColor(getResources().getColor(R.color.blue_background));
			
			break;
		case R.id.my_schedule_list_progress_radio:
			filterStatus = 1003;
			new ScheduleListTask().execute();
			((RadioButton) filterGroup.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(1)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(2)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(3)).setTextColor(Color.WHITE);
			((RadioButton) filterGroup.getChildAt(4)).setTextColor(getResources().getColor(R.color.blue_background));
			break;
		case R.id.my_schedule_list_closed_radio:
			filterStatus = 1004;
			new ScheduleListTask().execute();
			((RadioButton) filterGroup.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(1)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(2)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(3)).setTextColor(getResources().getColor(R.color.blue_background));
			((RadioButton) filterGroup.getChildAt(4)).setTextColor(Color.WHITE);
			break;
		}
	}
	
	/**
	 * Not cancelable, so back and outside taps leave it open; only the close icon, which captures
	 * the final dlg, dismisses it.
	 */
	private void showProgressDialog() {
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.schedule_dlg_progress, null);
		ImageView dlgCloseBtn = (ImageView) view.findViewById(R.id.close_dlg);
		dlgCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.setContentView(view);
		dlg.setCancelable(false);
		
		dlg.show();
	}
	
	/**
	 * Stores the server fields in ArticleSummary: scheduleId holds "jid", category holds
	 * "cat", linkable holds "jr", status holds "status". onItemClick relies on category and
	 * linkable.
	 */
	private void parseSchedules(List<Map> schedulesData) {
		// Each call builds a new list, so rows from an earlier filter never mix with the current
		// one.
		schedules = new ArrayList<ArticleSummary>();
		for (int i = 0; i < schedulesData.size(); i++) {
			Map schedule = schedulesData.get(i);
			ArticleSummary articleSummary = new ArticleSummary();
			articleSummary.setScheduleId((String) schedule.get("jid"));
			articleSummary.setTitle((String) schedule.get("title"));
			articleSummary.setImageUrl((String) schedule.get("turl"));
			articleSummary.setDate((String) schedule.get("date"));
			articleSummary.setCategory((Integer) schedule.get("cat"));
			articleSummary.setStatus((String) schedule.get("status"));
			// Unboxing means a row without "jr" throws a NullPointerException here.
			articleSummary.setLinkable(((Integer) schedule.get("jr")).intValue());
			schedules.add(articleSummary);
		}
	}
	
	/**
	 * One task per load; the loading dialog is created in onPreExecute and dismissed in
	 * onPostExecute, both on the UI thread.
	 */
	class ScheduleListTask extends AsyncTask<Object, Integer, Map> {
		LoadingDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyScheduleListActivity.this);
			progressDialog.show();
		};

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			String url = Applications.buildUrl(getString(R.string.url_myschedule_list_get_data));
			Map<String, Object> data = new HashMap<String, Object>();			
			Applications.instance.addCommonParams(data);
			data.put("uid", Applications.preferenceStore.get("uid"));
			// filterStatus is read when the task runs, so a load started from onCheckedChanged
			// uses the value the case just set.
			data.put("st", filterStatus);
			
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			// The Jackson converter maps the JSON response into the Map requested from
			// postForObject.
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map result = null;
			try {
				// Any RestClientException, including connection failures and error status codes,
				// ends up as a null result.
				result = restTemplate.postForObject(url, data, Map.class);
			} catch (RestClientException e) {
				// a failed request leaves the result null
			}
			return result;
		}
	
		@SuppressWarnings({"rawtypes", "unchecked"})
		@Override
		protected void onPostExecute(Map result) {
			// Dismissed before any branch, so a failed load never leaves the dialog showing.
			progressDialog.dismiss();
			
			// A null result leaves the current list unchanged and shows no message, unlike
			// BookingLinkTask.
			if (result != null) {
				// Every non-null response must carry "return_code"; only the exact text "SUCCESS"
				// counts as success.
				String return_code = result.get("return_code").toString();
				if (return_code.equals("SUCCESS")) {
					List<Map> schedulesData = (List<Map>) result.get("data");
					parseSchedules(schedulesData);
					// A new adapter is built around the parsed list instead of updating the old
					// one, so adapter always matches the rows shown.
					adapter = new ScheduleListAdapter(MyScheduleListActivity.this, schedules);
					scheduleList.setAdapter(adapter);
				} else {
					// Any other return code shows the server's "err_code_desc" text in a short
					// toast.
					Toast.makeText(MyScheduleListActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Links the selected schedule (jid) to the booking held in Applications.bookingId and itemBookingId.
	 */
	class BookingLinkTask extends AsyncTask<Object, Integer, Map> {
		LoadingDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyScheduleListActivity.this);
			progressDialog.show();
		};

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			// The link request sends the same common params and uid as the list request.
			String url = Applications.buildUrl(getString(R.string.url_mybooking_schedule_link));
			Map<String, Object> data = new HashMap<String, Object>();			
			Applications.instance.addCommonParams(data);
			data.put("uid", Applications.preferenceStore.get("uid"));
			data.put("jid", jid);
			// The booking ids are read from Applications at request time, alongside the jid picked
			// in onItemClick.
			data.put("bid", Applications.bookingId);
			data.put("bbid", Applications.itemBookingId);
			
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map result = null;
			try {
				result = restTemplate.postForObject(url, data, Map.class);
			} catch (RestClientException e) {
				// a failed request leaves the result null
			}
			return result;
		}
	
		@SuppressWarnings({"rawtypes"})
		@Override
		protected void onPostExecute(Map result) {
			progressDialog.dismiss();
			
			if (result != null) {
				String return_code = result.get("return_code").toString();
				if (return_code.equals("SUCCESS")) {
					// On success the success screen opens and this activity finishes, so back does
					// not return to the list.
					Intent intent = new Intent(MyScheduleListActivity.this, BookingLinkSuccessActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				} else {
					Toast.makeText(MyScheduleListActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result means the request failed, reported with the same network message
				// onCreate shows when offline.
				Toast.makeText(MyScheduleListActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
