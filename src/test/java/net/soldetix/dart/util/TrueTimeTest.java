/*
 * Checks the time event file that TrueTime keeps in the cache. The file holds comma-separated CRLF
 * lines, written one per event and indexed, then recalculated from a server time and trimmed back
 * to the last trusted bootup.
 */
package net.soldetix.dart.util;

import java.io.File;

import net.soldetix.dart.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrueTimeTest extends AppTest {
    private File file() {
        return new File(app.getCacheDir(), TrueTime.TIMEEVENT_FILE);
    }

    private String[] lines() throws Exception {
        return Util.readAllText(file()).split("\r\n");
    }

    @Test
    public void eventsAreWrittenIndexedAndGiveTheTrueTime() throws Exception {
        TrueTime.writeTimeEvent(app, TrueTime.TYPE_BOOTUP, 0);
        assertTrue(lines()[0].startsWith("0,0,0,0,"));
        // Once a server time is written, the earlier bootup line's two flags also turn from 0 to
        // 1.
        TrueTime.writeTimeEvent(app, TrueTime.TYPE_SERVERTIME, 5000000L);
        String[] lines = lines();
        assertTrue(lines[1].startsWith("1,2,1,1,"));
        assertTrue(lines[0].startsWith("0,0,1,1,"));
        assertEquals(2, TrueTime.getTimeEventIndex(app, TrueTime.INDEXTYPE_LAST));
        assertEquals(1, TrueTime.getTimeEventIndex(app, TrueTime.INDEXTYPE_FIRSTTRUETIME));
        assertEquals(0, TrueTime.getTimeEventIndex(app, TrueTime.INDEXTYPE_LASTBOOTTIME));
        long elapsed = Long.parseLong(lines[1].split(",")[7]);
        // Field 7 is the event's elapsed time; 250 ms later the true time is the server's 5000000
        // plus 250.
        assertEquals(5000000L + 250, TrueTime.getTrueTime(app, 1, elapsed + 250));
    }

    @Test
    public void recalculationFillsUntrustedEventsFromAServerTime() throws Exception {
        // The server line gives true time 1000000 at elapsed 5000. The line at elapsed 3000
        // becomes 1000000 - 2000 = 998000, and its field 6 is 998000 - 2500 = 995500.
        Util.writeToFile(app, TrueTime.TIMEEVENT_FILE, "0,3,0,0,900,0,0,9000\r\n0,0,0,0,2000,0,0,1000\r\n1,1,0,0,2500,0,0,3000\r\n2,2,1,1,3000,1000000,997000,5000\r\n");
        TrueTime.recalculateTimeEvent(app);
        String[] lines = lines();
        assertEquals("0,3,1,1,900,994900,994000,9000", lines[0]);
        assertEquals("0,0,1,1,2000,996000,994000,1000", lines[1]);
        assertEquals("1,1,1,1,2500,998000,995500,3000", lines[2]);
        // Elapsed 3007 on event 2 is 1993 ms before its 5000, giving 998007; an unknown index
        // gives 0.
        assertEquals(998000L + 7, TrueTime.getTrueTime(app, 2, 3007));
        assertEquals(0, TrueTime.getTrueTime(app, 9, 3007));
    }

    @Test
    public void evalTimeFileKeepsTheEventsFromTheLastTrueBootup() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            sb.append(i).append(i == 150 ? ",0,1,1," : ",99,0,0,").append("1000,2000,1000,").append(i).append("\r\n");
        }
        Util.writeToFile(app, TrueTime.TIMEEVENT_FILE, sb.toString());
        assertEquals(1, TrueTime.evalTimeFile(app, TrueTime.TIMEEVENT_FILE));
        String[] lines = lines();
        assertEquals(50, lines.length);
        assertEquals("0,0,1,1,1000,2000,1000,150", lines[0]);
        assertEquals("49,99,0,0,1000,2000,1000,199", lines[49]);
    }
}
