package com.belbeno.net.tls;

import com.belbeno.net.starttls.ISTARTTLSHelper;
import com.belbeno.net.starttls.STARTTLSHelperFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.SocketFactory;

/**
 * Probes one protocol version at a time through SupportedCipherChecker. The STARTTLS helper is
 * applied by the checker for each connection.
 */
public class CipherSuiteEnumerator
{
	/**
	 * The endpoint and socket factory must be non-null. A null helper becomes the no-op helper, so
	 * plain TLS is assumed.
	 */
	public CipherSuiteEnumerator(final InetSocketAddress endpoint, final SocketFactory socketFactory, final ISTARTTLSHelper starttlsHelper, final int connectionTimeoutMillis)
	{
		Objects.requireNonNull(endpoint);
		Objects.requireNonNull(socketFactory);

		m_endpoint = endpoint;
		m_socketFactory = socketFactory;
		m_starttlsHelper = (starttlsHelper == null) ? STARTTLSHelperFactory.INSTANCE.noOpHelper() : starttlsHelper;
		m_connectionTimeoutMillis = connectionTimeoutMillis;
	}

	/**
	 * Iterate over all TLS protocols, attempting ciphers supported by each protocol. The resulting
	 * map contains all supported protocols (protocols with map keys). Each entry with a protocol key
	 * will have a non-null list (the list can be empty). The list contains the cipher suites that
	 * were accepted for the corresponding TLS protocol version.
	 *
	 * @return A list of all supported TLS protocols mapped to the list of their accepted cipher suites
	 * @throws IOException
	 */
	public Map<TLSProtocolVersion, Collection<TLSConnectionDetails>> enumerateCipherSuites()
			throws IOException
	{
		// EnumMap keeps keys in TLSProtocolVersion declaration order, which is also the order main
		// prints them.
		final Map<TLSProtocolVersion, Collection<TLSConnectionDetails>> protocolsToSupportedCipherSuites = new EnumMap<>(TLSProtocolVersion.class);

		final SupportedCipherChecker checker = initChecker();
		// Check each protocol in turn, adding cipher suites supported by that protocol to the list for
		// the protocol. Do not include protocols that are not supported. This map will ultimately
		// contain all supported protocols mapped to all supported cipher suites.
		for (final TLSProtocolVersion protocol : TLSProtocolVersion.values())
		{
			// Find all suites associated with the current protocol
			final Collection<CipherSuite> ciphers = CipherSuite.forProtocol(protocol);
			// A null result means the protocol is not supported and gets no key. A non-null
			// result, even an empty one, means it is supported.
			try {
				// Check all cipher suites of the protocol at once. This call determines if the
				// protocol is supported.
				final Collection<TLSConnectionDetails> connectionDetails = checker.checkSupportedCiphers(protocol, ciphers);
				// Filter the list of ciphers we've tried to just the ones that were actually supported (if
				// any). This collection will have no elements if all suites were rejected by the remote
				// server. We map this to an empty list (this list is then added to the map, along with the
				// protocol, indicating that the protocol is supported). If the collection is null, the
				// protocol isn't supported so we don't add anything to the map. This results in a key in the
				// map whose result corresponds to all supported cipher suites for a given protocol.
				if (connectionDetails != null)
				{
					// The list is put into the map before it is filled, so a protocol whose
					// details all lack a cipher still maps to an empty list.
					final List<TLSConnectionDetails> supportedSuiteDetails = new ArrayList<>(connectionDetails.size());
					// Add the protocol to the map because we know it's supported. The value for the protocol
					// may be an empty list if no cipher suites were supported.
					protocolsToSupportedCipherSuites.put(protocol, supportedSuiteDetails);

					for (final TLSConnectionDetails details : connectionDetails)
					{
						// Details with a null cipher are dropped, so every listed entry names a
						// cipher suite.
						final CipherSuite cipher = details.getSupportedCipher();

						// Skip entries without a supported cipher
						if (cipher == null)
							continue;
						supportedSuiteDetails.add(details);
					}
				}
			} catch (TLSNotSupportedException ex) {
				// Stops at the first protocol that throws. The map holds only the protocols
				// checked before it, and later versions are never tried.
				return protocolsToSupportedCipherSuites;
			}
		}

		return protocolsToSupportedCipherSuites;
	}

	/**
	 * Protected so a subclass can supply its own checker.
	 */
	protected SupportedCipherChecker initChecker()
	{
		return new SupportedCipherChecker(m_endpoint, m_connectionTimeoutMillis, m_starttlsHelper);
	}

	public static void main(final String[] args)
		throws IOException
	{
		// The first argument must contain ":". It is split into host and port below, and a
		// non-numeric port throws NumberFormatException.
		if (args.length < 1 || args.length > 2 || args[0].contains(":") == false)
		{
			System.out.println("Usage: java CipherSuiteEnumerator hostname:port [STARTTLS_PROTOCOL]");
			System.exit(1);
		}

		final String[] splitArg = args[0].split(":");
		final InetSocketAddress ep = new InetSocketAddress(splitArg[0], Integer.parseInt(splitArg[1]));
		final String starttls = (args.length == 2) ? args[1] : null;
		// With no protocol argument this is the no-op helper; an unrecognized name gives null.
		final ISTARTTLSHelper helper = STARTTLSHelperFactory.INSTANCE.helperForProtocol(starttls);

		if (helper == null)
		{
			System.out.println("No STARTTLS support found for the '" + starttls + "' protocol");
			System.exit(1);
		}

		System.out.println("Checking supported ciphers on " + ep + ((starttls == null) ? "" : " (STARTTLS: " + starttls + ")"));

		final long start = System.currentTimeMillis();
		// Fixed 10000 ms connection timeout.
		final CipherSuiteEnumerator enumerator = new CipherSuiteEnumerator(ep, SocketFactory.getDefault(), helper, 10000);
		final Map<TLSProtocolVersion, Collection<TLSConnectionDetails>> protocolToCiphers = enumerator.enumerateCipherSuites();
		final long duration = System.currentTimeMillis() - start;
		int cipherCount = 0;

		for (TLSProtocolVersion protocol : protocolToCiphers.keySet())
		{
			final Collection<TLSConnectionDetails> ciphers = protocolToCiphers.get(protocol);

			System.out.println(protocol + ": " + ciphers.size() + " cipher suite" + ((ciphers.size() != 1) ? "s" : "") + " found");
			// A supported protocol with no accepted suites prints a count of 0 and adds nothing to
			// the total.
			if (ciphers.isEmpty())
				continue;

			cipherCount += ciphers.size();

			for (TLSConnectionDetails details : ciphers)
			{
				// A positive size means DH parameters were captured. The prime is then printed in
				// hex and the generator in decimal.
				final int dhBits = details.getDiffieHellmanKeySize();

				System.out.println("\t" + details.getSupportedCipher() + ((dhBits > 0) ? (" (DH key size: " + dhBits + " bits)") +
						"\n DH prime: " + details.getDiffieHellmanPrime().toString(16) +
						"\n DH generator: " + details.getDiffieHellmanGenerator().toString() : ""));
			}
		}

		System.out.println("Found " + cipherCount + " cipher suites in " + duration + " ms");
	}

	protected final int m_connectionTimeoutMillis;

	protected final InetSocketAddress m_endpoint;

	protected final SocketFactory m_socketFactory;

	protected final ISTARTTLSHelper m_starttlsHelper;
}
