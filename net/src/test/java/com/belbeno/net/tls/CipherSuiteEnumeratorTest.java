/*
 * Starts loopback servers with serve, each with one daemon thread running a handler per
 * connection, and points SupportedCipherChecker or CipherSuiteEnumerator at them.
 * makeSelfSignedKey builds the JSSE server context once, and the TLS handlers share it. check and
 * enumerate build the object under test with a 3000 ms timeout. runMain starts a separate JVM so
 * the process's own output and exit code can be checked.
 */
package com.belbeno.net.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belbeno.net.starttls.STARTTLSHelperFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.crypto.tls.AlertDescription;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The enumerator end to end against loopback servers: a JSSE server with a self-signed key and a
 * few suites, the same behind an SMTP STARTTLS exchange, and a peer that is not TLS.
 */
public class CipherSuiteEnumeratorTest
{
	/**
	 * Each suite takes a different path through the probe: plain RSA is cut off at its key
	 * exchange, DHE has its parameters read, and ECDHE is cut off like RSA.
	 */
	private static final String[] ENABLED_SUITES = {"TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};

	/**
	 * This is set once before any test and shared by every TLS handler.
	 */
	private static SSLContext ms_serverContext;

	@BeforeClass
	public static void makeSelfSignedKey()
		throws Exception
	{
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		final X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
		certificate.setSerialNumber(BigInteger.ONE);
		certificate.setIssuerDN(new X500Principal("CN=localhost"));
		certificate.setSubjectDN(new X500Principal("CN=localhost"));
		// The validity runs from an hour before to a day after the start, which covers the whole
		// run.
		certificate.setNotBefore(new Date(System.currentTimeMillis() - 3600000));
		certificate.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
		certificate.setPublicKey(keyPair.getPublic());
		certificate.setSignatureAlgorithm("SHA256WithRSA");

		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		// Read back through the JDK, which can take the public key out of it without the BC provider
		final Certificate selfSigned = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate.generate(keyPair.getPrivate()).getEncoded()));
		// The password given for the key entry must match the one given to the key manager factory
		// below.
		keyStore.setKeyEntry("server", keyPair.getPrivate(), new char[0], new Certificate[]{selfSigned});
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, new char[0]);
		ms_serverContext = SSLContext.getInstance("TLS");
		// Null trust managers and a null random take the platform defaults.
		ms_serverContext.init(keyManagers.getKeyManagers(), null, null);
	}

	@Test
	public void findsTheVersionsAndSuitesOfATLSServer()
		throws Exception
	{
		// A null protocol name selects the factory's no-op helper, so TLS starts at once.
		assertFindsEnabledSuites(null);
	}

	@Test
	public void findsThemThroughSTARTTLS()
		throws Exception
	{
		assertFindsEnabledSuites("SMTP");
	}

	@Test
	public void stopsAtAPeerThatIsNotTLS()
		throws Exception
	{
		final AtomicInteger connections = new AtomicInteger();
		final InetSocketAddress endpoint = serve(socket -> {
			connections.incrementAndGet();
			// The peer sends a banner that is not TLS, then its one-byte read holds the connection
			// open until the client closes it.
			socket.getOutputStream().write("SSH-2.0-OpenSSH_9.2p1 Debian-2\r\n".getBytes(StandardCharsets.US_ASCII));
			socket.getInputStream().read();
		});

		// Neither a TLS handshake nor an SMTP STARTTLS exchange can be had of it
		for (final String starttlsProtocol : new String[]{null, "SMTP"})
			assertThrows(TLSNotSupportedException.class, () -> new SupportedCipherChecker(endpoint, 3000,
					STARTTLSHelperFactory.INSTANCE.helperForProtocol(starttlsProtocol)).checkSupportedCiphers(TLSProtocolVersion.TLSv12, CipherSuite.forProtocol(TLSProtocolVersion.TLSv12)));
		// The count is reset so that only the enumerator's connections are counted below.
		connections.set(0);
		// The enumerator reports nothing and, as asserted next, gives up after its first
		// connection.
		assertTrue(enumerate(endpoint, null).isEmpty());
		assertEquals(1, connections.get());
	}

	@Test
	public void tellsARefusedVersionFromRefusedSuites()
		throws Exception
	{
		// SSL 3.0 has no protocol_version alert: a server that refuses it sends handshake_failure
		assertNull(check(answerWithAlert(0, AlertDescription.handshake_failure), TLSProtocolVersion.SSLv3));
		// protocol_version in a TLS 1.2 record makes the checker return null, meaning the version
		// is refused.
		assertNull(check(answerWithAlert(3, AlertDescription.protocol_version), TLSProtocolVersion.TLSv12));
		// handshake_failure under TLS 1.2 means the version is spoken but no offered suite is
		// taken. The m_alertReceived check breaks out of the loop and returns an empty list, not
		// null.
		assertEquals(List.of(), check(answerWithAlert(3, AlertDescription.handshake_failure), TLSProtocolVersion.TLSv12));
		// Some servers close the connection on a version that they don't speak
		assertNull(check(serve(socket -> socket.close()), TLSProtocolVersion.TLSv12));
	}

	@Test
	public void mainReportsItsErrorsAndWhatItFound()
		throws Exception
	{
		// An IMAP-style greeting that is not TLS. With no STARTTLS protocol, main still exits 0
		// and reports zero suites.
		final InetSocketAddress endpoint = serve(socket -> socket.getOutputStream().write("* OK IMAP4rev1\r\n".getBytes(StandardCharsets.US_ASCII)));

		// With no arguments, main prints the usage line and exits with code 1.
		assertEquals("Usage: java CipherSuiteEnumerator hostname:port [STARTTLS_PROTOCOL]\n", runMain(1));
		assertEquals("No STARTTLS support found for the 'gopher' protocol\n", runMain(1, "127.0.0.1:" + endpoint.getPort(), "gopher"));
		final String output = runMain(0, "127.0.0.1:" + endpoint.getPort());
		// The elapsed time varies, hence the \d+, and the endpoint text is matched loosely.
		assertTrue(output, output.matches("Checking supported ciphers on .*\nFound 0 cipher suites in \\d+ ms\n"));
	}

	private void assertFindsEnabledSuites(final String starttlsProtocol)
		throws Exception
	{
		final InetSocketAddress endpoint = serve(socket -> {
			if (starttlsProtocol != null)
				speakSMTP(socket);
			// This form of createSocket is for the server side, and null means no already-read
			// bytes are replayed into the handshake.
			final SSLSocket tls = (SSLSocket)ms_serverContext.getSocketFactory().createSocket(socket, null, true);
			tls.setUseClientMode(false);
			tls.setEnabledCipherSuites(ENABLED_SUITES);
			// Most handshakes fail because the client aborts them, and serve swallows that
			// exception.
			tls.startHandshake();
		});

		final Map<TLSProtocolVersion, Collection<TLSConnectionDetails>> found = enumerate(endpoint, starttlsProtocol);

		// JSSE has SSLv3, TLS 1.0 and TLS 1.1 turned off
		assertEquals(EnumSet.of(TLSProtocolVersion.TLSv12), found.keySet());
		final Set<String> suites = found.get(TLSProtocolVersion.TLSv12).stream()
				.map(details -> details.getSupportedCipher().name()).collect(Collectors.toSet());
		assertEquals(Set.of(ENABLED_SUITES), suites);
		for (final TLSConnectionDetails details : found.get(TLSProtocolVersion.TLSv12))
		{
			final boolean dhe = details.getSupportedCipher() == CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA;
			// Only the DHE suite carries a prime. The test expects this JSSE server to send a
			// 2048-bit group with generator 2.
			assertEquals(dhe ? 2048 : 0, details.getDiffieHellmanKeySize());
			if (dhe)
				assertEquals(BigInteger.TWO, details.getDiffieHellmanGenerator());
		}
	}

	private static Collection<TLSConnectionDetails> check(final InetSocketAddress endpoint, final TLSProtocolVersion protocol)
		throws Exception
	{
		// This uses the helper from noOpHelper, the same one a null protocol name gets.
		return new SupportedCipherChecker(endpoint, 3000, STARTTLSHelperFactory.INSTANCE.noOpHelper())
				.checkSupportedCiphers(protocol, CipherSuite.forProtocol(protocol));
	}

	/**
	 * A peer that answers a client hello with a fatal alert in a record of version 3.minorVersion.
	 */
	private static InetSocketAddress answerWithAlert(final int minorVersion, final short alertDescription)
		throws Exception
	{
		return serve(socket -> {
			// A single read takes the client hello, or its first part, before answering. Its
			// content is not checked.
			socket.getInputStream().read(new byte[4096]);
			// A minorVersion of 0 gives an SSL 3.0 record and 3 gives a TLS 1.2 record, as the
			// calls above use.
			socket.getOutputStream().write(new byte[]{21, 3, (byte)minorVersion, 0, 2, 2, (byte)alertDescription});
		});
	}

	private static Map<TLSProtocolVersion, Collection<TLSConnectionDetails>> enumerate(final InetSocketAddress endpoint, final String starttlsProtocol)
		throws Exception
	{
		return new CipherSuiteEnumerator(endpoint, SocketFactory.getDefault(),
				STARTTLSHelperFactory.INSTANCE.helperForProtocol(starttlsProtocol), 3000).enumerateCipherSuites();
	}

	/**
	 * The server's side of an SMTP session up to its STARTTLS reply.
	 */
	private static void speakSMTP(final Socket socket)
		throws Exception
	{
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		final OutputStream out = socket.getOutputStream();
		out.write("220 mail.example.com ESMTP\r\n".getBytes(StandardCharsets.US_ASCII));
		// readLine strips the CRLF, so each client command is compared as a bare line.
		assertEquals("EHLO example.com", in.readLine());
		out.write("250-mail.example.com\r\n250-STARTTLS\r\n250 8BITMIME\r\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals("STARTTLS", in.readLine());
		out.write("220 2.0.0 Ready to start TLS\r\n".getBytes(StandardCharsets.US_ASCII));
	}

	private interface IConnectionHandler
	{
		void handle(Socket socket)
			throws Exception;
	}

	/**
	 * Serves each connection on a loopback port with the handler, until the test JVM ends.
	 */
	private static InetSocketAddress serve(final IConnectionHandler handler)
		throws Exception
	{
		// Port 0 picks a free port. A backlog of 50 lets connections queue while the single
		// acceptor thread handles one at a time.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final Thread acceptor = new Thread(() -> {
			while (true)
			{
				// Try-with-resources closes each connection after its handler, which is how the
				// peers above end a session.
				try (final Socket socket = server.accept())
				{
					handler.handle(socket);
				}
				catch (Exception ex)
				{
					// The enumerator ends every handshake with an alert
				}
			}
		});
		// A daemon thread lets the test JVM exit, since the accept loop and server socket are
		// never closed.
		acceptor.setDaemon(true);
		acceptor.start();
		return new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
	}

	/**
	 * Runs CipherSuiteEnumerator.main in its own JVM, as a user starts it, and returns its output.
	 */
	private static String runMain(final int expectedExitCode, final String... args)
		throws Exception
	{
		final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The child uses the same java binary and class path as the test JVM.
		final ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), CipherSuiteEnumerator.class.getName());
		builder.command().addAll(List.of(args));
		// Standard error is merged in, so usage and error messages are captured along with normal
		// output.
		final Process process = builder.redirectErrorStream(true).start();
		// Reading all the output before waitFor keeps the child from blocking on a full pipe.
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output serves as the assertion message, so it is shown when the exit code differs.
		assertEquals(output, expectedExitCode, process.waitFor());
		return output;
	}
}
