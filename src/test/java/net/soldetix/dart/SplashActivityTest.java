/*
 * Robolectric tests that drive the splash screen through its startup. Each run goes through the
 * permission dialog and the permission answer, then an optional EULA dialog, and ends in the
 * activity it launches: tabs, the bundled menu or registration. startSplash fills the shared
 * controller and splash fields that each test then uses, and launched polls until a started intent
 * shows up. The tests also check what the host's server received and what sits in shared
 * preferences.
 */
package net.soldetix.dart;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import net.soldetix.dart.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {
    /**
     * Set by startSplash, so a test must call it before touching controller or splash.
     */
    private ActivityController<SplashActivity> controller;
    private SplashActivity splash;

    /** Starts the splash and answers the permission dialog and request; returns the next dialog. */
    private AlertDialog startSplash(boolean grant) throws Exception {
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        splash = controller.get();
        // Gives the splash time to show its permission dialog before Host.dialog() is read.
        host.settle(200);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        // Only the first line of the dialog text is compared, so the lines after it may change
        // freely.
        assertEquals(app.getString(R.string.permissions_request), text(dialog).split("\n")[0]);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle(100);
        host.answerPermissions(splash, grant);
        // A grant leads to further startup work, so it gets a longer wait than a denial. The
        // return is null when no dialog follows, as anAcceptedEulaIsNotAskedAgain expects.
        host.settle(grant ? 1500 : 100);
        return (AlertDialog) Host.dialog();
    }

    private Intent launched() throws Exception {
        Intent intent = nextActivity();
        // Polls at most 60 times with 50 ms settles, about 3 s in all, and returns null if nothing
        // was started.
        for (int i = 0; i < 60 && intent == null; i++) {
            host.settle(50);
            intent = nextActivity();
        }
        return intent;
    }

    @Test
    public void startUpConnectsDownloadsAsksForTheEulaAndOpensTheTabs() throws Exception {
        register();
        AlertDialog eula = startSplash(true);
        assertTrue(text(eula).startsWith("Welcome to"));
        // A touch outside at (-1, -1) must leave the EULA showing, so it cannot be dismissed that
        // way.
        eula.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -1, -1, 0));
        assertTrue(eula.isShowing());
        // the minimum time starts again, and a stop while it runs only holds the launch
        Field startTime = SplashActivity.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        // Setting startTime to now restarts the minimum display time. The stop during the
        // following 2500 ms settle then holds the launch, and the next activity appears only after
        // resume.
        startTime.set(splash, Util.seconds());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        controller.pause().stop();
        host.settle(2500);
        assertNull(nextActivity());
        controller.restart().start().resume();
        assertEquals(TabActivity.class.getName(), launched().getComponent().getClassName());
        // Agreeing stores the config's EULA version, 2, under EulaVersion.
        assertEquals(2, Util.readSharedPref(app, "net.soldetix.dart.EulaVersion", 0));
        host.settle(300);
        // A record of type 506 goes out only after Agree, since backOnAnOlderEulaEndsTheApp sees
        // none after Back.
        assertTrue(received().contains("\"type\":506"));
        assertTrue(received().contains("session/deviceinfo"));
    }

    @Test
    public void anAcceptedEulaIsNotAskedAgain() throws Exception {
        register();
        // A stored version equal to the config's 2 skips the dialog, so startSplash returns null.
        Util.writeSharedPref(app, "net.soldetix.dart.EulaVersion", 2);
        assertNull(startSplash(true));
        assertEquals(TabActivity.class.getName(), launched().getComponent().getClassName());
    }

    @Test
    public void backOnAnOlderEulaEndsTheApp() throws Exception {
        register();
        // A stored version of 1 is older than 2, so the EULA is asked again.
        Util.writeSharedPref(app, "net.soldetix.dart.EulaVersion", 1);
        AlertDialog eula = startSplash(true);
        eula.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
        assertFalse(received().contains("\"type\":506"));
    }

    @Test
    public void aDeniedPermissionEndsTheApp() throws Exception {
        // Before the splash starts, the phone-state permission is registered again with
        // PROTECTION_FLAG_INSTANT added; register() is not called in this test.
        PermissionInfo phone = app.getPackageManager().getPermissionInfo("android.permission.READ_PHONE_STATE", 0);
        phone.protectionLevel |= PermissionInfo.PROTECTION_FLAG_INSTANT;
        shadowOf(app.getPackageManager()).addPermissionInfo(phone);
        AlertDialog denied = startSplash(false);
        assertEquals(app.getString(R.string.permissions_denied), text(denied).split("\n")[0]);
        denied.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle(100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAServerTheBundledMenuOpens() throws Exception {
        register();
        // With the server stopped, the splash falls back to MenuActivity with the survey extra
        // "*".
        host.server.stop();
        startSplash(true);
        Intent menu = launched();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("*", menu.getStringExtra("survey"));
    }

    @Test
    public void anUnregisteredPhoneIsSentToRegistration() throws Exception {
        // Without register(), the phone counts as unregistered and RegisterActivity is launched.
        startSplash(true);
        assertEquals(RegisterActivity.class.getName(), launched().getComponent().getClassName());
    }
}
