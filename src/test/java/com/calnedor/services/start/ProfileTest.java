/*
 * Exercises the forms that complete a profile after registering, the profile edit form and the
 * my-page album, and checks what they write to the users and profile_photos tables and to the
 * stored UserModel. The helpers work together: pick opens a wheel list dialog and confirms an
 * entry, tick presses a language checkbox in a grid, and choosePhoto answers the photo-way dialog
 * and returns a freshly written PNG as the gallery result. Each test logs in first and uses the
 * returned uid to read the backend row afterwards. Each click goes through click, so runTasks
 * follows it.
 */
package com.calnedor.services.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.myData.MyProfileActivity;
import com.calnedor.services.activity.register.AlbumUploadActivity;
import com.calnedor.services.activity.register.MainInfoActivity;
import com.calnedor.services.activity.register.MainInfoNoActivity;
import com.calnedor.services.activity.register.RegisterNextActivity;
import com.calnedor.services.activity.register.RegisterSuccessActivity;
import com.calnedor.services.activity.roleCategory.MainCatListActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.UserModel;
import com.calnedor.services.utils.wheel.WheelView;
import com.calnedor.stub.server.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Complete the profile after registering, edit it, and the "my page" photos and introduction. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends TestSupport {

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        runTasks();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks entry index in the list picker that the view opens. */
    private static void pick(Activity a, int id, int index) {
        // The click must open the list picker, because the latest dialog is read right after it.
        click(a, id);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.list_picker_dlg_wheel)).setCurrentItem(index);
        // The wheel position takes effect when the determine button is clicked.
        dialog.findViewById(R.id.list_picker_dlg_determine).performClick();
    }

    /** Ticks the language at index in a language grid. */
    private static void tick(Activity a, int gridId, int index) {
        GridView grid = (GridView) a.findViewById(gridId);
        // Takes the item view straight from the adapter with getView, not from the grid's
        // children, and clicks its btn_check.
        grid.getAdapter().getView(index, null, grid).findViewById(R.id.btn_check).performClick();
    }

    /** Chooses "album" in the photo-way dialog and returns a picture from the gallery. */
    private static void choosePhoto(Activity a) throws Exception {
        // Must follow the click that opens the photo-way dialog; item 1 is chosen and the positive
        // button confirms it.
        AlertDialog ways = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(ways).clickOnItem(1);
        ways.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        // Writes a real 40 x 30 PNG to a temp file, because the screen receives only the file's
        // Uri.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the request the dialog started with RESULT_OK and that Uri, as the gallery
        // would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        runTasks();
    }

    @Test
    public void completeTheProfileAfterRegistering() throws Exception {
        // RegisterNextActivity is only set up before the login; nothing from it is kept.
        Robolectric.buildActivity(RegisterNextActivity.class).setup();
        String uid = login("13800000006", "secret1");
        // Builds the extras the registration form gives the success screen: code "no", region,
        // region_id and phone.
        Intent fromNext = new Intent().putExtra("code", "no").putExtra("region", "中国").putExtra("region_id", "1")
                .putExtra("phone", "13800000006");
        // setClass gives the hand-made intent the success screen as its component.
        RegisterSuccessActivity success = Robolectric.buildActivity(RegisterSuccessActivity.class,
                fromNext.setClass(Applications.instance, RegisterSuccessActivity.class)).setup().get();
        click(success, R.id.reg_success_perfact);
        MainInfoNoActivity info = Robolectric.buildActivity(MainInfoNoActivity.class, next(success)).setup().get();
        runTasks();
        // A new form shows the gender it sends untouched: 男 (1).
        assertTrue(((RadioButton) info.findViewById(R.id.main_info_no_male_radio)).isChecked());

        // Each incomplete step shows the toast for the first missing item: the name, then the
        // language, and the living-city picker shows a toast instead of opening while no country
        // is chosen.
        click(info, R.id.main_info_no_send_btn);
        assertEquals(info.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        type(info, R.id.main_info_no_name_txt, "张三");
        type(info, R.id.main_info_no_name_english, "Zhang San");
        click(info, R.id.main_info_no_send_btn);
        assertEquals(info.getString(R.string.cat_role_list_jiang_empty_lang), ShadowToast.getTextOfLatestToast());
        click(info, R.id.main_reg_info_no_living_city);
        assertEquals(info.getString(R.string.booking_dai_empty_country), ShadowToast.getTextOfLatestToast());

        type(info, R.id.main_info_no_use_phone, "0612345678");
        // Index 1 in the phone-region and country wheels and index 0 in the city wheel give the
        // areaN, countryN and cityN values checked below.
        pick(info, R.id.main_reg_info_no_phone_region, 1);
        pick(info, R.id.main_reg_info_no_living_country, 1);
        pick(info, R.id.main_reg_info_no_living_city, 0);
        // Ticking the language at index 2 is saved as langs "3".
        tick(info, R.id.main_reg_info_no_lang_grid, 2);
        click(info, R.id.main_reg_info_no_profile_image);
        choosePhoto(info);
        // With every field filled, the send starts the skills list with info "no", and the row
        // gets gender 1 from the untouched radio.
        click(info, R.id.main_info_no_send_btn);

        Intent skills = next(info);
        assertEquals(MainCatListActivity.class.getName(), skills.getComponent().getClassName());
        assertEquals("no", skills.getStringExtra("info"));
        Map<String, Object> user = Backend.table("users").find(uid);
        assertEquals("张三", user.get("uname"));
        assertEquals("Zhang San", user.get("uname1"));
        assertEquals("0612345678", user.get("phone1"));
        assertEquals(1, user.get("gender"));
        assertEquals("法国", user.get("areaN"));
        assertEquals("巴黎", user.get("cityN"));
        assertEquals("法国", user.get("countryN"));
        assertEquals("3", user.get("langs"));
        // The uploaded photo's URL lies under the backend's files/ path.
        assertTrue(((String) user.get("curl")).startsWith(Backend.baseUrl() + "files/"));
        // The stored UserModel takes the new name as its nickname.
        assertEquals("张三", ((UserModel) Applications.preferenceStore.get("usermodel")).getNickname());
    }

    @Test
    public void editTheProfileFromMyProfile() throws Exception {
        // The row is changed directly in the backend before any screen opens, so the form must
        // load these values.
        String uid = login("13800000007", "secret1");
        Map<String, Object> changes = new HashMap<>();
        changes.put("uname", "张三");
        changes.put("uname1", "Zhang");
        changes.put("langs", "2");
        Backend.table("users").update(uid, changes);
        // This region is passed on as the region extra when the profile image is clicked.
        Applications.preferenceStore.put("region", "中国");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        click(profile, R.id.my_profile_image);
        Intent toInfo = next(profile);
        assertEquals("中国", toInfo.getStringExtra("region"));
        MainInfoActivity info = Robolectric.buildActivity(MainInfoActivity.class, toInfo).setup().get();
        // runTasks lets the form load the row before its name field is read.
        runTasks();
        assertEquals("张三", ((EditText) info.findViewById(R.id.main_info_name_txt)).getText().toString());

        type(info, R.id.main_info_name_txt, "李四");
        ((RadioButton) info.findViewById(R.id.main_info_famale_radio)).setChecked(true);
        // The female radio is saved as gender 2; langs stays "2" because no language is ticked.
        click(info, R.id.main_reg_info_image);
        choosePhoto(info);
        click(info, R.id.main_info_send_btn);

        // The edit form starts its next screen with info "info", while the registration form sent
        // "no".
        assertEquals("info", next(info).getStringExtra("info"));
        Map<String, Object> user = Backend.table("users").find(uid);
        assertEquals("李四", user.get("uname"));
        assertEquals(2, user.get("gender"));
        assertEquals("2", user.get("langs"));
        UserModel model = Applications.preferenceStore.get("usermodel");
        assertEquals("李四", model.getNickname());
        // The UserModel keeps the photo URL in its email field, equal to the row's curl.
        assertEquals(user.get("curl"), model.getEmail());
    }

    @Test
    public void myPagePhotosAndIntroduction() throws Exception {
        String uid = login("13800000008", "secret1");
        Map<String, Object> old = new HashMap<>();
        old.put("uid", uid);
        old.put("view", Backend.baseUrl() + "img/blank.png");
        // One stored photo gives the grid two cells: that photo, and the cell at index 1 that is
        // clicked below to add one.
        Backend.table("profile_photos").add(old);
        Backend.table("users").find(uid).put("intro", "旧的介绍");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        ((ListView) profile.findViewById(R.id.my_profile_list)).performItemClick(null, 0, 0);
        AlbumUploadActivity album = Robolectric.buildActivity(AlbumUploadActivity.class, next(profile)).setup().get();
        runTasks();
        EditText intro = (EditText) album.findViewById(R.id.album_upload_txt);
        assertEquals("旧的介绍", intro.getText().toString());
        GridView grid = (GridView) album.findViewById(R.id.album_upload_grid);
        assertEquals(2, grid.getAdapter().getCount());

        grid.getAdapter().getView(1, null, grid).findViewById(R.id.album_upload_item_img).performClick();
        choosePhoto(album);
        // Keeps the adapter so that the counts after the upload and the delete come from the same
        // object.
        ListAdapter photos = grid.getAdapter();
        // Three cells after the upload: two photos and the add cell.
        assertEquals(3, photos.getCount());
        // Deleting the first cell is confirmed with the alert's negative button, which brings the
        // count back to 2.
        photos.getView(0, null, grid).findViewById(R.id.album_upload_item_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertEquals(2, photos.getCount());

        intro.setText("我是巴黎的导游");
        // Sending saves the intro and leaves one photo row for the uid, because two photos were
        // present and one was deleted, then finishes the screen.
        click(album, R.id.album_upload_send);
        assertEquals("我是巴黎的导游", Backend.table("users").find(uid).get("intro"));
        assertEquals(1, Backend.table("profile_photos").where("uid", uid).size());
        assertTrue(album.isFinishing());
    }
}
