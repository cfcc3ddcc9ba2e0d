package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class EngineOutputRecord extends OutputRecordBuffer
{
	private boolean delayed = false;
	private Transport transport;
	private HandshakeContext context;
	static final boolean assertionsDisabled;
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
		assertionsDisabled = !EngineOutputRecord.class.desiredAssertionStatus();
	}
	
	EngineOutputRecord(byte recordType, HandshakeContext context)
	{
		super(recordType, maxFragmentFor(recordType));
		this.transport = context.transport;
		this.context = context;
	}

	private static int maxFragmentFor(byte contenttype)
	{
		switch(contenttype)
		{
		default:
			throw new RuntimeException(texts[0] + contenttype);
			
		case 23: // '\027'
			return 0;
			
		case 20: // '\024'
		case 21: // '\025'
			return 539;
			
		case 22: // '\026'
			return 16864 + 57;
		}
	}
	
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
	
	private void encryptInto(MAC cipherbox, ByteBuffer bytebuffer) throws IOException
	{
		if(cipherbox.macLength() != 0)
		{
			byte[] buffer = cipherbox.compute(getContentType(), bytebuffer, false);
			bytebuffer.limit(bytebuffer.limit() + buffer.length);
			bytebuffer.put(buffer);
		} 
		else
			bytebuffer.position(bytebuffer.limit());
	}
	
	void macInto(CipherBox cipherspec, ByteBuffer bytebuffer) 
	{ 
		cipherspec.encrypt(bytebuffer, Byte.valueOf(contentType));
	}
	
	@Override
	void writeRaw(OutputStream outputstream, byte[] buffer, int start, int length, int recordOffset) throws IOException
	{
		ByteBuffer bytebuffer = (ByteBuffer) ByteBuffer.allocate(length).put(buffer, 0, length).flip();
		transport.send(bytebuffer);
	}
	
	void sendRecord(MAC cipherbox, CipherBox cipherspec) throws IOException
	{
		switch(getContentType())
		{
		case 20:
		case 21:
		case 22:
			if(!isEmpty())
			{
				encryptAndWrite(cipherbox);
				appendMac(cipherspec);
				writeRecord((OutputStream) null, false, (ByteArrayOutputStream) null);
			}
			break;

		default:
			throw new RuntimeException(texts[1]);
		}
	}
	
	void sendAppData(FragmentBuffer fragmentbuffer, MAC cipherbox, CipherBox cipherspec) throws IOException
	{
		if(!assertionsDisabled && getContentType() != 23) throw new AssertionError();
		int lengthFirstToWrite, i;
		if(fragmentbuffer.remaining() == 0) 
			return;
		if(context.needsRecordSplit(cipherspec, protocolVersion))
		{
			writeFragment(fragmentbuffer, cipherbox, cipherspec, 1);
			fragmentbuffer.advance();
			i = Math.min(fragmentbuffer.remaining(), 15846);
		} 
		else
			i = Math.min(fragmentbuffer.remaining(), 16384);
		lengthFirstToWrite = i;
		if (lengthFirstToWrite > 0) 
			writeFragment(fragmentbuffer, cipherbox, cipherspec, lengthFirstToWrite);
	}
	
	void writeFragment(FragmentBuffer fragmentbuffer, MAC cipherbox, CipherBox cipherspec, int lengthtoWrite) throws IOException
	{
		ByteBuffer bytebuffer = fragmentbuffer.buffer;
		int startPos = bytebuffer.position();
		int previousLimit = bytebuffer.limit();
		int dataPos = startPos + 5;
		bytebuffer.position(dataPos); 
		fragmentbuffer.transfer(lengthtoWrite);
		bytebuffer.limit(bytebuffer.position());
		bytebuffer.position(dataPos);
		encryptInto(cipherbox, bytebuffer);
		bytebuffer.limit(bytebuffer.position());
		bytebuffer.position(dataPos);
		macInto(cipherspec, bytebuffer);
		if(debug != null && (Debug.isOn(texts[2]) || Debug.isOn(texts[5])) && (debug != null && Debug.isOn(texts[2]) || getContentType() == 20))
			System.out.println(Thread.currentThread().getName() + texts[3] + protocolVersion + " " + ReadBuffer.contentName(getContentType()) + texts[4] + lengthtoWrite);
		int dataLength = bytebuffer.limit() - dataPos;
		bytebuffer.put(startPos, getContentType());
		bytebuffer.put(startPos + 1, protocolVersion.major);
		bytebuffer.put(startPos + 2, protocolVersion.minor);
		bytebuffer.put(startPos + 3, (byte)(dataLength >> 8));
		bytebuffer.put(startPos + 4, (byte)dataLength);
		bytebuffer.limit(previousLimit);
	}
	
	// restores a masked string literal
	private static String unmaskText(String s)
	{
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
