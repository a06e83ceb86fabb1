/*
 * Collects a schedule group's overall plan and posts it to the server. onCreate reads the group's
 * identifiers from the launching intent. When a network is available, it wires the form controls
 * and starts two background loads whose results fill the three city pickers. Each click in onClick
 * opens a picker dialog whose callback sets both the shown text and a backing field: city fields
 * keep the chosen item's id, and time fields keep epoch milliseconds as strings. The send button
 * runs validateInput and then SubmitScheduleTask, which builds the request in fillScheduleParams
 * and, on success, closes this screen and MyScheduleCreateActivity.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelDateTimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 我的排班总体安排
 * */
public class MyScheduleGroupInfoActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	//团编号
	private String groupId;
	//单号
	private String sequenceNo;
	//游玩国家数量
	private TextView countryText;
	/**
	 * Despite the name, loadEuropCities fills this list from the same European city response as
	 * europItems, in the same order. It backs the second city picker, which sets arrivalCity; it
	 * stays null until that load succeeds.
	 */
	private List<LabelValue> countryItems;
	private String[] countryNames;
	//城市选择
	private TextView cityText1;
	/**
	 * Filled by loadCityList from the LoadCountriesTask response. cityNames[i] is the label of
	 * cityItems.get(i), so a picker index selects the matching item. It backs the first city
	 * picker, which sets originCity.
	 */
	private List<LabelValue> cityItems;
	private String[] cityNames;
	private TextView cityText2;
	private TextView cityText3;
	/**
	 * Filled in parallel with europNames by loadEuropCities and used by the third city picker,
	 * which sets transferCity.
	 */
	private List<LabelValue> europItems;
	private String[] europNames;
	//期望出团时间
	private TextView startTimeText;
	//欧陆入境点时间
	private TextView europInputTimeText;
	//欧陆离境时间
	private TextView europDepTimeText;
	//游玩天数
	private TextView dayText;
	//团类型
	private RadioGroup natureGroup;
	//人数
	private Integer personCount;
	/**
	 * Taken from the launching intent and only passed through to the submit request as "travel"
	 * and "jname".
	 */
	private String travel;
	private String groupName;
	//性质
	private Integer natureType;
	//游玩天数
	private Integer dayCount = 1;
	//国家数量
	private Integer countryCount = 1;
	/**
	 * Each of the three city fields holds the "aid" id of the picked item, not its displayed name.
	 * Each stays null until its picker is used, and validateInput then rejects the submission.
	 */
	private String originCity;
	private String arrivalCity;
	private String transferCity;
    //期望开始时间
	private String startTime;
	//欧陆入境点时间
	private String europInputTime;
	//欧陆离境时间
	private String europDepTime;

	/**
	 * Sets up the form; the order of steps matters. The intent extras are read before the network
	 * check, so they are present even offline. When offline, only the back button gets a listener,
	 * and the other controls stay unbound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_schedule_group_info);
		LinearLayout layout = (LinearLayout) findViewById(R.id.my_schedule_group_title_layout);
		Applications.instance.setupTitleLayout(layout);

		
		//初始化数据
		natureType = 1;
		dayCount = 1;
		countryCount = 1;
		
		groupId = getIntent().getStringExtra("jjid");
		// The person count defaults to 0 when the intent has no "number" extra.
		personCount = getIntent().getIntExtra("number", 0);
		travel = getIntent().getStringExtra("travel");
		sequenceNo = getIntent().getStringExtra("sn");
		groupName = getIntent().getStringExtra("jname");

		if (Applications.isNetworkAvailable(this)) {
			//绑定控件
			dayText = (TextView) findViewById(R.id.my_schedule_group_day_spin);
			dayText.setOnClickListener(this);
			countryText = (TextView) findViewById(R.id.my_schedule_group_country_spin);
			countryText.setOnClickListener(this);
			cityText1 = (TextView) findViewById(R.id.my_schedule_group_input_1);
			cityText1.setOnClickListener(this);
			cityText2 = (TextView) findViewById(R.id.my_schedule_group_input_2);
			cityText2.setOnClickListener(this);
			cityText3 = (TextView) findViewById(R.id.my_schedule_group_input_3);
			cityText3.setOnClickListener(this);
			startTimeText = (TextView) findViewById(R.id.my_schedule_group_start_time);
			startTimeText.setOnClickListener(this);
			europInputTimeText = (TextView) findViewById(R.id.my_schedule_group_europ_input_time);
			europInputTimeText.setOnClickListener(this);
			europDepTimeText = (TextView) findViewById(R.id.my_schedule_group_europ_dep_time);
			europDepTimeText.setOnClickListener(this);
			natureGroup = (RadioGroup) findViewById(R.id.my_schedule_group_nature_group);
			natureGroup.setOnCheckedChangeListener(this);
			
			//加载下拉列表的选项
			new LoadEuropCitiesTask().execute(new Integer[] {});
			new LoadCountriesTask().execute(new String[] {});

			//发送预定数据
			Button sendBtn = (Button) findViewById(R.id.my_schedule_group_send_btn);
			sendBtn.setOnClickListener(this);
		} else {
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		}

		//返回
		ImageView backBtn = (ImageView) findViewById(R.id.my_schedule_group_back);
		// The back button is bound outside the network check, so the screen can always be left.
		backBtn.setOnClickListener(this);
	}

	//加载欧陆城市列表
	class LoadEuropCitiesTask extends AsyncTask<Integer, Integer, Map> {

		/**
		 * Runs on the UI thread. "SUCCESS" fills the European and second-picker lists. Any other
		 * code shows the server's err_code_desc, and a null result shows the network message.
		 */
		protected void handleEuropCities(Map result) {
			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					List list = (List) result.get("data");
					loadEuropCities(list);
				} else {
					Toast.makeText(MyScheduleGroupInfoActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(MyScheduleGroupInfoActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Posts only the common parameters and returns the JSON body as a Map. The two added
		 * converters let RestTemplate write the request and read the JSON reply.
		 */
		protected Map requestEuropCities(Integer... arg0) {
			String url	= Applications.buildUrl(getString(R.string.url_myschedule_get_europ_city), new String[0]);
			Map<String, Object> postParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(postParams);
			
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map<String, Object> result = null;

			try {
				// Any RestClientException becomes a null result, which the handler reports with
				// a message.
				result = restTemplate.postForObject(url, postParams, Map.class);
			} catch (RestClientException e) {
				result = null;
			}

			return result;
		}

		@Override
		protected Map doInBackground(Integer... params) {
			return requestEuropCities(params);
		}

		@Override
		protected void onPostExecute(Map result) {
			handleEuropCities(result);
		}
		
	}

	//按国家加载城市列表
	class LoadCountriesTask extends AsyncTask<String, Integer, Map> {

		/**
		 * Unlike handleEuropCities, a null result here is ignored without a message. Only a
		 * response carrying "SUCCESS" fills cityNames and cityItems.
		 */
		protected void handleCountries(Map result) {
			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					List list = (List) result.get("data");
					loadCityList(list);
				} else {
					Toast.makeText(MyScheduleGroupInfoActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Calls prepareRequest before building the request, then posts the common parameters plus
		 * fixed "key" and "cid" values to the city-by-country URL.
		 */
		protected Map requestCountries(String... params) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_myschedule_get_city_country), new String[0]);
			Map<String, Object> postParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(postParams);
			postParams.put("key", "中国");
			postParams.put("cid", "--");

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map<String, Object> result = null;

			try {
				result = restTemplate.postForObject(url, postParams, Map.class);
			} catch (RestClientException e) {
				result = null;
			}

			return result;
		}

		@Override
		protected Map doInBackground(String... params) {
			return requestCountries(params);
		}

		@Override
		protected void onPostExecute(Map result) {
			handleCountries(result);
		}

	}

	/**
	 * Builds two parallel pairs of lists from one response. For each entry, "name" goes into both
	 * name arrays and a LabelValue of ("aid", "name") goes into both item lists. Array slot i and
	 * list position i always refer to the same entry. An empty list gives empty arrays, which
	 * keeps the pickers closed.
	 */
	private void loadEuropCities(List list) {
		europNames = new String[list.size()];
		europItems = new ArrayList<LabelValue>();
		countryNames = new String[list.size()];
		countryItems = new ArrayList<LabelValue>();

		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			europNames[i] = map.get("name").toString();
			countryNames[i] = map.get("name").toString();
			countryItems.add(new LabelValue( (String) map.get("aid"), (String) map.get("name"), ""));
			europItems.add(new LabelValue( (String) map.get("aid"), (String) map.get("name"), ""));
		}
	}

	/**
	 * Same mapping as loadEuropCities but only for the first city picker. For example, a reply
	 * with two entries gives a two-slot cityNames and a two-item cityItems in the same order.
	 */
	private void loadCityList(List list) {
		cityNames = new String[list.size()];
		cityItems = new ArrayList<LabelValue>();
		
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			cityNames[i] = map.get("name").toString();
			cityItems.add(new LabelValue( (String) map.get("aid"), (String) map.get("name"), ""));
		}
	}

	/**
	 * Maps the checked button to natureType (san gives 1, single gives 2, vip gives 3). It paints
	 * the checked button white and the other two black. This relies on the group's children being
	 * ordered san, single, vip at indices 0, 1 and 2.
	 */
	@Override
	public void onCheckedChanged(RadioGroup rg, int checkedId) {
		if (rg == natureGroup) {
			switch (checkedId) {
				case R.id.my_schedule_group_nature_single: 
					((RadioButton) natureGroup.getChildAt(1)).setTextColor(Color.WHITE);
					((RadioButton) natureGroup.getChildAt(0)).setTextColor(Color.BLACK);
					((RadioButton) natureGroup.getChildAt(2)).setTextColor(Color.BLACK);
					natureType = 2;
					break;
				case R.id.my_schedule_group_nature_vip: 
					((RadioButton) natureGroup.getChildAt(2)).setTextColor(Color.WHITE);
					((RadioButton) natureGroup.getChildAt(1)).setTextColor(Color.BLACK);
					((RadioButton) natureGroup.getChildAt(0)).setTextColor(Color.BLACK);
					natureType = 3;
					break;
				case R.id.my_schedule_group_nature_san: 
					((RadioButton) natureGroup.getChildAt(0)).setTextColor(Color.WHITE);
					((RadioButton) natureGroup.getChildAt(1)).setTextColor(Color.BLACK);
					((RadioButton) natureGroup.getChildAt(2)).setTextColor(Color.BLACK);
					natureType = 1;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches every clickable control. Each picker starts from the value already shown, so
	 * reopening a picker shows the last choice. The calendar starts at the current time and is
	 * replaced only when the shown text parses.
	 */
	@Override
	public void onClick(View view) {
		Calendar calendar = Calendar.getInstance();
		// Must match the format written by the time callbacks, so shown times parse back when a
		// picker reopens.
		final SimpleDateFormat dispFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

		switch (view.getId()) {
			case R.id.my_schedule_group_day_spin: //天数
				// Offers day counts "1" to "30": slot i holds i + 1, so slot 0 is "1" and slot 29
				// is "30". The picked string is parsed back into dayCount.
				String[] dayArray = new String[30];
				for (int i = 0; i < 30; i++) {
					dayArray[i] = String.valueOf(i + 1);
				}
				// When nothing has been picked yet, the dialog opens on dayArray[1], which is "2",
				// while dayCount keeps its initial 1 until an item is chosen.
				String currentDay = (dayText.getText().toString() != null && !dayText.getText().toString().isEmpty()) ?
					dayText.getText().toString() : dayArray[1];
				new ListPickerDialog(this, dayArray, currentDay, new ListPickerDialog.ListPickerListener() {
						@Override
						public void onCancel(Dialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onItemSelected(Dialog dialog, String value, int index) {
							dialog.dismiss();
							dayText.setText(value);
							dayCount = Integer.parseInt(value);
						}
					}, getString(R.string.select_dlg_number)).show();
				break;
			case R.id.my_schedule_group_country_spin: //国家数量
				// Same scheme as the day picker with 20 options, "1" to "20". The empty-field
				// default is countryNumbers[1], which is "2".
				String[] countryNumbers = new String[20];
				for (int i = 0; i < 20; i++) {
					countryNumbers[i] = String.valueOf(i + 1);
				}
				String currentCountry = (countryText.getText().toString() != null && !countryText.getText().toString().isEmpty()) ?
					countryText.getText().toString() : countryNumbers[1];
				new ListPickerDialog(this, countryNumbers, currentCountry, new ListPickerDialog.ListPickerListener() {
						@Override
						public void onCancel(Dialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onItemSelected(Dialog dialog, String value, int index) {
							dialog.dismiss();
							countryText.setText(value);
							countryCount = Integer.parseInt(value);
						}
					}, getString(R.string.select_dlg_number)).show();
				break;
			case R.id.my_schedule_group_input_1: //城市
				// The guard keeps the dialog closed until loadCityList has produced at least one
				// name. An empty field opens on the first name.
				if (cityNames != null && cityNames.length > 0) {
					String currentCity = (cityText1.getText().toString() != null && !cityText1.getText().toString().isEmpty()) ?
						cityText1.getText().toString() : cityNames[0];
					new ListPickerDialog(this, cityNames, currentCity, new ListPickerDialog.ListPickerListener() {
							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String value, int index) {
								dialog.dismiss();
								cityText1.setText(value);
								// The item's id is stored rather than the picked text. The
								// index is valid because cityNames and cityItems share one order.
								originCity = cityItems.get(index).getId();
							}
						}, getString(R.string.select_dlg_city)).show();
				}
				break;
			case R.id.my_schedule_group_input_2: //城市
				if (countryNames != null && countryNames.length > 0) {
					String currentCity = (cityText2.getText().toString() != null && !cityText2.getText().toString().isEmpty()) ?
						cityText2.getText().toString() : countryNames[0];
					new ListPickerDialog(this, countryNames, currentCity, new ListPickerDialog.ListPickerListener() {
							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String value, int index) {
								dialog.dismiss();
								cityText2.setText(value);
								// countryItems is parallel to countryNames, so the picked index
								// maps to the matching id.
								arrivalCity = countryItems.get(index).getId();
							}
						}, getString(R.string.select_dlg_city)).show();
				}
				break;
			case R.id.my_schedule_group_input_3: //城市
				if (europNames != null && europNames.length > 0) {
					String currentCity = (cityText3.getText().toString() != null && !cityText3.getText().toString().isEmpty()) ?
						cityText3.getText().toString() : europNames[0];
					new ListPickerDialog(this, europNames, currentCity, new ListPickerDialog.ListPickerListener() {
							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String value, int index) {
								dialog.dismiss();
								cityText3.setText(value);
								transferCity = europItems.get(index).getId();
							}
						}, getString(R.string.select_dlg_city)).show();
				}
				break;
			case R.id.my_schedule_group_start_time: //期望开始时间
				// A shown time that fails to parse is ignored, and the picker opens at the current
				// time.
				if (startTimeText.getText().toString() != null && !startTimeText.getText().toString().isEmpty()) {
					try {
						calendar.setTime(dispFormat.parse(startTimeText.getText().toString()));
					} catch (ParseException e) {
					}
				}
				new WheelDateTimePickerDialog(this, calendar, new WheelDateTimePickerDialog.OnDateTimePickedListener() {
						@Override
						public void onCancel(Dialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onConfirm(Dialog dialog, Calendar cal) {
							dialog.dismiss();
							// Only a time after now is accepted. It is shown formatted and stored
							// as epoch milliseconds; an earlier pick leaves both the text and
							// startTime unchanged.
							if (Applications.instance.isAfterNow(cal)) {
								startTimeText.setText(dispFormat.format(cal.getTime()));
								startTime = String.valueOf(cal.getTimeInMillis());
							} else {
								Toast.makeText(MyScheduleGroupInfoActivity.this, getString(R.string.select_time_then_curr_time), Toast.LENGTH_LONG).show();
							}
						}
					}, getString(R.string.select_dlg_time)).show();
				break;
			case R.id.my_schedule_group_europ_input_time: //欧陆入境点时间
				if (europInputTimeText.getText().toString() != null && !europInputTimeText.getText().toString().isEmpty()) {
					try {
						calendar.setTime(dispFormat.parse(europInputTimeText.getText().toString()));
					} catch (ParseException e) {
					}
				}
				new WheelDateTimePickerDialog(this, calendar, new WheelDateTimePickerDialog.OnDateTimePickedListener() {
						@Override
						public void onCancel(Dialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onConfirm(Dialog dialog, Calendar cal) {
							dialog.dismiss();
							if (Applications.instance.isAfterNow(cal)) {
								europInputTimeText.setText(dispFormat.format(cal.getTime()));
								europInputTime = String.valueOf(cal.getTimeInMillis());
								
							} else {
								Toast.makeText(MyScheduleGroupInfoActivity.this, getString(R.string.select_time_then_curr_time), Toast.LENGTH_LONG).show();
							}
						}
					}, getString(R.string.select_dlg_time)).show();
				break;
			case R.id.my_schedule_group_europ_dep_time: //欧陆离境时间
				if (europDepTimeText.getText().toString() != null && !europDepTimeText.getText().toString().isEmpty()) {
					try {
						calendar.setTime(dispFormat.parse(europDepTimeText.getText().toString()));
					} catch (ParseException e) {
					}
				} else {
					// With no departure shown yet, the picker opens at the entry time. If no entry
					// time exists, the toast is shown and the break skips the dialog, so a
					// departure can only be picked after an entry time.
					if (europInputTime != null) {
						// europInputTime holds epoch milliseconds
						calendar.setTimeInMillis(Long.parseLong(europInputTime));
					} else {
						Toast.makeText(this, getString(R.string.booking_total_intro_empty_date_3), Toast.LENGTH_LONG).show();
						break;
					}
				}
				new WheelDateTimePickerDialog(this, calendar, new WheelDateTimePickerDialog.OnDateTimePickedListener() {
						@Override
						public void onCancel(Dialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onConfirm(Dialog dialog, Calendar cal) {
							dialog.dismiss();
							// europInputTime is non-null here: the dialog opens only when an entry
							// time exists or a departure was already accepted against one. The
							// departure must be strictly later than the entry; equal times are
							// rejected.
							if (Long.parseLong(europInputTime) < cal.getTimeInMillis()) {
								europDepTimeText.setText(dispFormat.format(cal.getTime()));
								europDepTime = String.valueOf(cal.getTimeInMillis());
								
							} else {
								Toast.makeText(MyScheduleGroupInfoActivity.this, getString(R.string.booking_total_intro_empty_date_21), Toast.LENGTH_LONG).show();
								// On rejection, the shown departure text is cleared.
								europDepTimeText.setText("");
							}
						}
					}, getString(R.string.select_dlg_time)).show();
				break;
			// Checks the network first and then validates. The request starts only when every
			// field passes, and nothing is sent otherwise.
			case R.id.my_schedule_group_send_btn: //发送预约
				if (Applications.isNetworkAvailable(this)) {
					if (validateInput()) {
						new SubmitScheduleTask().execute();
					}
				} else {
					Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.my_schedule_group_back: //退出
				// Closes the screen with the slide-right transition also used after a successful
				// submit.
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				break;
		}
	}

	//发送排班计划信息
	class SubmitScheduleTask extends AsyncTask<String, Integer, Map> {
		/**
		 * Created in onPreExecute, which runs on the UI thread before doInBackground, so it is set
		 * by the time handleRegisterResult dismisses it.
		 */
		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(String... args) {
			return postRegister(args);
		}

		@Override
		protected void onPostExecute(Map result) {
			handleRegisterResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyScheduleGroupInfoActivity.this);
			progressDialog.show();
		}

		/**
		 * Runs on the worker thread. It combines the common parameters with the form fields from
		 * fillScheduleParams and returns null on any RestClientException.
		 */
		protected Map postRegister(String... arg) {
			String url	= Applications.buildUrl(getString(R.string.url_myschedule_register_data), new String[0]);
			Map<String, Object> postParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(postParams);
			fillScheduleParams(postParams);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map<String, Object> result = null;

			try {
				result = restTemplate.postForObject(url, postParams, Map.class);
			} catch (RestClientException e) {
				result = null;
			}

			return result;
		}

		protected void handleRegisterResult(Map result) {
			// The loading dialog is dismissed before the result is checked, so it also closes when
			// the request failed. A null result shows a network message.
			progressDialog.dismiss();
			if (result != null) {
				// On "SUCCESS", shows the server's return_msg, finishes the activity held in
				// MyScheduleCreateActivity.currentInstance, and then finishes this one. On other
				// codes, it shows err_code_desc briefly, and the form stays open for another try.
				if (result.get("return_code").toString().equals("SUCCESS")) {
					Toast.makeText(MyScheduleGroupInfoActivity.this, (String) result.get("return_msg"), Toast.LENGTH_LONG).show();
					((MyScheduleCreateActivity) MyScheduleCreateActivity.currentInstance).finish();
					finish();
					overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				} else {
					Toast.makeText(MyScheduleGroupInfoActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MyScheduleGroupInfoActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Checks the fields in a fixed order and shows the message for the first one that fails, so
	 * only one toast appears per tap. For example, with every city set but no start time, only the
	 * start-time message shows. It returns true only when all checks pass.
	 */
	private boolean validateInput() {
		boolean result = false;
		if (dayCount == 0) {
			Toast.makeText(this, getString(R.string.myschedule_create_empty_dayn), Toast.LENGTH_LONG).show();
		} else if (countryCount == 0) {
			Toast.makeText(this, getString(R.string.myschedule_create_empty_arean), Toast.LENGTH_LONG).show();
		} else if (originCity == null || originCity.isEmpty()) {
			Toast.makeText(this, getString(R.string.myschedule_create_empty_oa), Toast.LENGTH_LONG).show();
		} else if (arrivalCity == null || arrivalCity.isEmpty()) {
			Toast.makeText(this, getString(R.string.myschedule_create_empty_ia), Toast.LENGTH_LONG).show();
		} else if (transferCity == null || transferCity.isEmpty()) {
			Toast.makeText(this, getString(R.string.myschedule_create_empty_oa1), Toast.LENGTH_LONG).show();
		} else if (startTime == null || startTime.isEmpty()) {
			Toast.makeText(this, getString(R.string.myschedule_create_empty_gdate), Toast.LENGTH_LONG).show();
		} else if (europInputTime == null || europInputTime.isEmpty()) {
			Toast.makeText(this, getString(R.string.myschedule_create_empty_idate), Toast.LENGTH_LONG).show();
		} else if (europDepTime == null || europDepTime.isEmpty()) {
			Toast.makeText(this, getString(R.string.myschedule_create_empty_odate), Toast.LENGTH_LONG).show();
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Maps the form state to the request keys. The three city keys carry item ids, and gdate,
	 * idate and odate carry epoch-millisecond strings set by the time pickers. uid comes from the
	 * preference store rather than the intent.
	 */
	private void fillScheduleParams(Map param) {
		param.put("uid", Applications.preferenceStore.get("uid"));
		param.put("jjid", groupId);
		param.put("jname", groupName);
		param.put("travel", travel);
		param.put("sn", sequenceNo);
		param.put("cn", personCount);
		param.put("dayn", dayCount);
		param.put("arean", countryCount);
		param.put("oa", originCity);
		param.put("ia", arrivalCity);
		param.put("oa1", transferCity);
		param.put("gdate", startTime);
		param.put("odate", europDepTime);
		param.put("idate", europInputTime);
		// vp carries natureType: 1 for san, 2 for single, 3 for vip, as set in onCheckedChanged.
		param.put("vp", natureType);
	}
}
