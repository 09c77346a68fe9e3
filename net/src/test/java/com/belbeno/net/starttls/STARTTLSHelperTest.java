package com.belbeno.net.starttls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belbeno.remote.lang.sync.io.SocketIOStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * Each helper, as the factory gives it, against a loopback peer that speaks the server's side of
 * its protocol and checks the bytes that it receives.
 */
public class STARTTLSHelperTest
{
	private static final String LDAP_STARTTLS_REQUEST = "\u0030\u001d\u0002\u0001\u0001\u0077\u0018\u0080\u0016" + "1.3.6.1.4.1.1466.20037";

	@Test
	public void factoryFindsHelpersByNameInAnyCase()
	{
		final STARTTLSHelperFactory factory = STARTTLSHelperFactory.INSTANCE;

		for (final String name : new String[]{"SMTP", "imap", "Pop", "ftp", "LDAP", "postgres"})
			assertTrue(name, factory.helperForProtocol(name) instanceof ISTARTTLSHelper);
		assertSame(factory.helperForProtocol("smtp"), factory.helperForProtocol("SMTP"));
		assertSame(factory.noOpHelper(), factory.helperForProtocol(null));
		assertSame(factory.noOpHelper(), factory.helperForProtocol(""));
		assertNull(factory.helperForProtocol("gopher"));
	}

	/**
	 * A lookup made while another thread is still building the helper map (from scratch, as at the
	 * first lookup) finds its helper.
	 */
	@Test(timeout = 30000)
	public void factoryLookupDuringTheFirstScanFindsTheHelper()
		throws Exception
	{
		final Field helperMap = STARTTLSHelperFactory.class.getDeclaredField("m_helperMap");
		helperMap.setAccessible(true);
		helperMap.set(STARTTLSHelperFactory.INSTANCE, null);

		final CompletableFuture<ISTARTTLSHelper> first = CompletableFuture.supplyAsync(() -> STARTTLSHelperFactory.INSTANCE.helperForProtocol("smtp"));
		while ((helperMap.get(STARTTLSHelperFactory.INSTANCE) == null) && !first.isDone())
			Thread.onSpinWait();
		assertNotNull(STARTTLSHelperFactory.INSTANCE.helperForProtocol("imap"));
		assertNotNull(first.get());
	}

	@Test
	public void helpersUpgradeAgainstServersThatAccept()
		throws Exception
	{
		assertTrue(startTLS("SMTP", "220 mail.example.com ESMTP Postfix (Debian/GNU)\r\n",
				"EHLO example.com\r\n", "250-mail.example.com\r\n250-PIPELINING\r\n250-SIZE 10240000\r\n250-VRFY\r\n"
						+ "250-ETRN\r\n250-STARTTLS\r\n250-ENHANCEDSTATUSCODES\r\n250-8BITMIME\r\n250-DSN\r\n250 CHUNKING\r\n",
				"STARTTLS\r\n", "220 2.0.0 Ready to start TLS\r\n"));
		assertTrue(startTLS("IMAP", "* OK [CAPABILITY IMAP4rev1 SASL-IR LOGIN-REFERRALS ID ENABLE IDLE LITERAL+ STARTTLS LOGINDISABLED] Dovecot (Debian) ready.\r\n",
				". STARTTLS\r\n", ". OK Begin TLS negotiation now.\r\n"));
		assertTrue(startTLS("POP", "+OK Dovecot (Debian) ready.\r\n", "STLS\r\n", "+OK Begin TLS negotiation now.\r\n"));
		assertTrue(startTLS("FTP", "220 (vsFTPd 3.0.3)\r\n", "AUTH TLS\r\n", "234 Proceed with negotiation.\r\n"));
		assertTrue(startTLS("LDAP", "", LDAP_STARTTLS_REQUEST,
				"\u0030\u000c\u0002\u0001\u0001\u0078\u0007\n\u0001\u0000\u0004\u0000\u0004\u0000"));
		assertTrue(startTLS("Postgres", "", "\u0000\u0000\u0000\u0008\u0004\u00d2\u0016\u002f", "S"));
	}

	@Test
	public void helpersFailAgainstServersThatRefuse()
		throws Exception
	{
		assertFalse(startTLS("SMTP", "220 mail.example.com ESMTP\r\n", "EHLO example.com\r\n",
				"250-mail.example.com\r\n250 PIPELINING\r\n"));
		assertFalse(startTLS("Postgres", "", "\u0000\u0000\u0000\u0008\u0004\u00d2\u0016\u002f", "N"));
		// STARTTLS is offered only past the 2048 bytes that the EHLO match reads
		assertFalse(startTLS("SMTP", "220 mail.example.com ESMTP\r\n", "EHLO example.com\r\n",
				"250-" + "x".repeat(2048) + "\r\n250-STARTTLS\r\n250 8BITMIME\r\n"));
	}

	/**
	 * The match times out after the helpers' 10 seconds. (A subclass with a shorter timeout would
	 * be found by the factory's scan and registered in the helper's place.)
	 */
	@Test(timeout = 15000)
	public void helperFailsWhenThePeerStaysSilent()
		throws Exception
	{
		assertFalse(startTLS("LDAP", "", LDAP_STARTTLS_REQUEST, null));
	}

	/**
	 * Runs the protocol's helper against a peer that sends the banner, then for each pair in the conversation
	 * checks that it receives the first exactly and answers with the second, then closes. A null
	 * answer keeps the connection open and silent until the client closes it.
	 */
	private static boolean startTLS(final String protocol, final String banner, final String... conversation)
		throws Exception
	{
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			final CompletableFuture<Void> peer = CompletableFuture.runAsync(() -> {
				try (final Socket socket = server.accept())
				{
					final InputStream in = socket.getInputStream();
					final OutputStream out = socket.getOutputStream();
					out.write(banner.getBytes(StandardCharsets.ISO_8859_1));
					for (int i = 0; i < conversation.length; i += 2)
					{
						final byte[] expected = conversation[i].getBytes(StandardCharsets.ISO_8859_1);
						assertArrayEquals(expected, in.readNBytes(expected.length));
						if (conversation[i + 1] == null)
							in.read();
						else
							out.write(conversation[i + 1].getBytes(StandardCharsets.ISO_8859_1));
					}
				}
				catch (Exception ex)
				{
					throw new IllegalStateException(ex);
				}
			});

			try (final Socket client = new Socket(server.getInetAddress(), server.getLocalPort()))
			{
				final boolean upgraded = STARTTLSHelperFactory.INSTANCE.helperForProtocol(protocol).startTLS(new SocketIOStream(client));
				client.shutdownOutput();
				peer.join();
				return upgraded;
			}
		}
	}
}
