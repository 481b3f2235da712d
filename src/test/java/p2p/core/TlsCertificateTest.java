/*
 * Tests the certificate built from a PrivateIdentity. It must pass PeerTrustManager as both client
 * and server and yield the same PeerId. A two-certificate chain, or a certificate whose extension
 * is signed by another key pair, must be refused.
 */
package p2p.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.Test;

import crypto.ed25519.Ed25519Signer.KeyPair;

public class TlsCertificateTest {

    /**
     * Takes the public key from one pair and the secret seed from another. Two different pairs
     * give an identity whose parts do not match.
     */
    private static PrivateIdentity identity(KeyPair publicKey, KeyPair privateKey) {
        return new PrivateIdentity(new PeerId(publicKey.getPublicKey()), privateKey.getSecretSeed());
    }

    @Test
    public void generatedCertificateIsTrustedAndCarriesIdentity() throws Exception {
        KeyPair keys = KeyPair.generate();
        PrivateIdentity identity = identity(keys, keys);
        X509Certificate certificate = TlsCertificate.generate(identity).getCertificate();
        PeerTrustManager trustManager = new PeerTrustManager();
        trustManager.checkClientTrusted(new X509Certificate[]{certificate}, "EC");
        trustManager.checkServerTrusted(new X509Certificate[]{certificate}, "EC");
        PeerId publicKey = PeerId.fromCertificate(certificate);
        assertEquals(identity.getPublicKey(), publicKey);
        String peerId = publicKey.toPeerId();
        // The printed peer id must have a fixed prefix and a length of 52 characters.
        assertTrue(peerId, peerId.startsWith("12D3KooW") && peerId.length() == 52);

        // The test expects only a chain of exactly one certificate to be accepted.
        X509Certificate[] chain = {certificate, certificate};
        assertThrows(CertificateException.class, () -> trustManager.checkClientTrusted(chain, "EC"));
        assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(chain, "EC"));
    }

    @Test
    public void extensionSignedByAnotherKeyIsRefused() throws Exception {
        X509Certificate certificate = TlsCertificate.generate(
                identity(KeyPair.generate(), KeyPair.generate())).getCertificate();
        assertThrows(CertificateException.class, () -> new PeerTrustManager()
                .checkServerTrusted(new X509Certificate[]{certificate}, "EC"));
        assertThrows(IllegalStateException.class, () -> PeerId.fromCertificate(certificate));
    }
}
