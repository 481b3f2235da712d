/*
 * A HashMap from ControlMessage to StreamHandler. getProtocolNames copies each key's name into a
 * new HashSet, so keys that share a name collapse into one entry, and later map changes do not
 * alter a returned set.
 */
package p2p.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProtocolMap extends HashMap<ControlMessage, StreamHandler> {

    public Set getProtocolNames() {
        Set<String> protocols = new HashSet<>();
        Set<ControlMessage> controlMessageSet = this.keySet();
        Iterator<ControlMessage> iterator = controlMessageSet.iterator();
        while(iterator.hasNext()) {
            ControlMessage controlMessage = iterator.next();
            String protocol = controlMessage.getName();
            protocols.add(protocol);
        }
        return protocols;
    }
}
