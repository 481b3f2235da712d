/*
 * TLS trust manager for self-signed libp2p certificates. Client and server checks are identical:
 * each takes exactly one certificate, verifies its validity period and its self-signature,
 * requires the libp2p extension OID from TlsCertificate, and requires a PeerId to be derived from
 * it. Any failure inside is logged and rethrown as CertificateException, and authType is ignored.
 */
package p2p.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import util.Logger;

public final class PeerTrustManager implements X509TrustManager {

    /**
     * Throws on the first failed check; returning normally means the certificate passed every one.
     */
    public static void verifyLibp2pExtension(X509Certificate certificate)
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            SignatureException,
            CertificateException {

        // checkValidity compares the current time with the validity window, and verifying with the
        // certificate's own public key accepts only self-signed certificates.
        certificate.checkValidity();
        certificate.verify(certificate.getPublicKey());
        // The libp2p OID may be critical only if it is the sole critical extension: {libp2p}
        // passes, {libp2p, X} and {X} fail on the emptiness check, and an empty set falls through
        // to the non-critical check.
        Set<String> unhandledExtensions = certificate.getCriticalExtensionOIDs();
        boolean onlyContainsLIBP2P = false;
        if (unhandledExtensions.contains(TlsCertificate.extensionOidText()) && unhandledExtensions.size() == 1) {
            onlyContainsLIBP2P = true;
        } else {
            Logger.require(unhandledExtensions.isEmpty(), "unknown critical extensions");
        }
        // If the OID was not the sole critical extension, it must appear among the non-critical
        // ones.
        Logger.require(onlyContainsLIBP2P || certificate.getNonCriticalExtensionOIDs().contains(TlsCertificate.extensionOidText()), "libp2p Public Key Extension is missing");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        // Checked before the try, so this exception is thrown directly without being logged.
        if (chain.length != 1) {
            throw new CertificateException("only one certificate allowed");
        }
        try {
            for (X509Certificate certificate : chain) {
                verifyLibp2pExtension(certificate);
                // A null PeerId triggers NullPointerException, which the catch turns into
                // CertificateException.
                PeerId publicKey = PeerId.fromCertificate(certificate);
                Objects.requireNonNull(publicKey);
            }

        } catch (Throwable throwable) {
            Logger.logError(throwable);
            throw new CertificateException(throwable);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        // Same single-certificate rule and checks as checkClientTrusted.
        if (chain.length != 1) {
            throw new CertificateException("only one certificate allowed");
        }
        try {
            for (X509Certificate certificate : chain) {
                verifyLibp2pExtension(certificate);
                PeerId publicKey = PeerId.fromCertificate(certificate);
                Objects.requireNonNull(publicKey);
            }

        } catch (Throwable throwable) {
            Logger.logError(throwable);
            throw new CertificateException(throwable);
        }

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns Logger.EMPTY_CERTIFICATES, so no issuer is advertised.
        return Logger.EMPTY_CERTIFICATES;
    }
}
