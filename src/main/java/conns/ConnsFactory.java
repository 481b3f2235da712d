/*
 * Gives the whole process one in-memory Room database of connections, created lazily. onConnect
 * and onDisconnect add and remove a peer address, and getConns exposes the database for reading.
 */
package conns;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;

import p2p.core.Address;
import threads.odin.data.conns.Conns;

/**
 * Process-wide holder of the connections database, which the node fills as peers come and go.
 * In memory: connections do not outlive the process.
 */
public final class ConnsFactory {
    private static volatile ConnsFactory instance;
    private final Conns conns;

    private ConnsFactory(@NonNull Conns conns) {
        this.conns = conns;
    }

    @NonNull
    public static ConnsFactory from(@NonNull Context context) {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance. Only the first caller's context is used, and only through its
        // application context.
        if (instance == null) {
            synchronized (ConnsFactory.class) {
                if (instance == null) {
                    instance = new ConnsFactory(Room.inMemoryDatabaseBuilder(
                            context.getApplicationContext(), Conns.class).build());
                }
            }
        }
        return instance;
    }

    @NonNull
    public Conns getConns() {
        return conns;
    }

    public void onConnect(@NonNull Address address) {
        conns.insert(address);
    }

    public void onDisconnect(@NonNull Address address) {
        conns.delete(address);
    }
}
