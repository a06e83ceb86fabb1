/*
 * Runs a cascading booking form in which the user narrows a service through up to four list
 * pickers for one city and then continues to payment with the chosen product and price. On start
 * it requests the top tier of items, and each pick requests the next tier, using the picked id as
 * the parent. The city name fixes how many tiers there are: two for Paris, three for Venice and
 * Rome, four for Florence. The last tier's pick becomes the product id and price. The shared field
 * level tells handleItems which tier a reply fills, and latestTask makes sure only the newest
 * reply is applied.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.utils.dialog.ListPickerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class Yuyue_DaiTwoActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Runs from 0 to 4. Set to the tier that the next reply belongs to, so it must be updated
	 * before a request is started.
	 */
	private int level = 0; // 加载等级,默认加载一级目录
	private String cityId; // 选中的城市id
	private String cityName; // 选中的城市名称
	/**
	 * Carried through unchanged from the incoming intent to the next screen.
	 */
	private String bookingDate;
	private String selectedGroupId; // 选中等级一的id
	private String[] level0Names; // 等级0的名称
	private String[] level1Names; // 等级1的名称
	private String[] level2Names; // 等级2的名称
	private String[] level3Names; // 等级3的名称
	private List<LabelValue> level0Items; // 等级0的数据集合
	private List<LabelValue> level1Items; // 等级1的数据集合
	private List<LabelValue> level2Items; // 等级2的数据集合
	private List<LabelValue> level3Items; // 等级3的数据集合
	/**
	 * Filled from the desc of the level-0 rows. Each row overwrites it, so the last row's text is
	 * kept.
	 */
	private String noteText; // 购买须知
	private String selectedLevel1Id; // 选中等级二的id
	private String selectedLevel2Id; // 选中等级三的id
	private String selectedLevel3Id; // 选中等级四的id
	/**
	 * Product id sent on. It equals the id picked on the city's last tier and stays null until
	 * that pick.
	 */
	private String selectedPid; // 选中服务项的id
	/**
	 * Price already formatted with two decimals, taken from the picked item's extra.
	 */
	private String selectedPrice;
	/**
	 * Tasks are compared against this field by identity, so a reply whose task has since been
	 * replaced is dropped.
	 */
	private LoadItemsTask latestTask; // 最近发出的请求

	private TextView firstPicker;
	private TextView secondPicker;
	private TextView thirdPicker;
	private TextView fourthPicker;
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static Activity currentInstance;
	private TextView totalPayView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_yuyue_dai_two);

		currentInstance = this;
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.yuyue_dai_two_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);
		// When offline, no request is sent and no picker, note or pay listener is wired, so only
		// the back button responds.
		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {
			/* 初始化信息 */
			cityId = getIntent().getStringExtra("city");
			cityName = getIntent().getStringExtra("city_name");
			bookingDate = getIntent().getStringExtra("date");
			// The top tier is requested with parent id "0" and level 0.
			new LoadItemsTask().execute(new String[] { String.valueOf(level),
					String.valueOf(0) });

			/* 初始化view */
			firstPicker = (TextView) findViewById(R.id.yuyue_dai_two_select_1);
			firstPicker.setOnClickListener(this);

			secondPicker = (TextView) findViewById(R.id.yuyue_dai_two_select_2);
			secondPicker.setOnClickListener(this);

			thirdPicker = (TextView) findViewById(R.id.yuyue_dai_two_select_3);
			thirdPicker.setOnClickListener(this);

			fourthPicker = (TextView) findViewById(R.id.yuyue_dai_two_select_4);
			fourthPicker.setOnClickListener(this);

			totalPayView = (TextView) findViewById(R.id.yuyue_dai_two_total_pay);
			// Shows 0.00 until a final-tier item supplies its price.
			totalPayView.setText(getString(R.string.yuyue_dai_next_euro_price,
					String.format("%.2f", 0.0)));

			/* 定制选择控件的内容 */
			if (cityName.equals(getString(R.string.paris_city))) {
				firstPicker.setHint(R.string.yuyue_dai_start_time);
				secondPicker.setHint(R.string.yuyue_dai_next_type);
				thirdPicker.setVisibility(View.GONE);
				fourthPicker.setVisibility(View.GONE);
			} else if (cityName.equals(getString(R.string.venice_city))) {
				firstPicker.setHint(R.string.yuyue_dai_input_scope);
				secondPicker.setHint(R.string.yuyue_dai_gass);
				thirdPicker.setHint(R.string.yuyue_dai_train_type);
				fourthPicker.setVisibility(View.GONE);
			} else if (cityName.equals(getString(R.string.roma_city))) {
				firstPicker.setHint(R.string.yuyue_dai_train_length);
				secondPicker.setHint(R.string.yuyue_dai_card_type);
				thirdPicker.setHint(R.string.yuyue_dai_driver_type);
				fourthPicker.setVisibility(View.GONE);
			} else if (cityName.equals(getString(R.string.florens_city))) {
				firstPicker.setHint(R.string.yuyue_dai_input_scope);
				secondPicker.setHint(R.string.yuyue_dai_stop_time);
				thirdPicker.setHint(R.string.yuyue_dai_train_length);
				fourthPicker.setHint(R.string.yuyue_dai_gass);
			}

			Button noteBtn = (Button) findViewById(R.id.yuyue_dai_two_note_btn);
			noteBtn.setOnClickListener(this);
			Button payBtn = (Button) findViewById(R.id.yuyue_dai_two_pay_btn);
			payBtn.setOnClickListener(this);
		}
		ImageView back = (ImageView) findViewById(R.id.yuyue_dai_two_back);
		back.setOnClickListener(this);
	}

	/**
	 * Turns one reply's rows into an id/name list and a parallel name array for the picker dialog.
	 * Index i in both refers to the same row, which the pickers rely on when they map a selected
	 * index back to an id.
	 */
	private void handleItems(List<Map<String, Object>> data) {
		Map<String, Object> map;
		// The response is stored under the value of level when it arrives. Each picker sets level
		// before starting its task, and only the reply to the latest request is handled, so level
		// matches the request that produced it.
		switch (level) {
		case 0:
			level0Items = new ArrayList<LabelValue>();
			level0Names = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				map = data.get(i);
				LabelValue item = new LabelValue((String) map.get("id"), (String) map.get("name"));
				level0Items.add(item);
				level0Names[i] = (String) map.get("name");
				noteText = (String) map.get("desc");
			}
			break;
		case 1:
			level1Items = new ArrayList<LabelValue>();
			level1Names = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				map = data.get(i);
				LabelValue item = new LabelValue((String) map.get("id"), (String) map.get("name"));
				level1Items.add(item);
				level1Names[i] = (String) map.get("name");
				// Only the tier that ends the city's chain stores a price in extra. A missing or
				// empty price becomes "0.00", and a price of 12.5 becomes "12.50".
				if (cityName.equals(getString(R.string.paris_city))) {
					if (map.get("price") == null || map.get("price").toString().isEmpty()) {
						item.setExtra(String.format("%.2f", 0.0f));
					} else {
						item.setExtra(String.format("%.2f",Float.parseFloat(map.get("price").toString())));
					}
				}
			}
			break;
		case 2:
			level2Items = new ArrayList<LabelValue>();
			level2Names = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				map = data.get(i);
				LabelValue item = new LabelValue((String) map.get("id"), (String) map.get("name"));
				level2Items.add(item);
				level2Names[i] = (String) map.get("name");
				// Venice and Rome end on tier 2, so their prices are read here.
				if(cityName.equals(getString(R.string.venice_city)) || cityName.equals(getString(R.string.roma_city))) {
					if (map.get("price") == null || map.get("price").toString().isEmpty()) {
						item.setExtra(String.format("%.2f", 0.0f));
					} else {
						item.setExtra(String.format("%.2f", Float.parseFloat(map.get("price").toString())));
					}
				}
			}
			break;
		case 3:
			level3Items = new ArrayList<LabelValue>();
			level3Names = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				map = data.get(i);
				LabelValue item = new LabelValue((String) map.get("id"), (String) map.get("name"));
				level3Items.add(item);
				level3Names[i] = (String) map.get("name");
				// Florence is the only city with a fourth tier, and its prices are read here.
				if (cityName.equals(getString(R.string.florens_city))) {
					if (map.get("price") == null || map.get("price").toString().isEmpty()) {
						item.setExtra(String.format("%.2f", 0.0f));
					} else {
						item.setExtra(String.format("%.2f", Float.parseFloat(map.get("price").toString())));
					}
				}
			}
		default:
			break;
		}
	}

	/**
	 * 检查所有选中项
	 */
	private boolean validateInput() {
		// Checks the city's tiers in order and shows a message only for the first one that is
		// unset. A city name outside the four known ones always returns false.
		boolean result = false;

		if (cityName.equals(getString(R.string.paris_city))) {
			if (selectedGroupId == null || selectedGroupId.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_start_time), Toast.LENGTH_LONG)
						.show();
			} else if (selectedPid == null || selectedPid.isEmpty()) {
				Toast.makeText(this, getString(R.string.yuyue_dai_empty_type),
						Toast.LENGTH_LONG).show();
			} else {
				result = true;
			}
		} else if (cityName.equals(getString(R.string.venice_city))) {
			if (selectedGroupId == null || selectedGroupId.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_input_scope), Toast.LENGTH_LONG)
						.show();
			} else if (selectedLevel1Id == null || selectedLevel1Id.isEmpty()) {
				Toast.makeText(this, getString(R.string.yuyue_dai_empty_gass), Toast.LENGTH_LONG)
						.show();
			} else if (selectedPid == null || selectedPid.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_train_type), Toast.LENGTH_LONG)
						.show();
			} else {
				result = true;
			}
		} else if (cityName.equals(getString(R.string.roma_city))) {
			if (selectedGroupId == null || selectedGroupId.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_train_length), Toast.LENGTH_LONG)
						.show();
			} else if (selectedLevel1Id == null || selectedLevel1Id.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_card_type), Toast.LENGTH_LONG)
						.show();
			} else if (selectedPid == null || selectedPid.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_driver_type), Toast.LENGTH_LONG)
						.show();
			} else {
				result = true;
			}
		} else if (cityName.equals(getString(R.string.florens_city))) {
			if (selectedGroupId == null || selectedGroupId.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_input_scope), Toast.LENGTH_LONG)
						.show();
			} else if (selectedLevel1Id == null || selectedLevel1Id.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_stop_time), Toast.LENGTH_LONG)
						.show();
			} else if (selectedLevel2Id == null || selectedLevel2Id.isEmpty()) {
				Toast.makeText(this,
						getString(R.string.yuyue_dai_empty_train_length), Toast.LENGTH_LONG)
						.show();
			} else if (selectedPid == null || selectedPid.isEmpty()) {
				Toast.makeText(this, getString(R.string.yuyue_dai_empty_gass), Toast.LENGTH_LONG)
						.show();
			} else {
				result = true;
			}
		}

		return result;
	}

	class LoadItemsTask extends
			AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return fetchItems(params);
		}

		/**
		 * Runs on the background thread. It posts the common parameters together with the city id,
		 * the tier and the parent id, and returns the decoded JSON map.
		 */
		protected Map fetchItems(String[] params) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_booking_dai_get_items), new String[0]);

			Map<String, Object> map = new HashMap<String, Object>();
			Applications.instance.addCommonParams(map);
			map.put("cid", cityId);
			// params[0] is the tier as text, parsed back to an int. params[1] is the parent id,
			// which is "0" for the top tier.
			map.put("level", Integer.parseInt(params[0]));
			map.put("pid", params[1]);

			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			// The Jackson converter is appended so that the response can be read into a Map.
			restTemplate.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

			Map<String, Object> result = null;
			try {
				// A RestClientException leaves result as null, and handleResult then shows the
				// network message instead of failing.
				result = restTemplate.postForObject(url, map, Map.class);
			} catch (RestClientException e) {
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// execute calls this on the UI thread before the background work starts, so a newer
			// task replaces the record before any older task's onPostExecute can run.
			latestTask = this;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Replies that arrive after a newer request was started are dropped. Only the newest
			// task updates the lists.
			if (latestTask == this) {
				handleResult(result);
			}
		}

		@SuppressWarnings("unchecked")
		protected void handleResult(Map<String, Object> result) {
			// A null result from a failed request shows the network message.
			if (result != null) {
				// Only the exact text "SUCCESS" counts as success. Any other code shows the
				// server's err_code_desc.
				String status = result.get("return_code").toString();
				if (status.equals("SUCCESS")) {
					List<Map<String, Object>> data = (List<Map<String, Object>>) result
							.get("data");
					handleItems(data);
				} else {
					Toast.makeText(Yuyue_DaiTwoActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Yuyue_DaiTwoActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.yuyue_dai_two_note_btn:
			Intent intent = new Intent(this, Yuyue_DaiNoteActivity.class);
			// Stays null if the level-0 reply has not been handled yet.
			intent.putExtra("txt", noteText);
			startActivity(intent);
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			break;
		case R.id.yuyue_dai_two_pay_btn:
			// Continues to the next screen only after every tier this city needs has a selection.
			if (validateInput()) {
				Intent nextIntent = new Intent(this, Yuyue_DaiNextActivity.class);
				nextIntent.putExtra("city_id", cityId);
				nextIntent.putExtra("pid", selectedPid);
				nextIntent.putExtra("date", bookingDate);
				nextIntent.putExtra("price", selectedPrice);
				startActivity(nextIntent);
				overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			}
			break;
		case R.id.yuyue_dai_two_select_1:
			if (level0Items != null && level0Items.size() > 0) {
				// The dialog preselects the current text, or the first name if nothing has been
				// picked yet.
				String selected = null;
				if (firstPicker.getText().toString() == null
						|| firstPicker.getText().toString().isEmpty()) {
					selected = level0Names[0];
				} else {
					selected = firstPicker.getText().toString();
				}
				Dialog dialog = new ListPickerDialog(this, level0Names,
						selected, new ListPickerDialog.ListPickerListener() {
							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String selected,
									int selectedIndex) {
								dialog.dismiss();
								firstPicker.setText(selected);
								selectedGroupId = level0Items
										.get(selectedIndex).getId();
								// Set before the task starts so that the reply is stored as tier
								// 1.
								level = 1;
								// Clears the deeper pickers and their ids, so a change here makes
								// the user pick the later tiers again before validation can pass.
								secondPicker.setText("");
								thirdPicker.setText("");
								fourthPicker.setText("");
								selectedLevel1Id = null;
								selectedLevel2Id = null;
								selectedLevel3Id = null;
								selectedPid = null;
								new LoadItemsTask()
										.execute(new String[] {
												String.valueOf(level),
												selectedGroupId });
							}
						}, getString(R.string.select_dlg_group));
				dialog.show();
			}
			break;
		case R.id.yuyue_dai_two_select_2:
			// Tier 2 cannot be opened until tier 1 is picked. Until its reply arrives, level1Items
			// is null and the click does nothing.
			if (selectedGroupId == null || selectedGroupId.isEmpty()) {
				Toast.makeText(
						this,
						getString(R.string.booking_driver_empty_country),
						Toast.LENGTH_LONG).show();
				break;
			}
			if (level1Items != null && level1Items.size() > 0) {
				String selected = null;
				if (secondPicker.getText().toString() == null
						|| secondPicker.getText().toString().isEmpty()) {
					selected = level1Names[0];
				} else {
					selected = secondPicker.getText().toString();
				}
				Dialog dialog = new ListPickerDialog(this, level1Names,
						selected, new ListPickerDialog.ListPickerListener() {
							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String selected,
									int selectedIndex) {
								dialog.dismiss();
								secondPicker.setText(selected);
								selectedLevel1Id = level1Items
										.get(selectedIndex).getId();
								level = 2;
								// For Paris this tier is final. The pick becomes the product and
								// its price, and no further request is sent, although level still
								// moves to 2.
								if (cityName.equals(getString(R.string.paris_city))) {
									selectedPid = selectedLevel1Id;
									totalPayView.setText(getString(R.string.yuyue_dai_next_euro_price, level1Items.get(selectedIndex).getExtra()));
									selectedPrice = level1Items.get(selectedIndex).getExtra();
								} else {
									thirdPicker.setText("");
									fourthPicker.setText("");
									// Dropping the old tier-2 list keeps the third picker inactive
									// until the new reply arrives.
									level2Names = null;
									level2Items = null;
									selectedLevel2Id = null;
									selectedLevel3Id = null;
									selectedPid = null;
									new LoadItemsTask().execute(new String[] {String.valueOf(level),selectedLevel1Id });
								}
							}
						}, getString(R.string.select_dlg_group));
				dialog.show();
			}
			break;
		case R.id.yuyue_dai_two_select_3:
			// Tier 3 needs a tier-2 selection first.
			if (selectedLevel1Id == null || selectedLevel1Id.isEmpty()) {
				Toast.makeText(
						this,
						getString(R.string.booking_driver_empty_country),
						Toast.LENGTH_LONG).show();
				break;
			}
			if (level2Items != null && level2Items.size() > 0) {
				String selected = null;
				if (thirdPicker.getText().toString() == null
						|| thirdPicker.getText().toString().isEmpty()) {
					selected = level2Names[0];
				} else {
					selected = thirdPicker.getText().toString();
				}
				Dialog dialog = new ListPickerDialog(this, level2Names,
						selected, new ListPickerDialog.ListPickerListener() {
							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String selected,
									int selectedIndex) {
								dialog.dismiss();
								thirdPicker.setText(selected);
								selectedLevel2Id = level2Items
										.get(selectedIndex).getId();
								level = 3;
								// For Venice and Rome tier 3 is final. For example, picking index
								// 1 sets selectedPid to level2Items[1]'s id and shows its extra as
								// the total.
								if (cityName.equals(getString(R.string.venice_city)) || cityName.equals(getString(R.string.roma_city))) {
									selectedPid = selectedLevel2Id;
									totalPayView.setText(getString(R.string.yuyue_dai_next_euro_price, level2Items.get(selectedIndex).getExtra()));
									selectedPrice = level2Items.get(selectedIndex).getExtra();
								} else {
									// For Florence, a fourth tier is requested under this pick and
									// the old tier-4 choice is cleared.
									fourthPicker.setText("");
									selectedLevel3Id = null;
									selectedPid = null;
									new LoadItemsTask()
											.execute(new String[] {
													String.valueOf(level),
													selectedLevel2Id });
								}
							}
						}, getString(R.string.select_dlg_group));
				dialog.show();
			}
			break;
		case R.id.yuyue_dai_two_select_4:
			// Tier 4 needs a tier-3 selection first and only has data for Florence.
			if (selectedLevel2Id == null || selectedLevel2Id.isEmpty()) {
				Toast.makeText(
						this,
						getString(R.string.booking_driver_empty_country),
						Toast.LENGTH_LONG).show();
				break;
			}
			if (level3Items != null && level3Items.size() > 0) {
				String selected = null;
				if (fourthPicker.getText().toString() == null
						|| fourthPicker.getText().toString().isEmpty()) {
					selected = level3Names[0];
				} else {
					selected = fourthPicker.getText().toString();
				}
				Dialog dialog = new ListPickerDialog(this, level3Names,
						selected, new ListPickerDialog.ListPickerListener() {
							@Override
							public void onCancel(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String selected,
									int selectedIndex) {
								dialog.dismiss();
								fourthPicker.setText(selected);
								selectedLevel3Id = level3Items
										.get(selectedIndex).getId();
								// No request follows at level 4, and handleItems has no branch for
								// that value.
								level = 4;
								// Florence's final pick sets the product and its price.
								if (cityName.equals(getString(R.string.florens_city))) {
									selectedPid = selectedLevel3Id;
									totalPayView.setText(getString(R.string.yuyue_dai_next_euro_price, level3Items.get(selectedIndex).getExtra()));
									selectedPrice = level3Items.get(selectedIndex).getExtra();
								}
							}
						}, getString(R.string.select_dlg_group));
				dialog.show();
			}
			break;
		case R.id.yuyue_dai_two_back:
			// Closes this screen and plays the reverse slide animation.
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		}
	}
}
