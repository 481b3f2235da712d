package quic;

import java.util.Objects;

final class LocalConnectionIds extends ConnectionIdBase {

  LocalConnectionIds() {
    super(new ConnectionIdEntry(0,
        Bytes.createId(4), null,
        ConnectionIdState.IN_USE));
  }

  ConnectionIdEntry newEntry() {
    int nextId = getMaxSequenceNumber() + 1;
    ConnectionIdEntry entry =
        new ConnectionIdEntry(
            nextId,
            Bytes.createId(4),
            null,
            ConnectionIdState.NEW);
    getEntries().add(entry);
    return entry;
  }

  boolean retireId(Number connId) {
    if (Objects.equals(getActiveId(), connId)) {
      return false;
    }
    getEntries().stream()
        .filter(this::matchesCurrentId)
        .forEach(LocalConnectionIds::markUsed);
    boolean isNew =
        getEntries().stream()
            .filter(e -> LocalConnectionIds.hasId(connId, e))
            .anyMatch(LocalConnectionIds::isNew);
    getEntries().stream()
            .filter(e -> LocalConnectionIds.hasIdMatch(connId, e))
            .forEach(LocalConnectionIds::markInUse);
    return isNew;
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
