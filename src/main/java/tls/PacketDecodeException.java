package tls;

import tech.kwik.agent15.alert.DecodeErrorException;

/**
 * A malformed extension; sent as a decode_error alert.
 */
public class PacketDecodeException extends DecodeErrorException {
    public PacketDecodeException(String message) {
        super(message);
    }
}
