/*
 * Runs the key manager end to end against the in-memory provider. It makes one key per
 * comma-separated name, lists the store, and signs the data with the first key, checking that
 * signature with the first key's public half. It then prints that key's size, deletes every key,
 * and deletes the first name again to show the error code. Results are printed, not asserted, so
 * only a thrown exception fails the run.
 */
package com.privolia.bioauth;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;
import java.security.Signature;

import keystore.AndroidKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The library's example: mvn -q test -Dtest=Example -Dnames=login,pay -Ddata=hello
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The device's part: its Android Keystore, here the stand-in.
        Security.addProvider(new AndroidKeyStore());
        // With no property set, a single key named login is used.
        String[] names = System.getProperty("names", "login").split(",");
        byte[] data = System.getProperty("data", "hello").getBytes(StandardCharsets.UTF_8);

        KeyStoreManager manager = new KeyStoreManager("AndroidKeyStore");
        KeyPair first = manager.createKey(names[0]).getResult();
        for (int i = 1; i < names.length; i++) {
            manager.createKey(names[i]);
        }
        System.out.println("keys: " + String.join(", ", manager.list().getResult()));

        byte[] signed = manager.sign(names[0], data).getResult().sign();
        Signature verifier = Signature.getInstance("NONEwithECDSA");
        verifier.initVerify(first.getPublic());
        verifier.update(data);
        System.out.println("signature by " + names[0] + " verifies: " + verifier.verify(signed));
        System.out.println(names[0] + " key size: " + manager.getKey(names[0]).getResult().getKeySize());

        for (String name : names) {
            manager.deleteKey(name);
        }
        // Every key is gone by now, so this prints the failure code, which the tests expect to be
        // ERROR_NONEXISTENT_KEY.
        System.out.println("deleting " + names[0] + " again: " + manager.deleteKey(names[0]).getError());
    }
}
