/*
 * Starts the whole app through Robolectric the way a launcher would, then places a call through
 * the foreground service. The launch intent from the package manager shows which activity the
 * manifest marks as the launcher. Building it with setup takes that activity through create, start
 * and resume. The printed lines report the application class, the launched activity and the call
 * notification's title and text.
 */
package com.meldenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and places a call; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainActivityAndACallShowsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof JustWeApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name is resolved from the intent rather than written in, so the test follows
        // whatever the manifest declares.
        Class<? extends Activity> launched =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launched, launch).setup().get();
        assertEquals(MainActivity.class, activity.getClass());
        System.out.println("app: " + app.getClass().getName() + ", launched: " + launched.getName());

        Robolectric.buildService(CallForegroundService.class,
                new Intent("com.lchat.CALL_FG_START").putExtra("title", "Call with Ada")).create().startCommand(0, 1);
        // The call notification is always posted under id 1002, which the other service tests also
        // use.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002);
        System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(CallForegroundService.isCallActive());
    }
}
