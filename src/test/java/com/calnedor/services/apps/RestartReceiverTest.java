package com.calnedor.services.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestartReceiverTest {
    @After
    public void tearDown() {
        Applications.restartDisabled = false;
    }

    @Test
    public void restartStartsTheNotificationServiceUnlessLogoutDisabledIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent restart = new Intent(app, RestartReceiver.class).setAction("RestartReceiver.restart");

        Applications.restartDisabled = true;
        new RestartReceiver().onReceive(app, restart);
        assertNull(shadowOf(app).getNextStartedService());

        Applications.restartDisabled = false;
        new RestartReceiver().onReceive(app, restart);
        assertEquals("com.calnedor.services.apps.NotificationService", shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
