package com.calnedor.services.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pixel conversions, input checks, and the photo compression whose copies (and the camera's
 * pictures) live in one temporary directory.
 */
public class ImageUtils {
    // Longest side of a compressed picture, in pixels, and its JPEG quality.
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    public static int dipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(WindowManager windowManager, float px) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return (int) (px / metrics.density + 0.5f);
    }

    public static boolean isEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isDigits(String text) {
        return text.matches("[0-9]+");
    }

    /**
     * Disables every view inside the layout, at any depth.
     */
    public static void disableChildren(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(false);
            if (child instanceof ViewGroup) {
                disableChildren((ViewGroup) child);
            }
        }
    }

    private static File tempDir() {
        return new File(Environment.getExternalStorageDirectory(), "DDLX/temp");
    }

    static File newTempFile() {
        File dir = tempDir();
        dir.mkdirs();
        return new File(dir, "IMG_" + System.nanoTime() + ".jpg");
    }

    /**
     * Writes a JPEG copy of the picture, halved until its longest side is at most MAX_SIDE, into
     * the temporary directory and returns its path; null when the file is not a readable picture
     * or the copy cannot be written.
     */
    public static String compressImage(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        File copy = newTempFile();
        try (FileOutputStream out = new FileOutputStream(copy)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } catch (IOException e) {
            return null;
        } finally {
            bitmap.recycle();
        }
        return copy.getPath();
    }

    public static void deleteTempDir() {
        File dir = tempDir();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
