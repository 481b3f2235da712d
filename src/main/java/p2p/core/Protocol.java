/*
 * Lists the two ALPN protocols; the constant names are the negotiated strings themselves.
 */
package p2p.core;

/**
 * The ALPN protocol of a connection; name() is the string negotiated in the TLS handshake.
 */
public enum Protocol {
    libp2p, pns
}
