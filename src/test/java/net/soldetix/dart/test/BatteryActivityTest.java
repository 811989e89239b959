/*
 * Drives the battery screen under Robolectric from a battery-stats dump, written to the path named
 * by DUMPSYS_BATTERYSTATS, and from a sticky battery broadcast. It then checks the shown text, the
 * history graph, the spooled upload, the offer link and the power toggles. The private
 * getBatteryHistory is reached by reflection so the parsed samples can be checked directly.
 */
package net.soldetix.dart.test;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.BrowseActivity;
import net.soldetix.dart.R;
import net.soldetix.dart.model.BatterySample;
import net.soldetix.dart.util.Graph;
import net.soldetix.dart.util.TrueTime;
import net.soldetix.dart.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BatteryActivityTest extends AppTest {
    /**
     * Offsets count back from now: -1h59m59s is -7199000 ms and -1d0h0m4s5ms is -86404005 ms. The
     * START line, the repeated 090 level and the line under the Per-PID Stats heading are expected
     * to be left out of the history.
     */
    private static final String HISTORY = "Battery History:\n"
            + "    -2h00m00s000ms START\n"
            + "    -1h59m59s000ms 090 status=discharging\n"
            + "    -1h00m00s000ms 090\n"
            + "    -1d0h0m4s5ms 080\n"
            + "\nPer-PID Stats:\n    -1s000ms 050\n";

    /**
     * Joins every file in the cache's spool folder, one per line, so tests can search what the app
     * queued to send.
     */
    private String spooled() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File file : new File(app.getCacheDir(), "spool").listFiles()) {
            sb.append(Util.readAllText(file)).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void theBatteryIsShownWithItsHistoryOfferAndPowerToggles() throws Exception {
        Util.writeAllText(new File(System.getenv("DUMPSYS_BATTERYSTATS")), HISTORY);
        TrueTime.writeTimeEvent(app, TrueTime.TYPE_SERVERTIME, System.currentTimeMillis());
        unpackConfig();
        BatteryActivity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        // Level 45 of scale 50 shows as 90%, voltage 4123 mV as 4.123V, and temperature 315 tenths
        // as 31.5C, which is 31.5 * 9 / 5 + 32 = 88.7F.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        host.settle(0);
        // Everything after the history heading is cut off, so the graph's own labels stay out of
        // the comparison.
        assertEquals("Good\nYour battery is in good shape.\nDischarging\n90%\nLi-ion\n4.123V\n88.7F / 31.5C\nBattery history",
                text(battery).replaceAll("(?s)\nBattery history.*", "\nBattery history"));
        List<PointValue> graph = ((Graph) battery.findViewById(R.id.graph_batteryHistory)).getChartData().getLines().get(0).getValues();
        assertEquals(2, graph.size());
        // The second point's x is one more than the whole seconds between the two samples:
        // (-86404005 + 7199000) / 1000 truncates to -79205, giving -79204.
        assertEquals(1 + (int) ((-86404005L + 7199000L) / 1000), (int) graph.get(1).getX());
        assertTrue(spooled().contains("\"samples\":[{\"level\":90,"));

        battery.findViewById(R.id.text_battery_offer).performClick();
        Intent offer = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("https:///Battery.aspx", offer.getDataString());

        TableLayout toggles = battery.findViewById(R.id.table_top_consumers);
        // Six rows are expected, and the first cell of the row at index 1 is the toggle whose
        // click spools WifiEnabled=false.
        assertEquals(6, toggles.getChildCount());
        ((TableRow) toggles.getChildAt(1)).getChildAt(0).performClick();
        assertTrue(spooled().contains("WifiEnabled=false"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theHistoryKeepsLevelChangesWithTheirOffsetsAndSkipsStartLines() throws Exception {
        Util.writeAllText(new File(System.getenv("DUMPSYS_BATTERYSTATS")), HISTORY);
        // The activity is only built, not set up, so the private parser runs alone; each sample is
        // rendered as level@offset from elapsedRealtime so the list can be compared exactly.
        BatteryActivity battery = Robolectric.buildActivity(BatteryActivity.class).get();
        Method history = BatteryActivity.class.getDeclaredMethod("getBatteryHistory");
        history.setAccessible(true);
        long now = android.os.SystemClock.elapsedRealtime();
        List<String> samples = new ArrayList<>();
        for (BatterySample sample : (ArrayList<BatterySample>) history.invoke(battery)) {
            samples.add(sample.level + "@" + (sample.elapsedrealtime - now));
        }
        assertEquals(List.of("90@-7199000", "80@-86404005"), samples);

        // An empty dump gives null, not an empty list.
        Util.writeAllText(new File(System.getenv("DUMPSYS_BATTERYSTATS")), "");
        assertNull(history.invoke(battery));
    }

    @Test
    public void theHistoryAxisNamesWholeHours() throws Exception {
        // The first level change lies 1h00m02s back and the second 3s back; the bottom axis is
        // expected to be named 1h0s.
        Util.writeAllText(new File(System.getenv("DUMPSYS_BATTERYSTATS")),
                "Battery History:\n    -1h00m02s000ms 090\n    -0h00m03s000ms 080\n");
        BatteryActivity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        Graph graph = battery.findViewById(R.id.graph_batteryHistory);
        assertEquals("1h0s", graph.getChartData().getAxisXBottom().getName());
    }
}
