/*
 * Wraps a protocol id string; parse does no checking and takes the given name as it is.
 */
package p2p.core;

/**
 * A multistream protocol id such as "/multistream/1.0.0"; equal names give equal messages.
 */
public record ControlMessage(String name) {

    public static ControlMessage parse(String name) {
        return new ControlMessage(name);
    }

    public String getName() {
        return name;
    }
}
