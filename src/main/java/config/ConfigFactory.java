/*
 * Reads and writes the node's bootstrap relay in private shared preferences. setBootstrap stores
 * one relay as a single space-joined line, and bootstrap parses that line back into a one-entry
 * Multiaddrs through Reservation.peerAddress, falling back to the given defaults.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import core.Multiaddrs;
import host.Reservation;
import util.Logger;

/**
 * The node's settings, kept in shared preferences. The bootstrap setting ("peerId host port")
 * points the node at a relay of one's own, e.g. the stub relay on this machine; while it is unset
 * the node keeps the bootstrap addresses it was built with.
 */
public final class ConfigFactory {
    private static final String TAG = ConfigFactory.class.getSimpleName();
    private static final String PREFS = "CONFIG_KEY";
    private static final String BOOTSTRAP = "BOOTSTRAP_KEY";
    private final SharedPreferences prefs;

    private ConfigFactory(@NonNull SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @NonNull
    public static ConfigFactory create(@NonNull Context context) {
        return new ConfigFactory(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    public static void setBootstrap(@NonNull Context context, @NonNull String peerId, @NonNull String host, int port) {
        // apply writes the preference asynchronously; a host that contains a space would not parse
        // back into three parts.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(BOOTSTRAP, peerId + " " + host + " " + port).apply();
    }

    /**
     * A setting that does not parse is logged, and the defaults are kept.
     */
    @NonNull
    public Multiaddrs bootstrap(@NonNull Multiaddrs defaults) {
        String value = prefs.getString(BOOTSTRAP, "");
        if (value == null || value.isEmpty()) {
            return defaults;
        }
        try {
            // Example: "peerId host 4001" splits into three parts. Fewer parts or a non-numeric
            // port throw and are caught; extra parts are ignored. A set value replaces the
            // defaults rather than adding to them.
            String[] parts = value.split(" ");
            Multiaddrs peers = new Multiaddrs();
            peers.add(Reservation.peerAddress(parts[0], parts[1], Integer.parseInt(parts[2])));
            return peers;
        } catch (Throwable e) {
            Logger.error(TAG, e);
            return defaults;
        }
    }
}
