/*
 * Base for IntentService subclasses that must run as foreground services on API 26 and above.
 * startCompatService uses startForegroundService on those versions, and onCreate meets the
 * matching requirement by calling startForeground with a low-importance notification. On older
 * versions both steps fall back to a plain background service. Subclasses provide onHandleIntent.
 */
package net.soldetix.dart.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import net.soldetix.dart.R;
import net.soldetix.dart.SplashActivity;

public abstract class IntentServiceCompat extends IntentService {
    private static final String TAG = "IntentServiceCompat";

    /**
     * The service name, kept only for logging in onCreate.
     */
    String name;

    public IntentServiceCompat(String name) {
        super(name);
        this.name = name;
    }

    protected static void startCompatService(Context context, Intent intent) {
        // On O and above, startForegroundService obliges the service to call startForeground soon,
        // which onCreate does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel nChannel = new NotificationChannel(
                "BKSVC", getString(R.string.notif_channel_bksvc), NotificationManager.IMPORTANCE_LOW);
        // Creating a channel whose id already exists does not create a duplicate, so repeating
        // this on every onCreate is harmless.
        nManager.createNotificationChannel(nChannel);
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification =
                new NotificationCompat.Builder(this, nChannel.getId())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent)
                        .build();
        SkyLog.v(TAG, "startService BKSVC %s", name);
        // Every subclass posts under this same fixed notification id.
        startForeground(1337, notification);
    }

    @Override
    protected abstract void onHandleIntent(Intent intent);
}
