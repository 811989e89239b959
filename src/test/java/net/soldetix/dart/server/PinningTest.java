package net.soldetix.dart.server;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;

import javax.net.ssl.SSLSession;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PinningTest {
    private static X509Certificate vendor() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(PinningTest.class.getResourceAsStream("/vendor.pem"));
    }

    /** A root certificate that the platform trusts, with an RSA key that no pin names. */
    private static X509Certificate trustedRoot() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            store.load(in, null);
        }
        for (String alias : Collections.list(store.aliases())) {
            Certificate cert = store.getCertificate(alias);
            if (cert instanceof X509Certificate && cert.getPublicKey() instanceof RSAPublicKey) {
                return (X509Certificate) cert;
            }
        }
        throw new AssertionError("no RSA root");
    }

    @Test
    public void serverChainsAreRefusedUnlessTrustedAndPinned() throws Exception {
        PubKeyManager manager = new PubKeyManager();
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "RSA"));
        X509Certificate[] root = {trustedRoot()};
        assertEquals("checkServerTrusted: AuthType is not RSA",
                assertThrows(CertificateException.class, () -> manager.checkServerTrusted(root, "ECDHE_ECDSA")).getMessage());
        assertEquals("Signature mismatch",
                assertThrows(CertificateException.class, () -> manager.checkServerTrusted(root, "ECDHE_RSA")).getMessage());
        X509Certificate[] untrusted = {vendor()};
        assertTrue(assertThrows(CertificateException.class, () -> manager.checkServerTrusted(untrusted, "RSA")).getCause() != null);
    }

    private static SSLSession session(String peerHost, Certificate cert) {
        return (SSLSession) Proxy.newProxyInstance(PinningTest.class.getClassLoader(), new Class<?>[] {SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerHost") ? peerHost
                        : method.getName().equals("getPeerCertificates") ? new Certificate[] {cert} : null);
    }

    @Test
    public void onlyTheServiceHostWithTheVendorSubjectPassesTheFallback() throws Exception {
        AppHostVerifier verifier = new AppHostVerifier();
        assertTrue(verifier.verify("app.service.example", session("app.service.example", vendor())));
        assertFalse(verifier.verify("app.service.example", session("app.service.example", trustedRoot())));
        assertFalse(verifier.verify("other.example", session("other.example", vendor())));
    }
}
