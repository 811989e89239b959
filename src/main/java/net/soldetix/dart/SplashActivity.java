/*
 * Runs the app's start-up sequence as a chain of numbered states. doNextState schedules each state
 * on a java.util.Timer and then runs it on the UI thread. The chain clears cached config files
 * once and asks for ungranted dangerous permissions. It then offers to turn on automatic time,
 * registers the device if it has no MDN, connects, and downloads the XML config with a ten-second
 * timeout. Last, it shows the EULA when a newer version needs accepting, holds the splash for at
 * least two seconds, and opens the tab or menu screen. Dialogs, service callbacks and activity
 * results move the chain on through doNextState, while onStop drops a pending transition and
 * onStart resumes it.
 */
package net.soldetix.dart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.server.SpoolerService;
import net.soldetix.dart.update.UpdateService;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Minimum time the splash stays on screen, measured from onCreate or from a restart in
     * onStart; STATE_WAIT_MINIMUM delays the launch by the remainder.
     */
    private static final double MIN_DURATION_SECS = 2.0;

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult.
     */
    private static final int REGISTRATION_REQUEST = 2000;
    private static final int CONNECTIVITY_REQUEST = 3000;
    private static final int UPDATE_REQUEST       = 4000;
    private static final int PERMISSIONS_REQUEST  = 5000;

    /**
     * State numbers rise in the order the sequence runs (CONNECT 600, START_XML_DOWNLOAD 700,
     * WAIT_XML_DOWNLOAD 800, CHECK_EULA 1000, WAIT_MINIMUM 1050, LAUNCH 1100), and the download
     * callback relies on that order when it compares state with STATE_WAIT_XML_DOWNLOAD.
     */
    private static final int STATE_START                = 100;
    private static final int STATE_CHECK_PERMISSIONS    = 150;
    private static final int STATE_CHECK_AUTODATETIME   = 300;
    private static final int STATE_REGISTER             = 400;
    private static final int STATE_CONNECT              = STATE_REGISTER + 200;
    private static final int STATE_START_XML_DOWNLOAD   = STATE_REGISTER + 300;
    private static final int STATE_WAIT_XML_DOWNLOAD    = STATE_REGISTER + 400;
    private static final int STATE_CHECK_EULA           = STATE_REGISTER + 600;
    private static final int STATE_WAIT_MINIMUM         = STATE_REGISTER + 650;
    private static final int STATE_LAUNCH               = STATE_REGISTER + 700;
    private static final int STATE_COMPLETE             = 9999;

    /**
     * Holds 5 once the cache has been cleared in STATE_START; any lower value, including the
     * default 0, clears it again.
     */
    private static final String forceCleanXmlPref = "net.soldetix.dart.Splash.ForceCleanXml";
    /**
     * elapsedRealtime of the last pass through STATE_START, read by onStart to decide whether a
     * return at STATE_LAUNCH must start over.
     */
    private static final String lastConnectPref   = "net.soldetix.dart.Splash.LastConnection";

    /**
     * Highest EULA version the user agreed to, or 0 when none.
     */
    private static final String eulaVersionPref  = "net.soldetix.dart.EulaVersion";

    private static final int RECONNECT_AFTER_MILLIS = 7200000;  /* force a reconnect every two hours */

    private DeviceUtil deviceUtil = null;

    private ProgressBar progressBar = null;
    private TextView progressText = null;
    private TextView versionText = null;

    private Timer timer = null;
    /**
     * Last transition scheduled by doNextState, kept so onStart can schedule it again after onStop
     * cancelled it.
     */
    private int nextState;
    private int nextAfterMillis;
    /**
     * Set in onStop when a transition was still pending at that moment.
     */
    private boolean nextStopped = false;
    private int state = STATE_START;
    /**
     * Seconds from Util.seconds() when the current sequence began.
     */
    private double startTime;

    /**
     * Cancels any pending transition before scheduling the new one, so at most one transition
     * waits at a time and a later call replaces an earlier one; for example the download
     * callback's call cancels the ten-second timeout armed in STATE_WAIT_XML_DOWNLOAD.
     */
    private void doNextState(int newState, int afterMillis) {
        stopTimer();
        nextState = newState;
        nextAfterMillis = afterMillis;
        final SplashActivity ref = this;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer is released before posting, so once the state runs the timer field is
                // null and onStop sees no pending transition.
                stopTimer();
                // The timer thread must not touch views, so the state change and handleState run
                // on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        SkyLog.i(TAG, "STATE " + ref.state + " -> " + newState);
                        ref.state = newState;
                        handleState(ref.state);
                    }
                });
            }
        }, afterMillis);
    }

    /**
     * Performs the work of one state. Each case either schedules the next state directly, shows a
     * dialog or starts a service or activity whose callback schedules it, or finishes.
     */
    private void handleState(int mode) {
        switch (mode) {
            case STATE_START:
                progressBar.setProgress(0);
                progressText.setText(getString(R.string.splash_initializing));

                // The cleanup runs while the stored count is below 5 and then writes 5, so it
                // happens once unless the preference is removed.
                Integer forceCleanXmlCount = Util.readSharedPref(this, forceCleanXmlPref, 0);
                if (forceCleanXmlCount < 5) {
                    Locale locale = Locale.getDefault();
                    File temp = new File(getCacheDir() + "/dart.tmp");
                    if (temp.exists()) {
                        temp.delete();
                    }
                    File zip = new File(getCacheDir() + "/dart.zip");
                    if (zip.exists()) {
                        zip.delete();
                    }
                    // With a default locale such as en_US, both dart.en_US.xml and dart.en.xml are
                    // removed, along with the unlocalized dart.xml.
                    File xml = new File(getCacheDir() + "/dart." + locale.toString() + ".xml");
                    if (xml.exists()) {
                        xml.delete();
                    }
                    xml = new File(getCacheDir() + "/dart." + locale.getLanguage() + ".xml");
                    if (xml.exists()) {
                        xml.delete();
                    }
                    xml = new File(getCacheDir() + "/dart.xml");
                    if (xml.exists()) {
                        xml.delete();
                    }
                    Util.writeSharedPref(this, forceCleanXmlPref, 5);
                }

                // Recorded on every start so onStart can measure the two-hour reconnect interval
                // from here.
                Util.writeSharedPref(this, lastConnectPref, SystemClock.elapsedRealtime());
                doNextState(STATE_CHECK_PERMISSIONS, 0);
                break;
            case STATE_CHECK_PERMISSIONS:
                progressBar.setProgress(9);
                progressText.setText(getString(R.string.splash_check_permissions));
                // Collects only dangerous permissions that are not yet granted; the other
                // protection levels are just logged when denied.
                final List<String> permissionsToRequest = new ArrayList<>();
                try {
                    PackageManager pm = getPackageManager();
                    // requestedPermissions and requestedPermissionsFlags are read together and
                    // indexed in parallel.
                    PackageInfo info = pm.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
                    String[] permissions = info.requestedPermissions;
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        // Only platform permissions are checked, and FOREGROUND_SERVICE is
                        // skipped.
                        if ((permission.startsWith("android.permission.")) && (!permission.equals("android.permission.FOREGROUND_SERVICE"))) {
                            boolean granted = (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                            int flags = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA).protectionLevel;
                            // Only the base level is compared, so extra flag bits are ignored and
                            // a privileged permission counts as a signature one.
                            switch (flags & PermissionInfo.PROTECTION_MASK_BASE) {
                                case PermissionInfo.PROTECTION_NORMAL:
                                    if (!granted) {
                                        SkyLog.w(TAG, "NORMAL PERMISSION %s %s", permission, (granted ? "GRANTED" : "DENIED"));
                                    }
                                    break;
                                case PermissionInfo.PROTECTION_DANGEROUS:
                                    if (!granted) {
                                        SkyLog.w(TAG, "DANGEROUS PERMISSION %s %s", permission, (granted ? "GRANTED" : "DENIED"));
                                        permissionsToRequest.add(permission);
                                    }
                                    break;
                                case PermissionInfo.PROTECTION_SIGNATURE:
                                    if (!granted) {
                                        SkyLog.w(TAG, "SIGNATURE PERMISSION %s %s", permission, (granted ? "GRANTED" : "DENIED"));
                                    }
                                    break;
                                case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
                                    if (!granted) {
                                        SkyLog.w(TAG, "SIGNATURE OR SYSTEM PERMISSION %s %s", permission, (granted ? "GRANTED" : "DENIED"));
                                    }
                                    break;
                                case PermissionInfo.PROTECTION_FLAG_PRIVILEGED:
                                    if (!granted) {
                                        SkyLog.w(TAG, "SYSTEM PERMISSION %s %s", permission, (granted ? "GRANTED" : "DENIED"));
                                    }
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading package or permission info is logged, and the
                    // check goes on with whatever was collected so far.
                    SkyLog.e(TAG, "EXCEPTION: ", e);
                }
                // Below Marshmallow the collected list is not used and the sequence moves on; from
                // Marshmallow each entry is checked again at run time before asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final List<String> askPerms = new ArrayList<String>();
                    for (String permission : permissionsToRequest) {
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            SkyLog.w(TAG, "REQUESTING %s", permission);
                            askPerms.add(permission);
                        }
                    }
                    if (askPerms.size() > 0) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.permissions_request));

                        builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onClick(DialogInterface dialog, int id) {
                                // The answer arrives in onRequestPermissionsResult, which either
                                // continues or finishes the sequence.
                                requestPermissions(askPerms.toArray(new String[0]), PERMISSIONS_REQUEST);
                            }
                        });
                        builder.show();
                        // Returning schedules no transition, so the sequence waits here until the
                        // permission result comes back.
                        return;
                    }
                }
                doNextState(STATE_CHECK_AUTODATETIME, 0);
                break;
            case STATE_CHECK_AUTODATETIME:
                progressBar.setProgress(27);
                progressText.setText(getString(R.string.splash_check_time));
                // The check only applies where DeviceUtil reports it can change the setting;
                // otherwise registration follows at once.
                if (deviceUtil.canSetAutoTime()) {
                    int autoDateTime = deviceUtil.getAutoTime();
                    // A value of 0 means automatic time is off; either answer continues to
                    // registration, and Yes first sets it to 1.
                    if (autoDateTime == 0) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.autodatetime_off));
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deviceUtil.setAutoTime(1);
                                dialog.dismiss();
                                doNextState(STATE_REGISTER, 0);
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                doNextState(STATE_REGISTER, 0);
                            }
                        });
                        builder.show();
                        return;
                    } else {
                        doNextState(STATE_REGISTER, 0);
                    }
                } else {
                    doNextState(STATE_REGISTER, 0);
                }
                break;
            case STATE_REGISTER:
                progressBar.setProgress(36);
                progressText.setText(getString(R.string.splash_check_registration));
                String mdn = deviceUtil.getMdn();
                // A non-empty MDN means the device is already registered, so registration is
                // skipped.
                if (!mdn.isEmpty()) {
                    doNextState(STATE_CONNECT, 0);
                    break;
                }
                final SplashActivity context = this;
                // With a null handler the callback may run off the UI thread; doNextState posts
                // the transition back to it.
                ResultReceiver receiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // Result 200 from doVmdn goes straight to CONNECT. Any other code, or an
                        // exception while scheduling, opens RegisterActivity, whose result
                        // onActivityResult handles.
                        if (resultCode == 200) {
                            try {
                                doNextState(STATE_CONNECT, 0);
                                return;
                            } catch (Exception e) {
                                SkyLog.e(TAG, "EXCEPTION: ", e);
                            }
                        }
                        Intent intent = new Intent(context, RegisterActivity.class);
                        startActivityForResult(intent, REGISTRATION_REQUEST);
                    }
                };
                SenderService.doVmdn(this, receiver);
                break;
            case STATE_CONNECT:
                progressBar.setProgress(54);
                progressText.setText(getString(R.string.splash_connect));
                ResultReceiver connectReceiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // Clears any pending transition before choosing the next one. Code 2 skips
                        // the config download and goes to the EULA check; any other code starts
                        // the download 50 ms later.
                        stopTimer();
                        if (resultCode == 2) {
                            doNextState(STATE_CHECK_EULA, 0);
                        } else {
                            doNextState(STATE_START_XML_DOWNLOAD, 50);
                        }
                    }
                };
                SenderService.doConnect(this, connectReceiver);
                break;
            case STATE_START_XML_DOWNLOAD:
                progressBar.setProgress(63);
                progressText.setText(getString(R.string.splash_get_config));
                // The receiver gets progress reports and a final result: codes below 200 only
                // update the bar, and codes of 200 or more move on to the EULA check.
                UpdateService.startXmlUpdate(this, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        int progress = resultData.getInt("progress");
                        String progressMessage = resultData.getString("message");
                        if ((progress >= 0) && (progress <= 100)) {
                            // Maps download progress 0..100 onto bar values 63..72; for example 50
                            // gives 9 * 50 / 100 = 4 in integer math, so the bar shows 67.
                            progressBar.setProgress((9 * progress / 100) + 63);
                            SkyLog.d(TAG, "progress=" + progress + " " + progressMessage);
                        }
                        if (resultCode < 200)
                            return;

                        // If the ten-second timeout has already moved the state past
                        // STATE_WAIT_XML_DOWNLOAD, a late completion is ignored so the EULA check
                        // does not run twice.
                        if (state > STATE_WAIT_XML_DOWNLOAD)
                            return;

                        doNextState(STATE_CHECK_EULA, 0);
                    }
                });
                // Enters the waiting state at once, which only arms the timeout while
                // UpdateService keeps downloading.
                doNextState(STATE_WAIT_XML_DOWNLOAD, 0);
                break;
            case STATE_WAIT_XML_DOWNLOAD:
                // Timeout: if the download has not reported completion within 10 seconds, the
                // sequence continues to the EULA check with whatever config is on hand.
                doNextState(STATE_CHECK_EULA, 10000);
                break;
            case STATE_CHECK_EULA:
                progressBar.setProgress(90);
                progressText.setText(getString(R.string.splash_check_eula));

                final ConfigXml configXml = ConfigXml.getInstance(this);
                // Loading here lets the EULA version reflect a config that was just downloaded.
                configXml.load();

                final int eulaVersion = configXml.getEulaVersion();

                SkyLog.d(TAG, "EULA version=%d", eulaVersion);

                // Version 0 means the config asks for no EULA.
                if (eulaVersion == 0) {
                    doNextState(STATE_WAIT_MINIMUM, 0);
                    break;
                }

                int eulaAccepted = Util.readSharedPref(this, eulaVersionPref, 0);
                SkyLog.d(TAG, "EULA accepted=%d", eulaAccepted);

                // The user must have accepted this version or a newer one; for example, accepted 3
                // with config version 4 shows the dialog, while accepted 4 passes.
                if ((eulaAccepted > 0) && (eulaAccepted >= eulaVersion)) {
                    doNextState(STATE_WAIT_MINIMUM, 0);
                    break;
                }

                android.support.v7.app.AlertDialog.Builder eulaDialog = new android.support.v7.app.AlertDialog.Builder(this);
                // The dialog cannot be cancelled. Agree records the version and reports it to
                // SpoolerService, and the back key is the only way out, by closing the splash.
                eulaDialog.setCancelable(false);
                eulaDialog.setMessage(configXml.getEulaText());
                eulaDialog.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Util.writeSharedPref(SplashActivity.this, eulaVersionPref, eulaVersion);
                        dialog.dismiss();
                        SpoolerService.sendActivity(SplashActivity.this, SpoolerService.ACTIVITY_APP_EULA, "User accepted EULA " + eulaVersion);
                        doNextState(STATE_WAIT_MINIMUM, 0);
                    }
                });
                eulaDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            dialog.dismiss();
                            finish();
                        }
                        return false;
                    }
                });
                eulaDialog.show();
                break;
            case STATE_WAIT_MINIMUM:
                // For example, reaching this state 0.75 s after the start gives a delay of (2.0 -
                // 0.75) * 1000 = 1250 ms; at 2 s or later the launch is immediate.
                double duration = Util.seconds() - startTime;
                int afterMillis = 0;
                if (duration < MIN_DURATION_SECS) {
                    afterMillis = (int)((MIN_DURATION_SECS - duration) * 1000.0);
                }
                doNextState(STATE_LAUNCH, afterMillis);
                break;
            case STATE_LAUNCH:
                progressBar.setProgress(100);
                progressText.setText(getString(R.string.splash_complete));

                Intent intent;
                ConfigXml xml = ConfigXml.getInstance(this);
                // A config with pages opens the tabbed screen; without pages the menu opens with
                // survey "*".
                if (xml.getPages().size() > 0) {
                    intent = new Intent(this, TabActivity.class);
                } else {
                    intent = new Intent(this, MenuActivity.class);
                    intent.putExtra("survey", "*");
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Set directly rather than through doNextState, so the next onStart finishes the
                // splash instead of running the sequence again.
                state = STATE_COMPLETE;
                break;
            case STATE_COMPLETE:
                finish();
                break;
            default:
                SkyLog.e(TAG, "ERROR: UNKNOWN STATE " + mode);
                break;
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and doNextState
     * creates a new one each time.
     */
    private void stopTimer() {
        if (timer == null)
            return;
        timer.cancel();
        timer.purge();
        timer = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REGISTRATION_REQUEST:
                // Leaving registration without RESULT_OK ends the start-up; success continues with
                // the connection.
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }
                doNextState(STATE_CONNECT, 0);
                break;
            case CONNECTIVITY_REQUEST:
                doNextState(STATE_CONNECT, 0);
                break;
            case UPDATE_REQUEST:
                // RESULT_OK finishes the splash; any other result retries the config download.
                if (resultCode == Activity.RESULT_OK)
                    finish();
                else
                    doNextState(STATE_START_XML_DOWNLOAD, 0);
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        deviceUtil = new DeviceUtil(this);

        progressBar  = (ProgressBar)findViewById(R.id.progressBar);
        progressText = (TextView)findViewById(R.id.progressText);
        versionText  = (TextView)findViewById(R.id.versionText);

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.app_name));
        sb.append(" ");
        sb.append(deviceUtil.getLongVersion());
        sb.append(getString(R.string.splash_footer));

        versionText.setText(sb.toString());
        // Only resets the sequence; the first state is run from onStart.
        this.state = STATE_START;
        this.startTime = Util.seconds();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // Continues only when every requested permission was granted. If any was denied, a
                // non-cancellable dialog says so and its OK button finishes the splash.
                int accepted = 0;
                for (int i = 0; i < grantResults.length; i++) {
                    boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    SkyLog.w(TAG, "REQUESTED PERMISSION %s %s", permissions[i], (granted ? "GRANTED" : "DENIED"));
                    if (granted) {
                        accepted++;
                    }
                }
                if (accepted == permissions.length) {
                    doNextState(STATE_CHECK_AUTODATETIME, 0);
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.permissions_denied));
                    builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs the automatic time check whenever the activity resumes in that state, through
        // doNextState so a pending run is replaced rather than doubled.
        if (state == STATE_CHECK_AUTODATETIME) {
            doNextState(STATE_CHECK_AUTODATETIME, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        switch (state) {
            case STATE_START:
                handleState(STATE_START);
                break;
            case STATE_LAUNCH:
                // Returning at LAUNCH more than two hours after the last STATE_START pass restarts
                // the whole sequence with a new start time; otherwise the launch runs again.
                Long lastConnect = Util.readSharedPref(this, lastConnectPref, 0L);
                if ((SystemClock.elapsedRealtime() - lastConnect) > RECONNECT_AFTER_MILLIS) {
                    state = STATE_START;
                    startTime = Util.seconds();
                } else {
                    state = STATE_LAUNCH;
                }
                handleState(state);
                break;
            case STATE_COMPLETE:
                // The target screen has already been started, so the splash only closes.
                finish();
                break;
            default:
                // A transition that onStop dropped is scheduled again.
                if (nextStopped) doNextState(nextState, nextAfterMillis);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any pending transition while the activity is not visible. onStart resumes from
        // START, LAUNCH and COMPLETE, and schedules a dropped transition again.
        nextStopped = timer != null;
        stopTimer();
    }
}
