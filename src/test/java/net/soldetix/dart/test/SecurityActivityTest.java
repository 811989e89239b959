/*
 * Installs fake packages through Robolectric's package manager and lists one of them as suspect in
 * the cache's applist.txt. It checks that suspect apps are shown ahead of apps holding a sensitive
 * permission, and that only the suspect app is flagged in the spool. It also checks that
 * uninstalling that app from the table is reported once the screen comes back.
 */
package net.soldetix.dart.test;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.R;
import net.soldetix.dart.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecurityActivityTest extends AppTest {
    /**
     * An app that asks for no permissions gets null requestedPermissions rather than an empty
     * array, as the platform reports it.
     */
    private void install(String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Concatenates every spooled file with no separator; only substring checks are made on the
     * result.
     */
    private String spooled() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File file : new File(app.getCacheDir(), "spool").listFiles()) {
            sb.append(Util.readAllText(file));
        }
        return sb.toString();
    }

    @Test
    public void suspectAppsComeFirstThenSensitivePermissionsAndARemovalIsReported() throws Exception {
        unpackConfig();
        // The blank line, and the listed package that is never installed, are expected to add no
        // row.
        Util.writeAllText(new File(app.getCacheDir(), "applist.txt"), "com.example.flashlight.spy\n\ncom.example.cleaner.ads\n");
        install("com.example.flashlight.spy");
        install("com.example.contacts", "android.permission.READ_CONTACTS");
        install("com.example.quiet", "android.permission.INTERNET");
        ActivityController<SecurityActivity> controller = Robolectric.buildActivity(SecurityActivity.class).setup();
        TableLayout table = controller.get().findViewById(R.id.table_security);
        String shown = String.join("\n", Host.text(table));
        // The regex must match the whole text: the suspect heading comes first, and the text ends
        // with the contacts app under the Read Contacts heading.
        assertTrue(shown, shown.matches("(?s)Suspect Applications\n.*com.example.flashlight.spy\nRead Contacts\n.*com.example.contacts"));
        assertTrue(spooled().contains("Flagged suspect app: com.example.flashlight.spy"));
        assertFalse(spooled().contains("Flagged suspect app: com.example.contacts"));

        ((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
        // Clicking the first cell of row 1 is expected to start an uninstall of the suspect
        // package.
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.flashlight.spy", delete.getDataString());
        shadowOf(app.getPackageManager()).deletePackage("com.example.flashlight.spy");
        // The package is removed outside the activity, and the deletion is expected to be spooled
        // once the activity has gone through stop and restart.
        controller.pause().stop().restart().start().resume();
        assertTrue(spooled().contains("Package Deleted: com.example.flashlight.spy"));
    }
}
