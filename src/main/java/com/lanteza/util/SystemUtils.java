/*
 * Keeps public static defaults for locale and time zones, taken from the JVM when the class loads
 * and open to reassignment. expandEnvironmentVariables resolves ${name} from a map, then system
 * properties, then the environment; toNTPTime converts wall-clock milliseconds;
 * addBouncyCastleSecurityProvider registers the provider once per JVM through reflection.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Server-wide locale and time zones, ${name} variable expansion in paths and names, NTP time.
 */
public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds from 1900-01-01 (NTP epoch) to 1970-01-01 (Java epoch)
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	/**
	 * Set only after a successful registration, so a failed call can be retried.
	 */
	private static boolean bouncyCastleAdded = false;

	public static String expandEnvironmentVariables(String value)
	{
		return expandEnvironmentVariables(value, null);
	}

	/**
	 * Replaces each ${name} in value by the map's entry for name, else the system property, else the
	 * environment variable of that name; names that none of them holds stay as they are.
	 */
	public static String expandEnvironmentVariables(String value, Map variables)
	{
		// Null, or text without "${", comes back as the same object with no copying.
		if (value == null || value.indexOf("${") < 0)
			return value;

		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = value.indexOf("${", pos);
			int end = start < 0 ? -1 : value.indexOf('}', start + 2);
			// An opening "${" without a closing brace is copied unchanged along with the rest of
			// the text, so "a${b" stays "a${b".
			if (start < 0 || end < 0)
			{
				ret.append(value.substring(pos));
				break;
			}
			ret.append(value, pos, start);
			String name = value.substring(start + 2, end);
			String replace = null;
			// Checking containsKey lets a map entry whose value is null win as the empty string,
			// instead of falling through to the system properties.
			if (variables != null && variables.containsKey(name))
			{
				Object obj = variables.get(name);
				replace = obj == null ? "" : obj.toString();
			}
			if (replace == null)
				replace = System.getProperty(name);
			if (replace == null)
				replace = System.getenv(name);
			// The whole ${name} is kept when nothing resolves it, so "${nope}/x" stays
			// "${nope}/x".
			if (replace == null)
				ret.append(value, start, end + 1);
			else
				ret.append(replace);
			pos = end + 1;
		}
		return ret.toString();
	}

	/**
	 * Milliseconds since 1970 to a 64-bit NTP timestamp: seconds since 1900 in the upper 32 bits,
	 * the fraction of a second in the lower 32 bits.
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = (millis / 1000L) + NTP_EPOCH_OFFSET;
		// For millis 1500 the seconds are 1 + 2208988800 and the fraction is (500 << 32) / 1000 =
		// 0x80000000, half a second.
		long fraction = ((millis % 1000L) << 32) / 1000L;
		return (seconds << 32) | (fraction & 0xFFFFFFFFL);
	}

	/**
	 * Adds the BouncyCastle security provider where its jar is on the class path.
	 */
	public static synchronized void addBouncyCastleSecurityProvider() throws Exception
	{
		if (bouncyCastleAdded)
			return;
		// Reflection keeps BouncyCastle out of the compile dependencies; Class.forName throws when
		// the class is absent, and that exception reaches the caller.
		Class providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
		Provider provider = (Provider)providerClass.getDeclaredConstructor().newInstance();
		// A provider of the same name that is already registered is left in place rather than
		// added twice.
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
		bouncyCastleAdded = true;
	}
}
