package tls;

/**
 * Protection of a handshake message: None for the Initial space.
 */
public enum EncryptionLevel {
    None,
    Handshake,
    Application
}
