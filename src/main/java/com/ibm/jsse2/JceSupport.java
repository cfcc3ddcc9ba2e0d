/*
 * Thin static factories over the JCE getInstance methods, so the record layer and key exchange get
 * their ciphers, randoms and key objects in one place. Algorithm names pass through unchanged, and
 * NoSuchAlgorithmException propagates to the caller.
 */
package com.ibm.jsse2;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

/**
 * Gets the JCE objects the record layer and the key exchange use.
 */
final class JceSupport
{
	private JceSupport()
	{
	}

	static Cipher getCipher(String transformation) throws NoSuchAlgorithmException
	{
		try
		{
			return Cipher.getInstance(transformation);
		}
		catch (NoSuchPaddingException e)
		{
			// The padding failure is rewrapped with its message and cause, so callers such as
			// CipherSuite's availability check catch one type and treat an unsupported padding
			// like an unsupported algorithm.
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	static SecureRandom getSecureRandom()
	{
		return new SecureRandom();
	}

	static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException
	{
		return KeyPairGenerator.getInstance(algorithm);
	}

	static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException
	{
		return KeyFactory.getInstance(algorithm);
	}

	static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException
	{
		return KeyAgreement.getInstance(algorithm);
	}
}
