package com.belbeno.net.starttls.helper;

import com.belbeno.net.starttls.ISTARTTLSHelper;
import com.belbeno.remote.lang.sync.io.IIOStream;

import java.io.IOException;

/**
 * Used when no STARTTLS protocol is named. The stream is left untouched so the TLS handshake
 * starts at once.
 */
public class NoOpSTARTTLSHelper
	implements ISTARTTLSHelper
{
	@Override
	public boolean startTLS(final IIOStream clearText)
		throws IOException
	{
		// Always reports success because there is nothing to upgrade.
		return true;
	}
}
