package com.belbeno.net.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * The SSLv2 check against loopback peers that answer its client hello.
 */
public class SSLv2CipherSuiteEnumeratorTest
{
	@Test
	public void listsTheCiphersOfAnSSLv2ServerHello()
		throws Exception
	{
		final byte[] certificate = "a certificate".getBytes();
		final byte[] ciphers = {0x01, 0x00, (byte)0x80, 0x07, 0x00, (byte)0xC0, 0x08, 0x00, (byte)0x80};
		final ByteBuffer hello = ByteBuffer.allocate(2 + 11 + certificate.length + ciphers.length + 16);
		hello.putShort((short)(0x8000 | (hello.capacity() - 2)));
		// SERVER-HELLO, no session id hit, X.509 certificate, version 2, then the three lengths
		hello.put((byte)4).put((byte)0).put((byte)1).putShort((short)2);
		hello.putShort((short)certificate.length).putShort((short)ciphers.length).putShort((short)16);
		hello.put(certificate).put(ciphers).put(new byte[16]);

		// The unknown cipher spec 08 00 80 is left out
		assertEquals(List.of("SSL_CK_RC4_128_WITH_MD5", "SSL_CK_DES_192_EDE3_CBC_WITH_MD5"), check(hello.array()));
	}

	@Test
	public void givesNullForServersThatDoNotAnswerInSSLv2()
		throws Exception
	{
		// A TLS handshake_failure alert
		assertNull(check(new byte[]{0x15, 0x03, 0x01, 0x00, 0x02, 0x02, 0x28}));
		// An SSLv2 ERROR message
		assertNull(check(new byte[]{(byte)0x80, 0x03, 0x00, 0x00, 0x01}));
	}

	/**
	 * Checks the client hello that the peer receives, answers it with the reply, and returns what
	 * the SSLv2 check makes of it.
	 */
	private static List<String> check(final byte[] reply)
		throws Exception
	{
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			final CompletableFuture<byte[]> clientHello = CompletableFuture.supplyAsync(() -> {
				try (final Socket socket = server.accept())
				{
					final byte[] received = socket.getInputStream().readNBytes(2 + 9 + 21 + 16);
					socket.getOutputStream().write(reply);
					return received;
				}
				catch (Exception ex)
				{
					throw new IllegalStateException(ex);
				}
			});

			final List<String> found = new SSLv2CipherSuiteEnumerator(new InetSocketAddress(server.getInetAddress(), server.getLocalPort()), 3000).checkSSLv2CipherSuites();
			// Record length 46, CLIENT-HELLO, version 2, 21 bytes of cipher specs, no session id,
			// a 16-byte challenge
			assertArrayEquals(new byte[]{(byte)0x80, 0x2e, 0x01, 0x00, 0x02, 0x00, 0x15, 0x00, 0x00, 0x00, 0x10},
					Arrays.copyOf(clientHello.join(), 11));
			assertArrayEquals(SSLv2CipherSuite.sslv2CiphersToBytes(), Arrays.copyOfRange(clientHello.join(), 11, 32));
			return found;
		}
	}
}
