/*
 * Serves requests on bidirectional streams of a server connection. A payload is parsed as a type,
 * a varint length and a body, and handed to the responder as an Envelope from this peer. The reply
 * is written back with the same framing and the stream is finished. Each stream gets its own
 * adapter around this one handler.
 */
package quic.handler;

import p2p.core.Address;
import p2p.core.Envelope;
import p2p.core.PeerId;
import p2p.core.Responder;
import quic.ProtocolConnection;
import quic.QuicStream;
import quic.ServerConnection;
import util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Function;

public final class RequestHandler extends FrameHandler implements ProtocolConnection {

    private final PeerId connectionId;
    private final Responder streamFactory;

    public RequestHandler(ServerConnection connection, PeerId connectionId, Responder streamFactory) {
        super(connection);
        this.connectionId = connectionId;
        this.streamFactory = streamFactory;
    }

    private static void sendBadRequest(QuicStream stream) {
        stream.write(true, buildHeader((short) 400, 0));
    }

    private ByteBuffer[] buildResponse(ByteBuffer payload) {
        ByteBuffer[] buffers = new ByteBuffer[2];
        short type = payload.getShort();
        int length = Logger.readVarint(payload);
        // The body must fill the rest of the payload exactly: the length may not exceed the bytes
        // left, and nothing may follow the body.
        Logger.checkState(length >= 0 && length <= payload.remaining(), "Invalid payload length");
        byte[] buffer = new byte[length];
        payload.get(buffer);
        Logger.checkState(!payload.hasRemaining(), "Still data available");
        Address source = Address.of(this.connectionId, connection.getRemoteAddress());
        Envelope envelope = new Envelope(source, type, buffer);
        p2p.core.Packet response = this.streamFactory.respond(envelope);
        byte[] bytes = response.getPayload();
        // A reply without a payload fails here and ends as a 400 in handlePayload.
        Objects.requireNonNull(bytes);
        buffers[0] = buildHeader(response.getType(), bytes.length);
        buffers[1] = ByteBuffer.wrap(bytes);
        return buffers;
    }

    // Header layout: 2-byte type followed by the varint-encoded payload length
    static ByteBuffer buildHeader(short type, int length) {
        long size = length;
        ByteBuffer header = ByteBuffer.allocate(Logger.varintSize(size) + 2);
        header.putShort(type);
        Logger.writeVarint(header, size);
        ((Buffer) header).rewind();
        return header;
    }

    private quic.FrameHandler wrapHandler(QuicStream stream) {
        return new HandlerAdapter(this);
    }

    @Override
    protected void handlePayload(QuicStream stream, ByteBuffer payload) {
        try {
            stream.write(true, this.buildResponse(payload));
        } catch (Throwable e) {
            // Any failure, in parsing or in the responder, stops the peer's sending with code 400.
            // The handler then answers with a 400 header of length 0 and ends the stream.
            stream.stopSending(400);
            RequestHandler.sendBadRequest(stream);
        }
    }

    @Override
    public Function streamHandlerFactory() {
        return (stream) -> this.wrapHandler((QuicStream) stream);
    }
}
