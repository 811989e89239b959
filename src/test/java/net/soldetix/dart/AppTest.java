/*
 * Base for the Robolectric tests. Before each test it clears static state in ConfigXml and
 * SenderService through reflection, points SenderService at fixed server URLs, and builds a new
 * Host over the sample data in a temporary folder. After each test it stops the server. Helpers
 * give tests a registered phone, the sample config in the cache, started activities, the next
 * started activity, window text, recorded service results and what the server received.
 */
package net.soldetix.dart;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

import static org.robolectric.Shadows.shadowOf;

/** Runs each test on a fresh app pointed at a fresh server stand-in with the sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The number that register stores, as ten bare digits.
     */
    protected static final String MDN = "5551234567";

    /**
     * A fresh folder for each test, removed by the rule afterwards, so runs share no files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Host host;
    protected Application app;

    /**
     * Static fields outlive a single test in the same JVM, so the cached config instance and token
     * are reset first and one test's config can't leak into the next.
     */
    @Before
    public void startHost() throws Exception {
        set(ConfigXml.class, "instance", null);
        set(SenderService.class, "token", null);
        set(SenderService.class, "baseUrl", "https://app.server.example");
        set(SenderService.class, "baseApi", "https://app.server.example/api/");
        host = new Host(Host.DATA, tmp.newFolder("run"));
        app = host.app;
    }

    @After
    public void stopHost() {
        host.server.stop();
    }

    /**
     * Writes a static field, private or not; the null target means only static fields work.
     */
    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A registered phone, as RegisterActivity leaves it. */
    protected void register() {
        // These are the values the other tests read back: mdn, and i_account 1001.
        Util.writeSharedPref(app, "mdn", MDN);
        Util.writeSharedPref(app, "i_account", 1001L);
    }

    /** The sample config as the config download unpacks it into the cache. */
    protected void unpackConfig() throws Exception {
        // Copies every file in the sample config folder into the cache, overwriting earlier
        // copies.
        for (File file : new File(Host.DATA, "config").listFiles()) {
            Files.copy(file.toPath(), new File(app.getCacheDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup carries the activity through create, start and resume, so the returned activity is
        // showing.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent nextActivity() {
        Intent intent;
        // Skips permission-request starts, which have an action but no component, and returns the
        // first other intent, or null when none is queued.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && intent.getComponent() == null
                && intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
        }
        return intent;
    }

    protected static String text(Dialog dialog) {
        // Joins Host.text's strings one per line, so tests can pick a line by index.
        return String.join("\n", Host.text(dialog.getWindow().getDecorView()));
    }

    protected static String text(Activity activity) {
        return String.join("\n", Host.text(activity.getWindow().getDecorView()));
    }

    /** Records what a service reports. */
    protected static class Results extends ResultReceiver {
        public final List<Integer> codes = new ArrayList<>();
        public final List<Bundle> data = new ArrayList<>();

        public Results() {
            // With a null handler, each result reaches onReceiveResult on the sending thread right
            // away.
            super(null);
        }

        @Override
        protected void onReceiveResult(int code, Bundle bundle) {
            codes.add(code);
            data.add(bundle);
        }

        public int last() {
            // Throws when no result has been received yet.
            return codes.get(codes.size() - 1);
        }
    }

    protected String received() throws Exception {
        File file = host.server.received();
        // An empty string when the server has written no received file.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
