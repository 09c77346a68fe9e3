package com.belbeno.net.starttls.helper;

import com.belbeno.net.starttls.STARTTLS;
import com.belbeno.remote.lang.sync.IRule;
import com.belbeno.remote.lang.sync.IRuleBuilder;
import com.belbeno.remote.lang.sync.RuleBuilder;

import java.io.UnsupportedEncodingException;

/**
 * Registered as "imap". The tag "." sent with the command must match the tag expected in the
 * reply.
 */
@STARTTLS(protocolName="IMAP")
public class IMAPSTARTTLSHelper
	extends RuleBasedSTARTTLSHelper
{
	public IMAPSTARTTLSHelper()
	{
	}

	@Override
	protected IRule getRule()
		throws UnsupportedEncodingException
	{
		final IRuleBuilder builder = new RuleBuilder();
		final int timeout = getTimeout();

		// The match requires the reply to start with the same "." tag followed by OK.
		builder.send(". STARTTLS\r\n", timeout)
		       .match("^\\. OK", 1024, timeout);

		return builder.build();
	}
}
