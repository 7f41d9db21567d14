/*
 * One shared generator hands out SSRCs; getNextSSRC is synchronized, so concurrent sessions draw
 * from one random source and one set of used values.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

// random 32 bit RTP synchronization sources, none handed out twice (RFC 3550 8.1)
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while(true)
		{
			long ssrc = random.nextInt() & 0xffffffffL;
			// Zero is never returned, and every returned value stays in the set, which only grows
			// for the life of the process.
			if (ssrc != 0 && used.add(ssrc))
				return ssrc;
		}
	}
}
