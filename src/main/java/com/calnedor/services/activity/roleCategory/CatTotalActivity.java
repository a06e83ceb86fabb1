/*
 * Shows and submits a guide's total skill form: service-type check boxes, a road grid, travel and
 * home city pickers, a group picker, a resume type, a start month, two image pagers with have/no
 * radios, and two free-text inputs. onCreate wires the widgets and starts background loads for
 * roads, China cities, groups and cities. It also loads saved values when the "state" extra is
 * above zero. Each load's onPostExecute fills parallel name and model lists that the pickers later
 * index into. Listener callbacks keep int flag fields in step with the widgets, and the send
 * button validates those fields, gathers image file ids and posts them through SubmitTask. With
 * the "view" extra set, the form is shown read-only and the send button is hidden.
 */
package com.calnedor.services.activity.roleCategory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ImagePagerAdapter;
import com.calnedor.services.adapter.MultiCheckAdapter;
import com.calnedor.services.adapter.UploadImagePagerAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.model.IdNamePair;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.model.SortListModel.CitySortModel;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelMonthPickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CatTotalActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Taken from the "state" intent extra; any value above zero makes onCreate load saved values
	 * through LoadSkillTotalTask.
	 */
	private int          state;

	private CheckBox     singleCheck, vipCheck, domesticCheck, inboundCheck, sanCheck;
	private EditText     recommendInput, experienceInput;
	private GridView     roadGrid;
	private ViewPager    leaderPager, tourPager;
	private RadioGroup   leaderGroup, tourGroup, resumeGroup;
	private CircleIndicator leaderIndicator, tourIndicator;
	private Button          tourLeftBtn, tourRightBtn, leaderLeftBtn, leaderRightBtn, sendBtn;
	private TextView        dateText, travelCityText, travelText, cityText, groupText;
	private MultiCheckAdapter roadAdapter;
	private List<IdNamePair>   groupList;
	private List<LabelValue>   cityList;
	private List<DualTextModel>travelCityList;
	private List<TokenInfo>    roadList;
	private UploadImagePagerAdapter  tourAdapter;
	private ImagePagerAdapter        leaderAdapter;
	private List<ImageDataModel> leaderImages, tourImages;
	private String[]             cityNames, travelCityNames, groupNames;
	private String               areaId, travelAreaId;

	/**
	 * Each flag is 0 or 1, set by the check box and radio listeners and by applyTotalInfo, and
	 * sent as is by collectParams. groupId stays 0 until a group is picked or loaded, which
	 * validateInput treats as missing. resumeType is 1 or 2 depending on which resume radio is
	 * checked.
	 */
	private int   sanFlag = 0,  groupId = 0, singleFlag = 0, vipFlag = 0,  domesticFlag = 0, inboundFlag = 0, tourHaveFlag = 0, leaderHaveFlag = 0, resumeType = 1;
	/**
	 * File ids of uploaded images, rebuilt from tourImages then leaderImages on each send and
	 * posted as "files" only when not empty.
	 */
	private List<String> fileIds;
	/**
	 * dateMillis holds the chosen start month as epoch milliseconds in decimal text; it is null
	 * until a month is picked or saved data supplies one. userId is the account whose saved values
	 * LoadSkillTotalTask requests.
	 */
	private String userId, dateMillis;
	/**
	 * Id of the chosen travel entry, taken from the CitySortActivity result or the saved "travel"
	 * value; 0 means none has been chosen.
	 */
	private int    travelId;
	/**
	 * Set from the "view" extra; passed to each adapter and, when true, makes onCreate disable the
	 * form except the pager arrows.
	 */
	private boolean viewMode;

	/**
	 * Road ids are converted to strings because applyTotalInfo matches tokens as strings. Every
	 * road starts with its checked flag false; applyTotalInfo sets it for the saved ids.
	 */
	private void buildRoadList(List roads)
	{
		roadList = new ArrayList<>();
		for (int i = 0; i < roads.size(); i ++)
		{
			// Each entry is a map with "id" and "name"; String.valueOf turns any id value into
			// text, so a numeric 3 becomes "3".
			Map item = (Map) roads.get(i);
			roadList.add(new TokenInfo(String.valueOf(item.get("id")), (String)item.get("name"), false));
		}
	}

	/**
	 * Copies a saved "info" map onto the fields and widgets. The int and long casts need the map
	 * to hold an Integer or Long for those keys, or they throw. Checking a check box or radio
	 * button here fires the matching onCheckedChanged listener, which sets the same flag again and
	 * updates text colours, so field and widget agree. Check boxes are only checked here, never
	 * cleared.
	 */
	private void applyTotalInfo(Map info)
	{
		sanFlag = (int) info.get("s1");
		singleFlag = (int) info.get("s2");
		vipFlag = (int) info.get("s3");
		if (sanFlag == 1) sanCheck.setChecked(true);
		if (singleFlag == 1) singleCheck.setChecked(true);
		if (vipFlag == 1) vipCheck.setChecked(true);
		// road list
		String roadValue = (String) info.get("lcat");
		// A value of "--" in "lcat" means no roads were saved. Otherwise the ids are joined by
		// "-", so "3-7" marks the roads whose ids are "3" and "7".
		if (!roadValue.equals("--") && roadList != null)
		{
			String[] rValues = roadValue.split("-");
			for (int i = 0; i < rValues.length; i++)
			{
				// Each saved id is compared with every loaded road; ids that match no road are
				// ignored, and with two saved ids and ten roads this makes twenty comparisons.
				for (int m = 0; m < roadList.size(); m++)
				{
					if (rValues[i].equals(roadList.get(m).getId()))
						roadList.get(m).setChecked(true);
				}
			}
			// A new adapter is built so the grid redraws with the updated checked flags, and the
			// grid height is then set from the road count.
			roadAdapter = new MultiCheckAdapter(this, roadList, viewMode);
			roadGrid.setAdapter(roadAdapter);
			Applications.instance.setGridViewHeight(roadGrid, roadList.size());
		}
		// travel city
		travelId = (int) info.get("travel");
		travelText.setText((String) info.get("travelN"));
		travelCityText.setText((String) info.get("tareaN"));
		travelAreaId = (String) info.get("tarea");
		// city
		areaId = (String)info.get("area");
		cityText.setText((String) info.get("areaN"));
		// guide type
		domesticFlag = (int) info.get("s4");
		inboundFlag = (int) info.get("s5");
		if (domesticFlag == 1) domesticCheck.setChecked(true);
		if (inboundFlag == 1) inboundCheck.setChecked(true);
		// leader/tour guide have
		tourHaveFlag = (int) info.get("gc");
		leaderHaveFlag = (int) info.get("lc");
		// A saved "gc" of 1 checks the first tour radio; any other value checks the second and
		// disables the current image of the tour pager.
		if (tourHaveFlag == 1)
		{
			RadioButton yes = (RadioButton) tourGroup.getChildAt(0);
			yes.setChecked(true);
		}
		else
		{
			RadioButton no = (RadioButton) tourGroup.getChildAt(1);
			no.setChecked(true);
			tourAdapter.getCurrentImage().setEnabled(false);
		}
		if (leaderHaveFlag == 1)
		{
			RadioButton yes = (RadioButton) leaderGroup.getChildAt(0);
			yes.setChecked(true);
		}
		else
		{
			RadioButton no = (RadioButton) leaderGroup.getChildAt(1);
			no.setChecked(true);
			leaderAdapter.getCurrentImage().setEnabled(false);
		}
		// belong group
		groupId = (int) info.get("org");
		groupText.setText((String) info.get("orgN"));
		// resume type
		resumeType = (int) info.get("rs");
		// Any saved "rs" other than 1 checks the second radio, whose listener then sets resumeType
		// to 2.
		if (resumeType == 1)
		{
			RadioButton full = (RadioButton) resumeGroup.getChildAt(0);
			full.setChecked(true);
		}
		else
		{
			RadioButton part = (RadioButton) resumeGroup.getChildAt(1);
			part.setChecked(true);
		}
		// skill start time
		long skillTime = (long) info.get("ed");
		// Uses the same "yyyy - MM" pattern as the month picker, so the picker can parse this text
		// back; the millis are kept as text in dateMillis so an unchanged form resubmits the same
		// value.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy - MM");
		dateText.setText(dateFormatter.format(skillTime));
		dateMillis = String.valueOf(skillTime);
		// recommend
		recommendInput.setText((String) info.get("rf"));
		// experience
		experienceInput.setText((String)info.get("ep"));
		// tour guide photo
		List gcTourList = (List) info.get("gc_files");
		// Saved tour files replace the placeholder list, with each file's "url" parsed into the
		// image Uri. The second radio is disabled while images exist; onActivityResult enables it
		// again when the image list comes back empty.
		if (gcTourList != null && gcTourList.size() != 0)
		{
			tourImages = new ArrayList<>();
			RadioButton noItem = (RadioButton) tourGroup.getChildAt(1);
			noItem.setEnabled(false);
			for (int i = 0; i < gcTourList.size(); i ++)
			{
				Map item = (Map) gcTourList.get(i);
				Uri imgUri = Uri.parse(item.get("url").toString());
				ImageDataModel model = new ImageDataModel(true, imgUri);
				// The "fid" file id is stored through setFileId. The send handler reads it back
				// with getFileId into fileIds.
				model.setFileId((String)item.get("fid"));
				tourImages.add(model);
			}
			tourAdapter = new UploadImagePagerAdapter(this, tourImages, viewMode);
			tourPager.setAdapter(tourAdapter);
			tourIndicator.setViewPager(tourPager);
			tourIndicator.setVisibility(View.VISIBLE);
		}
		// leader photo
		List gcLeaderList = (List) info.get("lc_files");
		// Same steps as the tour branch, for "lc_files" and the leader pager with
		// ImagePagerAdapter.
		if (gcLeaderList != null && gcLeaderList.size() != 0)
		{
			leaderImages = new ArrayList<>();
			RadioButton noItem = (RadioButton) leaderGroup.getChildAt(1);
			noItem.setEnabled(false);
			for (int i = 0; i < gcLeaderList.size(); i ++)
			{
				Map item = (Map) gcLeaderList.get(i);
				Uri imgUri = Uri.parse(item.get("url").toString());
				ImageDataModel model = new ImageDataModel(true, imgUri);
				model.setFileId((String)item.get("fid"));
				leaderImages.add(model);
			}
			leaderAdapter = new ImagePagerAdapter(this, leaderImages, viewMode);
			leaderPager.setAdapter(leaderAdapter);
			leaderIndicator.setViewPager(leaderPager);
			leaderIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the fields in a fixed order and toasts only the first problem found, returning true
	 * only when all pass: a checked road, at least one of sanFlag, singleFlag and vipFlag, a start
	 * month, a travel city, a travel entry, a resume type, a group and a non-empty city text.
	 * Photos, the two guide-type flags and the text inputs are not required.
	 */
	private boolean validateInput()
	{
		boolean rtType = false;
		// This local roadList shadows the field and holds the adapter's checked values as strings,
		// not TokenInfo items.
		List<String> roadList = roadAdapter.getCheckedValues();
		if (roadList.size() == 0)
			Toast.makeText(this, getString(R.string.cat_role_list_op_empty_road), Toast.LENGTH_LONG).show();
		else if (sanFlag == 0 && singleFlag == 0 && vipFlag == 0)
			Toast.makeText(this, getString(R.string.cat_role_list_op_empty_tour), Toast.LENGTH_LONG).show();
		else if (dateMillis == null || dateMillis.isEmpty())
			Toast.makeText(this, getString(R.string.cat_role_total_start_hint), Toast.LENGTH_LONG).show();
		else if (travelAreaId == null || travelAreaId.isEmpty())
			Toast.makeText(this, getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
		else if (travelId == 0)
			Toast.makeText(this, getString(R.string.caat_role_op_travel_hint), Toast.LENGTH_LONG).show();
		else if (resumeType == 0)
			Toast.makeText(this, getString(R.string.cat_role_list_total_empty_resume), Toast.LENGTH_LONG).show();
		else if (groupId == 0)
			Toast.makeText(this, getString(R.string.cat_role_list_oversea_empty_group), Toast.LENGTH_LONG).show();
		else if (cityText.getText().toString().isEmpty())
			Toast.makeText(this, getString(R.string.cat_role_total_city_inp), Toast.LENGTH_LONG).show();
		else
			rtType = true;
		return rtType;
	}

	/**
	 * Adds the form values to the given map and returns that same map. Checked road values are
	 * joined with "-", so "3" and "7" give "3-7", the format applyTotalInfo splits; a single value
	 * gives no separator. Some keys differ from those read back: the start month goes out as "edt"
	 * and the texts as "ref" and "exp". uid comes from the preference store, not from userId.
	 */
	private Map collectParams(Map params)
	{
		StringBuffer sbRoad = new StringBuffer();
		List<String> roadList = roadAdapter.getCheckedValues();
		for (int i = 0; i < roadList.size(); i ++)
		{
			sbRoad.append(roadList.get(i));
			if (i != roadList.size() - 1)
				sbRoad.append("-");
		}
		params.put("lcat", sbRoad.toString());
		params.put("uid", Applications.preferenceStore.get("uid"));
		params.put("s1", sanFlag);
		params.put("s2", singleFlag);
		params.put("s3", vipFlag);
		params.put("travel", travelId);
		params.put("area", areaId);
		params.put("s4", domesticFlag);
		params.put("s5", inboundFlag);
		params.put("gc", tourHaveFlag);
		params.put("lc", leaderHaveFlag);
		params.put("org", groupId);
		params.put("rs", resumeType);
		params.put("edt", dateMillis);
		params.put("ref", recommendInput.getText().toString());
		params.put("exp", experienceInput.getText().toString());
		// fileIds is filled by the send click handler before SubmitTask starts; "files" is left
		// out entirely when it is empty.
		if (fileIds.size() > 0)
			params.put("files", fileIds);
		return params;
	}

	/**
	 * Fills travelCityList and travelCityNames in the same order, so index i in the picker's name
	 * array maps to the model at index i, whose key becomes travelAreaId.
	 */
	private void buildTravelCities(List cities)
	{
		travelCityList = new ArrayList<>();
		travelCityNames = new String[cities.size()];
		for (int i = 0; i < cities.size(); i ++)
		{
			Map city = (Map) cities.get(i);
			travelCityList.add(new DualTextModel((String)city.get("id"), (String)city.get("name")));
			travelCityNames[i] = (String)city.get("name");
		}
	}

	/**
	 * Builds groupNames and groupList in step from "oid" and "oname" entries, so the group
	 * picker's index selects the id in groupList. "oid" must be an Integer for the int cast.
	 */
	private void buildGroups(List groups)
	{
		groupList = new ArrayList<>();
		groupNames = new String[groups.size()];
		for (int i = 0; i < groups.size(); i ++)
		{
			Map group = (Map) groups.get(i);
			groupList.add(new IdNamePair((int)group.get("oid"), (String)group.get("oname")));
			groupNames[i] = (String)group.get("oname");
		}
	}

	/**
	 * Builds cityNames and cityList in step from "aid", "name" and "pid", so the picker index maps
	 * into cityList for areaId. The name array uses toString, so an entry without "name" throws
	 * NullPointerException here.
	 */
	private void buildCities(List cities)
	{
		cityNames = new String[cities.size()];
		cityList = new ArrayList<>();
		for (int i = 0; i < cities.size(); i ++)
		{
			Map item = (Map) cities.get(i);
			cityNames[i] = item.get("name").toString();
			cityList.add(new LabelValue((String)item.get("aid"), (String)item.get("name"), (String)item.get("pid")));
		}
	}

	/**
	 * Handles three request codes: 1000 carries leader images, 2000 tour images, and 200 a travel
	 * entry from CitySortActivity. The result code is not checked; only a non-null Intent is
	 * needed. For images, "imgs" and "ids" are read as parallel lists, so id i belongs to image i.
	 */
	@Override
	protected void onActivityResult(int reqCode, int rtCode, Intent data)
	{
		if (reqCode == 1000 &&
			data != null)
		{
			ArrayList<String> imgCache = data.getStringArrayListExtra("imgs");
			ArrayList<String> imgIds = data.getStringArrayListExtra("ids");
			// An empty image list puts back the single leader placeholder, checks and re-enables
			// the "no" radio, and hides the indicator.
			if (imgCache.size() == 0)
			{
				RadioButton noItem = (RadioButton) leaderGroup.getChildAt(1);
				noItem.setChecked(true);
				noItem.setEnabled(true);
				leaderAdapter.getCurrentImage().setEnabled(false);
				leaderImages = new ArrayList<>();
				leaderImages.add(new ImageDataModel(false, R.mipmap.leader_title));
				leaderAdapter = new ImagePagerAdapter(this, leaderImages, viewMode);
				leaderPager.setAdapter(leaderAdapter);
				leaderIndicator.setViewPager(leaderPager);
				leaderIndicator.setVisibility(View.GONE);
			}
			else
			{
				leaderImages = new ArrayList<>();
				for (int i = 0; i < imgCache.size(); i++)
				{
					Uri imgUri = Uri.parse(imgCache.get(i));
					ImageDataModel model = new ImageDataModel(true, imgUri);
					model.setFileId(imgIds.get(i));
					leaderImages.add(model);
				}
				// Checking the first radio fires the group listener, which sets leaderHaveFlag to
				// 1 and enables the pager's current image.
				RadioButton hasItem = (RadioButton) leaderGroup.getChildAt(0);
				hasItem.setChecked(true);
				// adapter
				leaderAdapter = new ImagePagerAdapter(this, leaderImages, viewMode);
				leaderPager.setAdapter(leaderAdapter);
				leaderIndicator.setViewPager(leaderPager);
				leaderIndicator.setVisibility(View.VISIBLE);
			}
		}
		else if (reqCode == 2000 &&
				 data != null)
		{
			ArrayList<String> imgCache = data.getStringArrayListExtra("imgs");
			ArrayList<String> imgIds = data.getStringArrayListExtra("ids");
			// Mirrors the leader branch for tour images, with the tour placeholder and
			// UploadImagePagerAdapter.
			if (imgCache.size() == 0)
			{
				RadioButton noItem = (RadioButton) tourGroup.getChildAt(1);
				noItem.setChecked(true);
				noItem.setEnabled(true);
				tourAdapter.getCurrentImage().setEnabled(false);
				tourImages = new ArrayList<>();
				tourImages.add(new ImageDataModel(false, R.mipmap.tour_title));
				tourAdapter = new UploadImagePagerAdapter(this, tourImages, viewMode);
				tourPager.setAdapter(tourAdapter);
				tourIndicator.setViewPager(tourPager);
				tourIndicator.setVisibility(View.GONE);
			}
			else
			{
				tourImages = new ArrayList<>();
				for (int i = 0; i < imgCache.size(); i++)
				{
					Uri imgUri = Uri.parse(imgCache.get(i));
					ImageDataModel model = new ImageDataModel(true, imgUri);
					model.setFileId(imgIds.get(i));
					tourImages.add(model);
				}
				RadioButton hasItem = (RadioButton) tourGroup.getChildAt(0);
				hasItem.setChecked(true);
				// adapter
				tourAdapter = new UploadImagePagerAdapter(this, tourImages, viewMode);
				tourPager.setAdapter(tourAdapter);
				tourIndicator.setVisibility(View.VISIBLE);
				tourIndicator.setViewPager(tourPager);
			}
		}
		else if (reqCode == 200 &&
				 data != null)
		{
			// A null model leaves travelId and the shown text as they were.
			CitySortModel returnValue = (CitySortModel) data.getSerializableExtra("model");
			if (returnValue != null)
			{
				travelId = returnValue.getId();
				travelText.setText(returnValue.getName());
			}
		}
	}

	/**
	 * Maps each check box to its 0/1 flag and colours its text white when checked and black
	 * otherwise. It runs both on taps and when applyTotalInfo checks a box in code.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
	{
		switch (compoundButton.getId())
		{
			case R.id.main_list_total_domestic_check:
				if (isChecked)
				{
					domesticFlag = 1;
					domesticCheck.setTextColor(Color.WHITE);
				}
				else
				{
					domesticFlag = 0;
					domesticCheck.setTextColor(Color.BLACK);
				}
			break;
			case R.id.main_list_total_inbound_check:
				if (isChecked)
				{
					inboundFlag = 1;
					inboundCheck.setTextColor(Color.WHITE);
				}
				else
				{
					inboundFlag = 0;
					inboundCheck.setTextColor(Color.BLACK);
				}
			break;
			case R.id.cat_list_total_tour_san:
				if (isChecked)
				{
					sanFlag = 1;
					sanCheck.setTextColor(Color.WHITE);
				}
				else
				{
					sanFlag = 0;
					sanCheck.setTextColor(Color.BLACK);
				}
			break;
			case R.id.cat_list_total_tour_single:
				if (isChecked)
				{
					singleFlag = 1;
					singleCheck.setTextColor(Color.WHITE);
				}
				else
				{
					singleFlag = 0;
					singleCheck.setTextColor(Color.BLACK);
				}
			break;
			case R.id.cat_list_total_tour_vip:
				if (isChecked)
				{
					vipFlag = 1;
					vipCheck.setTextColor(Color.WHITE);
				}
				else
				{
					vipFlag = 0;
					vipCheck.setTextColor(Color.BLACK);
				}
			break;
		}
	}

	/**
	 * Handles the three radio groups by group id. The have/no groups set their flag and enable or
	 * disable the current image of their pager; the resume group sets resumeType to 1 or 2. The
	 * selected button's text turns white and the other's black; any other selected id changes
	 * nothing.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int selectId)
	{
		switch (group.getId())
		{
			case R.id.main_list_total_tour_group:
				if (selectId == R.id.main_list_total_tour_have)
				{
					tourHaveFlag = 1;
					RadioButton hasItem = (RadioButton) tourGroup.getChildAt(0);
					hasItem.setTextColor(Color.WHITE);
					RadioButton noItem = (RadioButton) tourGroup.getChildAt(1);
					noItem.setTextColor(Color.BLACK);
					tourAdapter.getCurrentImage().setEnabled(true);
				}
				else if (selectId == R.id.main_list_total_tour_no)
				{
					tourHaveFlag = 0;
					RadioButton hasItem = (RadioButton) tourGroup.getChildAt(0);
					hasItem.setTextColor(Color.BLACK);
					RadioButton noItem = (RadioButton) tourGroup.getChildAt(1);
					noItem.setTextColor(Color.WHITE);
					tourAdapter.getCurrentImage().setEnabled(false);
				}
			break;
			case R.id.main_list_total_leader_group:
				if (selectId == R.id.main_list_total_leader_have)
				{
					leaderHaveFlag = 1;
					RadioButton hasItem = (RadioButton) leaderGroup.getChildAt(0);
					hasItem.setTextColor(Color.WHITE);
					RadioButton noItem = (RadioButton) leaderGroup.getChildAt(1);
					noItem.setTextColor(Color.BLACK);
					leaderAdapter.getCurrentImage().setEnabled(true);
				}
				else if (selectId == R.id.main_list_total_leader_no)
				{
					leaderHaveFlag = 0;
					RadioButton hasItem = (RadioButton) leaderGroup.getChildAt(0);
					hasItem.setTextColor(Color.BLACK);
					RadioButton noItem = (RadioButton) leaderGroup.getChildAt(1);
					noItem.setTextColor(Color.WHITE);
					leaderAdapter.getCurrentImage().setEnabled(false);
				}
			break;
			case R.id.main_list_total_resum_group:
				if (selectId == R.id.main_list_total_full_radio)
				{
					resumeType = 1;
					RadioButton full = (RadioButton) resumeGroup.getChildAt(0);
					full.setTextColor(Color.WHITE);
					RadioButton part = (RadioButton) resumeGroup.getChildAt(1);
					part.setTextColor(Color.BLACK);
				}
				else if (selectId == R.id.main_list_total_part_radio)
				{
					resumeType = 2;
					RadioButton full = (RadioButton) resumeGroup.getChildAt(0);
					full.setTextColor(Color.BLACK);
					RadioButton part = (RadioButton) resumeGroup.getChildAt(1);
					part.setTextColor(Color.WHITE);
				}
			break;
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.main_list_total_leader_left_btn:
				// The arrows wrap around: with three images, left from page 0 goes to page 2 and
				// right from page 2 goes to page 0. With one image they do nothing.
				if (leaderImages.size() > 1)
				{
					if (leaderPager.getCurrentItem() == 0) leaderPager.setCurrentItem(leaderImages.size() - 1, true);
					else leaderPager.setCurrentItem(leaderPager.getCurrentItem() - 1, true);
				}
			break;
			case R.id.main_list_total_leader_right_btn:
				if (leaderImages.size() > 1)
				{
					if (leaderPager.getCurrentItem() == leaderImages.size() - 1) leaderPager.setCurrentItem(0, true);
					else leaderPager.setCurrentItem(leaderPager.getCurrentItem() + 1, true);
				}
			break;
			case R.id.main_list_total_tour_left_btn:
				if (tourImages.size() > 1)
				{
					if (tourPager.getCurrentItem() == 0) tourPager.setCurrentItem(tourImages.size() - 1, true);
					else tourPager.setCurrentItem(tourPager.getCurrentItem() - 1, true);
				}
			break;
			case R.id.main_list_total_tour_right_btn:
				if (tourImages.size() > 1)
				{
					if (tourPager.getCurrentItem() == tourImages.size() - 1) tourPager.setCurrentItem(0, true);
					else tourPager.setCurrentItem(tourPager.getCurrentItem() + 1, true);
				}
			break;
			case R.id.cat_role_total_date_inp:
				// Final because the picker callback uses it to show the chosen month.
				final DateFormat dateFormatter = new SimpleDateFormat("yyyy - MM");
				Calendar beg = Calendar.getInstance();
				// The picker opens at the month already shown, parsed with the same pattern; if
				// parsing fails it opens at the current time.
				if (dateText.getText().toString() != null && !dateText.getText().toString().isEmpty())
				{
					try
					{
						beg.setTime(dateFormatter.parse(dateText.getText().toString()));
					}
					catch (ParseException exp) {}
				}
				Dialog dateDlg = new WheelMonthPickerDialog(this, beg, false,
					new WheelMonthPickerDialog.OnMonthPickedListener()
					{
						@Override
						public void onConfirm(Dialog dialog, Calendar cycleDate)
						{
							dialog.dismiss();
							// Months that isInvalidMonth rejects get a toast and leave dateMillis
							// and the text as they were.
							boolean isOld = Applications.instance.isInvalidMonth(cycleDate);
							if (isOld)
								Toast.makeText(CatTotalActivity.this, getString(R.string.skill_month_select_error), Toast.LENGTH_LONG).show();
							else
							{
								dateMillis = String.valueOf(cycleDate.getTimeInMillis());
								dateText.setText(dateFormatter.format(cycleDate.getTime()));
							}
						}

						@Override
						public void onCancel(Dialog dialog)
						{
							dialog.dismiss();
						}
					}, getString(R.string.select_dlg_date));
				dateDlg.show();
			break;
			case R.id.cat_role_total_travel_inp:
				// The travel entry picker needs the travel city id, passed as "city_id" with "cat"
				// 2; the pick comes back through onActivityResult under code 200.
				if (travelAreaId == null || travelAreaId.isEmpty())
				{
					Toast.makeText(this, getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, CitySortActivity.class);
					intent.putExtra("city_id", travelAreaId);
					intent.putExtra("cat", 2);
					startActivityForResult(intent, 200);
				}
			break;
			case R.id.cat_role_total_travel_city_inp:
				// Opens only after LoadChinaCityTask has filled the names, otherwise the tap does
				// nothing. The picker starts at the current text, or at the first name when the
				// text is empty.
				if (travelCityNames != null && travelCityNames.length > 0)
				{
					String defValue;
					if (travelCityText.getText().toString() != null && !travelCityText.getText().toString().isEmpty())
						defValue = travelCityText.getText().toString();
					else
					{
						defValue = travelCityNames[0];
					}
					ListPickerDialog cityDialog = new ListPickerDialog(
						CatTotalActivity.this,
						travelCityNames,
						defValue,
						new ListPickerDialog.ListPickerListener()
						{
							@Override
							public void onCancel(Dialog dialog)
							{
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String name, int index)
							{
								dialog.dismiss();
								travelCityText.setText(name);
								// index is the position in travelCityNames, which lines up with
								// travelCityList.
								travelAreaId = travelCityList.get(index).getKey();
							}
						},
						getString(R.string.select_dlg_city));
					cityDialog.show();
				}
			break;
			case R.id.cat_role_total_group_sel:
				// Unlike the city pickers, a group list that is not loaded or is empty shows an
				// error toast.
				if (groupNames == null || groupNames.length == 0)
					Toast.makeText(this, getString(R.string.error_data), Toast.LENGTH_LONG).show();
				else
				{
					String defValue;
					if (groupText.getText().toString() != null && !groupText.getText().toString().isEmpty())
						defValue = groupText.getText().toString();
					else
					{
						defValue = groupNames[0];
					}
					ListPickerDialog groupDialog = new ListPickerDialog(
						CatTotalActivity.this,
						groupNames,
						defValue,
						new ListPickerDialog.ListPickerListener()
						{
							@Override
							public void onCancel(Dialog dialog)
							{
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String name, int index)
							{
								dialog.dismiss();
								groupText.setText(name);
								// groupList is built in the same order as groupNames, so the index
								// selects the matching id.
								groupId = groupList.get(index).getId();
							}
						},
						getString(R.string.select_dlg_group));
					groupDialog.show();
				}
			break;
			case R.id.cat_role_total_city_inp:
				// Same picker steps for the home city, using the lists LoadCityTask fills.
				if (cityNames != null && cityNames.length > 0)
				{
					String defValue;
					if (cityText.getText().toString() != null && !cityText.getText().toString().isEmpty())
						defValue = cityText.getText().toString();
					else
					{
						defValue = cityNames[0];
					}
					ListPickerDialog cityDialog = new ListPickerDialog(
						CatTotalActivity.this,
						cityNames,
						defValue,
						new ListPickerDialog.ListPickerListener()
						{
							@Override
							public void onCancel(Dialog dialog)
							{
								dialog.dismiss();
							}

							@Override
							public void onItemSelected(Dialog dialog, String name, int index)
							{
								dialog.dismiss();
								cityText.setText(name);
								// areaId takes getId of the entry at the picked index in
								// cityList.
								areaId = cityList.get(index).getId();
							}
						},
						getString(R.string.select_dlg_city));
					cityDialog.show();
				}
			break;
			case R.id.main_list_total_send_btn:
				// validateInput shows its own toast on failure, so nothing else happens then.
				if (validateInput())
				{
					// collect the ids again so a repeated submit does not send duplicates
					fileIds.clear();
					// Tour ids come first, then leader ids; images whose file id is null are
					// skipped.
					if (tourImages.size() > 0)
					{
						for (int i = 0; i < tourImages.size(); i ++)
							if (tourImages.get(i).getFileId() != null) fileIds.add(tourImages.get(i).getFileId());
					}
					if (leaderImages.size() > 0)
					{
						for (int i = 0; i < leaderImages.size(); i ++)
							if (leaderImages.get(i).getFileId() != null) fileIds.add(leaderImages.get(i).getFileId());
					}
					// The network is checked again at send time; SubmitTask reads the fields
					// through collectParams.
					if (Applications.isNetworkAvailable(this))
						new SubmitTask().execute();
					else Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				}
			break;
			case R.id.cat_list_total_back:
				// Back finishes with the same slide animation used after a successful submit.
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		}
	}

	/**
	 * Sets up the screen and starts the loads. When the network is unavailable only a toast is
	 * shown and the form widgets are not looked up or wired, so their fields stay null; the back
	 * button is wired in both cases.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cat_total);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.cat_total_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);
		// Created before the network check, so the list exists even when the form is not set up.
		fileIds = new ArrayList<>();
		Intent intent = getIntent();
		viewMode = intent.getBooleanExtra("view", false);

		if (!Applications.isNetworkAvailable(this))
			Toast.makeText(CatTotalActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		else
		{
			// init
			state = intent.getIntExtra("state", 0);
			// In view mode the account comes from the "uid" extra; otherwise from the preference
			// store.
			userId = viewMode ? intent.getStringExtra("uid") : (String) Applications.preferenceStore.get("uid");
			// image data
			leaderImages = new ArrayList<>();
			tourImages = new ArrayList<>();
			// Each pager starts with one placeholder image; real images later replace the whole
			// list along with a new adapter.
			leaderImages.add(new ImageDataModel(false, R.mipmap.leader_title));
			tourImages.add(new ImageDataModel(false, R.mipmap.tour_title));
			// road
			roadGrid = (GridView) findViewById(R.id.cat_list_total_road_grid);
			// The grid gets an empty adapter first, so validateInput and collectParams have an
			// adapter before LoadRoadTask replaces it.
			roadAdapter = new MultiCheckAdapter(this, new ArrayList<TokenInfo>(), viewMode);
			roadGrid.setAdapter(roadAdapter);
			new LoadRoadTask().execute();
			// service type
			sanCheck = (CheckBox) findViewById(R.id.cat_list_total_tour_san);
			sanCheck.setOnCheckedChangeListener(this);
			singleCheck = (CheckBox) findViewById(R.id.cat_list_total_tour_single);
			singleCheck.setOnCheckedChangeListener(this);
			vipCheck = (CheckBox) findViewById(R.id.cat_list_total_tour_vip);
			vipCheck.setOnCheckedChangeListener(this);
			// leader
			leaderPager = (ViewPager) findViewById(R.id.main_list_total_leader_pager);
			leaderAdapter = new ImagePagerAdapter(this, leaderImages, viewMode);
			leaderPager.setAdapter(leaderAdapter);
			leaderIndicator = (CircleIndicator) findViewById(R.id.main_list_total_leader_indicator);
			leaderIndicator.setViewPager(leaderPager);
			// The indicator stays hidden while only the placeholder is shown; it becomes visible
			// when real images arrive.
			leaderIndicator.setVisibility(View.GONE);
			leaderLeftBtn = (Button) findViewById(R.id.main_list_total_leader_left_btn);
			leaderLeftBtn.setOnClickListener(this);
			leaderRightBtn = (Button) findViewById(R.id.main_list_total_leader_right_btn);
			leaderRightBtn.setOnClickListener(this);
			// tour guide
			tourPager = (ViewPager) findViewById(R.id.main_list_total_tour_pager);
			tourAdapter = new UploadImagePagerAdapter(this, tourImages, viewMode);
			tourPager.setAdapter(tourAdapter);
			tourIndicator = (CircleIndicator) findViewById(R.id.main_list_total_tour_indicator);
			tourIndicator.setViewPager(tourPager);
			tourIndicator.setVisibility(View.GONE);
			tourLeftBtn = (Button) findViewById(R.id.main_list_total_tour_left_btn);
			tourLeftBtn.setOnClickListener(this);
			tourRightBtn = (Button) findViewById(R.id.main_list_total_tour_right_btn);
			tourRightBtn.setOnClickListener(this);
			// radio
			leaderGroup = (RadioGroup) findViewById(R.id.main_list_total_leader_group);
			leaderGroup.setOnCheckedChangeListener(this);
			tourGroup = (RadioGroup) findViewById(R.id.main_list_total_tour_group);
			tourGroup.setOnCheckedChangeListener(this);
			resumeGroup = (RadioGroup) findViewById(R.id.main_list_total_resum_group);
			resumeGroup.setOnCheckedChangeListener(this);
			// domestic
			domesticCheck = (CheckBox) findViewById(R.id.main_list_total_domestic_check);
			domesticCheck.setOnCheckedChangeListener(this);
			inboundCheck = (CheckBox) findViewById(R.id.main_list_total_inbound_check);
			inboundCheck.setOnCheckedChangeListener(this);
			// start date
			dateText = (TextView) findViewById(R.id.cat_role_total_date_inp);
			dateText.setOnClickListener(this);
			// travel city in China
			travelCityText = (TextView) findViewById(R.id.cat_role_total_travel_city_inp);
			travelCityText.setOnClickListener(this);
			travelText = (TextView) findViewById(R.id.cat_role_total_travel_inp);
			travelText.setOnClickListener(this);
			// Each load task fills its lists on the main thread in onPostExecute; until then the
			// matching picker does nothing or shows a toast.
			new LoadChinaCityTask().execute();
			// belong group
			groupText = (TextView) findViewById(R.id.cat_role_total_group_sel);
			groupText.setOnClickListener(this);
			new LoadGroupTask().execute();
			// recommend
			recommendInput = (EditText) findViewById(R.id.cat_role_total_recommend_inp);
			// city
			cityText = (TextView) findViewById(R.id.cat_role_total_city_inp);
			cityText.setOnClickListener(this);
			new LoadCityTask().execute();
			experienceInput = (EditText) findViewById(R.id.cat_role_total_experience_inp);
			// skill recovery
			if (state > 0)
			{
				if (Applications.isNetworkAvailable(this))
					new LoadSkillTotalTask().execute();
				else Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
			}
			sendBtn = (Button) findViewById(R.id.main_list_total_send_btn);
			sendBtn.setOnClickListener(this);
		}
		ImageView back = (ImageView) findViewById(R.id.cat_list_total_back);
		back.setOnClickListener(this);

		// Every child of the form is disabled, then the pager arrows are enabled again so images
		// can still be browsed, and the send button is hidden. userId is read from the extra again
		// here.
		if (viewMode)
		{
			LinearLayout parent = (LinearLayout) findViewById(R.id.total_parent);
			ImageUtils.disableChildren(parent);
			userId = getIntent().getStringExtra("uid");
			// Offline the buttons were never looked up.
			if (sendBtn == null) return;
			leaderLeftBtn.setEnabled(true);
			leaderRightBtn.setEnabled(true);
			tourLeftBtn.setEnabled(true);
			tourRightBtn.setEnabled(true);
			sendBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the soft keyboard each time the screen pauses, using the decor view's window token.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Posts the common params to the group URL and, when return_code is "SUCCESS", builds the
	 * group lists. A RestClientException is swallowed and yields null, which onPostExecute ignores
	 * without a message.
	 */
	class LoadGroupTask extends AsyncTask<String, String, Map>
	{
		@Override
		protected Map doInBackground(String... params)
		{
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_get_total_belong_group), new String[0]);
			Map<String, Object> valueMap = new HashMap<>();
			Applications.instance.addCommonParams(valueMap);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			// Both converters are appended to the template's defaults, and the reply is read as a
			// Map.
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map response = null;
			try
			{
				response = restTemplate.postForObject(url, valueMap, Map.class);
			}
			catch (RestClientException ex){}
			return response;
		}

		@Override
		protected void onPostExecute(Map response)
		{
			if (response != null)
			{
				// return_code is read with toString, so a reply without it throws
				// NullPointerException; any other code shows err_code_desc.
				String rCode = response.get("return_code").toString();
				if (rCode.equals("SUCCESS"))
				{
					buildGroups((List) response.get("data"));
				}
				else
				{
					Toast.makeText(CatTotalActivity.this, response.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Same request steps for roads; on success it rebuilds roadList, replaces the grid adapter and
	 * sizes the grid for roadList.size() items. Saved road checks are marked by applyTotalInfo
	 * only when roadList is already set.
	 */
	class LoadRoadTask extends AsyncTask<String, String, Map>
	{
		@Override
		protected Map doInBackground(String... params)
		{
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_get_road_data), new String[0]);
			Map<String, Object> valueMap = new HashMap<>();
			Applications.instance.addCommonParams(valueMap);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map response = null;
			try
			{
				response = restTemplate.postForObject(url, valueMap, Map.class);
			}
			catch (RestClientException ex){}
			return response;
		}

		@Override
		protected void onPostExecute(Map response)
		{
			if (response != null)
			{
				String rCode = response.get("return_code").toString();
				if (rCode.equals("SUCCESS"))
				{
					buildRoadList((List) response.get("data"));
					roadAdapter = new MultiCheckAdapter(CatTotalActivity.this, roadList, viewMode);
					roadGrid.setAdapter(roadAdapter);
					Applications.instance.setGridViewHeight(roadGrid, roadList.size());
				}
				else
				{
					Toast.makeText(CatTotalActivity.this, response.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Loads the home city list into cityNames and cityList; until it succeeds the city picker does
	 * nothing.
	 */
	class LoadCityTask extends AsyncTask<String, String, Map>
	{
		@Override
		protected Map doInBackground(String... params)
		{
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_myschedule_get_city_country), new String[0]);
			Map<String, Object> valueMap = new HashMap<>();
			Applications.instance.addCommonParams(valueMap);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map response = null;
			try
			{
				response = restTemplate.postForObject(url, valueMap, Map.class);
			}
			catch (RestClientException ex){}
			return response;
		}

		@Override
		protected void onPostExecute(Map response)
		{
			if (response != null)
			{
				String rCode = response.get("return_code").toString();
				if (rCode.equals("SUCCESS"))
				{
					buildCities((List) response.get("data"));
				}
				else
				{
					Toast.makeText(CatTotalActivity.this, response.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Loads the travel city list; the travel city picker and, through travelAreaId, the travel
	 * entry picker depend on it.
	 */
	class LoadChinaCityTask extends AsyncTask<String, String, Map>
	{
		@Override
		protected Map doInBackground(String... params)
		{
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_get_china_city_data), new String[0]);
			Map<String, Object> valueMap = new HashMap<>();
			Applications.instance.addCommonParams(valueMap);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map response = null;
			try
			{
				response = restTemplate.postForObject(url, valueMap, Map.class);
			}
			catch (RestClientException ex){}
			return response;
		}

		@Override
		protected void onPostExecute(Map response)
		{
			if (response != null)
			{
				String rCode = response.get("return_code").toString();
				if (rCode.equals("SUCCESS"))
				{
					buildTravelCities((List) response.get("data"));
				}
				else
				{
					Toast.makeText(CatTotalActivity.this, response.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Loads the saved values for userId and hands the "info" map to applyTotalInfo. A loading
	 * dialog is shown before the request and dismissed in onPostExecute whatever the outcome.
	 */
	class LoadSkillTotalTask extends AsyncTask<Map, String, Map>
	{
		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new LoadingDialog(CatTotalActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(Map... params)
		{
			String url = Applications.buildUrl(getString(R.string.url_get_skill_total), new String[0]);
			Map<String, Object> param = new HashMap<>();
			Applications.instance.addCommonParams(param);
			// Put after the common params, so it replaces any "uid" they already hold.
			param.put("uid", userId);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map response = null;
			try
			{
				response = restTemplate.postForObject(url, param, Map.class);
			}
			catch (RestClientException exp){}
			return response;
		}

		@Override
		protected void onPostExecute(Map response)
		{
			progressDialog.dismiss();
			if (response != null)
			{
				String rCode = response.get("return_code").toString();
				if (rCode.equals("SUCCESS"))
				{
					Map info = (Map) response.get("info");
					applyTotalInfo(info);
				}
				else
				{
					Toast.makeText(CatTotalActivity.this, (String) response.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Posts the form built by collectParams to the register URL. On "SUCCESS" it shows return_msg
	 * and finishes with a slide animation; on another code it shows err_code_desc; a null reply,
	 * including one from a swallowed RestClientException, shows the generic error_data toast.
	 */
	class SubmitTask extends AsyncTask<Map, String, Map>
	{
		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new LoadingDialog(CatTotalActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(Map... params)
		{
			String url = Applications.buildUrl(getString(R.string.url_register_skill_total), new String[0]);
			Map<String, Object> param = new HashMap<>();
			Applications.instance.addCommonParams(param);
			// collectParams fills and returns the same map after the common params are in it, so
			// form keys replace any common keys with the same name.
			param = collectParams(param);
			ClientHttpRequestFactory factory = Applications.createRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			Map response = null;
			try
			{
				response = restTemplate.postForObject(url, param, Map.class);
			}
			catch (RestClientException exp){}

			return response;
		}

		@Override
		protected void onPostExecute(Map returnValue)
		{
			progressDialog.dismiss();
			if (returnValue != null)
			{
				String rCode = returnValue.get("return_code").toString();
				if (rCode.equals("SUCCESS"))
				{
					Toast.makeText(CatTotalActivity.this, (String) returnValue.get("return_msg"), Toast.LENGTH_LONG).show();
					// The screen closes only on success, so a failed submit keeps the form and its
					// values for another try.
					CatTotalActivity.this.finish();
					CatTotalActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				}
				else
				{
					Toast.makeText(CatTotalActivity.this, (String)returnValue.get("err_code_desc"), Toast.LENGTH_SHORT).show();
				}
			}
			else Toast.makeText(CatTotalActivity.this, getString(R.string.error_data), Toast.LENGTH_LONG).show();
		}
	}
}
