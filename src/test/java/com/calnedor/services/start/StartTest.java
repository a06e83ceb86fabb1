/*
 * Covers the launch path: AppActivity hands off to MainActivity, whose start button opens
 * LunchActivity whether or not a uid is stored. Other tests check the version shown on
 * MainActivity and its update download. With a stored uid, the tests read the preference store,
 * Applications.mqHost and the started service to see what the start did. The update test points
 * the backend at a temporary www folder through the stub.server.dir system property, and clears
 * the property in finally.
 */
package com.calnedor.services.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.calnedor.services.AppActivity;
import com.calnedor.services.R;
import com.calnedor.services.TestSupport;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.MainActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.apps.NotificationService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, with and without a stored session, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startWithoutSessionOpensHomeAsGuest() {
        // With no session stored, the first screen goes straight to MainActivity.
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent toMain = next(app);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // The default package version is shown as v 1.00.
        assertEquals("v 1.00", ((TextView) main.findViewById(R.id.main_version)).getText().toString());
        main.findViewById(R.id.start_btn).performClick();
        runTasks();
        assertEquals(LunchActivity.class.getName(), next(main).getComponent().getClassName());
        // A guest start leaves no uid in the store.
        assertNull(Applications.preferenceStore.get("uid"));
    }

    @Test
    public void theSplashScreenShowsAVersionWithItsLastDigit() {
        // versionCode 101 is shown as v 1.01, with its last digit as the second decimal.
        shadowOf(Applications.instance.getPackageManager())
                .getInternalMutablePackageInfo(Applications.instance.getPackageName()).versionCode = 101;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("v 1.01", ((TextView) main.findViewById(R.id.main_version)).getText().toString());
    }

    @Test
    public void startWithStoredUidLogsInAgain() throws Exception {
        String uid = login("13800000001", "secret1");
        // Clears mqHost so the assertion below shows that the start sets it again, to 127.0.0.1.
        Applications.mqHost = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_btn).performClick();
        runTasks();
        assertEquals(LunchActivity.class.getName(), next(main).getComponent().getClassName());
        assertEquals(uid, Applications.preferenceStore.get("uid"));
        assertEquals("127.0.0.1", Applications.mqHost);
        // A stored uid the backend accepts also starts NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rejectedUidClearsTheSession() throws Exception {
        login("13800000001", "secret1");
        // Replaces the stored uid with one the backend does not know; the start still opens home
        // but clears uid and usermodel.
        Applications.preferenceStore.put("uid", "99999");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_btn).performClick();
        runTasks();
        assertEquals(LunchActivity.class.getName(), next(main).getComponent().getClassName());
        assertNull(Applications.preferenceStore.get("uid"));
        assertNull(Applications.preferenceStore.get("usermodel"));
    }

    @Test
    public void newerVersionIsDownloadedAndOffered() throws Exception {
        // The stand-in serves stubs/server/www; a copy with a newer version is published here.
        File root = Files.createTempDirectory("stub-www").toFile();
        // Only www/apps is written: version 1.01 is newer than the 1.00 the app reports, and the
        // download link points at new.apk in the same folder.
        File apps = new File(root, "www/apps");
        apps.mkdirs();
        Files.write(new File(apps, "version.properties").toPath(),
                "apps.version=1.01\napps.download=http://127.0.0.1:8087/apps/new.apk\n".getBytes());
        Files.write(new File(apps, "new.apk").toPath(), "APK".getBytes());
        System.setProperty("stub.server.dir", root.getPath());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // runTasks lets the version check and the download finish before the started intent is
            // read.
            runTasks();
            Intent install = next(main);
            // The install intent views the saved file with the APK MIME type.
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // Kept in the app's own folder, not in the shared downloads that other apps write to.
            File apk = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pp.apk");
            assertEquals(apk.getPath(), install.getData().getPath());
            // The saved file holds exactly the bytes that were served.
            assertEquals("APK", new String(Files.readAllBytes(apk.toPath())));
        } finally {
            // Cleared even when an assertion fails, so later tests use the default folder.
            System.clearProperty("stub.server.dir");
        }
    }
}
