package com.callalia.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that runs while Riko is using the phone. It shows an ongoing
 * notification with a Stop action and a status line that can be updated.
 */
public final class AgentService extends Service {
    static final String CHANNEL = "riko_agent";
    static final String STOP = "riko.stop";

    /** True while the service is in the foreground; status updates are only shown then. */
    static volatile boolean running = false;
    static volatile RikoBridge bridge;

    /**
     * Posts under id 7, the foreground id, so it replaces the ongoing notification instead of
     * adding one. Nothing is shown before onStartCommand has run or after the service stopped.
     */
    static void status(Context ctx, String text) {
        if (!running || text == null || text.isEmpty()) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        nm.notify(7, build(ctx, text, true));
    }

    static void begin(Context ctx, String text) {
        // A service started this way must call startForeground soon after. onStartCommand does so
        // on every start except a stop.
        ctx.startForegroundService(new Intent(ctx, AgentService.class)
                .putExtra("text", text));
    }

    static void end(Context ctx, String summary) {
        ctx.stopService(new Intent(ctx, AgentService.class));
        if (summary != null && !summary.isEmpty()) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            // Id 8 keeps the summary apart from id 7, which goes away with the foreground service.
            nm.notify(8, build(ctx, summary, false));
        }
    }

    private static Notification build(Context ctx, String text, boolean ongoing) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists changes nothing, so this can run on every build.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Riko using your phone", NotificationManager.IMPORTANCE_LOW));

        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(ongoing ? "Riko is using your phone" : "Riko")
                .setContentText(text)
                .setOngoing(ongoing);
        if (ongoing) {
            Intent stopIntent = new Intent(ctx, AgentService.class).setAction(STOP);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT
            // reuses request code 1 across rebuilds.
            PendingIntent stop = PendingIntent.getService(ctx, 1, stopIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(null, "Stop", stop).build());
        }
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Stop action sends this intent to the running service. The service then winds down
        // without calling startForeground again.
        if (intent != null && STOP.equals(intent.getAction())) {
            // User stopped it from the shade: tell the page to wind down too.
            PetService.toPages("agent", "{\"type\":\"stop\"}");
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        String text = intent == null ? "Working\u2026" : String.valueOf(intent.getStringExtra("text"));
        Notification n = build(this, text, true);
        // From API 34 a foreground service must pass its type to startForeground.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(7, n);
        }
        running = true;
        return START_NOT_STICKY; // Never restarted by the system.
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
