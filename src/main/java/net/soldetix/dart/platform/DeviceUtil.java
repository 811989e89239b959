/*
 * Wraps Android system services, settings, build constants, storage stats and /proc/meminfo so
 * that callers can read and change device state through one object, with failures logged and
 * turned into defaults or negative codes rather than thrown. The constructor fetches the manager
 * services once, and later calls reuse them. Several values are computed on first use and kept in
 * fields: device id, mdn, display size, storage and RAM totals, and package info. matchesFilter
 * ties the getters together by testing a ';'-separated filter against platform, version,
 * manufacturer, model, mdn, device id and app version.
 */
package net.soldetix.dart.platform;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.soldetix.dart.R;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

public class DeviceUtil extends OemUtil {
	private static final String TAG = "DeviceUtil";

    /**
     * Shared-preference key under which getDeviceId persists the generated id, so the same id is
     * returned across restarts.
     */
    public static final String deviceIdPref = "DeviceUtil.deviceId";

    protected AudioManager audioManager = null;

    protected PackageManager packageManager = null;

    protected TelephonyManager telephonyManager = null;

    protected WifiManager wifiManager = null;

    protected WindowManager windowManager = null;

    public DeviceUtil(Context context) {
	    super(context);
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    this.packageManager = context.getPackageManager();
	    this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Uses Matcher.matches, so the filter must cover the whole value: "Sam.*" matches "Samsung"
     * but "Sam" does not. An empty filter accepts everything; a malformed regex makes
     * Pattern.compile throw PatternSyntaxException.
     */
    private boolean hasMatch(String value, String filter) {
    	if (filter.isEmpty()) return true;
	    Pattern pattern = Pattern.compile(filter);
	    Matcher m = pattern.matcher(value);
	    return m.matches();
    }

    // Compares versions of the form "major.minor.patch(build)" with an optional trailing "d"
    private boolean meetsVersion(String value, String filter) {
	    if (filter.isEmpty()) return true;
	    Pattern pattern = Pattern.compile("^([\\d]+)\\.([\\d]+)\\.([\\d]+)\\(([\\d]+)\\)d?$");
	    Matcher vmatcher = pattern.matcher(value);
	    Matcher fmatcher = pattern.matcher(filter);
	    // groupCount is fixed at 4 by the pattern, so this effectively requires both strings to
	    // match the format; otherwise the failure is logged and false returned.
	    if (vmatcher.matches() && vmatcher.groupCount() == 4 && fmatcher.matches() && fmatcher.groupCount() == 4) {
	    	// Fields are compared from major down, and a later field is read only when all earlier
	    	// ones are equal. Value "2.3.1(45)" against filter "2.3.0(50)" passes at the patch
	    	// field, so the larger build filter number is never checked. Equal versions return
	    	// true.
	    	int vgrp = Integer.parseInt(vmatcher.group(1));
	    	int fgrp = Integer.parseInt(fmatcher.group(1));
	    	if (vgrp < fgrp) return false;
	    	else if (vgrp == fgrp) {
	    		vgrp = Integer.parseInt(vmatcher.group(2));
	    		fgrp = Integer.parseInt(fmatcher.group(2));
	    		if (vgrp < fgrp) return false;
	    		else if (vgrp == fgrp) {
	    			vgrp = Integer.parseInt(vmatcher.group(3));
	    			fgrp = Integer.parseInt(fmatcher.group(3));
	    			if (vgrp < fgrp) return false;
	    			else if (vgrp == fgrp) {
	    				vgrp = Integer.parseInt(vmatcher.group(4));
	    				fgrp = Integer.parseInt(fmatcher.group(4));
	    				if (vgrp < fgrp) return false;
	    			}
	    		}
	    	}
	    	return true;
	    }
	    SkyLog.e(TAG, "meetsVersion() failed %s %s", value, filter);
	    return false;
    }

    /**
     * On API 23+ the answer is whether this app holds the write-settings grant; below that it is
     * always true. An exception yields false.
     */
    public boolean canSetAutoTime() {
    	boolean res = false;
    	try {
    		if (Build.VERSION.SDK_INT >= 23) res = Settings.System.canWrite(context);
    		else res = true;
	    } catch (Exception e) {
    		SkyLog.e(TAG, "EXCEPTION: ", e);
	    }
	    return res;
    }

    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    /**
     * pInfo is filled lazily by isPrivApp, so this call is made only to load it before versionName
     * is read.
     */
    public String getAppVersion() {
    	if (pInfo == null) isPrivApp();
        return pInfo.versionName;
    }

    public boolean getAutoBrightness() {
    	boolean res = false;
    	try {
    		res = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
                  == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	    } catch (Exception e) {
    		SkyLog.e(TAG, "EXCEPTION: ", e);
	    }
	    return res;
	}

    public int getAutoTime() {
    	int res = 0;
    	try {
    		// Returns 1 when the setting is absent, because that default is passed in, and 0 only
    		// when the lookup throws.
    		res = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
	    } catch (Exception e) {
    		SkyLog.e(TAG, "EXCEPTION: ", e);
	    }
	    return res;
	}

	public boolean getBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter and reports disabled.
		return adapter != null && adapter.isEnabled();
	}

	public int getBuildVersion() {
    	if (pInfo == null) isPrivApp();
    	return pInfo.versionCode;
	}

    /**
     * Uses the Context passed in, not the one held by the object. Returns true as soon as any
     * network reports CONNECTED, and false when there is no service or no network info.
     */
    public boolean getConnected(Context context) {
        boolean ret = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();

            if (info != null) {
                for (NetworkInfo each : info) {
                    if (each.getState() == NetworkInfo.State.CONNECTED) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public String getCpuType() {
		return Build.CPU_ABI;
	}

    public String getDartId() {
    	// %S upper-cases both parts, giving "<DEVICEID>.<MDN>", for example "…-ABCD.5551234567".
    	return String.format("%S.%S", getDeviceId(), getMdn());
    }

    private String deviceId = null;

    public String getDeviceId() {
        // The field is checked first, then the stored preference; a new upper-case random UUID is
        // created and saved only when both are empty. Later calls return the cached field.
        if (deviceId == null || deviceId.isEmpty()) {
	        deviceId = Util.readSharedPref(context, deviceIdPref, "");
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString().toUpperCase();
		        Util.writeSharedPref(context, deviceIdPref, deviceId);
		        SkyLog.i(TAG, "DEVICEID=%s", deviceId);
            }
        }
        return deviceId;
    }

    /**
     * Filled together by getDisplaySize; -1 and null mean not yet measured.
     */
    private int displayWidth = -1;
	private int displayHeight = -1;
	private String displaySize = null;

    /**
     * getDisplaySize is called first because it is the only place displayHeight is set.
     */
    public int getDisplayHeight() {
    	getDisplaySize();
        return displayHeight;
    }

	private String displayMdn = null;

	/**
	 * 11 digits give "+1(555) 123-4567" for "15551234567"; 10 digits give "(555) 123-4567". Other
	 * lengths, including "", are kept as they are. The result is cached until setMdn changes the
	 * mdn.
	 */
	public String getDisplayMdn() {
    	if (displayMdn == null) {
		    String s = getMdn();
    		// s is only used for the null check; the formatting below reads the mdn field, which
    		// getMdn has just set.
    		if (s == null) return null;
    		else if (mdn.length() == 11)
			    displayMdn = "+" + mdn.substring(0,1) + "(" + mdn.substring(1,4) + ") " + mdn.substring(4,7) + "-" + mdn.substring(7);
		    else if (mdn.length() == 10)
			    displayMdn = "(" + mdn.substring(0,3) + ") " + mdn.substring(3,6) + "-" + mdn.substring(6);
            else {
			    SkyLog.w(TAG, "ERROR MDN length=" + mdn.length());
			    displayMdn = mdn;
	        }
        }
    	return displayMdn;
	}

	public String getDisplaySize() {
		// The first measurement is kept for the life of the object, so later calls return the same
		// "WxH" string, for example "1080x1920".
		if (displaySize == null) {
			Display display = windowManager.getDefaultDisplay();
            Point point;
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				point = new Point(0, 0);
				// From API 17 the real size, including system decoration areas, is used; below API
				// 13 the older width and height getters are used; in between, getSize is used.
				display.getRealSize(point);
				displayWidth = point.x;
            	displayHeight = point.y;
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
        		displayWidth = display.getWidth();
        		displayHeight = display.getHeight();
        	} else {
				point = new Point(0, 0);
				display.getSize(point);
				displayWidth = point.x;
            	displayHeight = point.y;
			
        	}
			displaySize = displayWidth + "x" + displayHeight;
		}
		return displaySize;
	}

    /**
     * As with the height, getDisplaySize must run first to fill displayWidth.
     */
    public int getDisplayWidth() {
		getDisplaySize();
        return displayWidth;
    }

    /**
     * Returns block size times available block count, -1 if StatFs rejects the path and -2 for
     * any other failure.
     */
    public long getExternalStorageFree() {
		long ret;
    	try {
    		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize;
    		long blockCount;
		    // The long getters exist from API 18; before that the int getters are used. Because
		    // the locals are long, the product is computed in long either way.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    			blockSize = sf.getBlockSizeLong();
    			blockCount = sf.getAvailableBlocksLong();
    		} else {
    			blockSize = sf.getBlockSize();
    			blockCount = sf.getAvailableBlocks();
    		}
    		// Available blocks times block size gives bytes free, for example 4096 × 1000000 =
    		// 4096000000.
    		ret = blockSize * blockCount;
    	} catch (IllegalArgumentException e) {
    		SkyLog.e(TAG, "EXCEPTION: ", e);
    		ret = -1;
	    } catch (Exception e) {
		    SkyLog.e(TAG, "EXCEPTION: ", e);
		    ret = -2;
	    }
		return ret;
    }

	private long externalStorageSize = -1;

	public long getExternalStorageSize() {
		long ret;
		// -1 doubles as the "not cached" marker, so a -1 failure is measured again on the next
		// call, while -2 and real sizes stay cached.
		if (externalStorageSize != -1) ret = externalStorageSize;
		else {
			try {
				StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
				long blockSize;
				long blockCount;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					blockSize = sf.getBlockSizeLong();
					blockCount = sf.getBlockCountLong();
				} else {
					blockSize = sf.getBlockSize();
					blockCount = sf.getBlockCount();
				}
				ret = blockSize * blockCount;
			} catch (IllegalArgumentException e) {
				SkyLog.e(TAG, "EXCEPTION: ", e);
				ret = -1;
			} catch (Exception e) {
				SkyLog.e(TAG, "EXCEPTION: ", e);
				ret = -2;
			}
            externalStorageSize = ret;
		}
		return ret;
    }

	public String getFirmwareVersion() {
		return Build.FINGERPRINT;
	}

	/**
	 * Same computation as getExternalStorageFree, but for the data partition, and not cached
	 * because free space changes.
	 */
	public long getFixedStorageFree() {
		long ret;
    	try {
    		StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize;
    		long blockCount;
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    			blockSize = sf.getBlockSizeLong();
    			blockCount = sf.getAvailableBlocksLong();
    		} else {
    			blockSize = sf.getBlockSize();
    			blockCount = sf.getAvailableBlocks();
    		}
    		ret = blockSize * blockCount;
    	} catch (IllegalArgumentException e) {
    		SkyLog.e(TAG, "EXCEPTION: ", e);
    		ret = -1;
	    } catch (Exception e) {
		    SkyLog.e(TAG, "EXCEPTION: ", e);
		    ret = -2;
	    }
		return ret;
    }

	private long fixedStorageSize = -1;

	public long getFixedStorageSize() {
		long ret;
    	// As with external storage, a -1 result leaves the cache empty and triggers a fresh
    	// measurement next time.
    	if (fixedStorageSize != -1) ret = fixedStorageSize;
    	else {
			try {
				StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
				long blockSize;
				long blockCount;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					blockSize = sf.getBlockSizeLong();
					blockCount = sf.getBlockCountLong();
				} else {
					blockSize = sf.getBlockSize();
					blockCount = sf.getBlockCount();
				}
				ret = blockSize * blockCount;
			} catch (IllegalArgumentException e) {
				SkyLog.e(TAG, "EXCEPTION: ", e);
				ret = -1;
			} catch (Exception e) {
				SkyLog.e(TAG, "EXCEPTION: ", e);
				ret = -2;
			}
            fixedStorageSize = ret;
        }
    	return ret;
    }

    public String getLongVersion() {
    	// Builds the "name(code)" form, with a trailing "d" when isDebug is true, which is the
    	// format meetsVersion parses for the minVersion filter field, for example "1.2.3(45)".
    	return String.format("%s(%d)%s", getAppVersion(), getBuildVersion(), isDebug() ? "d" : "");
    }

    public String getManufacturer() {
        String s = Build.MANUFACTURER;
        // Only the exact lower-case manufacturer string is capitalised; any other value is
        // returned unchanged.
        if (s.equals("samsung")) s = "Samsung";
        return s;
    }

    private String mdn = null;

	public String getMdn() {
    	// Reloads from preferences whenever the field is null or empty, so a value stored
    	// elsewhere is picked up on the next call; "" is the default when nothing is stored.
    	if (mdn == null || mdn.isEmpty()) mdn = Util.readSharedPref(context, "mdn", "");
    	return mdn;
    }

    public String getModel() {
        String model = Build.MODEL;
    	// getModel shortens this one build model name, so getModelName must compare against the
    	// shortened "3300A".
    	if (model.equals("Coolpad 3300A")) model = "3300A";
        return model;
    }

    public String getModelName() {
        String model = getModel();
        // Model codes are mapped to marketing names only for the one manufacturer; every other
        // model name is returned as getModel gives it.
        if (getManufacturer().equals("Coolpad")) {
            if (model.equals("5560S")) model = "Arise";
            else if (model.equals("3300A")) model = "Avail";
        }
        return model;
    }

	public String getNetworkOperator() {
		String s = telephonyManager.getNetworkOperator();
		// An empty network operator code falls back to the SIM operator code.
		if (s.equals("")) s = telephonyManager.getSimOperator();
		return s;
	}

	public String getNetworkOperatorName() {
		String s = null;
		// The SIM operator name is preferred only when the SIM is ready; a blank result falls back
		// to the network operator name. The result is trimmed, and null becomes "".
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) s = telephonyManager.getSimOperatorName();
		if (s == null || s.trim().equals("")) s = telephonyManager.getNetworkOperatorName();
		return (s == null) ? "" : s.trim();
	}

	public String getPlatform() {
        return "Android";
    }

    public String getPlatformVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    // The second line of /proc/meminfo holds the free memory in kB
    public long getRamFree() {
        long ret;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            reader.seek(0);
            String line = reader.readLine();
            // The first line is read and discarded so that this one is parsed.
            line = reader.readLine();
            // All non-digits are stripped and kB are turned into bytes, for example 512000 kB
            // becomes 524288000. Any failure returns -1.
            String value = line.replaceAll("[^0-9]","");
            ret = Long.parseLong(value) * 1024;
            reader.close();
        } catch (Exception e) {
            SkyLog.e(TAG, "EXCEPTION: ", e);
            ret = -1;
        } finally {
            try {
                // A second close after the one in the try block is harmless and covers exceptions
                // thrown before it.
                if (reader != null) reader.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

	private long ramSize = -1;

    // The first line of /proc/meminfo holds the total memory in kB
    public long getRamSize() {
	    long ret;
    	// -1 marks both "not read yet" and read failure, so a failed read is retried on the next
    	// call.
    	if (ramSize != -1) ret = ramSize;
    	else {
		    RandomAccessFile reader = null;
		    try {
			    reader = new RandomAccessFile("/proc/meminfo", "r");
			    reader.seek(0);
			    String line = reader.readLine();
			    // For a line like "MemTotal: 2048000 kB", stripping non-digits leaves 2048000,
			    // which times 1024 gives 2097152000 bytes.
			    String value = line.replaceAll("[^0-9]","");
                ret = Long.parseLong(value) * 1024;
			    reader.close();
		    } catch (Exception e) {
			    SkyLog.e(TAG, "EXCEPTION: ", e);
			    ret = -1;
		    } finally {
			    try {
				    if (reader != null) reader.close();
			    } catch (Exception e) {
			    }
		    }
		    ramSize = ret;
	    }
    	return ret;
    }

	public boolean getSyncEnabled() {
    	return ContentResolver.getMasterSyncAutomatically();
    }

	public long getUptime() {
		return SystemClock.elapsedRealtime();
	}

	public String getUptimeText() {
		// Splits elapsed milliseconds since boot into days, hours, minutes and seconds, for
		// example 90061 s gives "1d 1h 1m 1s". Locale.US keeps the digits ASCII.
		long seconds = SystemClock.elapsedRealtime() / 1000;
		long days = seconds / (60*60*24);
		seconds = seconds % (60*60*24);
		long hours = seconds / (60*60);
		seconds = seconds % (60*60);
		long minutes = seconds / 60;
		seconds = seconds % 60;
		return String.format(Locale.US, "%dd %dh %dm %ds", days, hours, minutes, seconds);
	}

	public boolean getVibrateEnabled() {
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
	}

	public boolean getWifiEnabled() {
    	return wifiManager.isWifiEnabled();
    }

    /**
     * Fixed at false here, so getLongVersion never appends "d".
     */
    public boolean isDebug() {
		return false;
    }

	private PackageInfo pInfo = null;

    /**
     * Loads and caches this app's PackageInfo, which getAppVersion and getBuildVersion rely on.
     * Returns true when the system flag is absent from the app's flags.
     */
    public boolean isPrivApp() {
    	if (pInfo == null) {
		    try {
			    pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		    } catch (PackageManager.NameNotFoundException e) {
			    SkyLog.e(TAG, "EXCEPTION: ", e);
		    }
	    }
	    return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    // Filter fields, separated by ';': platform;platformVersion;manufacturer;model;mdn;deviceId;minVersion
    public boolean matchesFilter(String filter) {
    	boolean matches = true;
    	// A null or empty filter matches every device.
    	if (filter != null && filter.length() > 0) {
    		// Fields are matched by position, and an empty field means "any". Trailing empty
    		// fields are dropped by split, and fields past the seventh fall through the switch
    		// without changing the result. For example, "Android;;Samsung" checks only the
    		// platform and the manufacturer.
    		String[] filters = filter.split(";");
    		for (int i = 0; i < filters.length; i++) {
	    		switch (i) {
		    		case 0:
    					matches = hasMatch(getPlatform(), filters[i]);
		    			break;
				    case 1:
					    matches = hasMatch(getPlatformVersion(), filters[i]);
					    break;
				    case 2:
					    matches = hasMatch(getManufacturer(), filters[i]);
					    break;
					case 3:
						matches = hasMatch(getModel(), filters[i]);
						break;
		    		case 4:
    					matches = hasMatch(getMdn(), filters[i]);
		    			break;
		    		case 5:
    					matches = hasMatch(getDeviceId(), filters[i]);
		    			break;
		    		case 6:
    					matches = meetsVersion(getLongVersion(), filters[i]);
					    break;
	    		}
	    		// The loop stops at the first field that fails, so the later getters, including
	    		// getDeviceId, which may create and save an id, are not called.
	    		if (!matches) break;
    		};
    	}
        return matches;
    }

	public void setAutoBrightness(boolean enabled) {
		try {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
					        : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (Exception e) {
			SkyLog.e(TAG, "EXCEPTION: %s", e.getMessage());
		}
	}

	public void setAutoTime(int value) {
		try {
			// Uses the same permission test as canSetAutoTime; when it fails the write is silently
			// skipped.
			if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(context)) {
				Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, value);
			}
		} catch (Exception e) {
			SkyLog.e(TAG, "EXCEPTION: ", e);
		}
	}

	public void setBluetoothEnabled(boolean enabled) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no adapter.
		if (adapter == null) return;
		if (enabled) adapter.enable();
		else adapter.disable();
	}

	public void setMdn(String mdn) {
		// A non-empty value is persisted, while null or "" removes the stored key.
		if (mdn != null && !mdn.isEmpty()) Util.writeSharedPref(context, "mdn", mdn);
		else {
			Util.removeSharedPref(context, "mdn");
		}
        this.mdn = mdn;
        // Clearing the cached display form makes getDisplayMdn reformat from the new mdn.
        displayMdn = null;
    }

    public void setSyncEnabled(boolean enabled) {
		ContentResolver.setMasterSyncAutomatically(enabled);
    }

	public void setVibrateEnabled(boolean enabled) {
		// Turning vibrate off sets normal ringer mode, not silent.
		audioManager.setRingerMode(enabled ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
	}

	public void setWifiEnabled(boolean enabled) {
		wifiManager.setWifiEnabled(enabled);
	}
}
