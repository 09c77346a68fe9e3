package com.belbeno.net.starttls;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate classes that upgrade an existing conversation to a TLS session using a STARTTLS command.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface STARTTLS
{
	/**
	 * The name of the protocol that is associated with this STARTTLS implementation. Protocol names
	 * are case-INSENSITIVE.
	 *
	 * @return The protocol name
	 */
	String protocolName();
}
