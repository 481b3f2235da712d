package tls;

/**
 * Initial-level message of a server: its ServerHello.
 */
public final class InitialMessage extends CryptoData {
    InitialMessage(byte[] bytes) {
        super(bytes);
    }
}
