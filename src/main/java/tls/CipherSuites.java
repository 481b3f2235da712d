/*
 * Re-exports agent15's TLS_AES_128_GCM_SHA256 constant; the private constructor keeps the class
 * from being instantiated.
 */
package tls;

import tech.kwik.agent15.TlsConstants.CipherSuite;

/**
 * The cipher suites offered by this project.
 */
public final class CipherSuites {
    public static final CipherSuite TLS_AES_128_GCM_SHA256 = CipherSuite.TLS_AES_128_GCM_SHA256;

    private CipherSuites() {
    }
}
