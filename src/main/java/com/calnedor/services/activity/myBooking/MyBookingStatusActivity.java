/*
 * Shows one booking's details. When the network is up, onCreate starts two background POST
 * requests, both keyed by the shared booking id and the stored uid. One request fills a list of
 * label/value rows and the other fills the counterpart card and the pay button. Each task builds
 * its own RestTemplate and returns null on RestClientException. On the UI thread a task acts only
 * on a non-null response whose return_code is SUCCESS and otherwise toasts err_code_desc. The chat
 * id taken from the user response is forwarded when the card is tapped.
 */
package com.calnedor.services.activity.myBooking;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.CircleTransform;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyBookingStatusActivity extends Activity implements View.OnClickListener {

	private TextView titleText;
	private LinearLayout infoContainer;
	private LinearLayout userLayout;

	private TextView nameText;
	private TextView paymentPriceText;
	private TextView statusText;
	private TextView yearText;
	private TextView introText;
	private ImageView characterImage;

	private Button payButton;

	/**
	 * Stays null until UserDetailTask succeeds, so tapping the card before then forwards a null
	 * chat_id.
	 */
	private String chatId;

	public MyBookingStatusActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Applications application = Applications.instance;
		application.addActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_my_booking_status);

		LinearLayout titleLayout = (LinearLayout)findViewById(R.id.my_booking_status_title_layout);
		application.setupTitleLayout(titleLayout);

		// When offline the screen only toasts: no view fields are looked up and neither task runs,
		// so the card and the pay button stay unwired.
		if (Applications.isNetworkAvailable(this) == false)
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		else {
			this.titleText = (TextView)findViewById(R.id.my_booking_status_title_txt);
			String text = getIntent().getStringExtra("title");
			this.titleText.setText(text);

			this.infoContainer = (LinearLayout)findViewById(R.id.my_booking_status_view);
			// Starting the tasks before the lookups below is fine, because onPostExecute runs on
			// the main thread only after onCreate has returned and every field is assigned.
			new BookingDetailTask().execute();

			this.nameText = (TextView)findViewById(R.id.my_booking_status_name);
			this.paymentPriceText = (TextView)findViewById(R.id.my_booking_status_payment_price);
			this.statusText = (TextView)findViewById(R.id.my_booking_status_status);
			this.yearText = (TextView)findViewById(R.id.my_booking_status_year);
			this.introText = (TextView)findViewById(R.id.my_booking_status_intro);
			this.characterImage = (ImageView)findViewById(R.id.my_booking_status_character);

			new UserDetailTask().execute();

			this.userLayout = (LinearLayout)findViewById(R.id.user_layout);
			this.userLayout.setOnClickListener(this);

			this.payButton = (Button)findViewById(R.id.my_booking_status_pay);
			this.payButton.setOnClickListener(this);
		}

		// The back button is wired outside the network check, so the screen can still be left when
		// offline.
		ImageView image = (ImageView)findViewById(R.id.my_booking_status_back);
		image.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.my_booking_status_back:
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				break;
			// Forwards the current heading, which BookingDetailTask may already have replaced with
			// the server title. This screen is finished, so coming back means a fresh load.
			case R.id.user_layout:
				Intent intent = new Intent(this, MyBookingUserActivity.class);
				intent.putExtra("title", this.titleText.getText().toString());
				intent.putExtra("flag", "bid");
				intent.putExtra("chat_id", this.chatId);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
			// This screen is not finished here, so returning from payment shows it again. Its data
			// is not reloaded, because the tasks run only from onCreate.
			case R.id.my_booking_status_pay:
				Intent payIntent = new Intent(this, MyPayActivity.class);
				payIntent.putExtra("bid", Applications.bookingId);
				startActivity(payIntent);
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				break;
		}
	}

	/**
	 * Fills the card from the info map. Each text field is read with a cast to String, and a
	 * missing key shows as empty text.
	 */
	private void showBooking(Map map) {
		this.userLayout.setVisibility(View.VISIBLE);

		String name = (String)map.get("uname");
		this.nameText.setText(name);

		String price = (String)map.get("money");
		this.paymentPriceText.setText(price);

		String status = (String)map.get("status");
		this.statusText.setText(status);

		String year = (String)map.get("work");
		this.yearText.setText(year);

		String intro = (String)map.get("cert");
		this.introText.setText(intro);

		String url = (String)map.get("url");
		// A null, empty or "--" url shows the default image. Any other url is loaded with that
		// default as the error fallback, and both paths are cropped by CircleTransform.
		if (url == null || url.isEmpty() || url.equals("--"))
			Picasso.with(this).load(R.mipmap.default_h)
					.transform(new CircleTransform()).into(this.characterImage);
		else
			Picasso.with(this).load((String)map.get("url"))
					.error(R.mipmap.default_h)
					.transform(new CircleTransform()).into(this.characterImage);

		String count = (String)map.get("cnt");
		this.chatId = (String)map.get("chatid");

		// Read with an Integer cast. A value of 1 hides the pay button, while 0 or any other
		// integer shows it.
		Integer payStatus = (Integer)map.get("pay");

		if (payStatus == 1) this.payButton.setVisibility(View.GONE);
		else this.payButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the common params plus uid and bbid. On SUCCESS the heading is set from data.title and
	 * the rows are built from the nested data list.
	 */
	class BookingDetailTask extends AsyncTask<String, Void, Map> {
		@Override
		protected Map doInBackground(String... params) {
			final String url = Applications.buildUrl(getString(R.string.my_booking_detail_view_data));

			Map parts = new HashMap();
			Applications.instance.addCommonParams(parts);
			parts.put("uid", Applications.preferenceStore.get("uid"));
			parts.put("bbid", Applications.bookingId);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);

			MappingJackson2HttpMessageConverter messageConverter = new MappingJackson2HttpMessageConverter();
			// The Jackson and form converters are appended after the template's existing
			// converters, letting the JSON reply be read into a Map.
			restTemplate.getMessageConverters().add(messageConverter);
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

			Map response;
			try {
				// Any HTTP or connection failure becomes null, and onPostExecute then does
				// nothing, with no toast.
				response = restTemplate.postForObject(url, parts, Map.class);
			} catch (RestClientException e) {
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(Map map) {
			if (map != null) {
				// toString lets return_code be compared as text whatever type Jackson parsed it
				// into.
				String returnCode = map.get("return_code").toString();
				if (returnCode.equals("SUCCESS")) {
					Map content = (Map)map.get("data");
					titleText.setText((String)content.get("title"));
					List<Map> data = (List<Map>)content.get("data");
					populateInfoRows(data);

					String files = (String)map.get("files");
					if (files != null && files.equals("OK")) {

					}

				} else Toast.makeText(MyBookingStatusActivity.this,
						(String)map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Appends one horizontal row per entry to infoContainer without clearing it. The label and the
	 * value each get zero width and weight 1, so they split the row equally. For example, a
	 * three-entry list adds three rows, and an empty list adds none.
	 */
	private void populateInfoRows(List<Map> data) {
		if (data.size() > 0) {
			LinearLayout.LayoutParams textParams =
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			// One LayoutParams object is shared by every TextView, giving 5dp side margins and a
			// 15dp bottom gap converted to pixels for this screen's density.
			textParams.setMargins(ImageUtils.dipToPx(this, 5), 0, ImageUtils.dipToPx(this, 5),
					ImageUtils.dipToPx(this, 15));
			for (int i = 0; i < data.size(); i++) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);

				TextView nameText = new TextView(this);
				nameText.setLayoutParams(textParams);
				nameText.setTextSize(13.0f);
				// Labels use the grey-ish app color and values use black, both 13sp, so the two
				// columns read differently.
				nameText.setTextColor(getResources().getColor(R.color.schedul_backgroun_3));
				nameText.setText((String)data.get(i).get("name"));

				TextView valueText = new TextView(this);
				valueText.setLayoutParams(textParams);
				valueText.setTextSize(13.0f);
				valueText.setTextColor(getResources().getColor(R.color.black));
				valueText.setText((String)data.get(i).get("value"));

				layout.addView(nameText);
				layout.addView(valueText);

				this.infoContainer.addView(layout);
			}
		}
	}

	/**
	 * Sends the same params to the user-detail endpoint. It shows a LoadingDialog from
	 * onPreExecute until the result arrives, and on SUCCESS hands the info map to showBooking.
	 */
	class UserDetailTask extends AsyncTask<String, Void, Map> {
		LoadingDialog dialog;
		@Override
		protected Map doInBackground(String... params) {
			final String url = Applications.buildUrl(getString(R.string.url_booking_get_user_detail));

			Map parts = new HashMap();
			Applications.instance.addCommonParams(parts);
			parts.put("uid", Applications.preferenceStore.get("uid"));
			parts.put("bbid", Applications.bookingId);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);

			MappingJackson2HttpMessageConverter messageConverter = new MappingJackson2HttpMessageConverter();
			restTemplate.getMessageConverters().add(messageConverter);
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

			Map response;
			try {
				response = restTemplate.postForObject(url, parts, Map.class);
			} catch (RestClientException e) {
				response = null;
			}

			return response;
		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(MyBookingStatusActivity.this);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Map map) {
			// The dialog is dismissed before the response is checked, so it also closes when the
			// request failed or returned an error code.
			dialog.dismiss();
			if (map != null) {
				String returnCode = map.get("return_code").toString();
				if (returnCode.equals("SUCCESS")) {
					Map content = (Map)map.get("info");

					showBooking(content);
				} else Toast.makeText(MyBookingStatusActivity.this,
						(String)map.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
