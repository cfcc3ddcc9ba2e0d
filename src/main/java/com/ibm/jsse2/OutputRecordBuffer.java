/*
 * Accumulates one outgoing record in the inherited byte array, keeping the first five bytes for
 * the header, so a count of 5 means empty. Callers write the payload, optionally call addMac and
 * encrypt, then call writeRecord. writeRecord fills in the header, or, when the first record is a
 * ClientHello and the hello version is SSL20_HELLO, rewrites the bytes as an SSLv2-format hello.
 * It can prepend extra bytes, passes everything to writeRaw, and resets. For handshake records,
 * sentOffset marks how far the payload has been handed to the FragmentSink; flushPending forwards
 * the remainder.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecordBuffer extends ByteArrayOutputStream implements RecordProducer
{
	private FragmentSink sink;
	private int sentOffset;
	/**
	 * Cleared by the first writeRecord, so only the first record can become an SSLv2 hello.
	 */
	private boolean handshakePending = true;
	protected byte contentType;
	ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;
	private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_HELLO;
	static final Debug debug;
	private static int[] suiteIdHigh;
	private static int[] suiteIdLow;
	private static final String[] strings;
	
	static
	{
		strings = new String[11];
		strings[0] = unmask(toMaskedChars(""));
		strings[1] = unmask(toMaskedChars(""));
		strings[2] = unmask(toMaskedChars(""));
		strings[3] = unmask(toMaskedChars(""));
		strings[4] = unmask(toMaskedChars(""));
		strings[5] = unmask(toMaskedChars(""));
		strings[6] = unmask(toMaskedChars(""));
		strings[7] = unmask(toMaskedChars(""));
		strings[8] = unmask(toMaskedChars(""));
		strings[9] = unmask(toMaskedChars(""));
		strings[10] = unmask(toMaskedChars(""));
		debug = Debug.getInstance(unmask(toMaskedChars("")));
		// Indexed by a cipher suite's low byte when its high byte is 0; a -1 entry means no extra
		// spec is appended for that suite.
		suiteIdHigh = new int[] { -1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7 };
		suiteIdLow  = new int[] { -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0 };
	}
	
	OutputRecordBuffer(byte contentType, int size)
	{
		super(size);
		// Starts past the header gap, and sentOffset matches it, so no bytes are pending for the
		// sink.
		this.count = 5;
		this.contentType = contentType;
		this.sentOffset = count;
	}
	
	OutputRecordBuffer(byte contentType) 
	{ 
		this(contentType, maxFragmentSize(contentType));
	}
	
	private static int maxFragmentSize(byte contentType)
	{
		if (contentType == 20 || contentType == 21) 
			return 539;
		return 16921;
	}
	
	synchronized void setProtocolVersion(ProtocolVersion protocolVersion)
	{
		this.protocolVersion = protocolVersion;
	}

	synchronized void setHelloVersion(ProtocolVersion helloVersion) 
	{ 
		this.helloVersion = helloVersion;
	}
	
	@Override
	public synchronized void reset()
	{
		super.reset();
		// super.reset() sets count to 0, so the header gap and sentOffset must be restored.
		this.count = 5;
		this.sentOffset = count;
	}
	
	void setSink(FragmentSink sink)
	{
		assert contentType == 22;
		this.sink = sink;
	}
	
	void flushPending()
	{
		// Forwards bytes from sentOffset up to count, then marks them as sent.
		if(count - sentOffset > 0)
		{
			writeToSink(buf, this.sentOffset, count - this.sentOffset);
			this.sentOffset = count;
		}
	}
	
	private void writeToSink(byte[] data, int offset, int length)
	{
		if(debug != null && Debug.isOn(strings[1]))
		{
			try
			{
				HexDumpEncoder hd = new HexDumpEncoder();
				System.out.println(strings[0] + length);
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				hd.encodeBuffer(new ByteArrayInputStream(data, offset, length), bOut);
				System.out.println(bOut.toString(strings[2]));
			} 
			catch(IOException e) {}
		}
		sink.update(data, offset, length);
		sentOffset = count;
	}
	
	boolean isEmpty()
	{
		return count == 5; // nothing more than header information
	}
	
	boolean hasHandshakeType(byte handshakeType)
	{
		// buf[5] is the first payload byte, and count greater than 6 requires at least two payload
		// bytes.
		return (count > 6) && (contentType == 22) && (buf[5] == handshakeType);
	}
	
	void addMac(MAC mac) throws IOException
	{
		// Handshake bytes reach the sink before the MAC is appended, so the sink never sees MAC
		// bytes.
		if (contentType == 22) 
			flushPending();
		if(mac.macLength() != 0)
		{
			// The MAC covers buf[5] to count; write() appends it and grows count.
			byte[] macBytes = mac.compute(contentType, buf, 5, count - 5, false);
			write(macBytes);
		}
	}
	
	void encrypt(CipherBox box)
	{
		int dataLength = count - 5;
		// Encrypts in place and takes the new length from the result; if 100 bytes become 128,
		// count becomes 133.
		count = 5 + box.encrypt(buf, 5, dataLength, contentType);
	}
	
	final int remainingCapacity() 
	{
		// Counts against the 16384-byte payload limit, not the array's actual size.
		return 16384 - (count - 5);
	}
	
	private void ensureCapacity(int capacity)
	{
		if (capacity > buf.length)
			buf = Arrays.copyOf(buf, capacity);
	}
	
	final byte getContentType() 
	{
		return contentType;
	}
	
	void writeRecord(OutputStream out, boolean sendImmediately, ByteArrayOutputStream additionalData) throws IOException
	{
		// An empty record is neither written nor reset.
		if(count == 5)// header only
			return;
		int dataLength = count - 5;
		if(dataLength < 0)
			throw new SSLException(strings[5] + dataLength);
		if(debug != null && (Debug.isOn(strings[8]) || Debug.isOn(strings[7])) && (Debug.isOn(strings[8]) || getContentType() == 20))
			System.out.println(Thread.currentThread().getName() + strings[4] + protocolVersion + " " + ReadBuffer.contentName(getContentType()) + strings[3] + dataLength);
		if(handshakePending && isInitialClientHello())
		{
			// The body after the 4-byte handshake header is copied out because buildV2ClientHello
			// overwrites buf from index 0 while reading it. Then sentOffset 2 makes flushPending
			// hand the whole rewritten message after its length bytes to the freshly reset sink.
			byte[] hello = new byte[dataLength - 4];
			System.arraycopy(buf, 9, hello, 0, hello.length);
			buildV2ClientHello(hello);
			sink.reset();
			sentOffset = 2;
			flushPending();
			if(debug != null && Debug.isOn(strings[8]))
				System.out.println(Thread.currentThread().getName() + strings[6] + strings[3] + (count - 2));
		} 
		else
		{
			buf[0] = contentType;
			buf[1] = protocolVersion.major;
			buf[2] = protocolVersion.minor;
			buf[3] = (byte) (dataLength >> 8);
			buf[4] = (byte) dataLength;
		}
		handshakePending = false;
		int recordOffset = 0;
		// Here the record is written into additionalData itself rather than into out.
		if(sendImmediately)
			writeRaw(additionalData, buf, 0, count, recordOffset);
		else
		{
			if(additionalData != null && additionalData.size() > 0)
			{
				int headerLength = additionalData.size();
				// The record is shifted right by the extra bytes, which are copied in front.
				// recordOffset tells writeRaw where the record starts for the hex dump, and
				// additionalData is emptied so its bytes go out only once.
				ensureCapacity(count + headerLength);
				System.arraycopy(buf, 0, buf, headerLength, count);
				System.arraycopy(additionalData.toByteArray(), 0, buf, 0, headerLength);
				count += headerLength;
				additionalData.reset();
				recordOffset = headerLength;
			}
			writeRaw(out, buf, 0, count, recordOffset);
		}
		reset();
	}
	
	void writeRaw(OutputStream out, byte[] buffer, int start, int length, int recordOffset) throws IOException
	{
		out.write(buffer, start, length);
		out.flush();
		if(debug != null && Debug.isOn(strings[10]))
		{
			try
			{
				HexDumpEncoder hd = new HexDumpEncoder();
				// The dump skips the prepended bytes and shows only the record.
				ByteBuffer record = ByteBuffer.wrap(buffer, start + recordOffset, length - recordOffset);
				System.out.println(strings[9] + record.remaining());
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				hd.encodeBuffer(record, bOut);
				System.out.println(bOut.toString(strings[2]));
			} 
			catch (IOException e) { }
		}
	}
	
	private boolean isInitialClientHello()
	{
		// buf[5] is the handshake type (1 is ClientHello), and buf[43] is the session-id length,
		// 34 bytes into the body that starts at buf[9]; only an empty session id qualifies.
		return handshakePending && helloVersion == ProtocolVersion.SSL20_HELLO && contentType == 22 && buf[5] == 1 && buf[43] == 0;
	}
	
	private void buildV2ClientHello(byte[] hello) throws SSLException
	{
		// In the copied body, bytes 0 and 1 hold the version, 2 to 33 the random, and 34 the
		// session-id length. The two-byte suite-list length follows, and halving it gives the
		// number of suites.
		int suitesLengthOffset = 34 + 1 + hello[34]; // all info + session length
		int suiteCount = (((hello[suitesLengthOffset] & 255) << 8) + (hello[suitesLengthOffset + 1] & 255)) / 2;
		int suiteOffset = suitesLengthOffset + 2;
		// Suites are written from offset 11, after the 2-byte length and 9 header bytes: message
		// type, version, spec length, session-id length and challenge length, filled in below.
		count = 11;
		int specsLength = 0;
		for(int i = 0; i < suiteCount; i++)
		{
			specsLength += appendCipherSuite(hello[suiteOffset++], hello[suiteOffset++]);
		}
		buf[2] = 1;
		buf[3] = hello[0];
		buf[4] = hello[1];
		buf[5] = (byte) (specsLength >>> 8);
		buf[6] = (byte) specsLength;
		buf[7] = 0;
		buf[8] = 0;
		buf[9] = 0;
		buf[10] = 32;
		// The 32-byte random becomes the challenge.
		System.arraycopy(hello, 2, buf, count, 32);
		count += 32;
		// The length excludes its own two bytes and has the high bit set. With one 3-byte spec,
		// count is 11+3+32=46, so the length is 44, stored as 0x80, 0x2C, and count returns to 46.
		count -= 2;
		buf[0] = (byte) (count >>> 8);
		buf[0] = (byte) (buf[0] | 0x80);
		buf[1] = (byte) count;
		count += 2;
	}
	
	private int appendCipherSuite(byte suiteHigh, byte suiteLow)
	{
		buf[count++] = 0;
		buf[count++] = suiteHigh;
		buf[count++] = suiteLow;
		// Each suite is written as three bytes, 0 then its two bytes. A suite with high byte 0,
		// low byte 0 to 10 and a table entry gets a second three-byte spec, e.g. low 4 adds 01 00
		// 80 and returns 6.
		if(suiteHigh != 0 || (suiteLow & 255) > 10 || suiteIdHigh[suiteLow] == -1)
			return 3;
		buf[count++] = (byte) suiteIdHigh[suiteLow];
		buf[count++] = 0;
		buf[count++] = (byte) suiteIdLow[suiteLow];
		return 6;
	}
	
	// first step of restoring a masked string literal
	private static char[] toMaskedChars(String s)
	{
		// Only a one-char string is changed, by XORing its char with 0x2b; empty and longer
		// strings pass through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length >= 2)
			return chars;
		if (chars.length == 0)
			return chars;
		chars[0] ^= 0x2b;
		return chars;
	}
	
	// second step of restoring a masked string literal
	private static String unmask(char[] chars)
	{
		// XORs each char with a key that cycles every five positions, then interns the result.
		int i = 0;
		while (i < chars.length)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 29;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 42;
				break;
			case 3:
				key = 116;
				break;
			default:
				key = 43;
				break;
			}
			chars[i] ^= key;
			i++;
		}
		return new String(chars).intern();
	}
}
