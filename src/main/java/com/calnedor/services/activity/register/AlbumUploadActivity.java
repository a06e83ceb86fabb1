/*
 * Shows a grid of photos that ends in an "add" tile, uploads each photo picked from the camera or
 * gallery, and adds it to the grid once the upload reports back through onUploaded. In profile
 * mode (extra "cat" 0) ProfileLoadTask first fills the grid and intro from the server, and the
 * send button posts the intro through ProfileSubmitTask before openNextPage runs. In any other
 * mode, send, the back view and the Back or Enter keys return the grid's entries, except the last
 * one, to the caller as result extras. Much of the flow runs on static fields of Applications
 * (loginTarget, categoryIndex, categoryType, mapU, bookingType), so values set by earlier screens
 * decide which endpoint is used and where the user goes next. Network calls run in AsyncTask
 * subclasses that show a LoadingDialog while they run and handle the reply on the UI thread.
 */
package com.calnedor.services.activity.register;

import android.app.Activity;
import android.content.Context;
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
import com.calnedor.services.adapter.ImageGridAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ImageDataModel;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.upload.ProgressUploadTask;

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
 * Screen for picking and uploading photos. With extra "cat" 0 it edits the user's own profile,
 * meaning photos plus an intro text, and on leaving it continues to the page chosen by
 * Applications.loginTarget. With any other "cat" it hands the current photo list back to the caller
 * as the activity result extras "imgs" and "ids".
 */
public class AlbumUploadActivity extends Activity implements View.OnClickListener, ProgressUploadTask.UploadResultListener {
    /**
     * Assigned only in onCreate's online branch. Each change to the photo list sets a new adapter
     * on it rather than refreshing the old one.
     */
    private GridView photoGrid;

    /**
     * The "imgs" extra and the "ids" extra (next field) are read as parallel lists: entry i of
     * each belongs to the same photo.
     */
    private ArrayList<String> imagePaths;
    private ArrayList<String> imageIds;
    private TextView titleView;
    /**
     * Visible only in profile mode. Its text is copied into intro on the UI thread when send is
     * pressed.
     */
    private EditText introEdit;

    /**
     * Backing list for the grid. onCreate and loadImages always append a non-photo add tile
     * (ImageDataModel(false, ...)) as the last entry. addPhoto re-appends it only while the
     * selectOnly rule allows.
     */
    private List<ImageDataModel> images;

    /**
     * Replaced rather than refreshed after every list change. onActivityResult also asks it for
     * the camera output Uri.
     */
    private ImageGridAdapter adapter;
    /**
     * Snapshot of introEdit taken on the UI thread, so ProfileSubmitTask's background thread never
     * reads the view directly.
     */
    private String intro;
    /**
     * The "cat" extra. When it is 1000, 2000, 3000 or 4000, that same number is used as the result
     * code.
     */
    private int category;
    /**
     * The "scc" extra. When true, the add tile is kept only while the list holds fewer than 9
     * entries.
     */
    private boolean selectOnly;



    /**
     * Chooses where to go after the profile screen, keyed by Applications.loginTarget. Values 1 to
     * 5 open a page and close this one. Values 6 to 14 and 29 first post
     * Applications.mapU to a booking endpoint and navigate only when that call succeeds.
     * Values 15 to 18 just close this screen, and any other value leaves the user here.
     */
    private void openNextPage(){
        // loginTarget is static, so whichever screen last set it decides the route from here.
        // Cases 1 and 5 both open MyProfileActivity.
        switch (Applications.loginTarget) {
            case 1: {
                Intent intent = new Intent(AlbumUploadActivity.this, MyProfileActivity.class);
                // startActivity comes before finish so the new page replaces this one.
                // overridePendingTransition after both applies the right-slide animation to that
                // switch.
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            }
            case 2: {

                Intent intent = new Intent(AlbumUploadActivity.this, MyBookingListActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            }
            case 3: {

                Intent intent = new Intent(AlbumUploadActivity.this, MyTaskActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            }
            case 4: {
                Intent intent = new Intent(AlbumUploadActivity.this, MyScheduleListActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            }
            case 5: {
                Intent intent = new Intent(AlbumUploadActivity.this, MyProfileActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            }
            case 6: {
                // Each booking case builds a new task object because an AsyncTask instance can be
                // executed only once.
                BookingShopTask booking_shop_task = new BookingShopTask();
                booking_shop_task.execute();
                break;
            }
            case 7: {

                BookingRestTask booking_rest_task = new BookingRestTask();
                booking_rest_task.execute();
                break;
            }
            case 8: {
                BookingTicketTask booking_ticket_task = new BookingTicketTask();
                booking_ticket_task.execute();
                break;
            }
            case 9: {
                MuseumPayTask museum_pay_task = new MuseumPayTask();
                museum_pay_task.execute();
                break;
            }
            case 10: {
                // bookingType is the receiver of equals, so it must be non-null whenever
                // loginTarget is 10.
                if ( Applications.bookingType.equals("total")) {
                    // BookingUrlTask takes its endpoint as the execute argument, so one class
                    // serves both bookingType branches.
                    BookingUrlTask booking_url_task = new BookingUrlTask();
                    booking_url_task.execute(getString(R.string.url_booking_intro_total_yuyue));
                } else {
                    BookingUrlTask booking_url_task = new BookingUrlTask();
                    booking_url_task.execute(getString(R.string.url_booking_oversea_total_yuyue));
                }

                break;
            }
            case 11: {
                BookingCityTask booking_city_task = new BookingCityTask();
                booking_city_task.execute();
                break;
            }
            case 12: {
                BookingDriverRetryTask booking_driver_retry_task = new BookingDriverRetryTask();
                booking_driver_retry_task.execute();
                break;
            }
            case 13: {
                BookingDriverFinishTask booking_driver_finish_task = new BookingDriverFinishTask();
                booking_driver_finish_task.execute();
                break;
            }
            case 14: {
                BookingDriverTask booking_driver_task = new BookingDriverTask();
                booking_driver_task.execute();
                break;
            }
            case 15:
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
            case 29: {
                BookingMuseumTask booking_museum_task = new BookingMuseumTask();
                booking_museum_task.execute();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uploads one picked photo to the endpoint chosen by Applications.categoryIndex. The new grid
     * entry is added only from onUploaded, once the upload reports back.
     */
    private void uploadPhoto(Uri uri, int id) {
        // 10 * 1024 * 1024 = 10,485,760 bytes, which fits easily in an int and compares against
        // the long size.
        final int MAX_SIZE = 10*1024*1024;
        String filePath = uri.getPath();
        File file=new File(filePath);
        // File.length returns 0 for a path that does not exist, so a missing file passes this
        // check and still reaches the upload.
        long size = file.length();
        // Example: a 12,000,000-byte photo is larger than 10,485,760, so the toast appears and
        // nothing is uploaded or added to the grid.
        if(size>MAX_SIZE){
            Toast.makeText(this, R.string.alert_photo_size_exceed, Toast.LENGTH_SHORT).show();
            return;
        }

        String imgPath = uri.getPath();
        String url = null;
        // Any categoryIndex not listed here leaves url null.
        switch (Applications.categoryIndex) {
            case 0:
                url = getString(R.string.url_add_tour_image);
                break;
            case 1:
                url = getString(R.string.url_add_total_leader_img);
                break;
            case 2:
                url = getString(R.string.url_add_oversea_leader_img);
                break;
            case 3:
                url = getString(R.string.url_add_city_leader_img);
                break;
            case 4:
                url = getString(R.string.url_add_museum_img);
                break;
            // onCreate sets categoryIndex to 100 in profile mode, so profile photos always take
            // this branch.
            case 100:
                url = getString(R.string.url_mydata_profile_add_file);
                // Only the profile type sets categoryType; the other types reuse whatever value
                // Applications.categoryType already holds.
                Applications.categoryType = 100;
                break;
            default:
                break;
        }

        // When offline only the toast is shown. The grid stays unchanged and the picked file is
        // left as is.
        if (Applications.isNetworkAvailable(this)) {
            // The task receives the file path as its execute argument. The listener it gets is
            // this activity, whose onUploaded adds the grid entry.
            ProgressUploadTask uploadTask = new ProgressUploadTask(this, url, Applications.categoryType);
            uploadTask.execute(imgPath);
            uploadTask.setListener(this);
        } else {
            Toast.makeText(this, this.getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requires images to be non-empty, because it first removes the last entry as the add tile.
     * The uploaded photo then takes that slot and the tile is put back after it if allowed.
     * Example with selectOnly: 8 photos plus tile gives 9 entries. Removing the tile leaves 8,
     * adding the photo makes 9, and 9 < 9 is false, so the grid ends with 9 photos and no add
     * tile.
     */
    private void addPhoto(Uri uri, String id) {
        ImageDataModel  addImageItem = images.get(images.size() - 1);
        images.remove(images.size() - 1);

        ImageDataModel uploadImgItem = new ImageDataModel(true, uri);
        uploadImgItem.setFileId(id);
        images.add(uploadImgItem);

        // && binds tighter than ||, so this reads (selectOnly && size < 9) || !selectOnly. Without
        // selectOnly the tile is always restored.
        if (this.selectOnly && images.size() < 9 || !this.selectOnly){
            images.add(addImageItem);
        }
        // A fresh adapter is set, so the grid redraws from the updated list.
        this.adapter = new ImageGridAdapter(this, images);
        this.photoGrid.setAdapter(adapter);
    }

    /**
     * Builds a new images list from the server's photo maps and drops whatever the list held
     * before. Each map's "pid" becomes the file id and its "view" string becomes the Uri. Both are
     * cast to String, so a value of any other type throws ClassCastException.
     */
    private void loadImages(List<Map> data) {
        this.images = new ArrayList<>();

        for (int i=0; i<data.size(); i++) {
            Map item = data.get(i);
            ImageDataModel imageItem = new ImageDataModel();
            imageItem.setFileId((String)item.get("pid"));
            imageItem.setData(Uri.parse((String) item.get("view")));
            imageItem.setSuccess(true);
            images.add(imageItem);
        }
        // Same tile rule as addPhoto. Example: with selectOnly and 9 server photos, no add tile is
        // appended.
        if (this.selectOnly && images.size() < 9 || !this.selectOnly) {
            ImageDataModel  ImageItem=new ImageDataModel(false, R.mipmap.default_add_img);
            images.add(ImageItem);
        }
    }

    /**
     * Loads the user's saved photos and intro text for profile mode. The dialog is shown on the UI
     * thread before the background request, and applyProfile runs on the UI thread afterwards.
     */
    class ProfileLoadTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            // No path arguments are substituted, hence the empty array.
            String url = Applications.buildUrl(getString(R.string.url_mydata_profile_get_data), new String[0]);
            Map params = new HashMap<>();
            // Shared request parameters go in first, then the user's uid from the preference
            // store.
            Applications.instance.addCommonParams(params);
            params.put("uid", Applications.preferenceStore.get("uid"));

            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            // Adds the Jackson and form converters to the template's list so the Map request body
            // and the JSON reply can be converted.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            // A RestClientException is caught and result stays null, so any failed request reaches
            // applyProfile as null.
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            applyProfile(result);
        }

        protected void applyProfile(Map data) {
            // The dialog is dismissed before any check, so it closes on every path, including a
            // null reply.
            progressDialog.dismiss();
            if (data == null) {
                return;
            }

            // The reply must contain return_code, because toString is called on it directly.
            if (data.get("return_code").toString().equals("SUCCESS")) {
                List photos = (List)data.get("data");
                String intro = (String)data.get("intro");
                introEdit.setText(intro);

                // loadImages replaces the list, so the adapter must be rebuilt (next lines),
                // because the old adapter still points at the previous list.
                loadImages(photos);

                adapter = new ImageGridAdapter(AlbumUploadActivity.this, images);
                photoGrid.setAdapter(adapter);

            } else {
                // On failure the server's err_code_desc is shown and the grid keeps what onCreate
                // built.
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts only the intro text with the common params and uid. Photos are not part of this
     * request because each one was already sent by uploadPhoto.
     */
    class ProfileSubmitTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_mydata_profile_send_data), new String[0]);
            Map params = new HashMap<>();
            Applications.instance.addCommonParams(params);
            params.put("uid", Applications.preferenceStore.get("uid"));
            // Reads the outer intro field, which onClick sets just before execute.
            params.put("intro", intro);

            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map result = null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleSubmit(result);
        }

        protected void handleSubmit(Map data) {
            progressDialog.dismiss();
            // Unlike ProfileLoadTask, a null reply here produces the network toast, so the user
            // knows the submit did not go through.
            if (data == null) {
                Toast.makeText(AlbumUploadActivity.this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                // Only a SUCCESS reply leaves the screen. Otherwise the user stays with their
                // edits and sees the error message.
                openNextPage();
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onUploaded(String filePath, String itemId) {
        // The path string from the upload task is turned back into a Uri for the grid. itemId
        // becomes the entry's file id.
        Uri uri = Uri.parse(filePath);
        addPhoto(uri, itemId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the camera path: the photo comes from the Uri the adapter created, not from
        // the result intent.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // If the adapter holds no camera Uri, the result is ignored and nothing is
                // uploaded.
                Uri uri=this.adapter.getCameraUri();
                int id=100;
                if(uri!=null){
                    uploadPhoto(uri, id);
                }
            }
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                Uri uri=data.getData();
                // A null path skips the upload, so a failed lookup or compression leaves the grid
                // unchanged.
                String imgPath= ImageUtils.compressImage(Applications.getPathFromUri(AlbumUploadActivity.this,uri));
                if(imgPath!=null){
                    // Uri.parse on a plain file path gives a Uri whose getPath returns that path,
                    // which uploadPhoto uses for the size check.
                    uploadPhoto(Uri.parse(imgPath), 200);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_upload_send: {
                // Temporary images are cleared at the start of every exit path: send, the back
                // view and the key handler.
                ImageUtils.deleteTempDir();
                if(category != 0){
                    ArrayList<String> imgs = new ArrayList<>();
                    ArrayList<String> ids = new ArrayList<>();
                    // The loop stops before the last entry. Example: 3 photos plus the tile make 4
                    // entries, so i runs 0 to 2 and three imgs and three ids are returned.
                    for(int i=0; i < images.size() - 1; i++){
                        imgs.add(images.get(i).getData().toString());
                        ids.add(images.get(i).getFileId());
                    }
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("imgs", imgs);
                    intent.putStringArrayListExtra("ids", ids);

                    // Any other non-zero category calls no setResult, so the caller gets the
                    // default RESULT_CANCELED with no data.
                    if(category == 1000){
                        setResult(1000, intent);
                    }else if(category == 2000){
                        setResult(2000, intent);
                    }else if(category == 3000){
                        setResult(3000, intent);
                    }else  if(category == 4000){
                        setResult(4000, intent);
                    }

                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                    break;
                }

                // Profile mode: the text is read here on the UI thread, and the submit task then
                // posts it.
                intro = introEdit.getText().toString();
                ProfileSubmitTask task = new ProfileSubmitTask();
                task.execute();

                break;
            }
            // Same return logic as send for non-profile modes. In profile mode it goes straight to
            // openNextPage without submitting, so unsent intro edits are not posted.
            case R.id.album_upload_back: {
                ImageUtils.deleteTempDir();
                if (category != 0){
                    ArrayList<String> imgs = new ArrayList<>();
                    ArrayList<String> ids = new ArrayList<>();
                    for (int i=0; i < images.size() - 1; i++) {
                        imgs.add(images.get(i).getData().toString());
                        ids.add(images.get(i).getFileId());
                    }

                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("imgs", imgs);
                    intent.putStringArrayListExtra("ids", ids);
                    if(category == 1000){
                        setResult(1000, intent);
                    }else if(category == 2000){
                        setResult(2000, intent);
                    }else if(category == 3000){
                        setResult(3000, intent);
                    } else  if(category == 4000){
                        setResult(4000, intent);
                    }

                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                }else{
                    openNextPage();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the application object before any layout work.
        Applications.instance.addActivity(this);
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_album_upload);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.album_upload_title_layout);
        Applications.instance.setupTitleLayout(titleLayout);
        selectOnly = getIntent().getBooleanExtra("scc", false);
        // 0: edit own profile; otherwise the selected images are returned to the caller
        category = getIntent().getIntExtra("cat", 0);
        // When imgs is present, ids must have at least as many entries, because it is read at the
        // same index i.
        imagePaths = getIntent().getStringArrayListExtra("imgs");
        imageIds = getIntent().getStringArrayListExtra("ids");

        images = new ArrayList<>();
        // Both branches end the list with one add tile, so the grid always opens with a way to add
        // a photo.
        if(imagePaths == null || imagePaths.size() == 0){
            ImageDataModel addImageItem =new ImageDataModel(false,R.mipmap.default_add_img);
            images.add(addImageItem);
        }else{
            for (int i=0; i<imagePaths.size(); i++) {
                Uri u = Uri.parse(imagePaths.get(i));
                ImageDataModel uploadImgItem = new ImageDataModel(true, u);
                uploadImgItem.setFileId(imageIds.get(i));
                images.add(uploadImgItem);
            }

            ImageDataModel addImageItem =new ImageDataModel(false,R.mipmap.default_add_img);
            images.add(addImageItem);
        }

        // When offline, the grid, title, intro field and send button are never set up, and only
        // the back view is wired below.
        if (!Applications.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
        } else {
            this.photoGrid = (GridView) findViewById(R.id.album_upload_grid);
            this.adapter = new ImageGridAdapter(this, images);
            this.photoGrid.setAdapter(adapter);
            this.titleView = (TextView) findViewById(R.id.album_upload_title);
            this.introEdit = (EditText) findViewById(R.id.album_upload_txt);

            Button sendButton = (Button) findViewById(R.id.album_upload_send);
            sendButton.setOnClickListener(this);
            // Non-profile modes hide the intro and show the generic upload title.
            if(category != 0){
                introEdit.setVisibility(View.GONE);
                titleView.setText(getString(R.string.upload));
            }else {
                titleView.setText(getString(R.string.my_page_list_profile));
                introEdit.setVisibility(View.VISIBLE);

                // This static value routes uploadPhoto to the profile endpoint. It stays set after
                // this screen closes. In other modes categoryIndex keeps whatever an earlier
                // screen set.
                Applications.categoryIndex = 100;
                // The load task replaces the list built above with the server's photos.
                new ProfileLoadTask().execute();
            }

        }

        // Wired outside the network check, so the user can always leave this screen.
        ImageView headBackView = (ImageView)findViewById(R.id.album_upload_back);
        headBackView.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Enter run the same exit logic as the back view: return the list in non-profile
        // modes, or go on to openNextPage in profile mode.
        if( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
            ImageUtils.deleteTempDir();
            if (category != 0){
                ArrayList<String> imgs = new ArrayList<>();
                ArrayList<String> ids = new ArrayList<>();
                for (int i=0; i < images.size() - 1; i++) {
                    imgs.add(images.get(i).getData().toString());
                    ids.add(images.get(i).getFileId());
                }

                Intent intent = new Intent();
                intent.putStringArrayListExtra("imgs", imgs);
                intent.putStringArrayListExtra("ids", ids);
                if(category == 1000){
                    setResult(1000, intent);
                }else if(category == 2000){
                    setResult(2000, intent);
                }else if(category == 3000){
                    setResult(3000, intent);
                } else  if(category == 4000){
                    setResult(4000, intent);
                }

                finish();
                overridePendingTransition( R.anim.trans_right_in, R.anim.trans_right_out );
            }else {
                openNextPage();
            }
        }

        // Returns false for every key, including the two handled above, so the event is reported
        // as not consumed.
        return false;
    }

    /**
     * Books through the shop endpoint using the shared mapU fields plus uid. On SUCCESS it opens
     * the success list with the reply's "sn" and closes this screen.
     */
    class BookingShopTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_booking_shop_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            // This is the shared map itself, not a copy, so the uid written here stays in
            // Applications.mapU after the request. The same holds in each booking task
            // below.
            Map params= Applications.mapU;
            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            // Dismissed before the null check, so the dialog also closes when the request failed.
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                // The server's return_msg is shown before moving on, so the user sees it across
                // the transition.
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AlbumUploadActivity.this, BookingSuccessListActivity.class);
                intent.putExtra("sn", (String)data.get("sn") );
                AlbumUploadActivity.this.startActivity(intent);
                AlbumUploadActivity.this.finish();
                // Forward navigation to the success list uses the left-slide animation.
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Identical to BookingShopTask except for the endpoint, and started when loginTarget is 7.
     */
    class BookingRestTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_booking_rest_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;

            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AlbumUploadActivity.this, BookingSuccessListActivity.class);
                intent.putExtra("sn", (String)data.get("sn") );
                AlbumUploadActivity.this.startActivity(intent);
                AlbumUploadActivity.this.finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts to the ticket endpoint. On SUCCESS it opens MyPayActivity without passing "sn".
     */
    class BookingTicketTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_booking_ticket_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;

            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AlbumUploadActivity.this, MyPayActivity.class);
                AlbumUploadActivity.this.startActivity(intent);
                AlbumUploadActivity.this.finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Same success handling as BookingTicketTask, but posts to the museum endpoint. Started when
     * loginTarget is 9.
     */
    class MuseumPayTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_booking_museum_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;

            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AlbumUploadActivity.this, MyPayActivity.class);
                AlbumUploadActivity.this.startActivity(intent);
                AlbumUploadActivity.this.finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes the endpoint as its single String argument, built in openNextPage from bookingType.
     * Otherwise it matches BookingShopTask.
     */
    class BookingUrlTask extends AsyncTask<String, Integer , Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(String... strings) {
            // strings[0] must be supplied, because only the first execute argument is read.
            String url = Applications.buildUrl(strings[0], new String[0]);

            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;
            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AlbumUploadActivity.this, BookingSuccessListActivity.class);
                intent.putExtra("sn", (String)data.get("sn") );
                AlbumUploadActivity.this.startActivity(intent);
                AlbumUploadActivity.this.finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts to the city endpoint. On SUCCESS it may also close the city page before opening the
     * success list.
     */
    class BookingCityTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_booking_city_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;

            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                // Unless keepCityPage is set, the city page held in the static
                // EuropCityActivity.currentActivity is finished, so Back from the success list
                // skips it. That field must then refer to a live EuropCityActivity.
                if(!Applications.keepCityPage){
                    ((EuropCityActivity) EuropCityActivity.currentActivity).finish();
                }

                Intent intent = new Intent(AlbumUploadActivity.this, BookingSuccessListActivity.class);
                intent.putExtra("sn", (String)data.get("sn") );
                AlbumUploadActivity.this.startActivity(intent);
                AlbumUploadActivity.this.finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same endpoint and success handling as BookingDriverFinishTask and BookingDriverTask; the
     * three differ only in the loginTarget value that starts them (12, 13 and 14).
     */
    class BookingDriverRetryTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            // Same driver endpoint and mapU fields as the other two driver tasks.
            String url = Applications.buildUrl(getString(R.string.url_booking_driver_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;

            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AlbumUploadActivity.this, BookingSuccessListActivity.class);
                intent.putExtra("sn", (String)data.get("sn") );
                AlbumUploadActivity.this.startActivity(intent);
                AlbumUploadActivity.this.finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    class BookingDriverFinishTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_booking_driver_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;

            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AlbumUploadActivity.this, BookingSuccessListActivity.class);
                intent.putExtra("sn", (String)data.get("sn") );
                AlbumUploadActivity.this.startActivity(intent);
                // Here the animation is set right after startActivity and before finish, which
                // still applies it to the switch to the success list.
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                finish();
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Started when loginTarget is 14. Its request and success handling match
     * BookingDriverFinishTask.
     */
    class BookingDriverTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_booking_driver_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;
            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AlbumUploadActivity.this, BookingSuccessListActivity.class);
                intent.putExtra("sn", (String)data.get("sn") );
                AlbumUploadActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                finish();
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same endpoint as MuseumPayTask. On SUCCESS it opens the success list, records
     * bookingType as "museum", and uses the right-slide animation where the other booking
     * tasks slide left.
     */
    class BookingMuseumTask extends AsyncTask<Map, Integer, Map> {
        LoadingDialog progressDialog;

        @Override
        protected Map doInBackground(Map... maps) {
            String url = Applications.buildUrl(getString(R.string.url_booking_museum_yuyue), new String[0]);
            ClientHttpRequestFactory httpFactory = Applications.createRequestFactory();
            RestTemplate restTemplate = new RestTemplate(httpFactory);
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map params= Applications.mapU;

            params.put("uid", Applications.preferenceStore.get("uid"));

            Map result=null;
            try {
                result = restTemplate.postForObject(url, params, Map.class);
            } catch (RestClientException e) {
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(AlbumUploadActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Map result) {
            handleResult(result);
        }

        protected void handleResult(Map data) {
            progressDialog.dismiss();

            if (data == null) {
                return;
            }

            if (data.get("return_code").toString().equals("SUCCESS")) {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("return_msg"), Toast.LENGTH_LONG).show();


                Intent intent = new Intent(AlbumUploadActivity.this, BookingSuccessListActivity.class);
                intent.putExtra("sn", (String)data.get("sn") );
                AlbumUploadActivity.this.startActivity(intent);
                // bookingType is static, so "museum" stays set for later screens. openNextPage's
                // case 10 compares this field.
                Applications.bookingType = "museum";
                AlbumUploadActivity.this.finish();
                // Unlike the other booking tasks, this one leaves with the right-slide animation.
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            } else {
                Toast.makeText(AlbumUploadActivity.this, (String)data.get("err_code_desc"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Runs whenever the screen is paused, including when a picker or camera opens or the
        // screen is finished.
        super.onPause();
        // Hide the soft keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing may hold focus, for example when the intro field is hidden, and then there is no
        // window token to hide the keyboard from.
        View focusView = getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }
}
