package tls;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import tech.kwik.agent15.NewSessionTicket;
import tech.kwik.agent15.TlsConstants.CipherSuite;
import tech.kwik.agent15.engine.ClientMessageSender;
import tech.kwik.agent15.engine.HostnameVerifier;
import tech.kwik.agent15.engine.MessageProcessor;
import tech.kwik.agent15.engine.TlsStatusEventHandler;
import tech.kwik.agent15.engine.impl.TlsClientEngineImpl;
import tech.kwik.agent15.engine.impl.TlsEngineImpl;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.handshake.CertificateVerifyMessage;
import tech.kwik.agent15.handshake.ClientHello;

/**
 * TLS 1.3 handshake of one QUIC connection: agent15's client engine, or the mutual-auth
 * ServerEngine. Messages go out through the listener, progress through the callbacks.
 */
public final class TlsEngine extends KeySet implements TrafficSecrets {
    private final TlsEngineImpl engine;
    private final TlsClientEngineImpl client;
    private final ServerEngine server;

    public TlsEngine(String serverName, X509TrustManager trustManager, List<CipherSuite> cipherSuites,
                     List<? extends Encodable> extensions, TlsListener listener, TlsCallbacks callbacks) {
        this.client = new TlsClientEngineImpl(new ClientSender(listener), new StatusHandler(callbacks));
        client.setServerName(serverName);
        client.addSupportedCiphers(cipherSuites);
        for (Encodable extension : extensions) {
            client.add(extension instanceof AlpnExtension ? ((AlpnExtension) extension).toExtension() : extension);
        }
        client.setTrustManager(trustManager);
        this.server = null;
        this.engine = client;
    }

    public TlsEngine(X509TrustManager trustManager, X509Certificate[] chain, PrivateKey privateKey,
                     HandshakeMessageListener listener, TlsCallbacks callbacks) {
        this.server = new ServerEngine(Arrays.asList(chain), privateKey, trustManager, listener,
                new StatusHandler(callbacks));
        this.client = null;
        this.engine = server;
    }

    private static Encodable[] convert(List<Extension> extensions) {
        List<Encodable> result = new ArrayList<>();
        for (Extension extension : extensions) {
            if (extension instanceof Encodable) {
                result.add((Encodable) extension);
            } else if (extension instanceof ApplicationLayerProtocolNegotiationExtension) {
                ApplicationLayerProtocolNegotiationExtension alpn = (ApplicationLayerProtocolNegotiationExtension) extension;
                result.add(new AlpnExtension(alpn.getProtocols()));
            } else if (extension instanceof tech.kwik.agent15.extension.EarlyDataExtension) {
                result.add(new EarlyDataExtension());
            }
        }
        return result.toArray(new Encodable[0]);
    }

    public void setCertificateVerifier(HostnameVerifier verifier) {
        client.setHostnameVerifier(verifier);
    }

    public void setCredentialsProvider(Function<X500Principal[], Credentials> provider) {
        client.setClientCertificateCallback(issuers -> provider.apply(issuers.toArray(new X500Principal[0])));
    }

    public void startHandshake() throws ConnectionError {
        try {
            client.startHandshake();
        } catch (IOException e) {
            throw new ConnectionError(e);
        }
    }

    /**
     * The server's certificate on a client, the client's on a server.
     */
    public X509Certificate getPeerCertificate() {
        return client != null ? client.getServerCertificateChain().get(0) : server.getClientCertificate();
    }

    public CipherSuite getCipherSuite() {
        return engine.getSelectedCipher();
    }

    public void setCipherSuites(List<CipherSuite> cipherSuites) {
        server.cipherSuites = List.copyOf(cipherSuites);
    }

    /**
     * Adds an extension to the server's EncryptedExtensions.
     */
    public void addExtension(Encodable extension) {
        server.extensions.add(extension);
    }

    @Override
    MessageProcessor processor() {
        return engine;
    }

    @Override
    public byte[] getClientHandshakeTrafficSecret() {
        return engine.getClientHandshakeTrafficSecret();
    }

    @Override
    public byte[] getServerHandshakeTrafficSecret() {
        return engine.getServerHandshakeTrafficSecret();
    }

    @Override
    public byte[] getClientApplicationTrafficSecret() {
        return engine.getClientApplicationTrafficSecret();
    }

    @Override
    public byte[] getServerApplicationTrafficSecret() {
        return engine.getServerApplicationTrafficSecret();
    }

    private static final class ClientSender implements ClientMessageSender {
        private final TlsListener listener;

        ClientSender(TlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void send(ClientHello clientHello) {
            listener.sendServerHello(new ServerHello(clientHello.getBytes()));
        }

        @Override
        public void send(tech.kwik.agent15.handshake.CertificateMessage certificate) {
            listener.sendCertificate(new CertificateMessage(certificate.getBytes()));
        }

        @Override
        public void send(CertificateVerifyMessage certificateVerify) {
            listener.sendEncryptedExtensions(new EncryptedExtensions(certificateVerify.getBytes()));
        }

        @Override
        public void send(tech.kwik.agent15.handshake.FinishedMessage finished) {
            listener.sendFinished(new FinishedMessage(finished.getBytes()));
        }
    }

    private static final class StatusHandler implements TlsStatusEventHandler {
        private final TlsCallbacks callbacks;

        StatusHandler(TlsCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void earlySecretsKnown() {
        }

        @Override
        public void handshakeSecretsKnown() {
            callbacks.onHandshakeKeysReady();
        }

        @Override
        public void handshakeFinished() {
            callbacks.onHandshakeFinished();
        }

        @Override
        public void newSessionTicketReceived(NewSessionTicket ticket) {
        }

        @Override
        public void extensionsReceived(List<Extension> extensions) {
            callbacks.onExtensionsReceived(convert(extensions));
        }

        @Override
        public boolean isEarlyDataAccepted() {
            return false;
        }
    }
}
