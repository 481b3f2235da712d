/*
 * Names each frame kind the sender builds; OutgoingPacket looks for PaddingFrame to count padded
 * packets toward bytes in flight.
 */
package quic;

/**
 * The kind of an outgoing frame, as QuicFrame tags it.
 */
public enum FrameType {
    AckFrame,
    ConnectionCloseFrame,
    CryptoFrame,
    DataBlockedFrame,
    HandshakeDoneFrame,
    MaxDataFrame,
    MaxStreamDataFrame,
    MaxStreamsFrame,
    NewConnectionIdFrame,
    PaddingFrame,
    PathResponseFrame,
    PingFrame,
    ResetStreamFrame,
    RetireConnectionIdFrame,
    StopSendingFrame,
    StreamDataBlockedFrame,
    StreamFrame
}
