package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

/**
 * The bulk ciphers of the record layer.
 */
final class CipherSuites
{
	static final CipherSuite NULL_SUITE = new CipherSuite("NULL", null, false, 0);
	static final CipherSuite RC4_128 = new CipherSuite("RC4_128", "RC4", false, 0);
	static final CipherSuite AES_128_CBC = new CipherSuite("AES_128_CBC", "AES/CBC/NoPadding", true, 16);
	// GCM takes a 4-byte implicit IV from the key block
	static final CipherSuite AES_128_GCM = new CipherSuite("AES_128_GCM", "AES/GCM/NoPadding", false, 4);

	private CipherSuites()
	{
	}

	/**
	 * A bulk cipher: its JCE transformation, whether it is a block cipher,
	 * the size of its IV and whether the JCE can supply it.
	 */
	static final class CipherSuite
	{
		final String name;
		final String transformation;
		final boolean blockCipher;
		final int ivSize;
		final boolean allowed;

		CipherSuite(String name, String transformation, boolean blockCipher, int ivSize)
		{
			this.name = name;
			this.transformation = transformation;
			this.blockCipher = blockCipher;
			this.ivSize = ivSize;
			this.allowed = transformation == null || isAvailable(transformation);
		}

		private static boolean isAvailable(String transformation)
		{
			try
			{
				JceSupport.getCipher(transformation);
				return true;
			}
			catch (NoSuchAlgorithmException e)
			{
				return false;
			}
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
}
