/*
 * Plain JUnit tests, with no app context, of the TLS checks. PubKeyManager must refuse server
 * chains that are empty, not RSA, not pinned or not trusted by the platform, and each case is told
 * apart by its exception type or message. AppHostVerifier's fallback must accept only the service
 * host with the vendor certificate. Certificates come from the vendor.pem test resource and from
 * the JDK's cacerts store.
 */
package net.soldetix.dart.server;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;

import javax.net.ssl.SSLSession;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PinningTest {
    /**
     * Reads vendor.pem from the root of the test classpath.
     */
    private static X509Certificate vendor() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(PinningTest.class.getResourceAsStream("/vendor.pem"));
    }

    /** A root certificate that the platform trusts, with a key of the given type that no pin names. */
    private static X509Certificate trustedRoot(Class<?> keyType) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null password reads the store without checking its integrity.
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            store.load(in, null);
        }
        // Returns the first root in alias order whose public key has the requested type, and fails
        // the test if there is none.
        for (String alias : Collections.list(store.aliases())) {
            Certificate cert = store.getCertificate(alias);
            if (cert instanceof X509Certificate && keyType.isInstance(cert.getPublicKey())) {
                return (X509Certificate) cert;
            }
        }
        throw new AssertionError("no root with a " + keyType.getSimpleName());
    }

    @Test
    public void serverChainsAreRefusedUnlessTrustedAndPinned() throws Exception {
        PubKeyManager manager = new PubKeyManager();
        // Both a null chain and an empty chain are argument errors, not certificate errors.
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "RSA"));
        X509Certificate[] ecRoot = {trustedRoot(ECPublicKey.class)};
        // An EC key is refused as not RSA.
        assertEquals("checkServerTrusted: Key is not RSA",
                assertThrows(CertificateException.class, () -> manager.checkServerTrusted(ecRoot, "ECDHE_ECDSA")).getMessage());
        X509Certificate[] root = {trustedRoot(RSAPublicKey.class)};
        // A platform-trusted RSA root that no pin names is refused with "Signature mismatch".
        assertEquals("Signature mismatch",
                assertThrows(CertificateException.class, () -> manager.checkServerTrusted(root, "ECDHE_RSA")).getMessage());
        // TLS 1.3 names no key type
        assertEquals("Signature mismatch",
                assertThrows(CertificateException.class, () -> manager.checkServerTrusted(root, "UNKNOWN")).getMessage());
        X509Certificate[] untrusted = {vendor()};
        // The vendor certificate is not platform-trusted, and the exception carries the underlying
        // failure as its cause.
        assertTrue(assertThrows(CertificateException.class, () -> manager.checkServerTrusted(untrusted, "RSA")).getCause() != null);
    }

    private static SSLSession session(String peerHost, Certificate... chain) {
        // The proxy answers only getPeerHost and getPeerCertificates; every other SSLSession
        // method returns null.
        return (SSLSession) Proxy.newProxyInstance(PinningTest.class.getClassLoader(), new Class<?>[] {SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerHost") ? peerHost
                        : method.getName().equals("getPeerCertificates") ? chain : null);
    }

    @Test
    public void onlyTheServiceHostWithTheVendorSubjectPassesTheFallback() throws Exception {
        AppHostVerifier verifier = new AppHostVerifier();
        assertTrue(verifier.verify("app.service.example", session("app.service.example", vendor())));
        assertFalse(verifier.verify("app.service.example", session("app.service.example", trustedRoot(RSAPublicKey.class))));
        // A trusted root in front of the vendor certificate still fails, so the vendor certificate
        // in second place does not count.
        assertFalse(verifier.verify("app.service.example", session("app.service.example", trustedRoot(RSAPublicKey.class), vendor())));
        // A different host fails even with the vendor certificate.
        assertFalse(verifier.verify("other.example", session("other.example", vendor())));
    }
}
