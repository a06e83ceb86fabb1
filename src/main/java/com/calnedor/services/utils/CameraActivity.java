package com.calnedor.services.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Base of the screens that take photos: startCapture opens the camera, which writes the picture
 * into ImageUtils' temporary directory; the result comes to the subclass's onActivityResult with
 * the given request code, where getCompressedImageUri gives the compressed copy.
 */
public class CameraActivity extends Activity {
    private File captureFile;

    protected void startCapture(int requestCode) {
        captureFile = ImageUtils.newTempFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
        startActivityForResult(intent, requestCode);
    }

    /**
     * The compressed copy's path as a Uri, or null when there is no picture to compress.
     */
    protected Uri getCompressedImageUri() {
        String path = captureFile == null ? null : ImageUtils.compressImage(captureFile.getPath());
        return path == null ? null : Uri.parse(path);
    }
}
