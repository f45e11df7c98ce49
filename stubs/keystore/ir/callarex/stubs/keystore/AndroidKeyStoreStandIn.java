/*
 * Stands in for the Android device key store ("AndroidKeyStore") on the JVM, for runs and tests
 * only (Robolectric has no device key store). Never ship this or call it from app code: the start
 * command and the tests' setup call install().
 *
 * Offers just what the app uses: KeyStore "AndroidKeyStore" and KeyPairGenerator "RSA" under the
 * provider "AndroidKeyStore", initialised with an android.security.keystore.KeyGenParameterSpec.
 * Keys are real JDK RSA keys (so the JDK's own Signature and Cipher do the work), kept in memory in
 * a static map for the life of the JVM. Nothing is hardware-backed or written to disk.
 *
 * The spec is read by reflection (getKeystoreAlias, getKeySize, getAlgorithmParameterSpec), so this
 * class has no compile-time dependency on android-all and works whichever class loader (plain JVM or
 * Robolectric sandbox) loaded the spec.
 */
package ir.callarex.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";
    private static final int DEFAULT_RSA_BITS = 2048;

    /** alias -> entry, shared by every KeyStore instance in this JVM (in this class loader). */
    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final class Entry {
        final PrivateKey key; // null for a certificate-only entry
        final Certificate[] chain;
        final Date created = new Date();
        Entry(PrivateKey key, Certificate[] chain) { this.key = key; this.chain = chain.clone(); }
    }

    /**
     * Adds the provider (at the lowest priority, so unqualified getInstance("RSA") calls keep going
     * to the JDK). Idempotent: does nothing if a provider named "AndroidKeyStore" is present.
     */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "JVM stand-in for the Android device key store (runs and tests only)");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new RsaGenerator(); }
        });
    }

    /** Minimal certificate: only carries the public key; getEncoded() is the key's X.509 encoding. */
    static final class PublicKeyCertificate extends Certificate {
        private static final long serialVersionUID = 1L;
        private final PublicKey publicKey;
        PublicKeyCertificate(PublicKey publicKey) { super("AndroidKeyStoreStandIn"); this.publicKey = publicKey; }
        @Override public PublicKey getPublicKey() { return publicKey; }
        /**
         * The real AndroidKeyStore hands out an X509Certificate for a generated pair, built from
         * the spec's certificate subject, serial number and validity dates. This class is not an
         * X509Certificate, so casts to it fail. Its getEncoded gives only the public key's X.509
         * SubjectPublicKeyInfo bytes, and the spec's certificate fields are never read.
         */
        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) throws SignatureException { throw new SignatureException("stand-in certificate is not signed"); }
        @Override public void verify(PublicKey key, String sigProvider) throws SignatureException { verify(key); }
        @Override public String toString() { return "AndroidKeyStoreStandIn certificate for " + publicKey.getAlgorithm() + " key"; }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.key == null ? null : e.chain.clone();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain.length == 0 ? null : e.chain[0];
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0)
                throw new KeyStoreException("stand-in stores only private keys with a certificate chain");
            ENTRIES.put(Objects.requireNonNull(alias), new Entry((PrivateKey) key, chain));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded key entries are not supported by the stand-in");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(Objects.requireNonNull(alias), new Entry(null, new Certificate[] {Objects.requireNonNull(cert)}));
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
        }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { Entry e = ENTRIES.get(alias); return e != null && e.key != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { Entry e = ENTRIES.get(alias); return e != null && e.key == null; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet())
                    if (e.getValue().chain.length > 0 && e.getValue().chain[0].equals(cert)) return e.getKey();
            }
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the stand-in key store lives in memory only");
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads with load(null) only");
        }
    }

    static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int bits = DEFAULT_RSA_BITS;
        private AlgorithmParameterSpec rsaSpec;
        private SecureRandom random;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec (it names the alias)");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("expected android.security.keystore.KeyGenParameterSpec, got " + params);
            String a = (String) call(params, "getKeystoreAlias");
            if (a == null || a.isEmpty()) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec has no keystore alias");
            int size = (Integer) call(params, "getKeySize"); // -1 when not set
            Object inner = call(params, "getAlgorithmParameterSpec");
            if (inner instanceof RSAKeyGenParameterSpec) {
                int innerSize = ((RSAKeyGenParameterSpec) inner).getKeysize();
                if (size < 0) size = innerSize;
                rsaSpec = new RSAKeyGenParameterSpec(size, ((RSAKeyGenParameterSpec) inner).getPublicExponent());
            } else {
                rsaSpec = null;
            }
            this.alias = a;
            this.bits = size > 0 ? size : DEFAULT_RSA_BITS;
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("KeyPairGenerator not initialised with a KeyGenParameterSpec");
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                SecureRandom r = random != null ? random : new SecureRandom();
                if (rsaSpec != null) jdk.initialize(rsaSpec, r); else jdk.initialize(bits, r);
                KeyPair pair = jdk.generateKeyPair();
                // The stored pair is a plain JDK RSA pair, so the private key's getEncoded returns
                // its bytes, whereas real AndroidKeyStore private keys return null. The spec's
                // purposes, digests, paddings and user-authentication settings are never read
                // either, so this store refuses no use that the JDK allows, even where the device
                // key store would refuse it.
                ENTRIES.put(alias, new Entry(pair.getPrivate(), new Certificate[] {new PublicKeyCertificate(pair.getPublic())}));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException("RSA key generation failed", e);
            }
        }

        private static Object call(Object target, String method) throws InvalidAlgorithmParameterException {
            try {
                return target.getClass().getMethod(method).invoke(target);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("cannot read " + method + " from " + target.getClass().getName(), e);
            }
        }
    }
}
