package com.belbeno.net.winrm.enumeration;

/**
 * The WS-Addressing actions that a WinRM client sends.
 */
public enum WinRMActionEnumeration
{
	WS_CREATE("http://schemas.xmlsoap.org/ws/2004/09/transfer/Create"),
	WS_COMMAND("http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Command"),
	WS_RECEIVE("http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Receive"),
	WS_SIGNAL("http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Signal"),
	WS_DELETE("http://schemas.xmlsoap.org/ws/2004/09/transfer/Delete");

	WinRMActionEnumeration(final String uri)
	{
		m_uri = uri;
	}

	public String getUri()
	{
		return m_uri;
	}

	private final String m_uri;
}
