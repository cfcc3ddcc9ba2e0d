package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class represents the symmetric encryption algorithms
 * that are used in the Record Protocol (block, stream and GCM ciphers).
 * CipherBoxes are initialized to a known state and can then be used
 * to encrypt or decrypt data.
 */
final class CipherBox
{

	/*
	 * Class and instance variables.
	 */

	final private static Debug  debug		  = Debug.getInstance(decode(toChars("")));
	private final ProtocolVersion protocolVersion;
	private final Cipher			 cipher;
	private final SecretKey		  key;
	private int				blockSize;
	private final boolean		   explicitIv;
	private SecureRandom	  random;
	private AlgorithmParameterSpec parameterSpec; // the IV given at construction
	private SequenceNumber	 sequence;

	static final CipherBox		   NULL_INSTANCE	= new CipherBox();

	static final int				 TAG_LENGTH = 16;

	/**
	 * Cache of all-zero IVs, keyed by length.
	 */
	private static Hashtable<Integer, IvParameterSpec>	ivCache;

	/**
	 * Private constructor, used to construct the NULL_INSTANCE.
	 */
	private CipherBox() {
		protocolVersion = ProtocolVersion.DEFAULT;
		cipher = null;
		explicitIv = false;
		key = null;
	}

	/**
	 * Create a new CipherBox for the given bulk cipher, initialized
	 * for encryption or decryption.
	 */
	private CipherBox(ProtocolVersion protocolVersion,
			CipherSuites.CipherSuite s,
					  SecretKey key,
					  IvParameterSpec iv,
					  SecureRandom random,
					  boolean encrypt)
		 throws NoSuchAlgorithmException
	{
		try {
			this.protocolVersion = protocolVersion;
			this.cipher = JceSupport.getCipher(s.transformation);
			this.key = key;
			int cipherMode = (encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
			this.explicitIv = s.blockCipher;

			if (random == null) {
				random = JceSupport.getSecureRandom();
			}
			this.random = random;

			// init the cipher
			if ((iv == null) && (s.ivSize != 0)
					&& (cipherMode == Cipher.DECRYPT_MODE)
					&& (protocolVersion.version >=
						ProtocolVersion.TLS11.version)) {
				iv = CipherBox.zeroIv(s.ivSize);
			}

			this.parameterSpec = iv;
			if (!isGcm(cipher)) {
				cipher.init(cipherMode, key, iv, random);
				if (debug != null && Debug.isOn(CipherBox.strings[6])) {
					System.out.println(CipherBox.strings[1] +
						s.transformation + CipherBox.strings[7] + cipher.getProvider());
				}
			} else {
				byte[] nonce = new byte[12];
				byte[] aad = {(byte) (0x01), (byte) (0x01), (byte) (0x01),
					(byte) (0x01), (byte) (0x01), (byte) (0x01)};

				GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
				cipher.init(cipherMode, key, spec);
				cipher.updateAAD(aad, 0, aad.length);
			}

			this.blockSize = cipher.getBlockSize();
			if (this.blockSize == 1) {
				this.blockSize = 0;    // stream cipher
			}

			if ((protocolVersion.version >= ProtocolVersion.TLS11.version)
					&& isGcm(cipher)) {
				sequence = new SequenceNumber();
			}
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(CipherBox.strings[11] + s, e);
		} catch (ExceptionInInitializerError e) {
			throw new NoSuchAlgorithmException(CipherBox.strings[11] + s, e);
		}
	}

	/**
	 * Factory method to return a new CipherBox with an underlying Cipher
	 * of the proper type, in the proper state.
	 *
	 * The cipher is initialized for encryption or decryption
	 * depending on the 'encrypt' argument.
	 */
	static CipherBox create(ProtocolVersion protocolVersion,
			CipherSuites.CipherSuite suite, SecretKey key, IvParameterSpec iv,
							SecureRandom random, boolean encrypt)
			throws NoSuchAlgorithmException {
		if (!suite.allowed) {
			throw new NoSuchAlgorithmException(CipherBox.strings[0] + suite);
		}

		if (suite == CipherSuites.NULL_SUITE) {
			return NULL_INSTANCE;    // already initialized
		} else {
			return new CipherBox(protocolVersion, suite, key, iv,
							random, encrypt);
		}
	}

	/**
	 * Return an all zero IvParameterSpec object of the specified
	 * length. The specs are cached by length.
	 */
	private static IvParameterSpec zeroIv(int len) {
		IvParameterSpec iv;
		if (CipherBox.ivCache == null) {
			CipherBox.ivCache = new Hashtable<Integer, IvParameterSpec>(5);
		}
		iv = CipherBox.ivCache.get(len);
		if (iv == null) {
			iv = new IvParameterSpec(new byte[len]);
			CipherBox.ivCache.put(len, iv);
		}
		return iv;
	}

	/*
	 * ENCRYPTION MODE -------------------------------------------
	 */

	/**
	 * Encrypt in-place the data in the specified buffer.
	 *
	 * For block ciphers the explicit IV (TLSv1.1 or later) and the
	 * padding are added before the encryption; the buffer must have
	 * room for them after offset+len.
	 *
	 * @param buf the buffer holding the data; the encrypted result
	 *		is written back into it
	 * @param offset the starting offset in the buffer
	 * @param len the length of the input data
	 * @return the length of the packet after the encryption
	 */
	int encrypt(byte[] buf, int offset, int len, byte contentType) {
		if (cipher == null) {
			return len;	// if null bulkCipher, do nothing
		} else if (isGcm(cipher)) {
			return encryptGcm(buf, offset, len, contentType);
		}

		try {
			// only need to add padding for block cipher
			if (blockSize != 0) {

				// first, see if we need to prefix the payload
				// with the explicit IV for CBC cipher
				if (protocolVersion.version >=
							ProtocolVersion.TLS11.version) {
					// create the explicit IV as a random
					byte[] iv = new byte[blockSize];

					random.nextBytes(iv);

					System.arraycopy(buf, offset,
						buf, offset + iv.length, len);

					System.arraycopy(iv, 0, buf, offset,
						iv.length);

					len += iv.length;
				}

				// add pad size
				len = addPadding(buf, offset, len, blockSize);
			}

			if (debug != null && Debug.isOn(CipherBox.strings[3])) {
				HexDumpEncoder hd = new HexDumpEncoder();

				System.out.println(CipherBox.strings[22] +
					len);
				dump(hd, buf, offset, len);
			}

			int s = cipher.update(buf, offset, len, buf, offset);
			if (s != len) {
				throw new RuntimeException(
					CipherBox.strings[13] +
						cipher.getProvider().getName());
			}
			return s;

		} catch (ShortBufferException e) {
			throw new ArrayIndexOutOfBoundsException(e.toString());
		}
	}

	/*
	 * Encrypt the data in the ByteBuffer "bb".
	 * On entry, the data to be encrypted starts at bb.position(),
	 * and ends at bb.limit().
	 *
	 * On return, bb.position() is at the end of the encrypted data.
	 */
	int encrypt(ByteBuffer bb, byte contentType) {
		int len = bb.remaining();

		if (cipher == null) {
			bb.position(bb.limit());
			return len;		// if null cipher, do nothing
		} else if (isGcm(cipher)) {
			return encryptGcm(bb, contentType);
		}

		try {
			int pos = bb.position();

			// only need to add padding for block cipher
			if (blockSize != 0) {

				// first, see if we need to prefix the payload
				// with the explicit IV for CBC cipher
				if (protocolVersion.version >=
							ProtocolVersion.TLS11.version) {
					// create the explicit IV as a random
					byte[] iv = new byte[blockSize];

					random.nextBytes(iv);

					int lim = bb.limit();

					if (bb.hasArray()) {
						int ofs = bb.arrayOffset();
						byte [] tmpBa = bb.array();
						System.arraycopy(tmpBa, pos + ofs,
									tmpBa, pos + ofs + iv.length,
										lim - pos);
						bb.limit(lim + iv.length);
					} else {
						byte[] tmp = new byte[lim - pos];
						bb.get(tmp, 0, lim - pos);
						bb.position(pos + iv.length);
						bb.limit(lim + iv.length);
						bb.put(tmp);
					}

					bb.position(pos);
					bb.put(iv);
					bb.position(pos);	// reset pos
				}

				// add pad size
				len = addPadding(bb, blockSize);

				bb.position(pos);
			}

			if (debug != null && Debug.isOn(CipherBox.strings[3])) {
				HexDumpEncoder hd = new HexDumpEncoder();

				System.out.println(CipherBox.strings[22] +
					len);
				dump(hd, bb);
				bb.position(pos);
			}

			ByteBuffer dup = bb.duplicate();

			int s = cipher.update(dup, bb);

			if (bb.position() != dup.position()) {
				throw new RuntimeException(
						CipherBox.strings[23]);
			}

			if (s != len) {
				throw new RuntimeException(
					CipherBox.strings[13] +
						cipher.getProvider().getName());
			}
			return s;

		} catch (ShortBufferException e) {
			throw new RuntimeException(e.toString(), e);
		}
	}

	/*
	 * Encrypt the data in the ByteBuffer "bb" with the GCM cipher.
	 * On entry, the data to be encrypted starts at bb.position(),
	 * and ends at bb.limit().
	 *
	 * On return, the explicit nonce, the encrypted data and the tag
	 * start at the old position, and bb.position() and bb.limit()
	 * are both at their end.
	 */
	private int encryptGcm(ByteBuffer bb, byte contentType) {

		int pos = bb.position();
		int len = bb.remaining();
		int lim = bb.limit();

		byte[] nonce = new byte[8];

		random.nextBytes(nonce);

		byte[] aad = buildAad(sequence.toByteArray(), contentType, len);
		byte[] nonceBlock = buildNonce(
				((IvParameterSpec) parameterSpec).getIV(), nonce);

		byte[] plain = new byte[lim - pos];

		for (int i = 0; i < plain.length; i++) {
			plain[i] = bb.get(pos + i);
		}

		if (debug != null && Debug.isOn(CipherBox.strings[3])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(CipherBox.strings[9]);
			dump(hd, nonceBlock);

			System.out.println(CipherBox.strings[4]);
			dump(hd, aad);

			System.out.println(CipherBox.strings[5] +
						len);
			dump(hd, plain);
		}

		byte[] output = new byte[(lim - pos) + CipherBox.TAG_LENGTH];

		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonceBlock);

		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(plain, 0, plain.length, output, 0);

			if (debug != null && Debug.isOn(CipherBox.strings[3])) {
				HexDumpEncoder hd = new HexDumpEncoder();

				System.out.println(CipherBox.strings[16]);
				dump(hd, output);
			}
		} catch (Exception e) {
			throw new RuntimeException(CipherBox.strings[2] + e.getMessage());
		}

		byte[] result = new byte[nonce.length + output.length];
		System.arraycopy(nonce, 0, result, 0, nonce.length);
		System.arraycopy(output, 0, result, nonce.length, output.length);

		sequence.increment();

		int newLim = pos + result.length;

		bb.limit(newLim);
		bb.position(pos);
		bb.put(result, 0, result.length);
		bb.position(newLim);

		return result.length;		// encrypted length
	}

	/*
	 * DECRYPTING MODE -------------------------------------------
	 */

	/**
	 * Decrypt the data in-place, leaving the decrypted data at the
	 * same offset as the input. Removes any padding and explicit IV.
	 * Returns the length of the decrypted data.
	 *
	 * @param buf the input buffer which must contain the data at
	 *		the specified offset. After the method returns it will
	 *		contain the decrypted result.
	 * @param offset the starting offset in the buffer
	 * @param len the length of the buffer
	 * @param tagLen the minimum length that must remain once the
	 *				padding is removed. Not used for stream ciphers
	 * @return the length of the decrypted result
	 */
	int decrypt(byte[] buf, int offset, int len, int tagLen, byte contentType)
			throws BadPaddingException {
		if (cipher == null) {
			return len;	// if NULL bulkCipher, do nothing
		} else if (isGcm(cipher)) {
			return decryptGcm(buf, offset, len, contentType);
		}

		try {
			int s = cipher.update(buf, offset, len, buf, offset);

			if (s != len) {
				throw new RuntimeException(
					CipherBox.strings[13] +
						cipher.getProvider().getName());
			}

			if (debug != null && Debug.isOn(CipherBox.strings[3])) {
				HexDumpEncoder hd = new HexDumpEncoder();

				dump(hd, buf, offset, s);
			}

			/*
			 * Remove any CBC padding for block ciphers; stream
			 * ciphers don't need to do this.
			 */
			if (blockSize != 0) {
				s = removePadding(
							buf, offset, s,
							tagLen,
							blockSize,
							protocolVersion);

				/*
				 * Remove the explicit IV for TLSv1.1 or later.
				 */
				if (protocolVersion.version >=
							ProtocolVersion.TLS11.version) {
					if (s < blockSize) {
						throw new BadPaddingException(
							CipherBox.strings[14]);
					}
					System.arraycopy(
						buf, offset + blockSize,
						buf, offset, s - blockSize);
					s -= blockSize;
				}
			}
			return s;

		} catch (ShortBufferException e) {
			throw new ArrayIndexOutOfBoundsException(e.toString());
		}
	}

	/*
	 * Decrypt the data in the ByteBuffer "bb".
	 * On entry, the data to be decrypted starts at bb.position(),
	 * and ends at bb.limit().
	 *
	 * On return, the decrypted data ends at bb.position().
	 */
	int decrypt(ByteBuffer bb, int tagLen, byte contentType)
		throws BadPaddingException {

		int len = bb.remaining();

		if (cipher == null) {
			bb.position(bb.limit());
			return len;	// if NULL bulkCipher, do nothing
		}

		if (isGcm(cipher)) {
			return decryptGcmBuffer(bb, contentType);
		}

		try {
			int pos = bb.position();

			ByteBuffer dup = bb.duplicate();
			int s = cipher.update(dup, bb);

			if (s != len) {
				throw new RuntimeException(
					CipherBox.strings[13] +
						cipher.getProvider().getName());
			}

			if (debug != null && Debug.isOn(CipherBox.strings[3])) {
				try {
					HexDumpEncoder hd = new HexDumpEncoder();

					System.out.println(CipherBox.strings[15] + s);
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					hd.encodeBuffer(bb.duplicate().position(pos), bOut);
					System.out.println(bOut.toString(CipherBox.strings[12]));
				} catch (IOException ie) { }
			}

			/*
			 * Remove any CBC padding for block ciphers; stream
			 * ciphers don't need to do this.
			 */
			if (blockSize != 0) {
				bb.position(pos);
				s = removePadding(bb, tagLen, blockSize,
							protocolVersion);

				/*
				 * Remove the explicit IV for TLSv1.1 or later.
				 */
				if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
					if (s < blockSize) {
						throw new BadPaddingException(
							CipherBox.strings[14]);
					}
					int lim = bb.limit();

					if (bb.hasArray()) {
						int ofs = bb.arrayOffset();
						byte [] tmpBa = bb.array();
						System.arraycopy(tmpBa, pos + ofs + blockSize,
									tmpBa, pos + ofs,
										lim - pos - blockSize);
						bb.limit(lim - blockSize);
					} else {
						byte[] tmp = new byte[lim - pos - blockSize];
						bb.position(pos + blockSize);
						bb.get(tmp);
						bb.position(pos);
						bb.put(tmp);
						bb.limit(lim - blockSize);
					}

					bb.position(bb.limit());
					s -= blockSize;
				}
			}
			return s;

		} catch (ShortBufferException e) {
			throw new RuntimeException(e.toString(), e);
		}
	}

	/*
	 * Add TLS (CBC mode) padding to the byte array starting at
	 * offset+len, using the specified pad size. The necessary
	 * padding size depends on the encryption cipher being used,
	 * and should always be a multiple of that cipher's block size.
	 *
	 * Returns the new length.
	 */
	private static int addPadding(byte[] buf, int offset, int len,
													int padOverhead) {
		int newlen = len + 1;  // add 1 for the required padding length field

		if ((newlen % padOverhead) != 0) {
			newlen += padOverhead - 1;
			newlen -= newlen % padOverhead;   // newlen is a multiple of blockSize
		}

		byte pad = (byte)(newlen - len);

		if (buf.length < (offset + newlen)) {
			throw new IllegalArgumentException(
					CipherBox.strings[33]);
		}

		int k = offset + len;
		for (int i = 0; i < pad; i++) {
			buf[k++] = (byte)(pad - 1);
		}
		return newlen;
	}

	/*
	 * Add TLS (CBC mode) padding to the ByteBuffer bb, using the
	 * specified pad size. The necessary padding size depends on the
	 * encryption cipher being used, and should always be a multiple
	 * of that cipher's block size.
	 *
	 * On entry, the data starts at bb.position(), and ends at bb.limit().
	 *
	 * On return, bb.position() and bb.limit() are both at the end
	 * of the padding.
	 *
	 * Returns the new length.  (Padded size).
	 */
	private static int addPadding(ByteBuffer bb, int padOverhead) {
		int len = bb.remaining();
		int pos = bb.position();

		int newlen = len + 1;  // add 1 for the required padding length field

		if ((newlen % padOverhead) != 0) {
			newlen += padOverhead - 1;
			newlen -= newlen % padOverhead;   // newlen is a multiple of blockSize
		}

		byte pad = (byte)(newlen - len);

		bb.limit(newlen + pos);

		int k = pos + len;
		for (int i = 0; i < pad; i++) {
			bb.put(k++, (byte)(pad - 1));
		}

		bb.position(k);
		bb.limit(k);

		return newlen;
	}

	/*
	 * count how many times a particular byte value appears in the buf
	 */
	private static int[] countMatches(byte[] buf, int offset, int len, byte val) {
		if (len <= 0) {
			throw new RuntimeException(CipherBox.strings[30]);
		}

		int[] result = { 0, 0 };

		// cycle through the range until 257 bytes have been compared
		int count = 0;
		while (count <= 256) {
			for (int i = 0; i < len && count <= 256; i++, count++) {
				if (buf[offset + i] != val) {
					result[0]++;  		// not equal
				} else {
					result[1]++;  		// equal
				}
			}
		}

		return result;
	}

	private static int[] countMatches(ByteBuffer bb, byte val) {
		if (!bb.hasRemaining()) {
			throw new RuntimeException(CipherBox.strings[31]);
		}

		int[] result = { 0, 0 };

		// cycle through the remaining bytes until 257 have been compared
		bb.mark();
		int count = 0;
		while (count <= 256) {
			for (; bb.hasRemaining() && count <= 256; count++) {
				if (bb.get() != val) {
					result[0]++;  	// not equal
				} else {
					result[1]++;  	// equal
				}
			}
			bb.reset();
		}

		return result;
	}

	/*
	 * Verify the padding of a TLS (CBC mode) encrypted and padded byte array.
	 * Assumes the data at (offset) is a TLS padded block of a specified blockSize.
	 *
	 * Returns the new length.
	 */
	private static int removePadding(byte[] buf, int offset, int len,
			int tagLen, int blockSize, ProtocolVersion protocolVersion)
			throws BadPaddingException {
		int padLen = buf[offset + len - 1] & 0xFF;
		int newlen = len - (padLen + 1);

		if ((newlen - tagLen) < 0) {
			// the mac is missing; the record is still scanned
			countMatches(buf, offset, len, (byte)(padLen & 0xFF));
			throw new BadPaddingException(CipherBox.strings[28] + padLen);
		}

		// check the record's pad contents
		int[] results =
				countMatches(buf, offset + newlen, padLen + 1, (byte)(padLen & 0xFF));

		if (protocolVersion.version >=
											ProtocolVersion.TLS10.version) {
			if (results[0] != 0) {
				throw new BadPaddingException(CipherBox.strings[26]);
			}
		} else if (padLen > blockSize) {  // SSLv3
			throw new BadPaddingException(CipherBox.strings[27]);
		}

		return newlen;
	}

	/*
	 * Verify the padding of a TLS (CBC mode) encrypted and padded byte array.
	 * Assumes the data at (offset) is a TLS padded block of a specified blockSize.
	 *
	 * On entry, the data to be decrypted starts at bb.position(),
	 * and ends at bb.limit().
	 *
	 * On return, bb.position() and bb.limit() are both at the end
	 * of the unpadded data.
	 *
	 * Returns the new length.  (Unpadded size))
	 */
	private static int removePadding(ByteBuffer bb, int tagLen,
			int blockSize, ProtocolVersion protocolVersion)
			throws BadPaddingException {
		int len = bb.remaining();
		int pos = bb.position();
		int padLen = bb.get(pos + len - 1) & 0xFF;
		int newlen = len - (padLen + 1);

		if (newlen - tagLen < 0) {
			// the mac is missing; the record is still scanned
			countMatches(bb.duplicate(), (byte) (padLen & 0xFF));
			throw new BadPaddingException(CipherBox.strings[28] + padLen);
		}

		// check the record's pad contents
		int[] results = countMatches(
				bb.duplicate().position(pos + newlen),
				(byte)(padLen & 0xFF));

		if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
			if (results[0] != 0) {
				throw new BadPaddingException(CipherBox.strings[26]);
			}
		} else if (padLen > blockSize) {  // SSLv3
			throw new BadPaddingException(CipherBox.strings[27]);
		}

		bb.position(pos + newlen);
		bb.limit(pos + newlen);
		return newlen;
	}

	byte[] doFinal(byte[] b) {
		try {
			return cipher.doFinal(b);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Dispose of any intermediate state in this CipherBox.
	 */
	void close() {
		try {
			if (cipher != null) {
				cipher.doFinal();
			}

			if (key instanceof P11Key) {
				if (debug != null &&
						Debug.isOn(CipherBox.strings[6])) {
					System.out.println(
								CipherBox.strings[25]);
				}
				((P11Key) key).rm();
			}

		} catch (Exception e) {
			// swallow all types of exceptions.
		}
	}

	/**
	 * Does the cipher use a non-null explicit IV for CBC mode.
	 */
	boolean isExplicitIv() {
		return explicitIv;
	}

	/**
	 * Is this a NULL CipherBox?
	 */
	boolean isNull() {
		return (cipher == null);
	}

	/**
	 * Checks whether a packet of the given length is long enough to
	 * hold a full record with a header of the given length.
	 */
	boolean hasFullRecord(int headerLen, int packetLen) {
		if (!explicitIv) {
			return (packetLen >= headerLen);
		}

		if ((packetLen % blockSize) == 0) {

			// Calculate the minimum number of padding bytes required.
			int paddingLen = headerLen + 1;

			// Use at least one block.
			if (paddingLen < blockSize) {
				paddingLen = blockSize;
			}

			// If the protocol in use requires an explicit IV in each
			// record for block cipher mode, add another block size -
			// that is our IV.
			if (protocolVersion.version >=
							ProtocolVersion.TLS11.version) {
				paddingLen += blockSize;
			}

			return (packetLen >= paddingLen);
		}

		return false;
	}

	private int encryptGcm(byte[] buf, int offset, int len, byte contentType) {
		byte[] plain = new byte[len];

		System.arraycopy(buf, offset, plain, 0, len);

		byte[] nonce = new byte[8];

		random.nextBytes(nonce);

		byte[] aad = buildAad(sequence.toByteArray(), contentType, len);
		byte[] nonceBlock = buildNonce(
				((IvParameterSpec) parameterSpec).getIV(), nonce);

		if (debug != null && Debug.isOn(CipherBox.strings[3])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(CipherBox.strings[9]);
			dump(hd, nonceBlock);

			System.out.println(CipherBox.strings[4]);
			dump(hd, aad);

			System.out.println(CipherBox.strings[5] +
						len);
			dump(hd, plain);
		}

		byte[] output = new byte[len + CipherBox.TAG_LENGTH];

		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonceBlock);

		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
			if (debug != null && Debug.isOn(CipherBox.strings[6])) {
				System.out.println(CipherBox.strings[1] +
					cipher.getAlgorithm() + CipherBox.strings[7] +
					cipher.getProvider());
			}

			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(plain, 0, len, output, 0);
		} catch (Exception e) {
			throw new RuntimeException(CipherBox.strings[2] + e.getMessage());
		}

		byte[] result = new byte[len + CipherBox.TAG_LENGTH + nonce.length];
		System.arraycopy(nonce, 0, result, 0, nonce.length);
		System.arraycopy(output, 0, result, nonce.length, output.length);

		System.arraycopy(result, 0, buf, offset, result.length);

		if (debug != null && Debug.isOn(CipherBox.strings[3])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(CipherBox.strings[8] +
						output.length);
			dump(hd, output);
		}

		sequence.increment();

		return result.length;
	}

	private int decryptGcmBuffer(ByteBuffer bb, byte contentType)
			throws BadPaddingException {
		int pos = bb.position();
		int len = bb.limit();

		byte[] nonce = new byte[8];

		if ((len - pos) < (nonce.length + CipherBox.TAG_LENGTH)) {
			throw new RuntimeException(CipherBox.strings[17] +
							(len - pos));
		}

		for (int i = 0; i < nonce.length; i++) {
			nonce[i] = bb.get(pos + i);
		}

		byte[] nonceBlock = buildNonce(
				((IvParameterSpec) parameterSpec).getIV(), nonce);
		int msgLen = len - pos - nonce.length - CipherBox.TAG_LENGTH;
		byte[] aad =
				buildAad(sequence.toByteArray(), contentType, msgLen);
		byte[] input = new byte[msgLen + CipherBox.TAG_LENGTH];
		byte[] plaintext = new byte[msgLen];

		for (int i = 0; i < (msgLen + CipherBox.TAG_LENGTH); i++) {
			input[i] = bb.get(pos + nonce.length + i);
		}

		try {
			GCMParameterSpec gcmSpec = new GCMParameterSpec(128,
					nonceBlock);
			cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
			if (debug != null && Debug.isOn(CipherBox.strings[6])) {
				System.out.println(CipherBox.strings[1] +
					cipher.getAlgorithm() + CipherBox.strings[7] +
					cipher.getProvider());
			}

			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(input, 0, input.length, plaintext, 0);
		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(CipherBox.strings[17] +
							 e.getMessage());
		}

		if (debug != null && Debug.isOn(CipherBox.strings[3])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(CipherBox.strings[19]);
			dump(hd, nonceBlock);

			System.out.println(CipherBox.strings[21]);
			dump(hd, aad);

			System.out.println(CipherBox.strings[18] +
						plaintext.length);
			dump(hd, plaintext);
		}

		bb.put(plaintext, 0, msgLen);
		bb.limit(pos + msgLen);

		sequence.increment();

		return msgLen;
	}

	/**
	 * Decrypt in-place a GCM record made of the explicit nonce, the
	 * ciphertext and the tag. Returns the length of the plaintext.
	 */
	private int decryptGcm(byte[] buf, int offset, int len, byte contentType)
			throws BadPaddingException {
		if (len < 8 + CipherBox.TAG_LENGTH) {
			throw new BadPaddingException(CipherBox.strings[14]);
		}

		byte[] record = new byte[len];

		System.arraycopy(buf, offset, record, 0, len);

		byte[] nonce = new byte[8];

		System.arraycopy(record, 0, nonce, 0, nonce.length);

		byte[] nonceBlock = buildNonce(
				((IvParameterSpec) parameterSpec).getIV(), nonce);
		byte[] input = new byte[record.length - nonce.length];

		System.arraycopy(record, nonce.length, input, 0, input.length);

		byte[] aad =
				buildAad(sequence.toByteArray(), contentType, input.length - CipherBox.TAG_LENGTH);

		byte[] plaintext = new byte[input.length - CipherBox.TAG_LENGTH];

		if (debug != null && Debug.isOn(CipherBox.strings[3])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(CipherBox.strings[19]);
			dump(hd, nonceBlock);

			System.out.println(CipherBox.strings[21]);
			dump(hd, aad);

			System.out.println(CipherBox.strings[29] +
						input.length);
			dump(hd, input);
		}

		try {
			GCMParameterSpec gcmSpec = new GCMParameterSpec(128,nonceBlock);
			cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
			if (debug != null && Debug.isOn(CipherBox.strings[6])) {
				System.out.println(CipherBox.strings[1] +
					cipher.getAlgorithm() + CipherBox.strings[7] +
					cipher.getProvider());
			}

			cipher.updateAAD(aad, 0, aad.length);
			cipher.doFinal(input, 0, input.length, plaintext, 0);
		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(CipherBox.strings[17] +
							e.getMessage());
		}

		if (debug != null && Debug.isOn(CipherBox.strings[3])) {
			HexDumpEncoder hd = new HexDumpEncoder();

			System.out.println(CipherBox.strings[18] +
						plaintext.length);
			dump(hd, plaintext);
		}

		int outLen = len - nonce.length - CipherBox.TAG_LENGTH;

		System.arraycopy(plaintext, 0, buf, offset, plaintext.length);
		sequence.increment();

		return outLen;
	}

	private boolean isGcm(Cipher c) {
		return c.getAlgorithm().equalsIgnoreCase(CipherBox.strings[32]);
	}

	private byte[] buildAad(byte[] seqNo, byte content, int length) {
		byte[] aad = new byte[13];

		System.arraycopy(seqNo, 0, aad, 0, seqNo.length);
		aad[8] = content;
		aad[9] = protocolVersion.major;
		aad[10] = protocolVersion.minor;
		aad[aad.length - 2] = (byte) (length >> 8);
		aad[aad.length - 1] = (byte) (length);

		return aad;
	}

	private byte[] buildNonce(byte[] iv, byte[] random) {
		byte[] nonce = new byte[12];

		System.arraycopy(iv, 0, nonce, 0, iv.length);
		System.arraycopy(random, 0, nonce, iv.length, 8);

		return nonce;
	}

	private static void dump(HexDumpEncoder hd, byte[] buf) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		if (buf == null) {
			System.out.println(CipherBox.strings[24]);
		} else {
			try {
				hd.encodeBuffer
					(buf, bOut);
				System.out.println(bOut.toString(CipherBox.strings[12]));
				bOut.reset();
			} catch (IOException ie) {
			}
		}
	}

	private static void dump(HexDumpEncoder hd, byte[] buf,
							 int offset, int len) {
		byte[] tmp = new byte[len];

		System.arraycopy(buf, offset, tmp, 0, len);
		dump(hd, tmp);
	}

	private static void dump(HexDumpEncoder hd, ByteBuffer bb) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		if (bb.limit() == 0) {
			System.out.println(CipherBox.strings[24]);
		} else {
			try {
				hd.encodeBuffer(bb, bOut);

				System.out.println(bOut.toString(CipherBox.strings[12]));
				bOut.reset();
			} catch (IOException ie) {
			}
		}
	}

	private static final String[] strings =
			new String[] {
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
			};

	/*
	 * First step of the string decoding: a single-character string
	 * gets its character masked here.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			if(chars.length != 0)
				chars[0] ^= 0x48;
		}
		return chars;
	}

	/*
	 * Second step of the string decoding: masks every character with
	 * a key that repeats every five characters.
	 */
	private static String decode(char[] chars) {
		char c;
		for (int i = 0, len = chars.length; i < len;) {
			c = chars[i];
			switch (i % 5) {
				case 0: {
					c ^= 95;
				}
				break;
				case 1: {
					c ^= 127;
				}
				break;
				case 2: {
					c ^= 3;
				}
				break;
				case 3: {
					c ^= 51;
				}
				break;
				default: {
					c ^= 72;
				}
			}
			chars[i++] = c;
		}
		return new String(chars).intern();
	}
}
