/*
 * Shows the current user's bookings in a swipeable, paged list filtered by a two-button radio
 * group, and lets the user open a chat, cancel a booking or view its details. Each server call
 * runs in its own AsyncTask, which posts a map of common params plus uid through a RestTemplate
 * and handles the decoded Map on the UI thread. Paging state lives in the start, total, loading
 * and loadingMore fields. onResume and tab changes reset start and replace the adapter, while
 * onScroll increments start and appends rows. The tasks field mirrors the adapter's rows so the
 * cancel flow can find a row by position.
 */
package com.calnedor.services.activity.myTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.TaskListAdapter;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.activity.chatting.ChattingUserActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.MyTaskListModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.swipMenuListView.SwipeMenu;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuCreator;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuItem;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * This activity shows all the task booked by current user using listView,
 * we added swipMenu for each listView item, for implementation details: @see{@link SwipeMenuListView}
 */

public class MyTaskActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Null when the network was unavailable in onCreate; onResume checks it to decide whether to
	 * load anything.
	 */
	private SwipeMenuListView taskList;
	/**
	 * A new instance replaces this one after each successful first-page load, while appended pages
	 * go through addTasks on the current instance.
	 */
	private TaskListAdapter adapter;
	private RadioGroup radioGroup;
	
	/**
	 * Page index sent as "start". It is reset to 0 for a fresh load, incremented by one for each
	 * appended page, and stepped back when that append does not succeed.
	 */
	private int start = 0;
	/**
	 * Row count the server reports under "total"; onScroll stops asking for more once the list
	 * holds this many rows.
	 */
	private int total = 0;
	
	/**
	 * Status filter sent as "flag": 100 for the confirm tab, which is also the initial value, and
	 * 200 for the pending tab.
	 */
	private int statusFlag = 100;

	/**
	 * Set when onScroll triggers and cleared 300 ms later by resetLoadingRunnable, so a burst of
	 * scroll callbacks cannot start several loads.
	 */
	private boolean loading;
	/**
	 * True while an appended page is being requested; it decides whether LoadTaskListTask shows a
	 * dialog and whether it replaces or appends rows.
	 */
	private boolean loadingMore;
	/**
	 * Position of the last swiped row; CancelBookingTask reads it when its result arrives to pick
	 * the row to remove.
	 */
	private int clickedPosition;
	/**
	 * Mirrors the adapter's rows. The list built in onCreate is a separate local, so this field
	 * stays null until the first successful load.
	 */
	private List<MyTaskListModel> tasks;

	private Handler handler;
	/**
	 * Notification id from the "noti" extra; a value above 0 means the activity was opened from a
	 * notification, which changes what back does.
	 */
	private int notiId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_task);
		
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.my_task_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);


		handler = new Handler();
		notiId = getIntent().getIntExtra("noti", 0);
		// Without a network, only the toast and the back button are set up; taskList stays null,
		// so onResume loads nothing.
		if (!Applications.isNetworkAvailable(this)){
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		}else{
			radioGroup = (RadioGroup) findViewById(R.id.my_task_radio_group);
			radioGroup.setOnCheckedChangeListener(this);

			taskList = (SwipeMenuListView) findViewById(R.id.my_task_list);

			initSwipeMenu();

			// listen for swipe menu item clicks
			taskList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
					MyTaskListModel task = (MyTaskListModel) taskList.getItemAtPosition(position);
					clickedPosition = position;
					switch (index) {
					// Index 0 is the chat item built in initSwipeMenu. The chat screen opens only
					// after the server accepts the row's chat id as a friend.
					case 0:
						// open chat interface
						new AddFriendTask().execute(new String[]{task.getChatId()});
						break;
					case 1:
						// cancel
						showCancelDialog(position);
						break;
					}
					return false;
				}
			});

			// The list starts empty; this local is not the tasks field, which the first load in
			// onResume fills.
			List<MyTaskListModel> tasks = new ArrayList<MyTaskListModel>();

			adapter = new TaskListAdapter(this, tasks, 8, 20);
			taskList.setAdapter(adapter);
			taskList.setOnItemClickListener(this);
			taskList.setOnScrollListener(this);
			
			// Clears the notification that opened this activity.
			if (notiId > 0){
				Applications.instance.cancelNotification(this, notiId);
			}

			if (Applications.preferenceStore.get("noti_count") != null){
				Applications.preferenceStore.put("noti_count", null);
			}
		}
		
		((ImageView)findViewById(R.id.my_task_back)).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (taskList != null){
			// Each return to the screen reloads from the first page and replaces the adapter, so
			// rows appended earlier are dropped.
			start = 0;
			new LoadTaskListTask().execute(new String[0]);
		}
	};

	private void initSwipeMenu() {
		// The creator adds one grey chat item, 70 dp wide with a white 14-size title; calling this
		// method again installs a fresh creator.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@SuppressLint("ResourceAsColor")
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem chatItem = new SwipeMenuItem(
						MyTaskActivity.this);
				chatItem.setBackground(new ColorDrawable(Color.rgb(0x89,
						0x89, 0x89)));
				chatItem.setWidth(ImageUtils.dipToPx(MyTaskActivity.this, 70));
				chatItem.setTitle(R.string.my_task_swip_item_chat);
				chatItem.setTitleColor(Color.WHITE);
				chatItem.setTitleSize(14);
				menu.addMenuItem(chatItem);
			}
		};

		taskList.setMenuCreator(creator);
	}

	/**
	 * Posted 300 ms after onScroll starts a load. It asks the adapter to load more and clears
	 * loading, so the next bottom-of-list scroll can trigger again.
	 */
	private Runnable resetLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			adapter.loadMore();
			loading = false;
		}
	};

	/**
	 * Copies each server row into a model. Keys are paired with setters as written here, not by
	 * matching names: "time" fills time and "status" fills status. A missing key
	 * yields null, and a value of another type throws ClassCastException.
	 */
	private List<MyTaskListModel> toModels(List<Map> datas){
		List<MyTaskListModel> taskModels = new ArrayList<MyTaskListModel>();
		for (int i = 0; i < datas.size(); i++){
			MyTaskListModel taskModel = new MyTaskListModel();
			Map dataItem = datas.get(i);
			taskModel.setTaskId((String)dataItem.get("bid"));
			taskModel.setImageUrl((String)dataItem.get("curl"));
			taskModel.setTime((String)dataItem.get("time"));
			taskModel.setCancelable((Integer)dataItem.get("cancel"));
			taskModel.setCategory((String)dataItem.get("cat"));
			taskModel.setChatId((String)dataItem.get("chatid"));
			taskModel.setTaskName((String)dataItem.get("title"));
			taskModel.setStatus((String)dataItem.get("status"));
			taskModels.add(taskModel);
		}
		return taskModels;
	}

	/**
	 * Loads one page of tasks; whether it replaces the list or appends to it depends on
	 * loadingMore.
	 */
	class LoadTaskListTask extends AsyncTask{
		LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Appends show no blocking dialog, so the user can keep scrolling.
			if (!loadingMore){
				progressDialog = new LoadingDialog(MyTaskActivity.this);
				progressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestTaskList((String[]) params);
		}

		/**
		 * Sends uid, the page index start, a page size of 20 and statusFlag, read on the
		 * background thread when the map is built. A RestClientException is swallowed and yields
		 * null.
		 */
		protected Map requestTaskList(String[] params){
			String url = Applications.buildUrl(getString(R.string.url_my_task_get_list_data), new String[0]);
			Map<String,Object> requestMap = new HashMap<String,Object>();
			Applications.instance.addCommonParams(requestMap);
			requestMap.put("uid", Applications.preferenceStore.get("uid"));
			requestMap.put("start", start);
			requestMap.put("count", 20);
			requestMap.put("flag", statusFlag);

			HttpMessageConverter<?> mappingJacksonHttpMessageConverter = new MappingJackson2HttpMessageConverter();
			RestTemplate rest = new RestTemplate(Applications.createRequestFactory());
			// Adds JSON and form converters; the response is decoded into a plain Map.
			rest.getMessageConverters().add(mappingJacksonHttpMessageConverter);
			rest.getMessageConverters().add(new FormHttpMessageConverter());
			Map resultMap = null;
			try{
				resultMap = rest.postForObject(url, requestMap, Map.class);
			}catch(RestClientException e){
			}
			return resultMap;
		}

		protected void handleResult(Map result){
			// The dialog exists only when onPreExecute saw loadingMore as false, so the same flag
			// guards its dismissal.
			if (!loadingMore){
				progressDialog.dismiss();
			}
			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					List<Map> datas = (List<Map>) result.get("data");
					
					total = (Integer) result.get("total");

					if (!loadingMore){
						// Fresh load: the converted rows go into a new adapter that replaces the
						// old one, and tasks refers to those same rows.
						tasks = toModels(datas);
						adapter = new TaskListAdapter(MyTaskActivity.this, tasks, 8, 20); 
						taskList.setAdapter(adapter);
					}else{
						// Append: rows are added to the current adapter, and tasks is refreshed
						// from it so that positions stay aligned with the list.
						adapter.addTasks(toModels(datas));
						tasks = adapter.getTasks();
						// loadingMore is cleared here; an append that fails clears it when
						// handleResult ends.
						loadingMore = false;
					}
				} else {
					// A non-success result shows the server's err_code_desc; a null result shows
					// nothing here.
					Toast.makeText(MyTaskActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
			// An appended page that did not succeed adds no rows, so start is stepped back.
			if (loadingMore){
				loadingMore = false;
				// For example, a failed append that had raised start from 1 to 2 returns it to 1,
				// so the next scroll asks for the same page again.
				start--;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Map) result);
		}

	}

	/**
	 * Registers the row's chat id with the server as a friend, then opens the chat screen on
	 * success.
	 */
	class AddFriendTask extends AsyncTask{
		LoadingDialog progressDialog;
		String chatId;

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyTaskActivity.this);
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestAddFriend((String[]) params);
		}

		protected Map requestAddFriend(String[] params){
			String url = Applications.buildUrl(getString(R.string.url_chatting_add_friends), new String[0]);
			Map<String,Object> requestMap = new HashMap<String,Object>();
			Applications.instance.addCommonParams(requestMap);
			// Kept in a field so handleResult can pass it to the chat screen; it is sent to the
			// server as "jid".
			chatId = params[0];
			requestMap.put("uid", Applications.preferenceStore.get("uid"));
			requestMap.put("jid", params[0]);

			HttpMessageConverter<?> mappingJacksonHttpMessageConverter = new MappingJackson2HttpMessageConverter();
			RestTemplate rest = new RestTemplate(Applications.createRequestFactory());
			rest.getMessageConverters().add(mappingJacksonHttpMessageConverter);
			rest.getMessageConverters().add(new FormHttpMessageConverter());
			Map resultMap = null;
			try{
				resultMap = rest.postForObject(url, requestMap, Map.class);
			}catch(RestClientException e){
			}
			return resultMap;
		}

		protected void handleResult(Map result){
			progressDialog.dismiss();
			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					Intent intent = new Intent(MyTaskActivity.this, ChattingUserActivity.class);
					intent.putExtra("chat_id", chatId);
					startActivity(intent);
				} else {
					Toast.makeText(MyTaskActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Map) result);
		}
	}

	/**
	 * Cancels the booking whose id is the sole parameter, and removes that row from the list on
	 * success.
	 */
	class CancelBookingTask extends AsyncTask{
		LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyTaskActivity.this);
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestCancel((String[]) params);
		}

		protected Map requestCancel(String[] params){
			String url = Applications.buildUrl(getString(R.string.url_booking_cancel), new String[0]);
			Map<String,Object> requestMap = new HashMap<String,Object>();
			Applications.instance.addCommonParams(requestMap);
			requestMap.put("uid", Applications.preferenceStore.get("uid"));
			// The booking id is sent as "bbid".
			requestMap.put("bbid", params[0]);

			HttpMessageConverter<?> mappingJacksonHttpMessageConverter = new MappingJackson2HttpMessageConverter();
			RestTemplate rest = new RestTemplate(Applications.createRequestFactory());
			rest.getMessageConverters().add(mappingJacksonHttpMessageConverter);
			rest.getMessageConverters().add(new FormHttpMessageConverter());
			Map resultMap = null;
			try{
				resultMap = rest.postForObject(url, requestMap, Map.class);
			}catch(RestClientException e){
			}
			return resultMap;
		}

		protected void handleResult(Map result){
			progressDialog.dismiss();
			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					Toast.makeText(MyTaskActivity.this, (String) result.get("return_msg"), Toast.LENGTH_LONG).show();

					// Takes the row at clickedPosition, set by the swipe click that opened the
					// dialog, from tasks, so tasks must match the adapter's order.
					MyTaskListModel currentTask = tasks.get(clickedPosition);
					adapter.removeTask(currentTask);
					tasks = adapter.getTasks();
				} else {
					Toast.makeText(MyTaskActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Unlike the list load, a null result here shows the network message.
				Toast.makeText(MyTaskActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Map) result);
		}

	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.my_task_back:
			// When the activity came from a notification and Applications reports that the main
			// activity is not running, MainActivity is started before this one finishes, so
			// closing the screen lands on it.
			if (notiId > 0 && !Applications.mainActivityRunning){
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the detail screen with the task id under "bid".
		MyTaskListModel task = (MyTaskListModel) adapter.getItem(position);
		Intent intent = new Intent(MyTaskActivity.this, MyTaskIntroActivity.class);
		intent.putExtra("bid", task.getTaskId());
		startActivity(intent);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		List<MyTaskListModel> tasks = new ArrayList<MyTaskListModel>();
		switch (checkedId) {
		// Pending tab: child 0 turns blue and child 1 white, the filter becomes 200 and the list
		// reloads from page 0.
		case R.id.my_task_pending_radio:
			((RadioButton) group.getChildAt(1)).setTextColor(Color
					.parseColor("#FFFFFF"));
			((RadioButton) group.getChildAt(0)).setTextColor(getResources()
					.getColor(R.color.blue_background));
			initSwipeMenu();

			statusFlag = 200;
			start = 0;

			new LoadTaskListTask().execute(new String[0]);

			break;
		case R.id.my_task_confirm_radio:

			((RadioButton) group.getChildAt(0)).setTextColor(Color
					.parseColor("#FFFFFF"));
			((RadioButton) group.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.blue_background));
			initSwipeMenu();

			// The confirm tab uses 100, the same filter as the initial load.
			statusFlag = 100;
			start = 0;
			new LoadTaskListTask().execute(new String[0]);

			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Triggers when the last row is visible, the adapter is not fully shown, no load or
		// throttle is active, and fewer rows than total are listed. For example, first 15 +
		// visible 5 == 20 rows with total 45 moves start from 0 to 1 and requests the second page.
		if (firstVisibleItem + visibleItemCount == totalItemCount && !adapter.isFullyShown() && !loading && !loadingMore && (total != totalItemCount)) {
			if (Applications.isNetworkAvailable(this)){
				loadingMore = true;
				start++;
				new LoadTaskListTask().execute(new String[0]);
			}else{
				Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
			// The throttle runs even without a network, so adapter.loadMore is called whether or
			// not a request was started.
			handler.postDelayed(resetLoadingRunnable, 300);
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// nothing to do now
	}

	public void showCancelDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The negative button, labelled ok, sends the cancel request with the row's task id from
		// tasks; the positive one, labelled cancel, only closes the dialog. Because of
		// setCancelable(false), only a button can close it.
		builder.setMessage(getString(R.string.my_task_booking_cancel))
		.setCancelable(false)
		.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				new CancelBookingTask().execute(new String[]{tasks.get(position).getTaskId()});
			}
		})
		.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.cancel));
		alert.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back and Enter share one case and act like the back icon; the method returns false for
		// every key.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ENTER:
			if (notiId > 0 && !Applications.mainActivityRunning){
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}
		return false;
	}
}
