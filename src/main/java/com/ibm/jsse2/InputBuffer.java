package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over a ByteBuffer, reading from its position, so that the
 * buffer moves past what is read.
 */
final class InputBuffer extends InputStream
{
	private final ByteBuffer buffer;

	InputBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	@Override
	public int read()
	{
		return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int offset, int length)
	{
		if (length == 0)
			return 0;
		if (!buffer.hasRemaining())
			return -1;
		int n = Math.min(length, buffer.remaining());
		buffer.get(b, offset, n);
		return n;
	}

	@Override
	public int available()
	{
		return buffer.remaining();
	}
}
