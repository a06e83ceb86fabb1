/*
 * Shows one booking fetched from the server and lets the current user submit a bid on it, with an
 * optional amount they will pay. onCreate reads the booking id and a notification id from the
 * Intent. If a network is available, it starts two background requests: one fills the detail rows,
 * the other sets the title, whether the payment field shows and whether the send button shows. The
 * send button checks the amount and starts a third request, and the screen closes when that
 * request succeeds. The fields category, bookingId and money carry state between these steps, and
 * the send path reads the values the title request last set.
 */
package com.calnedor.services.activity.MyNews;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ViewBookingDataActivity extends Activity implements View.OnClickListener {
	private TextView titleView;// 标题
	private LinearLayout payLayout;// 支付费用布局,供用户抢单
	private Button sendButton;
	private EditText payEdit;// 接单者输入用户可为其支付的费用
	private LinearLayout dataLayout;
	private String bookingId;// 订单ID
	/**
	 * Stays 0 unless category is 1 and the entered text parses, so a bid without a payment posts
	 * "0.0".
	 */
	private float money = 0;// 用户为接单者支付的費用
	/**
	 * Starts at 0 until GetBookingTask sets it from "cat". Until then isPriceValid accepts an
	 * empty field and onClick leaves money unchanged.
	 */
	private int category; // 1 means the user pays the receiver
	/**
	 * Holds the "noti" extra, or 0 when it is absent. A positive value is the id of the
	 * notification to cancel, and it makes every exit path open MainActivity or LunchActivity.
	 */
	private int notiFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_booking_data);

		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.news_view_booking_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		bookingId = this.getIntent().getStringExtra("bbid"); // 获取订单ID
		notiFlag = this.getIntent().getIntExtra("noti", 0);

		// With no network, only the back arrow is bound and no request starts, so titleView,
		// payLayout, payEdit and sendButton stay null.
		if (!Applications.isNetworkAvailable(this)) {// 无网络连接
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			titleView = (TextView) findViewById(R.id.news_view_booking_title);
			payLayout = (LinearLayout) findViewById(R.id.news_view_booking_pay_layout);
			dataLayout = (LinearLayout) findViewById(R.id.news_view_booking_view);

			// Both tasks run at once and may finish in either order. Their onPostExecute callbacks
			// run on the UI thread only after onCreate returns, so payEdit and sendButton are
			// already bound when they run.
			new LoadDetailTask().execute();// 加载详细内容

			payEdit = (EditText) findViewById(R.id.news_view_booking_pay_edit);

			new GetBookingTask().execute();// 加载标题和是否需要支付数据

			sendButton = (Button) findViewById(R.id.news_view_booking_send_btn);
			sendButton.setOnClickListener(this);

			if (notiFlag > 0) {
				Applications.instance.cancelNotification(this, notiFlag);
			}
			// 清理通知消息
			if (Applications.preferenceStore.get("noti_count") != null) {
				Applications.preferenceStore.put("noti_count", null);
			}
		}

		ImageView imageView = (ImageView) this
				.findViewById(R.id.news_view_booking_back);
		imageView.setOnClickListener(this);
	}

	/**
	 * 动态添加布局
	 * 
	 * @param datas
	 *            动态添加的数据
	 */
	private void addDetailRows(List<Map> datas) {
		// An empty list adds no rows.
		if (datas.size() > 0) {
			int size = datas.size();

			/* 定义布局参数 */
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			// One params object is shared by every TextView. Width 0 with weight 1 splits each row
			// into two equal columns, with 5dp side margins and 15dp below.
			params.setMargins(ImageUtils.dipToPx(this, 5), 0,
					ImageUtils.dipToPx(this, 5), ImageUtils.dipToPx(this, 15));

			// Each map becomes one horizontal row, with "name" on the left in the secondary colour
			// and "value" on the right in black. Both are cast to String, so the server must send
			// them as strings.
			for (int i = 0; i < size; i++) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);// 标题和内容布局内部水平

				TextView nameView = new TextView(this);
				nameView.setLayoutParams(params);
				nameView.setTextSize(13);
				nameView.setTextColor(this.getResources().getColor(
						R.color.schedul_backgroun_3)); // 数据标题
				nameView.setText((String) datas.get(i).get("name"));

				TextView valueView = new TextView(this);
				valueView.setLayoutParams(params);
				valueView.setTextSize(13);
				valueView.setTextColor(this.getResources()
						.getColor(R.color.black)); // 数据内容
				valueView.setText((String) datas.get(i).get("value"));

				layout.addView(nameView);
				layout.addView(valueView);
				dataLayout.addView(layout);
			}
		}
	}

	// 检查支付费用是否已输入
	private boolean isPriceValid() {
		boolean valid = true;
		// Only category 1 needs an amount. For any other category this returns true without
		// reading the field.
		if (category == 1) {
			if (payEdit.getText().toString() == null
					|| payEdit.getText().toString().isEmpty()) {
				Toast.makeText(this,
						getString(R.string.my_news_view_booking_empty_price),
						Toast.LENGTH_LONG).show();
				valid = false;
			}
		}
		return valid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.news_view_booking_back:
			// When the screen was opened from a notification and Applications reports that
			// MainActivity is not running, MainActivity is started before this one finishes.
			if (notiFlag > 0) {
				if (!Applications.mainActivityRunning)
					startActivity(new Intent(this, MainActivity.class));
			}
			this.finish();
			overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
			break;
		case R.id.news_view_booking_send_btn: // 发送
			if (!Applications.isNetworkAvailable(this)) {// 无网络连接
				Toast.makeText(this, getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			} else {
				// isPriceValid only checks that the field is not empty. An entry such as "abc"
				// passes it, fails parseFloat below, shows the same empty-price toast and sends
				// nothing. An entry of "12.5" sets money to 12.5.
				if (isPriceValid()) {
					if (category == 1) {
						try {
							money = Float.parseFloat(payEdit.getText().toString());
						} catch (NumberFormatException e) {
							Toast.makeText(this,
									getString(R.string.my_news_view_booking_empty_price),
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					// When category is not 1, money keeps its current value, which is 0 unless an
					// earlier parse set it.
					new SendBookingTask().execute();
				}
			}

			break;
		default:
			break;
		}
	}

	// 加载订单详细内容
	class LoadDetailTask extends AsyncTask<String, Void, Map> {
		@Override
		protected Map doInBackground(String... params) {
			// Posts the common params plus uid and bbid.
			String url = Applications.buildUrl(getString(R.string.my_booking_detail_view_data));
			Map<String, Object> map = new HashMap<String, Object>();
			Applications.instance.addCommonParams(map);
			map.put("uid", Applications.preferenceStore.get("uid"));// 用户ID
			map.put("bbid", bookingId);// 订单ID

			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
		    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

			Map<String, Object> result = null;
			// Any RestClientException is swallowed and leaves result null, which onPostExecute
			// reports with the network toast.
			try {
				result = restTemplate.postForObject(url, map, Map.class);
			} catch (RestClientException e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(Map result) {
			if (result != null) {
				// On "SUCCESS" the rows are read from the "data" list nested inside the outer
				// "data" map. Any other code shows the server's err_code_desc.
				String code = result.get("return_code").toString();
				if (code.equals("SUCCESS")) {
					Map outData = (Map) result.get("data");
					List<Map> innerData = (List<Map>) outData.get("data");
					addDetailRows(innerData);// 动态添加布局
					String files = (String) result.get("files");
					if (files != null && files.equals("OK")) {
					}
				} else {
					Toast.makeText(ViewBookingDataActivity.this,
							(String) result.get("err_code_desc"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ViewBookingDataActivity.this,
						getString(R.string.confirm_network),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 获取订单标题和费用
	class GetBookingTask extends AsyncTask<String, Void, Map> {
		LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The dialog covers the screen while this request runs and is dismissed first in
			// onPostExecute, whatever the outcome.
			progressDialog = new LoadingDialog(ViewBookingDataActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(String... params) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_mynews_get_booking_data));
			Map<String, Object> map = new HashMap<String, Object>();
			Applications.instance.addCommonParams(map);
			map.put("uid", Applications.preferenceStore.get("uid"));// 用户ID
			map.put("bbid", bookingId);// 订单ID

			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
		    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

			Map<String, Object> result = null;
			try {
				result = restTemplate.postForObject(url, map, Map.class);
			} catch (RestClientException e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(Map result) {
			progressDialog.dismiss();
			// A null result only dismisses the dialog and shows no toast.
			if (result != null) {
				String code = result.get("return_code").toString();
				if (code.equals("SUCCESS")) {
					Map data = (Map) result.get("data");
					titleView.setText((String) data.get("title"));

					// "cat" is unboxed as an Integer. A value of 1 shows payLayout so the bid can
					// carry an amount, and any other value hides it.
					category = (Integer) data.get("cat");
					if (category == 1) {
						payLayout.setVisibility(View.VISIBLE);
					} else {
						payLayout.setVisibility(View.GONE);
					}

					// Replaces the Intent's id with the one the server returns. SendBookingTask
					// posts whichever id is current when it runs.
					bookingId = (String) data.get("bbid");
					
					// A "bidded" value above 0 hides the send button so this booking cannot be bid
					// on again, and 0 shows it.
					if ((Integer)data.get("bidded") > 0){//不允许再次抢单
						sendButton.setVisibility(View.GONE);
					}else{
						sendButton.setVisibility(View.VISIBLE);
					}
				} else {
					Toast.makeText(ViewBookingDataActivity.this,
							(String) result.get("err_code_desc"),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// 提交竞标信息
	class SendBookingTask extends AsyncTask<String, Void, Map> {
		LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(ViewBookingDataActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(String... params) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_mynews_send_booking_data));
			Map<String, Object> map = new HashMap<String, Object>();
			Applications.instance.addCommonParams(map);
			map.put("uid", Applications.preferenceStore.get("uid"));// 用户ID
			map.put("bbid", bookingId);// 订单ID
			// Sent as text, so 0 becomes "0.0" and 12.5 becomes "12.5".
			map.put("money", String.valueOf(money));// 用户为接单者支付的費用

			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
		    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

		    Map<String, Object> result = null; 
			try { 
				result = restTemplate.postForObject(url, map, Map.class);
			} catch (RestClientException e) {
			}

		    return result;
		}

		@Override
		protected void onPostExecute(Map result) {
			progressDialog.dismiss();
			if (result != null) {
				String code = result.get("return_code").toString();
				if (code.equals("SUCCESS")) {
					Toast.makeText(ViewBookingDataActivity.this,
							(String) result.get("return_msg"),
							Toast.LENGTH_LONG).show();
					// After a successful bid from a notification, LunchActivity is started with
					// noti set to 1 before this screen finishes.
					if (notiFlag > 0) {
						Intent intent = new Intent(ViewBookingDataActivity.this, LunchActivity.class);
						intent.putExtra("noti", 1);
						startActivity(intent);
					}
					ViewBookingDataActivity.this.finish();
					ViewBookingDataActivity.this.overridePendingTransition(R.anim.trans_right_in,
							R.anim.trans_right_out);
				} else {
					Toast.makeText(ViewBookingDataActivity.this,
							(String) result.get("err_code_desc"),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(ViewBookingDataActivity.this,
						getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter and Back both close the screen the same way the back arrow does, including the
		// MainActivity check for notification launches.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
			if (notiFlag > 0) {
				if (!Applications.mainActivityRunning)
					startActivity(new Intent(this, MainActivity.class));
			}
			this.finish();
			overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
		}
		return false;
	}
}
