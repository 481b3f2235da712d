/*
 * Encodes a TransportParameters value into an extension block and parses such a block back into
 * one. encode writes a 2-byte type of 0x39 and a 2-byte length that it fills in at the end, then
 * one id-length-value entry per parameter; some entries are written only on the client side. parse
 * checks the type and hands the entries to readParameters, which starts from default values and
 * overwrites one for each id it finds. parse then checks that exactly the declared length was
 * consumed.
 */
package quic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import tls.Encodable;
import util.HashUtil;
import util.Logger;

final class TransportParametersCodec extends Encodable
{
    /**
     * Wire ids for each parameter. readParameters compares each decoded id with these values and
     * skips any id that has no constant.
     */
    enum TransportParameterId
    {
        // @formatter:off
        original_destination_connection_id(0x00),
        max_idle_timeout(0x01),
        stateless_reset_token(0x02),
        max_udp_payload_size(0x03),
        initial_max_data(0x04),
        initial_max_stream_data_bidi_local(0x05),
        initial_max_stream_data_bidi_remote(0x06),
        initial_max_stream_data_uni(0x07),
        initial_max_streams_bidi(0x08),
        initial_max_streams_uni(0x09),
        ack_delay_exponent(0x0a),
        max_ack_delay(0x0b),
        disable_active_migration(0x0c),
        preferred_address(0x0d),
        active_connection_id_limit(0x0e),
        initial_source_connection_id(0x0f),
        retry_source_connection_id(0x10),
        version_information(0x11),
        max_datagram_frame_size(0x20);
        // @formatter:on

        public final int id;

        TransportParameterId(int id)
        {
            this.id = id;
        }
    }

    private final int version;
    private final TransportParameters parameters;
    /**
     * Controls which entries encode writes: the original destination id, the reset token and the
     * retry source id are written only when this is false.
     */
    private final boolean server;

    TransportParametersCodec(int version, TransportParameters parameters, boolean server)
    {
        this.version = version;
        this.parameters = parameters;
        this.server = server;
    }


    /**
     * Writes the id, then the value's varintSize as the length, then the value itself. The
     * declared length therefore always equals the number of bytes a varint reader consumes for
     * that value.
     */
    private static void encodeVarintParameter(ByteBuffer buffer, int parameterType, long parameterValue)
    {
        Logger.writeVarint(buffer, parameterType);
        Logger.writeVarint(buffer, Logger.varintSize(parameterValue));
        Logger.writeVarint(buffer, parameterValue);
    }

    /**
     * Connection ids are written as raw big-endian integers, not varints: a length of 8 then
     * putLong for a Long, or a length of 4 then putInt for an Integer. Any other Number type, and
     * null, falls through to IllegalStateException, because instanceof is false for null.
     */
    private static void encodeNumberParameter(ByteBuffer buffer, int parameterType, Number parameterValue)
    {
        Logger.writeVarint(buffer, parameterType);
        if(parameterValue instanceof Long)
        {
            Logger.writeVarint(buffer, 8);
            buffer.putLong(((Long) parameterValue).longValue());
        } else if(parameterValue instanceof Integer)
        {
            Logger.writeVarint(buffer, 4);
            buffer.putInt(((Integer) parameterValue).intValue());
        } else
        {
            throw new IllegalStateException("not supported");
        }
    }

    /**
     * The array's length becomes the length field. A null array throws NullPointerException, which
     * is why the callers check for null first.
     */
    private static void encodeBytesParameter(ByteBuffer buffer, int parameterType, byte[] parameterValues)
    {
        Logger.writeVarint(buffer, parameterType);
        Logger.writeVarint(buffer, parameterValues.length);
        buffer.put(parameterValues);
    }


    private static void putVarintParameter(ByteBuffer buffer,
                                          TransportParameterId parameterId,
                                          long parameterValue)
    {
        encodeVarintParameter(buffer, parameterId.id, parameterValue);
    }

    private static void putNumberParameter(ByteBuffer buffer,
                                           TransportParameterId parameterId,
                                           Number parameterValue)
    {
        encodeNumberParameter(buffer, parameterId.id, parameterValue);
    }
    private static void putBytesParameter(ByteBuffer buffer,
                                          TransportParameterId parameterId,
                                          byte[] parameterValue)
    {
        encodeBytesParameter(buffer, parameterId.id, parameterValue);
    }


    /**
     * An empty array counts as all zero. readPreferredAddress uses this to map an all-zero address
     * field to null.
     */
    private static boolean isAllZero(byte[] arr)
    {
        for (byte value : arr)
        {
            if (value != 0)
            {
                return false;
            }
        }
        return true;
    }

    private boolean sameFields(Object that)
    {
        if (that == null)
            return false;
        if (TransportParametersCodec.class != that.getClass())
            return false;
        return Arrays.equals(fieldValues(), ((TransportParametersCodec) that).fieldValues());
    }

    private Object[] fieldValues()
    {
        return new Object[]{
                version,
                parameters,
                server
        };
    }

    public static TransportParametersCodec create(int version, TransportParameters parameters, boolean server)
    {
        return new TransportParametersCodec(version, parameters, server);
    }


    /**
     * Accepts only the single type value that encode also writes.
     */
    public static boolean isParameterType(int type)
    {
        return 0x39 == type;
    }


    /**
     * Expects the buffer to be positioned at the 2-byte type. The type is compared as an unsigned
     * value, and a wrong type throws IllegalStateException. readParameters keeps reading while its
     * position is below the start plus the declared length.
     */
    public static TransportParametersCodec parse(int version, ByteBuffer buffer, boolean server) throws IOException
    {
        short type = buffer.getShort();
        if (!isParameterType(type & 0xFFFF))
        {
            throw new IllegalStateException();
        }
        short parameterLength = buffer.getShort();
        int startPosition = buffer.position();
        TransportParameters transportParameters = readParameters(startPosition, parameterLength, buffer);
        // Catches a final entry that runs past the declared end. Example: with a declared length
        // of 10 and a last entry ending 12 bytes in, the difference is 12, so IOException is
        // thrown.
        if (buffer.position() - startPosition != parameterLength)
        {
            throw new IOException("Invalid transport parameter");
        }
        return new TransportParametersCodec(version, transportParameters, server);
    }

    /**
     * Reads these fields in order: a 4-byte IPv4 address, a 2-byte port, a 16-byte IPv6 address, a
     * 2-byte port, a 1-byte id length, that many id bytes, then a 16-byte reset token. Ports are
     * big-endian and unsigned, so the bytes 0x01 0xBB give 1 * 256 + 187 = 443. An all-zero
     * address becomes null, and at least one of the two addresses must be present.
     */
    private static TransportParameters.PreferredAddress readPreferredAddress(ByteBuffer buffer) throws IOException
    {
        try
        {
            byte[] ipv4Address = new byte[4];
            buffer.get(ipv4Address);

            InetAddress ipv4Inetaddress =
                    isAllZero(ipv4Address) ? null : InetAddress.getByAddress(ipv4Address);

            int ipv4Port =
                    ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);

            byte[] ipv6Address = new byte[16];
            buffer.get(ipv6Address);

            InetAddress ipv6Inetaddress =
                    isAllZero(ipv6Address) ? null : InetAddress.getByAddress(ipv6Address);

            int ipv6Port =
                    ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);

            if ((ipv4Inetaddress == null) && (ipv6Inetaddress == null))
            {
                // no address included => invalid preferred address
                throw new IOException("Invalid preferred address");
            }

            // The length byte is masked to the range 0 to 255 before it sizes the array.
            byte[] connectionId = new byte[buffer.get() & 0xff];
            buffer.get(connectionId);
            byte[] statelessResetToken = new byte[16];
            buffer.get(statelessResetToken);
            return new TransportParameters.PreferredAddress(
                    ipv4Inetaddress, ipv4Port, ipv6Inetaddress, ipv6Port, connectionId, statelessResetToken);
        } catch (UnknownHostException e)
        {
            // getByAddress throws this for an address of the wrong length. It is rethrown as
            // IOException so that parse reports a single checked type.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Each variable starts at the value used when the peer omits that parameter, for example 65527
     * for the UDP payload size, 3 for the ack delay exponent, 25 for the max ack delay and 2 for
     * the active connection id limit. If a parameter appears twice, the last value read wins.
     * Unknown ids are read into a throwaway array so the loop can move past them.
     */
    private static TransportParameters readParameters(int startPosition, int parameterLength, ByteBuffer buffer) throws IOException
    {
        Number originalDestinationconnectionId = null;
        int maxIdleTimeout = 0;
        byte[] statelessResetToken = null;
        int maxUdpPayloadSize = 65527;
        int initialMaxData = 0;
        int initialMaxStreamDataBidiLocal = 0;
        int initialMaxStreamDataBidiRemote = 0;
        int initialMaxStreamDataUni = 0;
        int initialMaxStreamsBidi = 0;
        int initialMaxStreamsUni = 0;
        int ackDelayExponent = 3;
        int maxAckDelay = 25;
        boolean disableActiveMigration = false;
        TransportParameters.PreferredAddress preferredAddress = null;
        int activeConnectionIdLimit = 2;
        Number initialSourceConnectionId = null;
        byte[] retrySourceConnectionId = null;
        TransportParameters.VersionInformation versionInformation = null;

        int maxDatagramFrameSize = 0;

        while (buffer.position() < parameterLength + startPosition)
        {
            long id = Logger.readVarLong(buffer);
            int valueLength = Logger.readVarint(buffer);
            // Rejects a declared length larger than what is left in the buffer, before any of the
            // value is read.
            if(buffer.remaining() < valueLength)
            {
                throw new IOException("Invalid transport parameter extension");
            }
            int startValuePosition = buffer.position();

            // raw fixed-size value, not a varint
            if (id == TransportParameterId.original_destination_connection_id.id)
            {
                if(valueLength == 4)
                {
                    originalDestinationconnectionId = buffer.getInt();
                } else if(valueLength == 8)
                {
                    originalDestinationconnectionId = buffer.getLong();
                } else
                {
                    throw new IOException("Invalid transport parameter extension");
                }

            }

            else if (id == TransportParameterId.max_idle_timeout.id)
            {
                // This and the limits below are read with readVarint. The size check after the
                // branch confirms that the varint filled exactly its declared length.
                maxIdleTimeout = Logger.readVarint(buffer);
            }

            // raw fixed-size value, not a varint
            else if (id == TransportParameterId.stateless_reset_token.id)
            {
                // Always reads 16 bytes, whatever the declared length, so any other length fails
                // the size check after the branch.
                statelessResetToken = new byte[16];
                buffer.get(statelessResetToken);
            }

            else if (id == TransportParameterId.max_udp_payload_size.id)
            {
                maxUdpPayloadSize = Logger.readVarint(buffer);
            }

            else if (id == TransportParameterId.initial_max_data.id)
            {
                initialMaxData = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.initial_max_stream_data_bidi_local.id)
            {
                initialMaxStreamDataBidiLocal = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.initial_max_stream_data_bidi_remote.id)
            {
                initialMaxStreamDataBidiRemote = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.initial_max_stream_data_uni.id)
            {
                initialMaxStreamDataUni = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.initial_max_streams_bidi.id)
            {
                initialMaxStreamsBidi = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.initial_max_streams_uni.id)
            {
                initialMaxStreamsUni = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.ack_delay_exponent.id)
            {
                ackDelayExponent = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.max_ack_delay.id)
            {
                maxAckDelay = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.disable_active_migration.id)
            {
                // Reads no value bytes, so a nonzero length for this id fails the size check
                // below.
                disableActiveMigration = true;
            }
            else if (id == TransportParameterId.preferred_address.id)
            {
                preferredAddress = readPreferredAddress(buffer);
            }
            else if (id == TransportParameterId.active_connection_id_limit.id)
            {
                // Read as a 64-bit varint, then narrowed to int.
                activeConnectionIdLimit = (int)Logger.readVarLong(buffer);
            }
            else if (id == TransportParameterId.max_datagram_frame_size.id)
            {
                maxDatagramFrameSize = Logger.readVarint(buffer);
            }
            else if (id == TransportParameterId.initial_source_connection_id.id)
            {
                if(valueLength == 4)
                {
                    initialSourceConnectionId = buffer.getInt();
                } else if(valueLength == 8)
                {
                    initialSourceConnectionId = buffer.getLong();
                } else
                {
                    throw new IOException("Invalid transport parameter extension");
                }
            }
            else if (id == TransportParameterId.retry_source_connection_id.id)
            {
                // Sized by the declared length, so any length is accepted here.
                retrySourceConnectionId = new byte[valueLength];
                buffer.get(retrySourceConnectionId);
            }
            else if (id == TransportParameterId.version_information.id)
            {
                // Example: a length of 12 gives a chosen version and two other versions. A length
                // of 4 gives an empty list of other versions, and a length of 0 or 6 throws.
                if(valueLength % 4 != 0 || valueLength < 4)
                {
                    throw new IOException("invalid parameters size");
                }
                int chosenVersion = buffer.getInt();

                List<Integer> otherVersions = new ArrayList<>();
                for(int i = 0; i < valueLength / 4 - 1 ; i++)
                {
                    otherVersions.add(buffer.getInt());
                }

                int[] otherVersionInts = new int[otherVersions.size()];
                for(int i = 0; i < otherVersions.size(); i++)
                {
                    otherVersionInts[i] = otherVersions.get(i);
                }

                versionInformation = new TransportParameters.VersionInformation(chosenVersion, otherVersionInts);
            }

            else
            {
                byte[] value = new byte[valueLength];
                buffer.get(value);
            }

            // Every branch must consume exactly valueLength bytes. A value shorter or longer than
            // its declared length ends here with IOException.
            int parsedBytes = buffer.position() - startValuePosition;

            if (parsedBytes != valueLength)
            {
                throw new IOException("inconsistent size in transport parameter");
            }
        }

        // The last argument turns ackDelayExponent into the scale: an exponent of 3 gives 8, and
        // an exponent of 10 gives 1024.
        return new TransportParameters(preferredAddress,
                versionInformation,
                originalDestinationconnectionId,
                maxIdleTimeout,
                initialMaxData,
                initialMaxStreamDataBidiLocal,
                initialMaxStreamDataBidiRemote,
                initialMaxStreamDataUni,
                initialMaxStreamsBidi,
                initialMaxStreamsUni,
                ackDelayExponent,
                maxAckDelay,
                activeConnectionIdLimit,
                maxUdpPayloadSize,
                initialSourceConnectionId,
                retrySourceConnectionId,
                statelessResetToken,
                disableActiveMigration,
                maxDatagramFrameSize,
                (int) Math.pow(2, ackDelayExponent) /* ackDelayScale */);
    }

    /**
     * Entries go into a fixed 1024-byte buffer, so a block larger than that throws
     * BufferOverflowException. The order in which entries are written does not matter to
     * readParameters, because it dispatches by id.
     */
    @Override
    public byte[] encode()
    {
        ByteBuffer extensionBuffer = ByteBuffer.allocate(1024);

        // The same type value that isParameterType accepts when parsing.
        extensionBuffer.putShort((short) 0x39 /* quicExtensionType */);
        extensionBuffer.putShort((short) 0); // length 2 bytes is needed here
        if(!server)
        {
            putNumberParameter(extensionBuffer, TransportParameterId.original_destination_connection_id, parameters.getOriginalDestinationConnectionId());
        }


        // This entry and the varint entries that follow are written for both sides.
        putVarintParameter(extensionBuffer, TransportParameterId.max_idle_timeout, parameters.getMaxIdleTimeout());


        // The reset token is written only on the client side, and only when one is set.
        if (parameters.getStatelessResetToken() != null && !server)
        {
            putBytesParameter(extensionBuffer, TransportParameterId.stateless_reset_token, parameters.getStatelessResetToken());
        }

        putVarintParameter(extensionBuffer, TransportParameterId.max_udp_payload_size, parameters.getMaxUdpPayloadSize());

        putVarintParameter(extensionBuffer, TransportParameterId.initial_max_data, parameters.getInitialMaxData());

        putVarintParameter(extensionBuffer, TransportParameterId.initial_max_stream_data_bidi_local, parameters.getInitialMaxStreamDataBidiLocal());

        putVarintParameter(extensionBuffer, TransportParameterId.initial_max_stream_data_bidi_remote, parameters.getInitialMaxStreamDataBidiRemote());

        putVarintParameter(extensionBuffer, TransportParameterId.initial_max_stream_data_uni, parameters.getInitialMaxStreamDataUni());

        putVarintParameter(extensionBuffer, TransportParameterId.initial_max_streams_bidi, parameters.getInitialMaxStreamsBidi());

        putVarintParameter(extensionBuffer, TransportParameterId.initial_max_streams_uni, parameters.getInitialMaxStreamsUni());

        putVarintParameter(extensionBuffer, TransportParameterId.ack_delay_exponent, parameters.getAckDelayExponent());

        putVarintParameter(extensionBuffer, TransportParameterId.max_ack_delay, parameters.getMaxAckDelay());

        putVarintParameter(extensionBuffer, TransportParameterId.max_datagram_frame_size, parameters.getMaxDatagramFrameSize());

        putVarintParameter(extensionBuffer, TransportParameterId.active_connection_id_limit, parameters.getActiveConnectionIdLimit());

        // Written for both sides, so initialSourceConnectionId must be a Long or an Integer, or
        // encode throws IllegalStateException.
        putNumberParameter(extensionBuffer, TransportParameterId.initial_source_connection_id,  parameters.getInitialSourceConnectionId());

        if(!server && parameters.getRetrySourceConnectionId() != null)
        {
            putBytesParameter(extensionBuffer, TransportParameterId.retry_source_connection_id, parameters.getRetrySourceConnectionId());
        }

        if (parameters.getVersionInformation() != null)
        {
            final TransportParameters.VersionInformation quicVersionInformation = parameters.getVersionInformation();
            // Sized at four bytes for the chosen version plus four for each other version, which
            // matches the layout readParameters expects.
            ByteBuffer versionBuffer = ByteBuffer.allocate(4 + (4 * quicVersionInformation.getOtherVersions().length));
            // chosen version
            versionBuffer.put(VersionUtil.toBytes(quicVersionInformation.getChosenVersion()));
            // other versions
            for (int otherVersion : quicVersionInformation.getOtherVersions())
            {
                versionBuffer.put(VersionUtil.toBytes(otherVersion));
            }
            putBytesParameter(extensionBuffer, TransportParameterId.version_information, versionBuffer.array());
        }

        // The length field covers everything after the 4-byte header. Example: 100 bytes of
        // entries leave the position at 104, so offset 2 receives 100, and flip followed by get
        // copies exactly 104 bytes into the result.
        int position = extensionBuffer.position();

        ((Buffer) extensionBuffer).limit(position);

        // write extension size (position - 2 -2)

        extensionBuffer.putShort(2, (short) (position - 4));

        byte[] extensions = new byte[position];

        ((Buffer) extensionBuffer).flip();

        extensionBuffer.get(extensions);

        return extensions;
    }

    /**
     * Compares version, parameters and server, with parameters compared through
     * TransportParameters.equals.
     */
    @Override
    public final boolean equals(Object that)
    {
        return sameFields(that);
    }

    @Override
    public final int hashCode()
    {
        return HashUtil.hash(TransportParametersCodec.class, fieldValues());
    }

    public TransportParameters getParameters()
    {
        return parameters;
    }

    @Override
    public final String toString()
    {
        return HashUtil.format(
                fieldValues(),
                TransportParametersCodec.class, "version;parameters;server");
    }


}
