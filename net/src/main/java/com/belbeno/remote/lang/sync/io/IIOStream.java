package com.belbeno.remote.lang.sync.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A two-way byte stream over a connection.
 */
public interface IIOStream
{
	/**
	 * Read what has arrived into the buffer, waiting up to the read timeout for the first byte.
	 *
	 * @param dst The buffer to fill from its position
	 * @return the number of bytes read, or -1 at the end of the stream
	 * @throws IOException (a java.net.SocketTimeoutException when the read timeout passes)
	 */
	int read(ByteBuffer dst)
		throws IOException;

	/**
	 * Write all remaining bytes of the buffer.
	 *
	 * @param src The bytes to write
	 * @throws IOException
	 */
	void write(ByteBuffer src)
		throws IOException;

	/**
	 * @param timeoutMillis The number of milliseconds that a read waits for data
	 * @throws IOException
	 */
	void setReadTimeout(int timeoutMillis)
		throws IOException;
}
