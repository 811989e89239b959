/*
 * Stand-in for the DART server that the app talks to (JSON API under /api/, the config download
 * and the data test). Plain HTTP on a loopback port, for runs and tests on this machine; the
 * LoopbackHttps handler carries the app's https requests to it. Its data lives in a folder
 * (stubs/data by default): subscribers.txt, values.txt, messages.txt and config/. What it sends
 * and receives is appended to outbox.txt and received.txt in the run folder it is given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request goes through handle on a cached thread pool, so several can run at once. Sessions
 * live only in memory and are lost when the server stops, while the data files are re-read on each
 * request.
 */
public class DartServer {
    /** The salt text that the app appends to its dart id, as it stands in its code. */
    static final String SALT = "<AUTH_SALT>";

    /**
     * Folder with subscribers.txt, values.txt, messages.txt and config/; a missing text file reads
     * as no rows.
     */
    private final File data;
    /**
     * Created by the constructor; outbox.txt and received.txt are only appended to.
     */
    private final File run;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** token to the MDN the session was opened for */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /**
     * Row numbers of messages.txt already sent; each row goes out at most once while the server
     * runs.
     */
    private final Set<Integer> handedOut = new HashSet<>();

    /**
     * Port 0 lets the system pick a free port, which port() then reports.
     */
    public DartServer(File data, File run, int port) throws IOException {
        this.data = data;
        this.run = run;
        run.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public File outbox() {
        return new File(run, "outbox.txt");
    }

    public File received() {
        return new File(run, "received.txt");
    }

    /**
     * Routes by path only, whatever the method; any exception becomes a 500 carrying the exception
     * text, and the exchange is closed in every case.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if (path.equals("/Config/Configurator.aspx")) {
                config(ex);
            } else if (path.equals("/Test/downloaddata.aspx")) {
                // A missing s parameter makes parseLong throw, which ends in a 500.
                download(ex, Long.parseLong(query(ex, "s")));
            } else if (path.equals("/Test/uploaddata.aspx")) {
                byte[] buf = new byte[65536];
                // The body is read to its end before the answer, so the client can finish sending.
                try (InputStream in = ex.getRequestBody()) {
                    while (in.read(buf) != -1) {
                        // the upload is measured by the app; its bytes are dropped
                    }
                }
                send(ex, 200, new byte[0]);
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String action, String text) throws Exception {
        // An empty body counts as an empty object; auth/verify and session/init need no token,
        // session/pull needs only an account number, and every other action needs an open session.
        JSONObject req = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (action.equals("auth/verify")) {
            String[] sub = subscriber(req.optString("mdn"));
            if (sub == null) {
                send(ex, 404, new byte[0]);
                return;
            }
            // Zero-padded to six digits, e.g. 4213 gives 004213.
            String code = String.format("%06d", random.nextInt(1000000));
            // The outbox line reads mdn, then sms or email, then the code; useSms defaults to
            // true.
            append(outbox(), sub[0] + (req.optBoolean("useSms", true) ? " sms " : " email ") + code);
            // hotspot is true only for the text true in any case; a non-numeric i_account ends in
            // a 500.
            json(ex, new JSONObject().put("code", code).put("i_account", Long.parseLong(sub[1]))
                    .put("vmdn", sub[2]).put("hotspot", Boolean.parseBoolean(sub[3])));
        } else if (action.equals("session/init")) {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, new byte[0]);
                return;
            }
            // Two random longs in hex without zero padding, so the token has at most 32
            // characters.
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            String mdn = req.optString("mdn");
            // The session is kept even when the MDN matches no subscriber; the reply then lacks
            // i_account and vmdn.
            sessions.put(token, mdn);
            JSONObject res = new JSONObject().put("time", System.currentTimeMillis()).put("token", token);
            String[] sub = subscriber(mdn);
            if (sub != null) {
                res.put("i_account", Long.parseLong(sub[1])).put("vmdn", sub[2]);
            }
            json(ex, res);
        } else if (!sessions.containsKey(req.optString("token")) && !action.equals("session/pull")) {
            send(ex, 401, new byte[0]);
        } else if (action.equals("session/query")) {
            JSONArray items = new JSONArray();
            for (String[] v : rows("values.txt", 4)) {
                // values.txt rows are mdn|id|name|value; a row matches the MDN of the caller's
                // session and the requested id.
                if (v[0].equals(sessions.get(req.getString("token"))) && v[1].equals(req.optString("id"))) {
                    items.put(new JSONObject().put("name", v[2]).put("value", v[3]));
                }
            }
            json(ex, new JSONObject().put("items", items));
        } else if (action.equals("session/pull")) {
            JSONArray messages = new JSONArray();
            List<String[]> rows = rows("messages.txt", 2);
            for (int i = 0; i < rows.size(); i++) {
                // handOut runs only after the account matches, so other accounts' rows stay
                // unsent; a missing i_account reads as 0.
                if (rows.get(i)[0].equals(String.valueOf(req.optLong("i_account"))) && handOut(i)) {
                    messages.put(rows.get(i)[1]);
                }
            }
            json(ex, new JSONObject().put("messages", messages));
        } else {
            append(received(), action + " " + text);
            send(ex, 204, null);
        }
    }

    /**
     * Synchronized because pulls run on several pool threads; true only the first time a row is
     * handed out.
     */
    private synchronized boolean handOut(int message) {
        return handedOut.add(message);
    }

    /**
     * Expects Basic credentials id:secret, where secret is the Base64 SHA-512 of the id followed
     * by SALT. The split stops at the first colon, and a header with no colon fails the length
     * check.
     */
    private boolean authorized(String header) throws Exception {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] parts = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        byte[] hash = MessageDigest.getInstance("SHA-512").digest((parts[0] + SALT).getBytes(StandardCharsets.UTF_8));
        return parts.length == 2 && parts[1].equals(Base64.getEncoder().encodeToString(hash));
    }

    private void config(HttpExchange ex) throws Exception {
        // The token comes from the X-DART-Token header, else from the token query parameter.
        String token = ex.getRequestHeaders().getFirst("X-DART-Token");
        if (token == null) {
            token = query(ex, "token");
        }
        if (!sessions.containsKey(token)) {
            send(ex, 401, new byte[0]);
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Files go in sorted by name with entry times of 0, so unchanged config files give the
        // same bytes and SHA-1 on every request.
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            File[] files = new File(data, "config").listFiles();
            java.util.Arrays.sort(files);
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        byte[] bytes = buf.toByteArray();
        StringBuilder sha1 = new StringBuilder();
        // Upper-case hex, two digits per byte; the client's sha1 is compared ignoring case, and a
        // match answers 204 with no body.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            sha1.append(String.format("%02X", b));
        }
        if (sha1.toString().equalsIgnoreCase(query(ex, "sha1"))) {
            send(ex, 204, null);
        } else {
            send(ex, 200, bytes);
        }
    }

    /**
     * Sends size zero bytes in 4096-byte writes, the last one shorter: 10000 gives 4096, 4096 and
     * 1808. A client that stops reading ends the loop quietly.
     */
    private void download(HttpExchange ex, long size) throws IOException {
        ex.sendResponseHeaders(200, size);
        byte[] buf = new byte[4096];
        try (OutputStream out = ex.getResponseBody()) {
            for (long left = size; left > 0; left -= buf.length) {
                out.write(buf, 0, (int) Math.min(buf.length, left));
            }
        } catch (IOException e) {
            // the client stopped reading
        }
    }

    /**
     * Returns the raw, undecoded value of the first pair with that name, or null when the query or
     * the pair is missing.
     */
    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /** subscribers.txt: mdn|i_account|vmdn|hotspot */
    private String[] subscriber(String mdn) throws IOException {
        for (String[] s : rows("subscribers.txt", 4)) {
            if (s[0].equals(mdn) || s[2].equals(mdn)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The split limit keeps any further bars in the last field, while a line with fewer bars gives
     * fewer fields.
     */
    private List<String[]> rows(String name, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(data, name);
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split("\\|", fields));
                }
            }
        }
        return rows;
    }

    /**
     * Static synchronized so appends from concurrent requests don't interleave.
     */
    private static synchronized void append(File file, String line) throws IOException {
        try (FileWriter out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            out.write(line + "\n");
        }
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // A null or empty body sends length -1, which HttpServer takes as no body; any other body
        // is sent with its exact length.
        ex.sendResponseHeaders(code, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
