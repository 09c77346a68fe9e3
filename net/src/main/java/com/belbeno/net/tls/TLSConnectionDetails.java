/*
 * Holds the outcome of one accepted probe as immutable fields, which the constructor fills once
 * and the getters read back. The key size is derived from the prime.
 */
package com.belbeno.net.tls;

import java.math.BigInteger;

/**
 * What one accepted handshake showed: the suite that the server chose and, for a Diffie-Hellman
 * suite, the parameters of its key exchange.
 */
public class TLSConnectionDetails
{
	/**
	 * The prime and generator are null where the server sent no Diffie-Hellman parameters.
	 */
	public TLSConnectionDetails(final CipherSuite supportedCipher, final BigInteger diffieHellmanPrime, final BigInteger diffieHellmanGenerator)
	{
		m_supportedCipher = supportedCipher;
		m_diffieHellmanPrime = diffieHellmanPrime;
		m_diffieHellmanGenerator = diffieHellmanGenerator;
	}

	public CipherSuite getSupportedCipher()
	{
		return m_supportedCipher;
	}

	public BigInteger getDiffieHellmanPrime()
	{
		return m_diffieHellmanPrime;
	}

	public BigInteger getDiffieHellmanGenerator()
	{
		return m_diffieHellmanGenerator;
	}

	/**
	 * @return the length of the prime in bits, or 0 where there is none
	 */
	public int getDiffieHellmanKeySize()
	{
		// bitLength gives the prime's length without a sign bit, so a 2048-bit prime yields 2048.
		// A null prime yields 0 for suites without Diffie-Hellman.
		return (m_diffieHellmanPrime == null) ? 0 : m_diffieHellmanPrime.bitLength();
	}

	private final CipherSuite m_supportedCipher;

	private final BigInteger m_diffieHellmanPrime;

	private final BigInteger m_diffieHellmanGenerator;
}
