/*
 * Holds a PeerId and raw Ed25519 private key bytes. sign rejects null data, builds a new
 * Ed25519Signer from those bytes on every call and returns its signature.
 */
package p2p.core;

import java.security.GeneralSecurityException;
import java.util.Objects;

import crypto.ed25519.Ed25519Signer;

public final record PrivateIdentity(PeerId publicKey, byte[] privateKeyBytes) {

    public PeerId getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKeyBytes() {
        return privateKeyBytes;
    }

    public byte[] sign(byte[] data) throws GeneralSecurityException {
        Objects.requireNonNull(data);

        Ed25519Signer signer = new Ed25519Signer(privateKeyBytes);
        return signer.sign(data);
    }
}
