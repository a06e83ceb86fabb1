/*
 * Collects a driver's vehicle details: a vehicle category picked from a server-loaded grid, seven
 * photo tiles each uploaded on its own, a pin, a valid-until date and an own-car radio choice.
 * onCreate wires the views, starts LoadModelsTask to fill the category grid and, when the "state"
 * extra is above zero, LoadDriverTask, whose result fillDriverData spreads over the fields and
 * driverModel. Tapping a tile records its code in photoSlot and opens a source chooser. onSelected
 * starts the camera (request 100) or the gallery (request 200), and onActivityResult uploads the
 * image through ProgressUploadTask, whose onUploaded callback draws it. The click, the activity
 * result, the upload callback and DeletePhotoTask each read the photoSlot in effect when they run,
 * and the send button validates the form before handing driverModel to CatDriverNextActivity.
 */
package com.calnedor.services.activity.roleCategory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import com.calnedor.services.R;
import com.calnedor.services.adapter.CheckListAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.CatDriverModel;
import com.calnedor.services.model.TokenInfo;
import com.calnedor.services.utils.CameraActivity;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.dialog.WheelDatePickerDialog;
import com.calnedor.services.utils.upload.ProgressUploadTask;
import com.squareup.picasso.Picasso;

import java.io.File;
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
 * The activity is its own listener for clicks, the own-car radio group, upload results and the
 * photo-source chooser, so every callback lands in the methods below and shares the fields.
 */
public class CatDriverActivity extends CameraActivity
    implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
      ProgressUploadTask.UploadResultListener, SingleChoiceDialog.ChoiceListener {
  /**
   * Static handle to the running instance, set in onCreate only when the network is available and
   * cleared by onDestroy.
   */
  public static Activity currentActivity;

  private RadioGroup leaderGroup;
  /**
   * 1 for the "have" button and 0 for "no". Copied into the model through setOwnCar on submit.
   */
  private int leaderFlag = 1;
  /**
   * Holds the parsed id of the selected category, written in submitDriver just before it is copied
   * into the model.
   */
  private int categoryId = 0;

  private ImageView liveImage, innerImage, outsideImage, commerImage, licenceImage, drivingImage, operatImage;
  /**
   * Only the inner and outside tiles have delete icons; they are made visible when those tiles
   * hold a photo.
   */
  private ImageView innerDeleteIcon, outsideDeleteIcon;
  private TextView dateText;
  private EditText pinText;
  /**
   * userId is the account whose record LoadDriverTask fetches: the "uid" extra in view-only mode,
   * otherwise the stored "uid". The url fields hold the remote photo addresses read from a loaded
   * record.
   */
  private String userId, innerPhotoUrl, outsidePhotoUrl;
  private String livePhotoUrl, commerPhotoUrl, licencePhotoUrl, drivingPhotoUrl, operatPhotoUrl;
  /**
   * Each remark holds the descriptor of a tile's photo, taken from the upload result or from the
   * record's matching "fNm" key; the inner and outside remarks are also what confirmDeletePhoto
   * sends as the image id.
   */
  private String livePhotoRemark, innerPhotoRemark, outsidePhotoRemark;
  private String commerPhotoRemark, licencePhotoRemark, drivingPhotoRemark, operatPhotoRemark;

  /**
   * Epoch milliseconds as decimal text, set from the record's "vpd" value or from the date picker;
   * validateForm treats null or empty as a missing date.
   */
  private String validDateMillis; // 临时用字符串
  private Button sendButton;

  private CatDriverModel driverModel;
  /**
   * Value of the "state" extra: above zero the existing record is loaded in onCreate. It is
   * forwarded unchanged to the next screen.
   */
  private int state;
  /**
   * Rebuilt from the server list by loadCategories; each load replaces categoryAdapter with a new
   * adapter over it.
   */
  private List<TokenInfo> categories;
  private CheckListAdapter categoryAdapter;
  private GridView categoryGrid;
  /**
   * Code of the tile last acted on: 300 inner, 400 outside, 500 commer, 600 licence, 700 driving,
   * 800 operat, 900 live. Upload slot numbers 1 to 7 and record keys f1 to f7 follow the same
   * order.
   */
  private int photoSlot;

  /**
   * Read from the "view" extra; when true the form's children are disabled and the adapters are
   * built in their view-only mode.
   */
  private boolean viewOnly;

  /**
   * Files over 10 * 1024 * 1024 = 10,485,760 bytes only get a toast. Otherwise, when the network
   * is up, a ProgressUploadTask posts the file path to the driver-image endpoint with its slot
   * number (1 to 7) and reports back to onUploaded.
   */
  private void uploadPhoto(Uri tempUri, int requestCode, int slot) {
    if (new File(tempUri.toString()).length() > 10 * 1024 * 1024) {
      Toast.makeText(this, R.string.alert_photo_size_exceed, Toast.LENGTH_SHORT).show();
    } else {
      String destPath = tempUri.getPath();
      if (Applications.isNetworkAvailable(this)) {
        ProgressUploadTask imageUploadTask = new ProgressUploadTask(CatDriverActivity.this,
                getString(R.string.url_add_driver_images), slot);
        imageUploadTask.execute(destPath);
        imageUploadTask.setListener(CatDriverActivity.this);
      } else {
        Toast.makeText(CatDriverActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Asks before deleting the photo whose descriptor is photoId. Showing the dialog does not block,
   * so the caller sets photoSlot after this returns and before any button is pressed.
   */
  private void confirmDeletePhoto(final String photoId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(CatDriverActivity.this);
    builder.setMessage(
      getString(R.string.dialog_delete_item))
      .setCancelable(false)
      .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          if (Applications.isNetworkAvailable(CatDriverActivity.this)) {
            new DeletePhotoTask().execute(photoId);
          } else {
            Toast.makeText(CatDriverActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
          }
        }
      })
      .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          dialog.cancel();
        }
      });
    final AlertDialog alert = builder.create();
    alert.setTitle(getString(R.string.cancel));
    alert.show();
  }

  /**
   * Posts the image id as "iid", together with the common params, to the delete endpoint. On
   * SUCCESS it resets the tile chosen by photoSlot to its placeholder image.
   */
  class DeletePhotoTask extends AsyncTask<String, Integer, Map> {
    @Override
    protected Map doInBackground(String... imgId) {
      String url = Applications.buildUrl(getString(R.string.url_delete_driver_image), new String[0]);

      Map<String, String> params = new HashMap<String, String>();
      Applications.instance.addCommonParams(params);
      params.put("iid", imgId[0]);

      ClientHttpRequestFactory factory = Applications.createRequestFactory();
      RestTemplate restTemplate = new RestTemplate(factory);
      restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
      restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
      // A failed request leaves result null, which onPostExecute reports with the network message.
      Map result = null;
      try {
        // A RestClientException leaves result null, and onPostExecute then shows the network
        // message.
        result = restTemplate.postForObject(url, params, Map.class);
      } catch (RestClientException e) {
      }
      return result;
    }

    @Override
    protected void onPostExecute(Map result) {
      if (result != null) {
        if (result.get("return_code").toString().equals("SUCCESS")) {
          // Only the inner (300) and outside (400) codes have a delete path; any other photoSlot
          // value changes nothing.
          switch (photoSlot) {
            case 300:
              // 删除内在照片
              Picasso.with(CatDriverActivity.this).load(R.mipmap.inner_title).into(innerImage);
              innerDeleteIcon.setVisibility(View.GONE);
              driverModel.setInnerPhotoFlag(0);
              // With neither inner nor outside photo left, the radio switches to "no". Through
              // onCheckedChanged that disables both tiles and sets leaderFlag to 0.
              if (driverModel.getOutsidePhotoFlag() == 0) {
                leaderGroup.check(R.id.main_driver_leader_no);
              }
              break;
            case 400:
              // 删除外在照片
              Picasso.with(CatDriverActivity.this).load(R.mipmap.outside_title).into(outsideImage);
              outsideDeleteIcon.setVisibility(View.GONE);
              driverModel.setOutsidePhotoFlag(0);
              if (driverModel.getInnerPhotoFlag() == 0) {
                leaderGroup.check(R.id.main_driver_leader_no);
              }
              break;
          }
        } else {
          // A non-SUCCESS reply shows the server's "err_code_desc" text.
          Toast.makeText(CatDriverActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(CatDriverActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Replaces the categories list with one unchecked TokenInfo per server entry, using "cid" as
   * text id and "cname" as label; for example cid 12 becomes id "12". An empty list yields an
   * empty grid.
   */
  private void loadCategories(List codeList) {
    categories = new ArrayList<TokenInfo>();
    for (int i = 0; i < codeList.size(); ++i) {
      Map model = (Map) codeList.get(i);
      TokenInfo info = new TokenInfo(String.valueOf(model.get("cid")), (String) model.get("cname"), false);
      categories.add(info);
    }
  }

  /**
   * Copies a loaded record into a fresh driverModel and into the views. It needs the views from
   * onCreate and a non-null categories list from LoadModelsTask. The casts need the value types
   * they name: int casts need Integer values, and the "drv_time" and "ed" casts need Long values,
   * or they throw.
   */
  private void fillDriverData(Map driverInfo) {
    driverModel = new CatDriverModel();
    driverModel.setOwnership(((int) driverInfo.get("af")));
    driverModel.setPin((String) driverInfo.get("band"));
    long generatedTime = (long) driverInfo.get("drv_time");
    driverModel.setDriveDate(String.valueOf(generatedTime));
    long expiredDate = (long) driverInfo.get("ed");
    driverModel.setExpiryDate(String.valueOf(expiredDate));

    // "--" marks a slot with no photo and sets its flag to 0. Any other value is treated as a URL,
    // loaded into the tile by Picasso and flagged 1. The keys f1 to f7 must be present, because
    // equals is called on each value.
    String tempInnerPhotoUrl = (String) driverInfo.get("f1");
    if (tempInnerPhotoUrl.equals("--")) {
      driverModel.setInnerPhotoFlag(0);
    } else {
      driverModel.setInnerPhotoFlag(1);
      innerPhotoUrl = (String) driverInfo.get("f1");
      Picasso.with(this)
        .load(innerPhotoUrl)
        .into(innerImage);
      innerDeleteIcon.setVisibility(View.VISIBLE);
    }

    String tempOutPhotoUrl = (String) driverInfo.get("f2");
    if (tempOutPhotoUrl.equals("--")) {
      driverModel.setOutsidePhotoFlag(0);
    } else {
      driverModel.setOutsidePhotoFlag(1);
      outsidePhotoUrl = (String) driverInfo.get("f2");
      Picasso.with(this)
        .load(outsidePhotoUrl)
        .into(outsideImage);
      outsideDeleteIcon.setVisibility(View.VISIBLE);
    }

    String tempCommerPhotoUrl = (String) driverInfo.get("f3");
    if (tempCommerPhotoUrl.equals("--")) {
      driverModel.setCommerPhotoFlag(0);
    } else {
      driverModel.setCommerPhotoFlag(1);
      commerPhotoUrl = (String) driverInfo.get("f3");
      Picasso.with(this)
        .load(commerPhotoUrl)
        .into(commerImage);
    }

    String tempLicencePhotoUrl = (String) driverInfo.get("f4");
    if (tempLicencePhotoUrl.equals("--")) {
      driverModel.setLicencePhotoFlag(0);
    } else {
      driverModel.setLicencePhotoFlag(1);
      licencePhotoUrl = (String) driverInfo.get("f4");
      Picasso.with(this)
        .load(licencePhotoUrl)
        .into(licenceImage);
    }

    String tempDrivingPhotoUrl = (String) driverInfo.get("f5");
    if (tempDrivingPhotoUrl.equals("--")) {
      driverModel.setDrivingPhotoFlag(0);
    } else {
      driverModel.setDrivingPhotoFlag(1);
      drivingPhotoUrl = (String) driverInfo.get("f5");
      Picasso.with(this)
        .load(drivingPhotoUrl)
        .into(drivingImage);
    }

    String tempOperatPhotoUrl = (String) driverInfo.get("f6");
    if (tempOperatPhotoUrl.equals("--")) {
      driverModel.setOperatPhotoFlag(0);
    } else {
      driverModel.setOperatPhotoFlag(1);
      operatPhotoUrl = (String) driverInfo.get("f6");
      Picasso.with(this)
        .load(operatPhotoUrl)
        .into(operatImage);
    }

    String tempLivePhotoUrl = (String) driverInfo.get("f7");
    if (tempLivePhotoUrl.equals("--")) {
      driverModel.setLivePhotoFlag(0);
    } else {
      driverModel.setLivePhotoFlag(1);
      livePhotoUrl = (String) driverInfo.get("f7");
      Picasso.with(this)
        .load(livePhotoUrl)
        .into(liveImage);
    }

    // 临时的文字备注
    if(driverInfo.get("f1m") != null) {
      // Remark keys are optional: a missing key leaves that remark field as it was.
      innerPhotoRemark = (String) driverInfo.get("f1m");
    }
    if(driverInfo.get("f2m") != null) {
      outsidePhotoRemark = (String) driverInfo.get("f2m");
    }

    if(driverInfo.get("f3m") != null) {
      commerPhotoRemark = (String) driverInfo.get("f3m");
    }
    if(driverInfo.get("f4m") != null) {
      licencePhotoRemark = (String) driverInfo.get("f4m");
    }
    if(driverInfo.get("f5m") != null) {
      drivingPhotoRemark = (String) driverInfo.get("f5m");
    }
    if(driverInfo.get("f6m") != null) {
      operatPhotoRemark = (String) driverInfo.get("f6m");
    }
    if(driverInfo.get("f7m") != null) {
      livePhotoRemark = (String) driverInfo.get("f7m");
    }

    driverModel.setAirCon(((int) driverInfo.get("hc")));
    driverModel.setLicence(((int) driverInfo.get("lc")));
    driverModel.setModelId(((int) driverInfo.get("model")));
    driverModel.setModelName((String) driverInfo.get("modelN"));

    // 获取品种的信息，通过判断品种id获取
    for (int i = 0; i < categories.size(); i++) {
      String tempName = String.valueOf(driverModel.getModelId());
      // Ids are compared as text, so model 12 matches the category id "12". The first match is
      // checked, and a new adapter is built so the grid shows the selection. With no match, the
      // grid keeps its current adapter with nothing checked.
      if (!categories.get(i).getId().equals(tempName)) {
        continue;
      }
      categories.get(i).setChecked(true);
      categoryAdapter = new CheckListAdapter(CatDriverActivity.this, categories, viewOnly);
      categoryGrid.setAdapter(categoryAdapter);
      Applications.instance.setGridViewHeight(categoryGrid, categories.size());
      break;
    }

    driverModel.setCharter(((int) driverInfo.get("s1")));
    driverModel.setAirportPickup(((int) driverInfo.get("s2")));
    driverModel.setAirportDropOff(((int) driverInfo.get("s3")));
    driverModel.setShuttle(((int) driverInfo.get("s4")));

    driverModel.setGroupId((int) driverInfo.get("org"));
    driverModel.setGroupName((String) driverInfo.get("orgN"));

    driverModel.setOwnCar((int) driverInfo.get("owner"));
    driverModel.setRecommend((String) driverInfo.get("rf"));
    driverModel.setAreaId((String) driverInfo.get("area"));
    driverModel.setAreaName((String) driverInfo.get("areaN"));
    driverModel.setCarLevel(((int) driverInfo.get("vc")));
    // "vpd" is optional. When present it fills both validDateMillis and the model's valid date, so
    // validateForm treats the date as filled.
    if (driverInfo.get("vpd") != null) {
      long appDate = (long) driverInfo.get("vpd");
      validDateMillis = String.valueOf(appDate);
      // Same pattern as the date picker in onClick, which parses this text back, so the two must
      // stay identical.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy - MM -  dd");
      String strDate = dateFormat.format(appDate);
      dateText.setText(strDate);
      driverModel.setValidDate(String.valueOf(appDate));
    }


    // Checking a radio button runs onCheckedChanged, so leaderFlag follows the record's "owner"
    // value; submitDriver later writes leaderFlag back into the model.
    if (driverModel.getOwnCar() == 1) {
      leaderGroup.check(R.id.main_driver_leader_have);
    } else {
      leaderGroup.check(R.id.main_driver_leader_no);
    }

    // The pin code is kept in the pin field, read from key "band".
    pinText.setText(driverModel.getPin());

  }

  /**
   * Checks the fields in a fixed order: category, live photo, pin, date, then the commer, licence,
   * driving and operat photos. It toasts the first one missing and returns false, or returns true
   * when all are set. The inner and outside photos are not required.
   */
  private boolean validateForm() {
    boolean valid = false;
    // 验证项目的信息
    if (categoryAdapter.getSelectedValue() == null || categoryAdapter.getSelectedValue().isEmpty()) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.cat_role_list_driver_empty_driver_model), Toast.LENGTH_LONG).show();
    } else if (driverModel.getLivePhotoFlag() == 0) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.cat_role_list_driver_empty_driver_live), Toast.LENGTH_LONG).show();
    } else if (pinText.getText().toString() == null || pinText.getText().toString().isEmpty()) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.cat_role_list_driver_empty_driver_card), Toast.LENGTH_LONG).show();
    } else if (validDateMillis == null || validDateMillis.isEmpty()) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.cat_role_list_driver_empty_driver_date), Toast.LENGTH_LONG).show();
    } else if (driverModel.getCommerPhotoFlag() == 0) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.cat_role_list_driver_empty_driver_img3), Toast.LENGTH_LONG).show();
    } else if (driverModel.getLicencePhotoFlag() == 0) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.cat_role_list_driver_empty_driver_img4), Toast.LENGTH_LONG).show();
    } else if (driverModel.getDrivingPhotoFlag() == 0) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.cat_role_list_driver_empty_driver_img5), Toast.LENGTH_LONG).show();
    } else if (driverModel.getOperatPhotoFlag() == 0) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.cat_role_list_driver_empty_driver_img6), Toast.LENGTH_LONG).show();
    } else {
      valid = true;
    }
    return valid;
  }

  /**
   * Call only after validateForm returns true. parseInt throws if the selected id is not a
   * decimal integer.
   */
  private void submitDriver() {
    // 都填好了，才发送
    driverModel.setOwnCar(leaderFlag);
    // 暂时借用字符串填入pin码
    driverModel.setPin(pinText.getText().toString());
    // 有效期的字段
    driverModel.setValidDate(validDateMillis);

    String category = categoryAdapter.getSelectedValue();
    // 设置品种
    categoryId = Integer.parseInt(category);
    driverModel.setModelId(categoryId);

    // The model travels as the "modeldata" extra; "state" and "view" are forwarded as they were
    // received.
    Intent intent = new Intent(CatDriverActivity.this, CatDriverNextActivity.class);
    intent.putExtra("modeldata", driverModel);
    intent.putExtra("state", state);
    intent.putExtra("view", viewOnly);
    startActivity(intent);
    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
  }

  @Override
  public void onSelected(int which, int tag) {
    if (which == 0) {
      startCapture(100);
    } else if (which == 1) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      startActivityForResult(intent, 200);
    }
  }

  @Override
  public void onUploaded(String remoteUrl, String descriptor) {
    // 上传照时的提示操作
    switch (photoSlot) {
      case 300:
        innerPhotoRemark = descriptor;
        Picasso.with(CatDriverActivity.this).load(remoteUrl).into(innerImage);
        break;
      case 400:
        outsidePhotoRemark = descriptor;
        Picasso.with(CatDriverActivity.this).load(remoteUrl).into(outsideImage);
        break;
      case 500:
        commerPhotoRemark = descriptor;
        Picasso.with(CatDriverActivity.this).load(remoteUrl).into(commerImage);
        break;
      case 600:
        licencePhotoRemark = descriptor;
        Picasso.with(CatDriverActivity.this).load(remoteUrl).into(licenceImage);
        break;
      case 700:
        drivingPhotoRemark = descriptor;
        Picasso.with(CatDriverActivity.this).load(remoteUrl).into(drivingImage);
        break;
      case 800:
        operatPhotoRemark = descriptor;
        Picasso.with(CatDriverActivity.this).load(remoteUrl).into(operatImage);
        break;
      case 900:
        livePhotoRemark = descriptor;
        Picasso.with(CatDriverActivity.this).load(remoteUrl).into(liveImage);
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 100 is the camera. The compressed image Uri comes from CameraActivity, and when it
    // is null nothing is uploaded. Each tile's flag is set to 1 as soon as its upload starts,
    // before onUploaded reports back.
    if (requestCode == 100) {
      if (resultCode == RESULT_OK) {
        Uri tempUri = getCompressedImageUri();
        if (tempUri != null) {
          switch (photoSlot) {
            case 300:
              uploadPhoto(tempUri, 100, 1);
              driverModel.setInnerPhotoFlag(1);
              break;
            case 400:
              uploadPhoto(tempUri, 100, 2);
              driverModel.setOutsidePhotoFlag(1);
              break;
            case 500:
              uploadPhoto(tempUri, 100, 3);
              driverModel.setCommerPhotoFlag(1);
              break;
            case 600:
              uploadPhoto(tempUri, 100, 4);
              driverModel.setLicencePhotoFlag(1);
              break;
            case 700:
              uploadPhoto(tempUri, 100, 5);
              driverModel.setDrivingPhotoFlag(1);
              break;
            case 800:
              driverModel.setOperatPhotoFlag(1);
              uploadPhoto(tempUri, 100, 6);
              break;
            case 900:
              uploadPhoto(tempUri, 100, 7);
              driverModel.setLivePhotoFlag(1);
              break;
          }
        }
      }
    } else if (requestCode == 200) {
      if (resultCode == RESULT_OK) {
        String localPhotoPath = Applications.getPathFromUri(this, data.getData());
        String compressedPath = ImageUtils.compressImage(localPhotoPath);
        if (compressedPath != null) {
          // 调用相册返回图片路径
          switch (photoSlot) {
            case 300:
              uploadPhoto(Uri.parse(compressedPath), 200, 1);
              driverModel.setInnerPhotoFlag(1);
              innerDeleteIcon.setVisibility(View.VISIBLE);
              break;
            case 400:
              uploadPhoto(Uri.parse(compressedPath), 200, 2);
              driverModel.setOutsidePhotoFlag(1);
              outsideDeleteIcon.setVisibility(View.VISIBLE);
              break;
            case 500:
              uploadPhoto(Uri.parse(compressedPath), 200, 3);
              driverModel.setCommerPhotoFlag(1);
              break;
            case 600:
              uploadPhoto(Uri.parse(compressedPath), 200, 4);
              driverModel.setLicencePhotoFlag(1);
              break;
            case 700:
              uploadPhoto(Uri.parse(compressedPath), 200, 5);
              driverModel.setDrivingPhotoFlag(1);
              break;
            case 800:
              uploadPhoto(Uri.parse(compressedPath), 200, 6);
              driverModel.setOperatPhotoFlag(1);
              break;
            case 900:
              uploadPhoto(Uri.parse(compressedPath), 200, 7);
              driverModel.setLivePhotoFlag(1);
              break;
          }
        }
      }
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // 对于单选按钮组的处理操作
    switch (checkedId) {
      case R.id.main_driver_leader_have:
        innerImage.setEnabled(true);
        outsideImage.setEnabled(true);
        ((RadioButton) leaderGroup.getChildAt(0)).setTextColor(Color.WHITE);
        ((RadioButton) leaderGroup.getChildAt(1)).setTextColor(Color.BLACK);
        leaderFlag = 1;
        break;
      case R.id.main_driver_leader_no:
        innerImage.setEnabled(false);
        outsideImage.setEnabled(false);
        ((RadioButton) leaderGroup.getChildAt(0)).setTextColor(Color.BLACK);
        ((RadioButton) leaderGroup.getChildAt(1)).setTextColor(Color.WHITE);
        leaderFlag = 0;
        break;
    }
  }

  @Override
  public void onClick(View v) {
    // The chooser entries are rebuilt from the photo_way array on every click, whichever view was
    // tapped.
    ArrayList optionsList = new ArrayList();
    for (int i = 0; i < getResources().getStringArray(R.array.photo_way).length; i++) {
      optionsList.add(getResources().getStringArray(R.array.photo_way)[i]);
    }
    // 点击相机图片后,上传
    switch (v.getId()) {
      // Removes the temporary image directory before closing, as onKeyDown does for Back and
      // Enter.
      case R.id.cat_driver_back:
        ImageUtils.deleteTempDir();
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        break;
      case R.id.cat_driver_live_img:
        photoSlot = 900;
        new SingleChoiceDialog(CatDriverActivity.this, CatDriverActivity.this).show(optionsList, 0, 900, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
        break;
      case R.id.cat_driver_inner_img:
        photoSlot = 300;
        new SingleChoiceDialog(CatDriverActivity.this, CatDriverActivity.this).show(optionsList, 0, 300, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
        break;
      case R.id.cat_driver_inner_img_delete:
        // A delete is offered only when the tile's flag says it holds a photo; the tile's remark
        // is sent as the image id.
        if (driverModel.getInnerPhotoFlag() != 0) {
          confirmDeletePhoto(innerPhotoRemark);
          photoSlot = 300;
        }
        break;
      case R.id.cat_driver_outside_img:
        photoSlot = 400;
        new SingleChoiceDialog(CatDriverActivity.this, CatDriverActivity.this).show(optionsList, 0, 400, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
        break;
      case R.id.cat_driver_out_img_delete:
        if (driverModel.getOutsidePhotoFlag() != 0) {
          confirmDeletePhoto(outsidePhotoRemark);
          photoSlot = 400;
        }
        break;
      case R.id.cat_driver_date_txt:
        // 日期选择
        Calendar currDate = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy - MM -  dd");
        // The picker opens on the date shown in the text. If the text is empty or does not parse,
        // currDate stays at the current time.
        if (dateText.getText().toString() != null && !dateText.getText().toString().isEmpty()) {
          try {
            currDate.setTime(dateFormat.parse(dateText.getText().toString()));
          } catch (ParseException e) {
          }
        }

        WheelDatePickerDialog dateDialog = new WheelDatePickerDialog(CatDriverActivity.this, currDate, false, new WheelDatePickerDialog.OnDatePickedListener() {
          @Override
          public void onCancel(Dialog dialog) {
            dialog.dismiss();
          }

          @Override
          public void onConfirm(Dialog dialog, Calendar cal) {
            dialog.dismiss();
            // A date rejected by isInvalidMonth keeps both the text and validDateMillis unchanged.
            if (Applications.instance.isInvalidMonth(cal)) {
              Toast.makeText(CatDriverActivity.this, getString(R.string.skill_month_select_error), Toast.LENGTH_LONG).show();
            } else {
              dateText.setText(dateFormat.format(cal.getTime()));
              // Stores the picked time in milliseconds; for example 1,000 ms past the epoch would
              // be stored as "1000".
              validDateMillis = String.valueOf(cal.getTimeInMillis());
            }
          }
        }, getString(R.string.select_dlg_date));

        dateDialog.show();
        break;
      case R.id.cat_driver_commer:
        photoSlot = 500;
        new SingleChoiceDialog(CatDriverActivity.this, CatDriverActivity.this).show(optionsList, 0, 500, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
        break;
      case R.id.cat_driver_licence:
        photoSlot = 600;
        new SingleChoiceDialog(CatDriverActivity.this, CatDriverActivity.this).show(optionsList, 0, 600, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
        break;
      case R.id.cat_driver_driving:
        photoSlot = 700;
        new SingleChoiceDialog(CatDriverActivity.this, CatDriverActivity.this).show(optionsList, 0, 700, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
        break;
      case R.id.cat_driver_operat:
        photoSlot = 800;
        new SingleChoiceDialog(CatDriverActivity.this, CatDriverActivity.this).show(optionsList, 0, 800, getString(R.string.dialog_select_loading_photo_way), "", getString(R.string.ok), getString(R.string.cancel), false);
        break;
      // The next screen is opened only when every check in validateForm passes.
      case R.id.cat_driver_send_btn:
        // 转到下一个界面
        if (validateForm()) {
          submitDriver();
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Applications.instance.addActivity(this);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_cat_driver);
    LinearLayout titleLayout = (LinearLayout) findViewById(R.id.cat_driver_title_layout);
    Applications.instance.setupTitleLayout(titleLayout);

    // viewOnly is read before the network check, so the view-only disabling below still runs when
    // offline.
    viewOnly = getIntent().getBooleanExtra("view", false);
    // Offline, the whole setup below is skipped: the listeners are not attached, no load starts,
    // and sendButton stays null. Only the back button and the view-only block are set up.
    if (!Applications.isNetworkAvailable(this)) {
      Toast.makeText(CatDriverActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
    } else {
      currentActivity = CatDriverActivity.this;

      state = getIntent().getIntExtra("state", 0);
      userId = viewOnly ? getIntent().getStringExtra("uid") : (String) Applications.preferenceStore.get("uid");
      driverModel = new CatDriverModel();

      categoryGrid = (GridView) findViewById(R.id.cat_driver_type_grid);
      categoryAdapter = new CheckListAdapter(this, new ArrayList<TokenInfo>(), viewOnly);
      categoryGrid.setAdapter(categoryAdapter);
      // The grid first gets an empty adapter so it is valid before LoadModelsTask replaces it. The
      // task is started before LoadDriverTask, whose fillDriverData reads the categories it loads.
      new LoadModelsTask().execute();

      leaderGroup = (RadioGroup) findViewById(R.id.main_driver_leader_group);
      leaderGroup.setOnCheckedChangeListener(CatDriverActivity.this);

      liveImage = (ImageView) findViewById(R.id.cat_driver_live_img);
      liveImage.setOnClickListener(this);
      innerImage = (ImageView) findViewById(R.id.cat_driver_inner_img);
      innerImage.setOnClickListener(this);
      innerDeleteIcon = (ImageView) findViewById(R.id.cat_driver_inner_img_delete);
      innerDeleteIcon.setOnClickListener(this);
      outsideImage = (ImageView) findViewById(R.id.cat_driver_outside_img);
      outsideImage.setOnClickListener(this);
      outsideDeleteIcon = (ImageView) findViewById(R.id.cat_driver_out_img_delete);
      outsideDeleteIcon.setOnClickListener(this);
      commerImage = (ImageView) findViewById(R.id.cat_driver_commer);
      commerImage.setOnClickListener(this);
      licenceImage = (ImageView) findViewById(R.id.cat_driver_licence);
      licenceImage.setOnClickListener(this);
      drivingImage = (ImageView) findViewById(R.id.cat_driver_driving);
      drivingImage.setOnClickListener(this);
      operatImage = (ImageView) findViewById(R.id.cat_driver_operat);
      operatImage.setOnClickListener(this);
      // 初始化有效日期
      dateText = (TextView) findViewById(R.id.cat_driver_date_txt);
      dateText.setOnClickListener(this);
      // 初始化芯片卡
      pinText = (EditText) findViewById(R.id.cat_driver_pin_txt);
      // A positive state means an existing record is shown, so it is fetched from the server.
      if (state > 0) {
        // 为修改传输的数据,必须重新加载
        if (Applications.isNetworkAvailable(CatDriverActivity.this)) {
          new LoadDriverTask().execute();
        } else {
          Toast.makeText(CatDriverActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
      }
      sendButton = (Button) findViewById(R.id.cat_driver_send_btn);
      sendButton.setOnClickListener(this);
    }

    ImageView leaderBack = (ImageView) findViewById(R.id.cat_driver_back);
    leaderBack.setOnClickListener(this);

    if (viewOnly) {
      // All children of the form are disabled, then the send button is enabled again so the next
      // screen can still be opened in view mode.
      ImageUtils.disableChildren((LinearLayout) findViewById(R.id.driver_parent));
      userId = getIntent().getStringExtra("uid");
      if (sendButton != null) {
        sendButton.setEnabled(true);
      }
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 回车键或返回键时关闭页面
    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
      ImageUtils.deleteTempDir();
      finish();
      overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
    return false;
  }

  /**
   * Fetches the vehicle categories for the stored uid and rebuilds the grid and its height from
   * them. A null result means the request failed.
   */
  class LoadModelsTask extends AsyncTask<String, Integer, Map> {

    @Override
    protected Map doInBackground(String... arg) {
      Applications.instance.prepareRequest();
      Map result = null;
      String url = Applications.buildUrl(getString(R.string.url_view_driver_cars_model), new String[0]);

      Map params = new HashMap();
      Applications.instance.addCommonParams(params);
      params.put("uid", Applications.preferenceStore.get("uid"));

      ClientHttpRequestFactory factory = Applications.createRequestFactory();
      RestTemplate restTemplate = new RestTemplate(factory);
      restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
      restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

      try {
        result = restTemplate.postForObject(url, params, Map.class);
      } catch (RestClientException e) {
      }
      return result;
    }

    @Override
    protected void onPostExecute(Map result) {
      if (result != null) {
        if (result.get("return_code").toString().equals("SUCCESS")) {
          loadCategories((List) result.get("data"));
          categoryAdapter = new CheckListAdapter(CatDriverActivity.this, categories, viewOnly);
          categoryGrid.setAdapter(categoryAdapter);
          Applications.instance.setGridViewHeight(categoryGrid, categories.size());
        } else {
          Toast.makeText(CatDriverActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(CatDriverActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Fetches the record for userId and hands its "info" map to fillDriverData. The execute
   * arguments are not read; the loading dialog is shown in onPreExecute.
   */
  class LoadDriverTask extends AsyncTask<Map, Integer, Map> {
    private LoadingDialog progressDialog;

    @Override
    protected Map doInBackground(Map... uid) {
      Map result = null;
      String url = Applications.buildUrl(getString(R.string.url_get_skill_driver), new String[0]);

      Map<String, String> params = new HashMap<String, String>();
      Applications.instance.addCommonParams(params);
      params.put("uid", userId);

      ClientHttpRequestFactory factory = Applications.createRequestFactory();
      RestTemplate restTemplate = new RestTemplate(factory);
      restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
      restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

      try {
        result = restTemplate.postForObject(url, params, Map.class);
      } catch (RestClientException e) {
      }
      return result;
    }

    @Override
    protected void onPreExecute() {
      progressDialog = new LoadingDialog(CatDriverActivity.this);
      progressDialog.show();
    }

    @Override
    protected void onPostExecute(Map result) {
      // The dialog is dismissed first, so it closes whether the request succeeded, failed or
      // returned an error code.
      progressDialog.dismiss();
      if (result != null) {
        if (result.get("return_code").toString().equals("SUCCESS")) {
          Map driverInfo = (Map) result.get("info");
          fillDriverData(driverInfo);
        } else {
          Toast.makeText(CatDriverActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(CatDriverActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  protected void onDestroy() {
    // The static handle is cleared only if it still points to this instance and the activity is
    // really finishing, not being recreated.
    if (currentActivity == this && isFinishing()) {
      currentActivity = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // 隐藏软件盘
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    View focus = getCurrentFocus();
    if (focus != null) {
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }
}
