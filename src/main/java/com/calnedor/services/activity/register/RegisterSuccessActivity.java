/*
 * Shows the page that follows a successful registration or log-in, then sends the user on
 * according to the app-wide Applications.loginTarget value. onCreate reads the registration
 * details from the launching Intent, fills the greeting and wires the views. The back image, the
 * initial button, Enter and Back all lead to openNextPage, while the profile button opens a
 * details page chosen by entryType. openNextPage opens a personal page, closes this page, or
 * starts one of ten AsyncTask subclasses that post the shared Applications.mapU map to a booking
 * URL. Each task shows a LoadingDialog, posts off the UI thread, then dismisses the dialog and
 * either opens a result page and finishes or shows a Toast and leaves this page open.
 */
package com.calnedor.services.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.europ.BookingSuccessListActivity;
import com.calnedor.services.activity.europ.EuropCityActivity;
import com.calnedor.services.activity.myBooking.MyBookingListActivity;
import com.calnedor.services.activity.myData.MyProfileActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleListActivity;
import com.calnedor.services.activity.myTask.MyTaskActivity;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.Map;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The activity is its own click listener, so a single onClick switch on the view id serves the
 * back image and both buttons.
 */
public class RegisterSuccessActivity extends Activity implements View.OnClickListener {

	/**
	 * Holds the "code" extra. In onClick only the exact string "code" picks MainInfoActivity, and
	 * any other value picks MainInfoNoActivity.
	 */
	private String entryType;
	/**
	 * Set only when the network check in onCreate passes, and forwarded unchanged to the details
	 * page, like phone and regionId.
	 */
	private String region;
	private String phone;
	private String regionId;
	private String regionCode;
	private String password;
	
	/**
	 * Static reference assigned the newest instance in onCreate; nothing in this class clears it
	 * when the page finishes.
	 */
	public static Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		// requestWindowFeature must come before setContentView, because Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_success);
		
		// Assigned before any view lookup, so the static field points at this page even if a later
		// step throws.
		activity = this;
		
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.register_success_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		// Offline, only the back image gets a listener. The fields stay null and the two buttons
		// get no listener, so onClick's profile case can only run after the extras below were
		// read.
		if (!Applications.isNetworkAvailable(this)) {
			// 提醒用户网络没有设置
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			// 获取入口类型
			Intent intent = getIntent();
			// Each key must match the one the launching screen put; a missing key leaves that
			// field null.
			entryType = intent.getStringExtra("code");
			// 获取地区名
			region = intent.getStringExtra("region");
			// 获取电话号码
			phone = intent.getStringExtra("phone");
			// 获取地区ID
			regionId = intent.getStringExtra("region_id");
			// 获取地区编号
			regionCode = intent.getStringExtra("region_code");
			// 获取密码
			password = intent.getStringExtra("pass");
			
			// The greeting is built from font-tagged HTML segments, so the app name and the two
			// action words each get their own colour.
			TextView success = (TextView) findViewById(R.id.register_success_contents);
			success.setText(Html.fromHtml("<font color='black'>恭喜您！    您已通过邀请码初步完成</font><font color='#49d1b9'>示例应用</font>"
					+ "<font color='black'>的注册，并已\n登陆成功。\n "
					+ "点击【初步完成】按钮可随便逛逛并进行</font><font color='red'>预约</font><font color='black'>操作；\n"
					+ "若需要进行</font><font color='red'>抢单</font><font color='black'>操作，请点击【完善资料】确认个人资\n料信息。</font>"));
			
			// Both buttons are wired to this activity; onClick tells them apart by view id.
			Button initial = (Button) findViewById(R.id.reg_success_initial);
			initial.setOnClickListener(this);

			Button perfect = (Button) findViewById(R.id.reg_success_perfact);
			perfect.setOnClickListener(this);
		}

		// Wired outside the network check, so even offline the back image still reaches
		// openNextPage.
		ImageView back = (ImageView) findViewById(R.id.register_success_back);
		back.setOnClickListener(this);
		// After a log-in (RegisterActivity) the booking parked while logged out is sent at once.
		if (getIntent().getBooleanExtra("send", false)) {
			// Runs before the user acts, even when the network check failed. For a booking target
			// the task then gets no reply, shows the network Toast and leaves the page open.
			openNextPage();
		}

	}

	@Override
	public void onClick(View v) {
		// Three ids are handled: the profile button opens a details page, and the initial button
		// and the back image both take the openNextPage route; any other id is ignored.
		switch (v.getId()) {
		case R.id.reg_success_perfact:
			Intent resIntent = null;
			// 根据入口类型选择资料页面
			if (entryType.equals("code")) {
				resIntent = new Intent(this, MainInfoActivity.class);
			} else {
				resIntent = new Intent(this, MainInfoNoActivity.class);
			}
			// 把地区传过去
			resIntent.putExtra("region", region);
			// 把region_id传过去
			resIntent.putExtra("region_id", regionId);
			// 把phone传过去
			resIntent.putExtra("phone", phone);
			// Only region, region_id and phone are forwarded. This page is not finished here, so
			// Back on the details page returns to it.
			startActivity(resIntent);
			// overridePendingTransition applies to the transition just started, so it has to
			// follow startActivity or finish.
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			break;
		case R.id.reg_success_initial:
			// The initial button and the back image share one route, so both obey loginTarget in
			// the same way.
			openNextPage();
			break;
		case R.id.register_success_back:
			openNextPage();
			break;
		default:
			break;
		}

	}

	/**
	 * 根据 Applications.loginTarget 跳转到对应页面或提交对应的预订。
	 */
	private void openNextPage() {
		// Targets 1 to 5 open a personal page and close this one. Targets 6 to 14 and 29 start a
		// booking task that closes the page only on success. Targets 15 to 18 just close the page,
		// and any other value, such as 0 or 19 to 28, does nothing here.
		switch (Applications.loginTarget) {
		case 1:
			startActivity(new Intent(this, MyProfileActivity.class));
			// finish follows startActivity, so the new page takes this one's place and Back from
			// it does not return here.
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case 2:
			startActivity(new Intent(this, MyBookingListActivity.class));
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case 3:
			startActivity(new Intent(this, MyTaskActivity.class));
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case 4:
			startActivity(new Intent(this, MyScheduleListActivity.class));
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		// Target 5 opens the same MyProfileActivity as target 1.
		case 5:
			startActivity(new Intent(this, MyProfileActivity.class));
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case 6:
			// 购物预订流程
			new ShopBookingTask().execute();
			break;
		case 7:
			// 餐饮预订流程
			new RestBookingTask().execute();
			break;
		case 8:
			// 票务预订流程
			new TicketBookingTask().execute();
			break;
		case 9:
			// 博物馆预订流程，成功后进入支付页面
			new MuseumPayBookingTask().execute();
			break;
		// When bookingType is "total", the intro total request is posted; for any other value the
		// oversea one.
		case 10:
			// 类型为total时提交总预约
			if (Applications.bookingType.equals("total")) {
				// The URL is resolved on the UI thread and handed to UrlBookingTask as its only
				// execute argument, read there as strings[0]. A null bookingType makes the equals
				// check above throw.
				new UrlBookingTask().execute(getString(R.string.url_booking_intro_total_yuyue));
			} else {
				// 海外总预约
				new UrlBookingTask().execute(getString(R.string.url_booking_oversea_total_yuyue));
			}
			break;
		case 11:
			// 城市预订流程
			new CityBookingTask().execute();
			break;
		// Targets 12, 13 and 14 run three task classes that post to the same
		// url_booking_driver_yuyue and handle the reply alike. They differ only in whether finish
		// or overridePendingTransition comes first.
		case 12:
			// 司机游预订流程
			new DriverBookingSimpleTask().execute();
			break;
		case 13:
			// 司机游预订流程
			new DriverBookingFinishTask().execute();
			break;
		case 14:
			// 司机游预订流程
			new DriverBookingTask().execute();
			break;
		case 15:
			// 直接返回上一页
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case 16:
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case 17:
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case 18:
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case 29:
			// 博物馆门票预订流程
			new MuseumBookingTask().execute();
			break;
		default:
			// Unknown targets leave the page open when reached by a click. From onKeyDown the page
			// is still closed for them.
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter and Back both run openNextPage and then close this page, except where it started a
		// booking task (6 to 14, 29): that task closes the page once its reply is a success.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
			openNextPage();
			// The target is read after openNextPage has run. Example: target 20 does nothing in
			// openNextPage, then 20 > 14 and 20 != 29, so the page closes. Target 10 fails the
			// test, so only its task can close the page.
			int target = Applications.loginTarget;
			if ((target < 6 || target > 14) && target != 29) {
				// 关闭当前页面
				finish();
				// 切换动画
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
		}
		// Returns false, reporting the key as not handled, and super.onKeyDown is not called.
		return false;
	}
	
	/**
	 * 城市预订流程。
	 * 
	 */
	class CityBookingTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		/**
		 * Created in onPreExecute on the UI thread and dismissed in onPostExecute. AsyncTask runs
		 * those two in that order, so the field is set before it is used.
		 */
		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			// The varargs params are never read; openNextPage calls execute() with no arguments.
			Map<String, String> resultMap = null;
			final String url = getString(R.string.url_booking_city_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			// A new RestTemplate is built per request from Applications.createRequestFactory. The
			// Jackson and form converters are appended after its defaults, so they are tried after
			// them.
			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			// The current uid from preferenceStore is written into the app-wide mapU just before
			// posting. Because mapU is shared, this put also changes it for any other code that
			// reads the map.
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			// Any RestClientException leaves resultMap null. onPostExecute then dismisses the
			// dialog and shows the network message.
			try {
				// mapU is sent as the request body and the reply is converted to a Map. This runs
				// off the UI thread, as Android requires for network calls.
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			// The dialog is dismissed first, whatever the outcome.
			dialog.dismiss();
			// There are three outcomes: a null result gives the network Toast; a return_code of
			// SUCCESS shows return_msg and moves on; anything else shows err_code_desc and leaves
			// this page open.
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				// On success this task, unlike the others, also closes
				// EuropCityActivity.currentActivity when keepCityPage is false. That field must then hold
				// a live EuropCityActivity or the cast fails.
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				// 关闭之前流程页面
				if (!Applications.keepCityPage) {
					((EuropCityActivity) EuropCityActivity.currentActivity).finish();
				}
				// The sn from the reply is handed to BookingSuccessListActivity as an extra.
				Intent res = new Intent(RegisterSuccessActivity.this, BookingSuccessListActivity.class);
				res.putExtra("sn", result.get("sn"));
				startActivity(res);
				// The page finishes only on success, which is why onKeyDown skips its own finish
				// for booking targets.
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 司机游预订流程。
	 * 
	 */
	class DriverBookingTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			Map<String, String> resultMap = null;
			// Same driver URL as DriverBookingSimpleTask and DriverBookingFinishTask, with the
			// same shared-map post.
			final String url = getString(R.string.url_booking_driver_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				// As in CityBookingTask, a RestClientException is swallowed and the method returns
				// null.
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				Intent res = new Intent(RegisterSuccessActivity.this, BookingSuccessListActivity.class);
				res.putExtra("sn", result.get("sn"));
				startActivity(res);
				// Here overridePendingTransition comes before finish, while
				// DriverBookingSimpleTask calls finish first.
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				finish();
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 司机游预订流程。
	 * 
	 */
	class DriverBookingSimpleTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			Map<String, String> resultMap = null;
			// Posts the same mapU to the same driver URL as DriverBookingTask.
			final String url = getString(R.string.url_booking_driver_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				Intent res = new Intent(RegisterSuccessActivity.this, BookingSuccessListActivity.class);
				res.putExtra("sn", result.get("sn"));
				startActivity(res);
				// finish precedes overridePendingTransition here, the order the other booking-list
				// tasks use.
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 司机游预订流程。
	 * 
	 */
	class DriverBookingFinishTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			Map<String, String> resultMap = null;
			// Same request as the other two driver tasks. It is reached when loginTarget is 13.
			final String url = getString(R.string.url_booking_driver_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				Intent res = new Intent(RegisterSuccessActivity.this, BookingSuccessListActivity.class);
				res.putExtra("sn", result.get("sn"));
				startActivity(res);
				// Like DriverBookingTask, the animation is set before finish.
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				finish();
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 按传入的地址提交预订。
	 * 
	 */
	class UrlBookingTask extends AsyncTask<String, Integer, Map<String, String>> {

		/**
		 * Unlike the other tasks, this one takes its URL as the execute argument instead of a
		 * fixed resource.
		 */
		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(String... strings) {
			Map<String, String> resultMap = null;
			// strings[0] must be present. openNextPage always passes exactly one URL, and
			// execute() without arguments would throw ArrayIndexOutOfBoundsException here.
			final String urlYuyue = Applications.buildUrl(strings[0], new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				Intent res = new Intent(RegisterSuccessActivity.this, BookingSuccessListActivity.class);
				// Success handling matches the fixed-URL tasks: the sn goes to the booking list
				// and this page closes.
				res.putExtra("sn", result.get("sn"));
				startActivity(res);
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 博物馆预订流程。
	 * 
	 */
	class MuseumBookingTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			Map<String, String> resultMap = null;
			// Same museum URL as MuseumPayBookingTask; only the success handling differs.
			final String url = getString(R.string.url_booking_museum_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				Intent res = new Intent(RegisterSuccessActivity.this, BookingSuccessListActivity.class);
				res.putExtra("sn", result.get("sn"));
				// The sn extra is passed here, unlike MuseumPayBookingTask, which opens the pay
				// page with no extras.
				startActivity(res);
				// bookingType is set to "museum" only after a museum booking succeeds, after
				// startActivity and before finish. This path uses the trans_right animations,
				// while the other success paths use trans_left.
				Applications.bookingType = "museum";
				finish();
				// Unlike the other success paths, this one uses the trans_right pair.
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 博物馆预订流程，成功后进入支付页面。
	 * 
	 */
	class MuseumPayBookingTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			Map<String, String> resultMap = null;
			// Reached for loginTarget 9, while the same URL is posted for target 29 by
			// MuseumBookingTask.
			final String url = getString(R.string.url_booking_museum_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				// MyPayActivity is opened with no extras; the reply's sn is not forwarded.
				Intent res = new Intent(RegisterSuccessActivity.this, MyPayActivity.class);
				startActivity(res);
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 餐馆预订流程。
	 * 
	 */
	class RestBookingTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			Map<String, String> resultMap = null;
			// Reached for loginTarget 7; the request is built exactly as in the other fixed-URL
			// tasks.
			final String url = getString(R.string.url_booking_rest_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				// On success the booking list receives the reply's sn.
				Intent res = new Intent(RegisterSuccessActivity.this, BookingSuccessListActivity.class);
				res.putExtra("sn", result.get("sn"));
				startActivity(res);
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 票务预订流程。
	 * 
	 */
	class TicketBookingTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			Map<String, String> resultMap = null;
			// Reached for loginTarget 8 and posts to the ticket URL.
			final String url = getString(R.string.url_booking_ticket_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				// Like MuseumPayBookingTask, success opens MyPayActivity without the sn rather
				// than the booking list.
				Intent res = new Intent(RegisterSuccessActivity.this, MyPayActivity.class);
				startActivity(res);
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}
	
	/**
	 * 购物预订流程。
	 * 
	 */
	class ShopBookingTask extends AsyncTask<Map<String, String>, Integer, Map<String, String>> {

		LoadingDialog dialog;
		
		@Override
		protected Map<String, String> doInBackground(Map<String, String>... params) {
			Map<String, String> resultMap = null;
			// Reached for loginTarget 6 and posts to the shop URL.
			final String url = getString(R.string.url_booking_shop_yuyue);
			final String urlYuyue = Applications.buildUrl(url, new String[0]);

			final RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Applications.mapU.put("uid", Applications.preferenceStore.get("uid"));
			try {
				resultMap = restTemplate.postForObject(urlYuyue, Applications.mapU, Map.class);
			} catch (RestClientException e) {
			}
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(RegisterSuccessActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			} else if (result.get("return_code").toString().equals("SUCCESS")) {
				Toast.makeText(RegisterSuccessActivity.this, result.get("return_msg"), Toast.LENGTH_LONG).show();
				Intent res = new Intent(RegisterSuccessActivity.this, BookingSuccessListActivity.class);
				res.putExtra("sn", result.get("sn"));
				startActivity(res);
				// finish follows startActivity, so Back from the booking list does not return to
				// this page.
				finish();
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				Toast.makeText(RegisterSuccessActivity.this, result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(RegisterSuccessActivity.this);
			dialog.show();
		}
	}

}
