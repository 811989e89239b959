/*
 * Acts as a TLS trust manager that accepts a server chain only after three checks in order. First
 * the leaf key must be RSA. Next, every trust manager from the default TrustManagerFactory, set up
 * with a null KeyStore, must accept the chain. Last, a digest derived from the leaf key must match
 * one of the pinned strings. A null or empty chain throws IllegalArgumentException; every other
 * failure surfaces as CertificateException. Client chains are not checked and no issuers are
 * listed.
 */
package net.soldetix.dart.server;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

public final class PubKeyManager implements X509TrustManager
{
    private static final String TAG = PubKeyManager.class.getSimpleName();

	/**
	 * Pinned values, compared case-insensitively with Util.SHA1 of the leaf key's hex string, and
	 * a single match is enough; a new pin must come from that same derivation, not from the raw
	 * key bytes.
	 */
	private static String PUB_KEY_HASH[] = { 		
    		"DB50574374B6EE7BE51E771E85DD8ED73F2604A7",
			"247E0D50E609757E470A333CD9F5BFEE245ADC4A",
			"39F16DC6DF5CC012080429B0219F30B0FC1D618E",
			"9CCACBA29134E6A57F0A0A4CCC45B7F426EFADC0",
			"50853338537A4C710FBA5F03F79FF744FCB9072E"
			};

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (chain == null) throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        // Both checks run before any index into the chain, so chain[0] below always exists.
        if (chain.length <= 0) throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        // The server key must be RSA. TLS 1.3 names no key type in authType, so the key itself
        // is checked.
        if (authType == null || "RSA".equals(chain[0].getPublicKey().getAlgorithm()) == false)
            throw new CertificateException("checkServerTrusted: Key is not RSA");
        try
        {
            // A null KeyStore makes the factory use the platform default trust store; each manager
            // is cast to X509TrustManager in the loop, and a failed cast is wrapped by the catch.
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Every default trust manager must accept the chain. A rejection is wrapped as
            // CertificateException.
            for (TrustManager trustManager : trustManagers)
            {
                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                x509TrustManager.checkServerTrusted(chain, authType);
            }

            RSAPublicKey publicKey = (RSAPublicKey) chain[0].getPublicKey();		// Extract the public key FROM the certificate
            // Signum 1 reads the bytes as a positive number, so no minus sign appears, and
            // toString(16) drops leading zero digits: bytes 0x0F 0xA0 give "fa0", not "0fa0".
            String encoded = new BigInteger(1 /* positive */, publicKey.getEncoded()).toString(16);		// Turn the encoded key into a hex string
            String pinnable = Util.SHA1(encoded);

            for (String validHash : PUB_KEY_HASH)
            {
                if (validHash.equalsIgnoreCase(pinnable))
                {
                    // Returning without an exception is how the chain is accepted.
                    return;
                }
            }
            SkyLog.e(TAG, "PIN CHECK FAILED FOR KEY " + pinnable);
        }
        catch (Exception e)
        {
            // A rejection by a default manager, a failed cast or a digest error is rethrown as
            // CertificateException with the original as cause.
            throw new CertificateException(e);
        }
        // Reached only when the pin loop finds no match, because every exception inside the try is
        // rethrown above.
        throw new CertificateException("Signature mismatch");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
