package com.belbeno.net.starttls;

import com.belbeno.remote.lang.sync.io.IIOStream;

import java.io.IOException;

/**
 * Defines methods used to STARTTLS upgrade a non-secure connection to a secure connection.
 */
public interface ISTARTTLSHelper
{
	/**
	 * Upgrade the provided connection using STARTTLS. The provided connection should be a plain text
	 * stream that will be used to upgrade the connection from plain text to a secure connection.
	 *
	 * @param clearText The unencrypted stream that will be -- if possible -- upgraded to a secure connection.
	 * @return true if the connection is likely still valid, otherwise return false
	 * @throws IOException
	 */
	boolean startTLS(IIOStream clearText)
		throws IOException;
}
