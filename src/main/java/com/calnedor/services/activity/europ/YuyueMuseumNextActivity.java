/*
 * Second step of a museum booking: it takes a booking model and four unit prices from the
 * launching Intent, lets the user pick gender and citizenship codes and type a remark, and shows
 * per-line and total amounts in the price currency and converted by a fetched rate. Each onResume
 * starts ExchangeRateTask, which posts for the rate and refreshes the amount views. Pressing start
 * pay either stores the buildParams map in Applications.mapU and opens RegisterActivity when no
 * user model is stored, or runs BookingTask, which posts the same map and on success opens
 * BookingSuccessListActivity. Both of those paths finish the first step, reached through
 * YuyueMuseumActivity.currentActivity, as well as this activity.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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
import com.calnedor.services.model.BookingMuseumModel;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.ScheduleCategoryWebDialog;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class YuyueMuseumNextActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Assigned only in the network-available branch of onCreate; onCheckedChanged tells the two
	 * groups apart by comparing references against these fields.
	 */
	private RadioGroup genderGroup;
	private RadioGroup citizenGroup;
	/**
	 * Only the onCreate branch that wires the start pay button assigns this, so buildParams,
	 * reached only from that button, finds it set.
	 */
	private EditText remarkInput;
	/**
	 * Comes from the Intent extra "model"; onCheckedChanged and onCreate write gender and
	 * citizenship codes into it, and buildParams reads every sent field from it.
	 */
	private BookingMuseumModel bookingModel;

	/**
	 * All five are assigned together in onCreate, so ExchangeRateTask checks only adultPayView for
	 * null before writing to any of them.
	 */
	private TextView adultPayView, childPayView, totalPayView, adultYuyuePayView, childYuyuePayView;
	/**
	 * Multiplier applied to each subtotal for the Rmb figures; it is set to 0 when the rate
	 * response has no price.
	 */
	private float exchangeRate;
	/**
	 * Read from the float extras a1, a2, a12 and a22, each 0.0 when the extra is missing.
	 */
	private float adultPrice, childPrice, adultYuyuePrice, childYuyuePrice;
	/**
	 * These start at zero so the first render in onCreate shows 0.00 everywhere; only
	 * ExchangeRateTask recomputes them.
	 */
	private float adultSubtotal = 0.0f, adultYuyueSubtotal = 0.0f, childSubtotal = 0.0f, childYuyueSubtotal = 0.0f;
	private float adultSubtotalRmb = 0.0f, adultYuyueSubtotalRmb = 0.0f, childSubtotalRmb = 0.0f, childYuyueSubtotalRmb = 0.0f;
	private float totalSubtotal = 0.0f, totalSubtotalRmb = 0.0f;
	private String jid;

	/**
	 * The museum id, visit date, counts and ticket flag are sent under short keys such as sid, vd, cn1
	 * and cn2. jid is added only when it is non-empty. The same map is stored before registration
	 * and posted by BookingTask, so both paths send identical fields.
	 */
	private Map buildParams() {
		// A fresh map on each call; because the common params go in first, any key they share with
		// the puts below is replaced.
		Map params = new HashMap();
		Applications.instance.addCommonParams(params);
		params.put("uid", Applications.preferenceStore.get("uid"));
		params.put("sid", bookingModel.getMuseumId());
		params.put("vd", bookingModel.getVisitDate());
		params.put("flag", bookingModel.getBookingMode());
		params.put("dd", bookingModel.getVisitTime());
		params.put("cn1", bookingModel.getAdultCount());
		params.put("cn2", bookingModel.getChildCount());
		params.put("tflag", bookingModel.getTicketFlag());
		params.put("gender", bookingModel.getGender());
		params.put("nt", bookingModel.getCitizenship());
		// The remark is read when the map is built, so the map stored for registration holds the
		// text as it was when start pay was pressed.
		params.put("desc", remarkInput.getText().toString());
		if (jid != null && !jid.isEmpty()) {
			params.put("jid", jid);
		}
		return params;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each group writes a code from 1 to 3 into the model. The gender choice goes into gender,
		// which is sent as "gender", and the citizenship choice goes into citizenship, which is
		// sent as "nt". Child indexes 0 to 2 must follow the layout order, because the checked
		// button turns white and the other two turn black.
		if (group == genderGroup) {
			switch (checkedId) {
			case R.id.museum_next_gender_male:
				((RadioButton) genderGroup.getChildAt(0)).setTextColor(Color.WHITE);
				((RadioButton) genderGroup.getChildAt(1)).setTextColor(Color.BLACK);
				((RadioButton) genderGroup.getChildAt(2)).setTextColor(Color.BLACK);
				bookingModel.setGender(1);
				break;
			case R.id.museum_next_gender_famale:
				((RadioButton) genderGroup.getChildAt(1)).setTextColor(Color.WHITE);
				((RadioButton) genderGroup.getChildAt(0)).setTextColor(Color.BLACK);
				((RadioButton) genderGroup.getChildAt(2)).setTextColor(Color.BLACK);
				bookingModel.setGender(2);
				break;
			case R.id.museum_next_gender_not:
				((RadioButton) genderGroup.getChildAt(2)).setTextColor(Color.WHITE);
				((RadioButton) genderGroup.getChildAt(1)).setTextColor(Color.BLACK);
				((RadioButton) genderGroup.getChildAt(0)).setTextColor(Color.BLACK);
				bookingModel.setGender(3);
				break;
			}
		} else if (group == citizenGroup) {
			switch (checkedId) {
			case R.id.museum_next_citizen_chinese:
				((RadioButton) citizenGroup.getChildAt(0)).setTextColor(Color.WHITE);
				((RadioButton) citizenGroup.getChildAt(1)).setTextColor(Color.BLACK);
				((RadioButton) citizenGroup.getChildAt(2)).setTextColor(Color.BLACK);
				bookingModel.setCitizenship(1);
				break;
			case R.id.museum_next_citizen_westerner:
				((RadioButton) citizenGroup.getChildAt(1)).setTextColor(Color.WHITE);
				((RadioButton) citizenGroup.getChildAt(0)).setTextColor(Color.BLACK);
				((RadioButton) citizenGroup.getChildAt(2)).setTextColor(Color.BLACK);
				bookingModel.setCitizenship(2);
				break;
			case R.id.museum_next_citizen_not:
				((RadioButton) citizenGroup.getChildAt(2)).setTextColor(Color.WHITE);
				((RadioButton) citizenGroup.getChildAt(1)).setTextColor(Color.BLACK);
				((RadioButton) citizenGroup.getChildAt(0)).setTextColor(Color.BLACK);
				bookingModel.setCitizenship(3);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The transition is set after finish so the right-slide animation applies to leaving this
		// screen.
		case R.id.museum_next_back:
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.museum_next_pay_rate:
			// Opens a dialog showing the page at the rate URL; this does not change exchangeRate
			// or the amount views.
			String rateUrl = Applications.buildUrl(getString(R.string.url_myschedule_get_cat_exchange_data), new String[0]);
			new ScheduleCategoryWebDialog(this, R.mipmap.schedule_img2, getString(R.string.my_schedule_item2), rateUrl).show();
			break;
		case R.id.museum_next_start_pay:
			// Checked before anything else, so when offline no parameters are stored and no
			// request is started.
			if (!Applications.isNetworkAvailable(this)) {
				Toast.makeText(YuyueMuseumNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				return;
			}
			// A stored user model is what counts as logged in here; without one the booking goes
			// through registration.
			UserModel userModel = (UserModel) Applications.preferenceStore.get("usermodel");
			if (userModel == null) {
				// Not logged in: keep the booking parameters and go to registration first
				Applications.loginTarget = 29;
				Applications.mapU = buildParams();
				((YuyueMuseumActivity) YuyueMuseumActivity.currentActivity).finish();
				startActivity(new Intent(YuyueMuseumNextActivity.this, RegisterActivity.class));
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				// BookingTask builds its own parameters through buildParams, so execute is called
				// without arguments.
				new BookingTask().execute();
			}
			break;
		}
	}

	/**
	 * Fetches the rate by asking the server to convert an amount of 1, then recomputes all amounts
	 * and totals from it.
	 */
	class ExchangeRateTask extends AsyncTask<String, Void, Map> {

		@Override
		protected Map doInBackground(String... arg0) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_get_exchange), new String[0]);
			Map params = new HashMap<>();
			Applications.instance.addCommonParams(params);
			// With price 1 the returned price is the converted value of one unit, which is used
			// directly as the rate.
			params.put("price", "1");
			RestTemplate template = new RestTemplate(Applications.createRequestFactory());
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			Map rateData = null;
			try {
				// A RestClientException leaves rateData null, and onPostExecute then returns
				// without a message, keeping the previous rate and views.
				rateData = template.postForObject(url, params, Map.class);
			} catch (RestClientException e) {}
			return rateData;
		}

		@Override
		protected void onPostExecute(Map rateData) {
			if (null == rateData) {
				return;
			}
			// Any code other than SUCCESS shows the server's err_code_desc and leaves the rate and
			// views unchanged.
			if (!rateData.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(YuyueMuseumNextActivity.this, rateData.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				return;
			}
			String rate = "";
			if (rateData.get("price") != null && !rateData.get("price").toString().isEmpty()) {
				rate = rateData.get("price").toString();
				exchangeRate = Float.parseFloat(rate);
				// With ticket flag 0 the pay views keep whatever they showed before, which is the
				// zeroed text from onCreate on first load.
				if (bookingModel.getTicketFlag() != 0 && adultPayView != null) {
					// The adult and child counts are the head counts here. Each
					// subtotal is the unit price times its count, and the RMB figure multiplies
					// that by the rate. For example, adultPrice 12.5, adult count 2 and rate 7.8
					// give 25.00 and 195.00.
					adultSubtotal = adultPrice * bookingModel.getAdultCount();
					adultYuyueSubtotal = adultYuyuePrice * bookingModel.getAdultCount();
					childSubtotal = childPrice * bookingModel.getChildCount();
					childYuyueSubtotal = childYuyuePrice * bookingModel.getChildCount();
					adultSubtotalRmb = adultPrice * bookingModel.getAdultCount() * exchangeRate;
					adultYuyueSubtotalRmb = adultYuyuePrice * bookingModel.getAdultCount() * exchangeRate;
					childSubtotalRmb = childPrice * bookingModel.getChildCount() * exchangeRate;
					childYuyueSubtotalRmb = childYuyuePrice * bookingModel.getChildCount() * exchangeRate;
					// With adult price 12.5, adult yuyue price 3, two adults and no children, the
					// total is 25 + 6 = 31.00 and the RMB total 31 × 7.8 = 241.80.
					totalSubtotal = adultSubtotal + adultYuyueSubtotal + childSubtotal + childYuyueSubtotal;
					totalSubtotalRmb = adultSubtotalRmb + adultYuyueSubtotalRmb + childSubtotalRmb + childYuyueSubtotalRmb;
					// String.format without a locale uses the device default, so the decimal
					// separator follows the device setting.
					adultPayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", adultSubtotal), String.format("%.2f", adultSubtotalRmb)));
					adultYuyuePayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", adultYuyueSubtotal), String.format("%.2f", adultYuyueSubtotalRmb)));
					childYuyuePayView.setText(
							getString(R.string.euro_rmb_pay, String.format("%.2f", childYuyueSubtotal), String.format("%.2f", childYuyueSubtotalRmb)));
					childPayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", childSubtotal), String.format("%.2f", childSubtotalRmb)));
					totalPayView.setText(
							getString(R.string.europ_booking_total_pay, String.format("%.2f", totalSubtotal), String.format("%.2f", totalSubtotalRmb)));
				}
				
			} else {
				// The views are not refreshed here, so they keep the last shown figures while the
				// rate becomes 0.
				exchangeRate = 0.0f;
			}
		}
	}

	class BookingTask extends AsyncTask<Map, Void, Map> {

		/**
		 * Created in onPreExecute on the UI thread and dismissed first in onPostExecute, so it
		 * closes on every outcome.
		 */
		LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(YuyueMuseumNextActivity.this);
			loadingDialog.show();
		}

		@Override
		protected Map doInBackground(Map... maps) {
			String url = Applications.buildUrl(getString(R.string.url_booking_museum_yuyue), new String[0]);
			RestTemplate template = new RestTemplate(Applications.createRequestFactory());
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			// The same map that the registration path stores, so both routes post identical
			// fields.
			Map params = buildParams();
			Map data = null;
			try {
				data = template.postForObject(url, params, Map.class);
			} catch (RestClientException e) {}
			return data;
		}

		@Override
		protected void onPostExecute(Map data) {
			loadingDialog.dismiss();
			// A null result comes from a RestClientException in doInBackground and is reported as
			// a network problem.
			if (null == data) {
				Toast.makeText(YuyueMuseumNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				return;
			}
			if (!data.get("return_code").toString().equals("SUCCESS")) {
				// The server's err_code_desc is cast to String and shown briefly; the screen stays
				// open for another try.
				Toast.makeText(YuyueMuseumNextActivity.this, (String) data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(YuyueMuseumNextActivity.this, BookingSuccessListActivity.class);
			// The booking number from the response is handed to the success list screen under
			// "sn".
			intent.putExtra("sn", (String) data.get("sn"));
			startActivity(intent);
			// Records museum as the booking type in the shared Applications state before both
			// booking steps close.
			Applications.bookingType = "museum";
			((YuyueMuseumActivity) YuyueMuseumActivity.currentActivity).finish();
			finish();
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_yuyue_museum_next);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.museum_next_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);
		// The launching Intent must carry the model under "model", since the setters on the next
		// lines run on it unconditionally.
		bookingModel = (BookingMuseumModel) getIntent().getSerializableExtra("model");
		// Code 1 is what onCheckedChanged writes for the first button of each group, so an
		// untouched form sends 1 for both.
		bookingModel.setGender(1);
		bookingModel.setCitizenship(1);
		adultPrice = getIntent().getFloatExtra("a1", 0.0f);
		childPrice = getIntent().getFloatExtra("a2", 0.0f);
		adultYuyuePrice = getIntent().getFloatExtra("a12", 0.0f);
		childYuyuePrice = getIntent().getFloatExtra("a22", 0.0f);
		jid = getIntent().getStringExtra("jid");
		// Offline, only the toast runs: the groups, amount views, rate link and start button stay
		// unwired until the activity is created again.
		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(YuyueMuseumNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			genderGroup = (RadioGroup) findViewById(R.id.museum_next_gender);
			genderGroup.setOnCheckedChangeListener(this);
			citizenGroup = (RadioGroup) findViewById(R.id.museum_next_citizen);
			citizenGroup.setOnCheckedChangeListener(this);
			remarkInput = (EditText) findViewById(R.id.museum_next_prop);

			adultPayView = (TextView) findViewById(R.id.museum_next_adult_pay);
			// The first render uses the zeroed subtotal fields; ExchangeRateTask replaces the text
			// once a rate arrives.
			adultPayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", adultSubtotal), String.format("%.2f", adultSubtotalRmb)));
			adultYuyuePayView = (TextView) findViewById(R.id.museum_next_adult_yuyue_pay);
			adultYuyuePayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", adultYuyueSubtotal), String.format("%.2f", adultYuyueSubtotalRmb)));
			childYuyuePayView = (TextView) findViewById(R.id.museum_next_child_yuyue_pay);
			childYuyuePayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", childYuyueSubtotal), String.format("%.2f", childYuyueSubtotalRmb)));
			childPayView = (TextView) findViewById(R.id.museum_next_child_pay);
			childPayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", childSubtotal), String.format("%.2f", childSubtotalRmb)));
			totalPayView = (TextView) findViewById(R.id.museum_next_total_pay);
			totalPayView.setText(
					getString(R.string.europ_booking_total_pay, String.format("%.2f", totalSubtotal), String.format("%.2f", totalSubtotalRmb)));

			TextView exchangeRateView = (TextView) findViewById(R.id.museum_next_pay_rate);
			exchangeRateView.setOnClickListener(this);
			SpannableString ss = new SpannableString(getText(R.string.booking_pay_rate));
			// The underline spans the whole text so the rate label reads as a link.
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
			exchangeRateView.setText(ss);
			Button startPayBtn = (Button) findViewById(R.id.museum_next_start_pay);
			startPayBtn.setOnClickListener(this);
		}
		// The back button is wired outside the network branch so the user can leave even when
		// offline.
		ImageView backView = (ImageView) findViewById(R.id.museum_next_back);
		backView.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard for whichever view has focus, so it does not stay open while another
		// screen shows.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = this.getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first after onCreate, so the amounts are recomputed
		// with a freshly fetched rate each time the screen returns.
		new ExchangeRateTask().execute();
	}

}
