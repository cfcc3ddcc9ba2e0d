package com.ibm.jsse2;

/**
 * The security mode and level, read from the system properties
 * tls.security.mode and tls.security.level (default 0 each).
 */
final class SecurityConfig
{
	private SecurityConfig()
	{
	}

	static int getMode()
	{
		return Integer.getInteger("tls.security.mode", 0);
	}

	static int getLevel()
	{
		return Integer.getInteger("tls.security.level", 0);
	}
}
