/*
 * Tests how ConfigXml loads configuration documents from the cache directory into its shared
 * instance. The write helper puts a file in place and reloads that same instance, so later asserts
 * see the latest load. The tests cover the full bundled sample, the order in which locale,
 * language, plain and bundled files are chosen, and how bad root attributes stop a load.
 */
package net.soldetix.dart.data;

import java.io.File;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.util.Util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ConfigXmlTest extends AppTest {
    /**
     * Reloads the instance that getInstance returns, so every call in a test changes the same
     * object.
     */
    private ConfigXml write(String name, String dart) throws Exception {
        Util.writeAllText(new File(app.getCacheDir(), name), dart);
        ConfigXml config = ConfigXml.getInstance(app);
        config.load();
        return config;
    }

    private static String menu(String title) {
        // A minimal valid document: version 1, maxsize 5, maxcount 6 and one menu "*" whose title
        // tells which file was loaded.
        return "<dart version=\"1\" maxsize=\"5\" maxcount=\"6\"><menu id=\"*\" title=\"" + title + "\"/></dart>";
    }

    @Test
    public void theSampleConfigIsReadWhole() throws Exception {
        unpackConfig();
        ConfigXml config = ConfigXml.getInstance(app);
        assertEquals(2, config.getEulaVersion());
        assertEquals("Welcome to DART.\nBy tapping Agree you accept the terms of use.", config.getEulaText());
        assertEquals("Payment overdue", config.getOverdueTitle());
        assertEquals("Your battery is in good shape.", config.getHealth(2).description);
        assertEquals("Your battery runs hot.\nA new one is on offer.", config.getHealth(3).description);
        assertEquals(5, config.getPages().get(0).shortcuts.size());
        assertEquals("menu://account", config.getPages().get(1).x);
        assertEquals("Plan: {Plan}", config.getMenu("account").items.get(0).description.get(1));
        assertEquals("Battery first, then data", config.getWizard("*").options.get(0).description);
        assertEquals(20, config.getMaxSize());
        // Loading also copies maxcount into the spool_max_count shared preference, here 200.
        assertEquals(200, Util.readSharedPref(app, "spool_max_count", 0));
    }

    @Test
    public void theLocaleFileComesFirstThenTheLanguageThenDartXmlThenTheBundledOne() throws Exception {
        write("dart.xml", menu("plain"));
        write("dart.en.xml", menu("language"));
        // Under the test's en_US locale, dart.en_US.xml wins over dart.en.xml and dart.xml.
        assertEquals("full", write("dart.en_US.xml", menu("full")).getMenu("*").title);
        new File(app.getCacheDir(), "dart.en_US.xml").delete();
        // Once the en_US file is gone, the language file wins over dart.xml.
        assertEquals("language", write("dart.en.xml", menu("language")).getMenu("*").title);
        ConfigXml config = ConfigXml.getInstance(app);
        config.delete();
        config.load();
        // After delete, a load gives the bundled menu titled DART.
        assertEquals("DART", config.getMenu("*").title);
    }

    @Test
    public void aWrongVersionOrAMissingMaxsizeStopsTheLoad() throws Exception {
        ConfigXml config = write("dart.xml", "<dart version=\"2\" maxsize=\"5\" maxcount=\"6\"><menu id=\"*\"/></dart>");
        assertNull(config.getMenu("*"));
        // Version 2 is refused, so no menu is loaded and maxsize stays at its default of 10 rather
        // than 5.
        assertEquals(10, config.getMaxSize());
        config = write("dart.xml", "<dart version=\"1\" timeout=\"3\" maxcount=\"6\"><menu id=\"*\"/></dart>");
        assertNull(config.getMenu("*"));
        assertEquals(3, config.getTimeout());
        // Without maxsize the menus are dropped, yet timeout 3 was still read, while maxcount
        // keeps its default of 100 instead of 6.
        assertEquals(100, config.getMaxCount());
    }
}
