/*
 * Runs a complete TLS handshake in memory between a client TlsEngine and a server TlsEngine. Each
 * engine's outgoing messages go into one queue, tagged with the receiving side and the encryption
 * level. A shared CryptoProcessor then delivers them one by one until no message is left. The
 * tests check that both sides derive the same secrets, exchange the custom extension and ALPN, and
 * authenticate the client's certificate. They also check that the server refuses a client that has
 * no certificate, an untrusted one or one without its key.
 */
package tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static tls.EncryptionLevel.Handshake;
import static tls.EncryptionLevel.None;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import tech.kwik.agent15.TlsConstants.AlertDescription;
import tech.kwik.agent15.alert.ErrorAlert;

public class TlsHandshakeTest {
    /**
     * Shared by all tests; it passes each extension that the engines do not recognise to decode.
     */
    private static final CryptoProcessor PROCESSOR = new CryptoProcessor(TlsHandshakeTest::decode);
    /**
     * Every listener appends here and handshake drains it. refuses clears it because a failed
     * handshake can leave messages behind.
     */
    private final Queue<Message> messages = new ArrayDeque<>();

    private record Message(Side to, EncryptionLevel level, CryptoData data) { }

    /** A custom extension (type 0x39) carrying one byte. */
    private static final class Custom extends Encodable {
        final byte value;
        Custom(byte value) { this.value = value; }
        @Override
        public byte[] encode() { return ByteBuffer.allocate(5).putShort((short) 0x39).putShort((short) 1).put(value).array(); }
    }

    private static Encodable decode(ByteBuffer in, ProtectionContext context) {
        // Peeks at the type without moving the buffer. For 0x39 it skips the 4-byte header and
        // reads the value: 00 39 00 01 02 gives Custom(2). Any other type gives null.
        return in.getShort(in.position()) == 0x39 ? new Custom(in.position(in.position() + 4).get()) : null;
    }

    /** Records what one side's engine reports; a server answers with ALPN and its own Custom. */
    private static final class Side implements TlsCallbacks {
        /**
         * Holds the last extensions array received; read by the test assertions.
         */
        Encodable[] extensions;
        /**
         * Set only for the server side, so only the server answers the extensions it receives.
         */
        TlsEngine server;
        String events = "";

        public void onHandshakeKeysReady() { events += "keys "; }
        public void onExtensionsReceived(Encodable[] received) {
            extensions = received;
            if (server != null) {
                // The client sends Custom(1) and then ALPN, so index 1 is the ALPN extension. The
                // server echoes its first protocol and adds Custom(2).
                server.addExtension(AlpnExtension.of(((AlpnExtension) received[1]).getProtocols()[0]));
                server.addExtension(new Custom((byte) 2));
            }
        }
        public void onHandshakeFinished() { events += "finished"; }
    }

    private static Credentials credentials() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=peer");
        long now = System.currentTimeMillis();
        // A self-signed EC certificate with serial 1, named CN=peer, valid from one minute before
        // now until one minute after.
        return new Credentials(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 60000), new Date(now + 60000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()))), keys.getPrivate());
    }

    private static X509TrustManager trusting(X509Certificate trusted) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store, so the single certificate added is the only
        // trust anchor.
        store.load(null, null);
        store.setCertificateEntry("peer", trusted);
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(store);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    /** Runs a handshake and returns {client, server}; null credentials mean the client has none. */
    private TlsEngine[] handshake(Side client, Side server, X509Certificate trusted, Credentials credentials) throws Exception {
        Credentials serverIdentity = credentials();
        // Client engine with server name "peer", trusting only this server identity and offering
        // one cipher suite with Custom(1) and ALPN "libp2p". Everything it emits is queued for the
        // server.
        TlsEngine[] engines = {new TlsEngine("peer", trusting(serverIdentity.getCertificate()), List.of(CipherSuites.TLS_AES_128_GCM_SHA256),
                List.of(new Custom((byte) 1), AlpnExtension.of("libp2p")), new TlsListener() {
                    public void sendServerHello(ServerHello m) { messages.add(new Message(server, None, m)); }
                    public void sendEncryptedExtensions(EncryptedExtensions m) { messages.add(new Message(server, Handshake, m)); }
                    public void sendCertificate(CertificateMessage m) { messages.add(new Message(server, Handshake, m)); }
                    public void sendFinished(FinishedMessage m) { messages.add(new Message(server, Handshake, m)); }
                }, client), new TlsEngine(trusting(trusted), new X509Certificate[] {serverIdentity.getCertificate()},
                serverIdentity.getPrivateKey(), new HandshakeMessageListener() {
                    // Server engine with the given trust and the generated identity. Everything it
                    // emits is queued for the client; only the initial message travels at level
                    // None.
                    public void onInitialMessage(InitialMessage m) { messages.add(new Message(client, None, m)); }
                    public void onEncryptedExtensions(EncryptedExtensions m) { messages.add(new Message(client, Handshake, m)); }
                    public void onServerHello(ServerHello m) { messages.add(new Message(client, Handshake, m)); }
                    public void onCertificate(CertificateMessage m) { messages.add(new Message(client, Handshake, m)); }
                    public void onClientHello(ClientHello m) { messages.add(new Message(client, Handshake, m)); }
                    public void onFinished(FinishedMessage m) { messages.add(new Message(client, Handshake, m)); }
                }, server)};
        // The client accepts any server certificate. Client authentication comes from the
        // provider, which returns the given credentials for any issuer list, including null.
        engines[0].setCertificateVerifier((host, certificate) -> true);
        engines[0].setCredentialsProvider(issuers -> credentials);
        server.server = engines[1];
        engines[1].setCipherSuites(List.of(CipherSuites.TLS_AES_128_GCM_SHA256));
        engines[0].startHandshake();
        for (Message m; (m = messages.poll()) != null; ) {
            // Each message goes to the engine of its receiving side at its level; replies join the
            // queue. A processing failure ends the loop and propagates to the caller.
            PROCESSOR.process(ByteBuffer.wrap(m.data().getBytes()), m.to() == server ? engines[1] : engines[0], m.level());
        }
        return engines;
    }

    @Test
    public void mutualHandshakeAgreesOnSecretsExtensionsAndCertificates() throws Exception {
        Side client = new Side();
        Side server = new Side();
        Credentials identity = credentials();
        TlsEngine[] engines = handshake(client, server, identity.getCertificate(), identity);
        // Each side must report its handshake keys once, before it reports finished.
        assertEquals("keys finished, keys finished", client.events + ", " + server.events);
        assertArrayEquals(engines[0].getClientHandshakeTrafficSecret(), engines[1].getClientHandshakeTrafficSecret());
        assertArrayEquals(engines[0].getServerHandshakeTrafficSecret(), engines[1].getServerHandshakeTrafficSecret());
        assertArrayEquals(engines[0].getClientApplicationTrafficSecret(), engines[1].getClientApplicationTrafficSecret());
        assertArrayEquals(engines[0].getServerApplicationTrafficSecret(), engines[1].getServerApplicationTrafficSecret());
        assertEquals(CipherSuites.TLS_AES_128_GCM_SHA256, engines[1].getCipherSuite());
        assertEquals(identity.getCertificate(), engines[1].getPeerCertificate());
        // The server saw the client's Custom(1); the client saw the ALPN answer first and then
        // Custom(2).
        assertEquals(1, ((Custom) server.extensions[0]).value);
        assertEquals("libp2p", ((AlpnExtension) client.extensions[0]).getProtocols()[0]);
        assertEquals(2, ((Custom) client.extensions[1]).value);
    }

    @Test
    public void serverRefusesMissingUntrustedOrUnprovenClientCertificate() throws Exception {
        Credentials identity = credentials();
        // No client credentials give decode_error. Trusting an unrelated certificate gives
        // bad_certificate. Pairing the trusted certificate with a different private key gives
        // decrypt_error.
        refuses(AlertDescription.decode_error, identity.getCertificate(), null);
        refuses(AlertDescription.bad_certificate, credentials().getCertificate(), identity);
        refuses(AlertDescription.decrypt_error, identity.getCertificate(),
                new Credentials(identity.getCertificate(), credentials().getPrivateKey()));
    }

    private void refuses(AlertDescription alert, X509Certificate trusted, Credentials credentials) {
        messages.clear();
        Side server = new Side();
        ProcessingException refused = assertThrows(ProcessingException.class,
                () -> handshake(new Side(), server, trusted, credentials));
        // The refusal arrives as a ProcessingException caused by an ErrorAlert, and the server
        // must never reach finished.
        assertEquals(alert, ((ErrorAlert) refused.getCause()).alertDescription());
        assertFalse(server.events.contains("finished"));
    }
}
