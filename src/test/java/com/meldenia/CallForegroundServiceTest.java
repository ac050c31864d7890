/*
 * Drives the call foreground service with start intents and checks the notification and channel it
 * posts, the disguise setting, how a call ends and the repost when the task is removed. The
 * service keeps whether a call is active in a static field. setUp clears that field so each test
 * starts with no call.
 */
package com.meldenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallForegroundServiceTest {

    private final NotificationManager manager =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void setUp() {
        CallForegroundService.callActive = false;
    }

    /**
     * Creates the service and sends one start command with flags 0 and start id 1.
     */
    private static ServiceController<CallForegroundService> start(Intent intent) {
        return Robolectric.buildService(CallForegroundService.class, intent).create().startCommand(0, 1);
    }

    private static Intent callStart() {
        return new Intent("com.lchat.CALL_FG_START");
    }

    @Test
    public void callStartPostsOngoingCallNotificationThatReturnsToTheCall() {
        // A start 90 seconds in the past makes the notification's when field differ from the time
        // of posting, so the assert shows the extra is used.
        long startMillis = System.currentTimeMillis() - 90_000;
        start(callStart().putExtra("title", "Ada").putExtra("content", "Voice call").putExtra("startMillis", startMillis));

        Notification shown = notifications.getNotification(1002);
        assertEquals("ongoing_call_v2", shown.getChannelId());
        assertEquals("Ada", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Voice call", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((shown.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertEquals(Notification.CATEGORY_CALL, shown.category);
        assertEquals(Notification.PRIORITY_LOW, shown.priority);
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility);
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(startMillis, shown.when);
        NotificationChannel channel = manager.getNotificationChannel("ongoing_call_v2");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        assertTrue(CallForegroundService.isCallActive());
        // The companion accessor must give the same answer as the static method.
        assertTrue(CallForegroundService.companion.isCallActive());

        // The saved intent behind the content PendingIntent shows that a tap reopens MainActivity
        // and asks it to resume the call.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("resume_active_call", false));
    }

    @Test
    public void missingExtrasGiveDefaultTextAndNoChronometer() {
        start(callStart());

        Notification shown = notifications.getNotification(1002);
        assertEquals("Ongoing call", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("tap to return", shown.extras.getString(Notification.EXTRA_TEXT));
        // Without startMillis no chronometer is shown.
        assertFalse(shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    }

    @Test
    public void disguiseModeHidesTheNotificationOnTheLockScreen() {
        // The Flutter shared_preferences plugin stores its keys in this file with a "flutter."
        // prefix. commit writes synchronously, so the service reads true when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0)
                .edit().putBoolean("flutter.disguise_enabled", true).commit();
        start(callStart());

        assertEquals(Notification.VISIBILITY_SECRET, notifications.getNotification(1002).visibility);
    }

    @Test
    public void anyOtherStartOrANullIntentEndsTheCall() {
        // Each pass starts a fresh call and then sends start id 2 with either a different action
        // or a null intent. Either one must cancel notification 1002, stop the service and clear
        // the active flag.
        for (Intent stop : new Intent[] {new Intent("other"), null}) {
            ServiceController<CallForegroundService> service = start(callStart());
            service.get().onStartCommand(stop, 0, 2);

            assertNull(notifications.getNotification(1002));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertFalse(CallForegroundService.isCallActive());
        }
    }

    @Test
    public void removingTheTaskRepostsTheCallNotificationOnlyDuringACall() {
        // A service started with any action other than the call start has no call, so removing its
        // task must post nothing.
        CallForegroundService idle = start(new Intent("other")).get();
        idle.onTaskRemoved(null);
        assertEquals(0, notifications.size());

        CallForegroundService service = start(callStart().putExtra("title", "Ada").putExtra("startMillis", 5000L)).get();
        // Clearing every notification first means that a notification found afterwards can only
        // come from the repost in onTaskRemoved.
        manager.cancelAll();
        service.onTaskRemoved(null);

        Notification shown = notifications.getNotification(1002);
        assertEquals("Ada", shown.extras.getString(Notification.EXTRA_TITLE));
        // The reposted notification keeps the title and start time from the original start intent.
        assertEquals(5000L, shown.when);
    }
}
