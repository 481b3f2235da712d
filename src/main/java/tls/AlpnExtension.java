/*
 * Carries the ALPN protocol names and encodes them by building agent15's own ALPN extension, so
 * the bytes are exactly those that agent15 produces and parses.
 */
package tls;

import java.util.List;

import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;

/**
 * The application_layer_protocol_negotiation extension (RFC 7301).
 */
public final class AlpnExtension extends Encodable {
    private final List<String> protocols;

    AlpnExtension(List<String> protocols) {
        this.protocols = protocols;
    }

    public static AlpnExtension of(String protocol) {
        // List.of gives an unmodifiable one-element list and rejects a null protocol.
        return new AlpnExtension(List.of(protocol));
    }

    public String[] getProtocols() {
        return protocols.toArray(new String[0]);
    }

    /**
     * The same extension as agent15's class, which its client matches EncryptedExtensions against.
     */
    ApplicationLayerProtocolNegotiationExtension toExtension() {
        return new ApplicationLayerProtocolNegotiationExtension(protocols);
    }

    @Override
    public byte[] encode() {
        return toExtension().getBytes();
    }
}
