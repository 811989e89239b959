package net.soldetix.dart;

import android.app.Application;

import java.lang.reflect.Field;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.server.SenderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Runs each test on a fresh app pointed at a fresh server stand-in with the sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Host host;
    protected Application app;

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

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
