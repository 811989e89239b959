/*
 * Runs HTTPS requests to a JSON API as queued intents: static starter methods build an Intent with
 * an action and extras, and onHandleIntent dispatches it to a handler that reports through an
 * optional ResultReceiver. Most handlers first need a session token, which connect() gets by
 * posting device details to session/init and keeps in static fields with the URLs from the reply.
 * send() makes one request with Basic credentials built from the dart id, and returns the HTTP
 * status, 404 on FileNotFoundException, or -1 after clearing the token. Spooled JSON records are
 * sent in file-name order after their boot-relative times are turned into timestamps, and
 * downloads follow redirects while reporting progress.
 */
package net.soldetix.dart.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.push.PushService;
import net.soldetix.dart.util.IntentServiceCompat;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.TrueTime;
import net.soldetix.dart.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance fields hold the config, device helper and flags, while the token, URLs and base
 * addresses are static, so a session outlives one service instance within the process.
 */
public class SenderService extends IntentServiceCompat {

    private static final  String TAG = "SenderService";

    /**
     * Preference key holding the SystemClock.elapsedRealtime() of a failed connect; a successful
     * connect writes 0.
     */
    public static final String lastFailedConnectionPref = "last_failed_connection";
    /**
     * Preference key for the account number the server returns; 0 means none, and session/init
     * then omits i_account.
     */
    public static final String iAccountPref = "i_account";
    /**
     * 60000 / 6 = 10000, so after a failed connect the next connect() within 10 seconds returns -1
     * without a request.
     */
    private static final Long RETRY_CONNECT_MILLIS = (long)(60000 / 6);

    /**
     * onHandleIntent matches these with equals, so each action string must differ from the others.
     */
    private static final String ACTION_SENDSPOOLDATA = "net.soldetix.dart.senderservice.action.SENDSPOOLDATA";
    private static final String ACTION_QUERY = "net.soldetix.dart.senderservice.action.QUERY";
    private static final String ACTION_CONNECT = "net.soldetix.dart.senderservice.action.CONNECT";
    private static final String ACTION_VERIFY = "net.soldetix.dart.senderservice.action.VERIFY";
    private static final String ACTION_VMDN = "net.soldetix.dart.senderservice.action.VMDN";
    private static final String ACTION_PULL = "net.soldetix.dart.senderservice.action.PULL";
    private static final String ACTION_DOWNLOAD = "net.soldetix.dart.senderservice.action.DOWNLOAD";

    /**
     * Keys for the extras the starter methods put and onHandleIntent reads back.
     */
    private static final String EXTRA_ID = "net.soldetix.dart.senderservice.extra.ID";
    private static final String EXTRA_PARAM = "net.soldetix.dart.senderservice.extra.VALUE";
    private static final String EXTRA_MDN = "net.soldetix.dart.senderservice.extra.MDN";
    private static final String EXTRA_USESMS = "net.soldetix.dart.senderservice.extra.USESMS";
    private static final String EXTRA_URL = "net.soldetix.dart.senderservice.extra.URL";
    private static final String EXTRA_FILE = "net.soldetix.dart.senderservice.extra.FILE";
    private static final String EXTRA_RECEIVER = "net.soldetix.dart.senderservice.extra.RECEIVER";

    /**
     * Static, so connect() calls from any instance run one at a time; a caller that waited finds
     * the token set and gets 200 without opening a second session.
     */
    private static final Object connectLock = new Object();

    // access via getToken()
    private static String token = null;

    /**
     * Set from the optional pdfUrl field of the session/init reply; null when absent and cleared
     * before each new session.
     */
    private static String pdfUrl = null;

    /**
     * When a successful connect leaves this non-null, handleActionConnect reports 1 and skips
     * device info and pull.
     */
    private static String updateUrl = null;

    // access via getWebUrl()
    private static String baseUrl = "https://app.server.example";

    /**
     * onCreate compares baseUrl with this to tell whether the base has already been moved in this
     * process.
     */
    private static String defaultUrl = "https://app.server.example";

    /**
     * Always the base plus "/api/"; each place that changes the base rebuilds it, and send()
     * prefixes every path with it.
     */
    private static String baseApi = defaultUrl + "/api/";

    /**
     * Built on first use as "DART/" plus the long version and reused for later requests of this
     * instance.
     */
    private String userAgent = null;
    private ConfigXml xml = null;
    private DeviceUtil deviceUtil = null;
    /**
     * True while a SENDSPOOLDATA intent is being handled; another one that arrives meanwhile
     * returns at once.
     */
    private boolean spoolLock = false;
    /**
     * Together with the lastFailedConnectionPref time, throttles connect() after a failure.
     */
    private boolean connectFailed = false;

    /**
     * rm.name() is passed as the HTTP method, so the constant names must match method tokens
     * exactly.
     */
    private enum RequestMethod {
        GET,
        HEAD,
        POST,
        PUT,
        PATCH,
        DELETE,
        OPTIONS,
        TRACE
    }

    /**
     * With the token gone, the next connect() or handler that checks it starts a new session.
     */
    public static void clearToken () {
        token = null;
    }

    public SenderService() {
        super("SenderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The base that a 301 of session/init stored outlasts the process; a base moved in this
        // process stays.
        String url = Util.readSharedPref(this, "url", null);
        if (url != null && baseUrl.equals(defaultUrl)) {
            baseUrl = url;
            baseApi = baseUrl + "/api/";
        }

        // .xml config
        xml = ConfigXml.getInstance(this);

        // device util
        deviceUtil = new DeviceUtil(this);

        // Flags are reset for each new service instance; the static session state is not.
        spoolLock = false;
        connectFailed = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null action matches none of the constants, so the intent is ignored.
        final String action = intent.getAction();
        SkyLog.v(TAG, "action %s", action);

        // The lock is taken under synchronized before dispatch and released after
        // handleActionSendSpoolData returns.
        if (ACTION_SENDSPOOLDATA.equals(action)) {
            synchronized(this) {
                if (spoolLock) {
                    return;
                } else {
                    spoolLock = true;
                }
            }
        }
        if (ACTION_VMDN.equals(action)) {
            final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            handleActionVmdn(receiver);
        } else if (ACTION_VERIFY.equals(action)) {
            final String mdn = intent.getStringExtra(EXTRA_MDN);
            final boolean useSms = intent.getBooleanExtra(EXTRA_USESMS, true);
            final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            handleActionVerify(mdn, useSms, receiver);
        } else if (ACTION_PULL.equals(action)) {
            final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            handleActionPull(receiver);
        } else if (ACTION_CONNECT.equals(action)) {
            final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            handleActionConnect(receiver);
        } else if (ACTION_QUERY.equals(action)) {
            final String id = intent.getStringExtra(EXTRA_ID);
            final String param = intent.getStringExtra(EXTRA_PARAM);
            final ResultReceiver receiver =  intent.getParcelableExtra(EXTRA_RECEIVER);
            handleActionQuery(id, param, receiver);
        } else if (ACTION_DOWNLOAD.equals(action)) {
            final String url = intent.getStringExtra(EXTRA_URL);
            // The File travels as a Serializable extra, so it is read through the Bundle and cast.
            final File file = (File)intent.getExtras().get(EXTRA_FILE);
            final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            handleActionDownload(url, file, receiver);
        } else if (ACTION_SENDSPOOLDATA.equals(action)) {
            handleActionSendSpoolData();
            spoolLock = false;
        }
    }

    /**
     * Returns 200 when a token is already held, -1 while throttled or on any exception, otherwise
     * the status of session/init (-1 if send() failed). Example: a failure stamped at 50000 ms and
     * a call at 56000 ms gives elapsed 6000 < 10000, so it logs "retry in 4000ms" and returns -1.
     */
    private int connect () {
        synchronized (connectLock) {
            try {
                if (token == null) {

                    if (connectFailed) {
                        final Long lastFailedConnection = Util.readSharedPref(this, lastFailedConnectionPref, 0L);
                        // Uses elapsedRealtime, so changes to the wall clock do not shorten or
                        // stretch the wait.
                        final Long elapsed = SystemClock.elapsedRealtime() - lastFailedConnection;
                        if (elapsed < RETRY_CONNECT_MILLIS) {
                            SkyLog.v(TAG, "connect() bypassed pending retry in " + (RETRY_CONNECT_MILLIS - elapsed) + "ms");
                            return -1;
                        }
                        SkyLog.d(TAG, "connect() retry");
                        connectFailed = false;
                    }

                    // Cleared first so values from an earlier session cannot survive a reply that
                    // lacks them.
                    token = null;
                    pdfUrl = null;
                    updateUrl = null;

                    Long iAccount = Util.readSharedPref(this, iAccountPref, 0L);

                    JSONObject json = new JSONObject();
                    // Local time with milliseconds and a numeric zone offset such as +0100.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                    json.put("timestamp", sdf.format(new Date()));
                    json.put("identifier", deviceUtil.getDeviceId());
                    json.put("platform", deviceUtil.getPlatform());
                    json.put("manufacturer", deviceUtil.getManufacturer());
                    json.put("model", deviceUtil.getModel());
                    json.put("cpu", deviceUtil.getCpuType());
                    json.put("screenWidth", deviceUtil.getDisplayWidth());
                    json.put("screenHeight", deviceUtil.getDisplayHeight());
                    json.put("ramSize", deviceUtil.getRamSize());
                    json.put("fixedStorageSize", deviceUtil.getFixedStorageSize());
                    // An account of 0 means none is known, so the key is left out.
                    if (iAccount != 0) json.put("i_account", iAccount);
                    json.put("mdn", deviceUtil.getMdn());
                    json.put("administrator", false);
                    json.put("location", false);
                    json.put("carrier", deviceUtil.getNetworkOperatorName());
                    json.put("platformVersion", deviceUtil.getPlatformVersion());
                    json.put("firmwareVersion", deviceUtil.getFirmwareVersion());
                    json.put("build", deviceUtil.getLongVersion());
                    json.put("version", deviceUtil.getBuildVersion());
                    // Android's JSONObject.put removes the mapping for a null value, so prlVersion
                    // does not appear in the body.
                    json.put("prlVersion", null);

                    List<JSONObject> response = new ArrayList<>();
                    // The reply object is added to response only on 200, which is why get(0) is
                    // guarded by that check.
                    int code = send(RequestMethod.POST, "session/init", json, response);
                    if (code == 200) {

                        json = response.get(0);
                        // Records the server's time as a TrueTime event, which later converts
                        // boot-relative spool samples to wall-clock time.
                        TrueTime.writeTimeEvent(this, TrueTime.TYPE_SERVERTIME, json.getLong("time"));

                        // getString throws if token is missing, which the catch turns into a
                        // cleared session and -1.
                        token = json.getString("token");
                        // optString with a null fallback leaves the field null when the reply has
                        // no such key.
                        pdfUrl = json.optString("pdfUrl", null);
                        updateUrl = json.optString("updateUrl", null);

                        if (json.has("i_account")) {
                            Util.writeSharedPref(this, iAccountPref, json.getLong("i_account"));
                        }
                        // A vmdn in the reply replaces the device's stored mdn, which pull and
                        // spool sending read.
                        if (json.has("vmdn")) {
                            final String vmdn = json.getString("vmdn");
                            deviceUtil.setMdn(vmdn);
                        }
                        connectFailed = false;
                        Util.writeSharedPref(this, lastFailedConnectionPref, 0L);

                    } else if (!connectFailed) {
                        Util.writeSharedPref(this, lastFailedConnectionPref, SystemClock.elapsedRealtime());
                        connectFailed = true;
                    }
                    return code;
                } else {
                    SkyLog.v(TAG, "connect() already connected");
                }
            } catch (Exception e) {
                // Any exception, such as a reply without time or token, drops the whole session
                // state and returns -1.
                SkyLog.e(TAG, "EXCEPTION: ", e);
                token = null;
                pdfUrl = null;
                updateUrl  = null;
                connectFailed = true;
                return -1;
            }
            // Reached only when a token was already held.
            return 200;
        }
    }

    /**
     * Queues a spool pass; the starters below build intents the same way, each with its action and
     * extras.
     */
    public static void sendSpoolData (Context context) {
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_SENDSPOOLDATA);
        startCompatService(context, intent);
    }

    public static void doConnect (Context context, ResultReceiver receiver) {
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_CONNECT);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        startCompatService(context, intent);
    }

    public static void doPull (Context context, ResultReceiver receiver) {
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_PULL);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        startCompatService(context, intent);
    }

    public static void doVerify (Context context, final String mdn, final boolean useSms, final ResultReceiver receiver) {
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_VERIFY);
        intent.putExtra(EXTRA_MDN, mdn);
        intent.putExtra(EXTRA_USESMS, useSms);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        startCompatService(context, intent);
    }

    public static void doVmdn (Context context, ResultReceiver receiver) {
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_VMDN);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        startCompatService(context, intent);
    }

    public static void startQuery(Context context, String id, String param, ResultReceiver receiver) {
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_QUERY);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_PARAM, param);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        startCompatService(context, intent);
    }

    /**
     * Returns "" instead of null so callers can put it in a header or body without a check.
     */
    public static String getToken () {
        if (token == null) return "";
        return token;
    }

    /**
     * The web base, which a session/init redirect may have replaced; downloads resolve paths
     * against it.
     */
    public static String getWebUrl () {
        return baseUrl;
    }

    /**
     * Result code 100 marks an in-progress report; the final report carries the status. A null
     * receiver only logs.
     */
    private static void updateProgress(ResultReceiver receiver, int resultCode, int percent) {
        SkyLog.v(TAG, "updateProgress: result=%d progress=%d", resultCode, percent);
        if (receiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt("progress", percent);
            receiver.send(resultCode, resultData);
        }
    }

    /**
     * Replies 400 at once without any request.
     */
    private void handleActionVmdn(ResultReceiver receiver) {
        if (receiver != null) {
            receiver.send(400, null);
        }
    }

    /**
     * Sends the number and SMS choice to auth/verify; the receiver gets 200 with the reply as a
     * "json" string, any other status (-1 on connection failure) with no data, or 999 on an
     * exception.
     */
    private void handleActionVerify(String mdn, boolean useSms, ResultReceiver receiver) {
        try {
            JSONObject json = new JSONObject();
            json.put("mdn", mdn);
            json.put("useSms", useSms);

            List<JSONObject> response = new ArrayList<>();
            int code = send(RequestMethod.POST, "auth/verify", json, response);
            if (receiver != null) {
                if (code == 200) {
                    Bundle resultData = new Bundle();
                    resultData.putString("json", response.get(0).toString());
                    receiver.send(code, resultData);
                } else {
                    receiver.send(code, null);
                }
            }
        } catch (Exception e) {
            SkyLog.e(TAG, "EXCEPTION: ", e);
            if (receiver != null) receiver.send(999, null);
        }
    }

    public static void startDownload(Context context, String url, File file, ResultReceiver receiver) {
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_FILE, file);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        startCompatService(context, intent);
    }

    /**
     * Reports 100/0 at start, 100/percent while reading, then status/100; 500/100 when no token
     * can be had or on an exception.
     */
    private void handleActionDownload (String path, File file, ResultReceiver receiver) {
        HttpsURLConnection conn = null;
        InputStream is = null;
        OutputStream out = null;
        URL url = null;
        int statusCode = 0;
        try {
            if (token == null && deviceUtil.getConnected(this)) {
                connect();
            }
            if (token == null) {
                updateProgress(receiver, 500, 100);
                return;
            }

            updateProgress(receiver, 100, 0);

            // The path is resolved against the web base, not the API base used by send().
            url = new URL(baseUrl + path);
            // The first URL is kept so the token and Basic credentials go only to the same scheme,
            // host and port.
            final URL origin = url;
            SkyLog.d(TAG, "req %s", url);
            if (userAgent == null) userAgent = "DART/" + deviceUtil.getLongVersion();

            // Seconds from the config become milliseconds; 0 or less leaves the connection
            // defaults.
            int read = xml.getTimeout() * 1000;
            conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(new AppHostVerifier());

            // follow up to 5 redirects or auth challenges
            for (int i=0; i<5; i++) {
                conn.setRequestProperty("User-Agent", userAgent);
                if (isSameOrigin(url, origin)) {
                    conn.setRequestProperty("X-DART-Token", getToken());
                }
                if (read > 0) {
                    conn.setConnectTimeout(read);
                    conn.setReadTimeout(read);
                }
                conn.setInstanceFollowRedirects(false);
                conn.connect();

                statusCode = conn.getResponseCode();
                // Only 301 and 302 are followed; other 3xx codes end the loop and are reported as
                // the status.
                if (statusCode == HttpsURLConnection.HTTP_MOVED_PERM || statusCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    String redir = conn.getHeaderField("Location");
                    // The Location value is URL-decoded before it is parsed.
                    redir =  URLDecoder.decode(redir, "UTF-8");
                    SkyLog.i(TAG, "redirect=" + redir);
                    url = new URL(redir);
                    conn = (HttpsURLConnection)url.openConnection();
                    continue;
                }

                // A 401 from another origin ends the loop and is reported, so the credentials stay
                // with the original host.
                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    if (!isSameOrigin(url, origin)) {
                        break;
                    }
                    // Basic auth: dart id and salted SHA-512 of it
                    String test = deviceUtil.getDartId() + "<AUTH_SALT>";
                    MessageDigest md = MessageDigest.getInstance("SHA-512");
                    md.update(test.getBytes());
                    byte[] hash = md.digest();
                    String hbase = Base64.encodeToString(hash, Base64.NO_WRAP);
                    hbase = deviceUtil.getDartId() + ":" + hbase;
                    hbase = Base64.encodeToString(hbase.getBytes(), Base64.NO_WRAP);
                    String auth = "Basic " + hbase;
                    conn = (HttpsURLConnection)url.openConnection();
                    // Set on the fresh connection; the next pass adds User-Agent and, for the same
                    // origin, the token.
                    conn.setRequestProperty("Authorization", auth);
                    continue;
                }

                break;
            }

            SkyLog.d(TAG, "res %s %d %s", url, statusCode, conn.getResponseMessage());
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                // -1 when the server sends no length.
                int fileLength = conn.getContentLength();

                // A length of 0 writes no file, yet the request is still reported with status 200
                // and progress 100. A length of -1 (unknown) reads the body to its end.
                if (fileLength != 0) {
                    // download the file
                    is = new BufferedInputStream(conn.getInputStream());
                    out = new FileOutputStream(file);
                    byte buf[] = new byte[4096];
                    double total = 0;
                    int count = 0;
                    // Set one second back so the first chunk already triggers a progress report.
                    double lastUpdate = Util.seconds() - 1d;
                    while ((count = is.read(buf)) != -1) {
                        out.write(buf, 0, count);
                        // With an unknown length, total stays 0 and every report shows 0 percent.
                        if (fileLength > 0) total += count;
                        double now = Util.seconds();
                        // At most one report per half second. Example: 5000 of 10000 bytes gives
                        // 99 * 5000 / 10000 = 49.5, reported as 49; the 99 factor keeps 100 for
                        // the final report.
                        if ((now - lastUpdate) > 0.5) {
                            int percent = (int) (99.0 * total / fileLength);
                            updateProgress(receiver, 100, percent);
                            lastUpdate = now;
                        }
                    }
                    out.flush();
                    out.close();
                    is.close();
                }
            }
            // Also sent for non-200 outcomes such as 404 or an unfollowed redirect, carrying that
            // status.
            updateProgress(receiver, statusCode, 100);

        } catch (Exception e) {
            SkyLog.e(TAG, "EXCEPTION: ", e);
            updateProgress(receiver, 500, 100);
        }
    }

    /**
     * A port of -1 is replaced by the scheme's default, so https with an explicit :443 equals one
     * with no port.
     */
    private static boolean isSameOrigin(URL a, URL b) {
        int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    /**
     * Needs a stored account and a non-empty mdn; otherwise it returns without telling the
     * receiver. Reports 1 on success and 2 on any other status or exception.
     */
    private void handleActionPull (ResultReceiver receiver) {
        try {
            Long iAccount = Util.readSharedPref(this, SenderService.iAccountPref, 0L);
            String mdn = deviceUtil.getMdn();
            if (iAccount == 0 || mdn.isEmpty()) {
                SkyLog.w(TAG, String.format("WARNING: Pull bypassed i_account=%d mdn=%s", iAccount, mdn));
                return;
            }

            JSONObject json = new JSONObject();
            json.put("version", deviceUtil.getBuildVersion());
            json.put("identifier", deviceUtil.getDeviceId());
            json.put("i_account", iAccount);
            json.put("mdn", mdn);

            List<JSONObject> response = new ArrayList<>();
            // No connect() first and no token in the body; send() authenticates with the Basic
            // header.
            int code = send(RequestMethod.POST, "session/pull", json, response);
            if (code == 200) {

                json = response.get(0);
                // Each message string goes to PushService.processMessage in reply order; a missing
                // "messages" key throws and reports 2.
                JSONArray msgs = json.getJSONArray("messages");
                for (int i=0; i<msgs.length(); i++) {
                    String msg = msgs.getString(i);
                    PushService.processMessage(this, msg);
                }

                if (json.has("i_account")) {
                    Util.writeSharedPref(this, iAccountPref, json.getLong("i_account"));
                }
                if (json.has("vmdn")) {
                    final String vmdn = json.getString("vmdn");
                    deviceUtil.setMdn(vmdn);
                }
                if (receiver != null) receiver.send(1, null);
            } else {
                if (receiver != null) receiver.send(2, null);
            }
            return;

        } catch (Exception e) {
            SkyLog.e(TAG, "EXCEPTION: ", e);
            if (receiver != null) receiver.send(2, null);
        }
    }

    /**
     * The receiver is used without a null check, so callers must pass one. Reports 2 when connect
     * fails, 1 when an update URL arrived, else 0 after queuing device info and a pull.
     */
    private void handleActionConnect (ResultReceiver receiver) {
        if (token == null) {
            int code = connect();
            if (code != 200) {
                receiver.send(2, null);
                return;
            }
            if (updateUrl != null) {
                receiver.send(1, null);
                return;
            }
        } else {
            // With a token already present it still queues device info and a pull and reports 0.
            SkyLog.e(TAG, "######## duplicate connect ########");
        }
        SpoolerService.sendDeviceinfo(this);
        // Passes no receiver, so the pull's outcome is not reported.
        SenderService.doPull(this, null);
        receiver.send(0, null);
    }

    /**
     * Reports 1 with the reply as a "json" string on 200; every other outcome, including offline
     * or no token, reports 0. The receiver must not be null.
     */
    private void handleActionQuery(String id, String param, ResultReceiver receiver) {
        int code = 0;
        try {
            if (token == null && deviceUtil.getConnected(this)) {
                connect();
            }

            if (token != null) {
                JSONObject json = new JSONObject();
                // Unlike the download, the token travels in the body, next to the query id and
                // parameter.
                json.put("token", token);
                json.put("id", id);
                json.put("param", param);

                List<JSONObject> response = new ArrayList<>();
                code = send(RequestMethod.POST, "session/query", json, response);
                if (code == 200) {
                    Bundle resultData = new Bundle();
                    resultData.putString("json", response.get(0).toString());
                    receiver.send(1, resultData);
                    return;
                }
            }
        } catch (Exception e) {
            SkyLog.e(TAG, "EXCEPTION: ", e);
        }
        receiver.send(0, null);
    }

    /**
     * Rescans the spool folder each pass until it is empty or no token can be had. When send()
     * fails with -1 it clears the token; the next pass then connects again or, while throttled,
     * stops.
     */
    private void handleActionSendSpoolData () {
        try {
            String mdn = deviceUtil.getMdn();
            if (mdn.isEmpty()) {
                return;
            }

            while (true) {
                // listFiles returns null when the folder does not exist, which ends the loop.
                File[] files = new File(getCacheDir().getPath() + "/spool").listFiles();
                if (files == null || files.length < 1) break;
                if (files.length > 1) {
                    // Files are sent in name order.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(final File object1, final File object2) {
                            return object1.getName().compareTo(object2.getName());
                        }
                    });
                }


                if (token == null && deviceUtil.getConnected(this)) {
                    connect();
                }

                if (token == null) break;

                // A file removed between listing and sending is skipped with a warning.
                for (File file : files) {
                    try {

                        if (!file.exists()) {
                            SkyLog.w(TAG, "WARNING: " + file.getName() + " missing");
                            continue;
                        }
                        SkyLog.v(TAG, "Sending " + file.getName());

                        // Each record holds the API path under actionname plus the body,
                        // optionally with bootindex and elapsedrealtime.
                        JSONObject json = new JSONObject(Util.readAllText(file));
                        String actionName = json.getString("actionname");
                        json.remove("actionname");
                        json.put("token", token);
                        // Only records carrying bootindex have their times rewritten; others are
                        // sent as stored.
                        boolean accCorrected = json.has("bootindex");
                        int iBootIndex = -1;
                        if (accCorrected) {
                            iBootIndex = json.getInt("bootindex");
                            json.remove("bootindex");
                            // Defaults to 0 when the record has a bootindex but no elapsed time.
                            long jElapsedRealtime = 0;
                            if (json.has("elapsedrealtime")) {
                                jElapsedRealtime = json.getLong("elapsedrealtime");
                                json.remove("elapsedrealtime");
                            }
                            if (json.has("timestamp")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                                // The stored timestamp is replaced by the TrueTime conversion of
                                // boot index and elapsed time.
                                json.put("timestamp", sdf.format(new Date(TrueTime.getTrueTime(this, iBootIndex, jElapsedRealtime))));
                            }
                            if (json.has("firstSample")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                                // firstSample is an epoch-millisecond value here and is sent as a
                                // formatted string.
                                json.put("firstSample", sdf.format(new Date(json.getLong("firstSample"))));
                            }


                            // patch timestamps for signalstrength and batterystate samples
                            if (actionName.equals("session/signalstrength") || actionName.equals("session/batterystate")) {
                                // A missing samples array throws JSONException, which deletes the
                                // record; samples without bootindex keep their fields.
                                JSONArray samples = json.getJSONArray("samples");
                                for (int i=0; i<samples.length(); i++) {
                                    JSONObject sample = samples.getJSONObject(i);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                                    if (sample.has("bootindex")) {
                                        int bootindex = sample.getInt("bootindex");
                                        long elapsedrealtime = sample.getLong("elapsedrealtime");
                                        sample.remove("bootindex");
                                        sample.remove("elapsedrealtime");
                                        sample.put("timestamp", sdf.format(new Date(TrueTime.getTrueTime(this, bootindex, elapsedrealtime))));
                                    }
                                }
                            }
                        }

                        // No list is passed, so any reply body is dropped.
                        int code = send(RequestMethod.POST, actionName, json, null);

                        // Every HTTP status removes the file. Only -1, a failed connection,
                        // leaves it to be sent again on the next pass.
                        if (code == 200) {
                            SkyLog.w(TAG, "WARNING: Returned content was discarded");
                        } else if (code != 204) {
                            SkyLog.e(TAG, "ERROR: send() returned " + code + " for " + json);
                        }
                        // Any HTTP status is 200 or above, so 204, 4xx and 5xx all delete; 404
                        // from FileNotFoundException deletes too.
                        if (code >= 200) file.delete();
                    } catch (JSONException e) {
                        // A record that is no JSON, or lacks its action name, can never be sent.
                        SkyLog.e(TAG, "EXCEPTION: ", e);
                        file.delete();
                    } catch (Exception e) {
                        // The file is kept and the token cleared, so the next pass reconnects
                        // before sending again.
                        SkyLog.e(TAG, "EXCEPTION: ", e);
                        SkyLog.e(TAG, "CONNECTION RESET ###");
                        token = null;
                    }
                }
                // Pauses between passes; an interrupt lands in the outer catch and ends the run.
                Thread.sleep(250, 0);
            }
        } catch (Exception e) {
            SkyLog.e(TAG, "EXCEPTION: ", e);
        }
    }



    /**
     * Returns the HTTP status, 404 on FileNotFoundException, or -1 after clearing the token. Only
     * a 200 body is read, parsed and, when rdata is given, added as one object.
     */
    private int send (RequestMethod rm, String path, JSONObject json, List<JSONObject> rdata) {
        try {
            URL url = new URL(baseApi + path);
            SkyLog.d(TAG, "req %s%s", url, json != null ? " " + json : "");
            if (userAgent == null) userAgent = "DART/" + deviceUtil.getLongVersion();

            // The socket factory built here uses PubKeyManager as its only trust manager, so
            // certificate checks are left to it.
            TrustManager[] trustManagers = new TrustManager[] {new PubKeyManager()};
            SSLContext sslContext = SSLContext.getInstance( "TLS" );
            sslContext.init(null, trustManagers, new SecureRandom());

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(new AppHostVerifier());
            conn.setSSLSocketFactory( sslContext.getSocketFactory() );

            conn.setRequestProperty( "User-Agent", userAgent );
            conn.setRequestMethod(rm.name());
            conn.setRequestProperty("Accept", "application/json");
            // Redirects are not followed, so a session/init redirect can move the base below, and
            // other paths return the 3xx code.
            conn.setInstanceFollowRedirects(false);
            int read = xml.getTimeout() * 1000;
            if (read > 0) {
                conn.setConnectTimeout(read);
                conn.setReadTimeout(read);
            }

            // Basic auth: dart id and salted SHA-512 of it
            String test = deviceUtil.getDartId() + "<AUTH_SALT>";
            // Example of the shape: "Basic " + Base64(id + ":" + Base64(SHA-512(id + suffix))).
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(test.getBytes());
            byte[] hash = md.digest();
            String hbase = Base64.encodeToString(hash, Base64.NO_WRAP);
            hbase = deviceUtil.getDartId() + ":" + hbase;
            hbase = Base64.encodeToString(hbase.getBytes(), Base64.NO_WRAP);
            String auth = "Basic " + hbase;

            conn.setRequestProperty("Authorization", auth);
            // Logs the id only, not the header.
            SkyLog.v(TAG, "auth=" + deviceUtil.getDartId());

            // A null body sends no content; otherwise the JSON is written as UTF-8.
            if (json != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                DataOutputStream obuf = new DataOutputStream(conn.getOutputStream());
                obuf.write(json.toString().getBytes("UTF-8"));
                obuf.flush();
                obuf.close();
            }

            int code = conn.getResponseCode();

            // A 301 or 302 to session/init moves the base to Location and retries with the same
            // arguments; only a 301 is stored for later processes.
            if (path == "session/init" && (code == HttpsURLConnection.HTTP_MOVED_TEMP || code == HttpsURLConnection.HTTP_MOVED_PERM)) {
                String redir = conn.getHeaderField("Location");
                if (code == HttpsURLConnection.HTTP_MOVED_PERM) Util.writeSharedPref(this, "url", redir);
                baseUrl = redir;
                baseApi = baseUrl + "/api/";
                SkyLog.v(TAG, "res %s %d %s redirect=%s", url.toString(), code, conn.getResponseMessage(), baseApi);
                return send(rm, path, json, rdata);
            }

            // Any other status, 204 included, returns without reading a body.
            if (code != HttpsURLConnection.HTTP_OK) {
                SkyLog.d(TAG, "res %s %d %s", url.toString(), code, conn.getResponseMessage());
                return code;
            }

            // Lines are joined without separators before parsing, so a multi-line reply is parsed
            // as one string.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer temp = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                temp.append(line);
            }
            reader.close();
            json = new JSONObject(temp.toString());
            SkyLog.d(TAG, "res %s %d %s %s", url.toString(), code, conn.getResponseMessage(), json);
            if (rdata != null) rdata.add(json);

            return code;
        } catch (FileNotFoundException e) {
            SkyLog.e(TAG, "FILENOTFOUNDEXCEPTION: " + e.getMessage());
            return 404;
        } catch (NoSuchAlgorithmException e) {
            SkyLog.e(TAG, "NOSUCHALGORITHMEXCEPTION: " , e);
        } catch (KeyManagementException e) {
            SkyLog.e(TAG, "KEYMANAGEMENTEXCEPTION: ", e );
        } catch (Exception e) {
            SkyLog.e(TAG, "EXCEPTION: " + e.getMessage());
        }

        // Reached from the three catches above that do not return, and turns every such failure
        // into -1 with the token cleared.
        SkyLog.e(TAG, "CONNECTION RESET !!!");
        token = null;
        return -1;
    }

}
