package com.belbeno.net.winrm.exception;

/**
 * Thrown when the WinRM endpoint answers with a non-2xx HTTP status or a reply that can't be read.
 */
public class WinRMReturnException
	extends WinRMException
{
	public WinRMReturnException(final int statusCode, final String message)
	{
		super("HTTP " + statusCode + ": " + message);
	}
}
