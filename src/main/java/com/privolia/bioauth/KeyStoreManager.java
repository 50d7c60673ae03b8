/*
 * Wraps an Android key store, opened by provider name, to create, sign with, list, check, delete
 * and inspect EC signing keys that need user authentication. Callers pass plain names, and every
 * method adds `appPrefix` to turn a name into a store alias. The constructor loads the store once,
 * and all methods then share that loaded instance. Each method returns a `Result` that holds a
 * success flag, an error code and the value.
 */
package com.privolia.bioauth;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.privolia.bioauth.result.Result;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * KeyGenParameterSpec and KeyInfo need API 23; features from later releases are gated by runtime
 * SDK checks below.
 */
@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreManager {
    /**
     * The same provider name opens the key store and the key pair generator, so keys made by
     * createKey land in the store that the other methods read.
     */
    private String provider;

    private KeyStore keyStore;

    // 'appPrefix' will prefix all keys in the key store. ensures that they don't overlap with other
    // entries within a KeyStore.
    static final String appPrefix = "com.example.app:";

    public KeyStoreManager(String provider)
            throws KeyStoreException,
                CertificateException,
                NoSuchAlgorithmException,
                IOException {
        this.provider = provider;

        keyStore = KeyStore.getInstance(this.provider);
        // A key store must be loaded before aliases, getKey or deleteEntry work; the null
        // parameter loads it with no stream or password.
        keyStore.load(null);
    }

    /**
     * The alias passed in already carries the app prefix; the spec fixes signing as the only
     * purpose.
     */
    private KeyGenParameterSpec getKeyGenParameterSpec(String alias, JSONObject options)
            throws KeyStoreException,
                CertificateException,
                NoSuchAlgorithmException,
                IOException {

        int purposes = KeyProperties.PURPOSE_SIGN;
        String eCurve = "secp384r1";
        // DIGEST_NONE lets the key sign input that has not been hashed, which sign depends on by
        // using NONEwithECDSA; SHA-256 is also allowed.
        String[] digests = new String[]{
                KeyProperties.DIGEST_NONE,
                KeyProperties.DIGEST_SHA256
        };

        // With user authentication required and no validity duration set, the key cannot be used
        // until the user authenticates.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias,
                purposes)
                .setAlgorithmParameterSpec(new ECGenParameterSpec(eCurve))
                .setDigests(digests)
                .setUserAuthenticationRequired(true);

        // Makes the key itself accessible only once the device is unlocked, further hardening it
        // against attacks involving bypassing / cancelling input authentication mechanisms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Enrolling a new biometric then permanently invalidates the key, so any later use of
            // it fails.
            builder.setInvalidatedByBiometricEnrollment(true);
        }

        return builder.build();
    }

    public Result<KeyPair> createKey(String name)
            throws KeyStoreException,
                CertificateException,
                NoSuchAlgorithmException,
                IOException,
                InvalidAlgorithmParameterException,
                NoSuchProviderException {
        // Generating the pair with the keystore provider also stores it under the alias as a side
        // effect, so no separate store call follows.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
        // 'name' is used only as the key's alias; the key type is always EC on secp384r1.
        generator.initialize(getKeyGenParameterSpec(appPrefix + name, null));
        KeyPair keyPair = generator.generateKeyPair();

        // On success the error argument is left empty and the value carries the payload.
        return new Result<>(true, "", keyPair);
    }

    public Result<Signature> sign(String name, byte[] data)
            throws KeyStoreException,
                CertificateException,
                NoSuchAlgorithmException,
                IOException,
                InvalidKeyException,
                SignatureException,
                UnrecoverableKeyException {
        Signature signature = Signature.getInstance("NONEwithECDSA");

        // Entries are fetched with a null password. Unlike deleteKey and getKey, this method does
        // not check first whether the alias exists.
        PrivateKey key = (PrivateKey) keyStore.getKey(appPrefix + name, null);
        signature.initSign(key);

        signature.update(data);

        // Returns the initialised Signature with the data already fed in, not signature bytes; the
        // caller produces the bytes by calling sign() on it.
        return new Result<>(true, "", signature);
    }

    public Result<String[]> list()
            throws KeyStoreException,
                CertificateException,
                NoSuchAlgorithmException,
                IOException,
                ConcurrentModificationException {
        // The store may hold entries from other prefixes. For example, "com.example.app:login"
        // comes back as "login", and an alias without the prefix is skipped.
        Enumeration<String> aliases = keyStore.aliases();
        ArrayList<String> filteredAliases = new ArrayList<>();

        while (aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();

            // Only this class's keys carry the app prefix; strip it so callers see the names they
            // created keys with
            if (alias.startsWith(appPrefix))
            {
                alias = alias.substring(appPrefix.length());
                filteredAliases.add(alias);
            }
        }

        // An empty store, or one with no prefixed aliases, yields an empty array.
        return new Result<>(true, "", filteredAliases.toArray(new String[0]));
    }

    public Result<Boolean> hasKey(String name)
            throws KeyStoreException,
                CertificateException,
                NoSuchAlgorithmException,
                IOException {
        return new Result<>(true, "", keyStore.containsAlias(appPrefix + name));
    }

    public Result<Boolean> deleteKey(String name)
            throws CertificateException,
                NoSuchAlgorithmException,
                KeyStoreException,
                IOException {
        Result<Boolean> hasKey = hasKey(name);
        if (!hasKey.isSuccessful())
        {
            return hasKey;
        }

        // A missing key is reported as failure with ERROR_NONEXISTENT_KEY and false, rather than
        // as a successful false.
        if (hasKey.getResult())
        {
            keyStore.deleteEntry(appPrefix + name);

            return new Result<>(true, "", true);
        }

        return new Result<>(
                false,
                ERROR_NONEXISTENT_KEY,
                false);
    }

    /**
     * Error code returned by deleteKey and getKey when no entry exists for the prefixed name.
     */
    private static final String ERROR_NONEXISTENT_KEY = "ERROR_NONEXISTENT_KEY";

    public Result<KeyInfo> getKey(String name)
            throws UnrecoverableKeyException,
                NoSuchAlgorithmException,
                KeyStoreException,
                CertificateException,
                IOException,
                NoSuchProviderException,
                InvalidKeySpecException,
                ClassCastException {
        Result<Boolean> hasKey = hasKey(name);
        if (!hasKey.isSuccessful())
        {
            // The error is copied into a new Result because the value type changes from Boolean to
            // KeyInfo.
            return new Result<>(false, hasKey.getError(), null);
        }

        if (hasKey.getResult())
        {
            PrivateKey key = (PrivateKey) keyStore.getKey(appPrefix + name, null);
            // getKeySpec with KeyInfo.class returns the key's metadata, such as its authentication
            // settings and whether it is hardware backed, and does not return the private key
            // material.
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);

            return new Result<>(true, "", keyInfo);
        }

        return new Result<>(
                false,
                ERROR_NONEXISTENT_KEY,
                null);
    }
}
