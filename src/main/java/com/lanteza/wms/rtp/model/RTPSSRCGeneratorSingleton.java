/*
 * One shared generator whose synchronized getNextSSRC keeps drawing until a value is both nonzero
 * and not already in the used set.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

// random 32-bit synchronization source identifiers (RFC 3550, 8.1), none handed out twice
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
		long ssrc;
		do
		{
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || used.contains(ssrc));
		// Past 100000 entries the set is emptied before the new value goes in, so values are kept
		// distinct only from those drawn since the last clearing.
		if (used.size() > 100000)
			used.clear();
		used.add(ssrc);
		return ssrc;
	}
}
