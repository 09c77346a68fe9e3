package com.belbeno.net.winrm.enumeration;

/**
 * The XML namespaces of a WinRM message, with the prefix each is written under.
 */
public enum WinRMNamespaceEnumeration
{
	NS_WS_ADDRESSING("http://schemas.xmlsoap.org/ws/2004/08/addressing", "a"),
	NS_WS_MANAGEMENT("http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd", "w"),
	NS_WIN_SHELL("http://schemas.microsoft.com/wbem/wsman/1/windows/shell", "rsp");

	WinRMNamespaceEnumeration(final String uri, final String prefix)
	{
		m_uri = uri;
		m_prefix = prefix;
	}

	public String getURI()
	{
		return m_uri;
	}

	public String getPrefix()
	{
		return m_prefix;
	}

	private final String m_uri;

	private final String m_prefix;
}
