/*
 * Shows a schedule's eight categories arranged in a ring and opens detail dialogs for them. On
 * each resume, ScheduleDataTask posts the schedule id from the launching intent's "jid" extra. It
 * turns the returned list into IndexedText entries and rebuilds the ring, with a red badge on
 * slots whose category has a non-empty count. Tapping a slot runs ItemLoadTask or AirDataTask; the
 * item result fills the shared bookingId, title, content and category fields before showCatDialog
 * displays them, and the dialog's button later reads those fields to pick a booking screen. Every
 * task shows a LoadingDialog while it runs and dismisses it in onPostExecute.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.myBooking.MyBookingMuseumActivity;
import com.calnedor.services.activity.myBooking.MyBookingShopActivity;
import com.calnedor.services.activity.myBooking.MyBookingStatusActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.IndexedText;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.ScheduleTextDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyScheduleItemsActivity extends Activity implements OnClickListener {
	/**
	 * Resource ids from the two typed arrays, indexed by slot 0-7; buildCategoryViews reads eight
	 * entries from each, so each array needs at least eight.
	 */
	private int[] catTextIds;
	private int[] catImageIds;
	/**
	 * Category counts from the latest schedule response, null until the first successful load; the
	 * slot views that read it on click only exist after that load.
	 */
	private List<IndexedText> items;
	/**
	 * The open category dialog, replaced by each showCatDialog call and dismissed through this
	 * field when its button is tapped.
	 */
	private Dialog dialog;
	/**
	 * Filled by ItemLoadTask from the item response and read by showCatDialog and by the dialog
	 * button's branch in onClick.
	 */
	private String scheduleId, bookingId, title;
	private String content;
	private int category;
	private FrameLayout mainLayout;
	/**
	 * Wrappers added to mainLayout by the last build, kept so the next build removes exactly them
	 * and leaves the layout's other children in place.
	 */
	private List<View> catViews = new ArrayList<View>();
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_schedule_items);

		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.my_schedule_item_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);
		// The schedule id sent as "jid" in every request made by this screen.
		scheduleId = getIntent().getStringExtra("jid");
		
		// Only warns; the screen still sets up and the request in onResume still runs.
		if(!Applications.isNetworkAvailable(this)){
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		}
		// Must run before any data arrives, since buildCategoryViews and the dialogs index these
		// arrays.
		loadResourceIds();
		mainLayout = (FrameLayout) findViewById(R.id.my_schedule_item_main_layout);
		ImageView back = (ImageView) findViewById(R.id.my_schedule_item_back);
		back.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from a booking screen, so the badges are
		// refetched each time.
		new ScheduleDataTask().execute();
	}

	class ScheduleDataTask extends AsyncTask<String, Integer, Map> {
		LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MyScheduleItemsActivity.this);
			loadingDialog.show();
		}

		@Override
		protected Map doInBackground(String... strings) {
			return fetchScheduleData(strings);
		}

		protected Map fetchScheduleData(String... strings) {
			// Posts the common parameters plus the user id and schedule id; JSON and form
			// converters are appended to the template's default converters.
			String url = Applications.buildUrl(
							getString(R.string.url_myschedule_items_get_data), new String[0]);
			Map<String, Object> map = new HashMap<String, Object>();
			Applications.instance.addCommonParams(map);
			map.put("uid", Applications.preferenceStore.get("uid"));
			map.put("jid", scheduleId);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map response = null;
			try {
				response = restTemplate.postForObject(url, map, Map.class);
			} catch (RestClientException e) {
				// a failed request leaves the response null
			}
			return response;
		}

		@Override
		protected void onPostExecute(Map response) {
			handleScheduleResult(response);
		}

		protected void handleScheduleResult(Map response) {
			// Dismissed first so it closes on every outcome; a null response from a failed request
			// ends here with no message.
			loadingDialog.dismiss();
			if (response != null) {
				if (response.get("return_code").toString()
						.equals("SUCCESS")) {
					// "data" is expected to be a list of maps, each with an integer "cat" and a
					// string "count".
					List<Map> data = (List<Map>) response.get("data");
					parseItems(data);
					buildCategoryViews();
				} else {
					Toast.makeText(MyScheduleItemsActivity.this,
							(String) response.get("err_code_desc"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Replaces items with one IndexedText per entry, id from "cat" and text from "count", kept in
	 * server order; the casts throw if a value has another type.
	 */
	private void parseItems(List<Map> categories) {
		items = new ArrayList<IndexedText>();
		for (int i = 0; i < categories.size(); i++) {
			Map category = categories.get(i);
			items.add(new IndexedText((int) category.get("cat"), (String) category.get("count")));
		}
	}

	@SuppressWarnings("deprecation")
	private void buildCategoryViews() {
		// The ring area is a square as wide as the screen, pushed 50dp down from the top.
		int sw = Applications.instance.getScreenWidth();
		int width = sw;
		int height = sw;
		LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
				width, height);
		mainLayoutParams.setMargins(0, ImageUtils.dipToPx(this, 50), 0, 0);
		mainLayout.setLayoutParams(mainLayoutParams);
		// Removing only the tracked wrappers lets each rebuild after a resume replace the old ring
		// instead of stacking a second one.
		for (View old : catViews) {
			mainLayout.removeView(old);
		}
		catViews.clear();

		for (int i = 0; i < 8; i++) {

			// ------- start category view
			LinearLayout catViewWrapper = new LinearLayout(this);
			catViewWrapper.setOrientation(LinearLayout.VERTICAL);

			// ------- category image view
			RelativeLayout catImgLayout = new RelativeLayout(this);
			catImgLayout.setLayoutParams(new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			ImageView catImg = new ImageView(this);
			// The slot index doubles as the view id, and onClick maps ids 0-7 back to slots; the
			// badge views below reuse the same id but get no click listener.
			catImg.setId(i);
			catImg.setOnClickListener(this);
			catImg.setScaleType(ScaleType.FIT_XY);
			catImg.setBackgroundResource(catImageIds[i]);
			catImgLayout.addView(catImg);

			// ------ red dot view
			ImageView redDot = new ImageView(this);
			RelativeLayout.LayoutParams lp_redDot = new RelativeLayout.LayoutParams(
					ImageUtils.dipToPx(this, 20),
					ImageUtils.dipToPx(this, 20));
			lp_redDot.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp_redDot.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp_redDot.addRule(RelativeLayout.RIGHT_OF, catImg.getId());
			redDot.setLayoutParams(lp_redDot);
			redDot.setId(i);
			redDot.setBackgroundResource(R.mipmap.red_radio);

			// ------- red text view
			TextView redText = new TextView(this);
			redText.setGravity(Gravity.CENTER);
			// The red text shares the dot's params, so it sits over the 20dp dot in the top-right
			// corner.
			redText.setLayoutParams(lp_redDot);
			redText.setId(i);
			redText.setTextColor(Color.WHITE);
			catImgLayout.addView(redDot);
			catImgLayout.addView(redText);

			// ------- adding red dot text
			switch (i) {
			case 0:
				boolean flg = false;
				for (int j = 0; j < items.size(); j++) {
					if (items.get(j).getId() == 3 && items.get(j).getText() != null && !items.get(j).getText().isEmpty()) {
						flg = true;
						redText.setText(items.get(j).getText());
						redDot.setVisibility(View.VISIBLE);
						redText.setVisibility(View.VISIBLE);
						break;
					} 
				}
				if(!flg) {
					redDot.setVisibility(View.GONE);
					redText.setVisibility(View.GONE);
				}
				break;
			case 1:
				flg = false;
				for (int j = 0; j < items.size(); j++) {
					if (items.get(j).getId() == 4 && items.get(j).getText() != null && !items.get(j).getText().isEmpty() ) {
						redText.setText(items.get(j).getText());
						flg = true;
						redDot.setVisibility(View.VISIBLE);
						redText.setVisibility(View.VISIBLE);
						break;
					} 
				}
				
				if(!flg) {
					redDot.setVisibility(View.GONE);
					redText.setVisibility(View.GONE);
				}
				break;
			case 2:
				flg = false;
				for (int j = 0; j < items.size(); j++) {
					if (items.get(j).getId() == 5 && items.get(j).getText() != null && !items.get(j).getText().isEmpty()) {
						redText.setText(items.get(j).getText());
						flg = true;
						redDot.setVisibility(View.VISIBLE);
						redText.setVisibility(View.VISIBLE);
						break;
					} 
				}
				   
				if(!flg) {
					redDot.setVisibility(View.GONE);
					redText.setVisibility(View.GONE);
				}
				break;
			case 3:
				flg = false;
				for (int j = 0; j < items.size(); j++) {
					if (items.get(j).getId() == 6 && items.get(j).getText() != null && !items.get(j).getText().isEmpty()) {
						redText.setText(items.get(j).getText());
						flg = true;
						redDot.setVisibility(View.VISIBLE);
						redText.setVisibility(View.VISIBLE);
						break;
					} 
				}
				
				if(!flg) {
					redDot.setVisibility(View.GONE);
					redText.setVisibility(View.GONE);
				}
				break;
			case 4:
				redDot.setVisibility(View.GONE);
				redText.setVisibility(View.GONE);

				break;
			case 5:
				redDot.setVisibility(View.GONE);
				redText.setVisibility(View.GONE);
				
				break;
			case 6:
				flg = false;
				for (int j = 0; j < items.size(); j++) {
					if (items.get(j).getId() == 1 && items.get(j).getText() != null && !items.get(j).getText().isEmpty()) {
						redText.setText(items.get(j).getText());
						flg = true;
						redDot.setVisibility(View.VISIBLE);
						redText.setVisibility(View.VISIBLE);
						break;
					} 
				}
				
				if(!flg) {
					redDot.setVisibility(View.GONE);
					redText.setVisibility(View.GONE);
				}
				break;
			case 7:
				flg = false;
				for (int j = 0; j < items.size(); j++) {
					if (items.get(j).getId() == 2 && items.get(j).getText() != null && !items.get(j).getText().isEmpty()) {
						redText.setText(items.get(j).getText());
						flg = true;
						redDot.setVisibility(View.VISIBLE);
						redText.setVisibility(View.VISIBLE);
						break;
					} 
				}
				
				if(!flg) {
					redDot.setVisibility(View.GONE);
					redText.setVisibility(View.GONE);
				}
				break;
			}

			// ------- category title view
			TextView catTitle = new TextView(this);
			LinearLayout.LayoutParams lp_catTitle = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp_catTitle.gravity = Gravity.CENTER_HORIZONTAL;
			lp_catTitle.setMargins(0, ImageUtils.dipToPx(this, 5), 0,
					ImageUtils.dipToPx(this, 5));
			catTitle.setLayoutParams(lp_catTitle);
			catTitle.setText(getString(catTextIds[i]));
			catTitle.setTextColor(Color.WHITE);
			catTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			catTitle.setTextSize(13);

			// Title at index 0 and image at index 1, so the label sits above the picture.
			catViewWrapper.addView(catTitle, 0);
			catViewWrapper.addView(catImgLayout, 1);

			// end category view
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ImageUtils.dipToPx(MyScheduleItemsActivity.this, 75),
					ImageUtils.dipToPx(MyScheduleItemsActivity.this, 100));
			// Each 75x100dp wrapper starts centered in the square, and the translation below moves
			// it out to its place on the ring.
			lp.gravity = Gravity.CENTER;
			catViewWrapper.setLayoutParams(lp);

			// place the eight categories on a circle, starting at the top
			float angleInDegrees = ((i * 360.f) / 8) - 90;
			float angleInRadius = (float) (angleInDegrees * Math.PI / 180);
			float x = (float) (((float) width / 2.7) * (float) (Math
					.cos(angleInRadius)));
			float y = (float) (((float) height / 2.8) * (float) (Math
					.sin(angleInRadius)));

			catViewWrapper.setTranslationX(x);
			catViewWrapper.setTranslationY(y);

			mainLayout.addView(catViewWrapper);
			catViews.add(catViewWrapper);
		}
	}

	@Override
	public void onClick(View v) {
		// Image taps arrive with ids 0-7 from buildCategoryViews; the back arrow and the dialog's
		// button use layout ids.
		switch (v.getId()) {
		case R.id.my_schedule_item_back:
			MyScheduleItemsActivity.this.finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		// Taps check the item at list position cat minus one, not by id as the badge does, so slot
		// 0 opens cat 3 only if the third entry exists and has text. An empty count opens nothing,
		// slot 4 has no case, and slot 5 always fetches air data.
		case 0:
			if (items.size() > 2 && items.get(2).getText() != null && !items.get(2).getText().isEmpty()) {
				new ItemLoadTask(3).execute();
			}
			break;
		case 1:
			if (items.size() > 3	&& items.get(3).getText() != null && !items.get(3).getText().isEmpty()) {
				new ItemLoadTask(4).execute();
			}
			break;
		case 2:
			if (items.size() > 4
					&& items.get(4).getText() != null && !items.get(4).getText().isEmpty()) {
				new ItemLoadTask(5).execute();
			}
			break;
		case 3:
			if (items.size() > 5
					&& items.get(5).getText() != null && !items.get(5).getText().isEmpty()) {
				new ItemLoadTask(6).execute();
			}
			break;
		case 5:
			new AirDataTask().execute();
			break;
		case 6:
			if (items.size() > 0 && items.get(0).getText() != null && !items.get(0).getText().isEmpty()) {
				new ItemLoadTask(1).execute();
			}
			break;
		case 7:
			if (items.size() > 1
					&& items.get(1).getText() != null && !items.get(1).getText().isEmpty()) {
				new ItemLoadTask(2).execute();
			}
			break;

		// Reached from the button in showCatDialog, using the fields the last ItemLoadTask stored.
		case R.id.schedule_cat_txt_btn:
			Intent intent = null;
			dialog.dismiss();
			// Categories 100, 200, 300 and 400 each pick a booking screen, and 200 also passes a
			// "flag" extra; any other value leaves intent null.
			switch (category) {
			case 100:
				intent = new Intent(MyScheduleItemsActivity.this, MyBookingShopActivity.class);
				break;
				
			case 200:
				intent = new Intent(MyScheduleItemsActivity.this, MyBookingUserListActivity.class);
				intent.putExtra("flag", "flg");
				break;
				
			case 300:
				intent = new Intent(MyScheduleItemsActivity.this, MyBookingMuseumActivity.class);
				break;
				
			case 400:
				intent = new Intent(MyScheduleItemsActivity.this, MyBookingStatusActivity.class);
				break;
			}

			// Stored globally before the null check, so it is set even when no screen opens.
			Applications.bookingId = bookingId;
			if (intent == null) {
				break;
			}
			intent.putExtra("bid", bookingId);
			intent.putExtra("title", title);
			startActivity(intent);
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			break;
		}
	}

	/**
	 * Copies each typed array into a plain int array, using 0 where an entry is not a resource,
	 * and recycles it before the variable is reused.
	 */
	private void loadResourceIds() {
		TypedArray imgs = getResources().obtainTypedArray(
				R.array.schedule_cat_items_txt);
		catTextIds = new int[imgs.length()];
		for (int i = 0; i < imgs.length(); i++) {
			catTextIds[i] = imgs.getResourceId(i, 0);
		}
		imgs.recycle();

		imgs = getResources().obtainTypedArray(R.array.schedule_cat_items_imgs);

		catImageIds = new int[imgs.length()];
		for (int i = 0; i < imgs.length(); i++) {
			catImageIds[i] = imgs.getResourceId(i, 0);
		}
		imgs.recycle();
	}

	/**
	 * Fetches one category's detail; catId is the server category id sent as "cat", not the slot
	 * index.
	 */
	class ItemLoadTask extends AsyncTask<Integer, Integer, Map> {
		int catId;
		LoadingDialog loadingDialog;
		public ItemLoadTask(int cat) {
			this.catId = cat;
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MyScheduleItemsActivity.this);
			loadingDialog.show();
		}

		@Override
		protected Map doInBackground(Integer... params) {
			return fetchItem(params);
		}

		protected Map fetchItem(Integer... params) {
			String url = Applications.buildUrl(getString(R.string.url_myschedule_items_get_item),new String[0]);
			Map<String, Object> map = new HashMap<String, Object>();
			Applications.instance.addCommonParams(map);
			map.put("uid", Applications.preferenceStore.get("uid"));
			map.put("jid", scheduleId);
			map.put("cat", catId);
			
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map response = null;
			try {
				response = restTemplate.postForObject(url, map, Map.class);
			} catch (RestClientException e) {
				// a failed request leaves the response null
			}
			return response;
		}

		@Override
		protected void onPostExecute(Map response) {
			handleItemResult(response);
		}

		protected void handleItemResult(Map response) {
			loadingDialog.dismiss();
			if (response != null) {
				if (response.get("return_code").toString().equals("SUCCESS")) {
					// On success, the item's booking id, title, content and category overwrite the
					// activity fields before any dialog is built, so showCatDialog and the later
					// button tap both see this item.
					Map data = (Map) response.get("data");
					bookingId = (String) data.get("bbid");
					title = (String) data.get("title");
					content = (String) data.get("cnt");
					category = (int) data.get("cat");
					// Maps the category id back to the slot whose image heads the dialog, the
					// inverse of the badge mapping (cat 1 to slot 6, cat 3 to slot 0); other ids
					// update the fields but show nothing.
					switch (catId) {
					case 1:
						showCatDialog(catImageIds[6]);
						break;
					case 2:
						showCatDialog(catImageIds[7]);
						break;
					case 3:
						showCatDialog(catImageIds[0]);
						break;
					case 4:
						showCatDialog(catImageIds[1]);
						break;
					case 5:
						showCatDialog(catImageIds[2]);
						break;
					case 6:
						showCatDialog(catImageIds[3]);
						break;
					default:
						break;
					}
				} else {
					Toast.makeText(MyScheduleItemsActivity.this,
							(String) response.get("err_code_desc"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Builds a new non-cancelable dialog on each call and keeps it in the field so onClick can
	 * dismiss it; it closes through the close icon or the button.
	 */
	private void showCatDialog(int imgId) {
		dialog = new Dialog(MyScheduleItemsActivity.this);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.schedule_dlg_cat_txt);

		TextView title_txt = (TextView) dialog.findViewById(R.id.schedule_cat_txt_title);
		title_txt.setText(title);

		ImageView title_img = (ImageView) dialog.findViewById(R.id.schedule_cat_txt_img);
		Picasso.with(MyScheduleItemsActivity.this).load(imgId)
				.into(title_img);

		TextView detailTxt = (TextView) dialog.findViewById(R.id.schedule_cat_txt_contents);
		detailTxt.setText(content);

		ImageView close = (ImageView) dialog.findViewById(R.id.schedule_cat_txt_close);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button dialog_btn = (Button) dialog.findViewById(R.id.schedule_cat_txt_btn);
		dialog_btn.setVisibility(View.VISIBLE);
		dialog_btn.setText(getString(R.string.detail_info));
		// The activity handles this button, so its tap reaches the schedule_cat_txt_btn branch of
		// onClick.
		dialog_btn.setOnClickListener(this);
		dialog.show();
	}
	
	/**
	 * Fetches the text for slot 5 with the same user and schedule parameters and no category.
	 */
	class AirDataTask extends AsyncTask<String, Integer, Map> {
		LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MyScheduleItemsActivity.this);
			loadingDialog.show();
		}

		@Override
		protected Map doInBackground(String... strings) {
			return fetchAirData(strings);
		}

		protected Map fetchAirData(String... strings) {
			String url = Applications.buildUrl(
							getString(R.string.url_myschedule_item_get_air_data), new String[0]);
			Map<String, Object> map = new HashMap<String, Object>();
			Applications.instance.addCommonParams(map);
			map.put("uid", Applications.preferenceStore.get("uid"));
			map.put("jid", scheduleId);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map response = null;
			try {
				response = restTemplate.postForObject(url, map, Map.class);
			} catch (RestClientException e) {
				// a failed request leaves the response null
			}
			return response;
		}

		@Override
		protected void onPostExecute(Map response) {
			handleAirResult(response);
		}

		protected void handleAirResult(Map response) {
			loadingDialog.dismiss();
			if (response != null) {
				if (response.get("return_code").toString().equals("SUCCESS")) {
					// The "air" string is shown in a ScheduleTextDialog headed by slot 5's image
					// and its title string; an unsuccessful response shows "err_code_desc" in a
					// toast instead.
					String data = (String) response.get("air");
					ScheduleTextDialog dialog = new ScheduleTextDialog(MyScheduleItemsActivity.this, data, catImageIds[5], getString(R.string.my_schedule_cat_item6));
					dialog.show();
				} else {
					Toast.makeText(MyScheduleItemsActivity.this,
							(String) response.get("err_code_desc"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
