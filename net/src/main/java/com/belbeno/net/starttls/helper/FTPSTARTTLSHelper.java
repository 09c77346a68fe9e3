package com.belbeno.net.starttls.helper;

import com.belbeno.net.starttls.STARTTLS;
import com.belbeno.remote.lang.sync.IRule;
import com.belbeno.remote.lang.sync.IRuleBuilder;
import com.belbeno.remote.lang.sync.RuleBuilder;

import java.io.UnsupportedEncodingException;

/**
 * Upgrades an FTP connection to TLS using the AUTH TLS command.
 *
 */
@STARTTLS(protocolName = "FTP")
public class FTPSTARTTLSHelper
	extends RuleBasedSTARTTLSHelper
{

	/**
	 * Return a rule that sends AUTH TLS and expects a 234 response.
	 *
	 * @return A rule for processing an FTP STARTTLS response
	 * @throws UnsupportedEncodingException
	 */
	@Override
	protected IRule getRule()
		throws UnsupportedEncodingException
	{
		// Runs after the inherited banner read, so the 234 match sees the AUTH TLS reply rather
		// than the server greeting.
		final IRuleBuilder builder = new RuleBuilder();
		final int timeout = getTimeout();
		builder
			// Initiate the STARTTLS handshake
			.send("AUTH TLS\r\n", timeout)
			.match("^234", 1024, timeout);

		return builder.build();
	}
}
