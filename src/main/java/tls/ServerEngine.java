package tls;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

import tech.kwik.agent15.ProtectionKeysType;
import tech.kwik.agent15.TlsConstants.CipherSuite;
import tech.kwik.agent15.TlsConstants.HandshakeType;
import tech.kwik.agent15.TlsConstants.SignatureScheme;
import tech.kwik.agent15.TlsProtocolException;
import tech.kwik.agent15.alert.BadCertificateAlert;
import tech.kwik.agent15.alert.DecryptErrorAlert;
import tech.kwik.agent15.alert.ErrorAlert;
import tech.kwik.agent15.alert.HandshakeFailureAlert;
import tech.kwik.agent15.alert.IllegalParameterAlert;
import tech.kwik.agent15.alert.UnexpectedMessageAlert;
import tech.kwik.agent15.engine.ServerMessageProcessor;
import tech.kwik.agent15.engine.TlsStatusEventHandler;
import tech.kwik.agent15.engine.impl.TlsEngineImpl;
import tech.kwik.agent15.engine.impl.TlsState;
import tech.kwik.agent15.engine.impl.TranscriptHash;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.extension.KeyShareExtension;
import tech.kwik.agent15.extension.SignatureAlgorithmsExtension;
import tech.kwik.agent15.extension.SupportedVersionsExtension;
import tech.kwik.agent15.handshake.CertificateMessage;
import tech.kwik.agent15.handshake.CertificateRequestMessage;
import tech.kwik.agent15.handshake.CertificateVerifyMessage;
import tech.kwik.agent15.handshake.ClientHello;
import tech.kwik.agent15.handshake.EncryptedExtensions;
import tech.kwik.agent15.handshake.FinishedMessage;
import tech.kwik.agent15.handshake.HandshakeMessage;
import tech.kwik.agent15.handshake.ServerHello;

/**
 * TLS 1.3 server that requires a client certificate: it sends a CertificateRequest after the
 * EncryptedExtensions, checks the client chain with the trust manager, verifies the client's
 * CertificateVerify and its Finished over the whole transcript. No PSK, no HelloRetryRequest.
 */
final class ServerEngine extends TlsEngineImpl implements ServerMessageProcessor {
    private static final SignatureScheme SCHEME = SignatureScheme.ecdsa_secp256r1_sha256;

    private enum Status { Start, WaitCertificate, WaitVerify, WaitFinished, Done }

    final List<Extension> extensions = new ArrayList<>();
    List<CipherSuite> cipherSuites = List.of();
    private final List<X509Certificate> chain;
    private final PrivateKey certificateKey;
    private final X509TrustManager trustManager;
    private final HandshakeMessageListener listener;
    private final TlsStatusEventHandler statusHandler;
    private Status status = Status.Start;
    private TranscriptHash transcript;
    private CipherSuite cipherSuite;
    private X509Certificate clientCertificate;

    ServerEngine(List<X509Certificate> chain, PrivateKey certificateKey, X509TrustManager trustManager,
                 HandshakeMessageListener listener, TlsStatusEventHandler statusHandler) {
        this.chain = chain;
        this.certificateKey = certificateKey;
        this.trustManager = trustManager;
        this.listener = listener;
        this.statusHandler = statusHandler;
    }

    @Override
    public void received(ClientHello clientHello, ProtectionKeysType level) throws TlsProtocolException {
        expect(Status.Start, level, ProtectionKeysType.None);
        cipherSuite = clientHello.getCipherSuites().stream().filter(cipherSuites::contains).findFirst()
                .orElseThrow(() -> new HandshakeFailureAlert("no supported cipher suite offered"));
        KeyShareExtension.KeyShareEntry share = clientHello.getExtensions().stream()
                .filter(extension -> extension instanceof KeyShareExtension)
                .flatMap(extension -> ((KeyShareExtension) extension).getKeyShareEntries().stream())
                .filter(entry -> KeyShareExtension.supportedCurves.contains(entry.getNamedGroup())).findFirst()
                .orElseThrow(() -> new HandshakeFailureAlert("no supported key share offered"));
        statusHandler.extensionsReceived(clientHello.getExtensions());
        transcript = new TranscriptHash(hashLength(cipherSuite));
        state = new TlsState(transcript, keyLength(cipherSuite), hashLength(cipherSuite));
        transcript.record(clientHello);
        generateKeys(share.getNamedGroup());
        state.setOwnKey(privateKey);
        send(new ServerHello(cipherSuite, List.of(new SupportedVersionsExtension(HandshakeType.server_hello),
                new KeyShareExtension(publicKey, share.getNamedGroup(), HandshakeType.server_hello))),
                bytes -> listener.onInitialMessage(new InitialMessage(bytes)));
        state.setPeerKey(share.getKey());
        state.computeSharedSecret();
        state.computeHandshakeSecrets();
        statusHandler.handshakeSecretsKnown();
        send(new EncryptedExtensions(extensions),
                bytes -> listener.onEncryptedExtensions(new tls.EncryptedExtensions(bytes)));
        send(new CertificateRequestMessage(new SignatureAlgorithmsExtension(SCHEME)),
                bytes -> listener.onServerHello(new tls.ServerHello(bytes)));
        send(new CertificateMessage(chain), bytes -> listener.onCertificate(new tls.CertificateMessage(bytes)));
        byte[] signature = computeSignature(
                transcript.getServerHash(HandshakeType.certificate), certificateKey, SCHEME, false);
        send(new CertificateVerifyMessage(SCHEME, signature),
                bytes -> listener.onClientHello(new tls.ClientHello(bytes)));
        byte[] verifyData = computeFinishedVerifyData(
                transcript.getServerHash(HandshakeType.certificate_verify), state.getServerHandshakeTrafficSecret());
        send(new FinishedMessage(verifyData), bytes -> listener.onFinished(new tls.FinishedMessage(bytes)));
        state.computeApplicationSecrets();
        status = Status.WaitCertificate;
    }

    @Override
    public void received(CertificateMessage certificate, ProtectionKeysType level) throws ErrorAlert {
        expect(Status.WaitCertificate, level, ProtectionKeysType.Handshake);
        // agent15's parser already refuses an empty Certificate (decode_error), so the chain has an entry.
        List<X509Certificate> clientChain = certificate.getCertificateChain();
        try {
            trustManager.checkClientTrusted(clientChain.toArray(new X509Certificate[0]),
                    clientChain.get(0).getPublicKey().getAlgorithm());
        } catch (CertificateException e) {
            throw new BadCertificateAlert(e.getMessage());
        }
        transcript.recordClient(certificate);
        clientCertificate = clientChain.get(0);
        status = Status.WaitVerify;
    }

    @Override
    public void received(CertificateVerifyMessage certificateVerify, ProtectionKeysType level) throws ErrorAlert {
        expect(Status.WaitVerify, level, ProtectionKeysType.Handshake);
        if (certificateVerify.getSignatureScheme() != SCHEME) {
            throw new IllegalParameterAlert("signature scheme was not requested");
        }
        byte[] label = "TLS 1.3, client CertificateVerify".getBytes(StandardCharsets.US_ASCII);
        byte[] hash = transcript.getClientHash(HandshakeType.certificate);
        byte[] padding = new byte[64];
        Arrays.fill(padding, (byte) 0x20);
        try {
            Signature verifier = getSignatureAlgorithm(SCHEME);
            verifier.initVerify(clientCertificate.getPublicKey());
            verifier.update(ByteBuffer.allocate(64 + label.length + 1 + hash.length)
                    .put(padding).put(label).put((byte) 0).put(hash).array());
            if (!verifier.verify(certificateVerify.getSignature())) {
                throw new DecryptErrorAlert("client CertificateVerify signature is invalid");
            }
        } catch (GeneralSecurityException e) {
            throw new DecryptErrorAlert(e.getMessage());
        }
        transcript.recordClient(certificateVerify);
        status = Status.WaitFinished;
    }

    @Override
    public void received(FinishedMessage finished, ProtectionKeysType level) throws ErrorAlert {
        expect(Status.WaitFinished, level, ProtectionKeysType.Handshake);
        byte[] expected = computeFinishedVerifyData(
                transcript.getClientHash(HandshakeType.certificate_verify), state.getClientHandshakeTrafficSecret());
        if (!MessageDigest.isEqual(expected, finished.getVerifyData())) {
            throw new DecryptErrorAlert("incorrect finished message");
        }
        status = Status.Done;
        statusHandler.handshakeFinished();
    }

    @Override
    public CipherSuite getSelectedCipher() {
        return cipherSuite;
    }

    X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    private void expect(Status expected, ProtectionKeysType level, ProtectionKeysType required)
            throws UnexpectedMessageAlert {
        if (status != expected || level != required) {
            throw new UnexpectedMessageAlert("unexpected message in state " + status + " at level " + level);
        }
    }

    private void send(HandshakeMessage message, Consumer<byte[]> sink) {
        sink.accept(message.getBytes());
        transcript.recordServer(message);
    }
}
