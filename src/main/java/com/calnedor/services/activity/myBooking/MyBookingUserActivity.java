/*
 * Shows the profile of a booked user fetched from the server, and lets the viewer call, chat with,
 * schedule or pay for that user. onCreate reads title, flag, chat_id and noti from the launching
 * intent, builds an empty photo grid and starts UserInfoLoadTask. That task's result fills the
 * views through showUserInfo and sets the phone, chatId and pay fields that later clicks read.
 * Clicks in onClick start SkillLoadTask, ChatStartTask or BookingConfirmTask; each posts
 * parameters with a RestTemplate on a background thread and shows a LoadingDialog until its result
 * handler runs on the UI thread. The flag extra chooses which booking id is sent and whether the
 * booking list screen is closed on leaving.
 */
package com.calnedor.services.activity.myBooking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ImageGridAdapter2;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.activity.chatting.ChattingUserActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.roleCategory.CatCityActivity;
import com.calnedor.services.activity.roleCategory.CatDriverActivity;
import com.calnedor.services.activity.roleCategory.CatMuseumActivity;
import com.calnedor.services.activity.roleCategory.CatOverseaActivity;
import com.calnedor.services.activity.roleCategory.CatTotalActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.CircleTransform;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The activity is its own click listener, so a single onClick dispatches every tappable view by
 * its id.
 */
public class MyBookingUserActivity extends Activity implements View.OnClickListener {

	private ImageView characterView;
	private TextView nameView;
	private TextView yearView;
	private TextView liveView;
	private TextView introView;
	private TextView payView;
	private GridView imageGrid;
	private Button scheduleButton, paymentButton;
	
	/**
	 * Photo URLs from the "photo" entry of the info map; null until the user info has arrived.
	 */
	private ArrayList<String> photos;
	private ImageGridAdapter2 adapter;
	/**
	 * Screen width converted by ImageUtils.pxToDp, handed to every ImageGridAdapter2 this screen
	 * creates.
	 */
	private int columnCount;
	/**
	 * title is only forwarded to the status screen. phone stays null until showUserInfo runs.
	 * chatId starts as the chat_id extra and is replaced by the server's "chatid" once the info
	 * loads.
	 */
	private String title, flag, phone, chatId;
	/**
	 * Boxed value from the "pay" key; it is unboxed when compared with zero in showUserInfo.
	 */
	private Integer pay;
	private LinearLayout otherLayout;
	/**
	 * The "noti" extra, 0 when absent; a positive value both cancels that notification and makes
	 * leaving open MainActivity when it is not running.
	 */
	private int notiCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Applications.instance.addActivity(this);

		// The no-title feature has to be requested before setContentView, or Android throws when
		// the feature is requested after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_booking_user);
		LinearLayout topLayout = (LinearLayout)findViewById(R.id.my_booking_title_layout);
		Applications.instance.setupTitleLayout(topLayout);
		// Offline, only a toast appears and no view but the back button is wired, so the user can
		// still leave the empty screen.
		if(!Applications.isNetworkAvailable(this)){
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		}else{
			title = getIntent().getStringExtra("title");
			flag = getIntent().getStringExtra("flag");
			chatId = getIntent().getStringExtra("chat_id");
			notiCount = getIntent().getIntExtra("noti", 0);
			
			// Screen width in pixels comes from the default display's metrics.
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;	
			
			imageGrid = (GridView)findViewById(R.id.my_booking_user_img_grid);
			
			// The grid starts with an empty list so it can lay out before the data arrives;
			// showUserInfo swaps in a new adapter with the photos.
			columnCount = ImageUtils.pxToDp(wm, (float) width);		
			adapter = new ImageGridAdapter2(MyBookingUserActivity.this, new ArrayList<String>(), columnCount);
			imageGrid.setAdapter(adapter);
			
			otherLayout = (LinearLayout)findViewById(R.id.booking_user_other_layout);
			payView = (TextView) findViewById(R.id.my_booking_user_pay);
			// The task starts before the profile views below are looked up. This works because
			// onPostExecute runs on the main thread only after onCreate has returned, by which
			// point every field is assigned.
			new UserInfoLoadTask().execute();
			
			characterView = (ImageView)findViewById(R.id.booking_user_character);
			nameView = (TextView)findViewById(R.id.booking_user_name);
			yearView = (TextView)findViewById(R.id.booking_user_year);
			liveView = (TextView)findViewById(R.id.booking_user_live);
			introView = (TextView)findViewById(R.id.my_booking_user_intro);
			
			// The skill_more layout and the view_more image both start SkillLoadTask.
			LinearLayout viewMore = (LinearLayout)findViewById(R.id.my_booking_user_skill_more);
			viewMore.setOnClickListener(this);
			
			ImageView phone = (ImageView)findViewById(R.id.my_booking_user_phone);
			phone.setOnClickListener(this);
			
			ImageView chatting = (ImageView)findViewById(R.id.my_booking_user_chating);
			chatting.setOnClickListener(this);
			
			ImageView viewMoreImage = (ImageView)findViewById(R.id.my_booking_user_view_more);
			viewMoreImage.setOnClickListener(this);
			
			scheduleButton = (Button)findViewById(R.id.my_booking_user_schedul);				
			scheduleButton.setOnClickListener(this);
			
			paymentButton = (Button)findViewById(R.id.my_booking_user_payment);
			paymentButton.setOnClickListener(this);		
			
			// notiCount is passed to cancelNotification as the notification to remove.
			if(notiCount > 0){
				Applications.instance.cancelNotification(this, notiCount);
			}
			// The stored "noti_count" preference is cleared whenever it holds a value.
			if(Applications.preferenceStore.get("noti_count") != null){
				Applications.preferenceStore.put("noti_count", null);
			}	
		}			
		ImageView back = (ImageView)findViewById(R.id.my_booking_back);
		back.setOnClickListener(this);
	}
	
	/**
	 * Fetches the profile for the current booking and hands the "info" map to showUserInfo.
	 */
	class UserInfoLoadTask extends AsyncTask<String, Void, Map>{
		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(String... params) {
			String url = getString(R.string.url_mybooking_get_user_list_item);
			url = Applications.buildUrl(url, new String[0]);
			Map<String, Object> requestParams= new HashMap<String, Object>();
			// Shared request fields are added first, then uid, bbid and flag on top of them.
			Applications.instance.addCommonParams(requestParams);
			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			// flag must be present in the intent because it is dereferenced here. "bid" sends
			// bookingId, and any other value sends itemBookingId.
			if(flag.equals("bid")){
				requestParams.put("bbid", Applications.bookingId);
			}else{
				requestParams.put("bbid", Applications.itemBookingId);
			}			
			requestParams.put("flag", flag);
			// The Jackson converter lets the JSON response body be read into a Map.
			RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map resultMap = null;
			try{
				// A RestClientException leaves the result null. The result handler then
				// dismisses the dialog and shows the network message.
				resultMap = restTemplate.postForObject(url, requestParams, Map.class);
			}catch(RestClientException rce){
			}
			return resultMap;
		}	
		
		@Override
		protected void onPostExecute(Map result) {
			onUserInfoResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyBookingUserActivity.this);
			progressDialog.show();
		}		
		
		/**
		 * The dialog is dismissed before any branch, so it closes on failure, on an error code and
		 * on success alike.
		 */
		protected void onUserInfoResult(Map result){
			progressDialog.dismiss();
			if(result == null){
				Toast.makeText(MyBookingUserActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
			if(result != null){
				// return_code "SUCCESS" passes the nested "info" map on; any other code shows the
				// server's err_code_desc text.
				if(result.get("return_code").toString().equals("SUCCESS")){
					Map info = (Map)result.get("info");
					showUserInfo(info);
				}else{
					Toast.makeText(MyBookingUserActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();	
				}
			}			
		}
	}
	
	/**
	 * skill load
	 *
	 */
	class SkillLoadTask extends AsyncTask<String, Void, Map>{
		
		/**
		 * Created in onPreExecute and dismissed in onSkillResult.
		 */
		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(String... params) {
			String url = getString(R.string.url_booking_get_skill_data);
			url = Applications.buildUrl(url, new String[0]);
			Map<String, Object> requestParams= new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestParams);
			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			// bbid is chosen by flag exactly as in UserInfoLoadTask, so both requests refer to the
			// same booking.
			if(flag.equals("bid")){
				requestParams.put("bbid", Applications.bookingId);
			}else{
				requestParams.put("bbid", Applications.itemBookingId);
			}
			requestParams.put("flag", flag);
			RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map result = null;
			try{
				result = restTemplate.postForObject(url, requestParams, Map.class);
			}catch(RestClientException rce){
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Map result) {
			onSkillResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyBookingUserActivity.this);
			progressDialog.show();
		}
		
		/**
		 * A null result only dismisses the dialog; unlike the other handlers, it shows no network
		 * message.
		 */
		protected void onSkillResult(Map result){
			progressDialog.dismiss();
			if(result != null){
				if(result.get("return_code").toString().equals("SUCCESS")){
					String id = (String)result.get("uid");
					String cat = (String)result.get("cat");
					
					Intent intent = null;
					
					// The returned "cat" code picks one of five category screens: "LG", "OG",
					// "LC", "DRV" or "DC".
					if(cat.equals("LG")){
						intent = new Intent(MyBookingUserActivity.this, CatTotalActivity.class);
					}else if(cat.equals("OG")){
						intent = new Intent(MyBookingUserActivity.this, CatOverseaActivity.class);
					}else if(cat.equals("LC")){
						intent = new Intent(MyBookingUserActivity.this, CatCityActivity.class);
					}else if(cat.equals("DRV")){
						intent = new Intent(MyBookingUserActivity.this, CatDriverActivity.class);
					}else if(cat.equals("DC")){
						intent = new Intent(MyBookingUserActivity.this, CatMuseumActivity.class);
					}
					// The category screen opens with view true, state 1 and the uid returned by
					// the server.
					intent.putExtra("view", true);
					intent.putExtra("state", 1);
					intent.putExtra("uid", id);
					startActivity(intent);
				}else{
					Toast.makeText(MyBookingUserActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();			
				}
			}			
		}
	}
	
	/**
	 * booking confirm
	 *
	 */
	class BookingConfirmTask extends AsyncTask<String, Void, Map>{
		
		/**
		 * Created in onPreExecute and dismissed in onBookingResult.
		 */
		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(String... params) {
			String url = getString(R.string.url_booking_confirm);
			url = Applications.buildUrl(url, new String[0]);
			Map<String, Object> requestParams= new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestParams);
			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			// itemBookingId is always sent, whatever the flag; onClick starts this task only when
			// flag is not "bid".
			requestParams.put("bbid", Applications.itemBookingId);
			RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map result = null;
			try{
				result = restTemplate.postForObject(url, requestParams, Map.class);
			}catch(RestClientException rce){
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Map result) {
			onBookingResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyBookingUserActivity.this);
			progressDialog.show();
		}
		
		/**
		 * Null shows the network toast, "SUCCESS" moves on to the status screen, and any other
		 * code shows err_code_desc.
		 */
		protected void onBookingResult(Map result){
			progressDialog.dismiss();
			if(result == null){
				Toast.makeText(MyBookingUserActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
			if(result != null){
				if(result.get("return_code").toString().equals("SUCCESS")){
					// With flag "flg", the list activity held in the static
					// MyBookingUserListActivity.activity is closed too, so going back from the
					// status screen skips it.
					if(flag.equals("flg")){
						((MyBookingUserListActivity) MyBookingUserListActivity.activity).finish();
					}
					// The status screen receives this screen's title, and this activity finishes.
					// overridePendingTransition after finish applies the left slide to that
					// switch.
					Intent intent = new Intent(MyBookingUserActivity.this, MyBookingStatusActivity.class);
					intent.putExtra("title", title);
					startActivity(intent);
					
					MyBookingUserActivity.this.finish();
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}else{
					Toast.makeText(MyBookingUserActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();	
				}
			}			
		}
	}
	
	/**
	 * chatting start
	 *
	 */
	class ChatStartTask extends AsyncTask<String, Void, Map> {
		/**
		 * Created in onPreExecute and dismissed in onChatResult.
		 */
		LoadingDialog progressDialog;
		@Override
		protected Map doInBackground(String... params) {
			
			String url = getString(R.string.url_chatting_add_friends);
			url = Applications.buildUrl(url, new String[0]);
			
			Map<String, Object> requestParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestParams);
			requestParams.put("uid", Applications.preferenceStore.get("uid"));
			// jid carries chatId, which is the server's "chatid" once the info has loaded, or else
			// the intent extra.
			requestParams.put("jid", chatId);
			
			RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map result = null;
			
			try{
				result = restTemplate.postForObject(url, requestParams, Map.class);
			}catch(RestClientException rce){
				
			}
			return result;
		}
		/**
		 * On "SUCCESS" the chatting screen opens with the same chat_id; a null result only closes
		 * the dialog.
		 */
		protected void onChatResult(Map result){
			progressDialog.dismiss();
			if(result != null){
				String returnCode = result.get("return_code").toString();
				if(returnCode.equals("SUCCESS")){
					Intent intent = new Intent(MyBookingUserActivity.this, ChattingUserActivity.class);
					intent.putExtra("chat_id", chatId);
					startActivity(intent);
					
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}
				else{
					Toast.makeText(MyBookingUserActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();	
				}
			}			
		}
		@Override
		protected void onPostExecute(Map result) {
			onChatResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyBookingUserActivity.this);
			progressDialog.show();
		}		
	}
	
	/**
	 * make call
	 * 
	 */
	private void dialPhone(String number){
		// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		// the user.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+number));
		startActivity(intent);
	}
	
	/**
	 * profile show
	 * 
	 */
	private void showUserInfo(Map map){
		// phone and chatId are stored in fields here because the phone and chat clicks read them
		// later.
		phone = (String)map.get("phone");
		String name = (String)map.get("unameEn");
		nameView.setText((String)map.get("uname"));
		yearView.setText((String)map.get("wy"));
		liveView.setText((String)map.get("resi"));
		String url = (String)map.get("url");
		// A null, empty or "--" URL falls back to the bundled default_h image. The same
		// CircleTransform is applied either way, so the avatar is always drawn round.
		if(url != null && !url.isEmpty() && !url.equals("--")){
			Picasso.with(MyBookingUserActivity.this).load(url).error(R.mipmap.default_h).transform(new CircleTransform()).into(characterView);
		}else{
			Picasso.with(MyBookingUserActivity.this).load(R.mipmap.default_h).transform(new CircleTransform()).into(characterView);
		}
		introView.setText((String)map.get("intro"));
		
		photos = (ArrayList<String>)map.get("photo");	
		
		// The price is shown as the server sent it; when it is missing or empty, zero is formatted
		// with two decimals, e.g. "0.00" under a dot-decimal locale.
		String payStr = "";
		if(map.get("price") != null && !map.get("price").toString().isEmpty()){
			payStr = map.get("price").toString();
		}else{
			payStr = String.format("%.2f", 0.0);
		}
		pay = (Integer)map.get("pay");		
		payView.setText(payStr);
		
		chatId = (String)map.get("chatid");
		
		// pay 0 hides otherLayout; any other value, e.g. 150, shows it.
		if(pay == 0){
			otherLayout.setVisibility(View.GONE);
		}else{
			otherLayout.setVisibility(View.VISIBLE);
		}
		
		// "jr" equal to 1 shows the schedule button; any other value hides it.
		if((Integer)map.get("jr")==1){
			scheduleButton.setVisibility(View.VISIBLE);
		}else{
			scheduleButton.setVisibility(View.GONE);
		}
		
		// "status" equal to 1 hides the payment button; any other value shows it.
		if(((Integer)map.get("status"))==1){
			paymentButton.setVisibility(View.GONE);
		}else{
			paymentButton.setVisibility(View.VISIBLE);
		}
		// A new adapter replaces the empty placeholder set in onCreate, built with the same
		// columnCount.
		adapter = new ImageGridAdapter2(MyBookingUserActivity.this, photos, columnCount);
		imageGrid.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// If the screen was opened from a notification and MainActivity is not running, it is
		// started first, so closing this screen lands inside the app.
		case R.id.my_booking_back:
			if(notiCount > 0){
				if(!Applications.mainActivityRunning){
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}				
			}
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.my_booking_user_phone:
			dialPhone(phone);
			break;
		case R.id.my_booking_user_chating:
			// A null, empty or "--" chatId counts as no chat account, so no request is sent.
			if(chatId != null && !chatId.isEmpty() && !chatId.equals("--")){
				new ChatStartTask().execute();
			}else{
				Toast.makeText(MyBookingUserActivity.this, "user logout", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.my_booking_user_skill_more:
			new SkillLoadTask().execute();
			break;
		case R.id.my_booking_user_view_more:
			new SkillLoadTask().execute();
			break;
		case R.id.my_booking_user_schedul:
			// Opens the schedule list in booking mode and finishes this screen. With flag "flg",
			// the booking list is closed as well.
			if(flag.equals("flg")){
				((MyBookingUserListActivity) MyBookingUserListActivity.activity).finish();
			}
			Intent intent = new Intent(MyBookingUserActivity.this, MyScheduleListActivity.class);
			intent.putExtra("booking", true);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			break;
		case R.id.my_booking_user_payment:
			// With flag "bid", payment only closes the screen with a right slide; any other flag
			// confirms the booking through BookingConfirmTask.
			if(flag.equals("bid")){
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}else{
				new BookingConfirmTask().execute();
			}			
			break;
		default:break;
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ENTER and BACK repeat the back-button path, including the MainActivity launch for
		// notification entries. Every key returns false, and super.onKeyDown is never called.
		if(keyCode==KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_BACK){
			if(notiCount > 0){
				if(!Applications.mainActivityRunning){
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}				
			}
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}
		return false;
	}
}
