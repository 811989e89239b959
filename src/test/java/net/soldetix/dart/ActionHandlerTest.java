/*
 * Checks ActionHandler from an AboutActivity. Each action goes through handleAction, the host runs
 * what the action posted, and the next activity start (skipping permission requests) is the one
 * the action opened. Other tests check macro expansion against registration values, and check that
 * reset clears registration and config, then returns to the splash screen.
 */
package net.soldetix.dart;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import java.io.File;

import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.test.BatteryActivity;
import net.soldetix.dart.test.CallActivity;
import net.soldetix.dart.test.DataActivity;
import net.soldetix.dart.test.SecurityActivity;
import net.soldetix.dart.util.Util;

import org.junit.Test;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActionHandlerTest extends AppTest {
    private AboutActivity source;

    private Intent handle(String action) throws Exception {
        if (source == null) {
            source = start(AboutActivity.class, null);
        }
        // Takes one pending start off the queue first, so the intent returned afterwards comes
        // from this action.
        nextActivity();
        ActionHandler.handleAction(source, "Title", action, "about://");
        // Lets the host run the action's queued work before the started activity is read.
        host.settle(0);
        return nextActivity();
    }

    private String target(String action) throws Exception {
        return handle(action).getComponent().getClassName();
    }

    @Test
    public void macrosAreExpanded() throws Exception {
        register();
        set(SenderService.class, "token", "T1");
        // The fixed token makes {TOKEN} predictable; {MDN} expects the registered number as "(555)
        // 123-4567", and both {MODELNO} and {MODEL} expect Build.MODEL.
        String expanded = ActionHandler.expandMacros(app, "{DEVID}|{MDN}|{TOKEN}|{MODELNO}|{MODEL}|{OEM}");
        String id = Util.readSharedPref(app, "DeviceUtil.deviceId", "");
        assertEquals(id + "|(555) 123-4567|T1|" + Build.MODEL + "|" + Build.MODEL + "|" + Build.MANUFACTURER, expanded);
    }

    @Test
    public void eachSchemeOpensItsTarget() throws Exception {
        assertEquals("1", handle("page://1").getStringExtra(PageActivity.EXTRA_ID));
        assertEquals("account", handle("menu://account").getStringExtra(MenuActivity.EXTRA_ID));
        assertEquals("*", handle("wizard://*").getStringExtra(WizardActivity.EXTRA_ID));
        assertEquals("pdf://guide.pdf", handle("pdf://guide.pdf").getDataString());
        assertEquals("about://", handle("https:///Plan.aspx").getStringExtra(BrowseActivity.EXTRA_NEXT));
        assertEquals("content://com.genmobile.dart.cp.files/user_guide.pdf", handle("file://user_guide.pdf").getDataString());
        Intent map = handle("map://store");
        assertEquals("geo:0,0?q=store", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertEquals("https://localhost/help", handle("browser://https://localhost/help").getDataString());
        assertEquals(DataActivity.class.getName(), target("test://data"));
        assertEquals(CallActivity.class.getName(), target("test://call"));
        // The battery test is checked by the next action it carries rather than by its class.
        assertEquals("about://", handle("test://batt").getStringExtra(BatteryActivity.EXTRA_NEXT));
        assertEquals(SecurityActivity.class.getName(), target("test://security"));
        assertEquals(AboutActivity.class.getName(), target("about://"));
        Intent dial = handle("tel://8005550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8005550100", dial.getDataString());
        // Dialing also sets the app's care-intercept bypass flag.
        assertTrue(((DartApplication) app).getCareInterceptBypass());
        // Secret-code actions start no activity; the URI goes out as a broadcast, found as the
        // second one recorded.
        assertNull(handle("android_secret_code://4636"));
        assertEquals("android_secret_code://4636", shadowOf(app).getBroadcastIntents().get(1).getDataString());
        assertNull(handle("finish://"));
        assertTrue(source.isFinishing());
        // The spool folder in the cache must hold an event written by the earlier actions with
        // type 501.
        File[] spool = new File(app.getCacheDir(), "spool").listFiles();
        assertTrue(Util.readAllText(spool[0]).contains("\"type\":501"));
    }

    @Test
    public void resetClearsTheRegistrationAndConfigAndRestarts() throws Exception {
        register();
        unpackConfig();
        assertNull(handle("reset://"));
        AlertDialog dialog = (AlertDialog) Host.dialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(50);
        // After confirming, SplashActivity starts, mdn and i_account are gone, and the unpacked
        // dart.xml is deleted.
        assertEquals(SplashActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("", Util.readSharedPref(app, "mdn", ""));
        assertEquals(0L, Util.readSharedPref(app, "i_account", 0L));
        assertFalse(new File(app.getCacheDir(), "dart.xml").exists());
    }
}
