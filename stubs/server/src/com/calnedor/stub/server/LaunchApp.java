package com.calnedor.stub.server;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN runner (not a test; README "Start"): runs the app's launcher activity under Robolectric
 * against the stand-in servers already running (backend process on 8087, prosody, mosquitto),
 * follows the screens it opens, clicks a screen's Start button (id start_btn) once, and prints
 * each screen with its texts. As Android does, the screen in front pauses and stops when the next
 * one opens, and the services the app starts are started. Run: mvn ... test -Dtest=LaunchApp
 * With -Dphone=.. -Dpass=.. it then logs in on the log-in screen that the home screen's drawer
 * opens; with -Dwait=N it stays N seconds and prints each notification the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private ActivityController<? extends Activity> front;

    @Test
    public void launch() throws Exception {
        Activity a = follow(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        String phone = System.getProperty("phone");
        if (phone != null && a.findViewById(R.id.main_list) != null) {
            ((ListView) a.findViewById(R.id.main_list)).performItemClick(null, 0, 0);
            Activity login = follow(shadowOf(a).getNextStartedActivity());
            ((EditText) login.findViewById(R.id.register_phone)).setText(phone);
            ((EditText) login.findViewById(R.id.register_pass)).setText(System.getProperty("pass", ""));
            login.findViewById(R.id.register_login_btn).performClick();
            settle();
            follow(shadowOf(login).getNextStartedActivity());
        }
        int wait = Integer.getInteger("wait", 0);
        if (wait > 0) System.out.println("waiting " + wait + " s for pushes");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (int i = 0; i < wait * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (n != shown) System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (" + n.number + ")");
                shown = n;
            }
            Thread.sleep(100);
        }
    }

    /** Opens the screens the intent leads to and gives the last one. */
    private Activity follow(Intent next) throws Exception {
        boolean clicked = false;
        Activity a = null;
        for (int hop = 0; hop < 6 && next != null; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            if (front != null) {
                front.pause().stop();
                if (front.get().isFinishing()) front.destroy();
            }
            front = Robolectric.buildActivity(c, next).setup();
            a = front.get();
            settle();
            startServices();
            System.out.println("screen: " + c.getName());
            print(a.getWindow().getDecorView(), "  ");
            next = shadowOf(a).getNextStartedActivity();
            int start = a.getResources().getIdentifier("start_btn", "id", a.getPackageName());
            if (next == null && !clicked && start != 0 && a.findViewById(start) != null) {
                clicked = true;
                a.findViewById(start).performClick();
                settle();
                startServices();
                next = shadowOf(a).getNextStartedActivity();
            }
        }
        return a;
    }

    /** Starts the services that the app asked to start, as Android would. */
    @SuppressWarnings("unchecked")
    private static void startServices() throws Exception {
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s)
                    .create().startCommand(0, 1);
            System.out.println("service: " + s.getComponent().getClassName());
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
