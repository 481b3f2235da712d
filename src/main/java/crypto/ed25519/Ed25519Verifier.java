/*
 * Checks Ed25519 signatures against a fixed 32-byte public key and reports failure by throwing
 * GeneralSecurityException rather than returning false. verify undoes the signer's prefix layout:
 * it drops inputPrefix-length bytes from the front of the signature and appends a non-empty
 * outputPrefix to the data. verifySignature then checks the remaining 64-byte signature.
 */
package crypto.ed25519;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import com.google.crypto.tink.internal.Ed25519;

public final class Ed25519Verifier {

  final private ByteString publicKey;
  final private byte[] inputPrefix;
  final private byte[] outputPrefix;

  public Ed25519Verifier(byte[] publicKey) {
    if (publicKey.length != 32) {
      throw new IllegalArgumentException(
              String.format("Given public key's length is not %s.", 32));
    }
    // Stored as a ByteString copy, so later changes to the caller's array do not alter the key.
    this.publicKey = ByteString.wrap(publicKey);
    this.inputPrefix = util.Logger.EMPTY_BYTES;
    this.outputPrefix = this.inputPrefix;
    Ed25519.init();
  }

  /**
   * Verifies the plain signature (without the prefix) over the given signedData.
   */
  private void verifySignature(byte[] signature, byte[] signedData) throws GeneralSecurityException {
    // The length is checked before calling Ed25519.verify; other lengths fail the same way as
    // a bad signature.
    if (signature.length != 64) {
      throw new GeneralSecurityException(
              String.format("The length of the signature is not %s.", 64));
    }

    final boolean valid = Ed25519.verify(signedData, signature, publicKey.toByteArray());
    if (!valid) {
      throw new GeneralSecurityException("Signature check failed.");
    }
  }

  public void verify(final byte[] signature, final byte[] data) throws GeneralSecurityException {
    // With both prefixes empty, the signature and data are checked unchanged and no copies are
    // made.
    if (inputPrefix.length == 0 && outputPrefix.length == 0) {
      verifySignature(signature, data);
      return;
    }

    final byte[] signedData = outputPrefix.length != 0 ? ByteString.concat(data, outputPrefix) : data;
    verifySignature(Arrays.copyOfRange(signature,
            inputPrefix.length,
            signature.length), signedData);
  }
}
