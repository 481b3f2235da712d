/*
 * Subclasses agent15's CertificateWithPrivateKey without adding anything, so it can be passed
 * wherever agent15 expects a certificate paired with its key.
 */
package tls;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import tech.kwik.agent15.engine.CertificateWithPrivateKey;

/**
 * A client certificate with its private key, sent when the server asks for one.
 */
public final class Credentials extends CertificateWithPrivateKey {
    public Credentials(X509Certificate certificate, PrivateKey privateKey) {
        super(certificate, privateKey);
    }
}
