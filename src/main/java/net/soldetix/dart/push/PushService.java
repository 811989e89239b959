/*
 * Posts each message as an auto-cancelling notification whose tap starts SplashActivity through a
 * PendingIntent.
 */
package net.soldetix.dart.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import net.soldetix.dart.R;
import net.soldetix.dart.SplashActivity;

/**
 * Shows each message pulled from the server as a notification on the background-service
 * channel. Tapping it opens the app.
 */
public class PushService {
    private static final String TAG = "PushService";

    public static void processMessage(Context context, String message) {
        Intent intent = new Intent(context, SplashActivity.class);
        // Request code 0 with no flags, so every call asks for the same PendingIntent for the same
        // splash intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message's hashCode is the notification id, so posting the same text again replaces
        // the earlier notification instead of adding one.
        nManager.notify(message.hashCode(), new NotificationCompat.Builder(context, "BKSVC")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
