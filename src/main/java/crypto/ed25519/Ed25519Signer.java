/*
 * Derives an Ed25519 key pair from a 32-byte seed and signs byte messages with it. The constructor
 * expands the private key once into the hashed scalar and the public key, and every sign call
 * reuses both; KeyPair runs the same derivation for a fresh or given seed. sign wraps the raw
 * signature with two prefix arrays: a non-empty outputPrefix is appended to the data before
 * signing, and a non-empty inputPrefix is prepended to the signature.
 */
package crypto.ed25519;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import com.google.crypto.tink.internal.Ed25519;
import com.google.crypto.tink.subtle.Random;

/**
 * Ed25519 sign.
 */
public final class Ed25519Signer {

  final private byte[] expandedKey;
  final private byte[] publicKey;
  final private byte[] inputPrefix;
  final private byte[] outputPrefix;

  public final static class KeyPair {

    final private byte[] publicKey;

    final private byte[] secretSeed;

    private KeyPair(byte[] publicKey, byte[] secretSeed) {
      this.publicKey = publicKey;
      this.secretSeed = secretSeed;
    }

    public static KeyPair generate() throws GeneralSecurityException {
      final byte[] secretSeed = Random.randBytes(32);
      return fromSeed(secretSeed);
    }

    /**
     * Rejects any seed that is not exactly 32 bytes before hashing; the array is stored as given,
     * so the getters hand out copies rather than the stored arrays.
     */
    public static KeyPair fromSeed(byte[] secretSeed)
        throws GeneralSecurityException {
      if (secretSeed.length != 32) {
        throw new IllegalArgumentException(
                String.format("Given secret seed length is not %s", 32));
      }

      final byte[] expandedSecretKey =
          Ed25519.getHashedScalar(secretSeed);
      final byte[] publicKey = Ed25519.scalarMultWithBaseToBytes(expandedSecretKey);

      return new KeyPair(publicKey, secretSeed);
    }

    public byte[] getSecretSeed() {
      return Arrays.copyOf(secretSeed, secretSeed.length);
    }

    public byte[] getPublicKey() {
      return Arrays.copyOf(publicKey, publicKey.length);
    }
  }

  public Ed25519Signer(byte[] privateKey) throws GeneralSecurityException {
    if (privateKey.length != 32) {
      throw new IllegalArgumentException(
              String.format("Given private key's length is not %s", 32));
    }

    expandedKey = Ed25519.getHashedScalar(privateKey);
    publicKey = Ed25519.scalarMultWithBaseToBytes(expandedKey);
    // Both prefixes refer to the same constant; sign skips the concatenation for whichever of them
    // has length zero.
    inputPrefix = util.Logger.EMPTY_BYTES;
    outputPrefix = inputPrefix;
  }

  private byte[] signCore(byte[] message) throws GeneralSecurityException {
    return Ed25519.sign(message, publicKey, expandedKey);
  }

  public byte[] sign(byte[] data) throws GeneralSecurityException {
    final byte[] message = outputPrefix.length == 0 ? signCore(data) : signCore(ByteString.concat(data, outputPrefix));

    return inputPrefix.length == 0 ? message : ByteString.concat(inputPrefix, message);
  }
}
