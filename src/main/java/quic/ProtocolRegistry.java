package quic;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ProtocolConnectionFactory of each ALPN protocol a server accepts.
 */
final class ProtocolRegistry {
    private final Map<String, ProtocolConnectionFactory> builders = new ConcurrentHashMap<>();

    void register(String protocol, ProtocolConnectionFactory builder) {
        builders.put(protocol, builder);
    }

    /**
     * The first offered protocol that is registered.
     */
    Optional<String> select(List<String> offered) {
        return offered.stream().filter(builders::containsKey).findFirst();
    }

    NetworkConfig configFor(String protocol) {
        return builders.get(protocol).getNetworkConfig();
    }

    ProtocolConnection negotiate(String protocol, ServerConnection connection) throws QuicTransportException {
        return builders.get(protocol).createConnection(connection);
    }
}
