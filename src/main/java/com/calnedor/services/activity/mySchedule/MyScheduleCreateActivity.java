/*
 * Builds a schedule-creation form in which the user uploads files into four categories (task,
 * shop, hotel and driver, numbered 1 to 4) and picks a city, a travel entry and a head count
 * before moving on. Tapping a category image opens a camera-or-file choice, and the result comes
 * back through onActivityResult. There, request code 100 means a camera shot routed by
 * photoSource, codes 1 to 4 mean a file pick for that category, and 400 means the travel pick.
 * Each upload goes through FormUploadTask, whose onResult callback appends to the category list
 * and redraws its tile row with createOutputFile. Deletes run through confirmDeleteFile and
 * DeleteFileTask, which use the same list and row. Background AsyncTasks fetch the upload id
 * (authId) once and the city list on every resume.
 */
package com.calnedor.services.activity.mySchedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.roleCategory.CitySortActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.DualTextModel;
import com.calnedor.services.model.FileDataModel;
import com.calnedor.services.model.SortListModel.CitySortModel;
import com.calnedor.services.utils.CameraActivity;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.OpenImage.OpenImagesActivity;
import com.calnedor.services.utils.SingleChoiceDialog;
import com.calnedor.services.utils.dialog.ListPickerDialog;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.upload.FormUploadTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The activity is its own upload listener (onResult), source-choice listener (onSelected) and
 * click handler for the category images, pickers and buttons, so shared fields carry the state
 * between these callbacks.
 */
public class MyScheduleCreateActivity extends CameraActivity implements View.OnClickListener, FormUploadTask.FormUploadListener, SingleChoiceDialog.ChoiceListener{
    /**
     * The main layouts are shown after an upload and hidden when a category's last file is
     * deleted; the file layouts hold the tile rows that createOutputFile rebuilds; the category
     * images are the large "add" targets shown while a category has no files.
     */
    private LinearLayout taskMainLayout, shopMainLayout, hotelMainLayout, driverMainLayout, taskFileLayout,shopFileLayout, hotelFileLayout, driverFileLayout;
    private ImageView taskImage, shopImage, hotelImage, driverImage;
    /**
     * Each category list is either empty or holds the uploaded files followed by one trailing
     * null, which stands for the "add" tile; currentFiles only points at whichever list
     * createOutputFile last drew.
     */
    private List<FileDataModel> taskFiles, shopFiles, hotelFiles, driverFiles, currentFiles;
    /**
     * photoCategory is the category of the latest upload, photoSource is the category a camera
     * shot belongs to, and deleteCategory is the category of the latest delete confirmation;
     * travelCityId stays 0 until the request-400 result sets it.
     */
    private int photoCategory, photoSource, deleteCategory, travelCityId;
    private TextView travelText, cityInput, numberInput;
    /**
     * peopleCount stays null until the number picker sets it, and validateInput treats both null
     * and 0 as missing.
     */
    private Integer peopleCount;
    /**
     * authId is filled by AuthIdTask and sent with every upload and to the next screen; cityId is
     * the key of the city chosen in the picker and is required before the travel picker opens.
     */
    private String authId, cityId;
    private EditText nameInput, missionInput;
    /**
     * cityList and cityNames are parallel, with the same index giving the same city, because
     * storeCities fills both in one loop and the picker maps its selected index back into
     * cityList.
     */
    private List<DualTextModel> cityList;
    private String[] cityNames;

    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy.
     */
    public static Activity currentInstance = null;

    /**
     * Records the category in photoCategory before starting the upload, because onResult reads
     * that field to decide which list receives the returned file.
     */
    private void uploadFile(Uri smallImageUri,int category){
        photoCategory = category;

        File file = new File(smallImageUri.toString());
        long size = file.length();

        // 10485760 bytes is 10 × 1024 × 1024, so files above 10 MiB are refused with a toast and
        // never uploaded.
        if(size > 10485760L)
            Toast.makeText(this, R.string.alert_photo_size_exceed, Toast.LENGTH_SHORT).show();
        else {
            String filePath = smallImageUri.getPath();

            HashMap<String, Object> params = new HashMap<>();
            // The category number goes to the server as "flag" next to the file.
            params.put("flag",category);

            if(Applications.isNetworkAvailable(MyScheduleCreateActivity.this)) {
                String url = MyScheduleCreateActivity.this.getString(R.string.url_myschedule_add_file);
                FormUploadTask formUploadTask = new FormUploadTask(this, params, url);
                // The task receives the local file path and authId as its two string arguments;
                // the listener is attached right after, and its result is delivered through
                // onResult.
                formUploadTask.execute(new String[]{filePath, authId});
                formUploadTask.setListener(this);
            }else
                Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The flag doubles as the request code, so a pick for category 3 comes back to
     * onActivityResult as requestCode 3.
     */
    private void pickFile(Integer flag){
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) { //open samsung file manager
            Intent intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            intent.putExtra("CONTENT_TYPE", "*/*");
            // On this manufacturer's devices the vendor's own file picker action is started
            // directly, with no chooser and no try block.
            startActivityForResult(intent, flag);
        } else { // open the system file chooser
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                // Any file type is allowed, and with no file manager installed the user gets a
                // toast instead of a crash.
                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), flag);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Takes the raw "data" list from CityDataTask, where each element is a map with "id" and
     * "name" strings, and rebuilds both city arrays from scratch. An empty list gives zero-length
     * arrays, and the city picker then does nothing.
     */
    private void storeCities(List cities) {
        cityList = new ArrayList<>();

        cityNames = new String[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            Map city = (Map)cities.get(i);
            cityList.add(new DualTextModel((String) city.get("id"), (String) city.get("name")));
            cityNames[i] = (String) city.get("name");
        }
    }

    /**
     * Lists the photo_way options, camera at index 0 and file pick at index 1 as onSelected reads
     * them, and hands the category to the dialog; onSelected expects the same 1 to 4 category
     * numbers as its flag.
     */
    private void createOutputUri(int category){
        List<String> way = new ArrayList<>();
        for(int i = 0; i < this.getResources().getStringArray(R.array.photo_way).length; i++)
            way.add(this.getResources().getStringArray(R.array.photo_way)[i]);

        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this);
        singleChoiceDialog.show(way, 0, category, this.getString(R.string.dialog_select_loading_photo_way), "", this.getString(R.string.ok),this.getString(R.string.cancel), false);
    }

    /**
     * Starts the upload-id request before the lists exist; this is harmless because AuthIdTask
     * only writes authId, on the main thread, after this method has returned.
     */
    private void initFileLists(){
        AuthIdTask authIdTask = new AuthIdTask();
        authIdTask.execute(new String[0]);

        taskFiles = new ArrayList<>();
        shopFiles = new ArrayList<>();
        hotelFiles = new ArrayList<>();
        driverFiles = new ArrayList<>();
    }

    /**
     * Clears and redraws the tile row for one category from its list. Each entry becomes a 90×120
     * dp column holding a 70 dp image and a 30 dp delete icon. The row is hidden and the big
     * category image shown again when the list holds at most the placeholder. Every change to a
     * list must be followed by this call, or the view ids stop matching list positions.
     */
    private void createOutputFile(final int category){
        currentFiles = new ArrayList<>();

        LinearLayout linearLayout = null;

        switch (category) {
            case 1:
                taskFileLayout.removeAllViews();
                linearLayout = taskFileLayout;
                currentFiles = taskFiles;
                break;
            case 2:
                shopFileLayout.removeAllViews();
                linearLayout = shopFileLayout;
                currentFiles = shopFiles;
                break;
            case 3:
                hotelFileLayout.removeAllViews();
                linearLayout = hotelFileLayout;
                currentFiles = hotelFiles;
                break;
            case 4:
                driverFileLayout.removeAllViews();
                linearLayout = driverFileLayout;
                currentFiles = driverFiles;
                break;
        }
        // The listeners capture this list rather than currentFiles, so a later redraw of another
        // category cannot change which list a tile checks against.
        final List<FileDataModel> tileFiles = currentFiles; // the list of this tile row's category

        for(int i = 0; i < currentFiles.size(); i++) {
            final LinearLayout child = new LinearLayout(MyScheduleCreateActivity.this);
            LinearLayout.LayoutParams childLayout= new LinearLayout.LayoutParams(ImageUtils.dipToPx(MyScheduleCreateActivity.this, 90), ImageUtils.dipToPx(MyScheduleCreateActivity.this, 120));
            childLayout.gravity = Gravity.CENTER;
            child.setOrientation(LinearLayout.VERTICAL);
            child.setLayoutParams(childLayout);

            ImageView image = new ImageView(MyScheduleCreateActivity.this);
            // The view id is the tile's list position, and the click handlers use it as the index;
            // both tile images and delete icons of one row therefore share ids 0..n-1.
            image.setId(i);
            LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(ImageUtils.dipToPx(MyScheduleCreateActivity.this, 70), ImageUtils.dipToPx(MyScheduleCreateActivity.this, 70));
            imgLp.gravity = Gravity.CENTER;
            imgLp.setMargins(ImageUtils.dipToPx(MyScheduleCreateActivity.this,5),ImageUtils.dipToPx(MyScheduleCreateActivity.this,7),ImageUtils.dipToPx(MyScheduleCreateActivity.this,5),ImageUtils.dipToPx(MyScheduleCreateActivity.this,5));
            image.setLayoutParams(imgLp);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last position is always the null placeholder, so tapping it starts a new
                    // upload for this category, while any other tile opens that file. For example,
                    // with [a, b, null] id 2 adds and ids 0 and 1 open.
                    if (v.getId() == tileFiles.size() - 1) {
                        createOutputUri(category);
                    } else {
                        openFileAt(v.getId(), category);
                    }
                }
            });

            final ImageView delImg = new ImageView(MyScheduleCreateActivity.this);
            delImg.setId(i);
            LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(ImageUtils.dipToPx(MyScheduleCreateActivity.this, 30), ImageUtils.dipToPx(MyScheduleCreateActivity.this, 30));
            delLp.gravity = Gravity.CENTER;
            delImg.setLayoutParams(delLp);
            delImg.setBackgroundResource(R.mipmap.delete_img1);

            delImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A delete tap on the placeholder position does nothing; its icon is also
                    // hidden below.
                    if (v.getId() == tileFiles.size() - 1) {
                    } else {
                        confirmDeleteFile(v.getId(), category);
                    }
                }
            });


            // A null entry is the add slot: it shows the default add image and has no visible
            // delete icon.
            if (currentFiles.get(i) == null) { // placeholder slot for adding a new file
                Picasso.with(MyScheduleCreateActivity.this)
                        .load(R.mipmap.default_add_img)
                        .into(image);

                delImg.setVisibility(View.GONE);

                child.addView(image);
                child.addView(delImg);

                linearLayout.addView(child);
            } else { // uploaded file
                // Uploaded entries show the icon URI returned by the server in onResult.
                Picasso.with(MyScheduleCreateActivity.this)
                        .load(currentFiles.get(i).getIconUri())
                        .into(image);

                child.addView(image);
                child.addView(delImg);

                linearLayout.addView(child);
            }
        }
        // At most one entry means no real files remain, so a lone placeholder is dropped to keep
        // the list empty and the row gives way to the large category image.
        if(currentFiles.size() <= 1) {
            if(currentFiles.size() == 1)
                currentFiles.remove(0);

            linearLayout.setVisibility(View.GONE);
            switch (category) {
                case 1:
                    taskImage.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    shopImage.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    hotelImage.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    driverImage.setVisibility(View.VISIBLE);
                    break;
            }
        }else {
            // Two or more entries mean at least one file plus the placeholder, so the row is shown
            // and the category image hidden.
            linearLayout.setVisibility(View.VISIBLE);
            switch (category) {
                case 1:
                    taskImage.setVisibility(View.GONE);
                    break;
                case 2:
                    shopImage.setVisibility(View.GONE);
                    break;
                case 3:
                    hotelImage.setVisibility(View.GONE);
                    break;
                case 4:
                    driverImage.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Looks the index up in the list for the category and opens that file's view URI, the
     * server-side view address stored by onResult.
     */
    private void openFileAt(int index, int category) {
        Uri uri = null;
        switch (category) {
            case 1:
                uri = taskFiles.get(index).getViewUri();
                break;
            case 2:
                uri = shopFiles.get(index).getViewUri();
                break;
            case 3:
                uri = hotelFiles.get(index).getViewUri();
                break;
            case 4:
                uri = driverFiles.get(index).getViewUri();
                break;
        }
        openFile(uri.toString());
    }

    /**
     * Checks the fields in a fixed order: name, travel pick, mission, people count, then task,
     * hotel, shop and driver files. Only the first failure gets a toast, plus an inline error for
     * the two text fields, and the method returns true only when all checks pass.
     */
    private boolean validateInput() {
        boolean for_continue = false;

        if (nameInput.getText().toString() == null || nameInput.getText().toString().isEmpty()) {
            nameInput.setError(getString(R.string.myschedule_create_empty_sc_name));
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.myschedule_create_empty_sc_name), Toast.LENGTH_LONG).show();
        } else if (travelCityId == 0) {
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.cat_role_total_travel_inp), Toast.LENGTH_LONG).show();
        } else if (missionInput.getText().toString() == null || missionInput.getText().toString().isEmpty()) {
            missionInput.setError(getString(R.string.myschedule_create_empty_sn));
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.myschedule_create_empty_sn), Toast.LENGTH_LONG).show();
        } else if (peopleCount == null || peopleCount == 0) {
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.booking_rest_empty_people), Toast.LENGTH_LONG).show();
        } else if (taskFiles.size() == 0) {
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.myschedule_create_empty_task_file), Toast.LENGTH_LONG).show();
        } else if (hotelFiles.size() == 0) {
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.myschedule_create_empty_hotel_file), Toast.LENGTH_LONG).show();
        } else if (shopFiles.size() == 0) {
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.myschedule_create_empty_shop_file), Toast.LENGTH_LONG).show();
        } else if (driverFiles.size() == 0) {
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.myschedule_create_empty_driver_file), Toast.LENGTH_LONG).show();
        } else
            for_continue = true;

        return for_continue;
    }

    /**
     * Choice 0 starts a camera capture with request code 100 and stores the category in
     * photoSource, because every camera shot shares that code; choice 1 opens the file picker with
     * the category as request code. Flags outside 1 to 4 and other choices do nothing.
     */
    @Override
    public void onSelected(int choice, int flag) {
        if(flag == 1) {
            if(choice == 0) {
                photoSource = 1;
                startCapture(100);
            }else if(choice == 1) {
                pickFile(1);
            }
        }else if(flag == 2) {
            if(choice == 0) {
                photoSource = 2;
                startCapture(100);
            }else if(choice == 1) {
                pickFile(2);
            }
        }else if(flag == 3) {
            if(choice == 0) {
                photoSource = 3;
                startCapture(100);
            }else if(choice == 1) {
                pickFile(3);
            }
        }else if(flag == 4) {
            if(choice == 0) {
                photoSource = 4;
                startCapture(100);
            }else if(choice == 1) {
                pickFile(4);
            }
        }
    }

    /**
     * Works out the MIME type from the URL's extension and sends the five listed image types to
     * the in-app image viewer as a one-item "imgs" list; any other type goes to the system
     * ACTION_VIEW handler.
     */
    public void openFile(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(mimeType == null)
            mimeType = "*/*";
        Intent intent;

        if (mimeType.equals("image/jpeg") || mimeType.equals("image/png") ||
                mimeType.equals("image/bmp") || mimeType.equals("image/gif") || mimeType.equals("image/tiff")) {

            intent = new Intent(this, OpenImagesActivity.class);
            ArrayList<String> photoUrl = new ArrayList<>();
            photoUrl.add(url);
            intent.putExtra("imgs", photoUrl);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    /**
     * Upload callback. A "SUCCESS" return_code shows the server message, builds a FileDataModel
     * from the returned fid, icon and view strings, and appends it to the list for photoCategory;
     * any other code shows err_code_desc.
     */
    @Override
    public void onResult(Map result) {
        if(result.get("return_code").toString().equals("SUCCESS")) {
            Toast.makeText(MyScheduleCreateActivity.this, (String) result.get("return_msg"), Toast.LENGTH_LONG).show();

            String fid = (String) result.get("fid");
            String icon = (String) result.get("icon");
            String view = (String)result.get("view");

            // photoCategory is whatever the most recent uploadFile call stored, so the result
            // lands in that category's list.
            switch (photoCategory) {
                case 1:
                    // Moves the placeholder to the end. For example, [a, null] drops the null,
                    // then gains b and a new null to become [a, b, null]; an empty list skips the
                    // removal and becomes [b, null].
                    if(taskFiles.size() > 1)
                        taskFiles.remove(taskFiles.size() - 1);

                    taskFiles.add(new FileDataModel(fid, Uri.parse(icon), Uri.parse(view)));
                    taskFiles.add(null);

                    taskImage.setVisibility(View.GONE);
                    taskMainLayout.setVisibility(View.VISIBLE);

                    // Redraws the row so that tile ids match the new positions.
                    createOutputFile(photoCategory);
                    break;
                case 2:
                    if(shopFiles.size() > 1)
                        shopFiles.remove(shopFiles.size() - 1);

                    shopFiles.add(new FileDataModel(fid, Uri.parse(icon), Uri.parse(view)));
                    shopFiles.add(null);

                    shopImage.setVisibility(View.GONE);
                    shopMainLayout.setVisibility(View.VISIBLE);

                    createOutputFile(photoCategory);
                    break;
                case 3:
                    if(hotelFiles.size() > 1)
                        hotelFiles.remove(hotelFiles.size() - 1);

                    hotelFiles.add(new FileDataModel(fid, Uri.parse(icon), Uri.parse(view)));
                    hotelFiles.add(null);

                    hotelImage.setVisibility(View.GONE);
                    hotelMainLayout.setVisibility(View.VISIBLE);

                    createOutputFile(photoCategory);
                    break;
                case 4:
                    if(driverFiles.size() > 1)
                        driverFiles.remove(driverFiles.size() - 1);

                    driverFiles.add(new FileDataModel(fid, Uri.parse(icon), Uri.parse(view)));
                    driverFiles.add(null);

                    driverImage.setVisibility(View.GONE);
                    driverMainLayout.setVisibility(View.VISIBLE);

                    createOutputFile(photoCategory);
                    break;
            }

        } else{
            Toast.makeText(MyScheduleCreateActivity.this, (String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation and, on the affirmative button, deletes the file at this index on the
     * server using its fid. deleteCategory is stored on the activity because DeleteFileTask reads
     * the category from there and not from this parameter.
     */
    public void confirmDeleteFile(int index, final int category){
        deleteCategory = category;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.dialog_delete_item)).setCancelable(false).
                setNegativeButton(this.getString(R.string.ok),new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        switch (category) {
                            case 1:
                                DeleteFileTask deleteFileTask = new DeleteFileTask(index);
                                deleteFileTask.execute(new String[]{taskFiles.get(index).getFid()});
                                break;
                            case 2:
                                deleteFileTask = new DeleteFileTask(index);
                                deleteFileTask.execute(new String[]{shopFiles.get(index).getFid()});
                                break;
                            case 3:
                                deleteFileTask = new DeleteFileTask(index);
                                deleteFileTask.execute(new String[]{hotelFiles.get(index).getFid()});
                                break;
                            case 4:
                                deleteFileTask = new DeleteFileTask(index);
                                deleteFileTask.execute(new String[]{driverFiles.get(index).getFid()});
                                break;
                        }
                    }
                }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setTitle(this.getString(R.string.cancel));
        alert.show();
    }

    /**
     * Shows a loading dialog, posts the delete request in the background, then updates the list
     * and row on the main thread. The index to remove is fixed when the task is created.
     */
    class DeleteFileTask extends AsyncTask {
        LoadingDialog progressDialog;
        private int fileIndex;

        public DeleteFileTask(int fileIndex) {
            this.fileIndex = fileIndex;
        }

        /**
         * Posts the common parameters plus the stored "uid" and the file id as "cid" to the delete
         * URL, and decodes the JSON reply into a Map.
         */
        protected Map requestDelete(String... params) {
            String url = Applications.buildUrl(MyScheduleCreateActivity.this.getString(R.string.url_myschedule_delete_file));
            Map<String, String> paras = new HashMap<>();
            Applications.instance.addCommonParams(paras);
            paras.put("uid", Applications.preferenceStore.get("uid"));
            paras.put("cid", params[0]);

            Map map = null;

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            // A RestClientException is swallowed and leaves map null, which onDeleteResult handles
            // by returning early.
            try {
                map = restTemplate.postForObject(url, paras, Map.class);
            } catch (RestClientException e) {
            }

            return map;
        }

        /**
         * The loading dialog is dismissed first so that it goes away on every outcome, including a
         * null reply, which changes nothing and shows no message.
         */
        protected void onDeleteResult(Map resultMap) {

            progressDialog.dismiss();

            if(resultMap == null)
                return;

            if(resultMap.get("return_code").toString().equals("SUCCESS")){
                // The list is chosen by the activity's deleteCategory field, which is set by the
                // latest confirmDeleteFile call.
                switch (deleteCategory) {
                    case 1:
                        taskFiles.remove(fileIndex);
                        // A size of 1 after removal means only the placeholder is left. For
                        // example, deleting index 0 from [a, null] leaves [null], which is emptied
                        // so the main layout hides and the category image returns.
                        if(taskFiles.size() == 1) {
                            taskFiles.remove(0);
                            taskMainLayout.setVisibility(View.GONE);
                            taskImage.setVisibility(View.VISIBLE);
                        }
                        createOutputFile(deleteCategory);
                        break;
                    case 2:
                        shopFiles.remove(fileIndex);
                        if(shopFiles.size() == 1) {
                            shopFiles.remove(0);
                            shopMainLayout.setVisibility(View.GONE);
                            shopImage.setVisibility(View.VISIBLE);
                        }
                        createOutputFile(deleteCategory);
                        break;
                    case 3:
                        hotelFiles.remove(fileIndex);
                        if(hotelFiles.size() == 1) {
                            hotelFiles.remove(0);
                            hotelMainLayout.setVisibility(View.GONE);
                            hotelImage.setVisibility(View.VISIBLE);
                        }
                        createOutputFile(deleteCategory);
                        break;
                    case 4:
                        driverFiles.remove(fileIndex);
                        if(driverFiles.size() == 1) {
                            driverFiles.remove(0);
                            driverMainLayout.setVisibility(View.GONE);
                            driverImage.setVisibility(View.VISIBLE);
                        }
                        createOutputFile(deleteCategory);
                        break;
                }
            }else
                Toast.makeText(MyScheduleCreateActivity.this, (String)resultMap.get("err_code_desc"), Toast.LENGTH_SHORT).show();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestDelete((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteResult((Map)result);
        }

        @Override
        protected void onPreExecute() {
            // Created here rather than in the constructor so the dialog appears on the main thread
            // right before the background work starts.
            progressDialog = new LoadingDialog(MyScheduleCreateActivity.this);
            progressDialog.show();
        }
    }

    /**
     * Routes by request code: 100 is a camera shot for the category in photoSource, 1 to 4 are
     * file picks for that category, and 400 is the travel entry chosen in CitySortActivity. A
     * cancelled pick with null data is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Camera capture uses the one request code 100 for every category, so photoSource tells
        // which list the shot belongs to.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            switch (photoSource) {
                case 1:
                    uploadFile(getCompressedImageUri(), 1);
                    break;
                case 2:
                    uploadFile(getCompressedImageUri(), 2);
                    break;
                case 3:
                    uploadFile(getCompressedImageUri(), 3);
                    break;
                case 4:
                    uploadFile(getCompressedImageUri(), 4);
                    break;
            }
        }else if (data != null && requestCode == 1) {
            // Converts the returned content URI into a file path, which the extension check and
            // the duplicate check both use.
            String selectedImagePath = Applications.getPathFromUri(MyScheduleCreateActivity.this, data.getData());

            // The extension is the text after the last dot; "photo.png", for example, gives
            // "png". Listed image types are compressed, and the compressed path is used from then
            // on.
            String extension = selectedImagePath.substring (selectedImagePath.lastIndexOf(".") + 1);
            if (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("gif") || extension.toLowerCase().equals("bmp") || extension.toLowerCase().equals("jpeg")) {
                selectedImagePath = ImageUtils.compressImage(selectedImagePath);
            }

            boolean existFile = false;
            // The loop stops one short of the end to skip the trailing null placeholder; with an
            // empty list the bound is -1 and nothing is compared.
            for(int i = 0; i < taskFiles.size() - 1; i++)
                if(taskFiles.get(i).getViewUri().equals(Uri.parse(selectedImagePath)))
                    existFile = true;

            // A path already present among this category's view URIs is silently skipped instead
            // of being uploaded again.
            if(!existFile)
                uploadFile(Uri.parse(selectedImagePath), 1);
        }else if (data != null && requestCode == 2) {
            String selectedImagePath = Applications.getPathFromUri(MyScheduleCreateActivity.this, data.getData());

            String extension = selectedImagePath.substring (selectedImagePath.lastIndexOf(".") + 1);
            if (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("gif") || extension.toLowerCase().equals("bmp") || extension.toLowerCase().equals("jpeg")) {
                selectedImagePath = ImageUtils.compressImage(selectedImagePath);
            }

            boolean existFile = false;
            // Uses the same duplicate test as category 1, written with |= so that every real entry
            // is checked.
            for(int i = 0; i < shopFiles.size() - 1; i++)
                existFile |= shopFiles.get(i).getViewUri().equals(Uri.parse(selectedImagePath));
            if(!existFile)
                uploadFile(Uri.parse(selectedImagePath), 2);
        }else if (data != null && requestCode == 3) {
            String selectedImagePath = Applications.getPathFromUri(MyScheduleCreateActivity.this, data.getData());

            String extension = selectedImagePath.substring (selectedImagePath.lastIndexOf(".") + 1);
            if (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("gif") || extension.toLowerCase().equals("bmp") || extension.toLowerCase().equals("jpeg")) {
                selectedImagePath = ImageUtils.compressImage(selectedImagePath);
            }

            boolean existFile = false;
            for(int i = 0; i < hotelFiles.size() - 1; i++)
                existFile |= hotelFiles.get(i).getViewUri().equals(Uri.parse(selectedImagePath));
            if(!existFile)
                uploadFile(Uri.parse(selectedImagePath), 3);
        }else if (data != null && requestCode == 4) {
            String selectedImagePath = Applications.getPathFromUri(MyScheduleCreateActivity.this, data.getData());

            String extension = selectedImagePath.substring (selectedImagePath.lastIndexOf(".") + 1);
            if (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("gif") || extension.toLowerCase().equals("bmp") || extension.toLowerCase().equals("jpeg")) {
                selectedImagePath = ImageUtils.compressImage(selectedImagePath);
            }

            boolean existFile = false;
            for(int i = 0; i < driverFiles.size() - 1; i++)
                existFile |= driverFiles.get(i).getViewUri().equals(Uri.parse(selectedImagePath));
            if(!existFile)
                uploadFile(Uri.parse(selectedImagePath), 4);
        }else if (requestCode == 400 && data != null) {
            CitySortModel model = (CitySortModel) data.getSerializableExtra("model");
            if (model != null) {
                travelCityId = model.getId();
                travelText.setText(model.getName());
            }
        }

    }

    /**
     * Central click handler for everything registered with setOnClickListener(this); the per-tile
     * listeners in createOutputFile are separate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.my_schedule_create_back:
                // The temporary image folder is cleared before leaving, in the same way as in
                // onKeyDown and on moving to the next step.
                ImageUtils.deleteTempDir();
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.my_schedule_create_task_img:
                createOutputUri(1);
                break;

            case R.id.my_schedule_create_shop_img:
                createOutputUri(2);
                break;

            case R.id.my_schedule_create_hotel_img:
                createOutputUri(3);
                break;

            case R.id.my_schedule_create_driver_img:
                createOutputUri(4);
                break;

            case R.id.my_schedule_create_travel_city_inp:
                // The picker opens only after CityDataTask has delivered at least one city; before
                // that the tap does nothing.
                if (cityNames != null && cityNames.length > 0) {
                    String curCity = cityInput.getText().toString();
                    if (curCity == null || curCity.isEmpty())
                        curCity = cityNames[0];

                    new ListPickerDialog(this, cityNames, curCity, new ListPickerDialog.ListPickerListener() {
                        @Override
                        public void onItemSelected(Dialog dialog, String text, int index) {
                            dialog.dismiss();
                            MyScheduleCreateActivity.this.cityInput.setText(text);
                            // The picker's index is reused in cityList, which relies on both
                            // arrays being built in the same order.
                            cityId = cityList.get(index).getKey();
                        }

                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }

                    }, getString(R.string.select_dlg_city)).show();
                }
                break;

            case R.id.my_schedule_create_travel_txt:
                // The travel picker needs a city id to pass along, so a city must be chosen first.
                if (cityId == null || cityId.isEmpty()) {
                    Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.booking_dai_empty_city), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, CitySortActivity.class);
                    intent.putExtra("city_id", cityId);
                    // Opens CitySortActivity with the chosen city and a "cat" extra of 4, and
                    // waits for request 400.
                    intent.putExtra("cat", 4);
                    startActivityForResult(intent, 400);
                }
                break;

            case R.id.my_schedule_create_number:
                // Builds the choices "1" to "50" as strings, so index i holds the value i + 1.
                String[] numbers = new String[50];
                for (int i = 0; i < 50; i++) {
                    numbers[i] = String.valueOf(i + 1);
                }
                String curNumber = numberInput.getText().toString();
                // When empty, the picker starts on numbers[1], which is "2".
                if (curNumber == null || curNumber.isEmpty())
                    curNumber = numbers[1];
                new ListPickerDialog(this, numbers, curNumber, new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onItemSelected(Dialog dialog, String text, int index) {
                        dialog.dismiss();
                        MyScheduleCreateActivity.this.numberInput.setText(text);
                        // The text comes from the 1–50 list, so parsing cannot fail and
                        // peopleCount ends up between 1 and 50.
                        peopleCount = Integer.parseInt(text);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                }, getString(R.string.select_dlg_people)).show();
                break;

            case R.id.my_schedule_create_next_btn:
                // Only after every validation passes are the temporary images cleared and the
                // group-info screen started.
                if (validateInput()) {
                    ImageUtils.deleteTempDir();
                    final Intent i = new Intent(this, MyScheduleGroupInfoActivity.class);
                    // Passes the upload id as "jjid", the head count, the travel id as a string,
                    // the mission text as "sn" and the name as "jname".
                    i.putExtra("jjid", authId);
                    i.putExtra("number", peopleCount);
                    i.putExtra("travel", String.valueOf(travelCityId));
                    i.putExtra("sn", missionInput.getText().toString());
                    i.putExtra("jname", nameInput.getText().toString());
                    startActivity(i);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
                break;
        }
    }

    /**
     * Fetches the city list in the background and stores it on the main thread; onResume starts it
     * each time the screen comes back, so the arrays are rebuilt on every resume.
     */
    class CityDataTask extends AsyncTask {
        protected Map requestCityData(String... params) {
            // Calls the app's prepareRequest before building the URL; CityDataTask is the only
            // task here that does so.
            Applications.instance.prepareRequest();

            String url = Applications.buildUrl(MyScheduleCreateActivity.this.getString(R.string.url_get_china_city_data));
            Map<String, String> paras = new HashMap<>();
            Applications.instance.addCommonParams(paras);

            Map all_city_data = null;

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                all_city_data = restTemplate.postForObject(url, paras, Map.class);
            } catch (RestClientException e) {
            }
            return all_city_data;
        }

        /**
         * A null reply, from a network error or an empty response, is ignored without a message; a
         * non-success code shows err_code_desc.
         */
        protected void onCityDataResult(Map result) {
            if(result == null)
                return;

            if (result.get("return_code").toString().equals("SUCCESS")) {
                List cities = (List) result.get("data");

                MyScheduleCreateActivity.this.storeCities(cities);
            } else {
                Toast.makeText(MyScheduleCreateActivity.this, result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestCityData((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCityDataResult((Map)result);
        }
    }

    /**
     * Fetches the id that uploads and the next screen send as authId. It runs once, from
     * initFileLists.
     */
    class AuthIdTask extends AsyncTask {
        protected Map requestAuthId(String... params) {
            String url = Applications.buildUrl(MyScheduleCreateActivity.this.getString(R.string.url_booking_get_autho_id));
            Map<String, String> paras = new HashMap<>();
            Applications.instance.addCommonParams(paras);

            Map result = null;

            ClientHttpRequestFactory factory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(factory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
            try {
                result = restTemplate.postForObject(url, paras, Map.class);
            } catch (RestClientException e) {
            }

            return result;
        }

        /**
         * Unlike the other tasks, a null reply here shows the network toast, because without this
         * id the uploads have nothing to send.
         */
        protected void onAuthIdResult(Map result) {
            if(result == null) {
                Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                return;
            }

            if(result.get("return_code").toString().equals("SUCCESS")){
                // The id comes from the "ccid" field of the reply.
                authId = (String)result.get("ccid");
            }else
                Toast.makeText(MyScheduleCreateActivity.this, (String)result.get("err_code_desc"), Toast.LENGTH_SHORT).show();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestAuthId((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAuthIdResult((Map)result);
        }
    }

    /**
     * Enter and Back both clear the temporary images and close the screen with the right-slide
     * animation.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
            ImageUtils.deleteTempDir();
            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        // Returns false for every key, so the event is reported as not handled.
        return false;
    }

    /**
     * Without a network connection, only the toast is shown, and the lists, fields and listeners
     * are left unset, except for the back button wired below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the activity with the application object before the layout is set.
        Applications.instance.addActivity(MyScheduleCreateActivity.this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_schedule_create);

        // Stored as soon as the layout exists so other screens can reach this instance.
        currentInstance = this;

        LinearLayout titleLayout = (LinearLayout)findViewById(R.id.my_schedule_create_title_layout);

        Applications.instance.setupTitleLayout(titleLayout);

        // The same check gates uploadFile; here it decides whether the form is wired at all.
        if(!Applications.isNetworkAvailable(MyScheduleCreateActivity.this))
            Toast.makeText(MyScheduleCreateActivity.this, MyScheduleCreateActivity.this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        else {
            initFileLists();

            taskMainLayout = (LinearLayout)findViewById(R.id.my_schedule_task_main_lay);
            shopMainLayout = (LinearLayout)findViewById(R.id.my_schedule_shop_main_lay);
            hotelMainLayout = (LinearLayout)findViewById(R.id.my_schedule_hotel_main_lay);
            driverMainLayout = (LinearLayout)findViewById(R.id.my_schedule_driver_main_lay);

            taskFileLayout = (LinearLayout)findViewById(R.id.my_schedule_create_task_file_layout);
            shopFileLayout = (LinearLayout)findViewById(R.id.my_schedule_create_shop_file_layout);
            hotelFileLayout = (LinearLayout)findViewById(R.id.my_schedule_create_hotel_file_layout);
            driverFileLayout = (LinearLayout)findViewById(R.id.my_schedule_create_driver_file_layout);

            taskImage = (ImageView)findViewById(R.id.my_schedule_create_task_img);
            taskImage.setOnClickListener(this);

            shopImage = (ImageView)findViewById(R.id.my_schedule_create_shop_img);
            shopImage.setOnClickListener(this);

            hotelImage = (ImageView)findViewById(R.id.my_schedule_create_hotel_img);
            hotelImage.setOnClickListener(this);

            driverImage = (ImageView)findViewById(R.id.my_schedule_create_driver_img);
            driverImage.setOnClickListener(this);

            nameInput = (EditText)findViewById(R.id.my_schedule_create_name);

            // Tapping a field that validateInput flagged clears its inline error.
            nameInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nameInput.getError() != null) {
                        nameInput.setError(null);
                    }
                }
            });

            missionInput = (EditText)findViewById(R.id.my_schedule_create_mission);

            missionInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (missionInput.getError() != null) {
                        missionInput.setError(null);
                    }
                }
            });

            travelText = (TextView)findViewById(R.id.my_schedule_create_travel_txt);
            travelText.setOnClickListener(this);

            cityInput = (TextView)findViewById(R.id.my_schedule_create_travel_city_inp);
            cityInput.setOnClickListener(this);

            numberInput = (TextView)findViewById(R.id.my_schedule_create_number);
            numberInput.setOnClickListener(this);

            Button nextButton = (Button)findViewById(R.id.my_schedule_create_next_btn);
            nextButton.setOnClickListener(this);
        }

        // Wired outside the network branch so the screen can always be left.
        final ImageView backButton = (ImageView)findViewById(R.id.my_schedule_create_back);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hide the on-screen keyboard.
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Reloads the cities on every resume, including the first one after onCreate; storeCities
     * replaces both arrays each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CityDataTask cityDataTask = new CityDataTask();
        cityDataTask.execute(new String[0]);
    }

    /**
     * Clears the static handle only when this instance is the one stored and is really finishing,
     * so a destroy for recreation, or of an older instance after a newer one registered, leaves it
     * in place.
     */
    @Override
    protected void onDestroy() {
        if (currentInstance == this && isFinishing())
            currentInstance = null;
        super.onDestroy();
    }
}
