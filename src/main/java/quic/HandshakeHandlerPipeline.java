/*
 * Routes bytes from a stream into a Router as control events. onPayload feeds data through the
 * shared ControlFrameDecoder, and on a failure it resets the stream instead of letting the
 * exception escape. onStart and onEnd reset the decoder and then dispatch open and reset events,
 * each carrying the decoder's last parsed ControlMessage. The decoder and the pipeline hold the
 * same Router, so parsed messages and raw data reach the same sink as the lifecycle events.
 */
package quic;

import java.net.UnknownServiceException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import records.Frame;

import p2p.core.ControlMessage;
import p2p.core.Router;

import util.HashUtil;

public final class HandshakeHandlerPipeline extends Frame implements FrameHandler {

  private final Router sink;
  private final ControlFrameDecoder decoder;

  public HandshakeHandlerPipeline(Router sink, ControlFrameDecoder decoder) {
    this.sink = sink;
    this.decoder = decoder;
  }

  private boolean isEqual(Object o) {
    if (o == null) {
      return false;
    }
    if (HandshakeHandlerPipeline.class != o.getClass()) {
      return false;
    }
    return Arrays.equals(components(), ((HandshakeHandlerPipeline) o).components());
  }

  private Object[] components() {
    return new Object[]{sink, decoder};
  }

  @Override
  public boolean isComplete(QuicStream stream) {
    return false;
  }

  public static HandshakeHandlerPipeline wrap(Router sink) {
    // The decoder is built with the same Router as the pipeline, so messages it parses go to the
    // sink that also gets open and reset events.
    return new HandshakeHandlerPipeline(sink, new ControlFrameDecoder(sink));
  }

  @Override
  public void onPayload(QuicStream stream, ByteBuffer data) {
    // An UnknownServiceException resets the stream with code 100, and any other Throwable resets
    // it with code 500. Neither is rethrown.
    try {
      FrameDecoder.decodeFrames(decoder, stream, data);
    } catch (UnknownServiceException e) {
      stream.resetStream(100L);
    } catch (Throwable e) {
      stream.resetStream(500L);
    }
  }

  @Override
  public void onStart(QuicStream stream) {
    // The decoder is reset before dispatching, so a later stream starts from fresh decoder state.
    decoder.reset();
    sink.dispatchOpen(stream, decoder.getLastMessage());
  }

  @Override
  public void onEnd(QuicStream stream) {
    decoder.reset();
    sink.dispatchReset(stream, decoder.getLastMessage());
  }

  @Override
  public final boolean equals(Object o) {
    return isEqual(o);
  }

  @Override
  public final int hashCode() {
    return HashUtil.hash(HandshakeHandlerPipeline.class, components());
  }

  @Override
  public final String toString() {
    return HashUtil.format(components(), HandshakeHandlerPipeline.class, "sink;decoder");
  }

  /**
   * Keeps the most recently parsed ControlMessage so that later undelimited chunks, and the
   * pipeline's open and reset events, can carry it.
   */
  static class ControlFrameDecoder extends FrameDecoder {

    ControlMessage lastMessage;

    private final Router sink;

    ControlFrameDecoder(Router sink) {
      lastMessage = null;
      this.sink = sink;
    }

    @Override
    public void handlePayload(QuicStream stream, ByteBuffer data) throws Exception {
      // An empty buffer is ignored, so no event is sent and lastMessage is unchanged.
      if (data.hasRemaining()) {
        if (FrameDecoder.hasDelimiters(data)) {
          // The trailing delimiter byte is not part of the message text.
          lastMessage =
              ControlMessage.parse(new String(data.array(), 0, data.limit() - 1));
          sink.dispatchClose(stream, lastMessage);
        } else {
          // Bytes without delimiters are passed on whole, together with the last message parsed.
          // That value is null until the first delimited chunk arrives.
          sink.dispatchData(stream, lastMessage, data.array());
        }
      }
    }

    public ControlMessage getLastMessage() {
      return lastMessage;
    }
  }
}
