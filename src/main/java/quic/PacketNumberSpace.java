/*
 * Names the three packet number spaces and exposes one cached array of them.
 */
package quic;

public enum PacketNumberSpace {

  Initial,
  Handshake,
  App;

  private static final PacketNumberSpace[] SPACES = PacketNumberSpace.values();

  /**
   * Returns the same shared array on every call instead of a fresh copy from values().
   */
  public static PacketNumberSpace[] all() {
    return SPACES;
  }
}
