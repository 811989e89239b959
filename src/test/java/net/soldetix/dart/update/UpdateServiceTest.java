package net.soldetix.dart.update;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.util.Util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpdateServiceTest extends AppTest {
    /**
     * Queues the update, then runs it on this thread through Host; the Results object collects
     * what the service reports.
     */
    private Results update() throws Exception {
        Results results = new Results();
        UpdateService.startXmlUpdate(app, results);
        host.runServices();
        return results;
    }

    @Test
    public void theConfigIsDownloadedUnpackedAndLoadedThenLeftAloneWhileUnchanged() throws Exception {
        register();
        SenderService.doConnect(app, new Results());
        host.runServices();
        ConfigXml config = ConfigXml.getInstance(app);
        assertEquals(0, config.getPages().size());
        // The ConfigXml fetched before the update shows the new pages after it, so the update
        // reloads that same instance.
        assertEquals(200, update().last());
        assertTrue(new File(app.getCacheDir(), "dart.xml").exists());
        assertEquals(3, config.getPages().size());

        File zip = new File(app.getCacheDir(), "dart.zip");
        byte[] before = Files.readAllBytes(zip.toPath());
        zip.setLastModified(1000);
        assertEquals(204, update().last());
        assertEquals(1000, zip.lastModified());
        assertArrayEquals(before, Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void aZipWithAnEntryOutsideTheCacheIsRefusedWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // dart.xml comes first, so its absence afterwards shows that the whole archive was
        // refused, not just the bad entry.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("dart.xml"));
            zip.write("<dart version=\"1\" maxsize=\"1\" maxcount=\"1\"/>".getBytes());
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("x".getBytes());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, bytes.size());
            ex.getResponseBody().write(bytes.toByteArray());
            ex.close();
        });
        server.start();
        try {
            // This server checks no token, so any value passes.
            Util.writeSharedPref(app, "url", "https://localhost:" + server.getAddress().getPort());
            set(SenderService.class, "token", "T1");
            Results results = update();
            assertEquals("Config update failed", results.data.get(results.data.size() - 1).getString("message"));
            assertFalse(new File(app.getCacheDir(), "dart.xml").exists());
            assertFalse(new File(app.getCacheDir().getParentFile(), "evil.txt").exists());
        } finally {
            server.stop(0);
        }
    }
}
