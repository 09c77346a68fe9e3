/*
 * As an IOException, it passes through the checker's throws clause but can still be caught apart
 * from a plain connection failure.
 */
package com.belbeno.net.tls;

import java.io.IOException;

/**
 * Thrown when an endpoint can't be brought to a TLS handshake at all: its STARTTLS upgrade fails,
 * or what comes back is not TLS.
 */
public class TLSNotSupportedException
	extends IOException
{
	public TLSNotSupportedException(final String message)
	{
		super(message);
	}
}
