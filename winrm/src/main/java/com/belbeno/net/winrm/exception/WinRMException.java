package com.belbeno.net.winrm.exception;

/**
 * Thrown when a WinRM client can't be set up or a remote execution fails.
 */
public class WinRMException
	extends Exception
{
	public WinRMException(final String message)
	{
		super(message);
	}

	public WinRMException(final Throwable cause)
	{
		super(cause);
	}
}
