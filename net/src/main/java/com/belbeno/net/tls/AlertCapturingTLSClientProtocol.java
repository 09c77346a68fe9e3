package com.belbeno.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.tls.TlsClientProtocol;

/**
 * A TLS client protocol that records the alert description of a failure.
 */
public class AlertCapturingTLSClientProtocol
		extends TlsClientProtocol
{
	/**
	 * The input and output streams are handed to the Bouncy Castle protocol, which performs all
	 * reads and writes.
	 */
	public AlertCapturingTLSClientProtocol(final InputStream theInput, final OutputStream theOutput, final SecureRandom secureRandom)
	{
		super(theInput, theOutput, secureRandom);
	}

	/**
	 * @return the alert description of the failure, or -1 if no failure was recorded.
	 */
	public short getFailureAlertDescription()
	{
		// Only the most recent failure is kept; a later failure overwrites it.
		return m_failureAlertDescription;
	}

	@Override
	protected void failWithError(final short alertLevel, final short alertDescription, final String message, final Exception cause)
		throws IOException
	{
		// Recorded before delegating because the superclass call ends by throwing.
		m_failureAlertDescription = alertDescription;

		super.failWithError(alertLevel, alertDescription, message, cause);
	}

	/**
	 * -1 marks "no failure". TLS alert descriptions are never negative.
	 */
	private short m_failureAlertDescription = -1;
}
