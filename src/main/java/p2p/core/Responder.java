/*
 * Contract that turns an incoming Envelope into a reply Packet.
 */
package p2p.core;

public interface Responder {
    Packet respond(Envelope envelope);
}
