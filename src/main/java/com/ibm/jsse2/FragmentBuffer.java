package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * One wrap's application data, taken from the application's source
 * buffers, and the network buffer the records are written into.
 */
final class FragmentBuffer
{
	final ByteBuffer buffer;
	private final ByteBuffer[] sources;
	private int current;

	FragmentBuffer(ByteBuffer[] sources, ByteBuffer buffer)
	{
		this.sources = sources;
		this.buffer = buffer;
	}

	/** Application bytes left in the sources. */
	int remaining()
	{
		int remaining = 0;
		for (int i = current; i < sources.length; i++)
			remaining += sources[i].remaining();
		return remaining;
	}

	/** Copies the next n application bytes into buffer at its position. */
	void transfer(int n)
	{
		for (int i = current; n > 0 && i < sources.length; i++)
		{
			ByteBuffer source = sources[i];
			int length = Math.min(n, source.remaining());
			ByteBuffer part = source.duplicate();
			part.limit(part.position() + length);
			buffer.put(part);
			source.position(source.position() + length);
			n -= length;
		}
	}

	/** Moves past the sources that are used up. */
	void advance()
	{
		while (current < sources.length && !sources[current].hasRemaining())
			current++;
	}
}
