/*
 * Each constant wraps the matching Bouncy Castle ProtocolVersion, which a probe both offers and
 * requires back. The static sets are unmodifiable EnumSets.
 */
package com.belbeno.net.tls;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.bouncycastle.crypto.tls.ProtocolVersion;

/**
 * The protocol versions that are probed, in the order they are tried and printed.
 */
public enum TLSProtocolVersion
{
	SSLv3(ProtocolVersion.SSLv3),
	TLSv10(ProtocolVersion.TLSv10),
	TLSv11(ProtocolVersion.TLSv11),
	TLSv12(ProtocolVersion.TLSv12);

	/**
	 * An EnumSet iterates in declaration order, so ALL_VERSIONS yields SSLv3 first and TLSv12
	 * last.
	 */
	public static final Set<TLSProtocolVersion> ALL_VERSIONS = Collections.unmodifiableSet(EnumSet.allOf(TLSProtocolVersion.class));

	public static final Set<TLSProtocolVersion> SSL_ONLY = Collections.unmodifiableSet(EnumSet.of(SSLv3));

	/**
	 * This set holds only TLSv12, as no later constant is declared.
	 */
	public static final Set<TLSProtocolVersion> TLS12_AND_UP = Collections.unmodifiableSet(EnumSet.of(TLSv12));

	TLSProtocolVersion(final ProtocolVersion protocolVersion)
	{
		m_protocolVersion = protocolVersion;
	}

	/**
	 * @return the version that a probe offers, and the only one it accepts
	 */
	public ProtocolVersion getProtocolVersion()
	{
		return m_protocolVersion;
	}

	private final ProtocolVersion m_protocolVersion;
}
