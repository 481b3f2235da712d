/*
 * Checked exception carrying a transport error code from TransportErrorCode, with the constant's
 * name as its message. Creating one with any code other than NO_ERROR also prints it to
 * System.err.
 */
package quic;

public final class QuicTransportException
    extends Exception
{
    private final long errorCode;

    public enum TransportErrorCode
    {

        // @formatter:off
        NO_ERROR(0x00),
        INTERNAL_ERROR(0x01),
        CONNECTION_REFUSED(0x02),
        FLOW_CONTROL_ERROR(0x03),
        STREAM_LIMIT_ERROR(0x04),
        STREAM_STATE_ERROR(0x05),
        FINAL_SIZE_ERROR(0x06),
        FRAME_ENCODING_ERROR(0x07),
        TRANSPORT_PARAMETER_ERROR(0x08),
        CONNECTION_ID_LIMIT_ERROR(0x09),
        PROTOCOL_VIOLATION(0x0a),
        INVALID_TOKEN(0x0b),
        APPLICATION_ERROR(0x0c),
        CRYPTO_BUFFER_EXCEEDED(0xd),
        KEY_UPDATE_ERROR(0xe),
        AEAD_LIMIT_REACHED(0xf),
        NO_VIABLE_PATH(0x10),
        CRYPTO_ERROR(0x100),
        VERSION_NEGOTIATION_ERROR(0x11);
        // @formatter:on
        private final short code;

        TransportErrorCode(int code)
        {
            // Stored as a short. The largest code here, CRYPTO_ERROR at 0x100, still fits, and
            // getErrorCode widens the value to long.
            this.code = (short) code;
        }

        public short getCode()
        {
            return code;
        }
    }

    public QuicTransportException(TransportErrorCode transportError)
    {
        super(transportError.name());
        this.errorCode = transportError.getCode();
        if (this.errorCode != 0)
        {
            System.err.println("TransportError " + this);
        }
    }

    public long getErrorCode()
    {
        return errorCode;
    }

    public String getReason()
    {
        return getMessage();
    }

    /**
     * Formats as the code followed by the name, for example "7 FRAME_ENCODING_ERROR".
     */
    public String toString()
    {
        return errorCode + " " + getMessage();
    }
}
