/*
 * Finds the suites a server takes for one version by probing over fresh connections.
 * checkSupportedCiphers opens a socket for each try, runs the STARTTLS helper over a
 * SocketIOStream, and then hands the same socket's streams to the Bouncy Castle client protocol,
 * driven by a new Probe. The Probe offers the remaining suites and records the suite the server
 * chose, any alert the server sent and, for Diffie-Hellman suites, the prime and generator. It
 * then aborts the handshake with a fatal alert of its own. After each socket closes, the loop uses
 * those fields and the protocol's failure alert to take the chosen suite out and try again, to
 * stop, or to decide that the version or the endpoint is unsupported.
 */
package com.belbeno.net.tls;

import com.belbeno.net.starttls.ISTARTTLSHelper;
import com.belbeno.remote.lang.sync.io.SocketIOStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.bouncycastle.crypto.tls.AbstractTlsKeyExchange;
import org.bouncycastle.crypto.tls.AlertDescription;
import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.DefaultTlsClient;
import org.bouncycastle.crypto.tls.KeyExchangeAlgorithm;
import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.ServerOnlyTlsAuthentication;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsContext;
import org.bouncycastle.crypto.tls.TlsCredentials;
import org.bouncycastle.crypto.tls.TlsDHUtils;
import org.bouncycastle.crypto.tls.TlsFatalAlert;
import org.bouncycastle.crypto.tls.TlsKeyExchange;
import org.bouncycastle.crypto.tls.TlsUtils;

/**
 * Finds the cipher suites that an endpoint accepts for one protocol version. Each try connects
 * afresh, upgrades the connection with the STARTTLS helper, offers the suites not yet accepted and
 * ends the handshake as soon as the server has chosen one (or, for a Diffie-Hellman suite, once
 * its key exchange parameters have arrived).
 */
public class SupportedCipherChecker
{
	public SupportedCipherChecker(final InetSocketAddress endpoint, final int connectionTimeoutMillis, final ISTARTTLSHelper starttlsHelper)
	{
		m_endpoint = endpoint;
		m_connectionTimeoutMillis = connectionTimeoutMillis;
		m_starttlsHelper = starttlsHelper;
	}

	/**
	 * Offer the cipher suites with the protocol version until the server refuses or none is left.
	 *
	 * @param protocol The only protocol version offered and accepted
	 * @param ciphers The cipher suites to offer
	 * @return the details of each accepted suite, possibly none, or null if the server refuses the
	 * protocol version itself
	 * @throws TLSNotSupportedException if the endpoint can't be brought to a TLS handshake at all
	 * @throws IOException if the endpoint can't be reached
	 */
	public Collection<TLSConnectionDetails> checkSupportedCiphers(final TLSProtocolVersion protocol, final Collection<CipherSuite> ciphers)
		throws IOException
	{
		// This is a working copy: each accepted suite is removed from it so the next try offers
		// only the rest, and the caller's collection stays as given.
		final List<CipherSuite> offered = new ArrayList<>(ciphers);
		final List<TLSConnectionDetails> accepted = new ArrayList<>();

		// Each accepted suite shrinks the list by one, so n accepted suites cost at most n + 1
		// connections. For example, a server taking three of five offered suites is probed four
		// times, and the last try ends with its refusal.
		while (!offered.isEmpty())
		{
			// A new Probe is made for every try because its fields hold the outcome of this one
			// connection only.
			final Probe probe = new Probe(protocol.getProtocolVersion(), offered);
			final short failure;

			try (final Socket socket = new Socket())
			{
				socket.connect(m_endpoint, m_connectionTimeoutMillis);
				socket.setSoTimeout(m_connectionTimeoutMillis);
				// If the helper returns false, the whole check ends with TLSNotSupportedException,
				// not just this try.
				if (!m_starttlsHelper.startTLS(new SocketIOStream(socket)))
					throw new TLSNotSupportedException("The STARTTLS upgrade failed on " + m_endpoint);
				// The upgrade's match steps leave what was left of their own timeout on the socket
				socket.setSoTimeout(m_connectionTimeoutMillis);

				// The handshake goes over the same socket streams that the upgrade used, so TLS
				// continues the upgraded connection.
				final AlertCapturingTLSClientProtocol tls = new AlertCapturingTLSClientProtocol(socket.getInputStream(), socket.getOutputStream(), m_random);
				try
				{
					tls.connect(probe);
				}
				catch (IOException ex)
				{
					// Expected: every try ends in an alert, raised by the probe or by the server
				}
				// This value is combined below with the Probe's m_selected and m_alertReceived,
				// which stay set after the socket is closed.
				failure = tls.getFailureAlertDescription();
			}

			// A chosen suite counts as accepted whatever alert ended the handshake after it.
			if (probe.m_selected != null)
			{
				accepted.add(new TLSConnectionDetails(probe.m_selected, probe.m_diffieHellmanPrime, probe.m_diffieHellmanGenerator));
				// The next try offers only the suites still left; the loop also ends once the list
				// is empty.
				offered.remove(probe.m_selected);
				continue;
			}
			// Either side may refuse the version: the server with its alert (handshake_failure in
			// SSL 3.0, which has no protocol_version alert), or the probe when the server answers
			// with another version
			if ((failure == AlertDescription.protocol_version) || (probe.m_alertReceived == AlertDescription.protocol_version)
					|| ((protocol == TLSProtocolVersion.SSLv3) && (probe.m_alertReceived == AlertDescription.handshake_failure) && accepted.isEmpty()))
				return null;
			// The server refuses the suites that are left
			if ((probe.m_alertReceived >= 0) || !accepted.isEmpty())
				break;
			// The connection ended or timed out with no reply, as some servers answer a version
			// they don't speak
			if (failure == AlertDescription.internal_error)
				return null;
			// This is reached only when no suite was chosen, the server sent no alert, nothing was
			// accepted before, and the failure was not internal_error.
			throw new TLSNotSupportedException("What " + m_endpoint + " sent is not TLS");
		}
		return accepted;
	}

	/**
	 * A client that offers exactly one version and the given suites, records what the server
	 * chooses, and ends the handshake there.
	 */
	private static class Probe
		extends DefaultTlsClient
	{
		Probe(final ProtocolVersion version, final Collection<CipherSuite> offered)
		{
			m_version = version;
			// The identifiers are fixed here in list order, so later removals from the checker's
			// list leave this probe's offer unchanged.
			m_offered = offered.stream().mapToInt(CipherSuite::getIdentifier).toArray();
		}

		@Override
		public ProtocolVersion getClientVersion()
		{
			return m_version;
		}

		@Override
		public int[] getCipherSuites()
		{
			return m_offered;
		}

		@Override
		public void notifyServerVersion(final ProtocolVersion serverVersion)
			throws IOException
		{
			// If the server answers with any other version, the handshake aborts with
			// protocol_version, which checkSupportedCiphers reads as a refused version.
			if (!m_version.equals(serverVersion))
				throw new TlsFatalAlert(AlertDescription.protocol_version);
		}

		@Override
		public void notifySelectedCipherSuite(final int selectedCipherSuite)
		{
			// Calling the superclass first keeps DefaultTlsClient's own record of the selection.
			super.notifySelectedCipherSuite(selectedCipherSuite);
			m_selected = CipherSuite.forIdentifier(selectedCipherSuite);
		}

		@Override
		public void notifyAlertReceived(final short alertLevel, final short alertDescription)
		{
			// Only the description of the latest alert is kept and the level is ignored, so a
			// warning alert also makes this value non-negative.
			m_alertReceived = alertDescription;
		}

		@Override
		public TlsAuthentication getAuthentication()
		{
			return new ServerOnlyTlsAuthentication()
			{
				@Override
				public void notifyServerCertificate(final Certificate serverCertificate)
				{
					// The server's certificate is neither checked nor trusted: no data is sent
				}
			};
		}

		/**
		 * Called with the server's first message after its hello.
		 */
		@Override
		public TlsKeyExchange getKeyExchange()
			throws IOException
		{
			// m_selected was set from the server hello. A suite such as
			// TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 does not start with either prefix, so the
			// handshake is cut off here with user_canceled because its suite is all that is
			// needed. TLS_DHE_PSK_ suites pass, since they start with TLS_DHE_.
			final String name = m_selected.name();
			if (!name.startsWith("TLS_DHE_") && !name.startsWith("TLS_DH_anon_"))
				throw new TlsFatalAlert(AlertDescription.user_canceled);

			// This one exchange serves every Diffie-Hellman suite that passed the check above: it
			// only reads the server's parameters and then aborts.
			return new AbstractTlsKeyExchange(KeyExchangeAlgorithm.DHE_RSA, null)
			{
				@Override
				public void init(final TlsContext context)
				{
					// Signature algorithms matter only to a handshake that goes on
					this.context = context;
				}

				@Override
				public boolean requiresServerKeyExchange()
				{
					// The parameters arrive only in the server's key exchange message, so that
					// message is required.
					return true;
				}

				@Override
				public void processServerKeyExchange(final InputStream input)
					throws IOException
				{
					// A DHE_PSK key exchange starts with the server's PSK identity hint
					if (name.contains("_PSK_"))
						TlsUtils.readOpaque16(input);
					// The prime comes first and the generator second, as the server's DH
					// parameters list them. The public value and any signature after them are
					// never read.
					m_diffieHellmanPrime = TlsDHUtils.readDHParameter(input);
					m_diffieHellmanGenerator = TlsDHUtils.readDHParameter(input);
					// Aborting once both values are held ends the try. The fields stay set for
					// checkSupportedCiphers.
					throw new TlsFatalAlert(AlertDescription.user_canceled);
				}

				@Override
				public void skipServerCredentials()
				{
				}

				@Override
				public void validateCertificateRequest(final CertificateRequest certificateRequest)
				{
				}

				@Override
				public void processClientCredentials(final TlsCredentials clientCredentials)
				{
				}

				@Override
				public void generateClientKeyExchange(final OutputStream output)
					throws IOException
				{
					throw new TlsFatalAlert(AlertDescription.internal_error);
				}

				@Override
				public byte[] generatePremasterSecret()
					throws IOException
				{
					throw new TlsFatalAlert(AlertDescription.internal_error);
				}
			};
		}

		private final ProtocolVersion m_version;

		private final int[] m_offered;

		/**
		 * A non-null value after a try means the server accepted this suite.
		 */
		private CipherSuite m_selected = null;

		/**
		 * This stays null unless a Diffie-Hellman suite's parameters were read.
		 */
		private BigInteger m_diffieHellmanPrime = null;

		private BigInteger m_diffieHellmanGenerator = null;

		/**
		 * -1 until the server sends an alert.
		 */
		private short m_alertReceived = -1;
	}

	private final InetSocketAddress m_endpoint;

	private final int m_connectionTimeoutMillis;

	private final ISTARTTLSHelper m_starttlsHelper;

	/**
	 * Handshake randoms need no strength here: no probe ever carries data.
	 */
	private final SecureRandom m_random = new InsecureRandom(new Random());
}
