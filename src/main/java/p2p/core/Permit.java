/*
 * Single-method contract: implementers report whether a session's lease can be renewed.
 */
package p2p.core;

/**
 * The lease of a session.
 */
public interface Permit {
    boolean isRenewable();
}
