/*
 * Tests DeviceUtil. Device filters are strings of fields split by ";;", with an empty field
 * matching anything. The MDN display format depends on how many digits the number has, and free
 * storage comes from ShadowStatFs stats registered for each directory.
 */
package net.soldetix.dart.platform;

import android.os.Build;
import android.os.Environment;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeviceUtilTest extends AppTest {
    @Test
    public void filtersMatchEachFieldWholeAndTheMinimumVersion() {
        register();
        DeviceUtil device = new DeviceUtil(app);
        // A null filter matches any device.
        assertTrue(device.matchesFilter(null));
        // The first field must equal "Android" exactly and the second the manufacturer, while the
        // third is a pattern; "Andr" fails because each field must match whole.
        assertTrue(device.matchesFilter("Android;;" + Build.MANUFACTURER + ";;555.*"));
        assertFalse(device.matchesFilter("Andr"));
        assertFalse(device.matchesFilter(";;;;999.*"));
        // The fourth field is a minimum app version, compared part by part as numbers against
        // 1.1.10(83). So 1.1.9 counts as lower even though it sorts after 1.1.10 as text, and when
        // the versions are equal the build in parentheses decides: 83 passes and 84 fails.
        assertTrue(device.matchesFilter(";;;;;;1.1.9(90)"));
        assertTrue(device.matchesFilter(";;;;;;1.1.10(83)"));
        assertFalse(device.matchesFilter(";;;;;;1.1.10(84)"));
        assertFalse(device.matchesFilter(";;;;;;1.2.0(1)"));
        assertFalse(device.matchesFilter(";;;;;;2"));
    }

    @Test
    public void theMdnIsShownByItsLengthAndTheVersionInFull() {
        // Ten digits are formatted as (555) 123-4567, eleven digits get a "+1" prefix, and any
        // other length, such as five digits, is shown unchanged.
        String[][] cases = {{"5551234567", "(555) 123-4567"}, {"15551234567", "+1(555) 123-4567"}, {"12345", "12345"}};
        for (String[] c : cases) {
            Util.writeSharedPref(app, "mdn", c[0]);
            assertEquals(c[1], new DeviceUtil(app).getDisplayMdn());
        }
        DeviceUtil device = new DeviceUtil(app);
        // An earlier read must not keep the old number: setMdn changes what the same instance
        // shows next.
        device.getDisplayMdn();
        device.setMdn("5559876543");
        assertEquals("(555) 987-6543", device.getDisplayMdn());
        assertEquals("1.1.10(83)", new DeviceUtil(app).getLongVersion());
    }

    @Test
    public void freeStorageCountsTheAvailableBlocks() {
        // Arguments are total, free and available blocks; free storage follows the available count
        // (40 and 60), not the free count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200, 80, 60);
        DeviceUtil device = new DeviceUtil(app);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, device.getExternalStorageFree());
        assertEquals(60L * ShadowStatFs.BLOCK_SIZE, device.getFixedStorageFree());
    }
}
