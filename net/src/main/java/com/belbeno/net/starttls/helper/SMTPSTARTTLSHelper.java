package com.belbeno.net.starttls.helper;

import com.belbeno.net.starttls.STARTTLS;
import com.belbeno.remote.lang.sync.IRule;
import com.belbeno.remote.lang.sync.IRuleBuilder;
import com.belbeno.remote.lang.sync.RuleBuilder;

import java.io.UnsupportedEncodingException;

@STARTTLS(protocolName="SMTP")
public class SMTPSTARTTLSHelper
	extends RuleBasedSTARTTLSHelper
{
	public SMTPSTARTTLSHelper()
	{
	}

	@Override
	public IRule getRule()
		throws UnsupportedEncodingException
	{
		// EHLO must come first: STARTTLS is only sent after the server advertises it.
		final IRuleBuilder builder = new RuleBuilder();
		final int timeout = getTimeout();

		// The 2048 for the EHLO match leaves room for a multi-line reply. In "250.STARTTLS" the
		// dot accepts either the "-" continuation or the space of the last line.
		builder
			.send("EHLO example.com\r\n", timeout)
			.match("250.STARTTLS", 2048, timeout)
			.send("STARTTLS\r\n", timeout)
			.match("^220", 1024, timeout);

		return builder.build();
	}
}
