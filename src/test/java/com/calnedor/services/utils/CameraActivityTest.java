package com.calnedor.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)

public class CameraActivityTest {

    @Test
    public void capturedPhotoComesBackCompressedAndLeavesWithTheTempDir() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNull(activity.getCompressedImageUri());

        // Platform 35 hands a legacy app's file:// output to the media provider, which
        // Robolectric lacks; as a current app the Uri goes to the camera unchanged.
        activity.getApplicationInfo().targetSdkVersion = 35;
        activity.startCapture(100);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes a 3000 x 1000 picture where it was told to.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Uri compressed = activity.getCompressedImageUri();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed.getPath(), size);
        // Halved until the long side is at most 1280: a quarter.
        assertEquals(750, size.outWidth);
        assertEquals(250, size.outHeight);
        assertEquals(compressed.getPath(), compressed.toString());

        ImageUtils.deleteTempDir();
        assertFalse(shot.exists());
        assertFalse(new File(compressed.getPath()).exists());
    }
}
