/*
 * Stand-in for the parts of an Android device that Robolectric leaves out: it installs the
 * loopback transport, starts the server stand-in and points the app at it (pref "url"), grants
 * the manifest's install-time permissions, runs each service that the app starts, answers
 * permission requests, and lets the app's timers and main looper run. Used by the start command
 * (Start) and by the tests.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.soldetix.dart.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static final File DATA = new File("stubs/data");

    public final Application app = RuntimeEnvironment.getApplication();
    public final DartServer server;

    public Host(File data, File run) throws Exception {
        LoopbackHttps.install();
        server = new DartServer(data, run, 0);
        Util.writeSharedPref(app, "url", "https://localhost:" + server.port());
        PackageManager pm = app.getPackageManager();
        for (String permission : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission;
            info.protectionLevel = protectionLevel(permission);
            shadowOf(pm).addPermissionInfo(info);
            if (info.protectionLevel != PermissionInfo.PROTECTION_DANGEROUS) {
                shadowOf(app).grantPermissions(permission);
            }
        }
    }

    /** The platform's protection level of the permissions that the manifest asks for. */
    private static int protectionLevel(String permission) {
        switch (permission) {
            case "android.permission.READ_PHONE_STATE":
                return PermissionInfo.PROTECTION_DANGEROUS;
            case "android.permission.WRITE_SETTINGS":
                return PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_PREINSTALLED
                        | PermissionInfo.PROTECTION_FLAG_APPOP | PermissionInfo.PROTECTION_FLAG_PRE23;
            case "android.permission.DUMP":
                return PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_PRIVILEGED
                        | PermissionInfo.PROTECTION_FLAG_DEVELOPMENT;
            default:
                return PermissionInfo.PROTECTION_NORMAL;
        }
    }

    /** Runs every service start that the app has made, each on a fresh service object. */
    public boolean runServices() throws Exception {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ServiceController<?> controller = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
            ran = true;
        }
        return ran;
    }

    /** Lets services, timers and the main looper run for the given time. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Answers the activity's last permission request, granting or denying all of it. */
    public void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The showing dialog, if any. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible text of a view tree, one line per text view. */
    public static List<String> text(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}
