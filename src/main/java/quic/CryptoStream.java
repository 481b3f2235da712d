package quic;

import tls.ConnectionClosedException;
import tls.ConnectionError;
import tls.CodecException;
import tls.CryptoData;
import tls.CryptoProcessor;
import tls.Encodable;
import tls.EncryptionLevel;
import tls.FrameException;
import tls.KeySet;
import tls.ProcessingException;
import tls.ProtectionContext;
import tls.ProtocolError;
import tls.StreamException;
import tls.TransportException;
import tls.PacketDecodeException;
import tls.ValidationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reassembles received crypto frames and queues outgoing crypto data.
 */
final class CryptoStream {

    private final Queue<ByteBuffer> outgoing = new ConcurrentLinkedDeque<>();
    private final AtomicInteger sentOffset = new AtomicInteger(0); // start of send buffer (offset in output stream)
    /**
     * queuedOffset minus sentOffset is the number of bytes waiting to be framed.
     */
    private final AtomicInteger queuedOffset = new AtomicInteger(0); // total bytes queued for sending
    private final boolean isClient;
    private final CryptoProcessor cryptoProcessor;
    private final SortedSet receivedFrames = new TreeSet();
    private long readOffset = 0;
    private final EncryptionLevel level;
    private final PendingQueue scheduler;
    private final KeySet keys;
    private final int version;


    /**
     * Creates a crypto stream.
     * @param version the protocol version
     * @param space the packet number space of the stream
     * @param peer true if this side is not the client
     * @param keySet the keys
     * @param scheduler the queue for outgoing frames
     */
    CryptoStream(int version, PacketNumberSpace space, boolean peer, KeySet keySet, PendingQueue scheduler) {
        this.version = version;
        this.isClient = !peer;
        this.keys = keySet;
        this.scheduler = scheduler;
        // Any other space, Initial included, maps to EncryptionLevel.None.
        this.level = (space == PacketNumberSpace.Handshake) ? EncryptionLevel.Handshake : (space == PacketNumberSpace.App) ? EncryptionLevel.Application : EncryptionLevel.None;
        this.cryptoProcessor = new CryptoProcessor(this::parseCryptoFrame);
    }

    private boolean addFrame(FrameReader.CryptoFrame frame) {
        // Frames that overlap readOffset are kept. fillBuffer copies only their unread part.
        if (frame.getEnd() > readOffset) {
            return receivedFrames.add(frame);
        } else {
            return false;
        }
    }

    /**
     * Returns the length of contiguous Crypto frames starting at the current read offset.
     *
     * @return The length of contiguous crypto frames from the current read offset, or 0 if
     * the received buffered crypto frames are not contiguous from  the current read offset
     */
    private int contiguousLength() {
        if (receivedFrames.isEmpty()) {
            return 0;
        }
        long offset = readOffset;
        int length = 0;
        for (Object f : receivedFrames) {
            FrameReader.CryptoFrame frame = (FrameReader.CryptoFrame) f;
            // Overlapping bytes are counted once: with readOffset 0 and frames covering 0–100 and
            // 50–150, the result is 150.
            if (frame.getOffset() > offset) {
                break; // hole
            } else if (frame.getEnd() > offset) {
                length += (int) (frame.getEnd() - offset);
                offset = frame.getEnd();
            }
        }
        return length;
    }

    private int tryParseLength() {
        // The four header bytes may span several frames; 0 is returned until all are present.
        byte[] header = new byte[4];
        int found = 0;
        for (Object f : receivedFrames) {
            FrameReader.CryptoFrame frame = (FrameReader.CryptoFrame) f;
            if (frame.getOffset() > readOffset + found) {
                break; // hole, cannot fill buffer
            }
            for (long at = readOffset + found; found < 4 && at < frame.getEnd(); found++, at++) {
                header[found] = frame.getData()[(int) (at - frame.getOffset())];
            }
            if (found == 4) {
                // receive adds 4 to this value, so it excludes a 4-byte header that starts at
                // readOffset.
                return BigEndian.readInt(header, 1, 3);
            }
        }
        return 0;
    }

    private Encodable parseCryptoFrame(ByteBuffer in, ProtectionContext context) throws PacketDecodeException {
        Encodable encodable = null;
        // mark and reset leave the position unchanged, so decode also sees the type bytes. The
        // mask turns the signed short into 0 to 65535. Unknown types yield null.
        in.mark();
        int type = in.getShort();
        in.reset();
        if (TransportParametersCodec.isParameterType(type & 0xFFFF)) {
            try {
                encodable = TransportParametersCodec.parse(version, in, isClient);
            } catch (IOException e) {
                throw new PacketDecodeException(e.getClass().getSimpleName() + " " + e.getMessage());
            }
        }
        return encodable;
    }


    private void fillBuffer(ByteBuffer buffer) {
        Iterator i = receivedFrames.iterator();
        while (i.hasNext() && buffer.remaining() > 0) {
            FrameReader.CryptoFrame frame = (FrameReader.CryptoFrame) i.next();
            if (frame.getOffset() <= readOffset) {
                if (frame.getEnd() > readOffset) {
                    // Equals getEnd() minus readOffset, the unread part of this frame.
                    long available = (frame.getOffset() - readOffset) + frame.getLength();
                    int copy = (int) (Long.min((long) (buffer.limit() - buffer.position()), available));
                    buffer.put(frame.getData(), (int) (readOffset - frame.getOffset()), copy);
                    readOffset += copy;
                    // A frame is removed only when fully read. A 300-byte frame read into a
                    // 100-byte buffer stays, with readOffset at 100.
                    if (frame.getEnd() <= readOffset) {
                        i.remove();
                    }
                }
            } else {
                break; // return what is available
            }
        }
    }

    private QuicFrame createCryptoFrame(int maxLen) {
        int size = queuedOffset.get() - sentOffset.get();
        // Ten bytes are kept for the frame header.
        int bytesToSend = Integer.min(size, (maxLen - 10));
        if(bytesToSend == 0){
            return null;
        }
        // Leftover data is rescheduled so it goes in a later packet.
        if (bytesToSend < size) {
            scheduler.enqueueWithPriority(this::createCryptoFrame, 11);
        }
        byte[] data = new byte[bytesToSend];
        int offset = 0;
        while (offset < bytesToSend && !outgoing.isEmpty()) {
            ByteBuffer buffer = outgoing.peek();
            if (buffer != null) {
                int available = Integer.min(bytesToSend - offset, buffer.remaining());
                buffer.get(data, offset, available);
                if (buffer.remaining() == 0) {
                    outgoing.poll();
                }
                offset += available;
            }
        }
        // Uses the offset before advancing, so successive frames carry consecutive offsets.
        QuicFrame f = QuicFrame.crypto(sentOffset.get(), data);
        sentOffset.getAndAdd(bytesToSend);
        return f;
    }


    private void queueData(byte[] data) {
        outgoing.add(ByteBuffer.wrap(data));
        queuedOffset.getAndAdd(data.length);
        scheduler.enqueueWithPriority(this::createCryptoFrame, 11);
    }

    /**
     * Process received crypto frames; each complete message is passed to the crypto processor.
     * @param cryptoFrame the received frame
     */
    public void receive(FrameReader.CryptoFrame cryptoFrame) throws ProcessingException, FrameException, ProtocolError, TransportException, ConnectionError, ValidationException, ConnectionClosedException, StreamException, PacketDecodeException, CodecException {
        if (addFrame(cryptoFrame)) {
            // Loops so that several complete messages arriving together are all processed.
            for(int length = tryParseLength(); length>0; length = tryParseLength() ) {

                int available = (int) contiguousLength();
                // Adds the 4-byte header, so a length of 288 needs 292 contiguous bytes before
                // processing.
                length += 4;
                if(available < length){
                    return; //wait,
                }


                ByteBuffer buffer = ByteBuffer.allocate(length);
                fillBuffer(buffer);
                buffer.flip();
                cryptoProcessor.process(buffer, keys, level);
            }
        }
    }

    /**
     * The send and receive offsets are left unchanged.
     */
    public void clearBuffers() {
        receivedFrames.clear();
        outgoing.clear();
    }

    public void receiveCryptoFrame(CryptoData error) {
        // Queues the bytes as outgoing crypto data.
        queueData(error.getBytes());
    }
}
