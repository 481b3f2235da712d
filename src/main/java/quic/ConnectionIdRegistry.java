/*
 * Keeps the peer's connection ids as entries holding a sequence number, an id, a reset token and a
 * state, starting with entry 0 for the initial destination id. addConnectionId stores new ids, and
 * retirePriorTo retires every id below a sequence and promotes the next live one to IN_USE.
 * containsToken checks a reset token against the active entries.
 */
package quic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

final class ConnectionIdRegistry extends ConnectionIdBase {
   /**
    * Sequences below this value are stored already RETIRED. It starts at 0, so every id is
    * accepted until retirePriorTo runs, and it is volatile so addConnectionId on any thread sees
    * the value retirePriorTo set.
    */
   private volatile int retireThreshold;

   ConnectionIdRegistry(Number initialDestinationConnectionId) {
      // Entry 0 has no reset token yet; setStatelessResetToken fills it in later.
      super(new ConnectionIdEntry(0, initialDestinationConnectionId, (byte[])null, ConnectionIdState.IN_USE));
   }

   private static boolean isInUse(ConnectionIdEntry entry) {
      return entry.getState().isActive();
   }

   private static boolean matchesToken(byte[] statelessResetToken, ConnectionIdEntry entry) {
      return Arrays.equals(entry.getStatelessResetToken(), statelessResetToken);
   }

   private static boolean isNotRetired(ConnectionIdEntry entry) {
      return entry.getState() != ConnectionIdState.RETIRED;
   }

   private static IllegalStateException missingUnretiredError() {
      return new IllegalStateException("Can't find connection id that is not retired");
   }

   boolean containsToken(byte[] statelessResetToken) {
      return this.getConnectionIds().stream().filter((entry) -> {
         return isInUse(entry);
      }).anyMatch((entry) -> {
         return matchesToken(statelessResetToken, entry);
      });
   }

   boolean addConnectionId(int sequence, Number connectionId, byte[] statelessToken) {
      if (sequence >= this.retireThreshold) {
         this.getConnectionIds().add(new ConnectionIdEntry(sequence, connectionId, statelessToken, ConnectionIdState.NEW));
         return true;
      } else {
         this.getConnectionIds().add(new ConnectionIdEntry(sequence, connectionId, statelessToken, ConnectionIdState.RETIRED));
         return false;
      }
   }

   void setStatelessResetToken(byte[] statelessResetToken) {
      this.getEntry(0).setStatelessResetToken(statelessResetToken);
   }

   /**
    * The peer's own id replaces the original destination id that entry 0 started with.
    */
   void setInitialId(Integer connectionId) {
      this.getEntry(0).setConnectionId(connectionId);
   }

   /**
    * Example: with entries 0 (IN_USE), 1 and 2 (NEW), a call with sequence 2 retires 0 and 1,
    * returns [0, 1] and sets 2 to IN_USE. A later addConnectionId(1, ...) is then stored RETIRED
    * and returns false. If every entry ends up retired, this throws IllegalStateException.
    */
   List retirePriorTo(int connectionIdSequence) {
      this.retireThreshold = connectionIdSequence;
      List removedIds = new ArrayList();

      for (ConnectionIdEntry entry : (Collection<ConnectionIdEntry>) this.getConnectionIds()) {
         int sequence = entry.getSequenceNumber();
         if (sequence < connectionIdSequence && entry.getState() != ConnectionIdState.RETIRED) {
            entry.setState(ConnectionIdState.RETIRED);
            removedIds.add(sequence);
         }
      }

      ((ConnectionIdEntry)this.getConnectionIds().stream().filter((entry) -> {
         return isNotRetired(entry);
      }).findFirst().orElseThrow(() -> {
         return missingUnretiredError();
      })).setState(ConnectionIdState.IN_USE);
      return removedIds;
   }
}
