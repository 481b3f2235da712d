package crypto.ed25519;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

public final class ByteString {

  private final byte[] bytes;

  /**
   * constructs a byte string from a byte array, copying the given range
   *
   * @param len the number of bytes to copy from {@code data}
   */
  private ByteString(byte[] data, int off, int len) {
    // Copies the range, so later writes to the caller's array do not change this value.
    bytes = new byte[len];
    System.arraycopy(data, off, bytes, 0, len);
  }

  /**
   * Concatenate the given byte arrays and return the result.
   */
  public static byte[] concat(byte[]... byteArrays) throws GeneralSecurityException {
    int resultLength = 0;
    for (byte[] bytes: byteArrays) {
      // Checked before adding so the int total cannot wrap; a combined length above
      // Integer.MAX_VALUE throws instead.
      if (resultLength > Integer.MAX_VALUE - bytes.length) {
        throw new GeneralSecurityException("exceeded size limit");
      }
      resultLength += bytes.length;
    }
    byte[] result = new byte[resultLength];
    int pos = 0;
    for (byte[] array : byteArrays) {
      System.arraycopy(array, 0, result, pos, array.length);
      pos += array.length;
    }
    return result;
  }

  /**
   * Returns a {@code ByteString} holding a copy of {@code data}.
   */
  public static ByteString wrap(byte[] data) {
    if (data == null) {
      throw new NullPointerException("data must be non-null");
    } else {
      return wrapRange(data, 0, data.length);
    }
  }

  /**
   * Returns a {@code ByteString} holding a copy of a range of a byte array.
   *
   * <p>If the range runs past the end of the array, it is truncated.
   */
  public static ByteString wrapRange(byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullPointerException("data must be non-null");
    } else if (offset + length > data.length){
      return new ByteString(data, offset, data.length - offset);
    } else {
      return new ByteString(data, offset, length);
    }
  }

  /**
   * Compares two byte arrays.
   *
   * <p> This function is constant-time for same-sized arrays of bytes, which is
   * a property used to avoid timing attacks.
   */
  public static boolean constantTimeEquals(byte[] a, byte[] b) {
    // Arrays of different length compare unequal.
    return MessageDigest.isEqual(a, b);
  }

  /**
   * copies the byte string to a byte array
   */
  public byte[] toByteArray() {
    byte[] res = new byte[bytes.length];
    System.arraycopy(bytes, 0, res, 0, bytes.length);
    return res;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ByteString) {
      // Equality is by content, matching Arrays.hashCode below.
      return Arrays.equals(((ByteString) o).bytes, this.bytes);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
