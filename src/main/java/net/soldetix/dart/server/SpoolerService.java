/*
 * Builds JSON records of app activity, battery, device and power state. Each record is written to
 * its own file under the app cache's spool directory, and then SenderService is asked to send the
 * spooled data. Every record carries an actionname, a wall-clock timestamp, and the TrueTime boot
 * index paired with SystemClock.elapsedRealtime. Each send method logs and swallows any exception,
 * so callers never see a failure. Battery records share one stored preference, the time of the
 * last sample handled, and it decides which samples go out on the next call.
 */
package net.soldetix.dart.server;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.soldetix.dart.model.BatterySample;
import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.TrueTime;
import net.soldetix.dart.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpoolerService
{
	/**
	 * Activity type codes passed as the type argument of sendActivity and written unchanged into
	 * the record's type field.
	 */
	public static final int ACTIVITY_APP_ASSISTEDFIX = 301;
	public static final int ACTIVITY_APP_AUTOFIX = 300;
	public static final int ACTIVITY_APP_EULA = 506;
	public static final int ACTIVITY_APP_INTERCEPT = 503;
	public static final int ACTIVITY_APP_LOG = 602;
	public static final int ACTIVITY_APP_MENUTAP = 501;
	public static final int ACTIVITY_APP_SEC = 601;
	public static final int ACTIVITY_APP_TIMESYNC = 504;
	public static final int ACTIVITY_FEEDBACK = 505;
	/**
	 * Preference keys written by setParameters; nothing in this class reads them back.
	 */
	private static final String ARG_SPOOL_MAX_COUNT = "spool_max_count";

	private static final String ARG_SPOOL_MAX_SIZE = "spool_max_size";
	/**
	 * Holds the TrueTime of the last battery sample handled, read and rewritten by
	 * sendBatteryState; with the default 0, every sample with a time above 0 is sent.
	 */
	private static final String batteryStateLastSentPref = "batterystate.lastSent";
    private static final String TAG = "SpoolerService";

	/*
	 * Send a Activity rec - App usage log records
	 *
	 * @param context Application Context
	 * @param type Activity Type
	 * @param msg Detailed message to log
	 */
	public static void sendActivity(Context context, int type, String msg)
	{
		try
		{
			JSONObject object = new JSONObject();
			// The device wall-clock time, not a TrueTime value; the pattern below adds
			// milliseconds and a numeric zone offset such as +0000.
			long trueTime = new Date().getTime();

			object.put("actionname", "session/activity");
			object.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(trueTime));
			object.put("type", type);
			object.put("text", msg);

			object.put("bootindex", TrueTime.getTimeEventIndex(context, TrueTime.INDEXTYPE_LASTBOOTTIME));
			object.put("elapsedrealtime", SystemClock.elapsedRealtime());

			// A JSONException from any put above skips spooling, so no partial record is written.
			spoolData(context, object.toString());
		}
		catch (Exception e)
		{
            SkyLog.e(TAG, "EXCEPTION: ", e);
		}
	}

	/*
	 * Send a Battery state rec
	 *
	 * @param context Application Context
	 */
	public static void sendBatteryState(Context context, int health, int status, int level, String techStr, double voltage, double temperature, int plugged, boolean present, ArrayList<BatterySample> arrList) {
		try
		{
			JSONObject object = new JSONObject();
			long trueTime = new Date().getTime();
			long lastSend = Util.readSharedPref(context, batteryStateLastSentPref, 0L);

			object.put("actionname", "session/batterystate");
			object.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(trueTime));
			object.put("health", health);
			object.put("status", status);
			object.put("level", level);
			object.put("technology", techStr);
			object.put("voltage", voltage);
			object.put("temperature", temperature);
			object.put("plugged", plugged);
			object.put("present", present);

			// Send the samples taken since the last send
			if (arrList != null)
			{
				JSONArray samples = new JSONArray();
				for (int i = 0; i < arrList.size(); i++)
				{
					BatterySample sample = arrList.get(i);
					long sampleTime = TrueTime.getTrueTime(context, sample.bootindex, sample.elapsedrealtime);
					// Only samples newer than the stored last-sent time go into the array, so an
					// overlap with the previous call is not resent: with lastSend 1000 and sample
					// times 900 and 1100, only the 1100 sample is sent.
					if (sampleTime > lastSend)
					{
						JSONObject sampleObj = new JSONObject();
						sampleObj.put("level", sample.level);
						sampleObj.put("bootindex", sample.bootindex);
						sampleObj.put("elapsedrealtime", sample.elapsedrealtime);
						samples.put(sampleObj);
					}
					// The stored time becomes the last entry's time even when that entry was
					// filtered out, so the list needs ascending times; a last entry older than
					// earlier ones would move the mark back.
					if (i == arrList.size() - 1)
					{
						// For the last entry, update the timestamp which we have sent
						Util.writeSharedPref(context, batteryStateLastSentPref, sampleTime);
					}
					// firstSample is the first entry's time even if that entry was filtered out;
					// an empty list adds an empty samples array and leaves firstSample and the
					// stored time unset.
					if (i == 0)
					{
						// For the first entry, save the trueTime value
						object.put("firstSample", TrueTime.getTrueTime(context, sample.bootindex, sample.elapsedrealtime));
					}
				}
				object.put("samples", samples);
			}

			object.put("bootindex", TrueTime.getTimeEventIndex(context, TrueTime.INDEXTYPE_LASTBOOTTIME));
			object.put("elapsedrealtime", SystemClock.elapsedRealtime());

			spoolData(context, object.toString());
		}
		catch (Exception e)
		{
            SkyLog.e(TAG, "EXCEPTION: ", e);
		}
	}

	/*
	 * Send a Deviceinfo rec
	 *
	 * @param context Application Context
	 */
	public static void sendDeviceinfo(Context context)
	{
		try
		{
			// Every field comes from DeviceUtil; an exception from any getter drops the whole
			// record.
			DeviceUtil deviceUtil = new DeviceUtil(context);
			JSONObject object = new JSONObject();
			long trueTime = new Date().getTime();

			object.put("actionname", "session/deviceinfo");
			object.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(trueTime));
			object.put("uptime", deviceUtil.getUptime());
			object.put("ramFree", deviceUtil.getRamFree());
			object.put("fixedStorageFree", deviceUtil.getFixedStorageFree());
			object.put("extStorageSize", deviceUtil.getExternalStorageSize());
			object.put("extStorageFree", deviceUtil.getExternalStorageFree());

			object.put("bootindex", TrueTime.getTimeEventIndex(context, TrueTime.INDEXTYPE_LASTBOOTTIME));
			object.put("elapsedrealtime", SystemClock.elapsedRealtime());

			spoolData(context, object.toString());
		}
		catch (Exception e)
		{
            SkyLog.e(TAG, "EXCEPTION: ", e);
		}
	}

	/*
	 * Send a Powerstate rec
	 *
	 * @param context Application Context
	 */
	public static void sendPowerState(Context context)
	{
		try
		{
			DeviceUtil deviceUtil = new DeviceUtil(context);
			JSONObject object = new JSONObject();
			long trueTime = new Date().getTime();

			object.put("actionname", "session/powerstate");
			object.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(trueTime));
			object.put("autoBrightness", deviceUtil.getAutoBrightness());
			object.put("wifiEnabled", deviceUtil.getWifiEnabled());
			object.put("bluetoothEnabled", deviceUtil.getBluetoothEnabled());
			object.put("syncEnabled", deviceUtil.getSyncEnabled());
			object.put("vibrateEnabled", deviceUtil.getVibrateEnabled());
			// GPS state is always reported as false, not read from the device.
			object.put("gpsEnabled", false);

			object.put("bootindex", TrueTime.getTimeEventIndex(context, TrueTime.INDEXTYPE_LASTBOOTTIME));
			object.put("elapsedrealtime", SystemClock.elapsedRealtime());

			spoolData(context, object.toString());
		}
		catch (Exception e)
		{
            SkyLog.e(TAG, "EXCEPTION: ", e);
		}
	}

	/*
	 * Set spool parameters
	 *
	 * @param max_size Maximum spool size
	 * @param max_count Maximum spool count
	 */
	public static void setParameters(Context context, int max_size, int max_count)
	{
		// Stored as shared preferences, so they outlast the process; spoolData does not consult
		// them.
		Util.writeSharedPref(context, ARG_SPOOL_MAX_SIZE, max_size);
		Util.writeSharedPref(context, ARG_SPOOL_MAX_COUNT, max_count);
	}

	/*
	 * ***************************************** PRIVATE METHODS ***************************************** /
	 */

    /*
     * Take the given String and spool it to a file
     *
     * @param context Application Context
     * @param str JSON content to spool
     */
    private static void spoolData(Context context, String str) {
        try {
            // Each call makes a new file in cacheDir/spool through Util.createSpoolFile with the
            // dart.cmd. prefix and .dat suffix, so several records can be pending at once.
            File cacheDir = new File(context.getCacheDir().getPath() + "/spool");
            File file = Util.createSpoolFile(context, "dart.cmd.", ".dat", cacheDir);
            SkyLog.v(TAG, "Spooling %s => %s", str, file.getName());
            Util.writeAllText(file, str);

            // Called only after the write returns, so the sender finds a complete file; if the
            // write throws, no send is requested.
            SenderService.sendSpoolData(context);
        } catch (Exception e) {
            SkyLog.e(TAG, "EXCEPTION: ", e);
        }
    }

}
