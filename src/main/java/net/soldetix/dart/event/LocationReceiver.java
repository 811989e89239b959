package net.soldetix.dart.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.soldetix.dart.server.SpoolerService;

public class LocationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // The intent's contents are ignored; every received broadcast triggers one update.
        SpoolerService.sendPowerState(context);
    }
}
