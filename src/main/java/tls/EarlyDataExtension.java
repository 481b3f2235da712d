/*
 * Encodes by creating agent15's early_data extension and returning its bytes, anew on every call.
 */
package tls;

/**
 * The early_data extension; a server sends it only when it accepts 0-RTT data.
 */
public final class EarlyDataExtension extends Encodable {
    @Override
    public byte[] encode() {
        return new tech.kwik.agent15.extension.EarlyDataExtension().getBytes();
    }
}
