/*
 * Forwards stream bytes and lifecycle events to a ConnectionCallback. Payloads go through a
 * FrameDecoder, which by default is a DatagramForwarder holding the same callback. Decode failures
 * reset the stream and are then reported through onError, which also resets the decoder. Start and
 * end events reset the decoder before calling onOpen or onClose.
 */
package quic;

import java.net.UnknownServiceException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import records.Frame;

import util.HashUtil;

public final class PacketHandlerPipeline extends Frame implements FrameHandler {

  private final ConnectionCallback handler;
  private final FrameDecoder decoder;

  public PacketHandlerPipeline(ConnectionCallback handler, FrameDecoder decoder) {
    this.handler = handler;
    this.decoder = decoder;
  }

  private boolean isEqual(Object o) {
    if (o == null) {
      return false;
    }
    if (PacketHandlerPipeline.class != o.getClass()) {
      return false;
    }
    return Arrays.equals(components(), ((PacketHandlerPipeline) o).components());
  }

  private Object[] components() {
    return new Object[]{handler, decoder};
  }

  public static PacketHandlerPipeline wrap(ConnectionCallback handler) {
    // The forwarder and the pipeline share one callback, so decoded messages and lifecycle events
    // reach the same handler.
    return new PacketHandlerPipeline(handler, new DatagramForwarder(handler));
  }

  @Override
  public boolean isComplete(QuicStream stream) {
    return false;
  }

  public void onError(Throwable throwable) {
    // The decoder is reset before the callback is told, so decoding starts from fresh state after
    // an error.
    decoder.reset();
    handler.onError(throwable);
  }

  @Override
  public void onPayload(QuicStream stream, ByteBuffer data) {
    try {
      FrameDecoder.decodeFrames(decoder, stream, data);
    } catch (UnknownServiceException e) {
      stream.resetStream(100L);
      onError(e);
    } catch (Throwable t) {
      stream.resetStream(500L);
      onError(t);
    }
  }

  @Override
  public void onStart(QuicStream stream) {
    decoder.reset();
    handler.onOpen(stream);
  }

  @Override
  public void onEnd(QuicStream stream) {
    decoder.reset();
    handler.onClose(stream);
  }

  @Override
  public final boolean equals(Object o) {
    return isEqual(o);
  }

  @Override
  public final int hashCode() {
    return HashUtil.hash(PacketHandlerPipeline.class, components());
  }

  @Override
  public final String toString() {
    return HashUtil.format(components(), PacketHandlerPipeline.class, "handler;decoder");
  }

  /**
   * Passes each non-empty chunk without delimiters to onMessage as the buffer's backing array.
   * Chunks that contain delimiters are dropped.
   */
  static class DatagramForwarder extends FrameDecoder {

    private final ConnectionCallback handler;

    DatagramForwarder(ConnectionCallback handler) {
      this.handler = handler;
    }

    @Override
    public void handlePayload(QuicStream stream, ByteBuffer data) {
      if (data.hasRemaining() && !FrameDecoder.hasDelimiters(data)) {
        handler.onMessage(stream, data.array());
      }
    }
  }
}
