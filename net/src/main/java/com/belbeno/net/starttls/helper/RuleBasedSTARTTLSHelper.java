package com.belbeno.net.starttls.helper;

import com.belbeno.net.starttls.ISTARTTLSHelper;
import com.belbeno.remote.lang.sync.IRule;
import com.belbeno.remote.lang.sync.RuleState;
import com.belbeno.remote.lang.sync.io.IIOStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Upgrades an unencrypted connection to TLS using a rule-based state machine.
 */
public abstract class RuleBasedSTARTTLSHelper
	implements ISTARTTLSHelper
{
	/**
	 * Milliseconds; 10000 ms is the 10 seconds the getTimeout documentation promises.
	 */
	private final static int DEFAULT_IO_TIMEOUT = 10000;

	/**
	 * Upgrade the provided connection using STARTTLS. The provided connection should be a plain text
	 * stream that will be used to upgrade the connection from plain text to a secure connection.
	 *
	 * @param clearText The unencrypted stream that will be -- if possible -- upgraded to a secure connection.
	 * @return true if the connection is likely still valid, otherwise return false
	 * @throws IOException
	 */
	@Override
	public boolean startTLS(final IIOStream clearText)
		throws IOException
	{
		// The banner is read with a single read of at most 2048 bytes and discarded. A longer or
		// split banner leaves bytes for the rule to see.
		if (shouldReadBanner())
		{
			// IOException from this read propagates to the caller rather than returning false.
			clearText.read(ByteBuffer.allocate(2048));
		}
		// Perform the STARTTLS dance
		final RuleState result = getRule().run(clearText, clearText, null);
		// If the rule reports TRUE then the TLS session was upgraded successfully.
		return (result == RuleState.TRUE);
	}

	/**
	 * Return a rule that should be used to STARTTLS upgrade a connection using STARTTLS
	 *
	 * @return A rule that will STARTTLS upgrade a connection
	 */
	protected abstract IRule getRule()
		throws UnsupportedEncodingException;

	/**
	 * Return the number of milliseconds to block waiting for data to be written or read (the rule
	 * uses a single timeout value for both read and write). This value should be 10 seconds.
	 *
	 * @return The socket timeout (in milliseconds)
	 */
	protected int getTimeout()
	{
		// Each send and match step in a rule gets this full timeout, so a two-step rule can take
		// up to 20 s.
		return DEFAULT_IO_TIMEOUT;
	}

	/**
	 * Some may require a "generic" protocol banner to be
	 * read before issuing the STARTTLS command. Defaults to true.
	 *
	 * @return true if a banner should be read before the STARTTLS command
	 */
	protected boolean shouldReadBanner()
	{
		// Subclasses whose client speaks first must override this to return false. Otherwise the
		// read blocks until it times out.
		return true;
	}
}
