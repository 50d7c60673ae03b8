/*
 * Checks the key manager against the in-memory provider, which setUp registers before each test,
 * building a fresh manager over it. The cases cover an unknown store type, signing and verifying,
 * a listing limited to the manager's own aliases, deleting twice, the KeyInfo a created key
 * reports, and signing with no key. Outcomes are read through Result's isSuccessful, getError and
 * getResult.
 */
package com.privolia.bioauth;

import static org.junit.Assert.*;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.privolia.bioauth.result.Result;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {
    private static final byte[] DATA = "hello".getBytes();

    private KeyStoreManager manager;

    @Before
    public void setUp() throws Exception {
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, so repeating it before every test adds no second copy.
        Security.addProvider(new AndroidKeyStore());
        manager = new KeyStoreManager("AndroidKeyStore");
    }

    @Test(expected = KeyStoreException.class)
    public void unknownStoreTypeIsRefused() throws Exception {
        // The constructor is expected to throw KeyStoreException itself, since no installed
        // provider offers a NoSuchStore type.
        new KeyStoreManager("NoSuchStore");
    }

    @Test
    public void signatureVerifiesOnlyOverTheSignedData() throws Exception {
        KeyPair pair = manager.createKey("signing").getResult();
        // sign() completes the returned Signature at once, so for the check below to pass the
        // manager must already have fed it DATA.
        byte[] signed = manager.sign("signing", DATA).getResult().sign();

        Signature verifier = Signature.getInstance("NONEwithECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(DATA);
        assertTrue(verifier.verify(signed));
        // verify resets the verifier, so this second check covers the single byte 1 alone, not
        // DATA followed by it.
        verifier.update(new byte[]{1});
        assertFalse(verifier.verify(signed));
    }

    @Test
    public void listHoldsOnlyThisAppsKeys() throws Exception {
        manager.createKey("listed");
        // foreign is made straight through the provider under a bare alias without appPrefix, so
        // list has to leave it out.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("foreign", KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .build());
        generator.generateKeyPair();

        List<String> names = Arrays.asList(manager.list().getResult());
        assertTrue(names.contains("listed"));
        assertFalse(names.contains("foreign"));
    }

    @Test
    public void keyIsDeletedOnlyOnce() throws Exception {
        manager.createKey("deleted");
        assertTrue(manager.hasKey("deleted").getResult());
        assertTrue(manager.deleteKey("deleted").isSuccessful());

        Result<Boolean> again = manager.deleteKey("deleted");
        assertFalse(again.isSuccessful());
        assertEquals("ERROR_NONEXISTENT_KEY", again.getError());
        assertFalse(manager.hasKey("deleted").getResult());
    }

    @Test
    public void keyInfoDescribesTheCreatedKey() throws Exception {
        manager.createKey("described");
        KeyInfo info = manager.getKey("described").getResult();
        assertEquals(KeyStoreManager.appPrefix + "described", info.getKeystoreAlias());
        // The stub reports the size of the curve's field, so 384 holds only if the manager asks
        // for a 384-bit curve.
        assertEquals(384, info.getKeySize());
        assertEquals(KeyProperties.PURPOSE_SIGN, info.getPurposes());
        // assertArrayEquals compares element by element, so NONE must come before SHA256.
        assertArrayEquals(new String[]{KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256},
                info.getDigests());
        assertTrue(info.isUserAuthenticationRequired());
        assertTrue(info.isUnlockedDeviceRequired());
        assertTrue(info.isInvalidatedByBiometricEnrollment());

        Result<KeyInfo> missing = manager.getKey("missing");
        assertFalse(missing.isSuccessful());
        assertEquals("ERROR_NONEXISTENT_KEY", missing.getError());
        assertNull(missing.getResult());
    }

    @Test(expected = NullPointerException.class)
    public void signWithoutKeyThrows() throws Exception {
        // Here a missing key surfaces as a NullPointerException rather than a Result carrying an
        // error code.
        manager.sign("absent", DATA);
    }
}
