package net.soldetix.dart.test;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.lang.reflect.Method;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.R;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.util.Graph;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The data test and the call test. */
public class SignalTestsTest extends AppTest {
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Tells the phone's listeners of a good GSM signal. */
    private void goodSignal() {
        // Only getLevel and isGsm are overridden; SIGNAL_STRENGTH_GOOD is 3, which is the y value
        // the signal graph is expected to plot.
        SignalStrength good = new SignalStrength() {
            @Override
            public int getLevel() {
                return SIGNAL_STRENGTH_GOOD;
            }

            @Override
            public boolean isGsm() {
                return true;
            }
        };
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(good);
    }

    @Test
    public void theDataTestMeasuresThroughputAgainstTheServer() throws Exception {
        set(SenderService.class, "baseUrl", "https://localhost:" + host.server.port());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        // Creating the activity shows the throughput dialog at once; the test itself waits for the
        // positive button.
        assertTrue(AppTest.text(Host.dialog()).startsWith(app.getString(R.string.throughput_dialog)));
        goodSignal();
        host.settle(0);
        assertEquals(app.getString(R.string.signal_strength_good), text(data, R.id.text_signal_status));
        assertEquals(3f, ((Graph) data.findViewById(R.id.graph_signal)).getChartData().getLines().get(0).getValues().get(0).getY(), 0f);
        // Host.runServices calls each started service's onHandleIntent on the test thread, so the
        // throughput run is stopped from a separate thread after 1.5 s. That thread is started
        // before the click because the settle after the click runs the service here.
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            TestService.stopActionThroughput();
        }).start();
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(0);
        assertEquals(app.getString(R.string.airplane_off), text(data, R.id.text_airplane));
        assertEquals(app.getString(R.string.mobile_on), text(data, R.id.text_mobiledata));
        // After another 100 ms both rates must be shown, each in Kb/s or Mb/s, e.g. Down: 3.2 Mb/s
        // Up: 750.0 Kb/s.
        host.settle(100);
        assertTrue(text(data, R.id.text_throughput), text(data, R.id.text_throughput).matches("Down: [0-9.]+ [KM]b/s  Up: [0-9.]+ [KM]b/s"));
        Graph graph = data.findViewById(R.id.graph_throughput);
        // Both throughput lines must have gained points, the first more than two.
        assertTrue(graph.getChartData().getLines().get(0).getValues().size() > 2);
        assertTrue(graph.getChartData().getLines().get(1).getValues().size() > 1);
    }

    @Test
    public void bandwidthIsShownInKbUpToOneMbAndInMbAbove() throws Exception {
        DataActivity data = Robolectric.buildActivity(DataActivity.class).get();
        // The input is in Mb/s: 0.75 gives 750.0 Kb/s, exactly 1.0 still gives 1000.0 Kb/s, only
        // values above one switch to Mb/s, and NaN gives 0.0 Kb/s.
        Method format = DataActivity.class.getDeclaredMethod("formatBandwidth", float.class);
        format.setAccessible(true);
        assertEquals("750.0 Kb/s", format.invoke(data, 0.75f));
        assertEquals("1000.0 Kb/s", format.invoke(data, 1.0f));
        assertEquals("2.5 Mb/s", format.invoke(data, 2.5f));
        assertEquals("0.0 Kb/s", format.invoke(data, Float.NaN));
    }

    @Test
    public void theCallTestShowsAirplaneModePrlAndALiveSignalGraph() throws Exception {
        // Airplane mode is on while the activity is created and off before it starts; the screen
        // is then expected to show the airplane_fixed message.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class).create();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        CallActivity call = controller.start().resume().get();
        assertEquals(app.getString(R.string.airplane_fixed), text(call, R.id.text_airplane));
        assertEquals(app.getString(R.string.prl_unavail), text(call, R.id.text_prl));
        assertEquals(app.getString(R.string.signal_strength_no_signal), text(call, R.id.text_signal_status));
        // Before any signal arrives the status reads no signal and the graph already holds one
        // point; the signal change then adds one without any settle.
        assertEquals(1, ((Graph) call.findViewById(R.id.graph_signal)).getChartData().getLines().get(0).getValues().size());
        goodSignal();
        assertEquals(app.getString(R.string.signal_strength_good), text(call, R.id.text_signal_status));
        assertEquals(2, ((Graph) call.findViewById(R.id.graph_signal)).getChartData().getLines().get(0).getValues().size());
    }
}
