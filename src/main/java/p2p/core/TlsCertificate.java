/*
 * Builds the self-signed TLS certificate that ties a libp2p Ed25519 identity to a fresh P-256 key.
 * generate has the identity sign the new certificate key, then stores that signature and the
 * protobuf-encoded identity public key in a non-critical extension under the OID from
 * extensionOidText. The certificate is signed with SHA256withECDSA by its own key and verified. It
 * is then round-tripped through PEM and the platform CertificateFactory before being returned with
 * its private key. PeerTrustManager looks for the same OID on received certificates.
 */
package p2p.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import com.google.protobuf.ByteString;

import tech.lp2p.proto.Crypto;
import tech.lp2p.proto.KeyType;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import util.Logger;

public final record TlsCertificate(X509Certificate certificate, PrivateKey privateKey) {
    /**
     * Static fields initialize in textual order, so oidPrefix must stay above extensionOid;
     * otherwise concatOid would read null.
     */
    private final static int[] oidPrefix = new int[]{1, 3, 6, 1, 4, 1, 53594};
    /**
     * The full OID as integers: the prefix followed by 1 and 1.
     */
    public final static int[] extensionOid = concatOid(new int[]{1, 1});

    public static TlsCertificate generate(PrivateIdentity identity)
            throws IOException, GeneralSecurityException {

        // Used only for the random serial number.
        SecureRandom random = new SecureRandom();

        // Each calendar keeps the current month, day and time of day and replaces only the year,
        // so the validity window is set by the two years alone.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.YEAR, 2099);

        Calendar start = Calendar.getInstance();
        start.set(Calendar.YEAR, 2020);

        Date startDate = start.getTime();
        Date endDate = end.getTime();


        // Each call generates a new EC key pair on secp256r1 for the certificate, separate from
        // the identity's Ed25519 key.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
        ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1");

        keyGen.initialize(ecSpec);
        KeyPair certKeyPair = keyGen.genKeyPair();
        PrivateKey privateKey = certKeyPair.getPrivate();
        PublicKey publicKey = certKeyPair.getPublic();


        // create the certificate
        BigInteger sn = new BigInteger(64, random); // serial number
        // Issuer and subject use this same name, derived from a non-negative random 64-bit serial,
        // which marks the certificate as self-issued.
        X500Name issuer = new X500Name("SERIALNUMBER=" + sn); // self signed


        X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(
                issuer, sn, startDate, endDate, Locale.US, issuer,
                SubjectPublicKeyInfo.getInstance(certKeyPair.getPublic().getEncoded()));


        // The identity public key, encoded as a protobuf Crypto.PublicKey with type Ed25519,
        // becomes the first field of the extension.
        byte[] signKey = Crypto.PublicKey.newBuilder().setType(
                        KeyType.Ed25519).setData(ByteString.copyFrom(
                        identity.getPublicKey().getBytes()))
                .build()
                .toByteArray();

        // The identity signs the fixed ASCII prefix followed by the encoded SubjectPublicKeyInfo
        // of the certificate key, which binds that key to the identity.
        SubjectPublicKeyInfo signedKey = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        Objects.requireNonNull(signedKey);
        byte[] sig = identity.sign(
                Logger.concatBytes("libp2p-tls-handshake:".getBytes(), signedKey.getEncoded()));

        // Becomes a DER SEQUENCE of two OCTET STRINGs: the encoded key first, then the signature.
        SignedExtensions ext = new SignedExtensions(
                signKey,
                sig
        );

        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(extensionOidText()); // "1.3.6.1.4.1.53594.1.1"

        // add extension
        JcaContentSignerBuilder builder = new JcaContentSignerBuilder("SHA256withECDSA");
        ContentSigner contentSigner;
        try {
            // The certificate is signed with its own private key, matching the self-signature
            // check in PeerTrustManager.
            contentSigner = builder.build(privateKey);
        } catch (OperatorCreationException e) {
            // Wrapped so the method declares only GeneralSecurityException and IOException.
            throw new GeneralSecurityException(e);
        }

        // The extension is marked non-critical, the form that PeerTrustManager's non-critical
        // check accepts.
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                certBuilder.addExtension(oid, false, ext).build(contentSigner));
        // verify
        certificate.verify(publicKey);

        // create pem
        byte[] encodedCertificate = certificate.getEncoded();
        // The certificate is rebuilt as PEM text and parsed back, so the returned X509Certificate
        // comes from the platform CertificateFactory; try-with-resources closes the stream.
        String certHeader = "-----BEGIN CERTIFICATE-----\n";
        String certFooter = "\n-----END CERTIFICATE-----\n";

        String base64Cert = Base64.getEncoder().encodeToString(encodedCertificate);
        String cert = certHeader + base64Cert + certFooter;
        byte[] payload = cert.getBytes(StandardCharsets.US_ASCII);
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(payload)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            var x509Certificate = (X509Certificate) certificateFactory
                    .generateCertificate(inputStream);
            return new TlsCertificate(x509Certificate, privateKey);

        }
    }

    /**
     * Text form of extensionOid, used both for the extension written here and in
     * PeerTrustManager's checks.
     */
    public static String extensionOidText() {
        return oidToString(extensionOid);
    }

    private static int[] concatOid(int[] oid) {
        return Logger.concatInts(oidPrefix, oid);
    }

    /**
     * Joins components with dots, e.g. {1, 3, 6} gives "1.3.6"; an empty array gives an empty
     * string.
     */
    public static String oidToString(int[] oid) {
        String t = "";
        for (int i = 0; i < oid.length; i++) {
            if (i > 0) {
                t += ".";
            }
            t += String.valueOf(oid[i]);
        }
        return t;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * ASN.1 value of the libp2p extension, holding the encoded public key and the signature as two
     * octet strings.
     */
    public static class SignedExtensions extends ASN1Object {
        private final ASN1OctetString toSign;
        private final ASN1OctetString signature;

        SignedExtensions(byte[] toSign, byte[] signature) {
            this.toSign = new DEROctetString(toSign);
            this.signature = new DEROctetString(signature);
        }

        @Override
        public ASN1Primitive toASN1Primitive() {
            // The order matters: the encoded key comes first, then the signature.
            ASN1Encodable[] nodes = new ASN1Encodable[]{toSign, signature};
            return new DERSequence(nodes);
        }
    }
}
