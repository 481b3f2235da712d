/*
 * Keeps one Relays database per process, built in memory on the application context, and forwards
 * gained and lost relay addresses to its insert and delete.
 */
package relays;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;

import p2p.core.Address;
import threads.odin.data.relays.Relays;

/**
 * Process-wide holder of the relays database, which the node fills as it gains and loses
 * reservations.
 * In memory: reservations do not outlive the process.
 */
public final class RelaysFactory {
    /**
     * Volatile so that the double-checked lock in from publishes a fully built instance to other
     * threads.
     */
    private static volatile RelaysFactory instance;
    private final Relays relays;

    private RelaysFactory(@NonNull Relays relays) {
        this.relays = relays;
    }

    @NonNull
    public static RelaysFactory from(@NonNull Context context) {
        if (instance == null) {
            synchronized (RelaysFactory.class) {
                if (instance == null) {
                    // Using the application context keeps the singleton from holding on to
                    // whichever activity or service called first.
                    instance = new RelaysFactory(Room.inMemoryDatabaseBuilder(
                            context.getApplicationContext(), Relays.class).build());
                }
            }
        }
        return instance;
    }

    @NonNull
    public Relays getRelays() {
        return relays;
    }

    public void onRelay(@NonNull Address address) {
        relays.insert(address);
    }

    public void onRelayRemoved(@NonNull Address address) {
        relays.delete(address);
    }
}
