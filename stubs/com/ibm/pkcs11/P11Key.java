/*
 * Stand-in for a key that lives on a PKCS#11 token (a device, not rebuilt
 * here): a secret key holding an algorithm and its key bytes. rm() removes
 * it from the "token" by destroying its key material.
 */
package com.ibm.pkcs11;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class P11Key implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private byte[] key;

    public P11Key(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return key == null ? null : "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key == null ? null : key.clone();
    }

    /** Removes the key from the token: its key material is destroyed. */
    public void rm() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }
}
