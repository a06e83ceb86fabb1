/*
 * Runs the company-details step of the booking. It reads the city, plan id, date and price from
 * the intent and shows the price. Submitting validates the form fields in a fixed order, then
 * checks the network and whether a user model is stored. Without one, the booking parameters are
 * parked in Applications and registration opens. Otherwise BookingSubmitTask posts them behind a
 * loading dialog. On success the earlier booking screens and this one close, and the payment
 * screen opens with the returned order number.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.ImageUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 司机预约
 */
public class Yuyue_DaiNextActivity extends Activity implements View.OnClickListener {

	/**
	 * Copied from the intent extras in onCreate and sent unchanged in the booking request; price
	 * is also shown on screen.
	 */
	private String pid, cityId, date, price;
	private EditText driveCompanyInput, driveNumberInput, companyAddressInput, taxNumberInput,
	                 companyPhoneInput, emailInput, faxInput;

	// Validate booking form inputs
	private boolean validateForm()
	{
		// Checks run top to bottom and stop at the first failure, which gets both an inline error
		// and a toast.
		boolean isOk = true;

		// Validate drive company name input
		if (driveCompanyInput.getText().toString() == null || driveCompanyInput.getText().toString().isEmpty()) {
			driveCompanyInput.setError(this.getString(R.string.yuyue_dai_next_drive_company));
			Toast.makeText(this, this.getString(R.string.yuyue_dai_next_drive_company), Toast.LENGTH_LONG).show();
			isOk = false;

		} else if (driveNumberInput.getText().toString() == null || driveNumberInput.getText().toString().isEmpty()) {
			driveNumberInput.setError(this.getString(R.string.yuyue_dai_next_drive_num));
			Toast.makeText(this, this.getString(R.string.yuyue_dai_next_drive_num), Toast.LENGTH_LONG).show();
			isOk = false;

		} else if (companyAddressInput.getText().toString() == null || companyAddressInput.getText().toString().isEmpty()) {
			companyAddressInput.setError(this.getString(R.string.yuyue_dai_next_company_addr));
			Toast.makeText(this, this.getString(R.string.yuyue_dai_next_company_addr), Toast.LENGTH_LONG).show();
			isOk = false;

		} else if (taxNumberInput.getText().toString() == null || taxNumberInput.getText().toString().isEmpty()) {
			taxNumberInput.setError(this.getString(R.string.yuyue_dai_next_tax_num));
			Toast.makeText(this, this.getString(R.string.yuyue_dai_next_tax_num), Toast.LENGTH_LONG).show();
			isOk = false;

		} else if (companyPhoneInput.getText().toString() == null || companyPhoneInput.getText().toString().isEmpty()) {
			companyPhoneInput.setError(this.getString(R.string.yuyue_dai_next_company_phone));
			Toast.makeText(this, this.getString(R.string.yuyue_dai_next_company_phone), Toast.LENGTH_LONG).show();
			isOk = false;

		} else if (companyPhoneInput.getText().length() != 11) {
			companyPhoneInput.setError(this.getString(R.string.yuyue_dai_next_error_company_phone));
			Toast.makeText(this, this.getString(R.string.yuyue_dai_next_error_company_phone), Toast.LENGTH_LONG).show();
			isOk = false;

		} else if (emailInput.getText().toString() == null || emailInput.getText().toString().isEmpty()) {
			emailInput.setError(this.getString(R.string.yuyue_dai_next_email));
			Toast.makeText(this, this.getString(R.string.yuyue_dai_next_email), Toast.LENGTH_LONG).show();
			isOk = false;

		} else if (!ImageUtils.isEmail(emailInput.getText().toString())) {
			emailInput.setError(this.getString(R.string.error_email));
			Toast.makeText(this, this.getString(R.string.error_email), Toast.LENGTH_LONG).show();
			isOk = false;

		} else if (faxInput.getText().toString() == null || faxInput.getText().toString().isEmpty()) {
			faxInput.setError(this.getString(R.string.yuyue_dai_next_fax_num));
			Toast.makeText(this, this.getString(R.string.yuyue_dai_next_fax_num), Toast.LENGTH_LONG).show();
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Reads the current text of every input at call time, so it must run after validateForm
	 * passes. It is used for both the deferred registration path and the direct submit.
	 */
	private Map buildBookingParams(){
		// Booking/Driver API booking parameters
		Map params = new HashMap();
		Applications.instance.addCommonParams(params);
		// The user id comes from the shared preference store rather than from this form.
		params.put("uid", Applications.preferenceStore.get("uid"));
		// Booking/Driver API city selected from previous activity
		params.put("area", cityId);
		// Booking/Driver API selected booking time
		params.put("date", date);
		// request the selected plan id from previous step
		params.put("pid", pid);
		// Company form inputs
		params.put("vc", driveCompanyInput.getText().toString());
		// Each form field is sent under the short server key on its line. The values are raw input
		// text and are not trimmed.
		params.put("tnum", driveNumberInput.getText().toString());
		params.put("cpaddr", companyAddressInput.getText().toString());
		params.put("taf", taxNumberInput.getText().toString());
		params.put("cphone", companyPhoneInput.getText().toString());
		params.put("email", emailInput.getText().toString());
		params.put("fax", faxInput.getText().toString());
		// price is sent exactly as received from the intent, the same string shown on screen.
		params.put("price", price);

		return params;
	}

	@Override
	public void onClick(final View view) {

		switch (view.getId()) {

			// Back button pressed
			case R.id.yuyue_dai_next_back:
				// Closing this step returns to the previous booking screen with a right-slide
				// animation.
				this.finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				break;

			// A tap on any input only clears the error that validateForm set on it, and only when
			// the error is non-empty.
			case R.id.yuyue_dai_next_drive_txt:

				if (driveCompanyInput.getError() != null && !driveCompanyInput.getError().toString().isEmpty())
					driveCompanyInput.setError(null);

				break;

			case R.id.yuyue_dai_next_drive_num:

				if (driveNumberInput.getError() != null && !driveNumberInput.getError().toString().isEmpty())
					driveNumberInput.setError(null);

				break;

			case R.id.yuyue_dai_next_company_addr:

				if (companyAddressInput.getError() != null && !companyAddressInput.getError().toString().isEmpty())
					companyAddressInput.setError(null);

				break;

			case R.id.yuyue_dai_next_tax_num:

				if (taxNumberInput.getError() != null && !taxNumberInput.getError().toString().isEmpty())
					taxNumberInput.setError(null);

				break;

			case R.id.yuyue_dai_next_company_phone:

				if (companyPhoneInput.getError() != null && !companyPhoneInput.getError().toString().isEmpty())
					companyPhoneInput.setError(null);

				break;

			case R.id.yuyue_dai_next_email:

				if (emailInput.getError() != null && !emailInput.getError().toString().isEmpty())
					emailInput.setError(null);

				break;

			case R.id.yuyue_dai_next_fax_num:

				if (faxInput.getError() != null && !faxInput.getError().toString().isEmpty())
					faxInput.setError(null);

				break;

			// Booking form submit button pressed
			case R.id.yuyue_dai_next_start_booking:

				// Form validation failed
				if (!validateForm())
					return;

				// Check net connection
				boolean isNetAvailable  = Applications.isNetworkAvailable(this);
				// Validation runs before the network check, so field errors show even when
				// offline.
				if (!isNetAvailable) {
					Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
					return;
				}

				// User info not ready; jump to register page
				UserModel userModel = (UserModel) Applications.preferenceStore.get("usermodel");
				// Without a stored user, the booking is not sent. The filled parameters are left
				// in Applications.mapU, with loginTarget set to 16, before
				// registration opens.
				if (userModel == null) {
					// These two statics are set together before RegisterActivity opens. Nothing is
					// posted on this path.
					Applications.loginTarget = 16;
					Applications.mapU =  buildBookingParams();
					startActivity(new Intent(this, RegisterActivity.class));
					this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
					return;
				}

				// Book the selected plan
				new BookingSubmitTask().execute(new Integer[0]);
				// Submission happens only on this path. The task takes no arguments, since
				// buildBookingParams reads the fields directly.
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_yuyue_dai_next);

		// Apply title again for language switch
		LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.yuyue_dai_next_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		// receive the booking data from previous step
		this.cityId = this.getIntent().getStringExtra("city_id");
		this.pid = this.getIntent().getStringExtra("pid");
		this.date = this.getIntent().getStringExtra("date");
		this.price = this.getIntent().getStringExtra("price");

		// Check net connection
		boolean isNetAvailable  = Applications.isNetworkAvailable(this);
		// Offline, the inputs stay unbound and the submit button gets no listener. Only the back
		// button works.
		if (!isNetAvailable) {
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			// Setup company name input view
			this.driveCompanyInput = (EditText) this.findViewById(R.id.yuyue_dai_next_drive_txt);
			this.driveCompanyInput.setOnClickListener(this);

			// Setup drive number input view
			this.driveNumberInput = (EditText) this.findViewById(R.id.yuyue_dai_next_drive_num);
			this.driveNumberInput.setOnClickListener(this);

			// Setup company address input view
			this.companyAddressInput = (EditText) this.findViewById(R.id.yuyue_dai_next_company_addr);
			this.companyAddressInput.setOnClickListener(this);

			// Setup tax number input view
			this.taxNumberInput = (EditText) this.findViewById(R.id.yuyue_dai_next_tax_num);
			this.taxNumberInput.setOnClickListener(this);

			// Setup company phone input view
			this.companyPhoneInput = (EditText) this.findViewById(R.id.yuyue_dai_next_company_phone);
			this.companyPhoneInput.setOnClickListener(this);

			// Setup email address input view
			this.emailInput = (EditText) this.findViewById(R.id.yuyue_dai_next_email);
			this.emailInput.setOnClickListener(this);

			// Setup fax number input view
			this.faxInput = (EditText) this.findViewById(R.id.yuyue_dai_next_fax_num);
			this.faxInput.setOnClickListener(this);

			// Show the price
			((TextView) this.findViewById(R.id.yuyue_dai_next_price)).setText(this.price);

			// Setup submit button pressed callback
			((Button) this.findViewById(R.id.yuyue_dai_next_start_booking)).setOnClickListener(this);
		}

		// Setup back button
		((ImageView) this.findViewById(R.id.yuyue_dai_next_back)).setOnClickListener(this);
	}

	// Booking save, send driver service requirement
	class BookingSubmitTask extends AsyncTask {

		/**
		 * Created in onPreExecute and dismissed in handleBookingResult. It covers the screen for
		 * the whole request.
		 */
		LoadingDialog progressDialog;

		@Override
		protected Object doInBackground(Object[] objects) {
			// Runs off the main thread. The empty Integer array from execute is ignored.
			return submitBooking((Integer[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleBookingResult((Map) o);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(Yuyue_DaiNextActivity.this);
			progressDialog.show();
		}

		/**
		 * Builds and posts the booking on the background thread. A RestClientException leaves the
		 * result null.
		 */
		protected Map submitBooking(Integer... ids) {
			// Booking/Driver service booking service end point
			String API = Applications.buildUrl(getString(R.string.url_booking_dai_yuyue_data), new String[0]);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			Map result = null;
			try {
				result = template.postForObject(API, buildBookingParams(), Map.class);
			} catch (RestClientException ignored) {
			}

			return result;
		}

		protected void handleBookingResult(Map result) {
			// Dismissed first, so the dialog closes on every outcome, including failure and a null
			// reply.
			progressDialog.dismiss();
			if (result != null) {
				// Booking data saved successfully, go on to payment
				if (result.get("return_code").toString().equals("SUCCESS")) {
					Activity nextInstance = Yuyue_DaiNextActivity.this;
					// On success, the server's "return_msg" is shown before the screens change.
					Toast.makeText(nextInstance, (String) result.get("return_msg"), Toast.LENGTH_LONG).show();

					// finish the previous booking steps
					((Yuyue_DaiActivity) Yuyue_DaiActivity.instance).finish();
					((Yuyue_DaiTwoActivity) Yuyue_DaiTwoActivity.currentInstance).finish();

					// booking plan finished, go to booking order pay
					Intent intent = new Intent(nextInstance, MyPayActivity.class);
					// The payment screen receives the order number from the reply's "sn" field.
					intent.putExtra("sn", (String) result.get("sn"));
					nextInstance.startActivity(intent);
					nextInstance.finish();
					nextInstance.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

					// Notify user on booking failed
				} else {
					Activity nextInstance = Yuyue_DaiNextActivity.this;
					// For a failed booking the server's "err_code_desc" is shown, and the form
					// stays filled so it can be resent.
					Toast.makeText(nextInstance, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				// A null result means the request threw or returned nothing.
				Toast.makeText(Yuyue_DaiNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
		}
	}
}
