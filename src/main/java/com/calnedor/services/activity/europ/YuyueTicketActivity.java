/*
 * Books a ticket described by the EuropMainListModel passed in the launching intent: the user
 * picks a start and end date-time, adult and child counts and an optional note, and sees each
 * price line and the total in the ticket currency plus a converted amount. onCreate binds the
 * views only when the network is available. onResume starts ExchangeRateTask every time the
 * activity comes to the front, and each count change reruns updatePriceViews with the latest rate.
 * The pay button runs validateInput, then either posts the booking through BookingTask and moves
 * to MyPayActivity, or, with no stored user model, stores the built parameters in Applications and
 * opens RegisterActivity. The fields written by the picker callbacks are the state that
 * validation, pricing and the request all read.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.pay.MyPayActivity;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.utils.dialog.WheelDateTimePickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.ScheduleCategoryWebDialog;
import com.calnedor.services.utils.dialog.ListPickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 预定门票
 */
public class YuyueTicketActivity extends Activity implements OnClickListener{
    /**
     * Read once in onCreate from the intent extra "model" and dereferenced without a null check,
     * so that extra must be present; it supplies the id, prices and journey id used by the rest of
     * the class.
     */
    private EuropMainListModel ticketModel;    //门票数据模型

	private TextView startDateView;
	private TextView endDateView;
	
	/**
	 * Calendar from the last confirmed start pick; the end picker validates against it, and it
	 * stays null until a start is confirmed.
	 */
	private Calendar startCalendar;
	
	/**
	 * Both hold epoch milliseconds as decimal strings taken from getTimeInMillis and are sent as
	 * dt1 and dt2; null means not picked yet.
	 */
	private String startTime;
	private String endTime;
	
	private TextView adultNumberView;
	private TextView childNumberView;
	/**
	 * Counts start at 0 and change only through the number pickers, so prices show 0.00 and
	 * validation fails until both have been picked.
	 */
	private int adultCount = 0;
	private int childCount = 0;
	
	private TextView adultPayView;
	private TextView adultBookingPayView;
	private TextView childPayView;
	private TextView childBookingPayView;
	private TextView totalPayView;
	private EditText descriptionInput;
	
	/**
	 * Converted units per one unit of ticket price, as returned for price "1"; it stays 0 until
	 * ExchangeRateTask succeeds, so converted amounts read 0.00 before then.
	 */
	private float exchangeRate;	//当前汇率
	private TextView payRateView; //查看当前汇率
	
	/**
	 * 检查输入的内容
	 * @return 检查结果
	 */
	
	private boolean validateInput(){
		// Checks run in order and only the first failure is toasted: start time, end time, adult
		// count, child count. Both counts must be non-zero, and the two count checks show the same
		// message.
		boolean result = false;
		if(startTime == null || startTime.isEmpty()){
			Toast.makeText(this, getString(R.string.booking_ticket_empty_start_time), Toast.LENGTH_SHORT).show();
		}else if(endTime == null || endTime.isEmpty()){
			Toast.makeText(this, getString(R.string.booking_ticket_empty_end_time), Toast.LENGTH_SHORT).show();
		}else if(adultCount == 0){
			Toast.makeText(this, getString(R.string.booking_rest_empty_people), Toast.LENGTH_SHORT).show();
		}else if(this.childCount == 0){
			Toast.makeText(this, getString(R.string.booking_rest_empty_people), Toast.LENGTH_SHORT).show();
		}else{
			result = true;
		}
		return result;
	}
	
	/**
	 * 获取查询参数
	 * @return 查询提交到服务器的数据
	 */
	private Map buildBookingParams(){
		// Common parameters go in first, so any same-named key put below replaces them; the raw
		// map mixes String values with Integer counts.
		Map params = new HashMap();
		Applications.instance.addCommonParams(params);
		
		params.put("uid", Applications.preferenceStore.get("uid"));	//用户ID
		params.put("sid", String.valueOf(ticketModel.getId()));			//门票ID
		params.put("dt1", startTime);								//开始时间戳
		params.put("dt2", endTime);									//结束时间戳
		params.put("total", adultCount);							//成人人数
		params.put("total1", childCount);								//儿童人数
		params.put("desc", descriptionInput.getText().toString());	//特殊需求
		// jid is sent only when the ticket has a non-empty journey id.
		if(ticketModel.getJourneyId() != null && !ticketModel.getJourneyId().isEmpty()){
			params.put("jid", ticketModel.getJourneyId());						//行程ID
		}
		return params;
	}
	
	/**
	 * 更新价格显示
	 */
	private void updatePriceViews(){
		// Each line is unit price times count: with an adult ticket price of 10.00, a service
		// price of 2.00, 3 adults and a rate of 7.5, adultPriceN is 30.00 and adultBookingPrice is
		// 6.00, shown beside 225.00 and 45.00.
		float adultPriceN = ticketModel.getAdultTicketPrice() * adultCount;	//成人现付价格
		float adultBookingPrice = ticketModel.getAdultServicePrice() * adultCount;	//成人预订价格
		float childPriceN = ticketModel.getChildTicketPrice() * childCount;
		float childBookingPrice = ticketModel.getChildServicePrice() * childCount;
		 
		adultPayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", adultPriceN), String.format("%.2f", adultPriceN * exchangeRate)));
		adultBookingPayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", adultBookingPrice), String.format("%.2f", adultBookingPrice * exchangeRate)));
		childPayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", childPriceN), String.format("%.2f", childPriceN * exchangeRate)));
		childBookingPayView.setText(getString(R.string.euro_rmb_pay, String.format("%.2f", childBookingPrice), String.format("%.2f", childBookingPrice * exchangeRate)));
		// The total sums all four lines and converts once; continuing the example with no children
		// it shows 36.00 and 270.00. Every amount uses two decimals in the default locale.
		totalPayView.setText(getString(R.string.europ_booking_total_pay, String.format("%.2f", adultPriceN + adultBookingPrice + childPriceN + childBookingPrice), 
				String.format("%.2f", (adultPriceN + adultBookingPrice + childPriceN + childBookingPrice) * exchangeRate)));
	}
	
	
	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		// One format both reads the current label back and writes a picked value, so a picker
		// reopens at the time already shown.
		final SimpleDateFormat dateTimeFormate = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		int index;
		// The number pickers list "0" through "50", so at most 50 people of each kind can be
		// chosen.
		final String[] items = new String[51];
		String item;
		switch(v.getId()){
		case R.id.booking_ticket_back:
			finish();
			// Slide-right animations mark going back. The forward moves slide left.
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.booking_ticket_start_date:		//显示起始日
			// Label text that fails to parse is ignored, and the picker then opens at the current
			// time.
			if(startDateView.getText().toString() != null && !startDateView.getText().toString().isEmpty()){
				try{
					Date d = dateTimeFormate.parse(startDateView.getText().toString());
					calendar.setTime(d);
				}catch(ParseException e){}
			}
			
			new WheelDateTimePickerDialog(this, calendar, new WheelDateTimePickerDialog.OnDateTimePickedListener() {

				@Override
				public void onConfirm(Dialog wheelDateTimePickerDialog,
						Calendar calendar) {
					wheelDateTimePickerDialog.dismiss();
					
					// A start that is not after now is refused with a toast and the previous start
					// is kept.
					if(!Applications.instance.isAfterNow(calendar)){
						Toast.makeText(YuyueTicketActivity.this, getString(R.string.select_time_then_curr_time), Toast.LENGTH_LONG).show();;
					}else{
						startDateView.setText(dateTimeFormate.format(calendar.getTime()));
						startTime = String.valueOf(calendar.getTimeInMillis());
						// Keeping the picked Calendar lets the end check compare against the exact
						// start; the end is then cleared so an earlier end cannot outlive a new
						// start.
						startCalendar = calendar;
						
						//重置结束时间
						endTime = null;
						endDateView.setText("");
					}
				}
				
				@Override
				public void onCancel(Dialog wheelDateTimePickerDialog) {
					wheelDateTimePickerDialog.dismiss();
				}
			}, getString(R.string.select_dlg_time)).show();
			
			break;
		case R.id.booking_ticket_end_date:		//显示结束日
			// The end-time check compares against startCalendar, which is only set once a
			// start time is confirmed, so the end picker stays closed until then.
			if(startTime == null || startTime.isEmpty()){
				Toast.makeText(this, getString(R.string.booking_ticket_empty_start_time), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(endDateView.getText().toString() != null && !endDateView.getText().toString().isEmpty()){
				try{
					Date d = dateTimeFormate.parse(endDateView.getText().toString());
					calendar.setTime(d);
				}catch(ParseException e){}
			}
			
			new WheelDateTimePickerDialog(this, calendar, new WheelDateTimePickerDialog.OnDateTimePickedListener() {

				@Override
				public void onConfirm(Dialog wheelDateTimePickerDialog,
						Calendar calendar) {
					wheelDateTimePickerDialog.dismiss();
					
					// isValidEndTime gets the stored start, the picked end and true; on failure
					// the same toast as for a past start appears and the previous end stays.
					if(!Applications.instance.isValidEndTime(startCalendar, calendar, true)){
						Toast.makeText(YuyueTicketActivity.this, getString(R.string.select_time_then_curr_time), Toast.LENGTH_LONG).show();
					}else{
						endDateView.setText(dateTimeFormate.format(calendar.getTime()));
						endTime = String.valueOf(calendar.getTimeInMillis());
					}
				}
				
				@Override
				public void onCancel(Dialog wheelDateTimePickerDialog) {
					wheelDateTimePickerDialog.dismiss();
				}
			}, getString(R.string.select_dlg_time)).show();
			
			break;
		case R.id.booking_ticket_adult_number:	//成人人数
			for(index = 0 ; index < 51 ; index++)
				items[index] = String.valueOf(index);
			// With an empty label the picker preselects "2", but adultCount keeps its value until
			// an item is confirmed.
			if(adultNumberView.getText().toString() == null || adultNumberView.getText().toString().isEmpty())
				item = items[2];	//默认2人
			else
				item = adultNumberView.getText().toString();
			
			new ListPickerDialog(this, items, item, new ListPickerDialog.ListPickerListener() {

				@Override
				public void onItemSelected(Dialog listPickerDialog, String result, int position) {
					listPickerDialog.dismiss();
					adultNumberView.setText(result);
					adultCount = Integer.parseInt(result);
					
					// Prices are redrawn as soon as the count changes, so every line and the total
					// follow the picked value.
					updatePriceViews();
				}
				
				@Override
				public void onCancel(Dialog listPickerDialog) {
					listPickerDialog.dismiss();
				}
			}, getString(R.string.select_dlg_people)).show();
			break;
		case R.id.booking_ticket_child_number:	//儿童人数
			for(index = 0 ; index < 51 ; index++)
				items[index] = String.valueOf(index);
			// Same default of "2" as for adults; childCount changes only when an item is
			// confirmed.
			if(childNumberView.getText().toString() == null || childNumberView.getText().toString().isEmpty())
				item = items[2];	//默认2人
			else
				item = childNumberView.getText().toString();
			
			new ListPickerDialog(this, items, item, new ListPickerDialog.ListPickerListener() {

				@Override
				public void onItemSelected(Dialog listPickerDialog, String result, int position) {
					listPickerDialog.dismiss();
					childNumberView.setText(result);
					childCount = Integer.parseInt(result);
					
					updatePriceViews();
				}
				
				@Override
				public void onCancel(Dialog listPickerDialog) {
					listPickerDialog.dismiss();
				}
			}, getString(R.string.select_dlg_people)).show();
			break;
		case R.id.booking_ticket_pay_rate:
			// Opens a web dialog on the exchange-data URL; it is separate from the rate that
			// ExchangeRateTask loads into exchangeRate.
			String url = Applications.buildUrl(getString(R.string.url_myschedule_get_cat_exchange_data), new String[]{});
			
			new ScheduleCategoryWebDialog(this, R.mipmap.schedule_img2, getString(R.string.my_schedule_item2), url).show();
			break;
		case R.id.booking_ticket_start_pay:
			// The network is checked before login, so an offline user sees the network toast even
			// when not registered.
			if(validateInput()){
				//先检查网络，再检查用户是否已登录
				if(!Applications.isNetworkAvailable(this)){
					Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				}else{
					if(Applications.preferenceStore.get("usermodel") != null){
						//开始预定
						new BookingTask().execute();
					}else{
						//先注册再继续当前操作
						Applications.loginTarget = 8;
						// The parameters are built now, while the views still hold the input, and
						// stored in Applications.mapU with loginTarget set to 8 before this
						// activity finishes.
						Applications.mapU = buildBookingParams();
						
						startActivity(new Intent(this, RegisterActivity.class));
						finish();
						overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
					}
				}
			}
			
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_yuyue_ticket);
		
		Intent intent = getIntent();
		ticketModel = (EuropMainListModel)intent.getSerializableExtra("model");
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.booking_ticket_title_layout);
		Applications.instance.setupTitleLayout(layout);
		
		// When offline, only the title and the back button are wired and the other view fields
		// stay null, which is why ExchangeRateTask checks adultPayView before redrawing prices.
		if(!Applications.isNetworkAvailable(this)){
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		}else{
			startDateView = (TextView) findViewById(R.id.booking_ticket_start_date);
			startDateView.setOnClickListener(this);
			endDateView = (TextView) findViewById(R.id.booking_ticket_end_date);
			endDateView.setOnClickListener(this);
			
			final SimpleDateFormat dateTimeFormate = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			if(ticketModel.getJourneyDate() != null && !ticketModel.getJourneyDate().isEmpty()){
				Date d = new Date(Long.parseLong(ticketModel.getJourneyDate()));
			}
			
			//成人人数
			adultNumberView = (TextView) findViewById(R.id.booking_ticket_adult_number);
			adultNumberView.setOnClickListener(this);
			
			//儿童人数
			childNumberView = (TextView) findViewById(R.id.booking_ticket_child_number);
			childNumberView.setOnClickListener(this);
			
			descriptionInput = (EditText) findViewById(R.id.booking_ticket_prop);
			
			TextView priceText;

			priceText = (TextView) findViewById(R.id.booking_ticket_adult_price);
			// Shows the unit ticket price and the unit service price for each kind of person, both
			// to two decimals.
			priceText.setText(getString(R.string.booking_euro_rmb_pay, String.format("%.2f", ticketModel.getAdultTicketPrice()), String.format("%.2f", ticketModel.getAdultServicePrice())));
			
			priceText = (TextView) findViewById(R.id.booking_ticket_child_price);
			priceText.setText(getString(R.string.booking_euro_rmb_pay, String.format("%.2f", ticketModel.getChildTicketPrice()), String.format("%.2f", ticketModel.getChildServicePrice())));
			
			adultPayView = (TextView) findViewById(R.id.booking_ticket_adult_pay);
			adultBookingPayView = (TextView) findViewById(R.id.booking_ticket_adult_booking_pay);
			childPayView = (TextView) findViewById(R.id.booking_ticket_child_pay);
			childBookingPayView = (TextView) findViewById(R.id.booking_ticket_child_booking_pay);
			totalPayView = (TextView) findViewById(R.id.booking_ticket_total_pay);
			payRateView = (TextView) findViewById(R.id.booking_ticket_pay_rate);
			payRateView.setOnClickListener(this);
			
			// Underlines the whole label so it reads as a link to the rate dialog.
			SpannableString spanText = new SpannableString(getText(R.string.booking_pay_rate));
			spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
			payRateView.setText(spanText);
			payRateView.setOnClickListener(this);
			
			Button startPayButton = (Button)findViewById(R.id.booking_ticket_start_pay);
			startPayButton.setOnClickListener(this);
		}
		
		ImageView backButton = (ImageView) findViewById(R.id.booking_ticket_back);
		backButton.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Hides the soft keyboard when the activity leaves the front, but only if some view holds
		// focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		if(focusView != null){
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}
	
	/**
	 * 进入前台时获取汇率
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new task runs on every resume, so the rate is refreshed after returning from another
		// screen.
		new ExchangeRateTask().execute();
	}
	
	//获取汇率
	class ExchangeRateTask extends AsyncTask<String, Integer, Map>{

		@Override
		protected Map doInBackground(String... params) {
			Map result = null;
			Applications.instance.prepareRequest();
			
			String url = Applications.buildUrl(getString(R.string.url_get_exchange), new String[]{});
			
			Map data = new HashMap();
			Applications.instance.addCommonParams(data);
			// Asks for the value of one unit, so the returned price is used directly as the rate.
			data.put("price", "1");		//获取1欧对应的汇率
			
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			
			RestTemplate template = new RestTemplate(requestFactory);
			// add appends to the template's default converters, so these are tried after the
			// defaults.
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			
			try{
				// A RestClientException leaves result null; other runtime errors are not caught
				// here.
				result = template.postForObject(url, data, Map.class);
			}catch(RestClientException e){
				
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Map result) {
			// A null result changes nothing, so the previous rate, 0 at first, stays in effect.
			if(result == null){
				
			}else if(result.get("return_code").toString().equals("SUCCESS")){
				if(result.get("price") != null && ! result.get("price").toString().isEmpty()){
					String str = result.get("price").toString();
					
					exchangeRate = Float.parseFloat(str);
					
					// Prices are redrawn only if onCreate bound the views, which needs the network
					// to have been available then.
					if(adultPayView != null){
						updatePriceViews();
					}
				}else{
					// A missing or empty price resets the rate to 0, so converted amounts show
					// 0.00.
					exchangeRate = 0.00f;
				}
			}else{
				// Any other return_code shows the server's err_code_desc.
				Toast.makeText(YuyueTicketActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	//预定门票
	class BookingTask extends AsyncTask<Map, Integer, Map>{
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI
		 * thread.
		 */
		LoadingDialog progressDialog;
		
		@Override
		protected Map doInBackground(Map... params) {
			// The varargs are not used; the request body is built here from the current fields,
			// including the note text.
			Map result = null;
			
			String url = Applications.buildUrl(getString(R.string.url_booking_ticket_yuyue), new String[]{});
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			
			try{
				result = template.postForObject(url, buildBookingParams(), Map.class);
			}catch(RestClientException e){
				
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Map result) {
			progressDialog.dismiss();
			
			// Null means the request threw a RestClientException, and this is reported as a
			// network problem.
			if(result == null){		//Processing error
				Toast.makeText(YuyueTicketActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				
			}else{
				if(result.get("return_code").toString().equals("SUCCESS")){
					String msg = (String)result.get("return_msg");
					Toast.makeText(YuyueTicketActivity.this, msg, Toast.LENGTH_LONG).show();
					
					Intent intent = new Intent(YuyueTicketActivity.this, MyPayActivity.class);
					// bid carries the ticket model's id, not an id taken from the response.
					intent.putExtra("bid", String.valueOf(ticketModel.getId()));
					
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}else{
					Toast.makeText(YuyueTicketActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The loading dialog is shown before the request starts and stays up until
			// onPostExecute.
			progressDialog = new LoadingDialog(YuyueTicketActivity.this);
			progressDialog.show();
		}
	}
}
