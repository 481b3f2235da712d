package tls;

import tech.kwik.agent15.engine.MessageProcessor;

/**
 * The handshake state that received crypto data is processed against.
 */
public abstract class KeySet {
    abstract MessageProcessor processor();
}
