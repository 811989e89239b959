package net.soldetix.dart.server;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import net.soldetix.dart.util.SkyLog;

/**
 * Accepts a host when the platform default verifier does. Otherwise it accepts only the peer host
 * "app.service.example", and only when its own certificate, the first of the chain, has the exact
 * subject name listed below.
 */
public class AppHostVerifier implements HostnameVerifier
{
    private static final String TAG = "HostnameVerifier";

    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        /*
         * Check for the correct host. If there is not a hostname match, then fall back to checking the
         * subject name of the certificate chain.
         */
        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        if (defaultHostnameVerifier.verify(hostname, session))
        {
            return true;
        }
        else
        {
            if (session.getPeerHost().equals("app.service.example"))
            {
                try
                {
                    Certificate[] certs = session.getPeerCertificates();
                    // Only the first certificate, the server's own, names the host.
                    X509Certificate x509Certificate = (X509Certificate) certs[0];
                    String dn = x509Certificate.getSubjectX500Principal().getName();
                    // The match is an exact string comparison, so a change in attribute order
                    // or spacing in the name rejects the host.
                    if (dn.equals("CN=*.vendor.example,OU=Domain Control Validated"))
                    {
                        SkyLog.i(TAG, "HostnameVerifier ALLOW " + hostname + " -> " + dn);
                        return true;
                    }
                }
                catch (SSLPeerUnverifiedException e)
                {
                    SkyLog.e(TAG, "EXCEPTION " + e);
                }
                // Returns false when no subject matches or the peer certificates cannot be read.
                return false;
            }
            else
            {
                return false;
            }
        }
    }

}
