package com.ibm.jsse2;

/**
 * The 64-bit sequence number of the records sent or received in one
 * direction, starting at 0.
 */
final class SequenceNumber
{
	private long value;

	byte[] toByteArray()
	{
		byte[] bytes = new byte[8];
		for (int i = 7, shift = 0; i >= 0; i--, shift += 8)
			bytes[i] = (byte) (value >>> shift);
		return bytes;
	}

	void increment()
	{
		value++;
	}
}
