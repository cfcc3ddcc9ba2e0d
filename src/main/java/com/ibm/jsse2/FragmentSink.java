package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the handshake bytes that go out, for the handshake hash.
 */
class FragmentSink extends ByteArrayOutputStream
{
	void update(byte[] data, int offset, int length)
	{
		write(data, offset, length);
	}
}
