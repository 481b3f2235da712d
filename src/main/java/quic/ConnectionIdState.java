/*
 * The lifecycle states a connection id entry can be in.
 */
package quic;

enum ConnectionIdState {
    NEW, IN_USE, USED, RETIRED;

    /**
     * Every state but RETIRED counts toward the active connection ids.
     */
    boolean isActive() {
        return this != RETIRED;
    }
}
