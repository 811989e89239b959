/*
 * Turns configured action strings into navigation. Macros such as {DEVID} or {TOKEN} are first
 * replaced with device and session values, and then the action's scheme prefix picks a target.
 * Most schemes build an Intent that falls through to the single startActivity call at the end; the
 * http(s), tel, secret-code, reset, finish and unknown actions do their own work and return early.
 * Each tap is reported to SpoolerService with its title before dispatch. The optional next action
 * is forwarded only to the browser and test screens, as an intent extra.
 */
package net.soldetix.dart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import net.soldetix.dart.content.FileProvider;
import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.event.CallStateMonitor;
import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.server.SpoolerService;
import net.soldetix.dart.test.BatteryActivity;
import net.soldetix.dart.test.CallActivity;
import net.soldetix.dart.test.DataActivity;
import net.soldetix.dart.test.SecurityActivity;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

public class ActionHandler
{
    private static final String TAG = "ActionHandler";
    
    /**
     * Each placeholder is replaced by its DeviceUtil or SenderService value, and a null value
     * becomes an empty string so the placeholder simply disappears. Replacements run in sequence
     * on the updated string, so a substituted value that itself contains a later placeholder such
     * as "{OEM}" is expanded too. Example: "x?d={DEVID}&m={MDN}" with device id "123" and a null
     * MDN gives "x?d=123&m=".
     */
    public static String expandMacros(Context context, String s)
    {
        DeviceUtil deviceUtil = new DeviceUtil(context);
        String val = deviceUtil.getDeviceId();
        if (val == null) { val=""; }
        s = s.replace("{DEVID}", val);
        val = deviceUtil.getDisplayMdn();
        if (val == null) { val=""; }
        s = s.replace("{MDN}", val);
        val = SenderService.getToken();
        if (val == null) { val=""; }
        s = s.replace("{TOKEN}", val);
        val = deviceUtil.getModel();
        if (val == null) { val=""; }
        s = s.replace("{MODELNO}", val);
        val = deviceUtil.getModelName();
        if (val == null) { val=""; }
        s = s.replace("{MODEL}", val);
        val = deviceUtil.getManufacturer();
        if (val == null) { val=""; }
        s = s.replace("{OEM}", val);
        return s;
    }
    
    /**
     * Same as the four-argument form with next set to null, so the browser and test screens
     * receive no EXTRA_NEXT.
     */
    public static void handleAction(AppCompatActivity sourceActivity, String title, String action)
    {
        handleAction(sourceActivity, title, action, null);
    }
    
    /**
     * title must be non-null because it is reported to SpoolerService with newlines turned into "
     * - ", so "Pay\nBill" is logged as "Pay - Bill". Prefixes are matched case-sensitively in the
     * order below, and the first match wins.
     */
    public static void handleAction(final AppCompatActivity sourceActivity, String title, String action, final String next)
    {
        // Expansion happens before prefix matching, so the log line and every target see the
        // substituted text.
        action = expandMacros(sourceActivity, action);
        SkyLog.d(TAG, "handleAction() processing action x="+action);
        SpoolerService.sendActivity(sourceActivity, SpoolerService.ACTIVITY_APP_MENUTAP, title.replace("\n", " - "));
        Intent intent;
        if (action.startsWith("page://"))
        {
            intent = new Intent(sourceActivity, PageActivity.class);
            intent.putExtra(PageActivity.EXTRA_ID, action.substring(7));
        }
        else if (action.startsWith("menu://"))
        {
            intent = new Intent(sourceActivity, MenuActivity.class);
            intent.putExtra(MenuActivity.EXTRA_ID, action.substring(7));
        }
        else if (action.startsWith("wizard://"))
        {
            intent = new Intent(sourceActivity, WizardActivity.class);
            intent.putExtra(WizardActivity.EXTRA_ID, action.substring(9));
        }
        else if (action.startsWith("file://"))
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FileProvider.CONTENT_URI + action.substring(7)));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else if (action.startsWith("pdf://"))
        {
            intent = new Intent(sourceActivity, PdfActivity.class);
            Uri data = Uri.parse(action);
            intent.setData(data);
        }
        else if (action.startsWith("http://") || action.startsWith("https://"))
        {
            DeviceUtil deviceUtil = new DeviceUtil(sourceActivity);

            intent = new Intent(sourceActivity, BrowseActivity.class);
            intent.setData(Uri.parse(action));
            // The display MDN goes along as an extra and next is added only when present.
            // CLEAR_TOP brings an existing BrowseActivity in this task to the top and closes the
            // screens above it.
            intent.putExtra(BrowseActivity.EXTRA_MDN, deviceUtil.getDisplayMdn());
            if (next != null)
            {
                intent.putExtra(BrowseActivity.EXTRA_NEXT, next);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sourceActivity.startActivity(intent);
            return;
        }
        else if (action.startsWith("tel://"))
        {
            intent = new Intent("net.soldetix.dart.event.callstatemonitor.action.INIT");
            intent.putExtra(CallStateMonitor.EXTRA_NUMBER, action);
            // Set a flag to allow dialing while under care
            DartApplication app = (DartApplication)sourceActivity.getApplicationContext();
            app.setCareInterceptBypass(true);
            sourceActivity.sendBroadcast(intent);
            return;
        }
        else if (action.startsWith("map://"))
        {
        	String query = action.substring(6);
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + query));
        	intent.setPackage("com.google.android.apps.maps");
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else if (action.startsWith("browser://"))
        {
            String query = action.substring(10);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else if (action.startsWith("android_secret_code://"))
        {
            // The complete action URI is broadcast on the system secret-code action instead of
            // being started as an activity.
            intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse(action));
            sourceActivity.sendBroadcast(intent);
            return;
        }
        else if (action.equals("test://data"))
        {
            intent = new Intent(sourceActivity, DataActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (next != null)
            {
                intent.putExtra(DataActivity.EXTRA_NEXT, next);
            }
        }
        else if (action.equals("test://call"))
        {
            intent = new Intent(sourceActivity, CallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (next != null)
            {
                intent.putExtra(CallActivity.EXTRA_NEXT, next);
            }
        }
        else if (action.equals("test://batt"))
        {
            intent = new Intent(sourceActivity, BatteryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (next != null)
            {
                intent.putExtra(BatteryActivity.EXTRA_NEXT, next);
            }
        }
        else if (action.equals("test://security"))
        {
            intent = new Intent(sourceActivity, SecurityActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (next != null)
            {
                intent.putExtra(SecurityActivity.EXTRA_NEXT, next);
            }
        }
        else if (action.equals("reset://"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(sourceActivity);
            // Reset asks for confirmation first. The dialog cannot be cancelled by back or outside
            // taps, so only Yes or No closes it.
            builder.setCancelable(false);
            builder.setMessage(sourceActivity.getString(R.string.app_reset_conf));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    // Yes removes the account and registration preferences and deletes the stored
                    // config. It then restarts at SplashActivity with CLEAR_TOP, so that screen
                    // starts with none of these values stored.
                    Util.removeSharedPref(sourceActivity, SenderService.iAccountPref);
                    Util.removeSharedPref(sourceActivity, "mdn");

                    Util.removeSharedPref(sourceActivity, "Register.mdn");
                    Util.removeSharedPref(sourceActivity, "Register.vmdn");
                    Util.removeSharedPref(sourceActivity, "Register.i_account");
                    Util.removeSharedPref(sourceActivity, "Register.code");
                    Util.removeSharedPref(sourceActivity, "Register.attempts");
                    ConfigXml.getInstance(sourceActivity).delete();

                    Intent intent = new Intent(sourceActivity, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sourceActivity.startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }
        else if (action.equals("about://"))
        {
            intent = (new Intent(sourceActivity, AboutActivity.class)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else if (action.equals("finish://"))
        {
            // Closes this activity and the activities below it in the task that share its
            // affinity.
            sourceActivity.finishAffinity();
            return;
        }
        else
        {
            // Unrecognised actions are only logged, and nothing is started.
            SkyLog.e(TAG, "ERROR: Undefined action x="+action);
            return;
        }
    
        // Reached only by branches that built an Intent without returning.
        sourceActivity.startActivity(intent);
    }
}
