/*
 * Reads two radio states through the context given at construction: airplane mode from global
 * settings and mobile data from the telephony service.
 */
package net.soldetix.dart.platform;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import net.soldetix.dart.util.SkyLog;

/**
 * Base of DeviceUtil: holds the context and the radio states that the signal tests read.
 */
public class OemUtil {
	private static final String TAG = "OemUtil";

	protected Context context = null;

	public OemUtil(Context context) {
		this.context = context;
	}

	public boolean getAirplaneMode() {
		// A missing setting reads as 0, meaning airplane mode is off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public boolean getMobileDataEnabled() {
		// Any exception is logged and reported as data disabled, so callers always get a boolean.
		try {
			return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
		} catch (Exception e) {
			SkyLog.e(TAG, "EXCEPTION: ", e);
			return false;
		}
	}
}
