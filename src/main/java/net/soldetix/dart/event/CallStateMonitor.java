/*
 * Turns a broadcast that carries a number extra into the dial screen; ACTION_DIAL only shows the
 * number, so the user still places the call.
 */
package net.soldetix.dart.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives the tel:// action and opens the dialer with its number.
 */
public class CallStateMonitor extends BroadcastReceiver
{
    public static final String EXTRA_NUMBER = "net.soldetix.dart.event.callstatemonitor.extra.NUMBER";

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String number = intent.getStringExtra(EXTRA_NUMBER).replaceFirst("^tel://", "");
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        // A receiver's context has no activity task, so NEW_TASK is needed to start an activity
        // from here.
        dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dial);
    }
}
