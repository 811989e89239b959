/*
 * Shows a cell signal test screen. It graphs signal level readings over time, shows the current
 * level as a coloured status, and reports airplane mode. onStart draws the airplane status,
 * records a level-0 starting reading and registers a PhoneStateListener. onStop removes the
 * listener and spools PRL activity records when their flags are set. Each reading both plots a
 * point and is appended to arrSignalStrength with its boot index and elapsed real time. Started
 * with EXTRA_NEXT, the screen shows a wizard bar, and Next passes that value to ActionHandler.
 */
package net.soldetix.dart.test;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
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

public class CallActivity extends BaseActivity {
    private static final String TAG = "CallActivity";
    /**
     * Intent extra naming the next wizard action; without it the wizard bar stays hidden and Next
     * does nothing.
     */
    public static final String EXTRA_NEXT = "net.soldetix.dart.test.callactivity.extra.NEXT";

    /**
     * Static, so the graph's time origin is shared by all instances and survives a recreated
     * activity; 0 means no reading has been taken yet.
     */
    private static double tSignalStart = 0;
    /**
     * Levels in the 0 to 4 range that SignalStrength.getLevel() reports, used by showSignalStatus
     * to pick an icon, colours and text.
     */
    private static final int SIGNAL_STRENGTH_NONE_OR_UNKNOWN = 0;
    private static final int SIGNAL_STRENGTH_POOR = 1;
    private static final int SIGNAL_STRENGTH_MODERATE = 2;
    private static final int SIGNAL_STRENGTH_GOOD = 3;
    private static final int SIGNAL_STRENGTH_GREAT = 4;

    private DeviceUtil deviceUtil = null;
    private TelephonyManager telephonyManager=null;

    private boolean isForeground = false;
    private TextView textViewSignalHeader;
    private ImageView imageViewStatus;
    private TextView textViewStatus;
    private Graph signalGraph;
    private boolean airplaneChecked = false;
    private boolean airplaneModeOn = false;
    private String prlVersion = "";
    private ArrayList<SignalStrength> arrSignalStrength = new ArrayList<>();
    private boolean updatePrlMsg = false;
    private boolean declineupdatePrlMsg = false;
    private String next = null;

    /**
     * Kept in one final field so the object registered in onStart is the same one removed in
     * onStop.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // isGsm picks the type label and the raw value, GSM signal strength or CDMA dBm;
        // getLevel() gives the level that drives the graph and status.
        @Override
        public void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength) {
            // Runs on the main thread, which created the listener.
            updateSignalStrength(getString(signalStrength.isGsm() ? R.string.cell_gsm : R.string.cell_cdma), signalStrength.getLevel(),
                    signalStrength.isGsm() ? signalStrength.getGsmSignalStrength() : signalStrength.getCdmaDbm(),
                    TrueTime.getTimeEventIndex(CallActivity.this, TrueTime.INDEXTYPE_LASTBOOTTIME), SystemClock.elapsedRealtime());
        }
    };

    /**
     * The PRL row is always set to the question icon and unavailable text; prlVersion is not read
     * here.
     */
    private void updateIcons() {
        ImageView imagePrl = (ImageView) findViewById(R.id.image_prl);
        TextView textPrl = (TextView) findViewById(R.id.text_prl);
        imagePrl.setImageResource(R.drawable.sig_question);
        textPrl.setText(getString(R.string.prl_unavail));
    }

    private void updateSignalStrength(String type, int strength, int value, int bootIndex, long elapsedRealtime) {
        // The first reading fixes the origin, so it lands at x = 0 and later ones at seconds since
        // then: origin 100.0 and a reading at 112.5 plot at x = 12.5.
        if (tSignalStart == 0) {
            tSignalStart = Util.seconds();
        }
        // This is the offset from the first reading, in seconds. Converting it to float loses
        // precision as the offset grows.
        Double secondsOffset = Util.seconds() - tSignalStart;

        textViewSignalHeader.setText(getString(R.string.signal_strength_title));
        signalGraph.addValue(0, secondsOffset.floatValue(), strength);
        // While airplaneChecked is true, level 0 shows graph_not_run text instead of no-signal;
        // onStart clears the flag right after its own first reading.
        showSignalStatus(this, imageViewStatus, textViewStatus, strength,
                airplaneChecked ? R.string.graph_not_run: R.string.signal_strength_no_signal);
        // The level and raw value are stored as strings.
        SignalStrength ss = new SignalStrength(type, Integer.toString(strength), Integer.toString(value), bootIndex, elapsedRealtime);
        arrSignalStrength.add(ss);
    }

    /**
     * Shows the status icon, colours and text of a signal level. noSignalText is shown for levels
     * of 0 or below. The data test shows its readings the same way.
     */
    static void showSignalStatus(Context context, ImageView imageViewStatus, TextView textViewStatus, int strength, int noSignalText) {
        // Levels below 0 count as no signal and levels above 4 as great, so every int gets a
        // display.
        if (strength <= SIGNAL_STRENGTH_NONE_OR_UNKNOWN) {
            imageViewStatus.setImageResource(R.drawable.sig_poor);
            textViewStatus.setTextColor(context.getResources().getColor(R.color.nosig_dark));
            textViewStatus.setBackgroundColor(context.getResources().getColor(R.color.nosig_light));
            textViewStatus.setText(context.getString(noSignalText));
        } else if (strength == SIGNAL_STRENGTH_POOR) {
            imageViewStatus.setImageResource(R.drawable.sig_poor);
            textViewStatus.setTextColor(context.getResources().getColor(R.color.poor_dark));
            textViewStatus.setBackgroundColor(context.getResources().getColor(R.color.poor_light));
            textViewStatus.setText(context.getString(R.string.signal_strength_poor));
        } else if (strength == SIGNAL_STRENGTH_MODERATE) {
            imageViewStatus.setImageResource(R.drawable.sig_fair);
            textViewStatus.setTextColor(context.getResources().getColor(R.color.moderate_dark));
            textViewStatus.setBackgroundColor(context.getResources().getColor(R.color.moderate_light));
            textViewStatus.setText(context.getString(R.string.signal_strength_moderate));
        } else if (strength == SIGNAL_STRENGTH_GOOD) {
            imageViewStatus.setImageResource(R.drawable.sig_good);
            textViewStatus.setTextColor(context.getResources().getColor(R.color.good_dark));
            textViewStatus.setBackgroundColor(context.getResources().getColor(R.color.good_light));
            textViewStatus.setText(context.getString(R.string.signal_strength_good));
        } else if (strength == SIGNAL_STRENGTH_GREAT || strength > SIGNAL_STRENGTH_GREAT) {
            imageViewStatus.setImageResource(R.drawable.sig_great);
            textViewStatus.setTextColor(context.getResources().getColor(R.color.great_dark));
            textViewStatus.setBackgroundColor(context.getResources().getColor(R.color.great_light));
            textViewStatus.setText(context.getString(R.string.signal_strength_great));
        }
    }

    /**
     * Does nothing outside the wizard, where next is null.
     */
    public void onClickNext(View view) {
        if (next != null) {
            SkyLog.e(TAG, "next=%s", next);
            ActionHandler.handleAction(this, "Next", next);
        }
    }

    public void onClickPrevious(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        deviceUtil = new DeviceUtil(this);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        textViewSignalHeader = (TextView) findViewById(R.id.text_signal_header);
        imageViewStatus = (ImageView) findViewById(R.id.image_signal);
        textViewStatus = (TextView) findViewById(R.id.text_signal_status);
        signalGraph = (Graph) findViewById(R.id.graph_signal);

        signalGraph.setYAxisName(getString(R.string.level));
        signalGraph.addLine(Color.BLACK);
        // The y axis tops out at 5, one above the highest level 4.
        signalGraph.setMaxY(5);

        // Airplane mode at creation, so onStart can tell whether it was switched off since;
        // onStart updates it each time.
        airplaneModeOn = deviceUtil.getAirplaneMode();

        next = getIntent().getStringExtra(EXTRA_NEXT);
        if (next != null) {
            // Wizard is running, display our button
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.wizardBar);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isForeground = true;

        ImageView imageAirplane = (ImageView) findViewById(R.id.image_airplane);
        TextView textAirplane = (TextView) findViewById(R.id.text_airplane);
        // Three cases: on now shows a question mark; was on but now off shows a wrench as fixed;
        // off before and now shows a check.
        if (deviceUtil.getAirplaneMode()) {
            imageAirplane.setImageResource(R.drawable.sig_question);
            textAirplane.setText(getString(R.string.airplane_on));
            airplaneModeOn = true;
        } else if (deviceUtil.getAirplaneMode() == false && airplaneModeOn == true) {
            imageAirplane.setImageResource(R.drawable.sig_wrench);
            textAirplane.setText(getString(R.string.airplane_fixed));
            airplaneModeOn = false;
        } else {
            imageAirplane.setImageResource(R.drawable.sig_check);
            textAirplane.setText(getString(R.string.airplane_off));

        }

        updateIcons();

        // Hide the data profile views
        ImageView imageDataProfile = (ImageView) findViewById(R.id.image_dataprofile);
        TextView textDataProfile = (TextView) findViewById(R.id.text_dataprofile);
        imageDataProfile.setVisibility(View.GONE);
        textDataProfile.setVisibility(View.GONE);

        // Each start plots a level-0 point, so the status shows no-signal until the first listener
        // callback; airplaneChecked still holds its previous value during this call.
        updateSignalStrength("", 0, 0, TrueTime.getTimeEventIndex(this, TrueTime.INDEXTYPE_LASTBOOTTIME), SystemClock.elapsedRealtime() );
        airplaneChecked = false;
        // onSignalStrengthsChanged then runs for each change until onStop unregisters, so no
        // readings arrive while the activity is stopped.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onStop() {
        isForeground = false;
        // LISTEN_NONE stops all events for this listener, undoing the registration made in
        // onStart.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Both PRL records go out as assisted-fix activity, and both are sent if both flags are
        // set.
        if (updatePrlMsg) {
            SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX, "User will perform PRL update to version: " + prlVersion);
        }
        if (declineupdatePrlMsg) {
            SpoolerService.sendActivity(this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX, "User declined to perform PRL update.");
        }

        super.onStop();
    }

}
