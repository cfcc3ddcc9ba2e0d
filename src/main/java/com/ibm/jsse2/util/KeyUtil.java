/*
 * Reports the strength of a key in bits and checks Diffie-Hellman public values before they are
 * used. keySize first asks the key for its own size and then falls back to a size taken from the
 * key's type, giving -1 when neither works. checkKey and checkKeySpec reject null, pass every
 * non-DH input through unchanged, and send DH public values to one shared range test. Error
 * messages and the secret-key format name come from a small string table built once when the class
 * loads.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {

    /**
     * Returns -1 when no branch gives a size, so callers must treat a negative result as unknown
     * rather than as a small key. The SecretKey test comes before the others, so a key that also
     * implements one of the other interfaces is sized as a secret key.
     */
    public static final int keySize(Key key) {
        int result = -1;
        // A provider that throws UnsupportedOperationException or reports a negative size does not
        // end the search; control falls through to the type checks below.
        if (key instanceof KeySizeProvider) {
            try {
                result = ((KeySizeProvider) key).getKeySize();
            } catch (UnsupportedOperationException e) {
                // ignore
            }
            if (result >= 0) return result;
        }

        if (key instanceof SecretKey) {
            SecretKey sk = (SecretKey) key;
            final String f = sk.getFormat();
            // Only secret keys in the one format named in the table are sized; any other format
            // keeps -1. For a 16-byte encoding the size is 16 * 8 = 128.
            if (strings[4].equals(f)) {
                if (sk.getEncoded() != null)
                    result = sk.getEncoded().length * 8;
            }
        }
        else if (key instanceof RSAKey) {
            RSAKey rsaKey = (RSAKey) key;
            try {
                // For example, a 2048-bit modulus gives 2048; a key that cannot expose its modulus
                // stays at -1.
                result = rsaKey.getModulus().bitLength();
            } catch (UnsupportedOperationException e) {
                // ignore
            }
        }
        else if (key instanceof ECKey) {
            // Elliptic-curve keys are sized by the bit length of the group order, not by the field
            // size.
            result = ((ECKey) key).getParams().getOrder().bitLength();
        }
        else if (key instanceof DSAKey) {
            // DSA keys, and DH keys below, are sized by the bit length of the prime p.
            result = ((DSAKey) key).getParams().getP().bitLength();
        }
        else if (key instanceof DHKey) {
            result = ((DHKey) key).getParams().getP().bitLength();
        }

        return result;
    }

    /**
     * A null key gets a NullPointerException, not InvalidKeyException; all non-DH-public keys are
     * accepted without any test.
     */
    public static final void checkKey(Key k) throws InvalidKeyException {
        if (k == null)
            throw new NullPointerException(strings[2]);

        if (k instanceof DHPublicKey) {
            checkDhPublicKey((DHPublicKey) k);
        }
    }

    /**
     * Same contract as checkKey, applied to a key specification instead of a key object.
     */
    public static final void checkKeySpec(KeySpec spec) throws InvalidKeyException {
        if (spec == null)
            throw new NullPointerException(strings[3]);

        if (spec instanceof DHPublicKeySpec) {
            checkDhPublicKeySpec((DHPublicKeySpec) spec);
        }
    }

    private static void checkDhPublicKey(DHPublicKey pub) throws InvalidKeyException {
        DHParameterSpec parms = pub.getParams();
        checkDhParams(parms.getP(), parms.getG(), pub.getY());
    }

    public static void checkDhPublicKeySpec(DHPublicKeySpec spec) throws InvalidKeyException {
        checkDhParams(spec.getP(), spec.getG(), spec.getY());
    }

    private static void checkDhParams(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {
        // The public value y must lie in 2..p-2; for p = 23, y = 1 fails the first test, y = 22
        // fails the second, and 2 through 21 pass.
        BigInteger pMinusOne = p.subtract(BigInteger.ONE);

        if (y.compareTo(BigInteger.ONE) <= 0)
            throw new InvalidKeyException(strings[1]);
        if (y.compareTo(pMinusOne) >= 0)
            throw new InvalidKeyException(strings[0]);
    }

    
    /**
     * Filled in the static block below; entry 4 is the secret-key format keySize compares against,
     * and the others are exception messages.
     */
    private static final String[] strings;
    
    // decodes the XOR-masked string table
    static {
        int count;
        String s;
        char c[];
        int ci;
        int s_i = -1;

        strings = new String[5];
        count = 0;

        // String[0]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            // Each character is XORed with one of five fixed values chosen by its position modulo
            // 5, and s_i is reset to 0 for every entry, so each string restarts the cycle.
            c[ci] ^= 
                (s_i % 5) == 0 ? 127 : (s_i % 5) == 1 ? 76
                : (s_i % 5) == 2 ? 122 : (s_i % 5) == 3 ? 20
                : 10;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[1]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 127 : (s_i % 5) == 1 ? 76
                : (s_i % 5) == 2 ? 122 : (s_i % 5) == 3 ? 20
                : 10;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[2]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 127 : (s_i % 5) == 1 ? 76
                : (s_i % 5) == 2 ? 122 : (s_i % 5) == 3 ? 20
                : 10;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[3]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 127 : (s_i % 5) == 1 ? 76
                : (s_i % 5) == 2 ? 122 : (s_i % 5) == 3 ? 20
                : 10;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[4]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 127 : (s_i % 5) == 1 ? 76
                : (s_i % 5) == 2 ? 122 : (s_i % 5) == 3 ? 20
                : 10;

            s_i++;
        }

        strings[count++] = new String(c).intern();

    }
}
