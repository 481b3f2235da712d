/*
 * Callback contract that receives an Address and returns nothing.
 */
package p2p.core;

public interface Listener {
    void handle(Address address);
}
