package com.ibm.jsse2;

/**
 * A record-layer protocol version: the two version bytes of a record
 * header and the number they make (major << 8 | minor).
 */
final class ProtocolVersion
{
	// the version field of an SSLv2-format ClientHello
	static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
	static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
	static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
	static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
	static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

	static final ProtocolVersion MIN = SSL30;
	static final ProtocolVersion MAX = TLS12;
	static final ProtocolVersion DEFAULT = TLS12;
	// the version a ClientHello record goes out with
	static final ProtocolVersion DEFAULT_HELLO = TLS10;

	private static final ProtocolVersion[] KNOWN = { SSL20_HELLO, SSL30, TLS10, TLS11, TLS12 };

	final int version;
	final byte major;
	final byte minor;
	private final String name;

	private ProtocolVersion(int version, String name)
	{
		this.version = version;
		this.major = (byte) (version >>> 8);
		this.minor = (byte) version;
		this.name = name;
	}

	static ProtocolVersion valueOf(byte major, byte minor)
	{
		int version = ((major & 0xff) << 8) | (minor & 0xff);
		for (ProtocolVersion known : KNOWN)
		{
			if (known.version == version)
				return known;
		}
		return new ProtocolVersion(version, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
	}

	@Override
	public String toString()
	{
		return name;
	}
}
