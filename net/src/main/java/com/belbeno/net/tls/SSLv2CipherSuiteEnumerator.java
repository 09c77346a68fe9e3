package com.belbeno.net.tls;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Works without a TLS library: it builds the SSLv2 client hello by hand and parses the server
 * hello bytes directly.
 */
public class SSLv2CipherSuiteEnumerator
{
	/**
	 * Construct a new SSLv2 cipher suite enumerator. This enumerator offers all known SSLv2 ciphers
	 * in a single client hello and reads the ciphers listed in the server hello.
	 *
	 * @param address The endpoint to target when enumerating cipher suites
	 * @param timeoutMillis The number of milliseconds to wait for a response.
	 */
	public SSLv2CipherSuiteEnumerator(final InetSocketAddress address, final int timeoutMillis)
	{
		m_endpoint = address;
		m_timeoutMillis = timeoutMillis;
	}

	/**
	 * Send an SSLv2 client hello offering all known SSLv2 ciphers and return the ciphers that the
	 * server lists in its hello reply.
	 *
	 * @return A collection of SSLv2 cipher suite names, otherwise null if not supported
	 * @throws IOException
	 */
	public List<String> checkSSLv2CipherSuites()
		throws IOException
	{
		// Connect to the endpoint, send a connect script, and wait for the results
		try (final SocketChannel chan = SocketChannel.open(m_endpoint))
		{
			// Reads go through the socket's stream rather than the channel, so this SO_TIMEOUT
			// applies. Reading the channel directly would ignore it.
			chan.socket().setSoTimeout(m_timeoutMillis);

			final ReadableByteChannel in = Channels.newChannel(chan.socket().getInputStream());
			final WritableByteChannel out = Channels.newChannel(chan.socket().getOutputStream());

			// Send all possible SSLv2 ciphers (so few) and check the result
			out.write(createSSLv2ClientHello());
			final List<String> results = checkSSLv2Response(in);
			// Both an unparseable reply and an empty cipher list are reported as null.
			return ((results == null) || results.isEmpty()) ? null : results;
		}
	}

	private ByteBuffer createSSLv2ClientHello()
	{
		// 128 bytes is enough: the hello is 11 header bytes + 21 cipher bytes + 16 challenge bytes
		// = 48 bytes.
		ByteBuffer wbuf = ByteBuffer.allocate(128);

		byte [] ciphers = SSLv2CipherSuite.sslv2CiphersToBytes();
		byte [] chal = new byte[16];

		// The challenge is never checked afterwards, because the handshake is never completed.
		ms_random.nextBytes(chal);

		//reserve record length
		wbuf.putShort((short)0);

		//Client hello
		wbuf.put((byte)1);

		//client version (2 bytes)
		wbuf.putShort((short)2);

		//cipher list length (2 bytes)
		wbuf.putShort((short)ciphers.length);

		//session id length (2 bytes)
		wbuf.putShort((short)0);

		//challenge length (16 bytes)
		wbuf.putShort((short)chal.length);

		// The cipher list and challenge must follow the length fields in this order. The session
		// id is empty, so nothing goes between them.
		wbuf.put(ciphers);
		wbuf.put(chal);

		//Fill in the reserved short
		wbuf.putShort(0, (short)((wbuf.position()-2) | 0x8000));

		//Dial it back
		wbuf.flip();

		return wbuf;
	}

	/**
	 * Validate an SSLv2 response. This method will fail if the response is to abort or the response is anything other than an
	 * SSLv2 hello reply.
	 *
	 * @param reader The reader to use
	 * @return The names of the SSLv2 ciphers listed in the server hello, otherwise null
	 * @throws IOException
	 */
	List<String> checkSSLv2Response(final ReadableByteChannel reader)
		throws IOException
	{
		ByteBuffer dst=null;
		int read=0;

		//By peeking at the first two bytes, we can categorically determine if there is an error (we expect most servers to abort)
		dst = ByteBuffer.allocate(2);
		// A single read is used. If fewer than 2 bytes arrive in it, the reply is treated as not
		// SSLv2.
		read = reader.read(dst);
		if(read<2)
		{
			//Not-enough data
			return null;
		}
		short origLen = dst.getShort(0);

		//The high bit is set by this layer (and not part of the length).
		if(0 == (origLen & 0x8000))
		{
			//Not an SSLv2 record header
			return null;
		}
		// Clears the header flag bit. For example, 0x802E becomes a length of 46.
		short len = origLen &= 0x7FFF;

		//okay, the theoretical record length limit is 16k. Lets make sure
		// this really has some data in it...
		if(len<11 || len>(1<<14))
			return null;

		// Subtracting 2 assumes the length counts the two header bytes. A len of 11 leaves 9 bytes
		// to read.
		int remaining = len-2; //Already read the SSL record length

		// The masked length is written back first, so binData offsets match the layout table
		// below.
		dst = ByteBuffer.allocate(2+len);
		//Correct this back into the array
		dst.putShort(origLen);

		if(remaining<=0)
			return null;

		//Now read the rest of the message
		read = reader.read(dst);
		// The rest of the message must arrive in one read; a short read returns null.
		if(read<remaining)
		{
			//Not-enough data
			return null;
		}

		//Now lets make sure this is ServerHello
		byte [] binData = new byte[2+len];

		//Dial it back
		dst.position(0);
		// The limit here is 2 + len, so binData is filled completely. Because len is at least 11,
		// binData is always at least 13 bytes.
		dst.get(binData, 0, dst.limit());

		//There is a 2-byte record length, followed by the regular message
		//2-byte length
		//uint8 - handshake type
		//uint24 - message length
		// Message: [\x00][X bytes of hello data...]
		if(binData.length<13)
		{
			//Not a valid server hello message, we expect more data
			return null;
		}

		//Is this a valid server hello?
		if(binData[2]!=4)
		{
			//if not... you know the drill...
			return null;
		}

		//server version
		if(getBigEndianShort(binData, 5)!=2)
		{
			//yep...
			return null;
		}

		//Now the hello-specific fields

		// A CertificateLength of > 0 by definition.
		final short certLength = getBigEndianShort(binData, 7);
		// Certificate lengths of 0x8000 or more decode as negative shorts and are rejected here as
		// well.
		if(certLength <= 0)
		{
			//Nope...
			return null;
		}

		// The CipherSpecsLength gives the length in bytes of the cipher specs (3 bytes each).
		final int cipherLength = getBigEndianShort(binData, 9);
		// A length that is not a multiple of 3 cannot hold whole 3-byte specs, and the certificate
		// and the specs must fit inside the record.
		if((cipherLength<=0) || (cipherLength%3!=0) || (13+certLength+cipherLength>binData.length))
		{
			//Nope...
			return null;
		}

		//Finally, process the ciphers. Extract the list
		ArrayList<String> results = new ArrayList<>(7);
		//Skip past the certificate
		byte[] ciphers = new byte[cipherLength];
		//We don't really care what the connection id is because we never
		//respond to the server hello.

		//offset    meaning
		//[0]       record length high bit
		//[1]       record length byte 1
		//[2]       msg type (SSL2_MT_SERVER_HELLO=4)
		//[3]       session id
		//[4]       certificate type
		//[5,6]     ssl version (should be \x00\x02)
		//[7,8]     certificate length
		//[9,10]    cipher specs length
		//[11,12]   connection id length
		//[13]      cert
		//[13+s1]   ciphers
		//[n]       connect id (n=[13+s1+cipher length], s1=certificate length)

		System.arraycopy(binData, 13+certLength, ciphers, 0, cipherLength);

		// Steps through 3-byte specs. The loop assumes the certificate and cipher bytes fit inside
		// the record length.
		for(int i=0;i<cipherLength;i+=3)
		{
			byte[] x = new byte[3];
			System.arraycopy(ciphers, i, x, 0, 3);
			// Specs not in SSLv2CipherSuite are ignored. A spec the server lists twice is added
			// twice.
			for(SSLv2CipherSuite c : SSLv2CipherSuite.values())
			{
				if(Arrays.equals(x, c.getBytes()))
					results.add(c.name());
			}

		}

		// Null rather than an empty list when no known spec matched.
		return (results.isEmpty()) ? null : results;
	}

	/**
	 * Read a short ( 2 bytes ) in a specified byte array in big endian mode (MSB first)
	 * This method considers the high bit of the byte to be part of the value (contrary to Java's default treatment)
	 * @param buf	Array of bytes containing the short
	 * @param offset Offset in the array at which the short is oriented
	 * @return the decoded big-endian short value
	 */
	private short getBigEndianShort(byte[] buf, int offset)
	{
		// Masking with 0xFF00 stops sign extension, so the high byte contributes 0 to 0xFF00.
		int highByte = buf[offset]<<8 & 0xFF00;
		int lowByte = buf[offset+ 1] & 0xFF;

		//If the MSB is set, then we add 0x80
		if((lowByte & 0x80) != 0)
		{
			lowByte=(lowByte&0x7F) + 128;
		}

		// For example, 0x01,0x2C gives 300. Results of 0x8000 or more wrap to negative in the
		// short cast.
		return (short)(highByte + lowByte);
	}

	private final InetSocketAddress m_endpoint;

	private final int m_timeoutMillis;

	/**
	 * A plain shared Random; it only fills the hello challenge.
	 */
	private static Random ms_random = new Random();
}
