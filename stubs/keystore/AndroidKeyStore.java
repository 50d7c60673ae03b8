/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: keys are made in software
 * by the platform's EC provider and held in memory, shared by every KeyStore of the process. It
 * asks for no user authentication, so a Signature with one of its keys signs at once.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class AndroidKeyStore extends Provider {
    private record Entry(KeyPair pair, KeyGenParameterSpec spec) {
    }

    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    // Keys only: no certificates, and nothing is set or stored through the KeyStore API.
    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.pair().getPrivate();
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        public int engineSize() {
            return ENTRIES.size();
        }

        public void engineLoad(InputStream stream, char[] password) {
        }

        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * The platform store gives each generated pair a self-signed certificate holding its
         * public key, returned by this and engineGetCertificate; here both give null.
         */
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Null here, while the platform store reports when the entry was made.
         */
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Only the spec's curve is used, so a spec set with just setKeySize leaves no
                // curve here, where the platform picks one from the size.
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair, spec));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Reads a KeyInfo of one of this store's private keys, computed from the spec it was made with.
    public static class Factory extends KeyFactorySpi {
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
                throws InvalidKeySpecException {
            for (Entry entry : ENTRIES.values()) {
                if (entry.pair().getPrivate() == key) {
                    KeyGenParameterSpec spec = entry.spec();
                    // The secure-hardware flags are fixed at false and the level at software on
                    // any device, where the platform reports where the key really lives.
                    return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false,
                            KeyProperties.ORIGIN_GENERATED,
                            ((ECKey) key).getParams().getCurve().getField().getFieldSize(),
                            spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                            spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                            spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                            spec.getDigests(), spec.getBlockModes(),
                            spec.isUserAuthenticationRequired(),
                            spec.getUserAuthenticationValidityDurationSeconds(),
                            spec.getUserAuthenticationType(), false,
                            spec.isUserAuthenticationValidWhileOnBody(),
                            spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
                            spec.isInvalidatedByBiometricEnrollment(),
                            spec.isUserConfirmationRequired(),
                            KeyProperties.SECURITY_LEVEL_SOFTWARE, spec.getMaxUsageCount()));
                }
            }
            throw new InvalidKeySpecException("Not a key of this store");
        }

        protected PublicKey engineGeneratePublic(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException();
        }
    }
}
