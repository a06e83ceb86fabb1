package com.calnedor.stub.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN runner (not a test; README "Start"): runs the app's launcher activity under Robolectric
 * against the stand-in servers already running (backend process on 8087, prosody, mosquitto),
 * follows the screens it opens, clicks a screen's Start button (id start_btn) once, and prints
 * each screen with its texts. Run: mvn ... test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        boolean clicked = false;
        for (int hop = 0; hop < 6 && next != null; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(c, next).setup().get();
            settle();
            System.out.println("screen: " + c.getName());
            print(a.getWindow().getDecorView(), "  ");
            next = shadowOf(a).getNextStartedActivity();
            int start = a.getResources().getIdentifier("start_btn", "id", a.getPackageName());
            if (next == null && !clicked && start != 0 && a.findViewById(start) != null) {
                clicked = true;
                a.findViewById(start).performClick();
                settle();
                next = shadowOf(a).getNextStartedActivity();
            }
        }
    }

    /** Lets background requests finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }
}
