/*
 * Collects the profile details that finish registration and sends them to the server. onCreate
 * wires the views and starts two AsyncTasks: one lists the selectable languages, the other fetches
 * the stored profile. bindUserInfo copies that profile into the userInfo model, and populateViews
 * writes it back into the form. The country and city pickers show name arrays built in the same
 * order as countryList and cityList, so a picked index maps straight to an id stored on userInfo.
 * The avatar comes from the camera or gallery and is uploaded separately; the send button
 * validates the form, posts buildRegisterParams and moves on to the category list.
 */
package com.calnedor.services.activity.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calnedor.services.R;
import com.calnedor.services.adapter.MultiCheckAdapter;
import com.calnedor.services.activity.roleCategory.MainCatListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.model.TripDetail;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.CameraActivity;
import com.calnedor.services.utils.CircleTransform;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.calnedor.services.utils.upload.ProgressUploadTask;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The activity is its own listener for clicks, gender changes, upload results and the photo-source
 * dialog, so each callback dispatches on a view id or a tag.
 */
public class MainInfoActivity extends CameraActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		ProgressUploadTask.UploadResultListener, SingleChoiceDialog.ChoiceListener {

	private TextView phoneRegionText;
	private TextView regionText;
	private EditText englishNameEdit;
	private GridView langGrid;
	private EditText nameEdit;
	private TextView phoneText;
	private TextView livingCityText;
	private TextView livingCountryText;
	private EditText phoneEdit;
	private ToggleButton infoCheck;
	/**
	 * Holds the profile and the ids picked in the dialogs (area code, country, city). bindUserInfo
	 * swaps in a new instance, so picks made before the profile arrives are replaced.
	 */
	private TripDetail userInfo;
	/**
	 * 1 for male and 2 for female, kept by onCheckedChanged and sent as "gender"; it stays 1 until
	 * a radio changes.
	 */
	private int gender = 1;
	private RadioGroup genderGroup;
	private ImageView photoImage;
	/**
	 * Same order as cityNames, so the city picker's selectedIndex indexes this list directly.
	 */
	private List<LabelValue> cityList;
	private RadioButton maleRadio;
	private RadioButton femaleRadio;
	/**
	 * Same order as countryNames and livingCountryNames, which lets both country pickers turn an
	 * index into an id.
	 */
	private List<LabelValue> countryList;
	private String[] cityNames;
	private String[] countryNames;
	private String[] livingCountryNames;
	private MultiCheckAdapter langAdapter;
	private List<TokenInfo> langList;
	/**
	 * Display name of the phone area, taken from the profile's "areaN" and shown in both region
	 * text views.
	 */
	private String areaName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_info);

		// 设置界面的尺寸和布局
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_info_title_layout);
		Applications.instance.setupTitleLayout(layout);

		// A blank model lets the pickers store ids even before the profile has loaded.
		userInfo = new TripDetail();
		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			genderGroup = (RadioGroup) findViewById(R.id.main_info_gender);
			genderGroup.setOnCheckedChangeListener(this);
			maleRadio = (RadioButton) findViewById(R.id.main_info_male_radio);
			femaleRadio = (RadioButton) findViewById(R.id.main_info_famale_radio);

			// setCountries caches fetched countries in Applications.modelList, so a request is
			// made only when that cache is null or empty.
			countryList = Applications.modelList;
			if (countryList == null || countryList.size() == 0) {
				loadCountries();
			}

			livingCountryText = (TextView) findViewById(R.id.main_reg_info_living_country);
			livingCountryText.setOnClickListener(this);
			livingCityText = (TextView) findViewById(R.id.main_reg_info_living_city);
			livingCityText.setOnClickListener(this);

			langGrid = (GridView) findViewById(R.id.main_reg_info_lang_grid);
			// Binds an empty adapter first so the grid exists before LoadLanguagesTask replaces it
			// with the fetched list.
			langAdapter = new MultiCheckAdapter(this, new ArrayList<TokenInfo>(),
					false);
			langGrid.setAdapter(langAdapter);
			LoadLanguagesTask task = new LoadLanguagesTask();
			task.execute();

			englishNameEdit = (EditText) findViewById(R.id.main_info_name_english);
			// Tapping the field clears an error left by validateInput.
			englishNameEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Hide the error.
					if(englishNameEdit.getError()!= null)
					{
						englishNameEdit.setError(null);
					}
				}
			});
			nameEdit = (EditText) findViewById(R.id.main_info_name_txt);
			nameEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(nameEdit.getError()!= null)
					{
						nameEdit.setError(null);
					}
					
				}
			});
			phoneText = (TextView) findViewById(R.id.main_info_phone);

			regionText = (TextView) findViewById(R.id.main_info_phone_region);
			regionText.setText(getIntent().getStringExtra("region"));

			phoneEdit = (EditText) findViewById(R.id.main_info_use_phone);
			phoneRegionText = (TextView) findViewById(R.id.main_info_use_phone_region);
			// Left blank when the country list could not be loaded.
			if (countryList == null) {
				countryList = new ArrayList<LabelValue>();
			}
			// The first country is the default phone area until the profile or the picker replaces
			// it.
			if (countryList.size() > 0) {
				phoneRegionText.setText(countryList.get(0).getName());
			}
			phoneRegionText.setOnClickListener(this);

			infoCheck = (ToggleButton) findViewById(R.id.main_reg_info_check_info);

			photoImage = (ImageView) findViewById(R.id.main_reg_info_image);
			photoImage.setOnClickListener(this);

			// populateViews pre-checks the profile's languages only if langList has already been
			// filled by LoadLanguagesTask.
			LoadUserInfoTask userInfoTask = new LoadUserInfoTask();
			userInfoTask.execute();

			Button sendBtn = (Button) findViewById(R.id.main_info_send_btn);
			sendBtn.setOnClickListener(this);
		}

		ImageView backImg = (ImageView) findViewById(R.id.main_infor_back);
		backImg.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_infor_back:
			// Every exit from this screen (this button, onKeyDown and a successful submit) calls
			// ImageUtils.deleteTempDir before finishing.
			ImageUtils.deleteTempDir();
			this.finish();
			this.overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
			break;
		case R.id.main_reg_info_image:
			// Index 0 of photo_way means camera and index 1 means gallery, as handled in
			// onSelected; 10 is the tag onSelected checks.
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < getResources().getStringArray(R.array.photo_way).length; i++) {
				items.add(getResources().getStringArray(R.array.photo_way)[i]);
			}
			SingleChoiceDialog dialog = new SingleChoiceDialog(this, this);
			dialog.show(items, 0, 10,
					getString(R.string.dialog_select_loading_photo_way), "",
					getString(R.string.ok), getString(R.string.cancel), false);
			break;
		case R.id.main_info_use_phone_region:
			// countryNames stays null until setCountries or populateViews fills it, so the picker
			// opens only after that. It preselects the current text, or the first name when the
			// text is empty.
			if (countryNames != null && countryNames.length > 0) {
				String selectedValue = "";
				if (phoneRegionText.getText().toString() == null
						|| phoneRegionText.getText().toString().isEmpty()) {
					selectedValue = countryNames[0];
				} else {
					selectedValue = phoneRegionText.getText().toString();
				}
				ListPickerDialog countryDlg = new ListPickerDialog(this,
						this.countryNames, selectedValue, new ListPickerDialog.ListPickerListener() {

							@Override
							public void onCancel(Dialog dlg) {
								dlg.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dlg, String value, int selectedIndex) {
								dlg.dismiss();
								phoneRegionText.setText(value);
								// countryNames was built from countryList in the same order, so
								// selectedIndex gives the matching country id.
								userInfo.setAreaCode(countryList.get(selectedIndex).getId());
							}
						}, getString(R.string.select_dlg_country));
				countryDlg.show();
			}
			break;
		case R.id.main_reg_info_living_country:
			if (livingCountryNames != null && livingCountryNames.length > 0) {
				String selectedValue = "";
				if (livingCountryText.getText().toString() == null
						|| livingCountryText.getText().toString().isEmpty()) {
					selectedValue = livingCountryNames[0];
				} else {
					selectedValue = livingCountryText.getText().toString();
				}
				ListPickerDialog countryDlg = new ListPickerDialog(this,
						this.livingCountryNames, selectedValue, new ListPickerDialog.ListPickerListener() {

							@Override
							public void onCancel(Dialog dlg) {
								dlg.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dlg, String value, int selectedIndex) {
								dlg.dismiss();
								livingCountryText.setText(value);
								// Changing the country also clears the city on screen and in
								// userInfo. An empty city makes buildRegisterParams send the
								// country id as "resi".
								userInfo.setCountry(countryList.get(selectedIndex).getId());

								livingCityText.setText("");
								userInfo.setCity("");
							}
						}, getString(R.string.select_dlg_country));
				countryDlg.show();
			}
			break;
		case R.id.main_reg_info_living_city:
			// Cities can be listed only once userInfo has a country. Otherwise a toast is
			// shown and no request is made.
			if (userInfo.getCountry() != null) {
				// loadRegions returns only after the reply is handled, so the check below sees
				// this country's cities when the request succeeds.
				loadRegions(userInfo.getCountry());
				if (cityNames != null && cityNames.length > 0) {
					String selectedValue = "";
					if (livingCityText.getText().toString() == null
							|| livingCityText.getText().toString().isEmpty()) {
						selectedValue = cityNames[0];
					} else {
						selectedValue = livingCityText.getText().toString();
					}
					ListPickerDialog countryDlg = new ListPickerDialog(
							this, this.cityNames, selectedValue,
							new ListPickerDialog.ListPickerListener() {

								@Override
								public void onCancel(Dialog dlg) {
									dlg.dismiss();
								}

								@Override
								public void onItemSelected(Dialog dlg, String value,
										int selectedIndex) {
									dlg.dismiss();
									livingCityText.setText(value);
									// cityNames and cityList come from the same setCities loop, so
									// the index lines up.
									userInfo.setCity(cityList.get(selectedIndex).getId());
								}
							}, getString(R.string.select_dlg_city));
					countryDlg.show();
				}else{
					Toast.makeText(MainInfoActivity.this,
							getString(R.string.booking_empty_other_country),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(MainInfoActivity.this,
						getString(R.string.booking_dai_empty_country),
						Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.main_info_send_btn:
			// Network is checked only after validation passes, so field errors still appear
			// offline.
			if (validateInput()) {
				if (!Applications.isNetworkAvailable(this)) {
					Toast.makeText(this, getString(R.string.confirm_network),
							Toast.LENGTH_LONG).show();
					return;
				}
				SubmitRegisterTask task = new SubmitRegisterTask();
				task.execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the name, then the English name, then that at least one language is checked. It stops
	 * at the first failure, which gets a field error or toast, and returns true only when all
	 * three pass. The phone field is not checked.
	 */
	private boolean validateInput() {

		if (nameEdit.getText().toString() == null
				|| nameEdit.getText().toString().isEmpty()) {
			nameEdit.setError(getString(R.string.empty_name));
			Toast.makeText(this, getString(R.string.empty_name),
					Toast.LENGTH_SHORT).show();
		} else if (englishNameEdit.getText().toString() == null
				|| englishNameEdit.getText().toString().isEmpty()) {
			englishNameEdit.setError(getString(R.string.main_info_empty_enname));
			Toast.makeText(this, getString(R.string.main_info_empty_enname),
					Toast.LENGTH_SHORT).show();
		} else if ( langAdapter.getCheckedValues().size() == 0) {
			Toast.makeText(this, getString(R.string.cat_role_list_jiang_empty_lang),
					Toast.LENGTH_SHORT).show();
		}else {
			return true;
		}
		return false;
	}

	/**
	 * Reads only userInfo and areaName, so it must run after bindUserInfo. It fills the form and
	 * also builds the two country name arrays the pickers need.
	 */
	private void populateViews() {
		if (userInfo.getGender() == 1) {
			genderGroup.check(R.id.main_info_male_radio);
		} else {
			genderGroup.check(R.id.main_info_famale_radio);
		}

		livingCountryText.setText(userInfo.getCountry());
		livingCityText.setText(userInfo.getCountry());
		englishNameEdit.setText(userInfo.getEnglishName());
		nameEdit.setText(userInfo.getName());
		phoneText.setText(userInfo.getPhone());
		regionText.setText(areaName);
		phoneEdit.setText(userInfo.getContactPhone());
		phoneRegionText.setText(areaName);
		// Loading is skipped when the avatar URL is "--"; otherwise Picasso loads it with
		// CircleTransform into the photo view.
		if (!userInfo.getAvatarUrl().equals("--")) {
			Picasso.with(MainInfoActivity.this).load(userInfo.getAvatarUrl())
					.transform(new CircleTransform()).into(photoImage);
		}

		// Flag 1 turns the toggle on and any other value turns it off, matching
		// buildRegisterParams, which sends 1 or 2.
		if (userInfo.getFlag() == 1) {
			infoCheck.setChecked(true);
		} else {
			infoCheck.setChecked(false);
		}
		// set phone country names
		countryNames = new String[countryList.size()];
		// Both arrays follow countryList's order, which the pickers rely on to map selectedIndex
		// to an id.
		livingCountryNames = new String[countryList.size()];
		for (int i = 0; i < countryList.size(); i++) {
			countryNames[i] = countryList.get(i).getName();
			livingCountryNames[i] = countryList.get(i).getName();
		}
		// set the user's living country
		livingCountryText.setText(userInfo.getCountryName());
		livingCityText.setText(userInfo.getCityName());
		// Fetches the profile country's cities up front so cityNames and cityList are ready; the
		// city click fetches them again.
		loadRegions(userInfo.getCountry());

		// Example: langs "3-7" splits into "3" and "7", and every langList entry whose id equals
		// one of them is checked. The grid then gets a new adapter over the updated list. Nothing
		// is pre-checked when langList is still null or langs is "--".
		if (langList != null && !userInfo.getLangs().equals("--")) {
			String[] langs = userInfo.getLangs().split("-");
			for (int i = 0; i < langs.length; i++) {
				for (int j = 0; j < langList.size(); j++) {
					if (langs[i].equals(langList.get(j).getId())) {
						langList.get(j).setChecked(true);
					}
				}
			}
			langAdapter = new MultiCheckAdapter(this,
					langList, false);
			langGrid.setAdapter(langAdapter);
		}
	}

	@Override
	public void onSelected(int selectedIndex, int tag) {
		if (tag == 10) {
			if (selectedIndex == 0) {
				// take photo
				startCapture(100);
			} else if (selectedIndex == 1) {
				// from gallery
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				getImage.setType("image/*");
				startActivityForResult(getImage, 200);
			}
		}
	}

	@Override
	public void onUploaded(String imageUrl, String absoluteFilePath) {
		Picasso.with(MainInfoActivity.this).load(imageUrl)
				.transform(new CircleTransform()).into(photoImage);
		UserModel userModel = (UserModel) Applications.preferenceStore.get("usermodel");
		if (userModel != null) {
			userModel.setEmail(imageUrl);
			Applications.preferenceStore.put("usermodel", userModel);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {

				Uri uri = this.getCompressedImageUri();
				if (uri != null) {
					uploadPhoto(uri, 100);
				}
			}
		} else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				String imagePath = Applications.getPathFromUri(this, data.getData());

				String filePath = ImageUtils.compressImage(imagePath);
				if (filePath != null) {
					// The compressed path is wrapped as a Uri so both sources go through
					// uploadPhoto the same way.
					Uri uri = Uri.parse(filePath);
					uploadPhoto(uri, 200);
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == genderGroup) {
			switch (checkedId) {
			case R.id.main_info_male_radio:
				gender = 1;
				maleRadio.setTextColor(getResources().getColor(R.color.white));
				femaleRadio
						.setTextColor(getResources().getColor(R.color.black));
				break;
			case R.id.main_info_famale_radio:
				gender = 2;
				maleRadio
						.setTextColor(getResources().getColor(R.color.black));
				femaleRadio.setTextColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 

		// getCurrentFocus is null when no view holds focus, so the keyboard is hidden only when
		// something could own it.
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
			ImageUtils.deleteTempDir();
			this.finish();
			this.overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
		}
		return false;
	}

	private void uploadPhoto(Uri photoUri, int tag) {
		File photoFile = new File(photoUri.toString());
		// Files over 1024 * 1024 * 10 = 10485760 bytes (10 MiB) are refused with a toast. A
		// missing file reports length 0 and passes this check.
		if (photoFile.length() > (1024 * 1024 * 10)) {
			// Toast the size of photo exceed.
			Toast.makeText(this, R.string.alert_photo_size_exceed,
					Toast.LENGTH_SHORT).show();

		} else {
			String filePath = photoUri.getPath();
			if (!Applications.isNetworkAvailable(this)) {
				Toast.makeText(this, getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			} else {
				// Posts the file to url_reg_image_upload; the result comes back through
				// onUploaded.
				ProgressUploadTask uploadPhotoTask = new ProgressUploadTask(this,
						getString(R.string.url_reg_image_upload), 0);
				uploadPhotoTask.execute(filePath);
				uploadPhotoTask.setListener(this);
			}
		}
	}

	/**
	 * Posts the common params to the language-list URL. A RestClientException is caught and yields
	 * null, which onPostExecute ignores.
	 */
	class LoadLanguagesTask extends
			AsyncTask<String, String, Map> {

		@Override
		protected Map doInBackground(String... params) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(
					getString(R.string.url_reg_lang_list)
			);
			Map<String, Object> postParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(postParams);

			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			final RestTemplate restTemplate = new RestTemplate(factory);
			{
				List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate
						.getMessageConverters();
				listHttpMessageConverters
						.add(new MappingJackson2HttpMessageConverter());
				listHttpMessageConverters.add(new FormHttpMessageConverter());
			}
			Map returnObject = null;
			try {
				returnObject = restTemplate.postForObject(url, postParams,
						Map.class);

			} catch (RestClientException ex) {
			}
			return returnObject;
		}

		@Override
		protected void onPostExecute(Map resultObject) {
			if (resultObject != null) {
				// On "SUCCESS", setLanguages turns each data entry into an unchecked TokenInfo,
				// the grid gets a new adapter over langList, and its height is set for that many
				// items.
				if (resultObject.get("return_code").toString()
						.equals("SUCCESS")) {
					List<Map> dataList = (List<Map>) resultObject
							.get("data");
					setLanguages(dataList);

					langAdapter = new MultiCheckAdapter(
							MainInfoActivity.this, langList, false);
					langGrid.setAdapter(langAdapter);
					Applications.instance.setGridViewHeight(langGrid,
							langList.size());

				}
			}
		}

	}

	/**
	 * Fetches the profile for the stored "uid". The loading dialog is created in onPreExecute, so
	 * onPostExecute can always dismiss it.
	 */
	class LoadUserInfoTask extends
			AsyncTask<String, String, Map> {
		LoadingDialog dialog;

		@Override
		protected Map doInBackground(String... params) {
			String url = Applications.buildUrl(
					getString(R.string.url_reg_infor_view)
			);
			Map<String, Object> postParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(postParams);
			postParams.put("uid",
					Applications.preferenceStore.get("uid"));

			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			final RestTemplate restTemplate = new RestTemplate(factory);
			{
				List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate
						.getMessageConverters();
				listHttpMessageConverters
						.add(new MappingJackson2HttpMessageConverter());
				listHttpMessageConverters.add(new FormHttpMessageConverter());
			}
			Map returnObject = null;
			try {
				returnObject = restTemplate.postForObject(url, postParams,
						Map.class);

			} catch (RestClientException ex) {
			}
			return returnObject;
		}

		@Override
		protected void onPostExecute(Map resultObject) {
			dialog.dismiss();
			// A null result closes the dialog and leaves the form as it was. A reply other than
			// "SUCCESS" shows its err_code_desc.
			if (resultObject != null) {
				if (resultObject.get("return_code").toString()
						.equals("SUCCESS")) {
					Map dataObject = (Map) resultObject.get("data");
					// Order matters: populateViews reads what bindUserInfo just stored.
					bindUserInfo(dataObject);
					populateViews();
				} else {
					Toast.makeText(MainInfoActivity.this,
							resultObject.get("err_code_desc").toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(MainInfoActivity.this);
			dialog.show();
		}

	}

	/**
	 * Posts the registration form. Unlike the other tasks, a null result here shows the network
	 * toast.
	 */
	class SubmitRegisterTask extends AsyncTask<Map,String,Map> {

		LoadingDialog dialog;

		@Override
		protected Map doInBackground(Map... params) {

			String url = Applications.buildUrl(
					getString(R.string.url_reg_send_register_data)
			);
			Map<String, Object> postParams = new HashMap<String, Object>();
			Applications.instance.addCommonParams(postParams);

			buildRegisterParams(postParams);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			final RestTemplate restTemplate = new RestTemplate(factory);
			{
				List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate
						.getMessageConverters();
				listHttpMessageConverters
						.add(new MappingJackson2HttpMessageConverter());
				listHttpMessageConverters.add(new FormHttpMessageConverter());
			}
			Map returnObject = null;
			try {
				returnObject = restTemplate.postForObject(url, postParams,
						Map.class);

			} catch (RestClientException ex) {
			}
			return returnObject;
		}

		@Override
		protected void onPreExecute() {
			dialog = new LoadingDialog(MainInfoActivity.this);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Map result) {
			dialog.dismiss();
			if(result != null ){
				// On "SUCCESS" it shows return_msg, updates the cached "usermodel" from the name
				// fields, opens MainCatListActivity with an "info" extra, deletes temp files and
				// finishes with a slide-left animation.
				if(result.get("return_code").toString().equals("SUCCESS")){
					Toast.makeText(MainInfoActivity.this,
							result.get("return_msg").toString(), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(MainInfoActivity.this, MainCatListActivity.class);
					intent.putExtra("info", "info");
					UserModel userModel = (UserModel) Applications.preferenceStore.get("usermodel");
					if (userModel != null) {
						userModel.setPhone(englishNameEdit.getText().toString());
						userModel.setNickname(nameEdit.getText().toString());
						Applications.preferenceStore.put("usermodel", userModel);
					}

					MainInfoActivity.this.startActivity(intent);
					
					ImageUtils.deleteTempDir();
					MainInfoActivity.this.finish();
					MainInfoActivity.this.overridePendingTransition(R.anim.trans_left_in,
							R.anim.trans_left_out);

				}else{
					Toast.makeText(MainInfoActivity.this,
							result.get("err_code_desc").toString(), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(MainInfoActivity.this,
						getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Fills postParams in place and returns the same map. resi carries the living city id (the
	 * country id while no city is picked), and flag is 1 when the toggle is on, otherwise 2.
	 */
	private Map buildRegisterParams(Map postParams) {
		postParams.put("uid", Applications.preferenceStore.get("uid"));
		postParams.put("uname", nameEdit.getText().toString());
		postParams.put("uname_en", englishNameEdit.getText().toString());
		postParams.put("phone", phoneEdit.getText().toString());
		postParams.put("acode",userInfo.getAreaCode());
		postParams.put("gender", gender);
		String city = userInfo.getCity();
		// Null, empty and "--" all count as no city. For example, a city of "--" with country "12"
		// sends resi "12".
		postParams.put("resi", city == null || city.isEmpty() || city.equals("--") ? userInfo.getCountry() : city);
		
		if (infoCheck.isChecked()) {
			postParams.put("flag", 1);
		} else {
			postParams.put("flag", 2);
		}
		// Joins the checked values with "-", and the last index gets no separator. For example,
		// ["3","7"] gives "3-7", one value gives "3", and none gives "".
		StringBuffer sb = new StringBuffer();
		List<String> selectedLangs = langAdapter.getCheckedValues();
		for (int i = 0; i < selectedLangs.size(); i++) {
			sb.append(selectedLangs.get(i));
			if(i!= selectedLangs.size()-1){
				sb.append("-");
			}
		}
		
		postParams.put("langs", sb.toString());

		return postParams;
	}

	/**
	 * Replaces userInfo with a new model built from the profile map. "uname1" is the English name,
	 * "phone1" the contact phone, "cityN" and "countryN" the display names, and "curl" the avatar.
	 * "areaN" goes to the areaName field, not into userInfo.
	 */
	private void bindUserInfo(Map data) {

		userInfo = new TripDetail();
		userInfo.setName((String) data.get("uname"));
		userInfo.setEnglishName((String) data.get("uname1"));

		userInfo.setAreaCode((String) data.get("area"));
		userInfo.setCity((String) data.get("city"));
		userInfo.setCountry((String) data.get("country"));
		userInfo.setFlag((Integer) data.get("flag"));
		userInfo.setGender((Integer) data.get("gender"));
		userInfo.setLangs((String) data.get("langs"));
		userInfo.setPhone((String) data.get("phone"));
		userInfo.setContactPhone((String) data.get("phone1"));
		userInfo.setCityName((String) data.get("cityN"));
		userInfo.setCountryName((String) data.get("countryN"));
		userInfo.setAvatarUrl((String) data.get("curl"));
		areaName = (String)data.get("areaN");
	}
	

	/**
	 * Rebuilds langList from scratch with every entry unchecked: "iid" becomes the id and "lname"
	 * the label. populateViews later checks entries by id.
	 */
	private void setLanguages(List<Map> data) {
		langList = new ArrayList<TokenInfo>();
		for (int i = 0; i < data.size(); i++) {
			Map info = data.get(i);
			TokenInfo tokenInfo = new TokenInfo(info.get("iid").toString(), info.get("lname").toString(), false);
			langList.add(tokenInfo);
		}
	}

	/**
	 * Asks the region endpoint with level "--" and waits for the reply on the calling thread. On
	 * "SUCCESS" setCountries stores the list; otherwise err_code_desc is toasted.
	 */
	private void loadCountries() {

		Applications.instance.prepareRequest();
		String url = Applications.buildUrl(
				getString(R.string.url_phone_region)
		);

		Map<String, Object> postParams = new HashMap<String, Object>();
		Applications.instance.addCommonParams(postParams);
		postParams.put("level", "--");

		ClientHttpRequestFactory factory = Applications.createRequestFactory();

		final RestTemplate restTemplate = new RestTemplate(factory);

		{
			List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate
					.getMessageConverters();
			listHttpMessageConverters
					.add(new MappingJackson2HttpMessageConverter());
			listHttpMessageConverters.add(new FormHttpMessageConverter());
		}

		Map returnObject = restTemplate.postForObject(url, postParams,
				Map.class);
		if (returnObject.get("return_code").toString().equals("SUCCESS")) {
			List<Map> dataList = (List<Map>) returnObject
					.get("data");
			setCountries(dataList);

		} else {

			Toast.makeText(this, returnObject.get("err_code_desc").toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds countryNames and countryList in matching order from "id", "name" and "code". It
	 * caches the list in Applications.modelList, which onCreate checks before asking again.
	 */
	private void setCountries(List<Map> dataList) {
		countryNames = new String[dataList.size()];
		countryList = new ArrayList<LabelValue>();
		for (int i = 0; i < dataList.size(); i++) {
			Map countryObject = dataList.get(i);
			countryNames[i] = countryObject.get("name").toString();
			LabelValue pair = new LabelValue((String) countryObject.get("id"),
					(String) countryObject.get("name"),
					(String) countryObject.get("code"));
			countryList.add(pair);
		}
		Applications.modelList = countryList;

	}

	/**
	 * Uses the same endpoint as loadCountries, with a country id as "level", to get that country's
	 * cities. A non-"SUCCESS" reply or a RestClientException leaves cityNames and cityList
	 * unchanged.
	 */
	private void loadRegions(String levelValue) {

		Applications.instance.prepareRequest();
		String url = Applications.buildUrl(
				getString(R.string.url_phone_region)
		);

		Map<String, Object> postParams = new HashMap<String, Object>();
		Applications.instance.addCommonParams(postParams);
		postParams.put("level", levelValue);

		ClientHttpRequestFactory factory = Applications.createRequestFactory();

		final RestTemplate restTemplate = new RestTemplate(factory);

		{
			List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate
					.getMessageConverters();
			listHttpMessageConverters
					.add(new MappingJackson2HttpMessageConverter());
			listHttpMessageConverters.add(new FormHttpMessageConverter());
		}

		try {
			Map returnObject = restTemplate.postForObject(url, postParams,
					Map.class);
			if (returnObject.get("return_code").toString().equals("SUCCESS")) {
				List<Map> dataList = (List<Map>) returnObject.get("data");
				setCities(dataList);

			}
		} catch (RestClientException ex) {
		}
	}

	/**
	 * Fills cityNames and cityList in matching order so the city picker's index finds the right
	 * id.
	 */
	private void setCities(List<Map> dataList) {
		cityNames = new String[dataList.size()];
		cityList = new ArrayList<LabelValue>();
		for (int i = 0; i < dataList.size(); i++) {
			Map countryObject = dataList.get(i);
			cityNames[i] = countryObject.get("name").toString();
			LabelValue pair = new LabelValue((String) countryObject.get("id"),
					(String) countryObject.get("name"),
					(String) countryObject.get("code"));
			cityList.add(pair);
		}

	}

}
