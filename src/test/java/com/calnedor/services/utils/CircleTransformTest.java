package com.calnedor.services.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTransformTest {

    @Test
    public void centreSquareIsCroppedToACircle() {
        Bitmap source = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        // The left 10 columns fall outside the centre square.
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 10; x++) {
                source.setPixel(x, y, Color.RED);
            }
        }
        Bitmap round = new CircleTransform().transform(source);
        assertEquals(40, round.getWidth());
        assertEquals(40, round.getHeight());
        assertEquals(Color.BLUE, round.getPixel(20, 20));
        assertEquals(Color.BLUE, round.getPixel(1, 20));
        assertEquals(0, Color.alpha(round.getPixel(1, 1)));
    }
}
