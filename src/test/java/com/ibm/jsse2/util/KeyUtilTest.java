/*
 * Checks that KeyUtil.keySize reports the size of RSA, EC and DH keys from the JCA generators, and
 * of a key that states its own size through KeySizeProvider. Also checks that checkKey and
 * checkKeySpec accept a generated DH public value but reject y = 1 and y = p - 1.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

    @Test
    void keySizeOfPublicKeysAndOfAKeySizeProvider() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        assertEquals(1024, KeyUtil.keySize(rsa.generateKeyPair().getPublic()));

        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        // The EC size is read from a private key and is 256 bits for secp256r1.
        assertEquals(256, KeyUtil.keySize(ec.generateKeyPair().getPrivate()));

        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(2048);
        assertEquals(2048, KeyUtil.keySize(dh.generateKeyPair().getPublic()));

        // SizedKey has neither format nor encoding, so 77 can only come from getKeySize.
        assertEquals(77, KeyUtil.keySize(new SizedKey()));
    }

    @Test
    void dhPublicValueMustLieBetweenOneAndPMinusOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        DHParameterSpec params = ((DHPublicKey) pair.getPublic()).getParams();
        BigInteger p = params.getP();
        KeyFactory factory = KeyFactory.getInstance("DH");

        KeyUtil.checkKey(pair.getPublic());
        KeyUtil.checkKeySpec(new DHPublicKeySpec(((DHPublicKey) pair.getPublic()).getY(), p, params.getG()));

        // Both bounds are refused, both through the spec and through a key that the DH KeyFactory
        // makes from the same spec.
        for (BigInteger y : new BigInteger[] { BigInteger.ONE, p.subtract(BigInteger.ONE) }) {
            DHPublicKeySpec spec = new DHPublicKeySpec(y, p, params.getG());
            assertThrows(InvalidKeyException.class, () -> KeyUtil.checkKeySpec(spec));
            assertThrows(InvalidKeyException.class, () -> KeyUtil.checkKey(factory.generatePublic(spec)));
        }
    }

    private static final class SizedKey implements Key, KeySizeProvider {
        private static final long serialVersionUID = 1L;

        @Override
        public int getKeySize() {
            return 77;
        }

        @Override
        public String getAlgorithm() {
            return "test";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }
}
