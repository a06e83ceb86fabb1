/*
 * Shows a paged list of news items fetched from a server under three tabs (a general list,
 * schedule items and system items) and, when an item is tapped, confirms it as read before opening
 * the screen that matches it. onCreateView wires the views and picks the starting tab and request
 * URL from the "noti" argument; onResume and tab changes reset page to 0 and start NewsPageTask,
 * and onScroll asks for the next page when the last row is visible. NewsPageTask posts uid, start
 * and count to requestUrl, turns the "data" rows into models through toNewsModels according to
 * listType, and either replaces the adapter or appends to it depending on loadingMore.
 * ReadConfirmTask posts the read confirmation and then routes by the tab type captured when the
 * item was tapped. The fields page, listType, requestUrl, loadingMore and notiPending are shared
 * between the UI callbacks and the tasks' post-execute steps, which all run on the main thread.
 */
package com.calnedor.services.news;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.MyNewsListAdapter;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.MyNews.ViewBookingDataActivity;
import com.calnedor.services.activity.myBooking.MyBookingMuseumActivity;
import com.calnedor.services.activity.myBooking.MyBookingShopActivity;
import com.calnedor.services.activity.myBooking.MyBookingStatusActivity;
import com.calnedor.services.activity.myBooking.MyBookingUserListActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleBookingListActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleCitiesListActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.myTask.MyTaskIntroActivity;
import com.calnedor.services.activity.roleCategory.MainCatListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.MyNewsListModel;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class NewsFragment extends Fragment implements
		android.view.View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Rebuilt by NewsPageTask on every first-page load and appended to for later pages; onScroll
	 * asks it whether every row is already shown.
	 */
	private MyNewsListAdapter adapter;
	private RadioGroup filterGroup;
	/**
	 * Zero-based page index sent as "start"; onResume, tab changes and the alert dialog reset it
	 * to 0, and onScroll increments it.
	 */
	private int page = 0;
	/**
	 * The server's "total" from the last successful reply; onScroll stops asking for pages once
	 * the list's item count equals it.
	 */
	private int totalCount = 0;
	private DrawerLayout drawerLayout;
	private ListView newsListView;
	private List<MyNewsListModel> newsList;
	/**
	 * True while a next-page request is outstanding: it makes NewsPageTask append instead of
	 * replace, and it stops both tasks from showing their loading dialog.
	 */
	private boolean loadingMore;
	/**
	 * Taken from the "noti" argument: 3 preselects the second tab, values above 5 preselect the
	 * third, and after the first page loads 10 opens MainCatListActivity and values above 10 show
	 * a dialog with dialogTitle.
	 */
	private int notiType = 0;
	/**
	 * Resource URL of the selected tab, read by NewsPageTask when it builds each request.
	 */
	private String requestUrl;
	/**
	 * 1, 2 or 3 for the general, schedule and system tabs; it picks which keys toNewsModels copies
	 * and is captured by ReadConfirmTask for routing.
	 */
	private int listType;
	private Handler handler;
	/**
	 * Debounces onScroll: set when a page is requested, and cleared 300 ms later by
	 * scrollUnlocker, which also calls adapter.loadMore.
	 */
	private boolean scrollLocked;
	private Runnable scrollUnlocker = new Runnable() {
		@Override
		public void run() {
			adapter.loadMore();
			scrollLocked = false;
		}
	};
	/**
	 * While true, tab changes do not fetch, so checking the third tab from onCreateView leaves the
	 * first request to onResume; handlePage clears it after the first page for notification types
	 * above 5.
	 */
	private boolean notiPending = false;
	/**
	 * The "title" argument, shown in the dialog when notiType is above 10.
	 */
	private String dialogTitle;

	// Begin override methods
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.activity_my_news, container,
				false);

		Applications.instance.addActivity(getActivity());
		LinearLayout titleLayout = (LinearLayout) fragView
				.findViewById(R.id.my_news_list_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);
		handler = new Handler();

		// With no arguments notiType stays 0 and the general tab is used.
		Bundle bundle = getArguments();
		if (bundle != null) {
			notiType = bundle.getInt("noti", 0);
		}

		// Returning here leaves the list, adapter and tab listeners unset; newsListView stays
		// null, so onResume starts no request.
		if (!Applications.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
			return fragView;
		}

		filterGroup = (RadioGroup) fragView
				.findViewById(R.id.my_news_list_radio_group);
		filterGroup.setOnCheckedChangeListener(this);

		this.newsList = new ArrayList<MyNewsListModel>();
		newsListView = (ListView) fragView.findViewById(R.id.my_news_list);

		// The last argument, 20, matches the "count" each request sends.
		adapter = new MyNewsListAdapter(getActivity(), this.newsList, 8, 20);
		newsListView.setAdapter(adapter);
		newsListView.setOnItemClickListener(this);
		newsListView.setOnScrollListener(this);

		TextView drawerIcon = (TextView) fragView
				.findViewById(R.id.news_drawer_icon);
		drawerIcon.setOnClickListener(this);
		// Read once from LunchActivity's static field; onClick opens it from the start edge.
		drawerLayout = LunchActivity.drawerLayout;

		// Opened from a notification: preselect the matching tab
		if (notiType > 5) {
			// The listener is already attached, so checking the third button runs
			// onCheckedChanged, which sets listType to 3; notiPending is set first so that
			// callback does not start a request.
			requestUrl = getString(R.string.url_mynews_get_system_booking_data);
			notiPending = true;
			dialogTitle = bundle.getString("title");
			((RadioButton) filterGroup.getChildAt(0)).setChecked(false);
			((RadioButton) filterGroup.getChildAt(1)).setChecked(false);
			((RadioButton) filterGroup.getChildAt(2)).setChecked(true);
		} else if (notiType == 3) {
			// notiPending stays false here, so checking the second button also lets
			// onCheckedChanged start a request for that tab.
			listType = 2;
			requestUrl = getString(R.string.url_mynews_get_schedule_booking_data);
			((RadioButton) filterGroup.getChildAt(0)).setChecked(false);
			((RadioButton) filterGroup.getChildAt(1)).setChecked(true);
			((RadioButton) filterGroup.getChildAt(2)).setChecked(false);

		} else {
			// Any other value leaves the buttons' checked state as the layout set it and only
			// picks the type and URL.
			listType = 1;
			requestUrl = getString(R.string.url_mynews_get_list_data);
		}

		return fragView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.e("News_Fragment", "onResume");
		// Set true while the fragment is resumed and false again in onPause.
		Applications.flagGlobal = true;
		// Every resume reloads from the first page; a stored "usermodel" is required, and
		// newsListView is null only when onCreateView returned early.
		page = 0;
		UserModel um = (UserModel) Applications.preferenceStore
				.get("usermodel");
		if (um != null && newsListView != null) {
			new NewsPageTask().execute(new Integer[] { page });
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("News_onPause", "onPause");
		Applications.flagGlobal = false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each branch sets listType, page and requestUrl together, so the next NewsPageTask and
		// toNewsModels agree on the tab.
		if (group == this.filterGroup) {
			UserModel um = (UserModel) Applications.preferenceStore
					.get("usermodel");
			switch (checkedId) {
			// The selected tab's text turns white, and the others use
			// blue_background. Each tab resets paging and switches the request URL.
			case R.id.my_news_list_all_radio:
				((RadioButton) filterGroup.getChildAt(0)).setTextColor(Color.WHITE);
				((RadioButton) filterGroup.getChildAt(1))
						.setTextColor(getResources().getColor(
								R.color.blue_background));
				((RadioButton) filterGroup.getChildAt(2))
						.setTextColor(getResources().getColor(
								R.color.blue_background));
				listType = 1;
				page = 0;
				requestUrl = getString(R.string.url_mynews_get_list_data);
				// A notification-opened fragment waits for onResume to fetch instead of fetching
				// here.
				if (um != null && !notiPending) {
					new NewsPageTask().execute(new Integer[] { page });
				}

				break;
			case R.id.my_news_list_schedule_radio:
				((RadioButton) filterGroup.getChildAt(0))
						.setTextColor(getResources().getColor(
								R.color.blue_background));
				((RadioButton) filterGroup.getChildAt(1)).setTextColor(Color.WHITE);
				((RadioButton) filterGroup.getChildAt(2))
						.setTextColor(getResources().getColor(
								R.color.blue_background));
				listType = 2;
				page = 0;
				requestUrl = getString(R.string.url_mynews_get_schedule_booking_data);
				if (um != null && !notiPending) {
					new NewsPageTask().execute(new Integer[] { page });
				}

				break;
			case R.id.my_news_list_system_radio:
				requestUrl = getString(R.string.url_mynews_get_system_booking_data);
				((RadioButton) filterGroup.getChildAt(0))
						.setTextColor(getResources().getColor(
								R.color.blue_background));
				((RadioButton) filterGroup.getChildAt(1))
						.setTextColor(getResources().getColor(
								R.color.blue_background));
				((RadioButton) filterGroup.getChildAt(2)).setTextColor(Color.WHITE);
				listType = 3;
				page = 0;
				if (um != null && !notiPending) {
					new NewsPageTask().execute(new Integer[] { page });
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.news_drawer_icon:
			drawerLayout.openDrawer(Gravity.START);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes newsList, which handlePage keeps in step with the adapter: replaced on
		// a first page, reset to adapter.getNews() after appending.
		MyNewsListModel m = this.newsList.get(position);
		// The item's screen opens only after the server's read confirmation comes back successful.
		new ReadConfirmTask(m).execute(new Integer[0]);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Example: 20 rows with 8 visible from index 12 gives 12 + 8 = 20, the last row; if the server
	 * total is 35 and the adapter is not fully shown, page 1 is requested next.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load the next page once the end of the list is reached
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& !adapter.isFullyShown() && !scrollLocked
				&& totalCount != totalItemCount) {
			if (Applications.isNetworkAvailable(getActivity())) {
				UserModel um = (UserModel) Applications.preferenceStore
						.get("usermodel");
				if (um != null) {
					// Set before execute so onPreExecute skips the dialog and handlePage appends
					// the rows instead of replacing them.
					loadingMore = true;
					page = page + 1;
					new NewsPageTask().execute(new Integer[] { page });
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}
			// The lock is posted whether or not a request started, so a missing network only
			// toasts once per 300 ms of scrolling.
			handler.postDelayed(scrollUnlocker, 300);
			scrollLocked = true;
		}
	}

	// End override methods
	private List<MyNewsListModel> toNewsModels(List<Map> data) {
		// Keys common to every tab are copied first; for tabs 2 and 3 "id" then overwrites the id
		// read from "bbid", and the title is also stored as content. The Integer casts rely on
		// Jackson decoding JSON whole numbers that fit an int as Integer.
		List<MyNewsListModel> myNewsList = new ArrayList<MyNewsListModel>();
		for (int i = 0; i < data.size(); i++) {
			MyNewsListModel m = new MyNewsListModel();
			Map map = data.get(i);
			m.setId((String) map.get("bbid"));
			m.setTitle((String) map.get("title"));
			m.setTime((String) map.get("time"));
			m.setCurl((String) map.get("curl"));
			m.setStatus((Integer) map.get("status"));
			if (listType == 1) {
				m.setNid((String) map.get("nid"));
			} else if (listType == 2) {
				m.setId((String) map.get("id"));
				m.setContent((String) map.get("title"));
				m.setJid((String) map.get("jid"));
				m.setCat((String) map.get("cat"));
				// For tabs 2 and 3 each row needs a "cat" value, since equals is called on it.
				if (m.getCat().equals("journey")) {
					m.setCity((Integer) map.get("city"));
					m.setCid((String) map.get("cid"));
					m.setJdate((String) map.get("jdate"));
				} else if (m.getCat().equals("booking")) {
					m.setBid((String) map.get("bid"));
					m.setBcat((Integer) map.get("bcat"));
				}
			} else if (listType == 3) {
				m.setId((String) map.get("id"));
				m.setContent((String) map.get("title"));
				m.setCat((String) map.get("cat"));
				if (m.getCat().equals("journey")) {
					m.setState((Integer) map.get("state"));
				} else if (m.getCat().equals("booking")) {
					m.setBid((String) map.get("bid"));
					m.setBcat((Integer) map.get("bcat"));
				} else if (m.getCat().equals("task")) {
					m.setBid((String) map.get("bid"));
				}
			}
			myNewsList.add(m);
		}
		return myNewsList;
	}

	// Begin inner asyncTask class
	class NewsPageTask extends AsyncTask {
		/**
		 * Created only in onPreExecute when loadingMore is false, so next-page loads run without
		 * it.
		 */
		LoadingDialog progressDialog;

		/**
		 * Runs on the background thread through doInBackground; it reads requestUrl at that
		 * moment, not when the task was created.
		 */
		protected Map requestPage(Integer... pages) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(NewsFragment.this.requestUrl,
					new String[0]);
			Map parameters = new HashMap();
			Applications.instance.addCommonParams(parameters);
			parameters.put("uid",
					Applications.preferenceStore.get("uid"));
			// "start" carries the page index itself, and "count" is fixed at 20 rows.
			parameters.put("start", pages[0]);
			parameters.put("count", 20);
			// A new template is built per request, with JSON and form converters appended to its
			// defaults.
			RestTemplate template = new RestTemplate(Applications.createRequestFactory());
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			try {
				// Any RestClientException becomes null, which handlePage treats as no reply:
				// loadingMore is cleared and the list is left as it was.
				return template.postForObject(url, parameters, Map.class);
			} catch (RestClientException e) {
				return null;
			}
		}

		protected void handlePage(Map result) {
			// The dialog only exists if loadingMore was false when the task started, so it is
			// dismissed only if this task created it.
			if (this.progressDialog != null)
				this.progressDialog.dismiss();
			// A fragment left while the task ran has no activity to show the reply in.
			if (getActivity() == null)
				return;
			// A reply whose return_code is not SUCCESS shows err_code_desc and keeps the current
			// list; the reply must contain return_code, since toString is called on it.
			if (result != null
					&& !result.get("return_code").toString().equals("SUCCESS")) {
				loadingMore = false;
				Toast.makeText(getActivity(), (String) result.get("err_code_desc"),
						Toast.LENGTH_LONG).show();
				return;
			} else if (result != null) {
				totalCount = (Integer) result.get("total");
				// A first-page reply replaces both the list and the adapter, which discards rows
				// from earlier pages or another tab.
				if (!loadingMore) {
					newsList = NewsFragment.this.toNewsModels((List) result
							.get("data"));
					adapter = new MyNewsListAdapter(getActivity(), newsList, 8, 20);
					newsListView.setAdapter(adapter);
					// The notification follow-up runs once: notiPending and notiType are cleared
					// before the dialog or screen is shown.
					if (notiType > 10 && notiPending) {
						notiPending = false;
						notiType = 0;
						final FragmentActivity activity = getActivity();
						final Dialog dialog = new Dialog(activity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.custom_dialog);
						dialog.setCancelable(false);
						((TextView) dialog.findViewById(R.id.custom_dlg_txt))
								.setText(dialogTitle);
						((Button) dialog.findViewById(R.id.agree_btn_ok))
								.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						dialog.show();
					} else if (notiType == 10 && notiPending) {
						notiPending = false;
						notiType = 0;
						FragmentActivity activity = getActivity();
						Intent intent = new Intent(activity,
								MainCatListActivity.class);
						intent.putExtra("info", "no");
						NewsFragment.this.startActivity(intent);
						NewsFragment.this.getActivity().overridePendingTransition(
								R.anim.trans_left_in, R.anim.trans_left_out);
					} else if (notiType > 5 && notiType < 10) {
						notiPending = false;
						notiType = 0;
					}

				} else {
					// A next-page reply appends to the existing adapter, and newsList is taken
					// back from it so onItemClick positions still match.
					adapter.addNews(NewsFragment.this.toNewsModels((List) result
							.get("data")));
					newsList = adapter.getNews();
					loadingMore = false;
				}
			} else {
				loadingMore = false;
				return;
			}
		}

		@Override
		protected Object doInBackground(Object obj[]) {
			return requestPage((Integer[]) obj);
		}

		@Override
		protected void onPostExecute(Object obj) {
			handlePage((Map) obj);
		}

		@Override
		protected void onPreExecute() {
			if (!loadingMore) {
				progressDialog = new LoadingDialog(getActivity());
				progressDialog.show();
			}
		}
	}

	class ReadConfirmTask extends AsyncTask {
		/**
		 * The tapped item; its id or nid is sent as "nid" and its fields pick the screen to open.
		 */
		MyNewsListModel newsItem;
		LoadingDialog progressDialog;
		/**
		 * Captured at construction, so switching tabs while the request runs does not change how
		 * this item is routed.
		 */
		int itemListType;

		public ReadConfirmTask(MyNewsListModel news) {
			newsItem = news;
			itemListType = listType;
		}

		protected Map postConfirmRead(Integer... pages) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(
					getString(R.string.url_mynews_confirm_read_data), new String[0]);
			Map parameters = new HashMap();
			Applications.instance.addCommonParams(parameters);
			parameters.put("uid",
					Applications.preferenceStore.get("uid"));
			// General-tab items confirm with their nid; other tabs use the id that toNewsModels
			// read from the "id" key.
			if (itemListType == 1) {
				parameters.put("nid", newsItem.getNid());
			} else {
				parameters.put("nid", newsItem.getId());
			}
			RestTemplate template = new RestTemplate(Applications.createRequestFactory());
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			try {
				return template.postForObject(url, parameters, Map.class);
			} catch (RestClientException e) {
				return null;
			}
		}

		protected void dispatchResult(Map result) {
			if (this.progressDialog != null)
				this.progressDialog.dismiss();
			// A fragment left while the task ran has no activity to open the item from.
			if (getActivity() == null)
				return;
			if (result != null
					&& !result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(getActivity(), (String) result.get("err_code_desc"),
						Toast.LENGTH_LONG).show();
				return;
			} else if (result != null) {
				Intent intent = null;
				// The branch follows the tab that was selected when the item was tapped.
				switch (itemListType) {
				case 1:
					intent = new Intent(getActivity(), ViewBookingDataActivity.class);
					intent.putExtra("bbid", newsItem.getId());
					NewsFragment.this.startActivity(intent);
					getActivity().overridePendingTransition(R.anim.trans_left_in,
							R.anim.trans_left_out);
					break;
				case 2:
					// Journeys with a city count above 1 open the cities list; a count of exactly
					// 1 opens the booking list for that city.
					if (newsItem.getCat().equals("journey")) {
						if (newsItem.getCity() > 1) {
							intent = new Intent(getActivity(),
									MyScheduleCitiesListActivity.class);
							intent.putExtra("mid", newsItem.getId());
							intent.putExtra("jid", newsItem.getJid());
							intent.putExtra("jdate", newsItem.getJdate());
						} else if (newsItem.getCity() == 1) {
							intent = new Intent(getActivity(),
									MyScheduleBookingListActivity.class);
							intent.putExtra("jid", newsItem.getJid());
							intent.putExtra("cid", newsItem.getCid());
							intent.putExtra("jdate", newsItem.getJdate());
						}
					} else if (newsItem.getCat().equals("booking")) {
						// bcat 100, 200, 300 and 400 select the shop, user list, museum and status
						// screens.
						switch (newsItem.getBcat()) {
						case 100:
							intent = new Intent(getActivity(), MyBookingShopActivity.class);
							break;
						case 200:
							intent = new Intent(getActivity(),
									MyBookingUserListActivity.class);
							intent.putExtra("flag", "flg");
							break;
						case 300:
							intent = new Intent(getActivity(),
									MyBookingMuseumActivity.class);
							break;
						case 400:
							intent = new Intent(getActivity(),
									MyBookingStatusActivity.class);
							break;
						}
						// The booking id is stored in Applications.bookingId as well as in
						// the intent.
						Applications.bookingId = newsItem.getBid();
						intent.putExtra("bid", newsItem.getBid());
						intent.putExtra("title", newsItem.getContent());
					}
					NewsFragment.this.startActivity(intent);
					getActivity().overridePendingTransition(R.anim.trans_left_in,
							R.anim.trans_left_out);
					break;
				case 3:
					if (newsItem.getCat().equals("journey")) {
						intent = new Intent(getActivity(), MyScheduleListActivity.class);
						intent.putExtra("isnews", true);
						NewsFragment.this.startActivity(intent);
						getActivity().overridePendingTransition(R.anim.trans_left_in,
								R.anim.trans_left_out);
					} else if (newsItem.getCat().equals("booking")) {
						// Same bcat mapping as the schedule tab, except that the status screen
						// gets no "title" extra here.
						switch (newsItem.getBcat()) {
						case 100:
							intent = new Intent(getActivity(), MyBookingShopActivity.class);
							Applications.bookingId = newsItem.getBid();
							intent.putExtra("bid", newsItem.getBid());
							intent.putExtra("title", newsItem.getContent());
							break;
						case 200:
							intent = new Intent(getActivity(),
									MyBookingUserListActivity.class);
							intent.putExtra("flag", "flg");
							Applications.bookingId = newsItem.getBid();
							intent.putExtra("bid", newsItem.getBid());
							intent.putExtra("title", newsItem.getContent());
							break;
						case 300:
							intent = new Intent(getActivity(),
									MyBookingMuseumActivity.class);
							Applications.bookingId = newsItem.getBid();
							intent.putExtra("bid", newsItem.getBid());
							intent.putExtra("title", newsItem.getContent());
							break;
						case 400:
							intent = new Intent(getActivity(),
									MyBookingStatusActivity.class);
							Applications.bookingId = newsItem.getBid();
							intent.putExtra("bid", newsItem.getBid());
							break;
						}

						NewsFragment.this.startActivity(intent);
						getActivity().overridePendingTransition(R.anim.trans_left_in,
								R.anim.trans_left_out);
					} else if (newsItem.getCat().equals("task")) {
						intent = new Intent(getActivity(), MyTaskIntroActivity.class);
						Applications.bookingId = newsItem.getBid();
						intent.putExtra("bid", newsItem.getBid());
						NewsFragment.this.startActivity(intent);
						getActivity().overridePendingTransition(R.anim.trans_left_in,
								R.anim.trans_left_out);
					} else if (newsItem.getCat().equals("alert")) {
						// Alerts open no screen; the dialog shows the item's content and can be
						// left only through its OK button.
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.custom_dialog);
						dialog.setCancelable(false);
						((TextView) dialog.findViewById(R.id.custom_dlg_txt))
								.setText(newsItem.getContent());
						((Button) dialog.findViewById(R.id.agree_btn_ok))
								.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Pressing OK reloads the first page of the selected tab,
										// replacing the list.
										page = 0;
										new NewsPageTask().execute(new Integer[] { 0 });
										dialog.dismiss();
									}
								});
						dialog.show();
					} else if (newsItem.getCat().equals("skill")) {
						// Skill items open the same category screen that a type 10 notification
						// opens.
						intent = new Intent(getActivity(), MainCatListActivity.class);
						intent.putExtra("info", "no");
						NewsFragment.this.startActivity(intent);
						getActivity().overridePendingTransition(R.anim.trans_left_in,
								R.anim.trans_left_out);
					}
					break;
				default:
					break;
				}
			} else
				return;
		}

		@Override
		protected Object doInBackground(Object obj[]) {
			return postConfirmRead((Integer[]) obj);
		}

		@Override
		protected void onPostExecute(Object obj) {
			dispatchResult((Map) obj);
		}

		@Override
		protected void onPreExecute() {
			// loadingMore is shared with NewsPageTask, so no dialog appears while a next page is
			// loading.
			if (!loadingMore) {
				progressDialog = new LoadingDialog(getActivity());
				progressDialog.show();
			}
		}
	}
}
