/*
 * Lets callers use ByteBuffers on a socket by wrapping its own streams in channels. The read
 * timeout is set as the socket's SO_TIMEOUT.
 */
package com.belbeno.remote.lang.sync.io;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * An IIOStream over a connected socket. The socket stays open when the stream is dropped, so that
 * the connection can go on, upgraded, after a STARTTLS exchange.
 */
public class SocketIOStream
	implements IIOStream
{
	public SocketIOStream(final Socket socket)
		throws IOException
	{
		m_socket = socket;
		// Reads go through the socket's stream rather than its channel, so that SO_TIMEOUT applies
		m_input = Channels.newChannel(socket.getInputStream());
		m_output = Channels.newChannel(socket.getOutputStream());
	}

	@Override
	public int read(final ByteBuffer dst)
		throws IOException
	{
		// A read may fill less than the buffer has room for. A passed timeout surfaces as a
		// SocketTimeoutException, which the match step catches.
		return m_input.read(dst);
	}

	@Override
	public void write(final ByteBuffer src)
		throws IOException
	{
		// A channel write may take only part of the buffer, so it repeats until nothing remains.
		while (src.hasRemaining())
			m_output.write(src);
	}

	@Override
	public void setReadTimeout(final int timeoutMillis)
		throws IOException
	{
		m_socket.setSoTimeout(timeoutMillis);
	}

	private final Socket m_socket;

	private final ReadableByteChannel m_input;

	private final WritableByteChannel m_output;
}
