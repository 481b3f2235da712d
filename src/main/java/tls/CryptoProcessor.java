/*
 * Wraps agent15's TlsMessageParser: the constructor adapts the project's extension decoder into
 * the parser's callback, and process feeds one message with the given keys and level, turning
 * agent15's failures into ProcessingException.
 */
package tls;

import java.io.IOException;
import java.nio.ByteBuffer;

import tech.kwik.agent15.ProtectionKeysType;
import tech.kwik.agent15.TlsProtocolException;
import tech.kwik.agent15.engine.TlsMessageParser;

/**
 * Parses one complete handshake message and hands it to the engine.
 */
public final class CryptoProcessor {
    /**
     * Decodes an extension TLS does not know, or returns null (the buffer left unchanged) to keep
     * it as an unknown extension.
     */
    public interface ExtensionDecoder {
        Encodable decode(ByteBuffer in, ProtectionContext context) throws PacketDecodeException;
    }

    private final TlsMessageParser parser;

    public CryptoProcessor(ExtensionDecoder decoder) {
        // The parser's extension callback receives a type value, which is wrapped in a
        // ProtectionContext before the decoder sees it.
        this.parser = new TlsMessageParser((in, type) -> decoder.decode(in, new ProtectionContext(type)));
    }

    public void process(ByteBuffer message, KeySet keys, EncryptionLevel level) throws ProcessingException {
        try {
            // The level maps to agent15's ProtectionKeysType by enum constant name, so both enums
            // must use the same names; otherwise valueOf throws.
            parser.parseAndProcessHandshakeMessage(message, keys.processor(), ProtectionKeysType.valueOf(level.name()));
        } catch (TlsProtocolException | IOException e) {
            throw new ProcessingException(e);
        }
    }
}
