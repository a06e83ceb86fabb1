/*
 * Lets the user book a package for the trip item passed in the Intent: pick a package, a party
 * size and two extra counts, see the price, then submit or go to payment. onCreate reads the
 * Intent extras, wires the views and starts RestSettingsTask, which loads the packages and
 * rebuilds the grid adapter. onResume starts ExchangeRateTask, which sets exchangeRate. The picker
 * callbacks in onClick change the count fields and labels. updatePriceText reads those fields and
 * exchangeRate. Submitting runs checkSelection, then either saves buildBookingParams for the
 * register screen or runs BookingTask, which posts the same map.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ChoiceAdapter;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.model.ScoreModel;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.ScheduleCategoryWebDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Booking screen: choose a package, the number of people and extras, then submit.
 */
public class YuyueRestActivity extends Activity implements OnClickListener {

	/**
	 * Trip item from the "model" extra. Its id, category and journey id go into the package and
	 * booking requests, and its id is the "bid" for payment.
	 */
	private EuropMainListModel model;
	/**
	 * From the "date" extra and sent as "dt". It is null when the extra is absent.
	 */
	private String date;
	/**
	 * booking rest options
	 */
	private List<ScoreModel> restItems;
	/**
	 * Grid of packages built from restItems through restAdapter. Both the list and the adapter are
	 * replaced when RestSettingsTask returns.
	 */
	private GridView restGrid;
	private ChoiceAdapter restAdapter;
	/**
	 * Handed to every ChoiceAdapter built here. loadRestItems writes the first package's price
	 * into it.
	 */
	private TextView priceText;
	/**
	 * people count and extras
	 */
	private TextView firstExtraText, secondExtraText, peopleCountText;
	/**
	 * A peopleCount of 0 means no party size is chosen yet, which blocks both extra pickers and
	 * checkSelection. Each extra picker offers at most the people not taken by the other extra, so
	 * firstExtraCount + secondExtraCount never exceeds peopleCount.
	 */
	private int firstExtraCount = 0, secondExtraCount = 0, peopleCount = 0;
	private TextView analysisText;
	private EditText descriptionEdit;
	/**
	 * booking pay info
	 */
	private TextView payText, totalPayText;
	/**
	 * Stays 0 until ExchangeRateTask succeeds, so converted amounts shown before then are 0.00.
	 */
	private float exchangeRate;
	/**
	 * From the "style" extra, defaulting to 1, and sent unchanged as "style".
	 */
	private int style;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_yuyue_rest);
		LinearLayout titlelayout = (LinearLayout) findViewById(R.id.yuyue_rest_title_layout);
		Applications.instance.setupTitleLayout(titlelayout);

		this.date = this.getIntent().getStringExtra("date");
		this.style = this.getIntent().getIntExtra("style", 1);
		this.model = (EuropMainListModel) this.getIntent().getSerializableExtra(
				"model");
		/**
		 * options of rest
		 */
		this.restItems = new ArrayList<ScoreModel>();
		// When offline, the booking views are not looked up and get no listeners, so priceText,
		// restAdapter and the other view fields stay null. Only the back button is wired.
		if (!Applications.isNetworkAvailable(YuyueRestActivity.this)) {
			Toast.makeText(YuyueRestActivity.this,
					getString(R.string.confirm_network), Toast.LENGTH_LONG)
					.show();
		} else {
			this.priceText = (TextView) this.findViewById(R.id.booking_rest_price);
			this.priceText.setText(String.valueOf(0));
			this.restGrid = (GridView) this.findViewById(R.id.booking_rest_model_grid);
			// Built over the still empty list so the grid has an adapter before the fetch returns.
			this.restAdapter = new ChoiceAdapter(YuyueRestActivity.this, restItems, priceText);
			this.restGrid.setAdapter(restAdapter);
			// Runs the package request off the UI thread. Its result is applied in onPostExecute.
			new RestSettingsTask().execute();

			/**
			 * booking request items
			 */
			LinearLayout requestLayout = (LinearLayout) this.findViewById(
					R.id.booking_rest_request_items);
			// The category must be a numeric string: parseInt throws NumberFormatException
			// otherwise. Category 2 hides the request items.
			if (Integer.parseInt(model.getCategory()) == 2)
				requestLayout.setVisibility(View.GONE);

			/**
			 * people count and extras
			 */
			this.peopleCountText = (TextView) this.findViewById(
					R.id.booking_rest_number);
			this.peopleCountText.setOnClickListener(this);
			this.firstExtraText = (TextView) this.findViewById(R.id.booking_rest_islan);
			this.firstExtraText.setOnClickListener(this);
			this.secondExtraText = (TextView) this.findViewById(R.id.booking_rest_veget_spin);
			this.secondExtraText.setOnClickListener(this);
			this.analysisText = (TextView) this.findViewById(R.id.booking_rest_people_analys);
			this.analysisText.setText(getString(
					R.string.yuyue_rest_peopel_analys_txt, peopleCount,
					firstExtraCount, secondExtraCount));
			this.descriptionEdit = (EditText) this
					.findViewById(R.id.booking_rest_prop);
			/**
			 * rest pay info
			 */
			this.payText = (TextView) this.findViewById(R.id.booking_rest_intro_pay);
			// Both pay labels start at 0.00 and change only when a party size is picked.
			this.payText.setText(getString(R.string.euro_rmb_pay,
					String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
			this.totalPayText = (TextView) this
					.findViewById(R.id.booking_rest_total_pay);
			this.totalPayText.setText(getString(
					R.string.europ_booking_total_pay,
					String.format("%.2f", 0.0), String.format("%.2f", 0.0)));
			TextView rateText = (TextView) this.findViewById(R.id.booking_rest_pay_rate);
			rateText.setOnClickListener(this);
			SpannableString content = new SpannableString(getText(R.string.booking_pay_rate));
			// Underlines the whole text, from 0 to its length, so the label reads as a link to the
			// rate page.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			rateText.setText(content);
			rateText.setOnClickListener(this);

			/**
			 * booking submit
			 */
			Button submitBt = (Button) this.findViewById(R.id.booking_rest_start_yuyue);
			submitBt.setOnClickListener(this);
			/**
			 * pay button
			 */
			Button payBt = (Button) this.findViewById(R.id.booking_rest_start_pay);
			payBt.setOnClickListener(this);
		}
		/**
		 * top bar
		 */
		ImageView backImage = (ImageView) this.findViewById(R.id.yuyue_rest_back);
		// Wired outside the network check, so back works even offline.
		backImage.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		// getCurrentFocus is null when no view has focus, so the keyboard is hidden only when
		// there is a focused window token.
		if (this.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The rate is fetched again on every resume, including on return from another screen, but
		// only when online.
		if (Applications.isNetworkAvailable(YuyueRestActivity.this))
			new ExchangeRateTask().execute();
	}

	/**
	 * Collects the form into the request map, mixing String and Integer values. The selected
	 * package must be non-null, which checkSelection ensures before both callers: the submit
	 * branch, which stores the map in Applications.mapU, and BookingTask.
	 */
	private Map buildBookingParams() {
		Map map = new HashMap();
		// Common params go in first, so any key below with the same name overwrites theirs.
		Applications.instance.addCommonParams(map);
		map.put("uid", Applications.preferenceStore.get("uid"));
		/** pkg id of the selected package */
		map.put("pkg", String.valueOf(restAdapter.getSelectedItem().getId()));
		/** dt date of trip */
		map.put("dt", date);
		map.put("style", style);
		/** total people count */
		map.put("total", peopleCount);
		/** c2 vegetarian count */
		map.put("c2", secondExtraCount);
		/** c1 island tour count */
		map.put("c1", firstExtraCount);
		/** desc extra description */
		map.put("desc", descriptionEdit.getText().toString());
		// jid is sent only when the model has a non-empty journey id.
		if (model.getJourneyId() != null && !model.getJourneyId().isEmpty())
			map.put("jid", model.getJourneyId());
		/** rid item id */
		map.put("rid", String.valueOf(model.getId()));
		/** cat category */
		map.put("cat", Integer.parseInt(model.getCategory()));

		return map;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.yuyue_rest_back:
			this.finish();
			// The slide animation is applied after finish so it plays as the screen leaves.
			overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
			break;
		case R.id.booking_rest_number:
			/**booking number of people*/
			if (this.restAdapter.getSelectedItem() == null) {
				Toast.makeText(YuyueRestActivity.this,
						getString(R.string.booking_rest_empty_rest),
						Toast.LENGTH_LONG).show();
			} else {
				String peopleString;
				// getMaxPeople() is the largest party size offered. 3 gives the choices "1", "2"
				// and "3". At 0 the picker is skipped with no message.
				String[] arrayNum = new String[restAdapter.getSelectedItem().getMaxPeople()];
				if (restAdapter.getSelectedItem().getMaxPeople() == 0) {
					return;
				}
				for (int i = 0; i < arrayNum.length; i++) {
					arrayNum[i] = String.valueOf(i + 1);
				}
				// Preselects the current label text, or "1" while the label is still empty.
				if (peopleCountText.getText().toString() == null || peopleCountText.getText().toString().isEmpty()) {
					peopleString = arrayNum[0];
				} else {
					peopleString = peopleCountText.getText().toString();
				}
				new ListPickerDialog(this, arrayNum, peopleString,
						new ListPickerDialog.ListPickerListener() {

							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String selected, int index) {
								dialog.dismiss();
								peopleCountText.setText(selected);
								peopleCount = Integer.parseInt(selected);
								// Picking a party size clears both extras and resets their labels
								// to "--". Each extra picker's range depends on the party size, so
								// old counts could exceed the new one.
								firstExtraCount = 0;
								secondExtraCount = 0;
								firstExtraText.setText("--");
								secondExtraText.setText("--");
								analysisText.setText(getString(
										R.string.yuyue_rest_peopel_analys_txt,
										peopleCount, firstExtraCount,
										secondExtraCount));
								// Only the party size changes the price; extras do not. For
								// example, a package price of 120.5 for 3 people gives 361.50, and
								// at a rate of 7.8 the converted figure is 2819.70.
								updatePriceText();
							}
						}, getString(R.string.select_dlg_people)).show();
			}
			break;
		case R.id.booking_rest_islan:
			/** booking island tour count */
			String islanString;
			// Extras can only be chosen after a party size.
			if (this.peopleCount == 0) {
				Toast.makeText(YuyueRestActivity.this,
						getString(R.string.booking_rest_empty_people),
						Toast.LENGTH_LONG).show();
			} else {
				// Offers "--" then 1 to peopleCount minus secondExtraCount, each with the unit
				// suffix. For example, 4 people with 1 in the second extra gives 4 entries: "--",
				// 1, 2 and 3.
				String[] islanNum = new String[this.peopleCount - this.secondExtraCount + 1];
				islanNum[0] = "--";
				for (int i = 0; i < islanNum.length - 1; i++) {
					islanNum[i + 1] = String.valueOf(i + 1)
							+ getString(R.string.yuyue_rest_each);
				}
				// Preselects the current label, which is "--" after a party size change or the
				// last chosen entry.
				if (firstExtraText.getText().toString() == null || firstExtraText.getText().toString().isEmpty()) {
					islanString = islanNum[0];
				} else {
					islanString = firstExtraText.getText().toString();
				}
				new ListPickerDialog(this, islanNum, islanString,
						new ListPickerDialog.ListPickerListener() {

							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String selected, int index) {
								dialog.dismiss();
								firstExtraText.setText(selected);
								// Entry 0 is "--", which means none.
								if (index == 0) {
									firstExtraCount = 0;
								} else {
									// strip the unit suffix to get the count
									firstExtraCount = Integer.parseInt(selected.substring(0,
											selected.length() - getString(R.string.yuyue_rest_each).length()));
								}
								analysisText.setText(getString(
										R.string.yuyue_rest_peopel_analys_txt,
										peopleCount, firstExtraCount,
										secondExtraCount));
							}
						}, getString(R.string.select_dlg_people)).show();
			}
			break;
			
		case R.id.booking_rest_veget_spin:
			/**booking vegetable diet count*/
			String vegeString;
			if (this.peopleCount == 0) {
				Toast.makeText(YuyueRestActivity.this,
						getString(R.string.booking_rest_empty_people),
						Toast.LENGTH_LONG).show();
			} else {
				// Mirrors the first extra: "--" then 1 to peopleCount minus firstExtraCount. For
				// example, 3 people with 3 in the first extra leaves only "--".
				String[] vegeNum = new String[this.peopleCount - this.firstExtraCount + 1];
				vegeNum[0] = "--";
				for (int i = 0; i < vegeNum.length - 1; i++) {
					vegeNum[i + 1] = String.valueOf(i + 1)
							+ getString(R.string.yuyue_rest_each);
				}
				if (secondExtraText.getText().toString() == null || secondExtraText.getText().toString().isEmpty()) {
					vegeString = vegeNum[0];
				} else {
					vegeString = secondExtraText.getText().toString();
				}
				new ListPickerDialog(this, vegeNum, vegeString,
						new ListPickerDialog.ListPickerListener() {

							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String selected, int index) {
								dialog.dismiss();
								secondExtraText.setText(selected);
								// Entry 0 is "--", which means none.
								if (index == 0) {
									secondExtraCount = 0;
								} else {
									// strip the unit suffix to get the count
									secondExtraCount = Integer.parseInt(selected.substring(0,
											selected.length() - getString(R.string.yuyue_rest_each).length()));
								}
								analysisText.setText(getString(
										R.string.yuyue_rest_peopel_analys_txt,
										peopleCount, firstExtraCount,
										secondExtraCount));
							}
						}, getString(R.string.select_dlg_people)).show();
			}
			break;
		case R.id.booking_rest_pay_rate:
			// The rate page URL gets no extra arguments and opens in a web dialog.
			String rateUrl = Applications.buildUrl(getString(R.string.url_myschedule_get_cat_exchange_data), new String[0]);
			new ScheduleCategoryWebDialog(
					this,
					R.mipmap.schedule_img2,
					getString(R.string.my_schedule_item2),
					rateUrl
					).show();
			break;
		case R.id.booking_rest_start_yuyue:
			// checkSelection shows its own message on failure, so nothing more is done here.
			if (this.checkSelection()) {
				if (!Applications.isNetworkAvailable(YuyueRestActivity.this)) {
					Toast.makeText(YuyueRestActivity.this,
							getString(R.string.confirm_network),
							Toast.LENGTH_LONG).show();
					break;
				}
				UserModel userModel = (UserModel) Applications.preferenceStore.get("usermodel");
				// With no stored user model, the booking params are saved in Applications.mapU,
				// loginTarget is set to 7 and the register screen opens. This screen finishes
				// without posting the booking.
				if (userModel == null) {
					Applications.loginTarget = 7;
					Applications.mapU = this.buildBookingParams();
					YuyueRestActivity.this
							.startActivity(new Intent(YuyueRestActivity.this, RegisterActivity.class));
					YuyueRestActivity.this.finish();
					YuyueRestActivity.this.overridePendingTransition(
							R.anim.trans_left_in, R.anim.trans_left_out);
				} else {
					// With a logged-in user, the booking is posted in the background.
					new BookingTask().execute();
				}
			}
			break;
		case R.id.booking_rest_start_pay:
			/**go to payment*/
			Intent intent = new Intent(YuyueRestActivity.this, MyPayActivity.class);
			// Uses the trip item's id as "bid". No selection check runs for this button.
			intent.putExtra("bid", String.valueOf(model.getId()));
			YuyueRestActivity.this.startActivity(intent);
			YuyueRestActivity.this.finish();
			YuyueRestActivity.this
					.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the package first, then the party size. The first check that fails shows its message
	 * and returns false.
	 */
	private boolean checkSelection() {
		if (this.restAdapter.getSelectedItem() == null) {
			Toast.makeText(YuyueRestActivity.this, getString(R.string.booking_rest_empty_rest),
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (this.peopleCount == 0) {
			Toast.makeText(YuyueRestActivity.this, getString(R.string.booking_rest_empty_people),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Turns each response map into a ScoreModel. It replaces restItems with a new list, so an
	 * adapter built on the old list no longer sees it. The casts need "id" and "total" to arrive
	 * as Integer values.
	 */
	private void loadRestItems(List list) {
		ScoreModel scoreModel = null;
		this.restItems = new ArrayList<ScoreModel>();
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			scoreModel = new ScoreModel();
			scoreModel.setId((int) map.get("id"));
			scoreModel.setName((String) map.get("name"));
			// Reading the price through toString accepts both numeric and string JSON values, so
			// "120.5" becomes 120.5f. A missing price becomes 0.
			String priceValue = map.get("price") == null ? null : map.get("price").toString();
			if (priceValue == null) {
				scoreModel.setPrice(0f);
			} else {
				scoreModel.setPrice(Float.parseFloat(priceValue));
			}
			// "total" becomes the package's largest party size, which sets the length of the party
			// size picker.
			scoreModel.setMaxPeople((int) map.get("total"));
			scoreModel.setSelected(false);
			this.restItems.add(scoreModel);
		}
		if (list.size() > 0) {
			// Only the first package is selected, and the price label shows its price. An empty
			// list leaves the label at "0".
			this.restItems.get(0).setSelected(true);
			this.priceText.setText(String.valueOf(restItems.get(0).getPrice()));
		}
	}

	/**
	 * Needs a selected package. It is only called from the party size picker, which checks for
	 * one. A rate that arrives later is not applied to the labels until the next party size pick.
	 */
	private void updatePriceText() {
		// Price per person times party size. For example, 80.0 for 2 people gives 160.0.
		float price = restAdapter.getSelectedItem().getPrice() * peopleCount;
		this.payText.setText(getString(R.string.euro_rmb_pay,
				String.format("%.2f", price),
				String.format("%.2f", price * exchangeRate)));
		this.totalPayText.setText(getString(R.string.europ_booking_total_pay,
				String.format("%.2f", price),
				String.format("%.2f", price * exchangeRate)));
	}

	/**
	 * Posts the common params plus "rid" and expects a map with "return_code". On "SUCCESS", its
	 * "data" list becomes the package grid; otherwise "err_code_desc" is shown.
	 */
	class RestSettingsTask extends AsyncTask<String, Void, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... objects) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_booking_get_rest_set), new String[0]);
			Map map = new HashMap();
			Applications.instance.addCommonParams(map);
			map.put("rid", String.valueOf(model.getId()));
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			// The Jackson converter reads the JSON reply into the Map result type.
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			return restTemplate.postForObject(url, map, Map.class);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result.get("return_code").toString()
					.equals("SUCCESS")) {
				loadRestItems((List) result.get("data"));
				// A new adapter is needed because loadRestItems swapped in a new list object.
				restAdapter = new ChoiceAdapter(YuyueRestActivity.this, restItems, priceText);
				restGrid.setAdapter(restAdapter);
				// Sizes the grid to its item count.
				Applications.instance.setGridViewHeight(restGrid, restItems.size());
			} else {
				Toast.makeText(
						YuyueRestActivity.this,
						result.get("err_code_desc")
								.toString(), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Shows a loading dialog before the request and dismisses it in both result branches.
	 */
	class BookingTask extends AsyncTask<Map, Void, Map<String, Object>> {
		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(YuyueRestActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map<String, Object> doInBackground(Map... objects) {

			String url = Applications.buildUrl(getString(R.string.url_booking_rest_yuyue), new String[0]);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			// The params are built when the task runs, so they reflect the form as it is at submit
			// time.
			return restTemplate.postForObject(url, buildBookingParams(), Map.class);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			progressDialog.dismiss();
			// On success, shows "return_msg" and opens the success screen, finishing this one. On
			// failure, it shows "err_code_desc" briefly and leaves the form as it was.
			if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(YuyueRestActivity.this,
						(String) result.get("return_msg"),
						Toast.LENGTH_LONG).show();

				Intent intent = new Intent(YuyueRestActivity.this, BookingSuccessActivity.class);
				YuyueRestActivity.this.startActivity(intent);
				YuyueRestActivity.this.finish();
				YuyueRestActivity.this.overridePendingTransition(R.anim.trans_left_in,
						R.anim.trans_left_out);
			} else {
				Toast.makeText(
						YuyueRestActivity.this,
						(String) result
								.get("err_code_desc"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends a price of "1" with the common params and stores the reply's "price" field directly as
	 * exchangeRate, which updatePriceText multiplies by.
	 */
	class ExchangeRateTask extends AsyncTask<String, Void, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... objects) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_get_exchange), new String[0]);
			Map map = new HashMap();
			Applications.instance.addCommonParams(map);
			map.put("price", "1");
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			return restTemplate.postForObject(url, map, Map.class);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result.get("return_code").toString().equals("SUCCESS")) {
				// A missing or empty price sets the rate to 0. A value of "7.8" gives 7.8f.
				if (result.get("price") == null || result.get("price").toString().isEmpty()) {
					exchangeRate = 0f;
				} else {
					String rateString = result.get("price").toString();
					exchangeRate = Float.parseFloat(rateString);
				}
			} else {
				// On failure, exchangeRate keeps its previous value and the error text is shown.
				Toast.makeText(
						YuyueRestActivity.this,
						result.get("err_code_desc")
								.toString(), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

}
