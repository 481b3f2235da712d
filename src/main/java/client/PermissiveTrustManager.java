/*
 * Both check methods return without inspecting the chain, so no client or server certificate is
 * ever rejected here; getAcceptedIssuers reports Logger.EMPTY_CERTIFICATES.
 */
package client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import util.Logger;

/**
 * Trusts every certificate; the caller checks the peer id itself.
 */
public final class PermissiveTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return Logger.EMPTY_CERTIFICATES;
    }
}
