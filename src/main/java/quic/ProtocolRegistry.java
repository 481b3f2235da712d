/*
 * Maps ALPN protocol names to their factories. select picks one from a client's offer, and
 * configFor and negotiate then work with that choice.
 */
package quic;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ProtocolConnectionFactory of each ALPN protocol a server accepts.
 */
final class ProtocolRegistry {
    private final Map<String, ProtocolConnectionFactory> factories = new ConcurrentHashMap<>();

    void register(String protocol, ProtocolConnectionFactory factory) {
        factories.put(protocol, factory);
    }

    /**
     * The first offered protocol that is registered.
     */
    Optional<String> select(List<String> offered) {
        // Follows the client's offer order, not registration order; the result is empty when
        // nothing matches.
        return offered.stream().filter(factories::containsKey).findFirst();
    }

    NetworkConfig configFor(String protocol) {
        // The protocol must be registered, or get yields null and this call throws
        // NullPointerException.
        return factories.get(protocol).getNetworkConfig();
    }

    ProtocolConnection negotiate(String protocol, ServerConnection connection) throws QuicTransportException {
        return factories.get(protocol).createConnection(connection);
    }
}
