package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * One received record: the 5-byte V3 header in buf[0..5) and the fragment
 * from pos to count. Once decrypted, the fragment is just the content.
 */
class ReadBuffer extends ByteArrayInputStream
{
	static final Debug debug = Debug.getInstance("record");

	private static final int HEADER_SIZE = 5;
	// the largest fragment a record may carry: 2^14 plus 2048 of expansion
	private static final int MAX_FRAGMENT = 16384 + 2048;
	// every supported hash (MD5, SHA-1, SHA-256) works on 64-byte blocks
	// and needs at least 9 bytes of padding in its last block
	private static final int HASH_BLOCK = 64;
	private static final int HASH_MIN_PADDING = 9;

	boolean v3Format;
	private boolean valid;

	ReadBuffer()
	{
		super(new byte[HEADER_SIZE + MAX_FRAGMENT], 0, 0);
	}

	/** Whether the buffer holds verified application data. */
	boolean isValid()
	{
		return valid;
	}

	void setValid(boolean valid)
	{
		this.valid = valid;
	}

	static String contentName(byte contentType)
	{
		switch (contentType)
		{
		case 20:
			return "Change Cipher Spec";
		case 21:
			return "Alert";
		case 22:
			return "Handshake";
		case 23:
			return "Application Data";
		default:
			return "contentType = " + contentType;
		}
	}

	/** The type byte of the record held. */
	byte getContentType()
	{
		return buf[0];
	}

	/**
	 * Reads one whole record into buf. An SSLv2-format ClientHello is turned
	 * into the V3 ClientHello record it stands for; an SSLv2 ServerHello is
	 * answered with NO-CIPHER-ERROR and refused.
	 *
	 * @return false if the stream ended before a record began
	 */
	boolean readFrom(InputStream in, OutputStream out) throws IOException
	{
		valid = false;
		pos = 0;
		count = 0;
		int first = in.read();
		if (first < 0)
			return false;
		buf[0] = (byte) first;
		readFully(in, buf, 1, HEADER_SIZE - 1);
		if (first >= 20 && first <= 23)
		{
			int length = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
			if (length > MAX_FRAGMENT)
				throw new SSLException("Record length " + length + " is too large");
			readFully(in, buf, HEADER_SIZE, length);
			pos = HEADER_SIZE;
			count = HEADER_SIZE + length;
			v3Format = true;
		}
		else if ((first & 0x80) != 0 && buf[2] == 1)
			readV2ClientHello(in);
		else if ((first & 0x80) != 0 && buf[2] == 4)
		{
			// SSLv2 ERROR message: type 0, NO-CIPHER-ERROR (0x0001)
			byte[] error = { (byte) 0x80, 3, 0, 0, 1 };
			writeRecord(out, error, 0, error.length);
			throw new SSLException("SSL V2.0 servers are not supported");
		}
		else
			throw new SSLException("Unrecognized SSL message");
		if (debug != null)
			System.out.println(Thread.currentThread().getName() + ", READ: " + contentName(getContentType()) + ", length = " + (count - pos));
		return true;
	}

	private static void readFully(InputStream in, byte[] b, int offset, int length) throws IOException
	{
		while (length > 0)
		{
			int n = in.read(b, offset, length);
			if (n < 0)
				throw new SSLException("The stream ended inside a record");
			offset += n;
			length -= n;
		}
	}

	/*
	 * An SSLv2 ClientHello (2-byte header, RFC 5246 E.2): type, version,
	 * cipher spec length, session id length, challenge length, cipher specs,
	 * session id, challenge. It becomes a V3 ClientHello handshake record.
	 */
	private void readV2ClientHello(InputStream in) throws IOException
	{
		int length = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff);
		if (length < 9 || length > MAX_FRAGMENT)
			throw new SSLException("Bad SSLv2 ClientHello length " + length);
		byte[] hello = new byte[length];
		System.arraycopy(buf, 2, hello, 0, 3);
		readFully(in, hello, 3, length - 3);
		int specLength = ((hello[3] & 0xff) << 8) + (hello[4] & 0xff);
		int sessionLength = ((hello[5] & 0xff) << 8) + (hello[6] & 0xff);
		int challengeLength = ((hello[7] & 0xff) << 8) + (hello[8] & 0xff);
		if (9 + specLength + sessionLength + challengeLength != length || sessionLength > 32)
			throw new SSLException("Malformed SSLv2 ClientHello");

		int i = 9; // handshake body starts after record (5) and handshake (4) headers
		buf[i++] = hello[1];
		buf[i++] = hello[2];
		// the challenge, right-aligned in the 32-byte random
		int used = Math.min(challengeLength, 32);
		for (int k = 0; k < 32 - used; k++)
			buf[i++] = 0;
		System.arraycopy(hello, 9 + specLength + sessionLength + challengeLength - used, buf, i, used);
		i += used;
		buf[i++] = (byte) sessionLength;
		System.arraycopy(hello, 9 + specLength, buf, i, sessionLength);
		i += sessionLength;
		int suitesAt = i;
		i += 2;
		for (int spec = 9; spec + 3 <= 9 + specLength; spec += 3)
		{
			if (hello[spec] == 0)
			{
				buf[i++] = hello[spec + 1];
				buf[i++] = hello[spec + 2];
			}
		}
		int suitesLength = i - suitesAt - 2;
		buf[suitesAt] = (byte) (suitesLength >> 8);
		buf[suitesAt + 1] = (byte) suitesLength;
		buf[i++] = 1; // one compression method: null
		buf[i++] = 0;

		int bodyLength = i - 9;
		buf[0] = 22;
		buf[1] = hello[1];
		buf[2] = hello[2];
		buf[3] = (byte) ((bodyLength + 4) >> 8);
		buf[4] = (byte) (bodyLength + 4);
		buf[5] = 1; // client_hello
		buf[6] = (byte) (bodyLength >> 16);
		buf[7] = (byte) (bodyLength >> 8);
		buf[8] = (byte) bodyLength;
		pos = HEADER_SIZE;
		count = i;
	}

	/** Writes bytes to the peer. */
	void writeRecord(OutputStream out, byte[] data, int offset, int length) throws IOException
	{
		out.write(data, offset, length);
		out.flush();
	}

	/**
	 * Decrypts the held fragment in place and checks its MAC; afterwards the
	 * buffer holds just the content. Bad padding and a bad MAC cost the same.
	 */
	void decryptBuffered(MAC mac, CipherBox box) throws BadPaddingException
	{
		BadPaddingException failure = null;
		int macLength = mac.macLength();
		int cipheredLength = count - pos;
		if (!box.isNull())
		{
			if (!box.hasFullRecord(macLength, cipheredLength))
				throw new BadPaddingException("Invalid record length " + cipheredLength);
			try
			{
				count = pos + box.decrypt(buf, pos, cipheredLength, macLength, getContentType());
			}
			catch (BadPaddingException e)
			{
				failure = e;
			}
		}
		if (macLength != 0)
		{
			int contentLength = count - pos - macLength;
			if (contentLength < 0)
			{
				if (failure == null)
					failure = new BadPaddingException("Record is shorter than its MAC");
				contentLength = cipheredLength - macLength;
			}
			if (verifyMacBytes(getContentType(), buf, pos, contentLength, mac, false) && failure == null)
				failure = new BadPaddingException("Bad record MAC");
			if (box.isExplicitIv())
				verifyMacBytes(getContentType(), buf, 0, remainingMacLength(mac, cipheredLength, contentLength), mac, true);
			count = pos + contentLength;
		}
		if (failure != null)
			throw failure;
	}

	/**
	 * The number of bytes a simulated MAC must cover after a block-cipher
	 * record so that the MAC check takes as many hash blocks as for the
	 * full length, whatever the padding was (the Lucky Thirteen
	 * countermeasure).
	 */
	static int remainingMacLength(MAC mac, int fullLength, int usedLength)
	{
		// 13 header bytes are hashed too; a block's last 9 bytes hold the hash padding
		int shift = 13 - (HASH_BLOCK - HASH_MIN_PADDING);
		double full = Math.ceil((fullLength + shift) / (double) HASH_BLOCK);
		double used = Math.ceil((usedLength + shift) / (double) HASH_BLOCK);
		// one more byte keeps the length positive and costs no extra block
		return 1 + (int) (full - used) * HASH_BLOCK;
	}

	/**
	 * Computes the MAC of len bytes at offset and, unless simulated, compares
	 * it in constant time with the MAC that follows them.
	 *
	 * @return true if the MAC does not match
	 */
	static boolean verifyMacBytes(byte type, byte[] buf, int offset, int len, MAC mac, boolean isSimulated)
	{
		byte[] computed = mac.compute(type, buf, offset, len, isSimulated);
		if (isSimulated)
			return false;
		int mismatches = 0;
		for (int i = 0; i < computed.length; i++)
			mismatches |= buf[offset + len + i] ^ computed[i];
		return mismatches != 0;
	}
}
