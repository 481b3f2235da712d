package core;

import java.util.HashSet;

import p2p.core.Address;

/**
 * A set of peer addresses.
 */
public final class Multiaddrs extends HashSet<Address> {
}
