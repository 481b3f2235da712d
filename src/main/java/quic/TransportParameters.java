/*
 * Value object with final fields for the transport parameters an endpoint announces, plus the
 * nested PreferredAddress and VersionInformation values. serverDefaults and clientDefaults fill
 * most limits from fixed numbers and a NetworkConfig. TransportParametersCodec builds an instance
 * when it parses and reads the getters when it encodes. Equality, hashing and toString all run
 * over the same fieldValues array, so all three cover exactly the fields that array lists.
 */
package quic;

import java.net.InetAddress;
import java.util.Arrays;
import records.Frame;
import util.HashUtil;

public final class TransportParameters extends Frame
{

    public int getMaxUdpPayloadSize()
    {
        return maxUdpPayloadSize;
    }

    public Number getOriginalDestinationConnectionId()
    {
        return originalDestinationConnectionId;
    }

    public byte[] getRetrySourceConnectionId()
    {
        return retrySourceConnectionId;
    }

    public byte[] getStatelessResetToken()
    {
        return statelessResetToken;
    }

    /**
     * Null unless a factory argument supplied it or the parsed block held a version_information
     * entry.
     */
    public VersionInformation getVersionInformation()
    {
        return versionInformation;
    }

    /**
     * Alternative address as parsed by the codec: either IP address is null when its bytes were
     * all zero, each port lies in 0 to 65535, and the reset token is 16 bytes.
     */
    public static final class PreferredAddress extends Frame
    {
        private final InetAddress ipv4Address;
        private final int ipv4Port;
        private final InetAddress ipv6Address;
        private final int ipv6Port;
        private final byte[] connectionId;
        private final byte[] statelessResetToken;

        public PreferredAddress(InetAddress ipv4Address, int ipv4Port, InetAddress ipv6Address, int ipv6Port,
                                byte[] connectionId, byte[] statelessResetToken)
        {
            this.ipv4Address = ipv4Address;
            this.ipv4Port = ipv4Port;
            this.ipv6Address = ipv6Address;
            this.ipv6Port = ipv6Port;
            this.connectionId = connectionId;
            this.statelessResetToken = statelessResetToken;
        }

        /**
         * Requires an exact class match, then compares field by field. Arrays.equals calls equals
         * on each element, so the byte[] fields match only when both sides hold the same array
         * instance, while addresses and boxed ports compare by value.
         */
        private boolean sameFields(Object that)
        {
            if (that == null)
                return false;
            if (PreferredAddress.class != that.getClass())
                return false;
            return Arrays.equals(fieldValues(), ((PreferredAddress) that).fieldValues());
        }

        /**
         * The order here must match the semicolon-separated name list that toString passes to
         * HashUtil.format.
         */
        private Object[] fieldValues()
        {
            return new Object[]{
                    ipv4Address,
                    ipv4Port,
                    ipv6Address,
                    ipv6Port,
                    connectionId,
                    statelessResetToken
            };
        }

        @Override
        public final boolean equals(Object that)
        {
            return sameFields(that);
        }

        @Override
        public final int hashCode()
        {
            return HashUtil.hash(PreferredAddress.class, fieldValues());
        }

        @Override
        public final String toString()
        {
            return HashUtil.format(
                    fieldValues(),
                    PreferredAddress.class,
                    "ipv4Address;ipv4Port;ipv6Address;ipv6Port;connectionId;statelessResetToken");
        }
    }

    /**
     * Holds the chosen version plus the other versions listed after it. The codec writes and reads
     * each version as four bytes, with the chosen version first.
     */
    public static final class VersionInformation extends Frame
    {

        private final int chosenVersion;
        private final int[] otherVersions;

        public VersionInformation(int chosenVersion, int[] otherVersions)
        {
            this.chosenVersion = chosenVersion;
            this.otherVersions = otherVersions;
        }

        /**
         * Follows the same rule as PreferredAddress: otherVersions matches only when both sides
         * share the same int[] instance.
         */
        private boolean sameFields(Object that)
        {
            if (that == null)
                return false;
            if (VersionInformation.class != that.getClass())
                return false;
            return Arrays.equals(fieldValues(), ((VersionInformation) that).fieldValues());
        }

        private Object[] fieldValues()
        {
            return new Object[]{
                    chosenVersion,
                    otherVersions
            };
        }

        @Override
        public final boolean equals(Object that)
        {
            return sameFields(that);
        }

        @Override
        public final int hashCode()
        {
            return HashUtil.hash(VersionInformation.class, fieldValues());
        }

        public int getChosenVersion()
        {
            return chosenVersion;
        }

        /**
         * Returns the stored array itself, so any change a caller makes is visible in this object.
         */
        public int[] getOtherVersions()
        {
            return otherVersions;
        }

        @Override
        public final String toString()
        {
            return HashUtil.format(
                    fieldValues(),
                    VersionInformation.class,
                    "chosenVersion;otherVersions");
        }
    }

    /**
     * Null from both factory methods; the codec sets it when it parses a preferred address.
     */
    private final PreferredAddress preferredAddress;

    private final VersionInformation versionInformation;
    /**
     * Typed as Number because the codec writes it as 8 raw bytes for a Long and 4 for an Integer,
     * and rejects any other type, including null, when it has to encode it.
     */
    private final Number originalDestinationConnectionId;
    private final int maxIdleTimeout;
    private final int initialMaxData;
    private final int initialMaxStreamDataBidiLocal;
    private final int initialMaxStreamDataBidiRemote;
    private final int initialMaxStreamDataUni;
    private final int initialMaxStreamsBidi;
    private final int initialMaxStreamsUni;
    private final int ackDelayExponent;
    private final int maxAckDelay;
    private final int activeConnectionIdLimit;
    private final int maxUdpPayloadSize;

    /**
     * Follows the same Long-or-Integer rule. encode writes this field for both server and client.
     */
    private final Number initialSourceConnectionId;
    private final byte[] retrySourceConnectionId;
    private final byte[] statelessResetToken;
    private final boolean disableActiveMigration;
    private final int maxDatagramFrameSize;
    /**
     * Stored next to ackDelayExponent instead of being computed by the getter, so an instance
     * built by hand must keep the two in step. Parsing recomputes the scale from the exponent it
     * reads.
     */
    private final int ackDelayScale;

    /**
     * Stores every argument as given, with no range checks and without copying the arrays.
     */
    public TransportParameters(
            PreferredAddress preferredAddress,
            VersionInformation versionInformation,
            Number originalDestinationConnectionId,
            int maxIdleTimeout,
            int initialMaxData,
            int initialMaxStreamDataBidiLocal,
            int initialMaxStreamDataBidiRemote,
            int initialMaxStreamDataUni,
            int initialMaxStreamsBidi,
            int initialMaxStreamsUni,
            int ackDelayExponent,
            int maxAckDelay,
            int activeConnectionIdLimit,
            int maxUdpPayloadSize,
            Number initialSourceConnectionId,
            byte[] retrySourceConnectionId,
            byte[] statelessResetToken,
            boolean disableActiveMigration,
            int maxDatagramFrameSize,
            int ackDelayScale
    )
    {
        this.preferredAddress = preferredAddress;
        this.versionInformation = versionInformation;
        this.originalDestinationConnectionId = originalDestinationConnectionId;
        this.maxIdleTimeout = maxIdleTimeout;
        this.initialMaxData = initialMaxData;
        this.initialMaxStreamDataBidiLocal = initialMaxStreamDataBidiLocal;
        this.initialMaxStreamDataBidiRemote = initialMaxStreamDataBidiRemote;
        this.initialMaxStreamDataUni = initialMaxStreamDataUni;
        this.initialMaxStreamsBidi = initialMaxStreamsBidi;
        this.initialMaxStreamsUni = initialMaxStreamsUni;
        this.ackDelayExponent = ackDelayExponent;
        this.maxAckDelay = maxAckDelay;
        this.activeConnectionIdLimit = activeConnectionIdLimit;

        this.maxUdpPayloadSize = maxUdpPayloadSize;
        this.initialSourceConnectionId = initialSourceConnectionId;
        this.retrySourceConnectionId = retrySourceConnectionId;
        this.statelessResetToken = statelessResetToken;
        this.disableActiveMigration = disableActiveMigration;
        this.maxDatagramFrameSize = maxDatagramFrameSize;
        this.ackDelayScale = ackDelayScale;
    }



    /**
     * Arguments map by position: initialMaxData takes maxWindow(), and both bidirectional
     * per-stream limits get 524288 bytes. initialMaxStreamDataUni takes bufferSize(),
     * initialMaxStreamsBidi takes maxPending() and initialMaxStreamsUni takes timeout(). No
     * original destination id, retry source id or reset token is set. The idle timeout is 10000,
     * the ack delay exponent 3 with a max ack delay of 26, the UDP payload size 1452 and the
     * datagram frame size 1200, with active migration disabled.
     */
    public static TransportParameters serverDefaults(Number connectionIdentifier,
                                                     int connectionIdLimit,
                                                     NetworkConfig networkConfig,
                                                     VersionInformation versionInformation)
    {
        return new TransportParameters(
                null,
                versionInformation,
                null,
                10000,
                networkConfig.maxWindow(), /* window size */
                1024 * 512,
                1024 * 512,
                networkConfig.bufferSize(),
                networkConfig.maxPending(),
                networkConfig.timeout(),
                3,
                26,
                connectionIdLimit,
                1452,
                connectionIdentifier,
                null,
                null,
                true,
                1200,
                8 // 2 to the power of the ack delay exponent
        );
    }

    /**
     * Uses the same values as serverDefaults, except that originalDestinationConnectionId is
     * filled in. Encoding as a client writes that id through putNumberParameter, so it must be a
     * Long or an Integer.
     */
    public static TransportParameters clientDefaults(Number originalDestinationConnectionId,
                                                     Number sourceConnectionIdentifier,
                                                     int connectionIdLimit,
                                                     NetworkConfig networkConfig,
                                                     VersionInformation versionInformation)
    {
        return new TransportParameters(
                null,
                versionInformation,
                originalDestinationConnectionId,
                10000,
                networkConfig.maxWindow(), /* window size */
                1024 * 512,
                1024 * 512,
                networkConfig.bufferSize(),
                networkConfig.maxPending(),
                networkConfig.timeout(),
                3,
                26,
                connectionIdLimit,
                1452,
                sourceConnectionIdentifier,
                null,
                null,
                true,
                1200,
                8 // 2 to the power of the ack delay exponent
        );
    }


    /**
     * Requires an exact class match, then applies Arrays.equals over fieldValues. Nested
     * PreferredAddress and VersionInformation values compare through their own equals, while the
     * byte[] fields compare by reference.
     */
    private boolean sameFields(Object that)
    {
        if (that == null)
            return false;
        if (TransportParameters.class != that.getClass())
            return false;
        return Arrays.equals(fieldValues(), ((TransportParameters) that).fieldValues());
    }

    /**
     * The order must line up with the names in toString. A new field has to be added here before
     * equals, hashCode or toString will see it.
     */
    private Object[] fieldValues()
    {
        return new Object[]{
                preferredAddress,
                versionInformation,
                originalDestinationConnectionId,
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
                ackDelayScale
        };
    }

    @Override
    public final boolean equals(Object that)
    {
        return sameFields(that);
    }

    @Override
    public final int hashCode()
    {
        return HashUtil.hash(TransportParameters.class, fieldValues());
    }

    public int getAckDelayExponent()
    {
        return ackDelayExponent;
    }

    /**
     * Returns the stored multiplier, not a value recomputed from getAckDelayExponent.
     */
    public int getAckDelayScale()
    {
        return ackDelayScale;
    }


    public int getActiveConnectionIdLimit()
    {
        return activeConnectionIdLimit;
    }

    public int getInitialMaxData()
    {
        return initialMaxData;
    }

    public int getInitialMaxStreamDataBidiLocal()
    {
        return initialMaxStreamDataBidiLocal;
    }

    public int getInitialMaxStreamDataBidiRemote()
    {
        return initialMaxStreamDataBidiRemote;
    }

    public int getInitialMaxStreamDataUni()
    {
        return initialMaxStreamDataUni;
    }

    public int getInitialMaxStreamsBidi()
    {
        return initialMaxStreamsBidi;
    }

    public int getInitialMaxStreamsUni()
    {
        return initialMaxStreamsUni;
    }

    public Number getInitialSourceConnectionId()
    {
        return initialSourceConnectionId;
    }

    public int getMaxAckDelay()
    {
        return maxAckDelay;
    }

    public int getMaxDatagramFrameSize()
    {
        return maxDatagramFrameSize;
    }



    public int getMaxIdleTimeout()
    {
        return maxIdleTimeout;
    }


    /**
     * Pairs each fieldValues entry with the name in the same position, so the count and order of
     * the two lists must match or values get the wrong labels.
     */
    @Override
    public final String toString()
    {
        return HashUtil.format(
                fieldValues(),
                TransportParameters.class,
                "preferredAddress;versionInformation;originalDestinationConnectionId;maxIdleTimeout;"
                        + "initialMaxData;initialMaxStreamDataBidiLocal;initialMaxStreamDataBidiRemote;"
                        + "initialMaxStreamDataUni;initialMaxStreamsBidi;initialMaxStreamsUni;ackDelayExponent;"
                        + "maxAckDelay;activeConnectionIdLimit;maxUdpPayloadSize;initialSourceConnectionId;"
                        + "retrySourceConnectionId;statelessResetToken;disableActiveMigration;"
                        + "maxDatagramFrameSize;ackDelayScale");
    }
}
