/*
 * Narrows CryptoException to packets that fail to decrypt, so callers can catch that case apart
 * from other crypto failures.
 */
package crypto;

/**
 * A packet that cannot be decrypted, e.g. because its keys are missing.
 */
public class DecryptionException extends CryptoException {

    public DecryptionException(String message) {
        super(message);
    }
}
