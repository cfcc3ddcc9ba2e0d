package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The record MAC of one direction of a connection. TLS 1.0 and later use
 * HMAC over seq_num, type, version, length and fragment (RFC 2246/5246);
 * SSL 3.0 uses its own keyed hash (RFC 6101). The sequence number advances
 * once for each MAC computed, but not for a simulated one.
 */
final class MAC
{
	static final MAC NULL_INSTANCE = new MAC();

	private final ProtocolVersion protocolVersion;
	private final Mac hmac;
	private final MessageDigest digest;
	private final byte[] secret;
	private final byte[] pad1;
	private final byte[] pad2;
	private final int macLength;
	private final SequenceNumber sequence = new SequenceNumber();

	private MAC()
	{
		protocolVersion = ProtocolVersion.DEFAULT;
		hmac = null;
		digest = null;
		secret = null;
		pad1 = null;
		pad2 = null;
		macLength = 0;
	}

	/**
	 * @param hashName MD5, SHA-1 or SHA-256
	 */
	MAC(ProtocolVersion protocolVersion, String hashName, SecretKey key)
		throws NoSuchAlgorithmException, InvalidKeyException
	{
		this.protocolVersion = protocolVersion;
		if (protocolVersion.version >= ProtocolVersion.TLS10.version)
		{
			hmac = Mac.getInstance("Hmac" + hashName.replace("-", ""));
			hmac.init(key);
			digest = null;
			secret = null;
			pad1 = null;
			pad2 = null;
			macLength = hmac.getMacLength();
		}
		else
		{
			hmac = null;
			digest = MessageDigest.getInstance(hashName);
			secret = key.getEncoded();
			pad1 = new byte["MD5".equalsIgnoreCase(hashName) ? 48 : 40];
			pad2 = new byte[pad1.length];
			Arrays.fill(pad1, (byte) 0x36);
			Arrays.fill(pad2, (byte) 0x5c);
			macLength = digest.getDigestLength();
		}
	}

	int macLength()
	{
		return macLength;
	}

	byte[] compute(byte type, byte[] buf, int offset, int len, boolean isSimulated)
	{
		return compute(type, ByteBuffer.wrap(buf, offset, len), isSimulated);
	}

	/** MACs bb from its position to its limit; leaves the position at the limit. */
	byte[] compute(byte type, ByteBuffer bb, boolean isSimulated)
	{
		if (macLength == 0)
		{
			bb.position(bb.limit());
			return new byte[0];
		}
		byte[] header = header(type, bb.remaining());
		byte[] result;
		if (hmac != null)
		{
			hmac.update(header);
			hmac.update(bb);
			result = hmac.doFinal();
		}
		else
		{
			startSsl3(header);
			digest.update(bb);
			result = finishSsl3();
		}
		if (!isSimulated)
			sequence.increment();
		return result;
	}

	// seq_num, type, [version,] length: the version only for TLS
	private byte[] header(byte type, int len)
	{
		boolean tls = hmac != null;
		byte[] header = new byte[tls ? 13 : 11];
		System.arraycopy(sequence.toByteArray(), 0, header, 0, 8);
		header[8] = type;
		int i = 9;
		if (tls)
		{
			header[i++] = protocolVersion.major;
			header[i++] = protocolVersion.minor;
		}
		header[i++] = (byte) (len >> 8);
		header[i] = (byte) len;
		return header;
	}

	// hash(secret + pad_1 + header ...
	private void startSsl3(byte[] header)
	{
		digest.update(secret);
		digest.update(pad1);
		digest.update(header);
	}

	// ... then hash(secret + pad_2 + inner hash)
	private byte[] finishSsl3()
	{
		byte[] inner = digest.digest();
		digest.update(secret);
		digest.update(pad2);
		digest.update(inner);
		return digest.digest();
	}
}
