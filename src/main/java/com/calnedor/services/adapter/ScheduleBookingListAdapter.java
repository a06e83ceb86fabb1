/*
 * Shows one row per scheduled booking, with an image and four buttons, and turns each tap into
 * either a new screen or a detail lookup on the server. Each click listener first records its row
 * in selectedPosition and then calls onItemClick, which reads that field. The image and the fourth
 * button store a cat value (400 or 300) in Applications.preferenceStore and start
 * BookingDetailTask with the row's booking id. The task posts the request off the UI thread and
 * builds an EuropMainListModel from the reply. It then reads cat back to decide whether to open
 * EuropListItemActivity. The other three buttons open their screens directly, passing the journey,
 * city and country values given to the constructor.
 */
package com.calnedor.services.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.EuropCityNextActivity;
import com.calnedor.services.activity.europ.EuropDriverScopeActivity;
import com.calnedor.services.activity.europ.EuropListItemActivity;
import com.calnedor.services.activity.europ.EuropShuttleActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.model.ScheduleBookingListModel;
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

public class ScheduleBookingListAdapter extends BaseAdapter {

	private List<ScheduleBookingListModel> bookingList;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Set once in the constructor and only read after that: they are copied into the extras of the
	 * intents onItemClick builds and into each model that buildModel creates.
	 */
	private String journeyId;
	private String journeyDate;
	private String cityId;
	private String countryId;
	private String cityName;
	private String countryName;
	/**
	 * Written by each click listener just before it calls onItemClick, so it always names the row
	 * that was tapped last; onItemClick uses it to pick the booking id it sends.
	 */
	private int selectedPosition;

	/**
	 * The context must be an Activity, because onItemClick and BookingDetailTask cast it to
	 * Activity to start screens; any other Context would fail with a ClassCastException on the
	 * first tap.
	 */
	public ScheduleBookingListAdapter(Context context,
			List<ScheduleBookingListModel> list, String jId, String cityId,
			String cityName, String jDate, String countryId, String countryName) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.bookingList = list;
		this.journeyId = jId;
		this.countryId = countryId;
		this.countryName = countryName;
		this.cityId = cityId;
		this.cityName = cityName;
		this.journeyDate = jDate;
	}

	/**
	 * Runs one detail request: onPreExecute shows a loading dialog on the UI thread,
	 * doInBackground does the blocking POST, and onPostExecute dismisses the dialog and either
	 * starts a screen or shows a toast.
	 */
	class BookingDetailTask extends AsyncTask<Integer, Object, Map> {

		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(context);
			progressDialog.show();
		}

		/**
		 * Expects exactly one parameter, the booking id, which is sent as the string "sid"; the
		 * return value is the raw JSON reply as a Map, or null.
		 */
		@Override
		protected Map doInBackground(Integer... params) {
			Map<String, Object> map = null;
			String url = Applications.buildUrl(context
					.getString(R.string.url_myschedule_get_item_detail_data));
			Map<String, Object> requestParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestParams);
			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			requestParams.put("sid", String.valueOf(params[0]));
			// The request always carries cat 300, whichever button was tapped; only onPostExecute
			// tells the 300 and 400 paths apart, using the preference store value.
			requestParams.put("cat", 300);
			ClientHttpRequestFactory factory = Applications
					.createRequestFactory();
			// The Jackson converter is added so the JSON reply can be read into a Map; the form
			// converter is added after it.
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());

			try {
				// On RestClientException map stays null, and onPostExecute then dismisses the
				// dialog and shows an error message.
				map = restTemplate.postForObject(url, requestParams, Map.class);
			} catch (RestClientException e) {
				;
			}

			return map;
		}

		@Override
		protected void onPostExecute(Map result) {
			// The dialog is dismissed before any branch, so the spinner goes away on success, on a
			// server error and on a failed request alike.
			progressDialog.dismiss();
			// A null result (request failed) shows an error toast to the user.
			if (result != null) {
				// Only the exact string "SUCCESS" counts as success; any other return_code goes to
				// the toast built from err_code_desc.
				if (result.get("return_code").toString().equals(
						"SUCCESS")) {

					Map<String, Object> map = (Map<String, Object>) result
							.get("data");
					if (map != null) {
						EuropMainListModel model = buildModel(map);
						// Reads the value that onItemClick stored just before it started this task
						// (400 for the image, 300 for the fourth button); the Integer cast unboxes
						// it, so the key must already hold an Integer.
						int cat = (Integer) Applications.preferenceStore
								.get("cat");
						if (cat == 300) {
							// For 300 the detail screen opens only when the guide flag is
							// exactly 1. Any other value shows a toast instead.
							if (model.getGuideFlag() == 1) {
								Applications.keepSearchResult = true;
								Intent intent = new Intent(context,
										EuropListItemActivity.class);
								intent.putExtra("model", model);
								((Activity) context).startActivity(intent);
							} else {
								Toast.makeText(context, context.getString(R.string.no_museum_intro), Toast.LENGTH_SHORT).show();
							}
						} else if (cat == 400) {
							// For 400 the detail screen opens without looking at the guide flag; a
							// cat that is neither 300 nor 400 does nothing at all.
							Applications.keepSearchResult = true;
							Intent intent = new Intent(context,
									EuropListItemActivity.class);
							intent.putExtra("model", model);
							((Activity) context).startActivity(intent);
						}
					} else {
						// A SUCCESS reply with no data object is shown as a data error rather than
						// opening an empty screen.
						Toast.makeText(context,
								context.getString(R.string.error_data),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context,
						context.getString(R.string.confirm_network),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Copies response fields onto the model by the keys as given. Journey id and date come from this
	 * adapter's journey id and date, not from the response.
	 */
	private EuropMainListModel buildModel(Map<String, Object> map) {
		EuropMainListModel model = new EuropMainListModel();
		model.setId((Integer) map.get("id"));
		model.setLocation((String) map.get("area"));
		model.setName((String) map.get("name"));
		model.setEnglishName((String) map.get("nameEn"));
		model.setIntro((String) map.get("intro"));
		model.setImageUrl((String) map.get("url"));
		model.setDetailImageUrl((String) map.get("hurl"));
		model.setPhone((String) map.get("phone"));
		model.setAddress((String) map.get("addr"));
		model.setJourneyId(journeyId);
		model.setJourneyDate(journeyDate);

		// Each price key is parsed from its toString form: "12.5" gives 12.5f, while a missing key
		// or an empty string gives 0f. A non-numeric string makes Float.parseFloat throw
		// NumberFormatException. The same rule applies to a1, a12, a2 and a22.
		if ((map.get("a1") != null)
				&& (!(map.get("a1").toString()).isEmpty())) {
			model.setAdultTicketPrice(Float.parseFloat((map.get("a1")).toString()));
		} else {
			model.setAdultTicketPrice(0f);
		}
		if ((map.get("a12") != null)
				&& (!(map.get("a12").toString()).isEmpty())) {
			model.setAdultServicePrice(Float.parseFloat((map.get("a12")).toString()));
		} else {
			model.setAdultServicePrice(0f);
		}
		if ((map.get("a2") != null)
				&& (!(map.get("a2").toString()).isEmpty())) {
			model.setChildTicketPrice(Float.parseFloat((map.get("a2")).toString()));
		} else {
			model.setChildTicketPrice(0f);
		}
		if ((map.get("a22") != null)
				&& (!(map.get("a22").toString()).isEmpty())) {
			model.setChildServicePrice(Float.parseFloat((map.get("a22")).toString()));
		} else {
			model.setChildServicePrice(0f);
		}
		// dcs must hold an Integer: the cast unboxes it, so a missing key throws
		// NullPointerException. onPostExecute compares the result with 1 when cat is 300.
		model.setGuideFlag((int) map.get("dcs"));
		return model;
	}

	/**
	 * Picks the action from the id of the tapped view; ids not listed here fall through to default
	 * and do nothing.
	 */
	private void onItemClick(View view) {
		switch (view.getId()) {
		case R.id.schedule_booking_list_item_img:
			// The cat value has to be stored before execute, because onPostExecute reads it back
			// from the preference store rather than from the task.
			Applications.preferenceStore.put("cat", 400);
			new BookingDetailTask().execute(bookingList.get(selectedPosition)
					.getBookingId());
			break;
		case R.id.sch_booking_list_item_btn1:
			// overridePendingTransition is called right after startActivity so that the slide-in
			// animation applies to this transition; the same pair follows each direct launch
			// below.
			Intent intent1 = new Intent(context, EuropDriverScopeActivity.class);
			intent1.putExtra("jid", journeyId);
			intent1.putExtra("jdate", journeyDate);
			intent1.putExtra("country_id", countryId);
			intent1.putExtra("country_name", countryName);
			intent1.putExtra("city_id", cityId);
			intent1.putExtra("city_name", cityName);
			((Activity) context).startActivity(intent1);
			((Activity) context).overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.sch_booking_list_item_btn2:
			// Unlike the first button, this screen gets no journey date.
			Intent intent2 = new Intent(context, EuropShuttleActivity.class);
			intent2.putExtra("country_id", countryId);
			intent2.putExtra("country_name", countryName);
			intent2.putExtra("city_id", cityId);
			intent2.putExtra("city_name", cityName);
			intent2.putExtra("jid", journeyId);
			((Activity) context).startActivity(intent2);
			((Activity) context).overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.sch_booking_list_item_btn3:
			// isbooking is passed as true, and the city goes under the plain keys name and id
			// rather than city_name and city_id.
			Intent intent3 = new Intent(context, EuropCityNextActivity.class);
			intent3.putExtra("name", cityName);
			intent3.putExtra("id", cityId);
			intent3.putExtra("jid", journeyId);
			intent3.putExtra("jdate", journeyDate);
			intent3.putExtra("isbooking", true);
			((Activity) context).startActivity(intent3);
			((Activity) context).overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.sch_booking_list_item_btn4:
			// Same request as the image tap, but with cat 300, so the detail screen opens only
			// when the guide flag is 1.
			Applications.preferenceStore.put("cat", 300);
			new BookingDetailTask().execute(bookingList.get(selectedPosition)
					.getBookingId());
			break;
		default:
			break;
		}
	}

	@Override
	public int getCount() {
		return bookingList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so ids are only stable while the list is not reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused, but every field and listener below is set again, so
		// nothing from the previous row carries over.
		View view = convertView;
		if (view == null) {
			view = inflater
					.inflate(R.layout.schedule_booking_list_item, parent, false);
		}

		TextView timeTv = (TextView) view
				.findViewById(R.id.sch_booking_list_item_title);
		timeTv.setText(bookingList.get(position).getName());

		ImageView img = (ImageView) view
				.findViewById(R.id.schedule_booking_list_item_img);
		// A new listener is attached on each bind so it captures this call's position; the four
		// listeners differ only in which view they are attached to.
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPosition = position;
				onItemClick(v);
			}
		});

		// Picasso loads the image asynchronously into the same ImageView that also handles the
		// tap.
		Picasso.with(context).load(bookingList.get(position).getImageUrl())
				.into(img);

		Button fastBtn = (Button) view
				.findViewById(R.id.sch_booking_list_item_btn1);
		fastBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPosition = position;
				onItemClick(v);
			}
		});
		Button tourBtn = (Button) view
				.findViewById(R.id.sch_booking_list_item_btn2);
		tourBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPosition = position;
				onItemClick(v);
			}
		});
		Button localBtn = (Button) view
				.findViewById(R.id.sch_booking_list_item_btn3);
		localBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPosition = position;
				onItemClick(v);
			}
		});
		Button museumBtn = (Button) view
				.findViewById(R.id.sch_booking_list_item_btn4);
		museumBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPosition = position;
				onItemClick(v);
			}
		});

		return view;
	}

}
