/*
 * Stand-in for TLS between the app and its server: a URL handler, installed once per JVM, that
 * gives https URLs on the loopback host an HttpsURLConnection carrying the request as plain HTTP
 * to the server stand-in on the same port. Other https hosts are refused: there is no network.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens a plain HTTP connection to the same host, port and path, and forwards the overridden calls
 * to it, so no TLS handshake ever takes place.
 */
public class LoopbackHttps extends HttpsURLConnection {
    private final HttpURLConnection http;

    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals("localhost")) {
                        throw new IOException("No route to " + url.getHost());
                    }
                    return new LoopbackHttps(url);
                }
            });
        } catch (Error alreadyInstalled) {
            // one factory per JVM; it holds no state
        }
    }

    private LoopbackHttps(URL url) throws IOException {
        super(url);
        http = (HttpURLConnection) new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }

    @Override public void connect() throws IOException { http.connect(); }
    @Override public void disconnect() { http.disconnect(); }
    @Override public boolean usingProxy() { return false; }
    /**
     * This is a fixed name, whereas a real HTTPS connection reports the cipher suite it
     * negotiated.
     */
    @Override public String getCipherSuite() { return "loopback"; }
    @Override public Certificate[] getLocalCertificates() { return null; }
    /**
     * This always returns an empty chain, whereas a real HttpsURLConnection returns the server's
     * certificates or throws SSLPeerUnverifiedException before a handshake.
     */
    @Override public Certificate[] getServerCertificates() { return new Certificate[0]; }
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { http.setRequestMethod(method); }
    @Override public void setRequestProperty(String key, String value) { http.setRequestProperty(key, value); }
    @Override public void setDoOutput(boolean value) { http.setDoOutput(value); }
    @Override public void setDoInput(boolean value) { http.setDoInput(value); }
    @Override public void setInstanceFollowRedirects(boolean value) { http.setInstanceFollowRedirects(value); }
    @Override public void setConnectTimeout(int ms) { http.setConnectTimeout(ms); }
    @Override public void setReadTimeout(int ms) { http.setReadTimeout(ms); }
    @Override public void setChunkedStreamingMode(int size) { http.setChunkedStreamingMode(size); }
    @Override public OutputStream getOutputStream() throws IOException { return http.getOutputStream(); }
    @Override public InputStream getInputStream() throws IOException { return http.getInputStream(); }
    @Override public InputStream getErrorStream() { return http.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return http.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return http.getResponseMessage(); }
    @Override public String getHeaderField(String name) { return http.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return http.getHeaderField(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return http.getHeaderFields(); }
    @Override public int getContentLength() { return http.getContentLength(); }
    @Override public String getContentType() { return http.getContentType(); }
}
