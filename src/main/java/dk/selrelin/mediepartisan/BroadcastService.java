/*
 * Keeps a live broadcast alive while the app is in the background. begin starts this service with
 * camera and microphone flags. onStartCommand promotes it to the foreground with an ongoing
 * low-importance notification and takes a partial wake lock. end stops it, so onDestroy releases
 * that lock.
 */
package dk.selrelin.mediepartisan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class BroadcastService extends Service {
    private static final String CHANNEL = "live_broadcast";
    private static final int NOTIFICATION = 1;
    private PowerManager.WakeLock wakeLock;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there are no camera or microphone flags to declare, so this start
        // request is stopped instead of being promoted to the foreground.
        if (intent == null) { stopSelf(startId); return START_NOT_STICKY; }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed, so this can run on every start
        // command.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Liveudsendelse", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Mediepartisan sender live")
                .setContentText("Åbn Mediepartisan for at styre udsendelsen")
                .setOngoing(true)
                .build();
        // From API 30 the foreground types are passed explicitly: data sync always, and camera or
        // microphone only when the matching extra is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            if (intent.getBooleanExtra("camera", false))
                type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            if (intent.getBooleanExtra("microphone", false))
                type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            startForeground(NOTIFICATION, notification, type);
        } else {
            startForeground(NOTIFICATION, notification);
        }
        // Repeated start commands keep the lock already held, so it is acquired once per service
        // instance, with no timeout, and released in onDestroy.
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mediepartisan:broadcast");
            wakeLock.acquire();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    /**
     * Calling begin again while running re-posts the notification with the newly requested types.
     */
    static void begin(Context context, boolean camera, boolean microphone) {
        Intent intent = new Intent(context, BroadcastService.class)
                .putExtra("camera", camera).putExtra("microphone", microphone);
        context.startService(intent);
    }

    static void end(Context context) {
        context.stopService(new Intent(context, BroadcastService.class));
    }
}
