/*
 * Collects the second page of a driver registration form and posts it to the server. onCreate
 * reads a CatDriverModel and a state flag from the intent, binds the radio groups, checkboxes and
 * pickers to this activity as their listener, and starts two background tasks that fill the city
 * and group pick lists. It then either restores the model into the widgets or applies defaults.
 * Each widget change passes through the two onCheckedChanged callbacks or the picker listeners in
 * onClick, which write the choice into the shared driverModel and recolor the labels. The send
 * button runs validateInput and then SubmitTask, which flattens the model with buildParams into a
 * POST and, on success, closes this screen and the CatDriverActivity held in its static
 * currentActivity.
 */
package com.calnedor.services.activity.roleCategory;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.CatDriverModel;
import com.calnedor.services.model.IdNamePair;
import com.calnedor.services.model.LabelValue;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelDatePickerDialog;
import com.calnedor.services.utils.dialog.WheelMonthPickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * One instance serves as listener for clicks, checkbox changes and radio group changes. Clicks and
 * checkbox events are told apart by view id, and radio events by comparing the group with its
 * fields.
 */
public class CatDriverNextActivity extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {


    //单选组
    private RadioGroup leaderGroup;//等级
    private RadioGroup licenceGroup;//驾照
    private RadioGroup airGroup;//空调
    private RadioGroup belongGroup;//车辆归属
    /**
     * Its choice decides whether scopeLayout, holding the three scope checkboxes, is shown, and
     * choosing shuttle clears the three scope flags in the model.
     */
    private RadioGroup regionGroup;//驾驶区域

    //复选框
    private CheckBox scope1Check;
    private CheckBox scope2Check;
    private CheckBox scope3Check;

    //线性布局
    private LinearLayout scopeLayout;

    //分组名称，发送按钮，驾照初次领取时间
    private TextView groupText;//分组
    private Button sendButton;//按钮发送
    private TextView driveDateText;//驾照初次领取时间

    //城市
    private TextView cityText;
    /**
     * Index i of cityNames and of cities describe the same server row, because loadCities fills
     * both in one loop; the city picker shows cityNames and reads cities at the chosen position.
     */
    private String[] cityNames;
    private List<LabelValue> cities;

    //分组
    private List<IdNamePair> groups;
    /**
     * Kept parallel to groups by index in loadGroups; the group picker shows these names and uses
     * the chosen position to read the id from groups.
     */
    private String[] groupNames;

    //推荐内容：
    private EditText recommendEdit;//推荐内容
    private TextView expiryDateText;//驾照有效期限

    /**
     * Shared form state: taken from the intent extra "modeldata" in onCreate, written by every
     * listener, checked by validateInput and flattened by buildParams.
     */
    private CatDriverModel driverModel;
    /**
     * Read from the intent extra "state" with default 0; any value above zero makes onCreate
     * restore driverModel into the widgets, otherwise setDefaults runs.
     */
    private int state;//标志

    /**
     * 构建参数
     */
    private Map buildParams(Map params) {
        // Fills the passed map in place and returns that same map. The uid comes from the
        // preference store rather than from the model.
        params.put("uid", Applications.preferenceStore.get("uid"));
        params.put("model", driverModel.getModelId());
        params.put("owner", driverModel.getOwnCar());
        params.put("org", driverModel.getGroupId());
        params.put("band", driverModel.getPin());
        params.put("vpd", driverModel.getValidDate());
        params.put("f1", driverModel.getInnerPhotoFlag());
        params.put("f2", driverModel.getOutsidePhotoFlag());
        params.put("f3", driverModel.getCommerPhotoFlag());
        params.put("f4", driverModel.getLicencePhotoFlag());
        params.put("f5", driverModel.getDrivingPhotoFlag());
        params.put("f6", driverModel.getOperatPhotoFlag());
        params.put("f7", driverModel.getLivePhotoFlag());
        params.put("vc", driverModel.getCarLevel());
        params.put("hc", driverModel.getAirCon());
        params.put("lc", driverModel.getLicence());
        params.put("af", driverModel.getOwnership());
        // s1 to s4 are 0/1 scope flags; after the shuttle region is chosen, s4 is 1 and s1 to s3
        // are 0.
        params.put("s1", driverModel.getCharter());
        params.put("s2", driverModel.getAirportPickup());
        params.put("s3", driverModel.getAirportDropOff());
        params.put("s4", driverModel.getShuttle());
        // The recommendation is read from the text box at send time, so the model's recommend
        // value only serves to fill the box in restoreSelections.
        params.put("ref", recommendEdit.getText().toString());
        // "edt" and "drv_time" carry epoch milliseconds as strings, written by the two date
        // pickers through setExpiryDate and setDriveDate.
        params.put("edt", driverModel.getExpiryDate());
        params.put("drv_time", driverModel.getDriveDate());
        // "area" carries the value the city picker stores with setAreaId.
        params.put("area", driverModel.getAreaId());
        return params;
    }

    /**
     * 设置默认值
     */
    private void setDefaults() {
        // Stores level 1, air con 1, licence 1 and ownership 2 (personal) in the model only. No
        // check call is made for those four groups here, so what they display depends on the
        // layout.
        driverModel.setCarLevel(1);
        driverModel.setAirCon(1);
        driverModel.setLicence(1);
        driverModel.setOwnership(2);
        driverModel.setAirportPickup(1);

        // Listeners are already registered, so this runs the checkbox callback (pickup 1, white
        // text). The check below runs the region callback, which shows the scope layout and sets
        // shuttle to 0.
        scope1Check.setChecked(true);
        regionGroup.check(R.id.cat_driver_next_region_seeing);
    }

    /**
     * 加载分组
     */
    private void loadGroups(List datas) {
        // Rebuilds both containers on each call, so a later response replaces the earlier lists.
        // Each row needs an Integer "oid" and a String "oname", or the casts throw
        // ClassCastException. Example: rows {oid 7, oname A} and {oid 9, oname B} give groupNames
        // [A, B], and picking position 1 later sets group id 9.
        groups = new ArrayList<IdNamePair>();
        groupNames = new String[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            Map data = (Map) datas.get(i);
            groups.add(new IdNamePair((Integer) data.get("oid"), (String) data.get("oname")));
            groupNames[i] = (String) data.get("oname");
        }
    }

    /**
     * 修改控件的状态
     */
    private void restoreSelections() {
        // Each check call fires onCheckedChanged for its group, which writes the same value back
        // into the model and paints the labels. A value outside the listed cases makes no check
        // call for that group.
        switch (driverModel.getCarLevel()) {
            case 1:
                leaderGroup.check(R.id.cat_driver_next_leader_general);
                break;
            case 2:
                leaderGroup.check(R.id.cat_driver_next_leader_coze);
                break;
            case 3:
                leaderGroup.check(R.id.cat_driver_next_leader_luxury);
                break;
            default:
                break;
        }
        switch (driverModel.getAirCon()) {
            case 0:
                airGroup.check(R.id.cat_driver_next_air_no);
                break;
            case 1:
                airGroup.check(R.id.cat_driver_next_air_have);
                break;
            default:
                break;
        }
        switch (driverModel.getLicence()) {
            case 0:
                licenceGroup.check(R.id.cat_driver_next_licence_no);
                break;
            case 1:
                licenceGroup.check(R.id.cat_driver_next_licence_have);
                break;
            default:
                break;
        }

        switch (driverModel.getOwnership()) {
            case 1:
                belongGroup.check(R.id.cat_driver_next_belong_unit);
                break;
            case 2:
                belongGroup.check(R.id.cat_driver_next_belong_personal);
                break;
            default:
                break;
        }
        // The first region check to seeing runs the region callback, which sets shuttle to 0.
        // Later checks of the same id do not fire again. So the shuttle branch below is reached
        // only when none of the three scope flags was 1.
        if (driverModel.getCharter() == 1) {
            scope3Check.setChecked(true);
            regionGroup.check(R.id.cat_driver_next_region_seeing);
        }
        if (driverModel.getAirportPickup() == 1) {
            scope1Check.setChecked(true);
            regionGroup.check(R.id.cat_driver_next_region_seeing);
        }
        if (driverModel.getAirportDropOff() == 1) {
            scope2Check.setChecked(true);
            regionGroup.check(R.id.cat_driver_next_region_seeing);
        }
        if (driverModel.getShuttle() == 1) {
            // Checking shuttle runs the region callback, which hides the scope layout and sets
            // charter, pickup and drop-off to 0 in the model.
            regionGroup.check(R.id.cat_driver_next_region_shuttle);
        }
        // These texts and names are shown without changing the model fields they come from.
        recommendEdit.setText(driverModel.getRecommend());
        groupText.setText(driverModel.getGroupName());

        // Drive date holds epoch milliseconds as a string. A null or non-numeric value throws
        // NumberFormatException.
        long time = Long.parseLong((driverModel.getDriveDate()));
        // The spaced pattern matches the one onClick uses to parse driveDateText back into a
        // Calendar, so reopening the drive date picker starts at the restored day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy - MM -  dd");

        Date date = new Date(time);
        driveDateText.setText(simpleDateFormat.format(date));//初次领取驾照时间

        // Expiry date holds epoch milliseconds, with the same parsing rule as
        // above.
        long longTime = Long.parseLong((driverModel.getExpiryDate()));
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy - MM -  dd");

        Date longDate = new Date(longTime);
        expiryDateText.setText(simpleDateFormat1.format(longDate));//有效期限

        cityText.setText(driverModel.getAreaName());
    }

    private void loadCities(List result) {
        // Same scheme as loadGroups: cityNames and cities are rebuilt in step, so one picker
        // position indexes both. The "cid" value becomes the LabelValue id, which the picker later
        // stores as the area id.
        cityNames = new String[result.size()];
        cities = new ArrayList<LabelValue>();
        for (int i = 0; i < result.size(); i++) {
            Map row = (Map) result.get(i);
            // "cname" goes through toString, so every row must carry it; a row without it throws
            // NullPointerException.
            cityNames[i] = row.get("cname").toString();
            cities.add(new LabelValue((String) row.get("cid"), (String) row.get("cname"), ""));
        }
    }

    /**
     * 校验输入
     */
    private boolean validateInput() {
        // Stops at the first failed rule and shows one toast per tap. Allowed ranges: car level
        // 1..3, air con 0/1, licence 0/1, ownership 1/2, group id nonzero, drive date non-empty.
        boolean result = false;

        // Area id is set only by the city picker, so sending is blocked until a city is chosen.
        if (driverModel.getAreaId() == null || driverModel.getAreaId().isEmpty()) {
            Toast.makeText(this, getString(R.string.cat_role_list_driver_empty_vc), Toast.LENGTH_LONG).show();
        } else if (driverModel.getCarLevel() != 1 && driverModel.getCarLevel() != 2 && driverModel.getCarLevel() != 3) {
            Toast.makeText(this, getString(R.string.cat_role_list_driver_empty_vc), Toast.LENGTH_LONG).show();
        } else if (driverModel.getAirCon() != 1 && driverModel.getAirCon() != 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_driver_empty_hc), Toast.LENGTH_LONG).show();
        } else if (driverModel.getLicence() != 1 && driverModel.getLicence() != 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_driver_empty_lc), Toast.LENGTH_LONG).show();
        } else if (driverModel.getOwnership() != 1 && driverModel.getOwnership() != 2) {
            Toast.makeText(this, getString(R.string.cat_role_list_driver_empty_af), Toast.LENGTH_LONG).show();
        } else if (driverModel.getGroupId() == 0) {
            Toast.makeText(this, getString(R.string.cat_role_list_oversea_empty_group), Toast.LENGTH_LONG).show();
        } else if (driverModel.getDriveDate() == null || driverModel.getDriveDate().isEmpty()) {
            Toast.makeText(this, getString(R.string.cat_role_list_driver_empty_dvtime), Toast.LENGTH_LONG).show();
        } else
            result = true;

        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // scope_1 drives pickup, scope_2 drop-off and scope_3 charter. White text marks checked
        // and black marks unchecked.
        switch (buttonView.getId()) {
            case R.id.cat_driver_next_scope_1:
                if (isChecked) {
                    // Programmatic setChecked calls in setDefaults and restoreSelections also
                    // reach this callback, but only when the checked state actually changes.
                    driverModel.setAirportPickup(1);
                    scope1Check.setTextColor(Color.WHITE);
                } else {
                    scope1Check.setTextColor(Color.BLACK);
                    driverModel.setAirportPickup(0);
                }
                break;
            case R.id.cat_driver_next_scope_2:
                if (isChecked) {
                    driverModel.setAirportDropOff(1);
                    scope2Check.setTextColor(Color.WHITE);
                } else {
                    driverModel.setAirportDropOff(0);
                    scope2Check.setTextColor(Color.BLACK);
                }
                break;
            case R.id.cat_driver_next_scope_3:
                if (isChecked) {
                    driverModel.setCharter(1);
                    scope3Check.setTextColor(Color.WHITE);
                } else {
                    driverModel.setCharter(0);
                    scope3Check.setTextColor(Color.BLACK);
                }
                break;
            default:
                break;
        }
    }

    /**
     * check的时候的，一些状态
     *
     * @param group
     * @param checkedId
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each branch stores the code for the chosen button, then paints that label white and the
        // others black by child index. The colors are right only while the layout keeps the order
        // general, coze, luxury for level; have then no for air and licence; personal then unit
        // for ownership; and seeing then shuttle for region.
        if (group == leaderGroup) {
            switch (checkedId) {
                case R.id.cat_driver_next_leader_general:
                    driverModel.setCarLevel(1);
                    ((RadioButton) leaderGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) leaderGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    ((RadioButton) leaderGroup.getChildAt(2)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_driver_next_leader_coze:
                    driverModel.setCarLevel(2);
                    ((RadioButton) leaderGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) leaderGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    ((RadioButton) leaderGroup.getChildAt(2)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_driver_next_leader_luxury:
                    driverModel.setCarLevel(3);
                    ((RadioButton) leaderGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) leaderGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    ((RadioButton) leaderGroup.getChildAt(2)).setTextColor(Color.WHITE);
                    break;
                default:
                    break;
            }
        } else if (group == airGroup) {
            switch (checkedId) {
                case R.id.cat_driver_next_air_have:
                    driverModel.setAirCon(1);
                    ((RadioButton) airGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) airGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_driver_next_air_no:
                    driverModel.setAirCon(0);
                    ((RadioButton) airGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) airGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    break;
                default:
                    break;
            }
        } else if (group == licenceGroup) {
            switch (checkedId) {
                case R.id.cat_driver_next_licence_have:
                    driverModel.setLicence(1);
                    ((RadioButton) licenceGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) licenceGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_driver_next_licence_no:
                    driverModel.setLicence(0);
                    ((RadioButton) licenceGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) licenceGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    break;
                default:
                    break;
            }
        } else if (group == belongGroup) {
            switch (checkedId) {
                case R.id.cat_driver_next_belong_personal:
                    driverModel.setOwnership(2);
                    ((RadioButton) belongGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) belongGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_driver_next_belong_unit:
                    driverModel.setOwnership(1);
                    ((RadioButton) belongGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) belongGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    break;
                default:
                    break;
            }
        } else if (group == regionGroup) {
            switch (checkedId) {
                // Showing the scope layout and zeroing shuttle keeps seeing and shuttle mutually
                // exclusive in the sent flags.
                case R.id.cat_driver_next_region_seeing:
                    scopeLayout.setVisibility(View.VISIBLE);
                    driverModel.setShuttle(0);
                    ((RadioButton) regionGroup.getChildAt(0)).setTextColor(Color.WHITE);
                    ((RadioButton) regionGroup.getChildAt(1)).setTextColor(Color.BLACK);
                    break;
                case R.id.cat_driver_next_region_shuttle:
                    scopeLayout.setVisibility(View.GONE);
                    ((RadioButton) regionGroup.getChildAt(0)).setTextColor(Color.BLACK);
                    ((RadioButton) regionGroup.getChildAt(1)).setTextColor(Color.WHITE);
                    // Zeroing the three scope flags here means a request with s4 equal to 1 always
                    // has s1 to s3 equal to 0.
                    driverModel.setShuttle(1);
                    driverModel.setCharter(0);
                    driverModel.setAirportPickup(0);
                    driverModel.setAirportDropOff(0);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Starts at the current time; each date picker opens at this value unless its text view
        // parses into a date.
        Calendar calendar = Calendar.getInstance();
        // Final because the drive date listener below formats its picked value with this same
        // pattern.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy - MM -  dd");
        switch (view.getId()) {
            case R.id.cat_driver_next_send_btn:
                // Validation runs before the network check, so its toasts appear even when
                // offline.
                if (validateInput()) {
                    if (Applications.isNetworkAvailable(this))
                        new SubmitTask().execute();
                    else
                        Toast.makeText(CatDriverNextActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.cat_driver_next_back:
                // No result is set before finishing, so changes made on this screen are not handed
                // back to the caller.
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.cat_driver_next_group_inp:
                // groupNames stays null until GroupTask delivers, so a tap before that shows the
                // error_data toast.
                if (groupNames != null && groupNames.length != 0) {
                    // Preselects the current group text, or the first name when the text is empty.
                    String value = groupText.getText().toString() == null || groupText.getText().toString().isEmpty() ? groupNames[0] : groupText.getText().toString();
                    new ListPickerDialog(CatDriverNextActivity.this, groupNames, value, new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String text, int position) {
                            dialog.dismiss();
                            groupText.setText(text);
                            driverModel.setGroupName(text);

                            // The position indexes the groups list built with groupNames. The name
                            // goes to setGroupName, which restoreSelections shows again, and the id
                            // goes to setGroupId, which is sent as "org".
                            driverModel.setGroupId(groups.get(position).getId());

                        }
                    }, getString(R.string.select_dlg_group)).show();
                } else {
                    Toast.makeText(CatDriverNextActivity.this, getString(R.string.error_data), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.cat_driver_next_date_txt://有效期限
                // A ParseException is ignored, leaving the picker at the current month.
                if (expiryDateText.getText().toString() != null && !expiryDateText.getText().toString().isEmpty()) {
                    try {
                        calendar.setTime(new SimpleDateFormat("yyyy - MM").parse(expiryDateText.getText().toString()));
                    } catch (ParseException ex) {
                    }
                }
                new WheelMonthPickerDialog(this, calendar, false, new WheelMonthPickerDialog.OnMonthPickedListener() {

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar cal) {
                        dialog.dismiss();

                        // When Applications.instance.isInvalidMonth returns true, only a toast is
                        // shown and neither the text nor the model changes.
                        if (Applications.instance.isInvalidMonth(cal)) {
                            Toast.makeText(CatDriverNextActivity.this, getString(R.string.skill_month_select_error), Toast.LENGTH_LONG).show();
                        } else {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy - MM");
                            expiryDateText.setText(simpleDateFormat.format(cal.getTime()));
                            // Stores the picked calendar as epoch milliseconds, the form
                            // restoreSelections parses with Long.parseLong.
                            driverModel.setExpiryDate(String.valueOf(cal.getTimeInMillis()));
                        }

                    }
                }, getString(R.string.select_dlg_date)).show();
                break;
            case R.id.cat_driver_next_get_date://初次领取驾照
                if (driveDateText.getText().toString() != null && !driveDateText.getText().toString().isEmpty()) {
                    try {
                        // A text that does not match the pattern is ignored and the picker opens
                        // at today.
                        calendar.setTime(simpleDateFormat.parse(driveDateText.getText().toString()));
                    } catch (ParseException ex) {
                    }
                }
                new WheelDatePickerDialog(this, calendar, false, new WheelDatePickerDialog.OnDatePickedListener() {

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, Calendar cal) {
                        dialog.dismiss();

                        // Uses the same month check as the expiry picker; on rejection the
                        // previous drive date stays in place.
                        if (Applications.instance.isInvalidMonth(cal)) {
                            Toast.makeText(CatDriverNextActivity.this, getString(R.string.skill_month_select_error), Toast.LENGTH_LONG).show();
                        } else {
                            driveDateText.setText(simpleDateFormat.format(cal.getTime()));
                            driverModel.setDriveDate(String.valueOf(cal.getTimeInMillis()));
                        }

                    }
                }, getString(R.string.select_dlg_date)).show();
                break;
            case R.id.cat_driver_next_city_inp:
                // Unlike the group picker, a tap before CountryTask has filled cityNames does
                // nothing and shows no message.
                if (cityNames != null && cityNames.length > 0) {
                    String value = cityText.getText().toString() == null || cityText.getText().toString().isEmpty() ? cityNames[0] : cityText.getText().toString();

                    new ListPickerDialog(this, cityNames, value, new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemSelected(Dialog dialog, String text, int position) {
                            dialog.dismiss();
                            cityText.setText(text);
                            driverModel.setAreaName(text);
                            // Besides the name, this fills the area id that validateInput
                            // requires and that is sent as "area".
                            driverModel.setAreaId(cities.get(position).getId());
                        }
                    }, getString(R.string.select_dlg_country)).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Applications.instance.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cat_driver_next);
        LinearLayout layout = (LinearLayout) findViewById(R.id.cat_driver_next_title_layout);
        Applications.instance.setupTitleLayout(layout);

        // In view-only mode the form is still filled as usual, then disabled at the end of
        // onCreate.
        boolean viewOnly = getIntent().getBooleanExtra("view", false);

        // Without a network nothing is bound or fetched: driverModel and the widget fields stay
        // null and only the back button gets a listener.
        if (Applications.isNetworkAvailable(this)) {
            driverModel = (CatDriverModel) getIntent().getSerializableExtra("modeldata");
            state = getIntent().getIntExtra("state", 0);
            // Listeners are attached before restoreSelections or setDefaults run, so their check
            // calls pass through the callbacks and keep the model and colors in step.
            leaderGroup = (RadioGroup) findViewById(R.id.cat_driver_next_leader_group);
            leaderGroup.setOnCheckedChangeListener(this);
            airGroup = (RadioGroup) findViewById(R.id.cat_driver_next_air_group);
            airGroup.setOnCheckedChangeListener(this);
            licenceGroup = (RadioGroup) findViewById(R.id.cat_driver_next_licence_group);
            licenceGroup.setOnCheckedChangeListener(this);
            belongGroup = (RadioGroup) findViewById(R.id.cat_driver_next_belong_group);
            belongGroup.setOnCheckedChangeListener(this);
            regionGroup = (RadioGroup) findViewById(R.id.cat_driver_next_region_group);
            regionGroup.setOnCheckedChangeListener(this);
            scopeLayout = (LinearLayout) findViewById(R.id.cat_driver_next_scope_layout);
            scope1Check = (CheckBox) findViewById(R.id.cat_driver_next_scope_1);
            scope1Check.setOnCheckedChangeListener(this);
            scope2Check = (CheckBox) findViewById(R.id.cat_driver_next_scope_2);
            scope2Check.setOnCheckedChangeListener(this);
            scope3Check = (CheckBox) findViewById(R.id.cat_driver_next_scope_3);
            scope3Check.setOnCheckedChangeListener(this);

            cityText = (TextView) findViewById(R.id.cat_driver_next_city_inp);
            cityText.setOnClickListener(this);
            // Both fetches run in the background and their onPostExecute runs on the UI thread
            // only after onCreate returns, so the pick lists are empty until then.
            new CountryTask().execute();

            groupText = (TextView) findViewById(R.id.cat_driver_next_group_inp);
            groupText.setOnClickListener(this);
            new GroupTask().execute();

            driveDateText = (TextView) findViewById(R.id.cat_driver_next_get_date);
            driveDateText.setOnClickListener(this);

            expiryDateText = (TextView) findViewById(R.id.cat_driver_next_date_txt);
            expiryDateText.setOnClickListener(this);

            // Every view restoreSelections writes to is looked up above this point; sendButton,
            // bound afterward, is not touched by it.
            recommendEdit = (EditText) findViewById(R.id.cat_driver_next_recommend_inp);
            if (state > 0) {
                restoreSelections();
            } else {
                setDefaults();
            }
            sendButton = (Button) findViewById(R.id.cat_driver_next_send_btn);
            sendButton.setOnClickListener(this);
        } else {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
        ((ImageView) findViewById(R.id.cat_driver_next_back)).setOnClickListener(this);
        // Passes the parent layout to ImageUtils.disableChildren and hides the send button, so
        // nothing can be submitted in this mode.
        if (viewOnly) {
            LinearLayout main_layout = (LinearLayout) findViewById(R.id.driver_next_parent);
            ImageUtils.disableChildren(main_layout);
            ((Button) findViewById(R.id.cat_driver_next_send_btn)).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard of whichever view holds focus when the screen is left; with no
        // focused view there is nothing to hide.
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            inputMgr.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }


    /**
     * 获取国家列表
     */
    class CountryTask extends AsyncTask<String, Void, Map> {
        @Override
        protected Map doInBackground(String... params) {
            // Each task builds its own RestTemplate with JSON and form converters and posts only
            // the common parameters.
            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(getString(R.string.url_get_europ_country_data));
            HashMap map = new HashMap();
            Applications.instance.addCommonParams(map);

            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new org.springframework.http.converter.FormHttpMessageConverter());

            Map result = null;
            try {
                // A RestClientException leaves result null, and onPostExecute then shows nothing.
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException error) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                // A non-null response must contain return_code; any code other than SUCCESS shows
                // the server's err_code_desc as a toast and leaves the lists unset.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    loadCities((List) result.get("data"));
                } else {
                    Toast.makeText(CatDriverNextActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 获取分组列表
     */
    class GroupTask extends AsyncTask<String, Void, Map> {
        @Override
        protected Map doInBackground(String... params) {
            Applications.instance.prepareRequest();

            // Mirrors CountryTask, fetching the groups list from another URL.
            String url = Applications.buildUrl(getString(R.string.url_get_total_belong_group));
            HashMap map = new HashMap();
            Applications.instance.addCommonParams(map);
            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new org.springframework.http.converter.FormHttpMessageConverter());

            Map result = null;
            try {
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException error) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                if (result.get("return_code").toString().equals("SUCCESS")) {

                    // Fills groups and groupNames, which the group picker needs before it will
                    // open.
                    loadGroups((List) result.get("data"));
                } else {
                    Toast.makeText(CatDriverNextActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * 提交司机信息
     */
    class SubmitTask extends AsyncTask<Map, Void, Map> {
        /**
         * Created in onPreExecute, which AsyncTask runs before doInBackground, so it exists when
         * onPostExecute dismisses it.
         */
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... params) {

            // The execute arguments are not read; every value sent comes from driverModel and
            // recommendEdit.
            String url = Applications.buildUrl(getString(R.string.url_register_skill_driver));
            HashMap map = new HashMap();
            Applications.instance.addCommonParams(map);
            // Runs after addCommonParams, so any key it shares with the common parameters is
            // overwritten by the form value.
            buildParams(map);

            RestTemplate restTemplate = new RestTemplate(Applications.createRequestFactory());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new org.springframework.http.converter.FormHttpMessageConverter());

            Map result = null;
            try {
                // A RestClientException leaves result null, which onPostExecute reports with the
                // error_data toast.
                result = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException error) {

            }

            return result;
        }

        @Override
        protected void onPostExecute(Map result) {
            progressDialog.dismiss();
            if (result != null) {
                // On success the toast shows return_msg, the CatDriverActivity held in its static
                // currentActivity is finished, the temporary image directory is removed, and this
                // activity closes with the slide animation.
                if (result.get("return_code").toString().equals("SUCCESS")) {
                    Toast.makeText(CatDriverNextActivity.this, (String) result.get("return_msg"), Toast.LENGTH_LONG).show();
                    ((CatDriverActivity) (CatDriverActivity.currentActivity)).finish();
                    ImageUtils.deleteTempDir();
                    CatDriverNextActivity.this.finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {
                    // A server-side rejection keeps the screen open so the user can correct the
                    // form and send again.
                    Toast.makeText(CatDriverNextActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(CatDriverNextActivity.this, getString(R.string.error_data), Toast.LENGTH_LONG).show();
            }


        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(CatDriverNextActivity.this);
            progressDialog.show();
        }
    }
}
