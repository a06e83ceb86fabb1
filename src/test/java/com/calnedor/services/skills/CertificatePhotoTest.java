/*
 * Tests certificate photos in AlbumUploadActivity as it is opened from the museum and guide skill
 * forms. A tile in a form's pager starts the album with a "cat" code; the album adds photos
 * through a gallery pick, removes them after a confirmation, and returns their ids with a result
 * code equal to that code. The test passes the result back with receiveResult, and the form then
 * keeps the photos with the saved skill or marks the certificate as held. Backend is stopped for
 * one test to make an upload fail.
 */
package com.calnedor.services.skills;

import static com.calnedor.services.skills.OperatorSkillTest.check;
import static com.calnedor.services.skills.OperatorSkillTest.skillIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;

import com.calnedor.services.R;
import com.calnedor.services.activity.register.AlbumUploadActivity;
import com.calnedor.services.activity.roleCategory.CatMuseumActivity;
import com.calnedor.services.activity.roleCategory.CatTotalActivity;
import com.calnedor.services.utils.OpenImage.OpenImagesActivity;
import com.calnedor.stub.server.Backend;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Certificate photos uploaded and removed in AlbumUploadActivity, kept with the skill. */
@RunWith(RobolectricTestRunner.class)
public class CertificatePhotoTest extends SkillTestSupport {

    /**
     * getChildAt counts only views that are laid out, so i must be a tile that is currently
     * present in the grid.
     */
    static View tile(AlbumUploadActivity album, int i, int view) {
        return ((GridView) album.findViewById(R.id.album_upload_grid)).getChildAt(i).findViewById(view);
    }

    /** Taps the add tile (the last one) and picks a picture from the gallery. */
    static void addPhoto(AlbumUploadActivity album) throws Exception {
        GridView grid = album.findViewById(R.id.album_upload_grid);
        // The add tile is always last: with n photos the grid holds n+1 tiles and the add tile
        // sits at index n.
        tile(album, grid.getCount() - 1, R.id.album_upload_item_img).performClick();
        pickPhoto(album);
    }

    @Test
    public void museumPhotosUploadedRemovedAndSavedWithTheSkill() throws Exception {
        login("13900000018", "pass");
        CatMuseumActivity museum = Robolectric.buildActivity(CatMuseumActivity.class, skillIntent(0)).setup().get();
        runTasks();
        ((ViewPager) museum.findViewById(R.id.cat_museum_leader_pager)).getChildAt(0).performClick();
        Intent open = started(museum, AlbumUploadActivity.class);
        // The museum form opens the album with cat 1000.
        assertEquals(1000, open.getIntExtra("cat", 0));

        AlbumUploadActivity album = Robolectric.buildActivity(AlbumUploadActivity.class, open).setup().get();
        addPhoto(album);
        addPhoto(album);
        // The first photo is removed again.
        tile(album, 0, R.id.album_upload_item_delete).performClick();
        // The delete asks for confirmation first; after it is confirmed and runTasks returns, one
        // photo is left.
        confirmDialog();
        runTasks();
        album.findViewById(R.id.album_upload_send).performClick();
        // The send button returns the same code the album was opened with, 1000.
        assertEquals(1000, shadowOf(album).getResultCode());
        Intent back = shadowOf(album).getResultIntent();
        List<String> ids = back.getStringArrayListExtra("ids");
        assertEquals(1, ids.size());
        // The result is handed to the museum form here, in place of the framework delivering it.
        shadowOf(museum).receiveResult(open, 1000, back);

        museum.findViewById(R.id.cat_museum_nature_china_radio).performClick();
        // The remaining fields are filled in so that the form's send passes its checks: nature,
        // region tile 1, month and group.
        check((GridView) museum.findViewById(R.id.cat_museum_region_grid), 1);
        museum.findViewById(R.id.cat_museum_date_txt).performClick();
        confirmMonth();
        museum.findViewById(R.id.cat_museum_group_txt).performClick();
        pick(0);
        museum.findViewById(R.id.cat_museum_send_btn).performClick();
        runTasks();
        assertTrue(museum.isFinishing());

        // Opened again, the pager holds the kept photo, which the viewer shows.
        CatMuseumActivity again = Robolectric.buildActivity(CatMuseumActivity.class, skillIntent(1)).setup().get();
        runTasks();
        ViewPager pager = again.findViewById(R.id.cat_museum_leader_pager);
        // The reopened form's pager holds one page for the one kept photo.
        assertEquals(1, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        AlertDialog way = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(way).clickOnItem(1);
        // Tapping the photo shows a choice dialog; item 1 followed by OK opens the image viewer.
        way.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = started(again, OpenImagesActivity.class);
        assertEquals(1, view.getStringArrayListExtra("imgs").size());
        OpenImagesActivity viewer = Robolectric.buildActivity(OpenImagesActivity.class, view).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.image_open_pager)).getAdapter().getCount());
    }

    @Test
    public void aPhotoWhoseUploadFailsSaysSo() throws Exception {
        login("13900000020", "pass");
        AlbumUploadActivity album = Robolectric.buildActivity(AlbumUploadActivity.class, new Intent().putExtra("cat", 1000)).setup().get();
        // With Backend stopped, the upload started by addPhoto fails; it is restarted on PORT
        // straight after so later steps and tests can reach it.
        Backend.stop();
        addPhoto(album);
        Backend.start(PORT);
        // The failed upload shows the network toast and adds no tile.
        assertEquals(album.getString(R.string.confirm_network), ShadowToast.getTextOfLatestToast());
        // Only the add tile is there.
        assertEquals(1, ((GridView) album.findViewById(R.id.album_upload_grid)).getCount());
    }

    @Test
    public void guidePhotosComeBackAsGuideCertificate() throws Exception {
        login("13900000019", "pass");
        CatTotalActivity total = Robolectric.buildActivity(CatTotalActivity.class, skillIntent(0)).setup().get();
        runTasks();
        ((ViewPager) total.findViewById(R.id.main_list_total_tour_pager)).getChildAt(0).performClick();
        Intent open = started(total, AlbumUploadActivity.class);
        // The guide form opens the album with cat 2000.
        assertEquals(2000, open.getIntExtra("cat", 0));
        AlbumUploadActivity album = Robolectric.buildActivity(AlbumUploadActivity.class, open).setup().get();
        addPhoto(album);
        // The back button also returns the photo ids, with result code 2000.
        album.findViewById(R.id.album_upload_back).performClick();
        assertEquals(2000, shadowOf(album).getResultCode());
        shadowOf(total).receiveResult(open, 2000, shadowOf(album).getResultIntent());
        // Returned photos mean the guide certificate is held.
        assertTrue(((RadioButton) total.findViewById(R.id.main_list_total_tour_have)).isChecked());
    }
}
