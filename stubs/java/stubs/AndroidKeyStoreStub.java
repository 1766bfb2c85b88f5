/*
 * Stand-in for the device's hardware keystore, the "AndroidKeyStore" provider, which Robolectric
 * does not have. It keeps keys in memory for the life of the process: an EC KeyPairGenerator that
 * takes a KeyGenParameterSpec and stores the pair under its alias with a self-signed certificate
 * (carrying the attestation challenge, when one is given, in the attestation extension), and a
 * KeyStore that gives them back. registrar() adds it as the device would have it.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreStub extends Provider {
    /** Where a device puts the attestation record, here holding just the challenge. */
    private static final ASN1ObjectIdentifier ATESTADO = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final Map<String, KeyStore.PrivateKeyEntry> CHAVES = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Armazem.class.getName());
        put("KeyPairGenerator.EC", Gerador.class.getName());
    }

    public static void registrar() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
    }

    public static final class Gerador extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec");
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                ec.initialize(spec.getAlgorithmParameterSpec());
                KeyPair par = ec.generateKeyPair();
                X509v3CertificateBuilder certificado = new JcaX509v3CertificateBuilder(
                        spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
                        spec.getCertificateSubject(), par.getPublic());
                if (spec.getAttestationChallenge() != null) {
                    certificado.addExtension(ATESTADO, false, new DEROctetString(spec.getAttestationChallenge()));
                }
                Certificate assinado = new JcaX509CertificateConverter().getCertificate(certificado.build(
                        new JcaContentSignerBuilder("SHA256withECDSA").build(par.getPrivate())));
                CHAVES.put(spec.getKeystoreAlias(),
                        new KeyStore.PrivateKeyEntry(par.getPrivate(), new Certificate[] {assinado}));
                return par;
            } catch (Exception falha) {
                throw new IllegalStateException(falha);
            }
        }
    }

    public static final class Armazem extends KeyStoreSpi {
        /**
         * Stream and password are ignored here. The Android keystore accepts only a null stream
         * and throws on any other.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public boolean engineContainsAlias(String alias) { return CHAVES.containsKey(alias); }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return CHAVES.get(alias);
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entrada = CHAVES.get(alias);
            return entrada == null ? null : entrada.getCertificateChain();
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entrada = CHAVES.get(alias);
            return entrada == null ? null : entrada.getPrivateKey();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entrada = CHAVES.get(alias);
            return entrada == null ? null : entrada.getCertificate();
        }

        @Override public boolean engineIsKeyEntry(String alias) { return CHAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CHAVES.keySet()); }
        @Override public int engineSize() { return CHAVES.size(); }
        /**
         * Always null here, while the Android keystore gives the date the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        /**
         * Importing a key is refused here, while the Android keystore accepts private keys with
         * their chain, and secret keys.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        /**
         * Refused here, while the Android keystore stores trusted certificate entries.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) { CHAVES.remove(alias); }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
