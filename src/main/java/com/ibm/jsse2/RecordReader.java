package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * The source of records on a stream connection: reads records, decrypts
 * them with the read side's MAC and CipherBox, and hands on application data.
 */
final class RecordReader
{
	private final InputStream input;
	private final OutputStream output;
	private final MAC mac;
	private final CipherBox cipherBox;
	private boolean closed;

	RecordReader(InputStream input, OutputStream output, MAC mac, CipherBox cipherBox)
	{
		this.input = input;
		this.output = output;
		this.mac = mac;
		this.cipherBox = cipherBox;
	}

	boolean isClosed()
	{
		return closed;
	}

	/** Bytes received but not yet read as records. */
	int bufferedCount() throws IOException
	{
		return closed ? 0 : input.available();
	}

	/**
	 * Reads records until the buffer holds application data, marked valid,
	 * or the peer has closed the connection.
	 */
	void readRecord(ReadBuffer buffer) throws IOException, BadPaddingException
	{
		while (!closed)
		{
			if (!buffer.readFrom(input, output))
			{
				closed = true;
				return;
			}
			buffer.decryptBuffered(mac, cipherBox);
			byte type = buffer.getContentType();
			if (type == 23)
			{
				buffer.setValid(true);
				return;
			}
			if (type == 21 && buffer.available() >= 2)
			{
				int level = buffer.read();
				int description = buffer.read();
				if (level == 2)
				{
					closed = true;
					throw new SSLException("Received fatal alert: " + description);
				}
				if (description == 0) // close_notify
					closed = true;
			}
			buffer.skip(buffer.available());
		}
	}

	/** Closes the reader and rethrows, as an SSLException if it is not an IOException. */
	void handleException(Exception e) throws IOException
	{
		close();
		if (e instanceof IOException)
			throw (IOException) e;
		throw new SSLException(e);
	}

	void close() throws IOException
	{
		closed = true;
		input.close();
	}
}
