/*
 * Serves as a Picasso Transformation. key returns a fixed string, so Picasso treats every use of
 * this transformation as the same one.
 */
package com.calnedor.services.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of a picture to a circle, transparent
 * outside.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The offsets centre the crop: a 400x300 source gives a size of 300, an x offset of 50 and
        // a y offset of 0.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // createBitmap may return source itself when the crop covers all of it, so source is
        // recycled only when a new bitmap was made; Picasso expects the input recycled whenever a
        // different bitmap is returned.
        if (square != source) {
            source.recycle();
        }
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // CLAMP repeats the edge pixels if the shader is read past the square, though the circle
        // stays inside it.
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2f;
        new Canvas(circle).drawCircle(radius, radius, radius, paint);
        // The square's pixels have been drawn into circle, so it is no longer needed.
        square.recycle();
        return circle;
    }

    @Override
    public String key() {
        return "circle";
    }
}
