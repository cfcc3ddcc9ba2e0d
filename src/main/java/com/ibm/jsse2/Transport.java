package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The connection's outbound bytes; the engine drains them with
 * toByteArray() and reset().
 */
class Transport extends ByteArrayOutputStream
{
	/** Appends the buffer's remaining bytes, in order. */
	synchronized void send(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		write(bytes, 0, bytes.length);
	}
}
