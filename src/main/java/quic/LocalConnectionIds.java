/*
 * Tracks the client's own connection ids as sequence-numbered entries, starting with one 4-byte id
 * at sequence 0 in IN_USE. An entry is NEW when issued, IN_USE once the peer sends to it, USED
 * when the peer switches to another id, and RETIRED when the peer retires it.
 */
package quic;

import java.util.Objects;

final class LocalConnectionIds extends ConnectionIdBase {

  LocalConnectionIds() {
    super(new ConnectionIdEntry(0,
        Bytes.createId(4), null,
        ConnectionIdState.IN_USE));
  }

  ConnectionIdEntry newEntry() {
    // Sequence numbers rise by one from the highest issued so far; for example, with ids 0 and 1
    // issued, the next one is 2.
    int nextId = getMaxSequenceNumber() + 1;
    ConnectionIdEntry entry =
        new ConnectionIdEntry(
            nextId,
            Bytes.createId(4),
            null,
            ConnectionIdState.NEW);
    getConnectionIds().add(entry);
    return entry;
  }

  /**
   * Returns false and changes nothing when connId is already the active id. Otherwise it marks the
   * active entry USED and the entry for connId IN_USE, and returns true only if that entry was
   * still NEW. The caller uses this to decide whether to issue a replacement id.
   */
  boolean retireId(Number connId) {
    if (Objects.equals(getActiveId(), connId)) {
      return false;
    }
    getConnectionIds().stream()
        .filter(this::matchesCurrentId)
        .forEach(LocalConnectionIds::markUsed);
    boolean isNew =
        getConnectionIds().stream()
            .filter(e -> LocalConnectionIds.hasId(connId, e))
            .anyMatch(LocalConnectionIds::isNew);
    getConnectionIds().stream()
            .filter(e -> LocalConnectionIds.hasIdMatch(connId, e))
            .forEach(LocalConnectionIds::markInUse);
    return isNew;
  }

  /**
   * Retires the local id of that sequence number; returns it, or null if it was already retired
   * or never issued.
   */
  Integer takeRetiredId(int sequenceNumber) {
    ConnectionIdEntry entry = getEntry(sequenceNumber);
    if (entry == null || entry.getState() == ConnectionIdState.RETIRED) {
      return null;
    }
    entry.setState(ConnectionIdState.RETIRED);
    return (Integer) entry.getConnectionId();
  }

  private boolean matchesCurrentId(ConnectionIdEntry value) {
    return Objects.equals(value.getConnectionId(), getActiveId());
  }

  private static void markUsed(ConnectionIdEntry entry) {
    entry.setState(ConnectionIdState.USED);
  }

  private static boolean hasId(Number cid, ConnectionIdEntry e) {
    return Objects.equals(e.getConnectionId(), cid);
  }

  private static boolean isNew(ConnectionIdEntry e) {
    return e.getState() == ConnectionIdState.NEW;
  }

  private static boolean hasIdMatch(Number cid, ConnectionIdEntry e) {
    return Objects.equals(e.getConnectionId(), cid);
  }

  private static void markInUse(ConnectionIdEntry e) {
    e.setState(ConnectionIdState.IN_USE);
  }
}
