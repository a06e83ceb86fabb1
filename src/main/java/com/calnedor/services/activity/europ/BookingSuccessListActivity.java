/*
 * Lists the people tied to a successful booking, found by the "sn" extra of the starting intent.
 * onCreate checks the network first. Only when the network is up are the list and empty-message
 * views looked up, an empty adapter bound and BookingListTask started. That task posts the common
 * parameters plus uid and sn. Back on the UI thread it fills the list through parseBookings, shows
 * the empty layout, or toasts either the server's err_code_desc or the network message. The back
 * and confirm controls both just close the screen.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.BookingUserListAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.LinkItemModel;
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

public class BookingSuccessListActivity extends Activity {
	/**
	 * Shown instead of the list when a successful reply has no rows; like bookingListView, it is
	 * assigned only when the network was available in onCreate.
	 */
	private LinearLayout emptyListLayout;

	/**
	 * Taken from the intent extra "sn" and sent as the request's sn field; getStringExtra gives
	 * null when the extra is absent.
	 */
	private String serialNumber;

	private ListView bookingListView;

	/**
	 * Replaced by parseBookings on each non-empty reply and handed to the adapter built from it.
	 */
	private List<LinkItemModel> bookings;

	private BookingUserListAdapter adapter;

	/**
	 * onPreExecute shows the loading dialog on the UI thread, doInBackground runs the POST on a
	 * worker thread, and onPostExecute dismisses the dialog on the UI thread whatever the outcome.
	 */
	class BookingListTask extends AsyncTask<String, Integer, Map> {
		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(String... arg0) {
			Map returnBody = null;

			// remote url
			String baseUrl = Applications.buildUrl(
					getString(R.string.url_booking_success_get_list));

			//request params
			Map params = new HashMap();
			// Common fields go in first, then the user id read from the preference store and the
			// serial number.
			Applications.instance.addCommonParams(params);
			params.put("uid", Applications.preferenceStore.get("uid"));
			params.put("sn", serialNumber);

			ClientHttpRequestFactory factory = Applications
					.createRequestFactory();
			// A fresh template is built on every run, using the request factory that Applications
			// provides.
			RestTemplate template = new RestTemplate(factory);
			// json body
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			// form body
			template.getMessageConverters().add(new FormHttpMessageConverter());

			// send request and get response
			try {
				// A RestClientException leaves returnBody null; onPostExecute then closes the
				// dialog and shows the network message, and the list stays empty.
				returnBody = template.postForObject(baseUrl,
						params, Map.class);
			} catch (RestClientException cliEx) {
				//
			}

			return returnBody;
		}

		@Override
		protected void onPostExecute(Map result) {
			progressDialog.dismiss();

			// error handler
			if (null != result) {
				// Only the exact text "SUCCESS" counts as success; any other code leads to the
				// toast carrying err_code_desc.
				String status = result.get("return_code").toString();

				if (status.equals("SUCCESS")) {
					//read data
					@SuppressWarnings("unchecked")
					List<Map> list = (List<Map>) result.get("data");

					// A null or empty data list hides the list view and reveals the empty layout;
					// otherwise the parsed rows get a new adapter that replaces the empty one
					// bound in onCreate.
					if(list != null && list.size() > 0) {
						parseBookings(list);
						adapter = new BookingUserListAdapter(
								BookingSuccessListActivity.this, bookings);
						bookingListView.setAdapter(adapter);
					} else {
						bookingListView.setVisibility(View.GONE);
						emptyListLayout.setVisibility(View.VISIBLE);
					}



				} else {
					Toast.makeText(BookingSuccessListActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(BookingSuccessListActivity.this, getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(BookingSuccessListActivity.this);
			progressDialog.show();
		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);


		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_booking_success_list);

		LinearLayout li = (LinearLayout) findViewById(R.id.booking_success_list_title_layout);

		Applications.instance.setupTitleLayout(li);

		//get serial number
		Intent intent = getIntent();
		serialNumber = intent.getStringExtra("sn");


		//check network availablity
		boolean networkAvailable = Applications
				.isNetworkAvailable(this);
		// show network error message
		if (!networkAvailable) {
			// network connection error
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			// show empty list message lay
			emptyListLayout = (LinearLayout) findViewById(R.id.success_no_list_lay);

			bookingListView = (ListView) findViewById(R.id.booking_success_list);

			// Binds an empty adapter so the list has one before the reply arrives; onPostExecute
			// later swaps in a filled adapter.
			adapter = new BookingUserListAdapter(
					BookingSuccessListActivity.this,
					new ArrayList<LinkItemModel>());
			// The load task starts right after this, once both views that onPostExecute updates
			// have been assigned.
			bookingListView.setAdapter(adapter);

			// load booking list
			new BookingListTask().execute();
		}


		// confirm button
		Button book = (Button) findViewById(R.id.booking_success_list_confirm);

		// back button
		ImageView back = (ImageView) findViewById(R.id.booking_success_list_back);


		// back event
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow and the confirm button both close this screen with the
				// slide-right animation.
				BookingSuccessListActivity.this.finish();
				BookingSuccessListActivity.this.overridePendingTransition(
						R.anim.trans_right_in, R.anim.trans_right_out);
			}

		});

		// confirm event
		book.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				BookingSuccessListActivity.this.finish();
				BookingSuccessListActivity.this.overridePendingTransition(
						R.anim.trans_right_in, R.anim.trans_right_out);
			}
		});

	}

	/**
	 * Rebuilds bookings from scratch, mapping uname to nickname, cert to skillName, url to
	 * avatarUrl and work to workYearsText.
	 */
	private void parseBookings(List<Map> rawData) {
		// Builds a new list on each call, so rows from an earlier reply never carry over; rows
		// keep the server's order.
		bookings = new ArrayList<LinkItemModel>();

		for (int i = 0; i < rawData.size(); i++) {
			Map booking = rawData.get(i);

			// parse data
			LinkItemModel item = new LinkItemModel();
			item.setNickname((String)booking.get("uname"));
			item.setSkillName((String)booking.get("cert"));
			item.setAvatarUrl((String)booking.get("url"));
			item.setWorkYearsText((String)booking.get("work"));
			bookings.add(item);
		}
	}
}
