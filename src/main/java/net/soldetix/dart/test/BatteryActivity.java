/*
 * Shows a battery test screen. On start it can parse battery history from a batterystats dump into
 * samples and plot them, registers a receiver for battery-changed broadcasts, and builds a table
 * of power consumers (screen, wifi, bluetooth, sync, vibrate, location) that change a device
 * setting when tapped. The receiver stores each broadcast in the battery fields and posts
 * updateDisplay to the UI thread. It forwards the state plus the parsed history to SpoolerService
 * only when some value changed. updateDisplay reads those fields, plus a health entry from
 * ConfigXml whose link onClickBatteryOffer opens; the receiver is removed only in onDestroy.
 */
package net.soldetix.dart.test;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import net.soldetix.dart.ActionHandler;
import net.soldetix.dart.BaseActivity;
import net.soldetix.dart.BrowseActivity;
import net.soldetix.dart.R;
import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.data.HealthState;
import net.soldetix.dart.model.BatterySample;
import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.server.SpoolerService;
import net.soldetix.dart.util.Graph;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.TrueTime;
import net.soldetix.dart.util.Util;

/**
 * Battery Test screen
 */
public class BatteryActivity extends BaseActivity {

	/** 
	 * If started as a wizard, the action for the next test to run
	 * after this test is completed.
	 */
	public static final String EXTRA_NEXT = "net.soldetix.dart.test.batteryactivity.extra.NEXT";

	private static final String TAG = "BatteryActivity";
	
	/**
	 * Reads and writes device settings; it is created in onCreate, so every consumer builder and
	 * click handler needs onCreate to have run first.
	 */
	private DeviceUtil deviceUtil = null;
	
	/**
	 * Non-null while registered; registerBatteryReceiver checks it so it registers only once, and
	 * unregisterBatteryReceiver clears it.
	 */
	private BroadcastReceiver batteryInfoReceiver = null;
	
	/**
	 * Latest values from battery broadcasts, where -1 or null means none received yet and
	 * updateDisplay shows its no-value text. After conversion in the receiver, voltage is in volts
	 * and temperature in degrees Celsius.
	 */
	private int batteryHealth = -1;
	private int batteryStatus = -1;
	private int batteryLevel = -1;
	private String batteryTechnology = null;
	private double batteryVoltage = -1;
	private double batteryTemperature = -1;
	private int batteryPlugged = -1;
	/**
	 * Starts true so updateDisplay draws before any broadcast arrives; while false, updateDisplay
	 * returns at once and the screen keeps its previous values.
	 */
	private boolean batteryPresent = true;
	
	/**
	 * Link of the current health offer, set or cleared by updateDisplay and opened by
	 * onClickBatteryOffer.
	 */
	private String buyNowUrl = null;

	private ImageView imageViewHealth = null;
	private TextView  textViewBatteryHealth = null;
	private TableLayout tableTopConsumers = null;
	private TextView  textViewBatteryStatus = null;
	private TextView  textViewBatteryLevel = null;
	private TextView  textViewBatteryTechnology = null;
	private TextView  textViewBatteryVoltage = null;
	private TextView  textViewBatteryTemperature = null;
	private TextView  textViewBatteryOffer = null;
	/**
	 * Icons of the consumer rows. Each is replaced when displayPowerConsumers rebuilds its row,
	 * and the click handlers change it after toggling.
	 */
	private ImageView imageViewBright = null;
	private ImageView imageViewSync = null;
	private ImageView imageViewVibrate = null;
	private ImageView imageViewWifi = null;
	private ImageView imageViewGps = null;
	private ImageView imageViewBluetooth = null;
	private ImageView imageViewBuyNow = null;
	private Graph     batteryHistoryGraph = null;
	/**
	 * Action for the wizard's next step, taken from EXTRA_NEXT; null when the screen was not
	 * started as a wizard.
	 */
	private String    next = null;
	
    /**
     * Adds a tappable row whose icon is pwr_bluetooth while bluetooth is on and pwr_batt while it
     * is off; tapping calls onClickBluetooth. The other add methods use the same layout: a
     * 36-pixel gap after the icon, HTML text centred vertically and 16 pixels below the row.
     */
    private void addBluetoothConsumer() {
    	String html = getString(R.string.battery_html_bluetooth);
    	boolean bluetoothEnabled;

    	TableRow row = new TableRow(this);
        row.setPadding(0, 0, 0, 16);
        
		LinearLayout layout = new LinearLayout(this);
        bluetoothEnabled = deviceUtil.getBluetoothEnabled();
		layout.setOrientation(LinearLayout.HORIZONTAL);
	    imageViewBluetooth = new ImageView(this);
		imageViewBluetooth.setPadding(0, 0, 36, 0);
		imageViewBluetooth.setImageResource(
				bluetoothEnabled ? R.drawable.pwr_bluetooth : R.drawable.pwr_batt);
		layout.addView(imageViewBluetooth);
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(params);
		textView.setText(Html.fromHtml(html));
		layout.addView(textView);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBluetooth(v);
			}
		});
		
		row.addView(layout);
		tableTopConsumers.addView(row, 
				new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds the location row. Its icon is always pwr_batt because no GPS state is read here, and
	 * tapping opens the system location settings through onClickGps.
	 */
	private void addGpsConsumer() {	
    	String html = getString(R.string.battery_html_gps);

    	TableRow row = new TableRow(this);
        row.setPadding(0, 0, 0, 16);
        
		LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        imageViewGps = new ImageView(this);
        imageViewGps.setPadding(0, 0, 36, 0);
        imageViewGps.setImageResource(R.drawable.pwr_batt);
        layout.addView(imageViewGps);
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(params);
		textView.setText(Html.fromHtml(html));
        layout.addView(textView);
        layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickGps(v);
			}
		});
		
		row.addView(layout);
		tableTopConsumers.addView(row, 
				new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds the screen row with the mapping turned around: pwr_batt when auto brightness is on and
	 * pwr_bright when it is off.
	 */
	private void addScreenConsumer() {	
		String html = getString(R.string.battery_html_screen);
		boolean autoBrightness;
				
		TableRow row = new TableRow(this);
        row.setPadding(0, 0, 0, 16);
        
		LinearLayout layout = new LinearLayout(this);
        autoBrightness = deviceUtil.getAutoBrightness();
        layout.setOrientation(LinearLayout.HORIZONTAL);
        imageViewBright = new ImageView(this);
        imageViewBright.setPadding(0, 0, 36, 0);
        imageViewBright.setImageResource(autoBrightness ? R.drawable.pwr_batt : R.drawable.pwr_bright);
        layout.addView(imageViewBright);
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(params);
		textView.setText(Html.fromHtml(html));
        layout.addView(textView);
        layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBright(v);
			}
		});
		
		row.addView(layout);
		tableTopConsumers.addView(row, 
				new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds the sync row; updateDisplay also resets imageViewSync from the current sync setting on
	 * every redraw.
	 */
	private void addSyncConsumer() {	
		String html = getString(R.string.battery_html_sync);
		boolean isEnabled;
		
		TableRow row = new TableRow(this);
        row.setPadding(0, 0, 0, 16);
        
		LinearLayout layout = new LinearLayout(this);
		isEnabled = deviceUtil.getSyncEnabled();
        layout.setOrientation(LinearLayout.HORIZONTAL);
        imageViewSync = new ImageView(this);
        imageViewSync.setPadding(0, 0, 36, 0);
        imageViewSync.setImageResource(isEnabled ? R.drawable.pwr_sync : R.drawable.pwr_batt);
        layout.addView(imageViewSync);
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(params);
		textView.setText(Html.fromHtml(html));
        layout.addView(textView);
        layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSync(v);
			}
		});
		
		row.addView(layout);
		tableTopConsumers.addView(row, 
				new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds the vibrate row: pwr_vibrate while vibrate is enabled, otherwise pwr_batt.
	 */
	private void addVibrateConsumer() {	
		String html = getString(R.string.battery_html_vibrate);
		
		TableRow row = new TableRow(this);
        row.setPadding(0, 0, 0, 16);
        
        boolean isEnabled;
		LinearLayout layout = new LinearLayout(this);
        isEnabled = deviceUtil.getVibrateEnabled();
        layout.setOrientation(LinearLayout.HORIZONTAL);
        imageViewVibrate = new ImageView(this);
        imageViewVibrate.setPadding(0, 0, 36, 0);
        imageViewVibrate.setImageResource(isEnabled ? R.drawable.pwr_vibrate : R.drawable.pwr_batt);
        layout.addView(imageViewVibrate);
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(params);
		textView.setText(Html.fromHtml(html));
        layout.addView(textView);
        layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickVibrate(v);
			}
		});
		
		row.addView(layout);
		tableTopConsumers.addView(row, 
				new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds the wifi row: pwr_wifi while wifi is on, otherwise pwr_batt.
	 */
	private void addWifiConsumer() {	
		String html = getString(R.string.battery_html_wifi);
		boolean wifiEnabled = false;

        TableRow row  = new TableRow(this);
        row.setPadding(0, 0, 0, 16);

        LinearLayout layout = new LinearLayout(this);
        wifiEnabled = deviceUtil.getWifiEnabled();
        layout.setOrientation(LinearLayout.HORIZONTAL);
        imageViewWifi = new ImageView(this);
        imageViewWifi.setPadding(0, 0, 36, 0);
        imageViewWifi.setImageResource(wifiEnabled ? R.drawable.pwr_wifi : R.drawable.pwr_batt);
        layout.addView(imageViewWifi);
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(params);
        textView.setText(Html.fromHtml(html));
        layout.addView(textView);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWifi(v);
            }
        });

        row.addView(layout);
        tableTopConsumers.addView(row,
                new TableLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
    }

    private void displayPowerConsumers() {
		// Clearing first keeps repeated onStart calls from stacking duplicate rows.
		tableTopConsumers.removeAllViews();

		// Rows appear top to bottom in this call order.
		addScreenConsumer();
		addWifiConsumer();
		addBluetoothConsumer();
		addSyncConsumer();
		addVibrateConsumer();
		addGpsConsumer();
		
		// Lets the columns shrink so long row text wraps within the table width.
		tableTopConsumers.setShrinkAllColumns(true);
		
		// Reports the power state to SpoolerService each time the rows are rebuilt.
		SpoolerService.sendPowerState(this);
    }
	
	/**
	 * Converts Celsius to a Fahrenheit and Celsius string; for 31.2 it computes 9*31.2/5+32 =
	 * 88.16, shown as "88.2F / 31.2C".
	 */
	private String formatTemperature(double temperature) {
		return String.format("%.1fF / %.1fC", 9 * temperature / 5 + 32, temperature);
	}
	
	/*
	 * Get the battery history. Dumps the battery stats and extracts the
	 * battery history from it.
	 */
	private ArrayList<BatterySample> getBatteryHistory() {
		// Stays empty if running dumpsys fails. The start index then clamps to 0, the only line is
		// blank, and the method returns null.
		String text = "";
		
		try {
			text = Util.execute("dumpsys batterystats", false);
		} catch (Exception e) {
			SkyLog.e(TAG, "EXCEPTION: ", e);
		}
		
		// Skip past the history header
		final String EVENT_HEADER = "Battery History:";
		int index = text.indexOf(EVENT_HEADER) + EVENT_HEADER.length();
		// A fixed five characters after the header are skipped before splitting. If the header is
		// absent, indexOf gives -1 and parsing starts 15 + 5 = 20 characters into the dump, or at
		// its end when it is shorter.
		index += 5;
		// Read once, so every sample carries the same index and refers to the same elapsed-time
		// base.
		int trueTimeIndex = TrueTime.getTimeEventIndex(this, TrueTime.INDEXTYPE_LASTBOOTTIME);
		// Offsets in the dump are negative times before now, so each sample's time is this value
		// plus its offset.
		long currentElapsedTime = SystemClock.elapsedRealtime();
		
		// Splits at each line start and keeps the line text, so each element is one line of the
		// dump.
		String batteryEvents[] = text.substring(Math.min(index, text.length())).split("(?m)^");
		// Because this starts at 0, a first entry whose level is 0 is skipped as well.
		int lastLevel = 0;
		boolean gotFirst = false;
		
		ArrayList<BatterySample> history = null;
		
		for (String event : batteryEvents) {
			event = event.trim();
			
			// Blank lines before the first entry are skipped; the first blank line after an entry
			// ends the history section.
			if (event.isEmpty()) {
				if (gotFirst) {
					break;
				}
			
			} else {

				// The list is created only once a non-blank line is seen, so the method returns
				// null when the section has no lines.
				if (history == null) {
					history = new ArrayList<BatterySample>();
				}
				
				gotFirst = true;
				
				// Only lines that start with a negative time offset become samples; other
				// non-blank lines are passed over without ending the loop.
				if (event.startsWith("-")) {
					String parts[] = event.trim().split(" ");
					// The first space-separated field is the offset and the second is the level.
					String offset = parts[0].trim();
				
					// Each marker ends the field before it, e.g. "-1d2h3m4s5ms"
					int day  = offset.indexOf("-");
					int hour = offset.indexOf("d");
					int min  = offset.indexOf("h");
					int sec  = offset.indexOf("m");
					int ms   = offset.indexOf("s");
					int tms  = offset.indexOf("ms");
					
					// In an offset with no minutes field, such as "-4s5ms", the first "m" belongs
					// to "ms", so sec is set to -1 and the minutes step is skipped; the seconds
					// step then parses "4" and the milliseconds step parses "5".
					if (sec == tms)
						sec = -1;
					
					Long offsetMs;
					String level = parts[1].trim();
					
					int intLevel = 0;
					long dayMs = 0;
					int hourMs = 0;
					int minMs  = 0;
					int secMs  = 0;
					int tmsMs  = 0;
				
					// Lines whose second field is START or empty carry no level and add no sample.
					if ("START".equals(level) || level.length() <= 0) {
						continue;
					}
					
					intLevel   = Integer.parseInt(level);
					
					// Only level changes are kept: a line with the same level as the last kept one
					// adds no sample.
					if (lastLevel == intLevel) {
						continue;
					}
					
					lastLevel = intLevel;
					
					// index tracks the marker that ended the previous field, so each substring
					// starts just after it, and a missing field leaves index on the earlier
					// marker. For "-1d2h3m4s5ms" the fields 1, 2, 3, 4 and 5 give -86400000,
					// -7200000, -180000, -4000 and -5, for a total of -93784005 ms.
					index = day;
					try {
						if (hour > 0) {
							dayMs = Long.parseLong(offset.substring(day+1, hour)) * -1 * 24 * 60 * 60 * 1000;		
							index = hour;
						}
						
						if (min > 0) {
							hourMs = Integer.parseInt(offset.substring(index+1, min)) * -1 * 60 * 60 * 1000;
							index = min;
						}
						
						if (sec > 0) {
							minMs = Integer.parseInt(offset.substring(index+1, sec)) * -1 * 60 * 1000;
							index = sec;
						}
						
						if (ms > 0) {
							secMs = Integer.parseInt(offset.substring(index+1, ms)) * -1 * 1000;
							index = ms;
						}
						
						if (tms > 0) {
							tmsMs = Integer.parseInt(offset.substring(index+1, tms)) * -1;
						}
					
					} catch (Exception e) {
						// A failed parse keeps the fields already computed and leaves the rest at
						// zero.
						SkyLog.e(TAG, "EXCEPTION: timestamp=" + offset, e);
					}
					
					offsetMs = dayMs+hourMs+minMs+secMs+tmsMs;					
				
					// The sample time is on the elapsed-realtime clock: a current value of
					// 100000000 plus an offset of -93784005 gives 6215995.
					history.add(
							new BatterySample(intLevel, trueTimeIndex, offsetMs+currentElapsedTime));
						
				}
			}
		}

		return history;
	}
	
	/**
	 * Hitch our status receiver to the package context
	 * Call this in onStart()
	 */
	private void registerBatteryReceiver(final ArrayList<BatterySample> history) {
		// A second call returns at once, so the receiver keeps the history list from the first
		// call until onDestroy removes it.
		if (batteryInfoReceiver != null) {
			return;
		}
		
		final Context activity = this;
		
		batteryInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cleared by any field that differs from its stored value, so a broadcast with no
				// changes still redraws the screen but is not forwarded; battery presence alone
				// never triggers a send.
				boolean skipSend = true;
				
				int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
				if (health != -1 && health != batteryHealth) {
					batteryHealth = health;
					skipSend = false;
				}
				
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				if (status != -1 && status != batteryStatus) {
					batteryStatus = status;
					skipSend = false;
				}
			
				// The level is converted to a percentage of the reported scale, with 100 as the
				// default scale: level 150 of scale 200 gives 75.
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				
				if (level != -1) {
					level = level * 100 / scale;
					if (level != batteryLevel) {
						batteryLevel = level;
						skipSend = false;
					}
				}
				
				String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
				// Stored when first received or when it differs from the stored text; a missing
				// extra keeps the old value.
				if (batteryTechnology == null && technology != null ||
						(technology != null && batteryTechnology.compareTo(technology) != 0)) {
					batteryTechnology = technology;
					skipSend = false;
				}
			
				// Voltage arrives in millivolts and is stored in volts: 3850 becomes 3.85.
				int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
				if (voltage != -1 && voltage / 1000.0 != batteryVoltage) {
					batteryVoltage = voltage / 1000.0;
					skipSend = false;
				}
				
				// Temperature arrives in tenths of a degree Celsius: 312 becomes 31.2.
				int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
				if (temperature != -1 && temperature / 10.0 != batteryTemperature) {
					batteryTemperature = temperature / 10.0;
					skipSend = false;
				}
				
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				if (plugged != -1 && plugged != batteryPlugged) {
					batteryPlugged = plugged;
					skipSend = false;
				}
				
				// Presence is always overwritten and defaults to true when the extra is missing.
				boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);	
				batteryPresent = present; 
				
				// The display is redrawn on every broadcast, whether or not anything changed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateDisplay();
					}
				});
			
				if (!skipSend) {
					SpoolerService.sendBatteryState(activity, batteryHealth, 
							batteryStatus, batteryLevel, batteryTechnology, 
							batteryVoltage, batteryTemperature, batteryPlugged, 
							batteryPresent, history);
				}
			}
		};
		
		// Battery-changed broadcasts are sticky, so the current state arrives soon after
		// registering rather than only at the next change.
		registerReceiver(batteryInfoReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	private void resetGraph() {
		batteryHistoryGraph.clearData();
		batteryHistoryGraph.setYAxisName("Level");
		batteryHistoryGraph.addLine(0xff000000);
	}
	
	/**
	 * Unhitch our status receiver from the package context
	 * Call this in onDestroy()
	 */
	private void unregisterBatteryReceiver() {
		// Does nothing when no receiver is registered; clearing the field allows a later
		// registerBatteryReceiver to register again.
		if (batteryInfoReceiver != null) {
			unregisterReceiver(batteryInfoReceiver);
			batteryInfoReceiver = null;
		}
	}
	
	private void updateDisplay() {
		if (batteryPresent == false) {
			return;
		}
		
		int iconVisible = View.GONE;
		// The health code selects an entry from ConfigXml. A match supplies the offer text, the
		// link and an optional image; no match clears the text and the link.
		HealthState state = ConfigXml.getInstance(this).getHealth(batteryHealth);
		
		if (state != null) {
			textViewBatteryOffer.setText(state.description);
			buyNowUrl = state.url;
						
			// The buy-now icon is shown only when the entry names a non-empty image; otherwise it
			// stays GONE.
			if (state.image != null && state.image.length() > 0) {
				Util.setImageViewDrawable(this, imageViewBuyNow, state.image);
				iconVisible = View.VISIBLE;
			}
			
		} else {
			textViewBatteryOffer.setText("");
			buyNowUrl = null;
		}
		
		imageViewBuyNow.setVisibility(iconVisible);
		
		// Good uses the good style; overheat and dead use the poor style; over-voltage and cold
		// use the moderate style. Any other code, including -1 before the first broadcast, uses
		// the unknown style.
		switch (batteryHealth) {
		case BatteryManager.BATTERY_HEALTH_GOOD:
			imageViewHealth.setImageResource(R.drawable.batt_good);			
			textViewBatteryHealth.setTextColor(getResources().getColor(R.color.good_dark));
			textViewBatteryHealth.setBackgroundColor(getResources().getColor(R.color.good_light));
			textViewBatteryHealth.setText(getString(R.string.battery_health_good));
		break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			imageViewHealth.setImageResource(R.drawable.batt_poor);
			textViewBatteryHealth.setTextColor(getResources().getColor(R.color.poor_dark));
			textViewBatteryHealth.setBackgroundColor(getResources().getColor(R.color.poor_light));
			textViewBatteryHealth.setText(getString(R.string.battery_health_overheat));
		break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			imageViewHealth.setImageResource(R.drawable.batt_warn);
			textViewBatteryHealth.setTextColor(getResources().getColor(R.color.moderate_dark));
			textViewBatteryHealth.setBackgroundColor(getResources().getColor(R.color.moderate_light));
			textViewBatteryHealth.setText(getString(R.string.battery_health_overvoltage));
		break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			imageViewHealth.setImageResource(R.drawable.batt_poor);
			textViewBatteryHealth.setTextColor(getResources().getColor(R.color.poor_dark));
			textViewBatteryHealth.setBackgroundColor(getResources().getColor(R.color.poor_light));
			textViewBatteryHealth.setText(getString(R.string.battery_health_poor));
		break;
		case BatteryManager.BATTERY_HEALTH_COLD:
			imageViewHealth.setImageResource(R.drawable.batt_warn);
			textViewBatteryHealth.setTextColor(getResources().getColor(R.color.moderate_dark));
			textViewBatteryHealth.setBackgroundColor(getResources().getColor(R.color.moderate_light));
			textViewBatteryHealth.setText(getString(R.string.battery_health_cold));
		break;
		default:
			imageViewHealth.setImageResource(R.drawable.batt_question);
			textViewBatteryHealth.setTextColor(getResources().getColor(R.color.nosig_dark));
			textViewBatteryHealth.setBackgroundColor(getResources().getColor(R.color.nosig_light));
			textViewBatteryHealth.setText(getString(R.string.battery_health_unknown));
			break;
		}

		String textOnly = this.getString(R.string.battery_status_novalue);
		if (batteryStatus != -1) {
			int resId = R.string.battery_status_unknown;

			// Known status codes get their own text; BATTERY_STATUS_UNKNOWN and any other code
			// keep the unknown text, while -1 keeps the no-value text.
			switch (batteryStatus) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				resId = R.string.battery_status_charging;
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				resId = R.string.battery_status_discharging;
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				resId = R.string.battery_status_full;
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				resId = R.string.battery_status_notcharging;
				break;
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
			default:
				break;
			}
			textOnly = this.getString(resId);
		}
		textViewBatteryStatus.setText(textOnly);
		
		textOnly = this.getString(R.string.battery_status_novalue);
		if (batteryLevel != -1) {
			textOnly = String.valueOf(batteryLevel);
		}
		textViewBatteryLevel.setText(textOnly);
		
		textOnly = this.getString(R.string.battery_status_novalue);
		if (batteryTechnology != null) {
			textOnly = String.valueOf(batteryTechnology);
		}
		textViewBatteryTechnology.setText(textOnly);
				
		// The level view is set again here with a percent sign, so a level of 75 shows as "75%".
		textOnly = this.getString(R.string.battery_status_novalue);
		if (batteryLevel != -1) {
			textOnly = String.valueOf(batteryLevel) + "%";
		}
		textViewBatteryLevel.setText(textOnly);
		
		textOnly = this.getString(R.string.battery_status_novalue);
		// -1 marks that no voltage has arrived yet; a received value shows as, for example,
		// "3.85V".
		if (batteryVoltage != -1) {
			textOnly = String.valueOf(batteryVoltage) + "V";
		}
		textViewBatteryVoltage.setText(textOnly);
		
		textOnly = this.getString(R.string.battery_status_novalue);
		if (batteryTemperature != -1) {
			textOnly = formatTemperature(batteryTemperature);
		}
		textViewBatteryTemperature.setText(textOnly);
		
		// Re-reads the sync setting, so on each redraw the sync icon follows changes made outside
		// this screen.
		boolean isEnabled = deviceUtil.getSyncEnabled();
		imageViewSync.setImageResource(isEnabled ? R.drawable.pwr_sync : R.drawable.pwr_batt);
	}
	
	/**
	 * User clicked battery offer
	 */
	public void onClickBatteryOffer(View v) {
		// With no link from the current health entry, the tap does nothing.
		if (buyNowUrl == null || buyNowUrl.isEmpty()) { 
			return; 
		}
		
		// Opens the link in BrowseActivity, then reports the URL to SpoolerService.
		Intent myIntent = new Intent(this, BrowseActivity.class);
		myIntent.setData(Uri.parse(buyNowUrl));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		
		SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX,
				"BatteryOffer=" + buyNowUrl);
	}
	
	/**
	 * Turn bluetooth on or off
	 */
	public void onClickBluetooth(View v) {
		// Each toggle handler reads the current setting, writes its opposite, updates the row icon
		// and reports the new value.
		boolean isEnable = !deviceUtil.getBluetoothEnabled();
		deviceUtil.setBluetoothEnabled(isEnable);
		imageViewBluetooth.setImageResource(isEnable ? R.drawable.pwr_bluetooth : R.drawable.pwr_batt);
		
		SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX, 
				"BluetoothEnabled=" + isEnable);
	}
	
	/**
	 * Adjust screen brightness 
	 */
	public void onClickBright(View v) {
		// Toggles automatic brightness; the icon becomes pwr_batt when auto is turned on.
		boolean isAuto = !deviceUtil.getAutoBrightness();
		deviceUtil.setAutoBrightness(isAuto);
		imageViewBright.setImageResource(isAuto ? R.drawable.pwr_batt : R.drawable.pwr_bright);

		SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX,
				"AutoBrightness=" + isAuto);
	}
	
	/**
	 * Use system setting for location services.
	 */
	public void onClickGps(View v) {
		LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// GPS state is read before and right after starting the settings screen. The report says
		// the setting changed only if those two reads differ; otherwise it reports that the
		// settings were viewed.
		Boolean wasEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		String what;

		Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
		
		Boolean isEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (wasEnabled != isEnabled) {
			what = "Edit location settings to " + (isEnabled ? "ON." : "OFF.");

		} else {
			what = "View location settings";
		}

		SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX, what);
	}
	
	/**
	 * Process "next" (wizard, not back button) action. This only has
	 * meaning when a test is started from the testset wizard. Otherwise,
	 * there is no next action.
	 */
	public void onClickNext(View v) {
		// Does nothing outside wizard mode, where next is null.
		if (next != null) {
			SkyLog.e(TAG, "next=%s", next);
			ActionHandler.handleAction(this, "Next", next);
		}
	}

	/**
	 * Process "Previous" button - finish the current activity.
	 */
	public void onClickPrevious(View v) {
		finish();
	}
	
	/**
	 * Change auto-sync on or off.
	 */
	public void onClickSync(View v) {
		boolean isEnable = !deviceUtil.getSyncEnabled();
		deviceUtil.setSyncEnabled(isEnable);
		imageViewSync.setImageResource(isEnable ? R.drawable.pwr_sync : R.drawable.pwr_batt);

		SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX,
				"SyncEnabled=" + isEnable);
	}

	/**
	 * Change vibrate alert on or off.
	 */
	public void onClickVibrate(View v) {
		boolean isEnable = !deviceUtil.getVibrateEnabled();
		deviceUtil.setVibrateEnabled(isEnable);
		imageViewVibrate.setImageResource(isEnable ? R.drawable.pwr_vibrate : R.drawable.pwr_batt);

		SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX,
				"VibrateEnabled=" + isEnable);
	}
	
	/**
	 * Turn wifi on or off
	 */
	public void onClickWifi(View v) {
		boolean isEnable = !deviceUtil.getWifiEnabled();
		deviceUtil.setWifiEnabled(isEnable);
        imageViewWifi.setImageResource(isEnable ? R.drawable.pwr_wifi : R.drawable.pwr_batt);

        SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX,
				"WifiEnabled=" + isEnable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.activity_battery);

		// Created here, before onStart builds any consumer row.
		deviceUtil = new DeviceUtil(this);
		
		imageViewHealth = (ImageView) findViewById(R.id.image_battery_health);
		imageViewBuyNow = (ImageView) findViewById(R.id.image_buynow);
		textViewBatteryHealth = (TextView) findViewById(R.id.text_battery_health);
		tableTopConsumers = (TableLayout) findViewById(R.id.table_top_consumers);
		textViewBatteryOffer = (TextView) findViewById(R.id.text_battery_offer);
	    textViewBatteryStatus = (TextView) findViewById(R.id.text_battery_status);
	    textViewBatteryLevel = (TextView) findViewById(R.id.text_battery_level);
	    textViewBatteryTechnology = (TextView) findViewById(R.id.text_battery_technology);
	    textViewBatteryVoltage = (TextView) findViewById(R.id.text_battery_voltage);
	    textViewBatteryTemperature = (TextView) findViewById(R.id.text_battery_temperature);
	    batteryHistoryGraph = (Graph) findViewById(R.id.graph_batteryHistory);

	    // The wizard bar is shown only when a next action was passed in.
	    next = getIntent().getStringExtra(EXTRA_NEXT);
	    if (next != null) {
			RelativeLayout wizardBar = (RelativeLayout) findViewById(R.id.wizardBar);
			wizardBar.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops broadcasts from reaching this activity once
		// it is destroyed.
		unregisterBatteryReceiver();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after onStart, so imageViewSync, created by displayPowerConsumers, exists when
		// updateDisplay refreshes it.
		updateDisplay();
	}
	
	@Override
	public void onStart() {		
		super.onStart();
		
		// Without the DUMP permission, this empty list is what the receiver forwards.
		ArrayList<BatterySample> history = new ArrayList<BatterySample>();
		
		// Reading batterystats needs DUMP; without it the history header and graph are hidden.
		if (checkCallingOrSelfPermission(Manifest.permission.DUMP) == 
				PackageManager.PERMISSION_GRANTED) {
			
			resetGraph();
					
			ArrayList<BatterySample> batteryHistory = getBatteryHistory();
			if (batteryHistory != null) {
				Long lastElapsedTime = 0L;
				int level = 0;
				int chartX = 0;

				// The first sample is plotted at x 0 and moves x to 1; each later sample adds the
				// whole seconds since the previous one. Samples at 0, 60000 and 180000 ms give x
				// values 0, 61 and 181.
				for (int i = 0; i < batteryHistory.size(); i++) {
					BatterySample sample = batteryHistory.get(i);
					// Negative levels are plotted as 0.
					level = sample.level < 0 ? 0 : sample.level;

					if (chartX != 0) {
						chartX += (int) ((sample.elapsedrealtime - lastElapsedTime) / 1000);
						batteryHistoryGraph.addValue(0, chartX, level);
						// The x-axis label is set to the final x, but only when the last sample is
						// not also the first.
						if (i == batteryHistory.size() - 1)
							batteryHistoryGraph.setXAxisName(chartX);
					} else {
						batteryHistoryGraph.addValue(0, chartX, level);
						chartX++;
					}
					lastElapsedTime = sample.elapsedrealtime;
				}
			}
			// May be null when no history lines were parsed, and that null is passed on to the
			// receiver.
			history = batteryHistory;

		} else {
			TextView textHistoryHeader = (TextView) findViewById(R.id.text_history_header);
			textHistoryHeader.setVisibility(View.GONE);
			batteryHistoryGraph.setVisibility(View.GONE);
		}
		
		// The receiver is registered before the consumer rows are built; on later starts it is
		// already registered and keeps its first history.
		registerBatteryReceiver(history);
		displayPowerConsumers();
	}
}
