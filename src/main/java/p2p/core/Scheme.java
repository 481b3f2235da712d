/*
 * Enumerates URI scheme names in lowercase, so name() gives the scheme text directly, e.g. https.
 */
package p2p.core;

public enum Scheme {
    https, http, pns, ipfs, magnet, file
}
