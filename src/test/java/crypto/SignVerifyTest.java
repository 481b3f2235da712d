package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;
import java.util.HexFormat;

import org.junit.Test;

import crypto.ed25519.Ed25519Signer.KeyPair;
import crypto.ed25519.Ed25519Verifier;
import p2p.core.PrivateIdentity;
import p2p.core.PeerId;

public class SignVerifyTest {

    @Test
    public void signedDataVerifiesAndChangedByteIsRefused() throws GeneralSecurityException {
        KeyPair keys = KeyPair.generate();
        PrivateIdentity identity = new PrivateIdentity(new PeerId(keys.getPublicKey()), keys.getSecretSeed());
        byte[] data = "some data".getBytes();
        byte[] signature = identity.sign(data);
        Ed25519Verifier verifier = new Ed25519Verifier(keys.getPublicKey());
        verifier.verify(signature, data);
        data[0] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> verifier.verify(signature, data));
    }

    /**
     * RFC 8032 section 7.1, test 1: public key and signature of the empty message.
     */
    @Test
    public void matchesRfc8032Vector() throws GeneralSecurityException {
        HexFormat hex = HexFormat.of();
        byte[] seed = hex.parseHex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
        assertArrayEquals(hex.parseHex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"),
                KeyPair.fromSeed(seed).getPublicKey());
        assertArrayEquals(hex.parseHex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb88215"
                        + "90a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"),
                new PrivateIdentity(null, seed).sign(new byte[0]));
    }

    @Test(expected = IllegalArgumentException.class)
    public void seedOfWrongLengthIsRefused() throws GeneralSecurityException {
        KeyPair.fromSeed(new byte[31]);
    }
}
