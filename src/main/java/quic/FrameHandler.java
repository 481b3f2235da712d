/*
 * Callback contract for stream payloads, stream start and end, and completion.
 */
package quic;

import java.nio.ByteBuffer;

public interface FrameHandler
{
    void onPayload(QuicStream stream, ByteBuffer payload);

    void onStart(QuicStream stream);
    void onEnd(QuicStream stream);

    boolean isComplete(QuicStream stream);
}
