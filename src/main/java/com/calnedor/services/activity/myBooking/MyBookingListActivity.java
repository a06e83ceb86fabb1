/*
 * Shows the bookings for the uid kept in the preference store as a paged, filterable list with
 * swipe-to-delete. Three AsyncTasks post form data through RestTemplate and hand the parsed JSON
 * map back on the UI thread. LoadCategoryTask fills the category and status pickers once.
 * LoadBookingListTask reloads page 0 on every onResume or filter change, and appends further pages
 * when onScroll reaches the end of the list. CancelBookingTask removes a row after the user
 * confirms. The fields page, loadingMore and requesting are shared by the scroll handler, the
 * delayed footer runnable and the list task, and their order of updates lets a failed page be
 * undone.
 */
package com.calnedor.services.activity.myBooking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.BookingListAdapter;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.IndexedText;
import com.calnedor.services.model.RankedItemModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.swipMenuListView.SwipeMenu;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuCreator;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuItem;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MyBookingListActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Holds the most recently created instance. It is assigned only in onCreate and is never
	 * cleared in this class.
	 */
	public static Activity instance;

	private BookingListAdapter adapter;

	private SwipeMenuListView bookingList;

	private Handler handler;

	private TextView categoryView;

	private TextView statusView;

	private ProgressBar progressBar;

	private TextView footerText;

	private List<IndexedText> categories;

	private List<IndexedText> statuses;

	private String[] categoryNames;

	private String[] statusNames;

	private List<RankedItemModel> bookings;

	/**
	 * True from the moment onScroll starts a page request until updateFooterRunnable runs 300 ms
	 * later. While it is true, the list reporting its end again does not start another request.
	 */
	private boolean requesting;

	/**
	 * Read from the "noti" extra. A value above 0, while MainActivity is not running, makes
	 * leaving this screen start MainActivity first.
	 */
	private int notificationFlag;

	/**
	 * Sent as "cat". The default 0 equals the id of the "total" entry at index 0 of the category
	 * lists, so the first load uses that entry's id.
	 */
	private int categoryId;

	/**
	 * Sent as "status". The default 0 likewise matches the "total" entry's id.
	 */
	private int statusId;

	/**
	 * Page number sent as "start". It is reset to 0 on every full reload, incremented for each
	 * appended page, and stepped back when that page fails.
	 */
	private int page = 0;

	/**
	 * True while an appended page is in flight. It tells LoadBookingListTask to skip its loading
	 * dialog and to add rows instead of replacing the adapter.
	 */
	private boolean loadingMore;

	/**
	 * Server "count" from the last successful list response. onScroll stops asking for pages once
	 * the list's item count equals it.
	 */
	private int totalCount = 0;

	/**
	 * Row swiped for deletion. It is set before the confirmation dialog opens and read by
	 * CancelBookingTask when the server answers.
	 */
	private int deletePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.activity_my_booking_list);

		// Assigned before the network check, so it is set even when the screen opens offline.
		MyBookingListActivity.instance = this;

		LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.my_booking_list_title_layout);

		ImageView backButton = (ImageView) this.findViewById(R.id.my_booking_list_back);

		Applications.instance.setupTitleLayout(titleLayout);

		this.handler = new Handler();

		this.notificationFlag = this.getIntent().getIntExtra("noti", 0);

		// Offline, only the back button gets wired: bookingList stays null, so onResume loads
		// nothing and the pickers never fill.
		if (!Applications.isNetworkAvailable(this)) {

			Toast.makeText(this, this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		}
		else {

			new LoadCategoryTask().execute();

			ViewGroup footerView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.pull_to_refresh_footer, null);

			this.progressBar = (ProgressBar) footerView.findViewById(R.id.pull_to_refresh_progress);

			this.footerText = (TextView) footerView.findViewById(R.id.pull_to_refresh_txt);

			this.categoryView = (TextView) this.findViewById(R.id.my_booking_category);

			this.categoryView.setOnClickListener(this);

			this.statusView = (TextView) this.findViewById(R.id.my_booking_status);

			this.statusView.setOnClickListener(this);

			this.bookingList = (SwipeMenuListView) this.findViewById(R.id.my_booking_list);

			// Each row gets exactly one swipe action, the delete item, so index 0 is the only case
			// the click listener below handles.
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@SuppressLint("ResourceAsColor")
				@Override
				public void create(SwipeMenu menu) {

					SwipeMenuItem deleteItem = new SwipeMenuItem(MyBookingListActivity.this);

					deleteItem.setBackground(new ColorDrawable(Color.rgb(0, 159, 232)));

					// 70 dp is converted to pixels for the device's screen density.
					deleteItem.setWidth(ImageUtils.dipToPx(MyBookingListActivity.this, 70));

					deleteItem.setTitle(R.string.delete);

					deleteItem.setTitleColor(Color.WHITE);

					deleteItem.setTitleSize(14);

					menu.addMenuItem(deleteItem);
				}
			};

			this.bookingList.setMenuCreator(creator);

			this.bookingList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

					RankedItemModel booking = (RankedItemModel) MyBookingListActivity.this.bookingList.getItemAtPosition(position);

					MyBookingListActivity.this.deletePosition = position;

					switch (index) {

					case 0:

						// Only bookings flagged as cancellable may be deleted
						if (booking.getCancelable().intValue() == 1) {

							MyBookingListActivity.this.confirmDelete(position);
						}
						else {

							Toast.makeText(MyBookingListActivity.this, MyBookingListActivity.this.getString(R.string.my_booking_not_delete_booking), Toast.LENGTH_LONG).show();
						}

						break;
					}

					return false;
				}
			});

			List<RankedItemModel> blankList = new ArrayList<RankedItemModel>();

			// Starts empty. The first successful LoadBookingListTask replaces this adapter with
			// one built over the loaded bookings; 20 matches the page size sent as "count".
			this.adapter = new BookingListAdapter(this, blankList, 8, 20);

			this.bookingList.setAdapter(this.adapter);

			this.bookingList.setOnItemClickListener(this);

			this.bookingList.setOnScrollListener(this);
		}

		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Each return to this screen reloads from the first page, so the list reflects changes
		// made in screens opened from here. A screen opened offline has no list to load into.
		this.page = 0;

		if (this.bookingList != null)
			new LoadBookingListTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// ENTER is handled the same way as BACK. The method returns false in every case, even
		// after finish().
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {

			// When the screen was opened from a notification and MainActivity is not running,
			// MainActivity is started before this screen finishes.
			if (this.notificationFlag > 0 && !Applications.mainActivityRunning) {

				Intent intent = new Intent(this, MainActivity.class);

				this.startActivity(intent);
			}

			this.finish();

			this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}

		return false;
	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.my_booking_list_back:

			if (this.notificationFlag > 0 && !Applications.mainActivityRunning) {

				Intent intent = new Intent(this, MainActivity.class);

				this.startActivity(intent);
			}

			this.finish();

			this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

			break;

		case R.id.my_booking_category:

			// The picker opens only after LoadCategoryTask has filled categoryNames. Before that,
			// or after a failed load, the tap does nothing.
			if (this.categoryNames != null && this.categoryNames.length > 0) {

				String currentValue;

				// The label's current text preselects a picker entry; an empty label falls back to
				// index 0, the "total" entry.
				if (this.categoryView.getText().toString() != null && !this.categoryView.getText().toString().isEmpty()) {

					currentValue = this.categoryView.getText().toString();
				}
				else {

					currentValue = this.categoryNames[0];
				}

				new ListPickerDialog(this, this.categoryNames, currentValue, new ListPickerDialog.ListPickerListener() {

					@Override
					public void onCancel(Dialog dialog) {

						dialog.dismiss();
					}

					@Override
					public void onItemSelected(Dialog dialog, String text, int index) {

						dialog.dismiss();

						MyBookingListActivity.this.categoryView.setText(text);
						// index points into categoryNames, which was built in step with
						// categories, so both give the same entry. page goes back to 0 because a
						// new filter restarts the list.
						MyBookingListActivity.this.categoryId = MyBookingListActivity.this.categories.get(index).getId();
						MyBookingListActivity.this.page = 0;

						new LoadBookingListTask().execute();
					}

				}, this.getString(R.string.select_dlg_group)).show();
			}

			break;

		case R.id.my_booking_status:

			if (this.statusNames != null && this.statusNames.length > 0) {

				String currentValue;

				if (this.statusView.getText().toString() != null && !this.statusView.getText().toString().isEmpty()) {

					currentValue = this.statusView.getText().toString();
				}
				else {

					currentValue = this.statusNames[0];
				}

				new ListPickerDialog(this, this.statusNames, currentValue, new ListPickerDialog.ListPickerListener() {

					@Override
					public void onCancel(Dialog dialog) {

						dialog.dismiss();
					}

					@Override
					public void onItemSelected(Dialog dialog, String text, int index) {

						dialog.dismiss();

						MyBookingListActivity.this.statusView.setText(text);
						// Same as the category case: statusNames and statuses share indexes, and
						// the list restarts from page 0.
						MyBookingListActivity.this.statusId = MyBookingListActivity.this.statuses.get(index).getId();
						MyBookingListActivity.this.page = 0;

						new LoadBookingListTask().execute();
					}

				}, this.getString(R.string.select_dlg_group)).show();
			}

			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Load the next page once the end of the list is reached
		if (firstVisibleItem + visibleItemCount == totalItemCount && !this.adapter.isFullyShown() && !this.requesting && !this.loadingMore && this.totalCount != totalItemCount) {

			if (Applications.isNetworkAvailable(this)) {

				this.loadingMore = true;
				this.page++;

				new LoadBookingListTask().execute();
			}
			else {

				Toast.makeText(this, this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}

			// This runs even when offline, so requesting is cleared after 300 ms and the next
			// scroll to the end tries again.
			this.handler.postDelayed(this.updateFooterRunnable, 300);

			// onScroll and the posted runnable both run on the UI thread, so the runnable always
			// runs after this assignment and clears it.
			this.requesting = true;
		}
	}

	private Runnable updateFooterRunnable = new Runnable() {

		public void run() {

			// The value from loadMore() decides the footer: true hides the progress bar and text,
			// and false shows them.
			boolean fullyShown = MyBookingListActivity.this.adapter.loadMore();

			MyBookingListActivity.this.progressBar.setVisibility(fullyShown ? View.GONE : View.VISIBLE);
			MyBookingListActivity.this.footerText.setVisibility(fullyShown ? View.GONE : View.VISIBLE);

			MyBookingListActivity.this.requesting = false;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The booking is read from bookings rather than the adapter. After an appended page,
		// bookings is refreshed from adapter.getBookings() so that positions stay aligned.
		RankedItemModel booking = this.bookings.get(position);

		Intent newIntent = null;

		// "category" holds the server "cat" value, which picks the detail screen.
		switch (booking.getCategory()) {

		case 100:

			newIntent = new Intent(this, MyBookingShopActivity.class);
			break;

		case 200:

			newIntent = new Intent(this, MyBookingUserListActivity.class);
			// Only the category 200 screen receives the "flag" extra.
			newIntent.putExtra("flag", "flg");
			break;

		case 300:

			newIntent = new Intent(this, MyBookingMuseumActivity.class);
			break;

		case 400:

			newIntent = new Intent(this, MyBookingStatusActivity.class);
			break;
		}

		// "bookingId" holds the server "id". "categoryTitle" holds "cattitle", passed on as the
		// next screen's title.
		Applications.bookingId = booking.getBookingId();

		newIntent.putExtra("title", booking.getCategoryTitle());

		this.startActivity(newIntent);
		this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	}

	/**
	 * Maps server rows onto RankedItemModel fields: id→bookingId, title→title,
	 * cattitle→categoryTitle, time→time, st→status, stn→statusName, curl→imageUrl, cat→category,
	 * cancel→cancelable. Jackson gives Integer only for numbers that fit in an int.
	 */
	private List<RankedItemModel> toBookingItems(List<Map> items) {

		// Builds one model per server row, in server order. An empty list gives an empty result.
		List<RankedItemModel> bookingItems = new ArrayList<RankedItemModel>();

		for (int index = 0; index < items.size(); index++) {

			Map item = items.get(index);

			RankedItemModel bookingItem = new RankedItemModel();

			bookingItem.setBookingId((String) item.get("id"));
			bookingItem.setTitle((String) item.get("title"));
			bookingItem.setCategoryTitle((String) item.get("cattitle"));
			bookingItem.setTime((String) item.get("time"));
			bookingItem.setStatus((Integer) item.get("st"));
			bookingItem.setStatusName((String) item.get("stn"));
			bookingItem.setImageUrl((String) item.get("curl"));
			bookingItem.setCategory((Integer) item.get("cat"));
			bookingItem.setCancelable((Integer) item.get("cancel"));

			bookingItems.add(bookingItem);
		}

		return bookingItems;
	}

	/**
	 * position is the swiped row. setCancelable(false) stops the back key from closing the dialog,
	 * so only its two buttons close it.
	 */
	public void confirmDelete(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// OK is attached as the negative button and cancel as the positive one, so the button
		// labelled OK is the one that starts CancelBookingTask.
		builder.setMessage(this.getString(R.string.progress_delete_booking)).setCancelable(false).setNegativeButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				// The booking id is read here from bookings at the swiped position. The row
				// removed later is found again through deletePosition.
				new CancelBookingTask().execute(MyBookingListActivity.this.bookings.get(position).getBookingId());
			}
		}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();

		alert.setTitle(this.getString(R.string.delete));

		alert.show();
	}

	/**
	 * Sends the cancel request for one booking id and, on success, removes that booking from the
	 * adapter. A loading dialog covers the request from onPreExecute until the answer is handled.
	 */
	class CancelBookingTask extends AsyncTask<String, Integer, Map> {

		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(String... params) {

			return this.requestCancel(params);
		}

		@Override
		protected void onPostExecute(Map result) {

			this.onCancelResult(result);
		}

		protected Map requestCancel(String[] params) {

			String url = Applications.buildUrl(MyBookingListActivity.this.getString(R.string.url_booking_cancel), new String[0]);

			Map<String, String> userData = new HashMap();

			Applications.instance.addCommonParams(userData);

			userData.put("uid", Applications.preferenceStore.get("uid"));
			// "bbid" carries the booking id passed to execute(), the only parameter used.
			userData.put("bbid", params[0]);

			ClientHttpRequestFactory factory = Applications.createRequestFactory();

			RestTemplate template = new RestTemplate(factory);

			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			Map responseData = null;

			// A RestClientException leaves responseData null. onCancelResult then only dismisses
			// the dialog and shows no message.
			try {

				responseData = template.postForObject(url, userData, Map.class);
			}
			catch (RestClientException e) {

			}

			return responseData;
		}

		protected void onCancelResult(Map result) {

			this.progressDialog.dismiss();

			if (result != null) {

				if (result.get("return_code").toString().equals("SUCCESS")) {

					Toast.makeText(MyBookingListActivity.this, (String) result.get("return_msg"), Toast.LENGTH_LONG).show();

					// deletePosition, set in the swipe listener, selects which booking the adapter
					// removes.
					RankedItemModel booking = MyBookingListActivity.this.bookings.get(MyBookingListActivity.this.deletePosition);

					MyBookingListActivity.this.adapter.removeBooking(booking);
				}
				else {

					Toast.makeText(MyBookingListActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {

			this.progressDialog = new LoadingDialog(MyBookingListActivity.this);

			this.progressDialog.show();
		}
	}

	/**
	 * Fetches one page of bookings for the current filters. It replaces the list when loadingMore
	 * is false and appends to it when true, and loadingMore is read again when the answer arrives.
	 */
	class LoadBookingListTask extends AsyncTask<String, Integer, Map> {

		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(String... params) {

			return this.requestList(params);
		}

		@Override
		protected void onPostExecute(Map result) {

			this.onListResult(result);
		}

		protected Map requestList(String[] params) {

			String url = Applications.buildUrl(MyBookingListActivity.this.getString(R.string.url_mybooking_get_list_data), new String[0]);

			Map<String, Object> userData = new HashMap();

			Applications.instance.addCommonParams(userData);

			userData.put("uid", Applications.preferenceStore.get("uid"));
			// start is the page counter itself: 0 for a full reload, and 1 after the first scroll
			// to the end.
			userData.put("start", MyBookingListActivity.this.page);
			userData.put("count", 20);
			userData.put("cat", MyBookingListActivity.this.categoryId);
			userData.put("status", MyBookingListActivity.this.statusId);

			ClientHttpRequestFactory factory = Applications.createRequestFactory();

			RestTemplate template = new RestTemplate(factory);

			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			Map responseData = null;

			try {

				// A RestClientException leaves responseData null, which onListResult reports with
				// the network toast.
				responseData = template.postForObject(url, userData, Map.class);
			}
			catch (RestClientException e) {

			}

			return responseData;
		}

		protected void onListResult(Map result) {

			// The dialog exists only if onPreExecute created it, that is, when loadingMore was
			// false.
			if (!MyBookingListActivity.this.loadingMore) {

				this.progressDialog.dismiss();
			}

			if (result != null) {

				if (result.get("return_code").toString().equals("SUCCESS")) {

					List<Map> items = (List<Map>) result.get("data");

					// The footer is shown only when this page has more than 8 rows: 20 rows show
					// it, and 5 rows hide it.
					MyBookingListActivity.this.progressBar.setVisibility(items.size() > 8 ? View.VISIBLE : View.GONE);
					MyBookingListActivity.this.footerText.setVisibility(items.size() > 8 ? View.VISIBLE : View.GONE);

					MyBookingListActivity.this.totalCount = (Integer) result.get("count");

					if (!MyBookingListActivity.this.loadingMore) {

						// A full reload builds a fresh adapter over the new list, dropping rows
						// from earlier pages and earlier filters.
						MyBookingListActivity.this.bookings = MyBookingListActivity.this.toBookingItems(items);

						MyBookingListActivity.this.adapter = new BookingListAdapter(MyBookingListActivity.this, MyBookingListActivity.this.bookings, 8, 20);

						MyBookingListActivity.this.bookingList.setAdapter(MyBookingListActivity.this.adapter);
					}
					else {

						// Appended rows go through the adapter, and bookings is then taken back
						// from it so onItemClick positions match. Clearing loadingMore here skips
						// the page decrement below.
						MyBookingListActivity.this.adapter.addBookings(MyBookingListActivity.this.toBookingItems(items));

						MyBookingListActivity.this.bookings = MyBookingListActivity.this.adapter.getBookings();

						MyBookingListActivity.this.loadingMore = false;
					}
				}
				else {

					Toast.makeText(MyBookingListActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
			else {

				Toast.makeText(MyBookingListActivity.this, MyBookingListActivity.this.getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}

			// A page load that did not succeed adds no rows, so the page number is stepped back.
			if (MyBookingListActivity.this.loadingMore) {

				MyBookingListActivity.this.loadingMore = false;
				// Example: page was 1, onScroll made it 2, and the request failed. page returns to
				// 1, so the next scroll to the end asks for page 2 again.
				MyBookingListActivity.this.page--;
			}
		}

		@Override
		protected void onPreExecute() {

			if (!MyBookingListActivity.this.loadingMore) {

				this.progressDialog = new LoadingDialog(MyBookingListActivity.this);

				this.progressDialog.show();
			}
		}
	}

	/**
	 * Runs once from onCreate and builds the picker data. Until it succeeds, taps on the category
	 * and status labels do nothing.
	 */
	class LoadCategoryTask extends AsyncTask<String, Integer, Map> {

		@Override
		protected Map doInBackground(String... params) {

			return this.requestCategories(params);
		}

		@Override
		protected void onPostExecute(Map result) {

			this.onCategoriesResult(result);
		}

		protected Map requestCategories(String[] params) {

			String url = Applications.buildUrl(MyBookingListActivity.this.getString(R.string.url_mybooking_get_cat_data), new String[0]);

			Map<String, Object> userData = new HashMap();

			Applications.instance.addCommonParams(userData);

			userData.put("uid", Applications.preferenceStore.get("uid"));

			ClientHttpRequestFactory factory = Applications.createRequestFactory();

			RestTemplate template = new RestTemplate(factory);

			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			Map responseData = null;

			try {

				responseData = template.postForObject(url, userData, Map.class);
			}
			catch (RestClientException e) {

			}

			return responseData;
		}

		protected void onCategoriesResult(Map result) {

			if (result != null) {

				if (result.get("return_code").toString().equals("SUCCESS")) {

					// Categories arrive as maps with "id" and "title". Statuses arrive as plain
					// strings, and each string's position gives its id.
					List<Map> categories = (List<Map>) result.get("cat");
					
					List<String> status = (List<String>) result.get("status");

					MyBookingListActivity.this.categories = new ArrayList<IndexedText>();
					MyBookingListActivity.this.statuses = new ArrayList<IndexedText>();

					// Each array has one extra slot for the "total" entry: 3 server categories
					// give 4 names, with the server entries at indexes 1 to 3.
					MyBookingListActivity.this.categoryNames = new String[categories.size() + 1];
					MyBookingListActivity.this.statusNames = new String[status.size() + 1];

					MyBookingListActivity.this.categories.add(new IndexedText(0, MyBookingListActivity.this.getString(R.string.total)));
					MyBookingListActivity.this.categoryNames[0] = MyBookingListActivity.this.getString(R.string.total);

					MyBookingListActivity.this.statuses.add(new IndexedText(0, MyBookingListActivity.this.getString(R.string.total)));
					MyBookingListActivity.this.statusNames[0] = MyBookingListActivity.this.getString(R.string.total);

					for (int index = 0; index < categories.size(); index++) {

						Map category = categories.get(index);

						// Names and IndexedText entries are added in the same order, so a picker
						// index selects the matching id.
						MyBookingListActivity.this.categories.add(new IndexedText((Integer) category.get("id"), (String) category.get("title")));
						MyBookingListActivity.this.categoryNames[index + 1] = (String) category.get("title");
					}

					// Status ids start at 1; 0 is the "total" entry
					for (int i = 0; i < status.size(); i++) {

						// Example: the second status string, i = 1, gets id 2 and sits at index 2
						// in both statuses and statusNames.
						MyBookingListActivity.this.statuses.add(new IndexedText(i + 1, status.get(i)));
						MyBookingListActivity.this.statusNames[i + 1] = status.get(i);
					}
				}
				else {

					Toast.makeText(MyBookingListActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
			else {

				Toast.makeText(MyBookingListActivity.this, MyBookingListActivity.this.getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
