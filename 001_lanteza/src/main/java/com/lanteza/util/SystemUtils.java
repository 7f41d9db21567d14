package com.lanteza.util;

import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Operating system, time zone and environment helpers.
 */
public class SystemUtils
{
	public static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
	public static final boolean IS_OS_WINDOWS = OS_NAME.startsWith("windows");
	public static final boolean IS_OS_MAC_OSX = OS_NAME.startsWith("mac");
	public static final boolean IS_OS_LINUX = OS_NAME.startsWith("linux");

	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/** Seconds between 1900-01-01 (NTP epoch) and 1970-01-01. */
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String value)
	{
		return expandEnvironmentVariables(value, null);
	}

	/**
	 * Replaces each ${name} in value by the entry of the given map, else the system property, else
	 * the environment variable of that name; unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String value, Map<String, String> environment)
	{
		if (value == null || value.indexOf("${") < 0)
			return value;
		StringBuffer ret = new StringBuffer();
		Matcher matcher = VARIABLE.matcher(value);
		while (matcher.find())
		{
			String name = matcher.group(1);
			String replacement = environment == null ? null : environment.get(name);
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);
			if (replacement == null)
				replacement = matcher.group(0);
			matcher.appendReplacement(ret, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(ret);
		return ret.toString();
	}

	/**
	 * Adds the BouncyCastle security provider to the JVM's providers once.
	 */
	public static synchronized void addBouncyCastleSecurityProvider() throws Exception
	{
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Converts a time in milliseconds since 1970 to a 64 bit NTP timestamp (seconds since 1900 in
	 * the high 32 bits, the fraction of a second in the low 32 bits).
	 */
	public static long toNTPTime(long time)
	{
		long seconds = time / 1000L + NTP_EPOCH_OFFSET;
		long fraction = ((time % 1000L) << 32) / 1000L;
		return (seconds << 32) | (fraction & 0xffffffffL);
	}
}
