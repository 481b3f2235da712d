/*
 * Holds one generation of QUIC packet protection material: an AES-GCM key, an IV, a
 * header-protection key, the secret they came from, and a key phase counter. Factory methods
 * derive these with HKDF-Expand-Label over HMAC-SHA256. Material comes from the initial salt and a
 * connection id, from TLS handshake or application traffic secrets, or from the previous
 * generation during a key update. The resulting keys encrypt and decrypt payloads with AES-GCM and
 * build header-protection masks with AES-ECB. Labels use the "quicv2 " prefix for versions that
 * VersionUtil reports as reserved, and "quic " otherwise.
 */
package quic;

import tls.ConnectionError;
import tls.Hkdf;
import tls.TrafficSecrets;
import tls.CodecException;

import records.Frame;

import util.HashUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PacketKeys extends Frame {

  private static final byte[] INITIAL_SALT = {
      0x38, 0x76, 0x2c, (byte) 0xf7, (byte) 0xf5, 0x59, 0x34, (byte) 0xb3, 0x4d, 0x17,
      (byte) 0x9a, (byte) 0xe6, (byte) 0xa4, (byte) 0xc8, 0x0c, (byte) 0xad, (byte) 0xcc, (byte) 0xbb, 0x7f, 0x0a};

  private final byte[] key;
  private final byte[] iv;
  private final byte[] hpKey;
  private final byte[] secret;
  /**
   * Counts key updates from 0. Its parity is the key phase bit.
   */
  private final int keyPhase;

  public PacketKeys(byte[] key, byte[] iv, byte[] hpKey, byte[] secret, int keyPhase) {
    this.key = key;
    this.iv = iv;
    this.hpKey = hpKey;
    this.secret = secret;
    this.keyPhase = keyPhase;
  }

  private boolean isEqual(Object o) {
    if (o == null) {
      return false;
    }
    if (PacketKeys.class != o.getClass()) {
      return false;
    }
    return Arrays.equals(components(), ((PacketKeys) o).components());
  }

  private Object[] components() {
    return new Object[]{key, iv, hpKey, secret, keyPhase};
  }

  static PacketKeys fromHandshakeSecrets(int version, boolean isServer, TrafficSecrets secrets) {
    // The server takes the server handshake traffic secret and the client takes the client one, so
    // each side derives keys for its own direction.
    if (isServer) {
      return fromSecret(version, secrets.getServerHandshakeTrafficSecret());
    } else {
      return fromSecret(version, secrets.getClientHandshakeTrafficSecret());
    }
  }

  static PacketKeys fromApplicationSecrets(int version, boolean isServer, TrafficSecrets secrets) {
    if (isServer) {
      return fromSecret(version, secrets.getServerApplicationTrafficSecret());
    } else {
      return fromSecret(version, secrets.getClientApplicationTrafficSecret());
    }
  }

  /**
   * Derives a key-update generation. The secret is expanded with "ku" to 32 bytes, and the new key
   * (16 bytes) and IV (12 bytes) are expanded from that new secret. hpKey is carried over
   * unchanged and keyPhase goes up by one.
   */
  public static PacketKeys nextGeneration(int version, PacketKeys keys) {
    String label;
    if (VersionUtil.isReservedVersion(version)) {
      label = "quicv2 ";
    } else {
      label = "quic ";
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      byte[] nextSecret = expandLabel(mac, keys.getSecret(), label + "ku", (short) 32);
      byte[] nextKey = expandLabel(mac, nextSecret, label + "key", (short) 16);
      byte[] nextIV = expandLabel(mac, nextSecret, label + "iv", (short) 12);
      return new PacketKeys(nextKey, nextIV, keys.hpKey, nextSecret, keys.getKeyPhase() + 1);
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }
  }

  /**
   * Derives a 16-byte AES key, a 12-byte IV and a 16-byte header-protection key from one secret.
   * The key phase starts at 0.
   */
  private static PacketKeys fromSecret(int version, byte[] secret) {
    String label;
    if (VersionUtil.isReservedVersion(version)) {
      label = "quicv2 ";
    } else {
      label = "quic ";
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      byte[] key = expandLabel(mac, secret, label + "key", (short) 16);
      byte[] iv = expandLabel(mac, secret, label + "iv", (short) 12);
      byte[] hp = expandLabel(mac, secret, label + "hp", (short) 16);
      return new PacketKeys(key, iv, hp, secret, 0);
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }
  }

  /**
   * The initial secret is HKDF-Extract(INITIAL_SALT, token), where token is the client's first
   * destination connection id; it is expanded with "client in" or "server in" (RFC 9001 5.2).
   */
  public static PacketKeys fromInitialSecret(int version, byte[] token, boolean isClient) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      byte[] initialSecret = Hkdf.extract(mac, INITIAL_SALT, token);
      // The initial secret is expanded to 32 bytes before fromSecret derives the key, IV and
      // header-protection key from it.
      return fromSecret(
          version, expandLabel(mac, initialSecret, isClient ? "client in" : "server in", (short) 32));
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }
  }

  private static Cipher aesEcbCipher(byte[] key) {
    try {
      // ECB with no padding encrypts exactly one block per 16 input bytes, so the input must be a
      // multiple of 16 bytes.
      Cipher aesCipher = Cipher.getInstance("AES/ECB/NoPadding");
      SecretKeySpec ivKey = new SecretKeySpec(key, "AES");
      aesCipher.init(Cipher.ENCRYPT_MODE, ivKey);
      return aesCipher;
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
      throw new IllegalStateException(e);
    }
  }

  // HKDF-Expand-Label with the TLS 1.3 "tls13 " prefix and an empty context.
  private static byte[] expandLabel(Mac mac, byte[] prk, String label, short len)
      throws ConnectionError {
    byte[] tls13Prefix = "tls13 ".getBytes(StandardCharsets.ISO_8859_1);
    byte[] labelBytes = label.getBytes(StandardCharsets.ISO_8859_1);
    byte[] context = "".getBytes(StandardCharsets.ISO_8859_1);
    // The layout is a 2-byte output length, a 1-byte label length, "tls13 " plus the label, a
    // 1-byte context length, then the context. For "quic key" that is 2 + 1 + 14 + 1 + 0 = 18
    // bytes.
    ByteBuffer b =
        ByteBuffer.allocate(3 + tls13Prefix.length + labelBytes.length + 1 + context.length);
    b.putShort(len);
    b.put((byte) (tls13Prefix.length + label.getBytes().length));
    b.put(tls13Prefix);
    b.put(labelBytes);
    b.put((byte) context.length);
    b.put(context);
    return Hkdf.expand(mac, prk, b.array(), len);
  }

  @Override
  public final boolean equals(Object o) {
    return isEqual(o);
  }

  @Override
  public final int hashCode() {
    return HashUtil.hash(PacketKeys.class, components());
  }

  public byte[] decrypt(
      byte[] header, byte[] iv, byte[] payload, int offset, int length)
      throws CodecException {
    // The AES-GCM tag is 128 bits (16 bytes), so an array of 16 bytes or fewer cannot hold both a
    // tag and any ciphertext.
    if (payload.length <= 16) {
      throw new CodecException("ciphertext must be longer than 16 bytes");
    }
    try {
      SecretKeySpec ivKey = new SecretKeySpec(key, "AES");
      Cipher aesGcm = Cipher.getInstance("AES/GCM/NoPadding");
      aesGcm.init(
          Cipher.DECRYPT_MODE,
          ivKey,
          new GCMParameterSpec(128, iv));
      // The header is added as associated data. If it differs from the header used when
      // encrypting, tag verification fails.
      aesGcm.updateAAD(header);
      return aesGcm.doFinal(payload, offset, length);
    } catch (AEADBadTagException e) {
      throw new CodecException(e.toString());
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }
  }

  public byte[] encrypt(byte[] initial, byte[] iv, byte[] plaintext, int offset,
                        int length) {
    try {
      SecretKeySpec ivKey = new SecretKeySpec(key, "AES");
      Cipher aesGcm = Cipher.getInstance("AES/GCM/NoPadding");
      aesGcm.init(Cipher.ENCRYPT_MODE, ivKey,
          new GCMParameterSpec(128, iv));
      // The initial bytes are authenticated but not encrypted. doFinal returns the ciphertext with
      // the 16-byte tag appended.
      aesGcm.updateAAD(initial);
      return aesGcm.doFinal(plaintext, offset, length);
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }
  }

  public boolean hasKeyPhase(short value) {
    return keyPhase % 2 != value;
  }

  public byte[] headerProtectionMask(byte[] sample) {
    // A new cipher is built on every call, so no cipher state is shared between calls.
    Cipher aesCipher = aesEcbCipher(hpKey);
    try {
      return aesCipher.doFinal(sample);
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public final String toString() {
    return HashUtil.format(components(), PacketKeys.class, "key;iv;hpKey;secret;keyPhase");
  }

  public short keyPhaseBit() {
    // Returns the low bit of the generation count. For example, keyPhase 3 gives 1 and keyPhase 4
    // gives 0.
    return (short) (keyPhase % 2);
  }

  public byte[] getIv() {
    return iv;
  }

  public int getKeyPhase() {
    return keyPhase;
  }

  public byte[] getSecret() {
    return secret;
  }
}
