package com.belbeno.net.winrm.enumeration;

/**
 * The shell options that a WinRM client sends in its option set.
 */
public enum WinRMOptionEnumeration
{
	WINRS_NOPROFILE,
	WINRS_CODEPAGE,
	WINRS_CONSOLEMODE_STDIN;

	/**
	 * @return the name sent in the option's Name attribute
	 */
	public String getOption()
	{
		return name();
	}
}
