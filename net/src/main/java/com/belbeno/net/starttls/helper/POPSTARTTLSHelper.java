package com.belbeno.net.starttls.helper;

import com.belbeno.net.starttls.STARTTLS;
import com.belbeno.remote.lang.sync.IRule;
import com.belbeno.remote.lang.sync.IRuleBuilder;
import com.belbeno.remote.lang.sync.RuleBuilder;

import java.io.UnsupportedEncodingException;

/**
 * Registered as "pop". STLS is sent after the inherited banner read consumes the greeting.
 */
@STARTTLS(protocolName="POP")
public class POPSTARTTLSHelper
	extends RuleBasedSTARTTLSHelper
{

	public POPSTARTTLSHelper()
	{
	}

	@Override
	protected IRule getRule()
		throws UnsupportedEncodingException
	{
		final IRuleBuilder builder = new RuleBuilder();
		final int timeout = getTimeout();

		// Only a reply beginning with "+OK" counts as acceptance.
		builder
			.send("STLS\r\n", timeout)
			.match("^\\+OK", 1024, timeout);

		return builder.build();
	}
}
