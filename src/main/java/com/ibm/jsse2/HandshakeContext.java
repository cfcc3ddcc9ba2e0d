package com.ibm.jsse2;

/**
 * The engine-side state that the engine's input and output records share.
 */
class HandshakeContext
{
	final Transport transport;

	HandshakeContext(Transport transport)
	{
		this.transport = transport;
	}

	/**
	 * Under TLS 1.0 and older a CBC record's IV is the previous record's last
	 * block, so application data is split: one byte in a record of its own
	 * first (the 1/n-1 split).
	 */
	boolean needsRecordSplit(CipherBox cipherBox, ProtocolVersion protocolVersion)
	{
		return protocolVersion.version <= ProtocolVersion.TLS10.version && cipherBox.isExplicitIv();
	}
}
