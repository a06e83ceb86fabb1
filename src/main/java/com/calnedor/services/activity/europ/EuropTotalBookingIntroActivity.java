/*
 * Finishes a tour booking using a BookingTotalModel and a "flag" taken from the launching Intent.
 * The flag decides whether the total section or the overseas section is shown, and the radio
 * groups write card and tour choices into the model. On send, buildRequestParams turns the model
 * and the description text into a form map. A logged-in user's map is posted through
 * BookingSubmitTask; otherwise the map is stored on Applications and the user is sent to
 * registration. On success, this screen and the EuropTotalBookingActivity held in currentActivity
 * both close, and the success list opens with the returned "sn".
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.BookingTotalModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class EuropTotalBookingIntroActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private TextView selectView;
	/**
	 * Compared only against "total"; any other value takes the overseas path in the layout, the
	 * request keys and the URL.
	 */
	private String flag;
	private EditText descEdit;
	private RadioGroup cardGroup;
	private RadioGroup tourGroup;
	private RadioGroup travelGroup;

	/**
	 * Read from the Intent once, changed by the radio listeners, and read again by
	 * buildRequestParams at send time.
	 */
	private BookingTotalModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_europ_total_booking_intro);
		flag = getIntent().getStringExtra("flag");
		model = (BookingTotalModel)getIntent().getSerializableExtra("model");
		// Both options start at 2, the value the first button of cardGroup and tourGroup sets;
		// travelGroup's first button sets card option 1 instead.
		model.setCardOption(2);
		model.setTourOption(2);
		LinearLayout titleLayout = this.findViewById(R.id.europ_total_intro_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		// When offline, only the title and back button are wired; the groups, description field
		// and send button get no listeners.
		if(!Applications.isNetworkAvailable(this)){
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		}else {
			LinearLayout totalLayout = this.findViewById(R.id.booking_total_layout);
			LinearLayout overseaLayout = this.findViewById(R.id.booking_oversea_layout);
			// Only one of the two sections stays visible; the other is set to GONE, so it takes no
			// space.
			if(flag.equals("total")){
				overseaLayout.setVisibility(View.GONE);
			}else{
				totalLayout.setVisibility(View.GONE);
			}
			selectView = this.findViewById(R.id.europ_total_booking_intro_select);
			// For example, 3 countries and 8 days give the label "3国8日游".
			selectView.setText(model.getCountryCount()+"国"+model.getDayCount()+"日游");
			descEdit = this.findViewById(R.id.europ_total_booking_intro_prop);
			cardGroup = this.findViewById(R.id.europ_total_booking_card_group);
			cardGroup.setOnCheckedChangeListener(this);
			tourGroup = this.findViewById(R.id.europ_total_booking_tuor_group);
			tourGroup.setOnCheckedChangeListener(this);
			travelGroup = this.findViewById(R.id.europ_oversea_booking_travel_group);
			travelGroup.setOnCheckedChangeListener(this);
			Button sendButton = this.findViewById(R.id.europ_total_booking_intro_send);
			sendButton.setOnClickListener(this);
		}
		ImageView backIm = this.findViewById(R.id.europ_total_booking_intro_back);
		backIm.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard when the screen leaves the foreground; with no focused view
		// there is nothing to hide.
		View focused = this.getCurrentFocus();
		if(focused == null) return;
		((InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	}

	/**
	 * Starts from the common parameters on Applications, then adds uid and the model's fields. f1
	 * is the card option. Total mode adds f2 from the tour option; other modes add the transit
	 * city and the second and third dates. It is called from postRequest on the background thread
	 * and from onClick to store the map.
	 */
	private Map buildRequestParams(){
		Map params = new HashMap();
		Applications.instance.addCommonParams(params);
		params.put("uid", Applications.preferenceStore.get("uid"));
		params.put("cid", model.getCcid());
		params.put("lcat", model.getRoads());
		params.put("oa", model.getEntryCityId());
		params.put("ia", model.getExitCityId());
		params.put("odate", model.getFirstDate());
		params.put("edate", model.getEndDate());
		params.put("nt", model.getNatureType());
		params.put("tcount", model.getDayCount());
		params.put("acount", model.getCountryCount());
		params.put("cn", model.getPeopleCount());
		params.put("f1", model.getCardOption());
		if(flag.equals("total")){
			params.put("f2", model.getTourOption());
		}else{
			params.put("oa1", model.getTransitCityId());
			params.put("idate", model.getSecondDate());
			params.put("odate1", model.getThirdDate());
		}
		params.put("desc", descEdit.getText().toString());
		return params;
	}

	/**
	 * onPreExecute shows the loading dialog, doInBackground posts to the URL resource passed as
	 * arg[0], and onPostExecute hands the result to handleResponse on the UI thread.
	 */
	class BookingSubmitTask extends AsyncTask<String, Object, Map>{
		LoadingDialog progressDialog;
		@Override
		protected void onPreExecute(){
			progressDialog = new LoadingDialog(EuropTotalBookingIntroActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(String... arg){
			return postRequest(arg);
		}

		@Override
		protected void onPostExecute(Map data){
			handleResponse(data);
		}

		protected Map postRequest(String... arg){
			String url = Applications.buildUrl(arg[0], new String[0]);
			RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			// Jackson lets the response body be read into a Map. Both converters are appended
			// after RestTemplate's defaults, so the defaults are tried first.
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map result = null;
			try{
				// Only RestClientException becomes null, which the handler reports with the
				// network message. Other exceptions are not caught here.
				result = restTemplate.postForObject(url, buildRequestParams(), Map.class);
			}catch(RestClientException e){
				return null;
			}
			return result;
		}

		protected void handleResponse(Map data){
			// The dialog is dismissed before any branch, so it closes on failure as well as
			// success.
			progressDialog.dismiss();
			if(data == null){
				Toast.makeText(EuropTotalBookingIntroActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				return;
			}
			String code = data.get("return_code").toString();
			// Any other return_code shows err_code_desc in a short toast and keeps the screen open
			// for another try.
			if(code.equals("SUCCESS")){
				Toast.makeText(EuropTotalBookingIntroActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();
				// Fetched before this screen finishes so that both booking screens can be closed;
				// the cast needs currentActivity to be an EuropTotalBookingActivity.
				EuropTotalBookingActivity activity = (EuropTotalBookingActivity)EuropTotalBookingActivity.currentActivity;
				Intent intent = new Intent(EuropTotalBookingIntroActivity.this, BookingSuccessListActivity.class);
				intent.putExtra("sn", (String)data.get("sn"));
				startActivity(intent);
				finish();
				activity.finish();
				// Forward navigation uses the left animations; the back button uses the right
				// ones.
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			}else{
				Toast.makeText(EuropTotalBookingIntroActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.europ_total_booking_intro_back:
				this.finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				break;
			case R.id.europ_total_booking_intro_send:
				if(!Applications.isNetworkAvailable(this)){
					Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				}else{
					// A missing "usermodel" entry is treated as not logged in.
					if(Applications.preferenceStore.get("usermodel") == null){
						// not logged in: keep the request for after registration
						Applications.loginTarget = 10;
						// bookingType mirrors flag as either "total" or "no".
						Applications.bookingType = flag.equals("total") ? "total" : "no";
						// The map holds the selections and text as they stand at this tap.
						Applications.mapU = buildRequestParams();
						((EuropTotalBookingActivity)EuropTotalBookingActivity.currentActivity).finish();
						Intent intent = new Intent(this, RegisterActivity.class);
						startActivity(intent);
						this.finish();
						overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
					}else{
						if(flag.equals("total")) {
							// The URL resource depends on flag, and buildRequestParams checks the
							// same flag, so the URL and the posted keys always match.
							new BookingSubmitTask().execute(getString(R.string.url_booking_intro_total_yuyue));
							Applications.bookingType = "total";
						}else{
							Applications.bookingType = "no";
							new BookingSubmitTask().execute(getString(R.string.url_booking_oversea_total_yuyue));
						}
					}
				}
				break;
		}
	}
	/**
	 * Maps each checked button to an option value and recolors the pair by child index. Each
	 * group's two buttons must therefore be children 0 and 1 in that order. In cardGroup and
	 * tourGroup the first button sets 2 and the second sets 1.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId){
		if(group == cardGroup){
			switch(checkedId){
				case R.id.europ_total_booking_card1:
					model.setCardOption(2);
					((RadioButton)cardGroup.getChildAt(0)).setTextColor(Color.WHITE);
					((RadioButton)cardGroup.getChildAt(1)).setTextColor(Color.BLACK);
					break;
				case R.id.europ_total_booking_card2:
					model.setCardOption(1);
					((RadioButton)cardGroup.getChildAt(1)).setTextColor(Color.WHITE);
					((RadioButton)cardGroup.getChildAt(0)).setTextColor(Color.BLACK);
					break;
			}
		}else if(group == tourGroup){
			switch(checkedId){
				case R.id.europ_total_booking_tuor_card1:
					model.setTourOption(2);
					((RadioButton)tourGroup.getChildAt(0)).setTextColor(Color.WHITE);
					((RadioButton)tourGroup.getChildAt(1)).setTextColor(Color.BLACK);
					break;
				case R.id.europ_total_booking_tuor_card2:
					((RadioButton)tourGroup.getChildAt(1)).setTextColor(Color.WHITE);
					((RadioButton)tourGroup.getChildAt(0)).setTextColor(Color.BLACK);
					model.setTourOption(1);
					break;
			}
		}else if(group == travelGroup){
			switch(checkedId){
				case R.id.europ_oversea_booking_travel1:
					// travelGroup is reversed and writes the card option, not a separate field.
					// Its first button sets 1 and its second sets 2, and the value is sent as f1
					// in overseas mode.
					model.setCardOption(1);
					((RadioButton)travelGroup.getChildAt(0)).setTextColor(Color.WHITE);
					((RadioButton)travelGroup.getChildAt(1)).setTextColor(Color.BLACK);
					break;
				case R.id.europ_oversea_booking_travel2:
					model.setCardOption(2);
					((RadioButton)travelGroup.getChildAt(1)).setTextColor(Color.WHITE);
					((RadioButton)travelGroup.getChildAt(0)).setTextColor(Color.BLACK);
					break;
			}
		}
	}
}
