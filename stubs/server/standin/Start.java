/*
 * The start command (see README): launches the app under Robolectric from its launcher activity
 * against the server stand-in with its sample data, does the host's part through Host, and prints
 * the visible text of each screen and dialog it reaches. It stops where the app waits for a person,
 * unless a phone number is given (-Dmdn=...): then it registers that number as a new user would,
 * reading the code from the stand-in's outbox, agrees to the EULA and prints the first main screen.
 * Run as a JUnit class so that Robolectric hosts it; it is no test and the default run skips it.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.soldetix.dart.R;
import net.soldetix.dart.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private String shown = "";
    private boolean sent = false;

    @Test
    public void start() throws Exception {
        String mdn = System.getProperty("mdn", "");
        File run = new File("target/start-run");
        new File(run, "outbox.txt").delete();
        new File(run, "received.txt").delete();
        Host host = new Host(Host.DATA, run);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity screen = splash;
        try {
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
                host.settle(200);
                Dialog dialog = Host.dialog();
                show(screen, dialog);
                if (dialog instanceof AlertDialog) {
                    String text = String.join("\n", Host.text(dialog.getWindow().getDecorView()));
                    if (text.contains(host.app.getString(R.string.permissions_request))) {
                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                        host.settle(100);
                        host.answerPermissions(splash, true);
                        continue;
                    }
                    if (mdn.isEmpty() || ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) == null) {
                        return;
                    }
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    continue;
                }
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    if (next.getAction().endsWith("REQUEST_PERMISSIONS")) {
                        continue;
                    }
                    System.out.println("-> outside the app: " + next + "\n");
                    continue;
                }
                if (next != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    continue;
                }
                if (screen.isFinishing() && screen != splash) {
                    shadowOf(splash).receiveResult(new Intent(host.app, screen.getClass()), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    screen = splash;
                    continue;
                }
                if (screen.getClass().getSimpleName().equals("RegisterActivity")) {
                    if (mdn.isEmpty()) {
                        return;
                    }
                    register(host, screen, mdn);
                    continue;
                }
                if (screen instanceof TabActivity) {
                    // Robolectric keeps the tabs' activities apart: show the current tab's.
                    Intent tab = shadowOf(shadowOf(((TabActivity) screen).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
                    System.out.println("(current tab)");
                    screen = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
                    continue;
                }
                if (screen != splash) {
                    return;
                }
            }
        } finally {
            host.server.stop();
        }
    }

    private void register(Host host, Activity register, String mdn) throws Exception {
        EditText phone = register.findViewById(R.id.editPhone);
        if (!register.findViewById(R.id.editCode).isEnabled()) {
            if (!sent) {
                phone.setText(mdn);
                register.findViewById(R.id.buttonSend).performClick();
                sent = true;
            }
            return;
        }
        List<String> outbox = Files.readAllLines(host.server.outbox().toPath());
        String line = outbox.get(outbox.size() - 1);
        ((EditText) register.findViewById(R.id.editCode)).setText(line.substring(line.lastIndexOf(' ') + 1));
    }

    private void show(Activity screen, Dialog dialog) {
        String text = "== " + screen.getLocalClassName() + "\n" + String.join("\n", Host.text(screen.getWindow().getDecorView()));
        if (dialog != null) {
            text += "\n-- dialog\n" + String.join("\n", Host.text(dialog.getWindow().getDecorView()));
        }
        if (!text.equals(shown)) {
            System.out.println(text + "\n");
            shown = text;
        }
    }
}
