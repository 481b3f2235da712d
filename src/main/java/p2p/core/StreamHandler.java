/*
 * Callbacks for one protocol's QUIC stream lifecycle, as dispatched by Router; only onData
 * declares a checked exception.
 */
package p2p.core;

import quic.QuicStream;

public interface StreamHandler {

    void onOpen(QuicStream stream);

    void onReset(QuicStream stream);

    void onData(QuicStream stream, byte[] data) throws Exception;

    void onClose(QuicStream stream);
}
