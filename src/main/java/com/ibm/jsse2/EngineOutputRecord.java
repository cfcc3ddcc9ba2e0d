/*
 * Builds outgoing records and hands them to a Transport instead of an OutputStream.
 * Change-cipher-spec, alert and handshake records (content types 20 to 22) use the inherited byte
 * array: sendRecord appends the MAC, encrypts, writes the header, and writeRaw copies the bytes
 * into a new ByteBuffer for transport.send. Application data (type 23) is built in place inside
 * the caller's FragmentBuffer by sendAppData and writeFragment. writeFragment reserves a five-byte
 * header gap, copies the payload, adds the MAC, encrypts, and fills in the header last, once the
 * final length is known.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class EngineOutputRecord extends OutputRecordBuffer
{
	private boolean delayed = false;
	private Transport transport;
	private HandshakeContext context;
	private static final String[] texts;
	
	static
	{
		texts = new String[6];
		texts[0] = unmaskText("");
		texts[1] = unmaskText("");
		texts[2] = unmaskText("");
		texts[3] = unmaskText("");
		texts[4] = unmaskText("");
		texts[5] = unmaskText("");
	}
	
	EngineOutputRecord(byte recordType, HandshakeContext context)
	{
		super(recordType, maxFragmentFor(recordType));
		this.transport = context.transport;
		this.context = context;
	}

	/**
	 * Sizes the inherited array: 539 for types 20 and 21, 16921 for handshake, and 0 for
	 * application data, whose records are built in the FragmentBuffer; any other type throws.
	 */
	private static int maxFragmentFor(byte contentType)
	{
		switch(contentType)
		{
		default:
			throw new RuntimeException(texts[0] + contentType);
			
		case 23:
			return 0;
			
		case 20:
		case 21:
			return 539;
			
		case 22:
			return 16921;
		}
	}
	
	/**
	 * Only sets a flag; flush() clears it and writes nothing.
	 */
	void delay()
	{
		delayed = true;
	}
	
	@Override
	public void flush() throws IOException
	{
		delayed = false;
	}
	
	boolean isDelayed()
	{
		return delayed;
	}
	
	private void addMac(MAC mac, ByteBuffer buffer) throws IOException
	{
		// In both branches the buffer's position ends at the end of the record contents. With a
		// MAC, the limit is first widened by the MAC length so the put fits after the payload.
		if(mac.macLength() != 0)
		{
			byte[] macBytes = mac.compute(getContentType(), buffer, false);
			buffer.limit(buffer.limit() + macBytes.length);
			buffer.put(macBytes);
		} 
		else
			buffer.position(buffer.limit());
	}
	
	void encrypt(CipherBox box, ByteBuffer buffer) 
	{ 
		box.encrypt(buffer, contentType);
	}
	
	@Override
	void writeRaw(OutputStream out, byte[] buffer, int start, int length, int recordOffset) throws IOException
	{
		// Copies bytes 0 to length into a new buffer, and flip leaves it readable from position 0.
		ByteBuffer record = ByteBuffer.allocate(length).put(buffer, 0, length).flip();
		transport.send(record);
	}
	
	void sendRecord(MAC mac, CipherBox box) throws IOException
	{
		switch(getContentType())
		{
		case 20:
		case 21:
		case 22:
			// An empty buffer holds only the header gap, so nothing is sent.
			if(!isEmpty())
			{
				addMac(mac);
				encrypt(box);
				writeRecord(null, false, null);
			}
			break;

		default:
			throw new RuntimeException(texts[1]);
		}
	}
	
	void sendAppData(FragmentBuffer fragments, MAC mac, CipherBox box) throws IOException
	{
		assert getContentType() == 23;
		int lengthToWrite;
		if(fragments.remaining() == 0) 
			return;
		// When splitting is required, a one-byte record goes out first and the rest is capped at
		// 15846; otherwise one record takes at most 16384. With 20000 bytes and no split, one call
		// sends 16384 and leaves 3616 in fragments.
		if(context.needsRecordSplit(box, protocolVersion))
		{
			writeFragment(fragments, mac, box, 1);
			fragments.advance();
			lengthToWrite = Math.min(fragments.remaining(), 15846);
		} 
		else
			lengthToWrite = Math.min(fragments.remaining(), 16384);
		// After a split nothing may remain, so the second record is skipped.
		if (lengthToWrite > 0) 
			writeFragment(fragments, mac, box, lengthToWrite);
	}
	
	void writeFragment(FragmentBuffer fragments, MAC mac, CipherBox box, int lengthToWrite) throws IOException
	{
		ByteBuffer buffer = fragments.buffer;
		int startPos = buffer.position();
		int previousLimit = buffer.limit();
		// The first five bytes are kept free for the header written at the end.
		int dataPos = startPos + 5;
		buffer.position(dataPos); 
		fragments.transfer(lengthToWrite);
		// Narrowing the limit to the copied payload makes addMac cover only this record's data.
		buffer.limit(buffer.position());
		buffer.position(dataPos);
		addMac(mac, buffer);
		buffer.limit(buffer.position());
		buffer.position(dataPos);
		encrypt(box, buffer);
		if(debug != null && (Debug.isOn(texts[2]) || Debug.isOn(texts[5])) && (Debug.isOn(texts[2]) || getContentType() == 20))
			System.out.println(Thread.currentThread().getName() + texts[3] + protocolVersion + " " + ReadBuffer.contentName(getContentType()) + texts[4] + lengthToWrite);
		// The length is measured after encryption because encryption can change it; 300 bytes are
		// written as 0x01, 0x2C. The absolute puts leave the position untouched.
		int dataLength = buffer.limit() - dataPos;
		buffer.put(startPos, getContentType());
		buffer.put(startPos + 1, protocolVersion.major);
		buffer.put(startPos + 2, protocolVersion.minor);
		buffer.put(startPos + 3, (byte)(dataLength >> 8));
		buffer.put(startPos + 4, (byte)dataLength);
		// Restores the caller's limit so data after this record stays reachable.
		buffer.limit(previousLimit);
	}
	
	// restores a masked string literal
	private static String unmaskText(String s)
	{
		// XORs each char with a key cycling over five values, then interns the string.
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 110;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 101;
				break;
			case 3:
				key = 40;
				break;
			default:
				key = 73;
				break;
			}
			chars[i] ^= key;
			i++;
		}
		return new String(chars).intern();
	}
}
