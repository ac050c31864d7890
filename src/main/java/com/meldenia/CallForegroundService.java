/*
 * Runs an ongoing-call foreground service whose notification reopens MainActivity with a
 * resume_active_call extra. A start carrying the CALL_FG_START action sets the static callActive
 * flag and enters the foreground with text and start time taken from the intent's extras. Any
 * other start enters the foreground with the last stored values and then tears down through
 * stopCall. buildNotification saves its arguments in fields, so onTaskRemoved and later starts can
 * rebuild the same notification. Other code reads the flag through the static isCallActive or
 * through the companion.
 */
package com.meldenia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public final class CallForegroundService extends Service {

    /**
     * Gives instance-style access to the same static flag that isCallActive returns.
     */
    public static final Companion companion = new Companion();

    /**
     * Volatile because service callbacks write it while other code reads it; the start action sets
     * it true and stopCall sets it false.
     */
    public static volatile boolean callActive;

    /**
     * ensureChannel creates a channel under this id only when none exists yet.
     */
    private final String channelId = "ongoing_call_v2";

    /**
     * startForeground and the cancel in stopCall both use this id, so they act on one
     * notification.
     */
    private final int notificationId = 1002;

    /**
     * Used as-is when the service is rebuilt before any start action has stored real values;
     * buildNotification overwrites it.
     */
    public String title = "Ongoing call";

    public String content = "tap to return";

    /**
     * Zero means the start time is unknown, and no call timer is shown.
     */
    public long startMillis;

    public static final class Companion {
        public Companion() {
        }

        public final boolean isCallActive() {
            return callActive;
        }
    }

    public static final boolean isCallActive() {
        return callActive;
    }

    /**
     * Overwrites the title, content and startMillis fields as a side effect, so the next rebuild
     * from fields repeats this notification.
     */
    public final Notification buildNotification(String title, String content, long startMillis) {
        ensureChannel();
        this.title = title;
        this.content = content;
        this.startMillis = startMillis;

        // Tapping the notification opens MainActivity with resume_active_call set to true.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("resume_active_call", true);

        PendingIntent activity = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Lock-screen visibility is secret while disguise mode is on
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory("call")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(activity)
                .setVisibility(isDisguiseEnabled()
                        ? NotificationCompat.VISIBILITY_SECRET : NotificationCompat.VISIBILITY_PUBLIC);

        // Show a running call timer when the start time is known
        if (startMillis > 0) {
            // With setWhen at the call start the chronometer counts up from it: a start 90 seconds
            // ago shows 01:30.
            builder.setUsesChronometer(true).setWhen(startMillis).setShowWhen(true);
        }

        return builder.build();
    }

    public final void ensureChannel() {
        // Notification channels exist only from API 26; on older versions no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Checking first avoids recreating the channel on every build.
            if (notificationManager.getNotificationChannel(this.channelId) == null) {
                NotificationChannel channel = new NotificationChannel(this.channelId, "Ongoing call",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The Flutter shared_preferences plugin stores values in this file with a "flutter." key
     * prefix. Any failure reads as disguise off.
     */
    public final boolean isDisguiseEnabled() {
        try {
            return getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.disguise_enabled", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The flag is cleared first, so isCallActive reports false even if a later step throws. Each
     * step has its own guard, so one failure does not skip the others, and stopSelf always runs.
     */
    public final void stopCall() {
        callActive = false;
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
        try {
            getSystemService(NotificationManager.class).cancel(this.notificationId);
        } catch (Exception ignored) {
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent takes the stop path below.
        if ("com.lchat.CALL_FG_START".equals(intent != null ? intent.getAction() : null)) {
            String title = intent.getStringExtra("title");
            if (title == null) {
                title = "Ongoing call";
            }
            String content = intent.getStringExtra("content");
            if (content == null) {
                content = "tap to return";
            }
            // A missing extra gives 0, which turns off the chronometer.
            long startMillis = intent.getLongExtra("startMillis", 0L);
            callActive = true;
            try {
                startForeground(this.notificationId, buildNotification(title, content, startMillis));
            } catch (Exception exp) {
                // The failure is only logged, and callActive stays true.
                Log.e("CallForegroundService", "startForeground failed", exp);
            }
            return START_NOT_STICKY;
        }

        // Any other start must still enter the foreground before stopping
        try {
            startForeground(this.notificationId, buildNotification(this.title, this.content, this.startMillis));
        } catch (Exception ignored) {
        }
        // stopCall then removes the notification that was just posted.
        stopCall();
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // When the task is removed during a call, the notification is posted again from the stored
        // fields.
        if (callActive) {
            try {
                startForeground(this.notificationId, buildNotification(this.title, this.content, this.startMillis));
            } catch (Exception ignored) {
            }
        }
        super.onTaskRemoved(intent);
    }
}
