package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;

/**
 * Debug output switches, read from the javax.net.debug system property:
 * a list of options separated by commas, colons, semicolons or spaces,
 * where "all" turns every option on.
 */
final class Debug
{
	private Debug()
	{
	}

	/** Returns an instance if the option is turned on, else null. */
	static Debug getInstance(String option)
	{
		return isOn(option) ? new Debug() : null;
	}

	static boolean isOn(String option)
	{
		String property = System.getProperty("javax.net.debug");
		if (property == null || property.isEmpty())
			return false;
		List<String> options = Arrays.asList(property.toLowerCase().split("[,:; ]+"));
		return options.contains("all") || options.contains(option.toLowerCase());
	}
}
