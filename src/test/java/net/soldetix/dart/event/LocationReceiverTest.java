/*
 * Broadcasting PROVIDERS_CHANGED_ACTION makes the location receiver write exactly one record to
 * the cache spool directory, and that record names session/powerstate.
 */
package net.soldetix.dart.event;

import android.content.Intent;
import android.location.LocationManager;

import java.io.File;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.util.Util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LocationReceiverTest extends AppTest {
    @Test
    public void eachLocationChangeSpoolsOneRecord() throws Exception {
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        host.settle(0);
        File[] spool = new File(app.getCacheDir(), "spool").listFiles();
        assertEquals(1, spool.length);
        // The path appears as "session\/powerstate" because the slash is escaped inside the
        // spooled JSON.
        assertTrue(Util.readAllText(spool[0]).contains("session\\/powerstate"));
    }
}
