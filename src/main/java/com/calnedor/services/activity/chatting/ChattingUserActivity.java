/*
 * Shows the conversation list. Each resume posts a friends-list request and turns the rows into
 * user models, with the entry whose jid equals the chat_id extra placed ahead of the others. The
 * list is then sorted by unread count and given to a new adapter. A successful fetch also brings
 * up an XMPP connection if none is live. Tapping a row clears its unread count in memory and in
 * the stored "chatting" list, then opens ChatingMsgActivity with that model.
 */
package com.calnedor.services.activity.chatting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ChatingUserAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ChatingUserModel;
import com.calnedor.services.model.ChattingModel;
import com.calnedor.services.utils.XmppChatting.XmppConnection;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ChattingUserActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView userListView;
	private ChatingUserAdapter userAdapter;
	private List<ChatingUserModel> users;
	/**
	 * Static handle to the showing instance; cleared in onDestroy only if it still points at this
	 * one.
	 */
	public static Activity activity = null;
	private String chatId;
	private Handler handler = new Handler();
	/**
	 * Holds only the task started by the latest onResume; onDestroy cancels that one.
	 */
	private FetchFriendsTask fetchTask;

	/**
	 * Voice entries are detected by the file header string and shown as the chatting_voice_msg
	 * text. Integer.parseInt on the "count" value throws if it is not a plain number.
	 */
	private void parseUsers(List<Map> data) {
		this.users = new ArrayList<>();
		List<ChatingUserModel> commonUsers = new ArrayList<>();
		ChatingUserModel meModel = null;
		for (int i = 0; i < data.size(); i++) {
			Map item = data.get(i);
			ChatingUserModel otherUser = new ChatingUserModel();
			String jid = (String) item.get("jid");
			if (jid.equals(this.chatId)) {
				meModel = new ChatingUserModel();
				meModel.setNickname((String) item.get("uname"));
				meModel.setUserId(jid);
				String content = (String) item.get("intro");
				if (content.contains(this.getString(R.string.chatting_file_header))) {
					meModel.setLastMessage(this.getString(R.string.chatting_voice_msg));
				} else {
					meModel.setLastMessage(content);
				}
				meModel.setAvatarUrl((String) item.get("curl"));
				meModel.setUnreadCount(Integer.parseInt((String) item.get("count")));
			} else {
				otherUser.setNickname((String) item.get("uname"));
				otherUser.setUserId(jid);
				String content = (String) item.get("intro");
				if (content.contains(this.getString(R.string.chatting_file_header))) {
					otherUser.setLastMessage(this.getString(R.string.chatting_voice_msg));
				} else {
					otherUser.setLastMessage(content);
				}
				otherUser.setAvatarUrl((String) item.get("curl"));
				otherUser.setUnreadCount(Integer.parseInt((String) item.get("count")));
				commonUsers.add(otherUser);
			}
		}
		// The own entry is added first so that the stable sort keeps it ahead of others with the
		// same unread count.
		if (meModel != null) {
			this.users.add(meModel);
		}
		this.users.addAll(commonUsers);
		sortAndShow();
	}

	/**
	 * Sorts ascending by unread count. Collections.sort is stable, so entries with equal counts
	 * keep their order. Example: [me 2, a 0, b 5] becomes [a 0, me 2, b 5].
	 */
	public void sortAndShow() {
		Collections.sort(users, new Comparator<ChatingUserModel>() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			public int compareByCount(ChatingUserModel lhs, ChatingUserModel rhs) {
				return Integer.compare(lhs.getUnreadCount(), rhs.getUnreadCount());
			}

			@Override
			@TargetApi(Build.VERSION_CODES.KITKAT)
			public int compare(ChatingUserModel lhs, ChatingUserModel rhs) {
				return compareByCount(lhs, rhs);
			}
		});
		// A new adapter is built on every sort, so the list view always shows the current users
		// list.
		this.userAdapter = new ChatingUserAdapter(this, this.users);
		this.userListView.setAdapter(this.userAdapter);
	}

	public void setUsers(List<ChatingUserModel> users) {
		this.users = users;
	}

	public List<ChatingUserModel> getUsers() {
		return this.users;
	}

	/**
	 * Fetches the conversation list with a loading dialog shown for the whole request.
	 */
	class FetchFriendsTask extends AsyncTask<Integer, Integer, Map> {
		LoadingDialog progressDialog;

		protected Map fetchInBackground(Integer... integers) {
			String targetUrl = Applications
					.buildUrl(ChattingUserActivity.this.getString(R.string.url_chatting_get_friends_list));
			Map<String, Object> params = new HashMap<>();
			Applications.instance.addCommonParams(params);

			params.put("uid", Applications.preferenceStore.get("uid"));
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			Map resultModel = null;
			try {
				resultModel = template.postForObject(targetUrl, params, Map.class);
			} catch (RestClientException rce) {
				Log.e("Chatting user fetch", "friends list request failed", rce);
				resultModel = new HashMap();
				resultModel.put("return_code", "FAIL");
				resultModel.put("err_code_desc", ChattingUserActivity.this.getString(R.string.confirm_network));
			}
			return resultModel;
		}

		protected void handleFetchResult(Map resultModel) {
			// The dialog always exists here because onPreExecute creates it before the request.
			progressDialog.dismiss();
			if (resultModel != null) {
				if (resultModel.get("return_code").toString().equals("SUCCESS")) {
					List<Map> data = (List<Map>) resultModel.get("data");
					ChattingUserActivity.this.parseUsers(data);
					// Sets the shared connection's flag to false here, while the message screen
					// sets it to true.
					XmppConnection.getInstance().setIsmsg(false);
					if ((Applications.xmppConnection == null)
							|| (Applications.xmppConnection != null && !Applications.xmppConnection
									.isConnected())) {
						XmppConnection.getInstance().connect(
								ChattingUserActivity.this);
					}
				} else {
					String errorMessage = resultModel.get("err_code_desc").toString();
					Toast.makeText(ChattingUserActivity.this,
							errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}

		protected void onPreExecute() {
			progressDialog = new LoadingDialog(ChattingUserActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(Integer... integers) {
			return fetchInBackground(integers);
		}

		protected void onPostExecute(Map resultModel) {
			handleFetchResult(resultModel);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chating_user_list);
		activity = this;
		// True while this screen exists; onDestroy sets it back to false.
		Applications.chatLoggedIn = true;
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.chatting_user_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);
		Intent intent = this.getIntent();
		this.chatId = intent.getStringExtra("chat_id");
		this.userListView = (ListView) findViewById(R.id.chating_user_list);
		this.userAdapter = new ChatingUserAdapter(this, new ArrayList<ChatingUserModel>());
		this.userListView.setAdapter(userAdapter);
		this.userListView.setOnItemClickListener(this);
		ImageView backImage = (ImageView) findViewById(R.id.cahtting_user_back);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChattingUserActivity.this.finish();
				ChattingUserActivity.this.overridePendingTransition(R.anim.trans_right_in,
						R.anim.trans_right_out);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Applications.chatLoggedIn = false;
		Log.e("Chatting user destroy", "onDestroy");
		if (activity == this) {
			activity = null;
		}
		// A cancelled task skips onPostExecute, so its dialog would stay up unless it is dismissed
		// here.
		if (fetchTask != null) {
			fetchTask.cancel(true);
			if (fetchTask.progressDialog != null && fetchTask.progressDialog.isShowing()) {
				fetchTask.progressDialog.dismiss();
			}
		}
		// Closing the list screen drops the XMPP connection.
		XmppConnection.getInstance().disconnect();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The count is zeroed before the model goes into the intent, so the chat screen receives
		// it as read.
		this.users.get(position).setUnreadCount(0);
		Intent intent = new Intent(this, ChatingMsgActivity.class);
		intent.putExtra("model", this.users.get(position));
		this.startActivity(intent);
		this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		// Each stored entry whose chat id equals the tapped user's id gets that user's nickname as
		// title and a zero count. The whole list is written back after each match.
		if (Applications.preferenceStore.get("chatting") != null) {
			List<ChattingModel> chatModels = (List<ChattingModel>) Applications.preferenceStore.get("chatting");
			if (chatModels.size() > 0) {
				for(int i=0;i<chatModels.size();i++){
					ChatingUserModel user=this.users.get(position);
					ChattingModel chatModel=chatModels.get(i);
					if(user.getUserId().equals(chatModel.getChatId())){
						chatModel.setTitle(user.getNickname());
						if(chatModel.getCount()>0)
						{
							chatModel.setCount(0);
						}
						Applications.preferenceStore.put("chatting",chatModels);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only reconnects a connection object that exists but is disconnected; a missing one is
		// connected after a successful fetch.
		if ((Applications.xmppConnection != null)
				&& !Applications.xmppConnection.isConnected()) {
			XmppConnection.getInstance().connect(this);
		}
		// Re-fetches on every resume, so unread counts update after returning from a chat.
		fetchTask = new FetchFriendsTask();
		fetchTask.execute();
	}
}
