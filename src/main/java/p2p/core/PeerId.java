/*
 * Holds a peer identity as raw Ed25519 public key bytes and converts it both ways. fromCertificate
 * reads it from a peer's TLS certificate and verifies it against its signature before use.
 * toPeerIdBytes and toPeerId give the libp2p binary and base58 forms. toPeerId builds on
 * toPeerIdBytes and getName on toPeerId, so all three agree. Equality and hashing compare the key
 * bytes by content.
 */
package p2p.core;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import com.google.protobuf.ByteString;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

import crypto.ed25519.Ed25519Verifier;
import tech.lp2p.proto.Crypto;
import tech.lp2p.proto.KeyType;
import util.Logger;

/**
 * A peer's identity: its raw 32-byte Ed25519 public key.
 */
public record PeerId(byte[] bytes) {

    /**
     * Character i of this alphabet stands for digit value i, so the character '1' at index 0
     * stands for zero.
     */
    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    public static PeerId fromBytes(byte[] bytes) {
        return new PeerId(bytes);
    }

    /**
     * Reads the identity key from the libp2p extension (a SEQUENCE of the protobuf key and its
     * signature) and checks that it signed the certificate's public key; failures are unchecked.
     */
    public static PeerId fromCertificate(X509Certificate certificate) {
        // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, hence
        // the extra unwrap below.
        byte[] extension = certificate.getExtensionValue(TlsCertificate.extensionOidText());
        Logger.require(extension != null, "libp2p Public Key Extension is missing");
        try {
            // The extension body is a SEQUENCE whose first element holds the protobuf-encoded key
            // and whose second holds the signature, both as OCTET STRINGs.
            ASN1Sequence sequence = ASN1Sequence.getInstance(
                    ASN1OctetString.getInstance(extension).getOctets());
            Crypto.PublicKey key = Crypto.PublicKey.parseFrom(
                    ASN1OctetString.getInstance(sequence.getObjectAt(0)).getOctets());
            byte[] signature = ASN1OctetString.getInstance(sequence.getObjectAt(1)).getOctets();
            Logger.require(key.getType() == KeyType.Ed25519, "only Ed25519 keys are supported");
            PeerId publicKey = new PeerId(key.getData().toByteArray());
            // The signature must cover the fixed prefix followed by the certificate's encoded
            // public key, which binds the TLS key to the identity key. The catch below turns
            // IOException and GeneralSecurityException into IllegalStateException.
            new Ed25519Verifier(publicKey.getBytes()).verify(signature, Logger.concatBytes(
                    "libp2p-tls-handshake:".getBytes(), certificate.getPublicKey().getEncoded()));
            return publicKey;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * The binary peer id: the identity multihash (code 0, length) of the protobuf key.
     */
    public byte[] toPeerIdBytes() {
        byte[] key = Crypto.PublicKey.newBuilder().setType(KeyType.Ed25519)
                .setData(ByteString.copyFrom(bytes)).build().toByteArray();
        // For a 32-byte key the protobuf form stays well below 128 bytes, so its length fits the
        // single length byte.
        return Logger.concatBytes(new byte[]{0, (byte) key.length}, key);
    }

    /**
     * The libp2p peer id text: base58 of the identity multihash (code 0, length) of the protobuf
     * key, so Ed25519 ids start with "12D3KooW".
     */
    public String toPeerId() {
        byte[] multihash = toPeerIdBytes();
        StringBuilder text = new StringBuilder();
        // Signum 1 reads the multihash as an unsigned number. The base58 digits are then produced
        // least significant first.
        BigInteger value = new BigInteger(1, multihash);
        BigInteger base = BigInteger.valueOf(58);
        while (value.signum() > 0) {
            BigInteger[] division = value.divideAndRemainder(base);
            // Example: for value 59 the first pass takes remainder 1, appends '2' and leaves 1;
            // the next appends '2' and leaves 0, giving "22" after reversal.
            text.append(BASE58.charAt(division[1].intValue()));
            value = division[0];
        }
        // each leading zero byte is written as '1'
        for (int i = 0; i < multihash.length && multihash[i] == 0; i++) {
            text.append('1');
        }
        // The digits and the '1's were appended lowest first, so one reversal puts the most
        // significant digit first.
        return text.reverse().toString();
    }

    /**
     * The NSD service name: the peer id, which is within the 63 characters a name may have.
     */
    public String getName() {
        return toPeerId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PeerId.class != o.getClass()) return false;
        // Compares the key bytes by content; the record's generated equals would compare the array
        // reference.
        return Arrays.equals(bytes, ((PeerId) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
