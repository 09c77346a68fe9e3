package com.belbeno.net.starttls.helper;

import com.google.common.base.Joiner;
import com.belbeno.net.starttls.STARTTLS;
import com.belbeno.remote.lang.sync.IRule;
import com.belbeno.remote.lang.sync.IRuleBuilder;
import com.belbeno.remote.lang.sync.RuleBuilder;

import java.io.UnsupportedEncodingException;

/**
 * LDAP clients speak first, so the banner read is turned off below.
 */
@STARTTLS(protocolName = "LDAP")
public class LDAPSTARTTLSHelper
		extends RuleBasedSTARTTLSHelper
{
	/**
	 * Written as escape sequences for the rule's matcher and sender, not as Java byte values. The
	 * OID string is appended right after it in the request.
	 */
	private static final String LDAP_EXTENDED_REQUEST = "0\\x1d\\x02\\x01\\x01w\\x18\\x80\\x16";
	private static final String LDAP_STARTTLS_OID = "1.3.6.1.4.1.1466.20037";

	private static final String BINARY_OK = "\\x30\\x0c\\x02\\x01\\x01\\x78\\x07\\x0a\\x01\\x00\\x04\\x00\\x04";
	private static final String ASCII_OK = "Start TLS request accepted";
	private static final String APACHEDS_OK = "\\x30\\x26\\x02\\x01\\x01\\x78\\x21\\x0a\\x01\\x00\\x04\\x00\\x04"
			+ "\\x00\\x8a\\x16\\x31\\x2e\\x33\\x2e\\x36\\x2e\\x31\\x2e\\x34\\x2e\\x31\\x2e\\x31\\x34\\x36\\x36"
			+ "\\x2e\\x32\\x30\\x30\\x33\\x37\\x8b\\x00";

	@Override
	protected IRule getRule()
			throws UnsupportedEncodingException
	{
		IRuleBuilder builder = new RuleBuilder();
		final int timeout = getTimeout();
		// The three accepted replies are joined with "|" into one alternation. Any one of them
		// counts as success.
		builder
				//Send extended request
				.send(LDAP_EXTENDED_REQUEST + LDAP_STARTTLS_OID, timeout)
				//Check for one of the common starttls response codes
				.match(Joiner.on("|").join(
						BINARY_OK,
						ASCII_OK,
						APACHEDS_OK
				), 1024, timeout);

		return builder.build();
	}

	/**
	 * Ldap does not send a banner
	 *
	 * @return false
	 */
	@Override
	protected boolean shouldReadBanner()
	{
		// Reading a banner here would block until the read times out, because the server sends
		// nothing before the request.
		return false;
	}
}
