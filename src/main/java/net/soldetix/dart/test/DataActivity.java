/*
 * Runs a mobile data check on the device. It turns Wi-Fi off and prefers the mobile network while
 * visible, graphs signal strength from a PhoneStateListener, and can run a throughput test through
 * TestService. Signal callbacks and test results both pass through runOnUiThread into
 * updateSignalStrength and updateThroughput, which update the two Graph views and the status rows.
 * onStart decides whether to ask the user before testing or to start the test straight away, based
 * on connectivityRan. onStop undoes the network changes made in onStart unless connectivityRan is
 * set.
 */
package net.soldetix.dart.test;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.soldetix.dart.ActionHandler;
import net.soldetix.dart.BaseActivity;
import net.soldetix.dart.R;
import net.soldetix.dart.model.SignalStrength;
import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.server.SpoolerService;
import net.soldetix.dart.util.Graph;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.TrueTime;
import net.soldetix.dart.util.Util;

public class DataActivity extends BaseActivity
{
	/**
	 * When this extra is present, onCreate shows the wizard bar and onClickNext passes its value
	 * to ActionHandler.
	 */
	public static final String EXTRA_NEXT = "net.soldetix.dart.test.dataactivity.extra.NEXT";

	private static final int SIGNAL_STRENGTH_NONE_OR_UNKNOWN = 0;
	private static final int SIGNAL_STRENGTH_POOR = 1;
	private static final int SIGNAL_STRENGTH_MODERATE = 2;
	private static final int SIGNAL_STRENGTH_GOOD = 3;
	private static final int SIGNAL_STRENGTH_GREAT = 4;

	private final String TAG = DataActivity.class.getSimpleName();

	private DeviceUtil deviceUtil = null;
	private ConnectivityManager connectivityManager = null;
	private TelephonyManager telephonyManager = null;
	
	private TextView textViewHeader = null;
	private ImageView imageViewStatus = null;
	private TextView textViewStatus = null;
	private Graph signalGraph = null;
	private Graph throughputGraph = null;
	private TextView textViewThroughput = null;
	private ImageView imageViewThroughput = null;

	/**
	 * Lock held while a test is started, so the receiver creation and the service start happen as
	 * one step.
	 */
	private Object syncTestStart = new Object();
	
	/**
	 * Captured in onCreate, before onStart turns Wi-Fi off, so onStop can restore the user's
	 * original Wi-Fi setting.
	 */
	private boolean wifiEnabled = false;
	/**
	 * Last known airplane and mobile data states; updateIcons compares them with the current
	 * device state to tell a setting that was just fixed from one that was already fine.
	 */
	private boolean airplaneModeOn = false;
	private boolean mobileDataEnabled = false;
	/**
	 * When true, onStart skips the dialog and starts the test directly, and onStop keeps Wi-Fi off
	 * and the listener registered; onStart clears it after one use.
	 */
	private boolean connectivityRan = false;

	private String prlVersion = "";
	private boolean updatePrlMsg = false;
	private boolean declineupdatePrlMsg = false;

	/**
	 * Gains one record per signal strength callback, in arrival order.
	 */
	private ArrayList<SignalStrength> arrSignalStrength = new ArrayList<SignalStrength>();

	private String next = null;
	private PhoneStateMonitor phoneStateMonitor = null;

	/**
	 * Zero means no sample yet; the first sample sets it so the signal graph's x axis starts at 0
	 * seconds.
	 */
	private double tSignalStart = 0;

	/**
	 * Latest rates in megabits; the download value is kept so upload messages can show both rates.
	 */
	private float downloadBandwidth = 0;
	private float uploadBandwidth = 0;

	private class PhoneStateMonitor extends PhoneStateListener
	{
		@Override
		public void onSignalStrengthsChanged (final android.telephony.SignalStrength signalStrength)
		{
			String prefix = "";

			// GSM readings of 99 (the ASU "unknown" value) are labelled LTE, and CDMA-side
			// readings whose EVDO dBm is -120 are labelled CDMA rather than EVDO.
			if (signalStrength.isGsm())
			{
				if (signalStrength.getGsmSignalStrength() == 99)
					prefix = getString(R.string.cell_lte) + " ";
				else
					prefix = getString(R.string.cell_gsm) + " ";
			}
			else
			{
				if (signalStrength.getEvdoDbm() == -120)
					prefix = getString(R.string.cell_cdma) + " ";
				else
					prefix = getString(R.string.cell_evdo) + " ";
			}

			final String technology = prefix;
			// The level runs from 0 (none) to 4 (great). The value is the reading that named the
			// technology.
			final int strength = signalStrength.getLevel();
			final int value = signalStrength.isGsm() ? signalStrength.getGsmSignalStrength() : signalStrength.getEvdoDbm();

			// View updates are posted through runOnUiThread, whichever thread delivers the
			// callback.
			runOnUiThread(new Runnable() {
				@Override public void run()
				{
						updateSignalStrength(technology, strength, value);
				}
			});
		}
	}

	/**
	 * Receives progress and completion results from TestService as bundles with "type", "time" and
	 * "bandwidth" keys.
	 */
	private class ThroughputReceiver extends ResultReceiver
	{
		public ThroughputReceiver(Handler handler)
		{
			super(handler);
		}

		@Override protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			final String type = resultData.getString("type");
			final Double time = resultData.getDouble("time");
			// Scales the raw value down by a million, e.g. 2,500,000 becomes 2.5, the scale that
			// formatBandwidth and the colour thresholds expect.
			final Double bandwidth = resultData.getDouble("bandwidth") / (1000 * 1000);

			runOnUiThread(new Runnable() {
				@Override public void run()
				{
					updateThroughput(type, time.floatValue(), bandwidth.floatValue());
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_data);
		
		deviceUtil = new DeviceUtil(this);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		textViewHeader = (TextView) findViewById(R.id.text_signal_header);
		imageViewStatus = (ImageView) findViewById(R.id.image_signal);
		textViewStatus = (TextView) findViewById(R.id.text_signal_status);
		signalGraph = (Graph) findViewById(R.id.graph_signal);
		throughputGraph = (Graph) findViewById(R.id.graph_throughput);
		textViewThroughput = (TextView) findViewById(R.id.text_throughput);
		imageViewThroughput = (ImageView) findViewById(R.id.image_throughput);

		// Read here, before onStart changes any setting, so these flags hold the device's starting
		// state.
		wifiEnabled = deviceUtil.getWifiEnabled();
		airplaneModeOn = deviceUtil.getAirplaneMode();
		mobileDataEnabled = deviceUtil.getMobileDataEnabled();

		next = getIntent().getStringExtra(EXTRA_NEXT);
		if (next != null)
		{
			RelativeLayout wizardBar = (RelativeLayout) findViewById(R.id.wizardBar);
			wizardBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Values above 1.0 print as megabits with one decimal, e.g. 2.34 gives "2.3" plus the mbs
	 * label. Others are multiplied by 1000 and shown as kilobits, e.g. 0.42 gives "420.0", and
	 * exactly 1.0 gives "1000.0". String.format uses the default locale, so the decimal separator
	 * can be a comma.
	 */
	private String formatBandwidth(float bandwidth)
	{
		if (Float.isNaN(bandwidth))
			return "0.0 Kb/s";

		if (bandwidth > 1.0)
		{
			return String.format("%.1f", bandwidth) + getString(R.string.mbs);
		}
		else
		{
			return String.format("%.1f", bandwidth * 1000.0) + getString(R.string.kbs);
		}
	}

	private void resetGraphs()
	{
		imageViewThroughput.setImageResource(R.drawable.sig_question);
		textViewThroughput.setBackgroundColor(getResources().getColor(R.color.nosig_light));

		signalGraph.clearData();
		signalGraph.setYAxisName(getString(R.string.asu));
		signalGraph.addLine(0xff000000);
		signalGraph.setMaxY(12);

		throughputGraph.clearData();
		throughputGraph.setYAxisName(getString(R.string.mbs));
		throughputGraph.addLine(0xff000000);
		throughputGraph.addLine(0xff0000ff);
		throughputGraph.addValue(0, 0, 0.0f);
	}

	private void startThroughputTest()
	{
		synchronized (syncTestStart)
		{
			// A Handler created here binds to the calling thread's looper; both callers run on the
			// UI thread.
			ThroughputReceiver receiver = new ThroughputReceiver(new Handler());
			TestService.startActionThroughput(this, receiver);
		}
	}

	private void stopThroughputTest()
	{
		TestService.stopActionThroughput();
	}

	/**
	 * Each row shows one of three states: a problem (question icon), a problem resolved since the
	 * last check (wrench), or fine (check). Example: airplane mode was on in onCreate and is now
	 * off, so the row shows the wrench and the flag clears. After both checks the flags match the
	 * current device state. Returns true only when airplane mode is off and mobile data is on.
	 */
	private boolean updateIcons()
	{
		boolean enableThroughputTest = false;

		ImageView imageViewAirplane = (ImageView) findViewById(R.id.image_airplane);
		TextView textViewAirplane = (TextView) findViewById(R.id.text_airplane);

		if (deviceUtil.getAirplaneMode())
		{
			imageViewAirplane.setImageResource(R.drawable.sig_question);
			textViewAirplane.setText(getString(R.string.airplane_on));
			airplaneModeOn = true;
		}
		else if (!deviceUtil.getAirplaneMode() && airplaneModeOn )
		{
			imageViewAirplane.setImageResource(R.drawable.sig_wrench);
			textViewAirplane.setText(getString(R.string.airplane_fixed));
			airplaneModeOn = false;
		}
		else
		{
			imageViewAirplane.setImageResource(R.drawable.sig_check);
			textViewAirplane.setText(getString(R.string.airplane_off));
		}

		ImageView imageViewMobileData = (ImageView) findViewById(R.id.image_mobiledata);
		TextView textViewMobileData = (TextView) findViewById(R.id.text_mobiledata);

		if (!deviceUtil.getMobileDataEnabled())
		{
			imageViewMobileData.setImageResource(R.drawable.sig_question);
			textViewMobileData.setText(getString(R.string.mobile_off));
			mobileDataEnabled = false;
		}
		else if (deviceUtil.getMobileDataEnabled() && !mobileDataEnabled)
		{
			imageViewMobileData.setImageResource(R.drawable.sig_wrench);
			textViewMobileData.setText(getString(R.string.mobile_fixed));
			mobileDataEnabled = true;
		}
		else
		{
			imageViewMobileData.setImageResource(R.drawable.sig_check);
			textViewMobileData.setText(getString(R.string.mobile_on));
		}

		ImageView imageViewPrl = (ImageView) findViewById(R.id.image_prl);
		TextView textViewPrl = (TextView) findViewById(R.id.text_prl);
		// The PRL row is set to unavailable on every call.
		imageViewPrl.setImageResource(R.drawable.sig_question);
		textViewPrl.setText(getString(R.string.prl_unavail));

		if (!airplaneModeOn && mobileDataEnabled)
			enableThroughputTest = true;

		return enableThroughputTest;
	}

	private void updateSignalStrength(String technology, int strength, int value)
	{
		textViewHeader.setText(getString(R.string.signal_strength_title));
		if (tSignalStart == 0)
		{
			tSignalStart = Util.seconds();
		}
		// Seconds since the first sample, used as the x value; the y value is the 0 to 4 level.
		Double elapsed = Util.seconds() - tSignalStart;
		signalGraph.addValue(0, elapsed.floatValue(), strength);

		CallActivity.showSignalStatus(this, imageViewStatus, textViewStatus, strength, R.string.signal_strength_no_signal);

		// Each record stores the boot-time event index and elapsedRealtime, so samples can be
		// placed in time relative to boot.
		int timeEvt = TrueTime.getTimeEventIndex(this, TrueTime.INDEXTYPE_LASTBOOTTIME);
		long uptime = android.os.SystemClock.elapsedRealtime();

		SignalStrength signalStrength = new SignalStrength(technology, Integer.toString(strength), Integer.toString(value), timeEvt, uptime);
		arrSignalStrength.add(signalStrength);
	}

	private void updateThroughput(String type, float time, float bandwidth)
	{
		if (type.equals("downloadprogress"))
		{
			downloadBandwidth = bandwidth;
			throughputGraph.addValue(0, time, bandwidth);
			textViewThroughput.setText(getString(R.string.throughput_download) + formatBandwidth(downloadBandwidth));
		}

		if (type.equals("downloadcomplete"))
		{
			downloadBandwidth = bandwidth;
			throughputGraph.addValue(0, time, bandwidth);
			textViewThroughput.setText(getString(R.string.throughput_download) + formatBandwidth(downloadBandwidth));
		}

		if (type.equals("uploadprogress"))
		{
			uploadBandwidth = bandwidth;
			throughputGraph.addValue(1, time, bandwidth);
			textViewThroughput.setText(getString(R.string.throughput_download) + formatBandwidth(downloadBandwidth) +
					"  " + getString(R.string.throughput_upload) +  formatBandwidth(uploadBandwidth));
		}

		if (type.equals("uploadcomplete"))
		{
			uploadBandwidth = bandwidth;
			throughputGraph.addValue(1, time, bandwidth);
			textViewThroughput.setText(getString(R.string.throughput_download) + formatBandwidth(downloadBandwidth) +
					"  " + getString(R.string.throughput_upload) +  formatBandwidth(uploadBandwidth));
		}

		if (bandwidth > 1.0)
		{
			imageViewThroughput.setImageResource(R.drawable.sig_good);

			textViewThroughput.setTextColor(getResources().getColor(R.color.great_dark));
			textViewThroughput.setBackgroundColor(getResources().getColor(R.color.great_light));
		}
		else if (bandwidth > 0.5)
		{
			imageViewThroughput.setImageResource(R.drawable.sig_fair);

			textViewThroughput.setTextColor(getResources().getColor(R.color.moderate_dark));
			textViewThroughput.setBackgroundColor(getResources().getColor(R.color.moderate_light));
		}
		else
		{
			imageViewThroughput.setImageResource(R.drawable.sig_poor);

			textViewThroughput.setTextColor(getResources().getColor(R.color.poor_dark));
			textViewThroughput.setBackgroundColor(getResources().getColor(R.color.poor_light));
		}
	}
	
	public void onClickNext(View view)
	{
		// Does nothing when the activity was started without EXTRA_NEXT.
		if (next != null)
		{
			SkyLog.e(TAG, "next=%s", next);
			ActionHandler.handleAction(this, "Next", next);
		}
	}

	public void onClickPrevious(View view)
	{
		finish();
	}

	/**
	 * The listener is registered only when none exists; onStop unregisters it and nulls the field,
	 * so a later onStart registers a fresh one. The dialog is built on every start but shown only
	 * on the path without connectivityRan, which also clears the graphs.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
		deviceUtil.setWifiEnabled(false);


		if (phoneStateMonitor == null)
		{
			phoneStateMonitor = new PhoneStateMonitor();
			telephonyManager.listen(phoneStateMonitor,
					PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage(getString(R.string.throughput_dialog))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The test starts only if airplane mode is off and mobile data is on; otherwise
				// the throughput row reports that it did not run.
				if (updateIcons())
					startThroughputTest();
				else
				{
					imageViewThroughput.setImageResource(R.drawable.sig_poor);
					textViewThroughput.setText(getString(R.string.graph_not_run));
				}
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				updateIcons();
				textViewThroughput.setText(getString(R.string.throughput_skipped));
			}
		});

		if (connectivityRan)
		{
			connectivityRan = false;

			// On this path the graphs are not reset, and the device must also report a connection
			// before the test starts.
			if (updateIcons() && deviceUtil.getConnected(this))
				startThroughputTest();
			else
			{
				imageViewThroughput.setImageResource(R.drawable.sig_poor);
				textViewThroughput.setText(getString(R.string.graph_not_run));
			}
		}
		else
		{
			resetGraphs();
			alertDialogBuilder.create().show();
		}
	}

	/**
	 * The throughput test is stopped on every stop. The network changes from onStart are undone
	 * only when connectivityRan is false, and Wi-Fi is turned back on only if it was on in
	 * onCreate. The PRL messages go to SpoolerService whenever their flags are set.
	 */
	@Override
	public void onStop()
	{
		stopThroughputTest();

		if (!connectivityRan)
		{
			if (wifiEnabled)
				deviceUtil.setWifiEnabled(true);

			if (phoneStateMonitor != null)
			{
				telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
				phoneStateMonitor = null;
			}

			connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
		}

		if (updatePrlMsg)
		{
			SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX, "User will perform PRL update to version: " + prlVersion);
		}
			
		if (declineupdatePrlMsg)
		{
			SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX, "User declined to perform PRL update.");
		}			
			
		super.onStop();
	}
}
