/*
 * Collects a shop booking (start time, card, party size and a free-text requirement) and posts it
 * as a parameter map to the booking endpoint. onCreate binds the views, pre-fills the time from
 * the passed model's journey date and starts FetchAuthIdTask, whose result fills cvId for later
 * use by buildParams. Each click goes through onClick: the time and people fields open picker
 * dialogs, the card field opens the card package for a result handled in onActivityResult, and the
 * send button validates the input and runs BookingTask. With no stored user model, buildParams
 * output is parked in Applications.mapU and the register screen opens instead.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.myData.MyCardPackageActivity;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelDateTimePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class YuyueShopActivity extends Activity implements View.OnClickListener
{
	private EuropMainListModel model;
	private TextView startTimeText;	
	private TextView cardNumText;
	private TextView peopleText;
	private EditText requireText;
	/**
	 * Holds the picked card's int id as a string. It stays null until onActivityResult receives a
	 * card.
	 */
	private String cardId=null;
	/**
	 * Set only when FetchAuthIdTask gets SUCCESS, from the "ccid" field. A failed or pending fetch
	 * leaves it null, and it is then sent that way.
	 */
	private String cvId=null;
	/**
	 * Epoch milliseconds as a string, taken from the model's journey date or from a confirmed
	 * picker time.
	 */
	private String bookTime=null;
	/**
	 * 判断用户输入信息的有效性
	 */
	private boolean validateInput() {
		// The time is checked before the people field, so at most one toast is shown. With both
		// fields empty, only the start-time message appears.
		boolean ret = true;
		String tmp = startTimeText.getText().toString();
		if (tmp != null && !tmp.isEmpty()) {
			tmp = peopleText.getText().toString();
			if (tmp == null || tmp.isEmpty()) {
				Toast.makeText(this, getString(R.string.booking_rest_empty_people), Toast.LENGTH_LONG).show();
				ret = false;
			}
		} else {
			Toast.makeText(this, getString(R.string.booking_shop_start_time_empty), Toast.LENGTH_LONG).show();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * 构造表单参数
	 */
	private Map buildParams() {
		Map<String, Object> map = new HashMap<String, Object>();
		Applications.instance.addCommonParams(map);
		String id = (String) Applications.preferenceStore.get("uid");
		map.put("uid", id);
		map.put("cid", cardId);
		// peopleText is only filled from the picker's "1".."50" items, so the parse sees one of
		// those. An empty field sends 0.
		if (peopleText.getText().toString() != null && !peopleText.getText().toString().isEmpty()) {
			map.put("cn", Integer.parseInt(peopleText.getText().toString()));
		} else {
			map.put("cn", 0);
		}
		// btime, cid and cvid can still be null here, because the card field calls this before
		// validation has run.
		map.put("btime", bookTime);
		map.put("desc", requireText.getText().toString());
		map.put("cvid", cvId);
		// "jid" is added only for a non-empty journey id. "sid" is always sent as the model id in
		// string form.
		if (model.getJourneyId() != null && !model.getJourneyId().isEmpty()) map.put("jid", model.getJourneyId());
		map.put("sid", String.valueOf(model.getId()));
		
		return map;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 1 is handled; requestCode is not checked. A missing "card_id" extra
		// gives the default 0, which is stored as "0", while card_id 12 becomes "12".
		if (resultCode == 1) {
			cardNumText.setText(data.getStringExtra("number"));
			cardId = Integer.valueOf(data.getIntExtra("card_id", 0)).toString();
		}
	}
	
	@Override
	public void onClick(final View v) {
		switch(v.getId()) {
		case R.id.shop_yuyue_back:
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.shop_yuyue_kai_time_txt: {
			Calendar calendar = Calendar.getInstance();
			// This pattern must match the one in onCreate so the shown text parses back. If
			// parsing fails, the calendar stays at the current time.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			String orgDateString = startTimeText.getText().toString();
			if (orgDateString != null && !orgDateString.isEmpty()) {
				try {
					Date orgDate = df.parse(orgDateString);
					calendar.setTime(orgDate);
				} catch (ParseException e) {
				}
			}
			final DateFormat dateFormat = df;
			final WheelDateTimePickerDialog dialog = new WheelDateTimePickerDialog(YuyueShopActivity.this, 
					calendar, new WheelDateTimePickerDialog.OnDateTimePickedListener() {
				@Override
				public void onConfirm(Dialog dialog, Calendar c) {
					dialog.dismiss();
					// A time that is not after now is rejected with a toast, and both the text and
					// bookTime keep their previous values.
					if (Applications.instance.isAfterNow(c)) {
						startTimeText.setText(dateFormat.format(c.getTime()));
						bookTime = String.valueOf(c.getTimeInMillis());
					} else {
						Toast.makeText(YuyueShopActivity.this, 
								getString(R.string.select_time_then_curr_time), Toast.LENGTH_LONG).show();
					}
				}
				@Override
				public void onCancel(Dialog dialog) {
					dialog.dismiss();
				}
			}, getString(R.string.select_dlg_time));
			dialog.show();
			break;
		}
		case R.id.shop_yuyue_card_num_txt:
			// The card package opens only for a stored user, with pickCardMode set first and
			// request code 1. Otherwise the current parameters go to mapU with target 18, and this
			// screen stays open.
			if (!Applications.isNetworkAvailable(this)) { //确认网络是否已连接
				Toast.makeText(YuyueShopActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			} else {
				UserModel um = (UserModel) Applications.preferenceStore.get("usermodel");
				if (um != null) {
					Applications.pickCardMode = true;
					Intent intent = new Intent(YuyueShopActivity.this, MyCardPackageActivity.class);
					intent.putExtra("flag", false);
					intent.putExtra("model", model);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				} else {
					Applications.mapU = this.buildParams();
					Applications.loginTarget = 18;
					startActivity(new Intent(YuyueShopActivity.this, RegisterActivity.class));
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}
			}
			break;
		case R.id.shop_yuyue_number: {
			// Builds the choices "1" through "50". The dialog preselects the current text, or "1"
			// when it is empty.
			String[] items = new String[50];
			for (int i = 0; i < 50; i++) {
				items[i] = String.valueOf(i + 1);
			}
			String tmp = peopleText.getText().toString();
			if (tmp == null || tmp.isEmpty()) tmp = items[0];
			ListPickerDialog dialog = new ListPickerDialog(this, items, tmp, new ListPickerDialog.ListPickerListener() {
				@Override
				public void onItemSelected(Dialog dialog, String selectedItem, int which) {
					dialog.dismiss();
					peopleText.setText(selectedItem);
				}
				
				@Override
				public void onCancel(Dialog dialog) {
					dialog.dismiss();
				}
			}, getString(R.string.select_dlg_people));
			dialog.show();
			break;
		}
		case R.id.shop_yuyue_send_btn:
			// Validation runs before the network check, so input errors are reported even when
			// offline.
			if (validateInput()) {
				if (!Applications.isNetworkAvailable(this)) { //确认网络是否已连接
					Toast.makeText(YuyueShopActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				} else {
					UserModel um = (UserModel) Applications.preferenceStore.get("usermodel");
					if (um != null) {
						// No parameters are passed, because doRequest ignores its arguments and
						// calls buildParams itself. The field values are therefore read when the
						// background request runs.
						new BookingTask().execute();
					} else {
						Applications.mapU = this.buildParams();
						// Unlike the card branch, this path uses target 6 and finishes this screen
						// after handing the parameters to the register flow.
						Applications.loginTarget = 6;
						startActivity(new Intent(YuyueShopActivity.this, RegisterActivity.class));
						finish();
						overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shop_yuyue);
		LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.shop_yuyue_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);
		// The model must be in the extras, because onCreate and buildParams call it without a null
		// check.
		model = (EuropMainListModel) getIntent().getSerializableExtra("model");
		if (!Applications.isNetworkAvailable(this)) { //确认网络是否已连接
			Toast.makeText(YuyueShopActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			// The fetch runs asynchronously. A booking sent before it completes carries a null
			// cvid.
			new FetchAuthIdTask().execute(new String[0]); //获取预授权id
			// The input views are looked up and bound only when the network check passes.
			startTimeText = (TextView) this.findViewById(R.id.shop_yuyue_kai_time_txt);
			startTimeText.setOnClickListener(this);
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			if (model.getJourneyDate() != null && !model.getJourneyDate().isEmpty()) {
				// The journey date is read as epoch milliseconds. bookTime keeps that raw millisecond
				// string, while the text view shows the minute-precision "yyyy/MM/dd HH:mm" form.
				long curDateInt = Long.parseLong(model.getJourneyDate());
				startTimeText.setText(df.format(curDateInt));
				bookTime = model.getJourneyDate();
			}
			cardNumText = (TextView) this.findViewById(R.id.shop_yuyue_card_num_txt);
			cardNumText.setOnClickListener(this);
			peopleText = (TextView) this.findViewById(R.id.shop_yuyue_number);
			peopleText.setOnClickListener(this);
			requireText = (EditText) this.findViewById(R.id.shop_yuyue_require_txt);
			Button sendButton = (Button) this.findViewById(R.id.shop_yuyue_send_btn);
			sendButton.setOnClickListener(this);
		}
		// The back button is bound in both branches, so the screen can be left even when offline.
		ImageView backv = (ImageView) this.findViewById(R.id.shop_yuyue_back);
		backv.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when some view holds focus, since the window token comes
		// from that view.
		if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * 获取预授权号
	 */
	class FetchAuthIdTask extends AsyncTask<String, Integer, Map> {

		@Override
		protected Map doInBackground(String... params) {
			return this.fetchAuthId(params);
		}
		
		protected Map fetchAuthId(String... params) {
			// The request body carries only the common parameters added by Applications.
			String url = getString(R.string.url_booking_get_autho_id);
			Map map = null;
			String requestUrl = Applications.buildUrl(url, new String[0]);
			Map<String, Object> requestBody = new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestBody);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate rt = new RestTemplate(factory);
			// Both converters are appended after RestTemplate's defaults rather than replacing
			// them.
			rt.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			rt.getMessageConverters().add(new FormHttpMessageConverter());
			try {
				map = rt.postForObject(requestUrl, requestBody, Map.class);
			} catch (RestClientException e) {
				map = null;
			}
			return map;
		}
		
		@Override
		protected void onPostExecute(Map result) {
			this.handleAuthResult(result);
		}
		
		protected void handleAuthResult(Map result) {
			if (result != null) {
				// On SUCCESS the "ccid" value is stored. Any other return code shows
				// "err_code_desc" briefly.
				if (result.get("return_code").toString().equals("SUCCESS")) {
					cvId = (String) result.get("ccid");
				} else {
					Toast.makeText(YuyueShopActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 预约下单
	 *
	 */
	class BookingTask extends AsyncTask<Map, Integer, Map> {
		
		/**
		 * Created and shown in onPreExecute on the UI thread, then dismissed in handleResult for
		 * every outcome, null included.
		 */
		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(Map... params) {
			return this.doRequest(params);
		}
		
		protected Map doRequest(Map... params) {
			String url = getString(R.string.url_booking_shop_yuyue);
			Map map = null;
			String requestUrl = Applications.buildUrl(url, new String[0]);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate rt = new RestTemplate(factory);		
			rt.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			rt.getMessageConverters().add(new FormHttpMessageConverter());
			try {
				// The map is built here on the background thread, using the current field values
				// plus cardId, cvId and bookTime.
				map = rt.postForObject(requestUrl, buildParams(), Map.class);
			} catch (RestClientException e) {
				map = null;
			}
			return map;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(YuyueShopActivity.this);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Map result) {
			this.handleResult(result);
		}

		protected void handleResult(Map result) {
			// Dismissed before the result is inspected, so a null result closes the loading dialog
			// without any message.
			progressDialog.dismiss();
			if (result != null) {
				// On success the server's return_msg is shown, BookingSuccessActivity opens and
				// this screen finishes. On failure the screen stays, so the booking can be sent
				// again.
				if (result.get("return_code").toString().equals("SUCCESS")) {
					Toast.makeText(YuyueShopActivity.this, (String) result.get("return_msg"), Toast.LENGTH_LONG).show();
					Intent intent = new Intent(YuyueShopActivity.this, BookingSuccessActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				} else {
					Toast.makeText(YuyueShopActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
