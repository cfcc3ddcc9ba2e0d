/*
 * Checks CipherBox and MAC against plain JCE primitives. For CBC, the output is compared with an
 * AES/CBC/NoPadding Cipher fed TLS padding, which shows the IV carried from record to record under
 * TLS 1.0 and a random first block in each TLS 1.1 record. For RC4, it is compared with a
 * keystream that runs on across calls. The tests also cover pad checks on decryption, the minimum
 * sizes hasFullRecord accepts, refused suites and keys, close on a P11Key, and MAC values built by
 * hand for TLS and SSL 3.0.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.CipherSuites.AES_128_CBC;
import static com.ibm.jsse2.CipherSuites.RC4_128;
import static com.ibm.jsse2.ProtocolVersion.SSL30;
import static com.ibm.jsse2.ProtocolVersion.TLS10;
import static com.ibm.jsse2.ProtocolVersion.TLS11;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.P11Key;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class RecordProtectionTest
{
	/**
	 * This record type goes into every encrypt, decrypt and compute call and into the MAC headers
	 * that header builds.
	 */
	static final byte TYPE = 23;
	/**
	 * The key is 16 bytes, so it serves both as an AES-128 key and as a 128-bit RC4 key; DATA is
	 * 20 bytes.
	 */
	static final byte[] KEY = "sixteen byte key".getBytes();
	static final byte[] DATA = "twenty bytes of data".getBytes();
	static final SecretKey AES = new SecretKeySpec(KEY, "AES");
	static final SecretKey RC4 = new SecretKeySpec(KEY, "RC4");
	static final IvParameterSpec IV = new IvParameterSpec("initial vector 1".getBytes());

	static CipherBox box(ProtocolVersion v, CipherSuites.CipherSuite s, SecretKey k, IvParameterSpec iv, boolean encrypt) throws Exception
	{
		return CipherBox.create(v, s, k, iv, new SecureRandom(), encrypt);
	}

	/**
	 * Encrypting and decrypting boxes made here start from the same IV, which TLS 1.0 decryption
	 * relies on.
	 */
	static CipherBox cbc(ProtocolVersion v, boolean encrypt) throws Exception
	{
		return box(v, AES_128_CBC, AES, IV, encrypt);
	}

	// DATA at offset 5, with room for an IV and padding
	static byte[] record()
	{
		// 64 bytes leave room for 5 header bytes plus the 48-byte TLS 1.1 output, which is a
		// 16-byte IV and two blocks.
		byte[] buf = new byte[64];
		System.arraycopy(DATA, 0, buf, 5, 20);
		return buf;
	}

	// DATA followed by the TLS padding of 12 bytes, each holding 11
	static byte[] padded()
	{
		byte[] p = Arrays.copyOf(DATA, 32);
		// 11 pad bytes plus the pad length byte, also 11, take the 20 bytes to 32, which is two
		// AES blocks.
		Arrays.fill(p, 20, 32, (byte) 11);
		return p;
	}

	@Test
	void cbcTls10ChainsTheImplicitIvAcrossRecords() throws Exception
	{
		CipherBox enc = cbc(TLS10, true);
		CipherBox dec = cbc(TLS10, false);
		Cipher raw = Cipher.getInstance("AES/CBC/NoPadding");
		// One raw Cipher kept across both records models a single CBC chain, in which each
		// record's IV is the last ciphertext block of the record before.
		raw.init(Cipher.ENCRYPT_MODE, AES, IV);
		for (int i = 0; i < 2; i++)
		{
			byte[] buf = record();
			// 20 data bytes plus 12 pad bytes make 32; no MAC is added, so decryption uses tag
			// length 0.
			assertEquals(32, enc.encrypt(buf, 5, 20, TYPE));
			assertArrayEquals(raw.update(padded()), Arrays.copyOfRange(buf, 5, 37));
			// dec is reused, so it must carry the same chain forward to decrypt the second record.
			assertEquals(20, dec.decrypt(buf, 5, 32, 0, TYPE));
			assertArrayEquals(DATA, Arrays.copyOfRange(buf, 5, 25));
		}
	}

	@Test
	void cbcTls11PrefixesEachRecordWithARandomIv() throws Exception
	{
		CipherBox enc = cbc(TLS11, true);
		// The decrypting box gets no IV, because under TLS 1.1 each record carries its own in its
		// first block.
		CipherBox dec = box(TLS11, AES_128_CBC, AES, null, false);
		// the records form one CBC chain of: random block, DATA, pad
		Cipher raw = Cipher.getInstance("AES/CBC/NoPadding");
		raw.init(Cipher.DECRYPT_MODE, AES, IV);
		byte[] previous = null;
		for (int i = 0; i < 2; i++)
		{
			byte[] buf = record();
			// 48 is a 16-byte random block followed by the two blocks of DATA and pad.
			assertEquals(48, enc.encrypt(buf, 5, 20, TYPE));
			byte[] plain = raw.update(buf, 5, 48);
			assertArrayEquals(padded(), Arrays.copyOfRange(plain, 16, 48));
			// On the first pass previous is null, which never equals the plaintext, so this check
			// only has force on the second record.
			assertFalse(Arrays.equals(previous, plain));
			previous = plain;
			assertEquals(20, dec.decrypt(buf, 5, 48, 0, TYPE));
			assertArrayEquals(DATA, Arrays.copyOfRange(buf, 5, 25));
		}
	}

	@Test
	void cbcByteBufferRoundTrip() throws Exception
	{
		for (ProtocolVersion v : new ProtocolVersion[] { TLS10, TLS11 })
		{
			for (boolean direct : new boolean[] { false, true })
			{
				// TLS 1.0 output is the 32 bytes of DATA and pad, and TLS 1.1 adds the 16-byte IV.
				int size = v == TLS10 ? 32 : 48;
				ByteBuffer bb = direct ? ByteBuffer.allocateDirect(64) : ByteBuffer.allocate(64);
				bb.position(5);
				// DATA sits at 5..25; after flip the limit is 25, and position is moved back to 5,
				// the start of the fragment.
				bb.put(DATA).flip().position(5);
				// encrypt grows the fragment past the old limit and leaves position at its end, so
				// the buffer needs capacity for 5 + 48.
				assertEquals(size, cbc(v, true).encrypt(bb, TYPE));
				assertEquals(5 + size, bb.position());
				bb.limit(5 + size).position(5);
				// decrypt leaves both position and limit at 25, the end of the 20 plaintext bytes,
				// and under TLS 1.1 the IV no longer sits in front of them.
				assertEquals(20, cbc(v, false).decrypt(bb, 0, TYPE));
				assertEquals(25, bb.position());
				assertEquals(25, bb.limit());
				byte[] out = new byte[20];
				bb.position(5);
				bb.get(out);
				assertArrayEquals(DATA, out);
			}
		}
	}

	@Test
	void rc4RoundTripKeepsTheLengthAndTheKeystream() throws Exception
	{
		CipherBox enc = box(TLS10, RC4_128, RC4, null, true);
		CipherBox dec = box(TLS10, RC4_128, RC4, null, false);
		Cipher raw = Cipher.getInstance("RC4");
		raw.init(Cipher.ENCRYPT_MODE, RC4);
		byte[] buf = record();
		// A stream cipher adds no padding, so the length stays 20.
		assertEquals(20, enc.encrypt(buf, 5, 20, TYPE));
		assertArrayEquals(raw.update(DATA), Arrays.copyOfRange(buf, 5, 25));
		assertEquals(20, dec.decrypt(buf, 5, 20, 0, TYPE));
		assertArrayEquals(DATA, Arrays.copyOfRange(buf, 5, 25));
		ByteBuffer bb = ByteBuffer.wrap(DATA.clone());
		// enc keeps its keystream position across calls, so this encryption matches the raw
		// cipher's next 20 keystream bytes, not the first 20.
		assertEquals(20, enc.encrypt(bb, TYPE));
		assertArrayEquals(raw.update(DATA), bb.array());
		// flip sets the limit to the 20 encrypted bytes and position back to 0.
		bb.flip();
		assertEquals(20, dec.decrypt(bb, 0, TYPE));
		assertArrayEquals(DATA, bb.array());
	}

	@Test
	void tamperedPadIsBadPadding() throws Exception
	{
		// byte 4 of block one flips the first pad byte, 20, in block two
		byte[] buf = record();
		cbc(TLS10, true).encrypt(buf, 5, 20, TYPE);
		// The flipped bit turns plaintext byte 20 from 11 into 11 ^ 1 = 10, which no longer equals
		// the pad length byte.
		buf[5 + 4] ^= 1;
		assertThrows(BadPaddingException.class, () -> cbc(TLS10, false).decrypt(buf, 5, 32, 0, TYPE));
		// The 32-byte array gives encrypt room to grow the 20 bytes to 32 past the limit.
		ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOf(DATA, 32)).limit(20);
		cbc(TLS10, true).encrypt(bb, TYPE);
		// The absolute put changes byte 4 without moving position, and flip then makes the 32
		// encrypted bytes readable from 0.
		bb.put(4, (byte) (bb.get(4) ^ 1)).flip();
		assertThrows(BadPaddingException.class, () -> cbc(TLS10, false).decrypt(bb, 0, TYPE));
		// a pad that leaves less than tagLen bytes is refused too
		byte[] shortMac = record();
		cbc(TLS10, true).encrypt(shortMac, 5, 20, TYPE);
		// With tag length 21, removing 12 pad bytes leaves 20 bytes, fewer than 21.
		assertThrows(BadPaddingException.class, () -> cbc(TLS10, false).decrypt(shortMac, 5, 32, 21, TYPE));
		// SSL 3.0 pad contents are arbitrary
		byte[] ssl3 = record();
		cbc(SSL30, true).encrypt(ssl3, 5, 20, TYPE);
		ssl3[5 + 4] ^= 1;
		// Under SSL 3.0 only the pad length byte is checked, so the changed pad byte still gives
		// 20.
		assertEquals(20, cbc(SSL30, false).decrypt(ssl3, 5, 32, 0, TYPE));
	}

	@Test
	void hasFullRecordRefusesShortOrUnalignedRecords() throws Exception
	{
		CipherBox tls10 = cbc(TLS10, false);
		CipherBox tls11 = cbc(TLS11, false);
		// a 20-byte MAC and the pad length byte need two blocks, TLS 1.1 one more for the IV
		assertTrue(tls10.hasFullRecord(20, 32));
		assertFalse(tls10.hasFullRecord(20, 16));
		assertFalse(tls10.hasFullRecord(20, 40));
		// TLS 1.1 adds 16 for the IV, so 48 is enough, 32 is not, and 56 is unaligned.
		assertTrue(tls11.hasFullRecord(20, 48));
		assertFalse(tls11.hasFullRecord(20, 32));
		assertFalse(tls11.hasFullRecord(20, 56));
		// a stream cipher only needs the MAC
		CipherBox rc4 = box(TLS10, RC4_128, RC4, null, false);
		// Any length of at least the 20-byte MAC passes, with no block alignment required.
		assertTrue(rc4.hasFullRecord(20, 21));
		assertFalse(rc4.hasFullRecord(20, 19));
	}

	@Test
	void createRefusesASuiteThatIsNotAllowed()
	{
		CipherSuites.CipherSuite bogus = new CipherSuites.CipherSuite("BOGUS", "NoSuchCipher/CBC/NoPadding", true, 16);
		// An unknown cipher name is expected to be reported as NoSuchAlgorithmException.
		assertThrows(NoSuchAlgorithmException.class, () -> CipherBox.create(TLS10, bogus, AES, IV, null, true));
		// so is an allowed suite that cannot take the key
		SecretKey shortKey = new SecretKeySpec(KEY, 0, 5, "AES");
		// A 5-byte AES key is also expected to fail with NoSuchAlgorithmException rather than
		// InvalidKeyException.
		assertThrows(NoSuchAlgorithmException.class, () -> box(TLS10, AES_128_CBC, shortKey, IV, true));
	}

	@Test
	void closeRemovesTheP11KeyMaterial() throws Exception
	{
		P11Key key = new P11Key("AES", KEY);
		CipherBox enc = box(TLS11, AES_128_CBC, key, IV, true);
		assertEquals(48, enc.encrypt(record(), 5, 20, TYPE));
		enc.close();
		// P11Key.getEncoded returns null only once rm has cleared the key, so close is expected to
		// call rm on a P11Key.
		assertNull(key.getEncoded());
	}

	// seq_num, type, [version 3.2,] length 20
	static byte[] header(long seq, boolean tls)
	{
		// The header is 13 bytes for TLS and 11 for SSL 3.0, which has no version field; version
		// 3.2 matches the TLS11 MAC below.
		ByteBuffer h = ByteBuffer.allocate(tls ? 13 : 11).putLong(seq).put(TYPE);
		if (tls)
			h.put((byte) 3).put((byte) 2);
		return h.putShort((short) 20).array();
	}

	@Test
	void tlsMacIsHmacOfHeaderAndFragment() throws Exception
	{
		SecretKey k = new SecretKeySpec("a twenty byte secret".getBytes(), "HmacSHA1");
		MAC mac = new MAC(TLS11, "SHA-1", k);
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(k);
		hmac.update(header(0, true));
		// doFinal resets the Mac, so each expected value starts from a fresh header.
		byte[] first = hmac.doFinal(DATA);
		// With true, the MAC uses sequence number 0 and is expected to leave it there; the call
		// with false at that same number then moves it on, so the following calls match headers 1
		// and 2.
		assertArrayEquals(first, mac.compute(TYPE, record(), 5, 20, true));
		assertArrayEquals(first, mac.compute(TYPE, record(), 5, 20, false));
		hmac.update(header(1, true));
		ByteBuffer bb = ByteBuffer.wrap(DATA);
		assertArrayEquals(hmac.doFinal(DATA), mac.compute(TYPE, bb, false));
		// The ByteBuffer form of compute consumes the buffer up to its limit.
		assertFalse(bb.hasRemaining());
		hmac.update(header(2, true));
		assertArrayEquals(hmac.doFinal(DATA), mac.compute(TYPE, record(), 5, 20, false));
	}

	@Test
	void ssl3MacFollowsRfc6101() throws Exception
	{
		byte[] secret = "an ssl 3.0 mac secret".getBytes();
		for (String hash : new String[] { "MD5", "SHA-1" })
		{
			MAC mac = new MAC(SSL30, hash, new SecretKeySpec(secret, hash));
			MessageDigest md = MessageDigest.getInstance(hash);
			// SSL 3.0 uses 48 pad bytes for MD5 and 40 for SHA-1, with 0x36 in the inner pad and
			// 0x5c in the outer.
			byte[] pad1 = new byte[hash.equals("MD5") ? 48 : 40];
			byte[] pad2 = pad1.clone();
			Arrays.fill(pad1, (byte) 0x36);
			Arrays.fill(pad2, (byte) 0x5c);
			// Two passes check that each compute moves the header's sequence number on by one.
			for (long seq = 0; seq < 2; seq++)
			{
				md.update(secret);
				md.update(pad1);
				md.update(header(seq, false));
				// inner is hash(secret, pad1, header, data), and the MAC is hash(secret, pad2,
				// inner); digest resets md for the next step.
				byte[] inner = md.digest(DATA);
				md.update(secret);
				md.update(pad2);
				assertArrayEquals(md.digest(inner), mac.compute(TYPE, record(), 5, 20, false));
			}
		}
	}
}
