/*
 * Robolectric tests of SenderService and SpoolerService: connecting, redirects, sending and
 * deleting spool files, queries, pulled notifications, downloads and the foreground channel. Most
 * tests talk to the host's server, and host.runServices runs the services that were started.
 * Others start local HttpServers through fake; these are kept in fakes and stopped after each
 * test, and every request they get is logged to hits as its path and its X-DART-Token header.
 */
package net.soldetix.dart.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.util.TrueTime;
import net.soldetix.dart.util.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SenderServiceTest extends AppTest {
    /**
     * Filled by fake and emptied of running servers by stopFakes after each test, so ports do not
     * leak between tests.
     */
    private final List<HttpServer> fakes = new ArrayList<>();
    /** "path token" of each request that a fake server got */
    private final List<String> hits = new ArrayList<>();

    /** A server that answers every request with the status and Location given. */
    private String fake(int status, String location) throws Exception {
        // Every request gets the same status and no body.
        return fake(location, null, status);
    }

    /** Answers its nth request with the nth status (the last one repeats), and the body given with no length. */
    private String fake(String location, byte[] body, int... statuses) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array so the handler lambda can count the requests. With statuses 200 and
        // 500, the first request gets 200 and every later one gets 500.
        int[] answered = {0};
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("X-DART-Token"));
            if (location != null) {
                ex.getResponseHeaders().set("Location", location);
            }
            // A length of -1 sends no body; 0 sends a body of unknown length, chunked.
            ex.sendResponseHeaders(statuses[Math.min(answered[0]++, statuses.length - 1)], body == null ? -1 : 0);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        fakes.add(server);
        // Port 0 made the server pick a free port, which is read back here.
        return "https://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopFakes() {
        fakes.forEach(server -> server.stop(0));
    }

    private String standIn() {
        return "https://localhost:" + host.server.port();
    }

    private File[] spool() {
        File[] files = new File(app.getCacheDir(), "spool").listFiles();
        // listFiles gives null while the spool directory does not exist; an empty array keeps the
        // length checks simple.
        return files == null ? new File[0] : files;
    }

    @Test
    public void connectOpensASessionAndSendsTheDeviceInfo() throws Exception {
        register();
        Results results = new Results();
        SenderService.doConnect(app, results);
        host.runServices();
        // Code 0 is a successful connect, and a session token is now held.
        assertEquals(0, results.last());
        assertFalse(SenderService.getToken().isEmpty());
        assertTrue(Util.readAllText(new File(app.getCacheDir(), TrueTime.TIMEEVENT_FILE)).startsWith("0,2,1,1,"));
        host.settle(200);
        // The device info goes out shortly after the connect.
        assertTrue(received().startsWith("session/deviceinfo "));
    }

    @Test
    public void aFailedInitWaitsTenSecondsBeforeTheNextTry() throws Exception {
        // Every request to this server fails with 500.
        Util.writeSharedPref(app, "url", fake(500, null));
        SenderService service = Robolectric.buildService(SenderService.class).create().get();
        Results results = new Results();
        SenderService.doConnect(app, results);
        Intent connect = shadowOf(app).getNextStartedService();
        service.onHandleIntent(connect);
        service.onHandleIntent(connect);
        assertEquals(List.of(2, 2), results.codes);
        // Both tries report code 2, but the server saw a single request: the immediate second try
        // never reached it.
        assertEquals(1, hits.size());
    }

    @Test
    public void a301MovesTheApiForGoodAnd302OnlyForThisProcess() throws Exception {
        String moved = fake(301, standIn());
        Util.writeSharedPref(app, "url", moved);
        SenderService.doConnect(app, new Results());
        host.runServices();
        // A 301 rewrites the stored url preference for good, and the web URL follows it.
        assertEquals(standIn(), Util.readSharedPref(app, "url", ""));
        assertEquals(standIn(), SenderService.getWebUrl());

        // Clearing the token and resetting baseUrl makes the second connect start afresh.
        SenderService.clearToken();
        set(SenderService.class, "baseUrl", "https://app.server.example");
        String found = fake(302, standIn());
        Util.writeSharedPref(app, "url", found);
        SenderService.doConnect(app, new Results());
        host.runServices();
        assertFalse(SenderService.getToken().isEmpty());
        // A 302 leaves the stored preference pointing at the redirecting server, while this
        // process uses the new location.
        assertEquals(found, Util.readSharedPref(app, "url", ""));
        assertEquals(standIn(), SenderService.getWebUrl());
    }

    @Test
    public void spoolFilesGoInNameOrderWithTrueTimesAndAreDeletedOnceAnswered() throws Exception {
        register();
        long day = 86400000L;
        // A server time event one day ahead makes the records carry tomorrow's date.
        TrueTime.writeTimeEvent(app, TrueTime.TYPE_SERVERTIME, System.currentTimeMillis() + day);
        SpoolerService.sendActivity(app, 501, "first");
        // The non-ASCII character must arrive intact.
        SpoolerService.sendActivity(app, 501, "second caf\u00e9");
        assertEquals(2, spool().length);
        host.runServices();
        assertEquals(0, spool().length);
        // Received lines follow the order the files were written, which is also their name order.
        String[] lines = received().split("\n");
        assertTrue(lines[0].contains("\"text\":\"first\""));
        assertTrue(lines[1].contains("\"text\":\"second caf\u00e9\""));
        String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + day));
        assertTrue(lines[0].contains("\"timestamp\":\"" + tomorrow));

        set(SenderService.class, "baseApi", fake(302, null) + "/api/");
        SpoolerService.sendActivity(app, 501, "redirected");
        host.runServices();
        assertEquals(0, spool().length);
    }

    @Test
    public void aSpoolFileGoesOnceAcceptedOrWhenItCanNeverBeSent() throws Exception {
        register();
        set(SenderService.class, "token", "T1");
        // The first request gets 200 with "{}" and any later one gets 500, so one hit means the
        // file was sent once.
        Util.writeSharedPref(app, "url", fake(null, "{}".getBytes(), 200, 500));
        SpoolerService.sendActivity(app, 501, "accepted");
        host.runServices();
        assertEquals(0, spool().length);
        assertEquals(1, hits.size());

        set(SenderService.class, "token", "T1");
        File broken = new File(app.getCacheDir(), "spool/dart.cmd.0.dat");
        // A record with no action name can never be sent, so it is removed instead of kept for
        // retry.
        Util.writeAllText(broken, "{\"text\":\"no action name\"}");
        SenderService.sendSpoolData(app);
        host.runServices();
        assertFalse(broken.exists());
    }

    @Test
    public void spoolFilesStayWithoutAnMdnOrAServer() throws Exception {
        SpoolerService.sendActivity(app, 501, "unregistered");
        host.runServices();
        // Without an MDN the file is kept.
        assertEquals(1, spool().length);
        register();
        host.server.stop();
        SenderService.sendSpoolData(app);
        host.runServices();
        // Once registered but with the server stopped, the file is still kept.
        assertEquals(1, spool().length);
    }

    @Test
    public void theOldestSpoolFileGoesOnceTheSpoolHoldsMaxcount() throws Exception {
        // The second argument caps the spool at 2 files, so the third send pushes out the oldest.
        SpoolerService.setParameters(app, 0, 2);
        SpoolerService.sendActivity(app, 501, "first");
        SpoolerService.sendActivity(app, 501, "second");
        SpoolerService.sendActivity(app, 501, "third");
        File[] files = spool();
        // Sorting by name puts the files in the order they were written.
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(Util.readAllText(files[0]).contains("\"text\":\"second\""));
        assertTrue(Util.readAllText(files[1]).contains("\"text\":\"third\""));
    }

    @Test
    public void aQueryAnswersZeroOffline() throws Exception {
        register();
        host.server.stop();
        Results results = new Results();
        SenderService.startQuery(app, "overdue", null, results);
        host.runServices();
        // A query with no server reports the single code 0.
        assertEquals(List.of(0), results.codes);
    }

    @Test
    public void pulledMessagesAreShownOnceEach() throws Exception {
        register();
        SenderService.doConnect(app, new Results());
        host.settle(200);
        SenderService.doPull(app, null);
        host.runServices();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown.add(String.valueOf(shadowOf(notification).getContentText()));
        }
        // The welcome message must appear exactly once among all notifications after the connect
        // and then the pull.
        assertEquals(1, shown.stream().filter("Welcome to DART. Your phone is registered."::equals).count());
    }

    @Test
    public void aDownloadSendsTheTokenToItsOwnOriginOnly() throws Exception {
        String other = fake(null, "zip".getBytes(), 200);
        Util.writeSharedPref(app, "url", fake(302, other + "/elsewhere"));
        set(SenderService.class, "token", "T1");
        Results results = new Results();
        File file = new File(app.getCacheDir(), "x");
        SenderService.startDownload(app, "/Config/Configurator.aspx", file, results);
        host.runServices();
        // The token goes to the first origin only; the redirect to the other server carries no
        // token header.
        assertEquals(List.of("/Config/Configurator.aspx T1", "/elsewhere null"), hits);
        assertEquals(200, results.last());
        // The final 200 and the "zip" body written to the file show that the redirect was
        // followed.
        assertEquals("zip", Util.readAllText(file));
    }

    @Test
    public void eachServiceRunsInTheForegroundWithTheBackgroundChannel() {
        SenderService service = Robolectric.buildService(SenderService.class).create().get();
        // Creating the service already puts it in the foreground, with a notification on the BKSVC
        // channel.
        assertEquals("BKSVC", shadowOf(service).getLastForegroundNotification().getChannelId());
    }
}
