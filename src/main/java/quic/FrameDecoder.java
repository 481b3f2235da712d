/*
 * Splits a byte stream into payloads that each begin with a varint length, and calls the
 * subclass's handlePayload once for each complete payload. decodeFrames keeps a partly filled
 * payload in buffer, with frameIndex as the next write position, so a payload split across several
 * network buffers is finished on later calls. reset drops any partial payload and sets
 * resetPending, and while it is set decodeFrames reads nothing.
 */
package quic;

import util.Logger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

// Reassembles length-prefixed payloads from incoming buffers
public abstract class FrameDecoder
{
    /**
     * Null when no payload is in progress, which bufferLength reports as 0.
     */
    byte[] buffer;
    int frameIndex;
    boolean resetPending;

    public FrameDecoder()
    {
        buffer = null;
        frameIndex = 0;
        resetPending = false;
    }

    int bufferLength()
    {
        return buffer != null ? buffer.length : 0;
    }

    void reset()
    {
        buffer = null;
        resetPending = true;
    }

    /**
     * True only when more than two bytes remain, the first byte equals 47 and the last equals 10.
     * The original position is restored afterwards, so the check consumes nothing.
     */
    public static boolean hasDelimiters(final ByteBuffer buffer)
    {
        final int position = buffer.position();
        boolean foundStart = false;
        boolean foundEnd = false;
        if (buffer.remaining() > 2)
        {
            foundStart = buffer.get() == 47;
            ((Buffer) buffer).position(buffer.limit() - 1);
            foundEnd = buffer.get() == 10;
        }
        ((Buffer) buffer).position(position);
        return foundStart && foundEnd;
    }

    /**
     * Example: a 5-byte payload whose length prefix and first 3 bytes arrive together fills 3
     * slots and keeps buffer. The next call takes the else branch, copies the last 2 bytes and
     * hands the payload on. Any bytes left after a payload are decoded by a recursive call, one
     * call level for each further payload.
     */
    static void decodeFrames(final FrameDecoder frameDecoder,
                             final QuicStream quicStream,
                             final ByteBuffer netBuffer) throws Exception
    {
        if(!frameDecoder.resetPending)
        {
            if (frameDecoder.bufferLength() == 0)
            {
                frameDecoder.buffer = readVarintBytes(netBuffer);
                frameDecoder.frameIndex = 0;

                if(frameDecoder.bufferLength() >= 0)
                {
                    final int bufferLength = Math.min(frameDecoder.bufferLength(), netBuffer.remaining());
                    for (int i = 0; i < bufferLength; i++)
                    {
                        frameDecoder.buffer[frameDecoder.frameIndex] = netBuffer.get();
                        frameDecoder.frameIndex++;
                    }
                    if(bufferLength == frameDecoder.bufferLength())
                    {
                        final byte[] bytes = Objects.requireNonNull(frameDecoder.buffer);
                        // Cleared before handlePayload, so the next call reads a fresh length
                        // prefix even if the handler throws.
                        frameDecoder.buffer = null;
                        frameDecoder.handlePayload(quicStream, ByteBuffer.wrap(bytes));
                    }
                    if(netBuffer.remaining() > 0)
                    {
                        decodeFrames(frameDecoder, quicStream, netBuffer);
                    }
                } else
                {
                    frameDecoder.buffer = null;
                    frameDecoder.frameIndex = 0;
                    throw new Exception("invalid length of < 0 : " + frameDecoder.bufferLength());
                }
            }
            else
            {
                final byte[] bytes = Objects.requireNonNull(frameDecoder.buffer);
                final int bufferLength = Math.min(frameDecoder.buffer.length - frameDecoder.frameIndex, netBuffer.remaining());
                for (int i = 0; i < bufferLength; i++)
                {
                    frameDecoder.buffer[frameDecoder.frameIndex] = netBuffer.get();
                    frameDecoder.frameIndex++;
                }
                if((frameDecoder.buffer.length - frameDecoder.frameIndex) == 0)
                {
                    // done
                    frameDecoder.buffer = null;
                    frameDecoder.frameIndex += 1;
                    frameDecoder.handlePayload(quicStream, ByteBuffer.wrap(bytes));
                }
                if(netBuffer.remaining() > 0)
                {
                    decodeFrames(frameDecoder, quicStream, netBuffer);
                }
            }
        }
    }

    /**
     * Returns a zero-filled array sized by the varint length, and a negative length throws
     * IllegalArgumentException. An empty buffer returns Logger.EMPTY_BYTES without reading
     * anything.
     */
    public static byte[] readVarintBytes(final ByteBuffer buffer)
    {
        Objects.requireNonNull(buffer);
        if (buffer.remaining() == 0)
        {
            return Logger.EMPTY_BYTES;
        }
        int length = Logger.readUvarint(buffer);
        if (length < 0)
        {
            throw new IllegalArgumentException("invalid length of < 0 : " + length);
        }
        return new byte[length];
    }

    public String toString()
    {
        return "State{" +
                "frameIndex=" + frameIndex +
                ", reset=" + resetPending +
                '}';
    }

    /**
     * Receives each complete payload, wrapped in a ByteBuffer at position 0.
     */
    protected abstract void handlePayload(QuicStream stream, ByteBuffer payload) throws Exception;
}
