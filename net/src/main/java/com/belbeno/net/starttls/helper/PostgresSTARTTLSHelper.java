package com.belbeno.net.starttls.helper;

import com.belbeno.net.starttls.STARTTLS;
import com.belbeno.remote.lang.sync.IRule;
import com.belbeno.remote.lang.sync.IRuleBuilder;
import com.belbeno.remote.lang.sync.RuleBuilder;

import java.io.UnsupportedEncodingException;

/**
 * Sends the PostgreSQL SSL request and expects an "S" reply.
 */
@STARTTLS(protocolName="Postgres")
public class PostgresSTARTTLSHelper
	extends RuleBasedSTARTTLSHelper
{
	/**
	 * Sent as the escape-sequence string the rule builder consumes. It must stay in sync with the
	 * single-character reply matched below.
	 */
	private static final String POSTGRESQL_STARTTLS_COMMAND = "\\x00\\x00\\x00\\x08\\x04\\xD2\\x16\\x2F";

	public PostgresSTARTTLSHelper()
	{
	}

	@Override
	protected IRule getRule()
		throws UnsupportedEncodingException
	{
		final IRuleBuilder builder = new RuleBuilder();
		final int timeout = getTimeout();

		// The match pattern "S" is not anchored, unlike the other helpers' patterns.
		builder
			.send(POSTGRESQL_STARTTLS_COMMAND, timeout)
			.match("S", 1024, timeout);

		return builder.build();
	}

	@Override
	protected boolean shouldReadBanner()
	{
		// The client speaks first in this protocol, so there is no banner to consume.
		return false;
	}
}
