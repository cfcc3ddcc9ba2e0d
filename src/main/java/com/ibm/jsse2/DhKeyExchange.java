/*
 * Runs one side of a finite-field Diffie-Hellman exchange. A constructor picks a group (prime and
 * generator), either from built-in constants or from the caller, and calls initialize. initialize
 * makes a key pair through the JCE, retrying until the public value passes KeyUtil's check, and
 * keeps the private key and public value on the instance. computeSecret must come after
 * construction: it rebuilds the peer's public key in the same group and runs the key agreement
 * with the stored private key. Algorithm names, messages and the hex text of the group constants
 * come from a static string table that the methods read by index.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyUtil;

/**
 * This class implements the Diffie-Hellman key exchange algorithm.
 */
final class DhKeyExchange {

    /**
     * Set once by the constructor and reused by computeSecret to build the peer's key spec, so
     * both parties must work in this same group.
     */
    private BigInteger prime, generator;

    /**
     * Overwritten on every generation attempt; the value that stays is the one from the attempt
     * whose public value passed validation.
     */
    private PrivateKey privateKey;
    private BigInteger publicValue;

    /**
     * generateValidKeyPair loops while the attempt index is at most this value, so with 2 there
     * are at most three key pairs: indices 0, 1 and 2.
     */
    private static int maxRetries;

    /**
     * When null, every provider print-out is skipped; otherwise each print-out also needs
     * Debug.isOn for the table's option name.
     */
    private static final Debug debug;

    private static final String[] strings;

    static {
        // Each pass decodes s through xorChars and then internDecoded, and stores the result at
        // index0. The cycle value then picks the next slot: the default case fills slot 0 from the
        // starting value -1, and case n fills slot n+1. Case 16 fills slot 17 and leaves the loop,
        // so all 18 slots are filled in order.
        String tbl_be[] = new String[18];
        String tbl[];
        int index0 = 0;
        tbl = tbl_be;
        String s = "";
        int cycle = -1;
        Switch: for (;; s = "") {
            String v;
            {
                char ss[] = xorChars(s);
                v = internDecoded(ss);
            }
            switch (cycle) {
            default:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 1;
                cycle = 0;
                continue Switch;
            case 0:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 2;
                cycle = 1;
                continue Switch;
            case 1:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 3;
                cycle = 2;
                continue Switch;
            case 2:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 4;
                cycle = 3;
                continue Switch;
            case 3:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 5;
                cycle = 4;
                continue Switch;
            case 4:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 6;
                cycle = 5;
                continue Switch;
            case 5:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 7;
                cycle = 6;
                continue Switch;
            case 6:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 8;
                cycle = 7;
                continue Switch;
            case 7:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 9;
                cycle = 8;
                continue Switch;
            case 8:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 10;
                cycle = 9;
                continue Switch;
            case 9:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 11;
                cycle = 10;
                continue Switch;
            case 10:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 12;
                cycle = 11;
                continue Switch;
            case 11:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 13;
                cycle = 12;
                continue Switch;
            case 12:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 14;
                cycle = 13;
                continue Switch;
            case 13:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 15;
                cycle = 14;
                continue Switch;
            case 14:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 16;
                cycle = 15;
                continue Switch;
            case 15:
                tbl[index0] = v;
                tbl = tbl_be;
                index0 = 17;
                cycle = 16;
                continue Switch;
            case 16:
                tbl[index0] = v;
                break Switch;
            }
        }
        // The table is assigned before the constants below, because they are parsed from its
        // entries.
        strings = tbl_be;
        maxRetries = 2;
        debug = Debug.getInstance(internDecoded(xorChars("")));
        // Each group constant is parsed from a table entry as base-16 text. The indices do not
        // follow declaration order, so any change to the table means checking each mapping here.
        DEFAULT_P = new BigInteger(strings[10], 16);
        DEFAULT_G = new BigInteger(strings[12], 16);
        PRIME_3 = new BigInteger(strings[16], 16);
        CLIENT_P = new BigInteger(strings[9], 16);
        CLIENT_G = new BigInteger(strings[17], 16);
        PRIME_4 = new BigInteger(strings[14], 16);
        SERVER_P = new BigInteger(strings[15], 16);
        SERVER_G = new BigInteger(strings[13], 16);
        PRIME_5 = new BigInteger(strings[11], 16);
    }

    /**
     * Constructor to initialize the class with one of the built-in
     * parameter sets.
     */
    DhKeyExchange(boolean serverMode, SecureRandom random) {
        // In server mode the SERVER pair is used when the mode is 1 or the level is nonzero;
        // otherwise the CLIENT pair is used. For example, mode 0 with level 0 gives CLIENT_P and
        // CLIENT_G. Client mode always gets the DEFAULT pair.
        if (serverMode) {
            if ((SecurityConfig.getMode() == 1) || (SecurityConfig.getLevel() != 0)) {
                this.prime = SERVER_P;
                this.generator = SERVER_G;
            } else {
                this.prime = CLIENT_P;
                this.generator = CLIENT_G;
            }
        } else {
            prime = DEFAULT_P;
            generator = DEFAULT_G;
        }

        // Fills privateKey and publicValue, which computeSecret depends on.
        initialize(prime, generator, random);
    }

    /**
     * Constructor to initialize the class with a given set of parameters.
     */
    DhKeyExchange(BigInteger p, BigInteger g, SecureRandom random) {
        // The caller's values are stored without checks here; a group the provider rejects fails
        // in initialize as a RuntimeException.
        prime = p;
        generator= g;

        initialize(prime, generator, random);
    }

    /**
     * Used by the constructors to compute the private key and public
     * value.
     */
    void initialize(BigInteger p, 
                    BigInteger g, SecureRandom random) {
        // Every failure becomes an unchecked RuntimeException carrying the same table message, so
        // constructors declare no checked exceptions. An InvalidKeyException thrown by the last
        // retry is a GeneralSecurityException and is wrapped here too.
        try {
            KeyPairGenerator kpg = JceSupport.getKeyPairGenerator(strings[6]);
            DHParameterSpec spec = new DHParameterSpec(p, g);
            kpg.initialize(spec, random);
            if (debug != null && Debug.isOn(strings[5])) { 
                System.out.println(strings[8] 
                    + kpg.getProvider()); 
            }

            DHPublicKeySpec keySpec = generateValidKeyPair(kpg);
            // The loop returns or throws on its final attempt, so null only comes back when
            // maxRetries is negative and the loop never runs.
            if (keySpec == null) {
                throw new RuntimeException(strings[7]); 
            }
            publicValue = keySpec.getY();
        } catch (GeneralSecurityException gse) {
            throw new RuntimeException(strings[7], 
                    gse);
        }
    }

    /**
     * Returns the parameters in a key specification class.
     */
    static DHPublicKeySpec toKeySpec(PublicKey key) {
        // A DHPublicKey is read directly. Any other key type is converted through a key factory,
        // and a failed conversion is rethrown unchecked.
        DHPublicKeySpec spec;
        if (key instanceof DHPublicKey) {
            DHPublicKey dhKey = (DHPublicKey) key;
            DHParameterSpec params = dhKey.getParams();
            spec = new DHPublicKeySpec(
                dhKey.getY(), params.getP(), params.getG());
        } else {
            try {
                spec = JceSupport.getKeyFactory(strings[0])
                    .getKeySpec(key, DHPublicKeySpec.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return spec;
    }

    /**
     * Returns the prime p.
     */
    BigInteger getPrime() {
        return prime;
    }

    /**
     * Returns the generator g.
     */
    BigInteger getGenerator() {
        return generator;
    }

    /**
     * Returns the public value.
     */
    BigInteger getPublicValue() {
        return publicValue;
    }

    /**
     * Invoked when receiving a public exponent from a peer, this method 
     * performs the phase two of the algorithm and returns the resulting 
     * shared key.
     */
    SecretKey computeSecret(
        BigInteger pv, boolean skipDhKeySpecVerification)
            throws IOException {

        try {
            KeyFactory keyFact = 
                JceSupport.getKeyFactory(strings[6]);
            // The peer's value is paired with this instance's own prime and generator, not with
            // any group the peer might state.
            DHPublicKeySpec keySpec = new DHPublicKeySpec(pv, prime, generator);
            // The factory builds the key before validation, so a value it rejects surfaces as a
            // RuntimeException rather than an SSLHandshakeException.
            PublicKey publicKey = keyFact.generatePublic(keySpec);

            KeyAgreement ka = JceSupport.getKeyAgreement(strings[6]);
            if (debug != null && Debug.isOn(strings[5])) { 
                System.out.println(
                    strings[2] 
                    + ka.getProvider());
            }

            // A value that fails KeyUtil's check becomes an SSLHandshakeException, which is an
            // IOException, so the caller sees a handshake failure. Skipping the check lets any
            // value the factory accepts reach the agreement.
            if (!skipDhKeySpecVerification) {
                try {
                    KeyUtil.checkDhPublicKeySpec(keySpec);
                } catch (InvalidKeyException e) {
                    throw new SSLHandshakeException(e.getMessage());
                }
            }

            // Uses the private key left by generateValidKeyPair; ka.init is called before doPhase,
            // as KeyAgreement requires.
            ka.init(privateKey);
            if (debug != null && Debug.isOn(strings[5])) { 
                System.out.println(strings[4] 
                       + ka.getProvider());
            }

            // true marks this as the last phase, since only two parties take part.
            ka.doPhase(publicKey, true);

            return ka.generateSecret(strings[1]);

        } catch (GeneralSecurityException gse) {
            throw new RuntimeException(strings[3],
                gse);
        }
    }

    /**
     * Generates a new keypair until its DHPublicKeySpec is valid or
     * when the max retries have been reached. If the public value is
     * invalid, the keypair is replaced with a new one.
     */
    private DHPublicKeySpec generateValidKeyPair(
            final KeyPairGenerator generator) throws GeneralSecurityException {
        // Trace with maxRetries 2: failures at i = 0 and 1 each add one. A failure at i = 2 equals
        // maxRetries and rethrows, so the third rejected pair ends generation.
        int i = 0;
        while (i <= maxRetries) {
            KeyPair kp = generator.generateKeyPair();
            // Stored before validation, so a successful return leaves privateKey matched to the
            // returned spec.
            privateKey = kp.getPrivate();
            DHPublicKeySpec spec = toKeySpec(kp.getPublic());
            try {
                KeyUtil.checkDhPublicKeySpec(spec);
                return spec;
            } catch (InvalidKeyException ike) {
                if (i == maxRetries) {
                    throw ike;
                }
                i++;
            }
        }

        return null;
    }

    /**
     * First stage of string decoding: a single character is masked with a
     * fixed value; an empty input is returned as it is.
     */
    private static char[] xorChars(String s) {
        // Only a one-character input is changed. Empty input and input of two or more characters
        // return unchanged on the first pass, so the do-while never repeats.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        // The single character is XORed with 0x2e, and internDecoded then applies its own
        // positional key on top.
        chars[0] ^= 0x2e;
        return chars;
    }

    /**
     * Second stage of string decoding: every character is masked with a
     * five-value rotating key and the result is interned.
     */
    private static String internDecoded(char[] chars) {
        // Decodes the array in place. The key depends on the position modulo 5; for example, index
        // 7 gives 7 % 5 = 2, so key 32.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 69;
                break;
            case 1:
                key = 102;
                break;
            case 2:
                key = 32;
                break;
            case 3:
                key = 48;
                break;
            default:
                key = 46;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Package-visible constants assigned only in the static block. The DEFAULT pair serves client
     * mode, and the SERVER and CLIENT pairs serve server mode.
     */
    static final BigInteger DEFAULT_P;
    static final BigInteger DEFAULT_G;
    static final BigInteger PRIME_3;
    static final BigInteger CLIENT_P;
    static final BigInteger CLIENT_G;
    static final BigInteger PRIME_4;
    static final BigInteger SERVER_P;
    static final BigInteger SERVER_G;
    static final BigInteger PRIME_5;
}
