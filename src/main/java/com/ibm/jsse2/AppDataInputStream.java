/*
 * Presents decrypted application data as an InputStream. Bulk reads are served from the plaintext
 * buffer, and when that buffer is empty the record reader is asked to fill it with the next
 * record, looping until bytes arrive or the reader reports closure. Single-byte reads and skips
 * are built on the bulk read, and all three are synchronized on the stream. A static initializer
 * reads a system property through a privileged action and sets compatMode, which makes available()
 * also count bytes still buffered in the record reader.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class AppDataInputStream extends InputStream
{
	private static final byte[] skipBuffer;
	private RecordReader recordReader;
	ReadBuffer plaintext;
	private final byte[] singleByte = new byte[1];
	private static final Debug debug;
	/**
	 * Set once in the static initializer; when true, available() adds recordReader.bufferedCount()
	 * to the plaintext count.
	 */
	private static boolean compatMode;
	private static final String[] labels;
	
	AppDataInputStream(RecordReader recordReader)
	{
		plaintext = new ReadBuffer();
		this.recordReader = recordReader;
	}
	
	@Override
	public int available() throws IOException
	{
		// A closed reader or an invalid plaintext buffer reports 0 before any count is consulted.
		if(recordReader.isClosed())
			return 0;
		if(!plaintext.isValid())
			return 0;
		int count = plaintext.available();
		if(!compatMode)
			return count;
		else
			return count + recordReader.bufferedCount();
	}
	
	@Override
	public synchronized int read() throws IOException
	{
		// Both end of stream and a zero-byte result map to -1; the 0xff mask keeps a data byte of
		// 0xFF as 255 so it is not mistaken for -1.
		if(read(singleByte, 0, 1) <= 0)
			return -1;
		else 
			return singleByte[0] & 0xff;
	}
	
	@Override
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException
    {
        if(buffer == null) 
            throw new NullPointerException();
        // Written as a subtraction so a large offset cannot overflow the bounds check, e.g. offset
        // Integer.MAX_VALUE with length 1.
        if(offset < 0 || length < 0 || length > buffer.length - offset) 
            throw new IndexOutOfBoundsException();
        if(recordReader.isClosed())
            return -1;
        
        // Each pass either loads one record into an empty plaintext buffer and rechecks closure,
        // or copies up to length buffered bytes; a record that yields no data causes another pass.
        for(;;)
        {
            try
            {
                if(plaintext.available() == 0)
                {
                    recordReader.readRecord(plaintext);
                    if(recordReader.isClosed())
                        return -1;
                }
                else
                {
                    int count = Math.min(length, plaintext.available());
                    int bytesRead = plaintext.read(buffer, offset, count);
                    // A zero-length request returns 0 at once instead of looping forever.
                    if(length == 0 && bytesRead == 0)
                        return 0;
                    if(bytesRead == 0 && debug != null && Debug.isOn(labels[0]))
                        System.out.println(labels[1]);
                    if(bytesRead != 0)
                        return bytesRead;
                }
            }
            catch(Exception exception)
            {
                // Any failure while reading or copying goes to the reader's handler, and the
                // caller sees end of stream.
                recordReader.handleException(exception);
                return -1;
            }
        }
    }
	
	@Override
	public synchronized long skip(long n) throws IOException
	{
		long skipped = 0L;
		while(n > 0L)
		{
			// The chunk is capped at the 1024-byte scratch buffer, so the int cast cannot
			// overflow; skipping 3000 bytes takes reads of 1024, 1024 and 952.
			int chunk = (int) Math.min(n, skipBuffer.length);//min of buffer range and no. to be skipped
			int bytesRead = read(skipBuffer, 0, chunk);
			// End of stream stops early, so the result can be less than n; n of zero or less
			// returns 0.
			if(bytesRead <= 0)
				break;
			n -= bytesRead;
			skipped += bytesRead;
		}
		return skipped;
	}

	@Override
	public void close() throws IOException
	{
		recordReader.close();
	}
	
	static
	{
		labels = new String[2];
		labels[0] = decodeChars(prepareChars(""));
		labels[1] = decodeChars(prepareChars(""));
		skipBuffer = new byte[1024];
		debug = Debug.getInstance(decodeChars(prepareChars("")));
		// gets the system property
		String fixCompat = AccessController.doPrivileged(new PrivilegedAction<String>() 
		{
			private final String[] propertyArgs = { decodeName(""), decodeName("") };
			
			// restores a masked string literal
			private String decodeName(String s)
			{
				// Each char is XORed with a key cycling through five values by index; XOR with the
				// same key twice gives back the input.
				char[] chars = s.toCharArray();
				int i = 0;
				while (i < chars.length)
				{
					int key;
					switch (i % 5)
					{
					case 0:
						key = 25;
						break;
					case 1:
						key = 41;
						break;
					case 2:
						key = 67;
						break;
					case 3:
						key = 69;
						break;
					default:
						key = 32;
						break;
					}
					chars[i] ^= key;
					i++;
				}
				return new String(chars).intern();
			}
			
			@Override
			public String run() 
			{
				// The second array entry is the default returned when the property is unset.
				return System.getProperty(propertyArgs[0], propertyArgs[1]);
			}
		});
		// compatMode becomes true only on a case-insensitive match; equalsIgnoreCase returns false
		// for a null argument.
		if(decodeChars(prepareChars("")).equalsIgnoreCase(fixCompat))
		{
			if(debug != null && Debug.isOn(labels[0]))
			System.out.println(decodeChars(prepareChars("")));
			compatMode = true;
		} 
		else
			compatMode = false;
	}
	
	// first step of restoring a masked string literal
	private static char[] prepareChars(String s)
	{
		// Only a one-char string is altered here, by XORing its char with 0x4c; empty and longer
		// strings pass through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length >= 2)
			return chars;
		if (chars.length == 0)
			return chars;
		chars[0] ^= 0x4c;
		return chars;
	}
	
	// second step of restoring a masked string literal
	private static String decodeChars(char[] chars)
	{
		// XORs each char with a key that cycles every five positions, then interns the result.
		int i = 0;
		while (i < chars.length)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 75;
				break;
			case 1:
				key = 97;
				break;
			case 2:
				key = 127;
				break;
			case 3:
				key = 113;
				break;
			default:
				key = 76;
				break;
			}
			chars[i] ^= key;
			i++;
		}
		return new String(chars).intern();
	}
}
