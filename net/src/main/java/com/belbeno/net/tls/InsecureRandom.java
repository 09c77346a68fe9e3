package com.belbeno.net.tls;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The simplest most insecure random class (therefore really really fast) and
 * "DON'T USE THIS".
 */
public class InsecureRandom
	extends SecureRandom
{
	/**
	 * Every nextBytes and generateSeed call draws from this Random, so its seed fully determines
	 * the output.
	 */
	public InsecureRandom(final Random random)
	{
		m_random = random;
	}

	@Override
	public void nextBytes(final byte[] bytes)
	{
		m_random.nextBytes(bytes);
	}

	@Override
	public byte[] generateSeed(final int numBytes)
	{
		// Seeds come from the same Random, not from a separate entropy source. A negative numBytes
		// throws NegativeArraySizeException.
		byte[] seed = new byte[numBytes];

		m_random.nextBytes(seed);
		return seed;
	}

	@Override
	public String getAlgorithm()
	{
		return "INSECURERANDOM";
	}

	private final Random m_random;
}
