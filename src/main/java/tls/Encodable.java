/*
 * Routes agent15's getBytes to encode, so agent15 serialises subclasses such as AlpnExtension
 * through their own encode.
 */
package tls;

import tech.kwik.agent15.extension.Extension;

/**
 * A TLS extension that encodes itself: type, 2-byte length and body.
 */
public abstract class Encodable extends Extension {
    public abstract byte[] encode();

    @Override
    public byte[] getBytes() {
        return encode();
    }
}
