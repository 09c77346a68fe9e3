package com.belbeno.net.tls;

/**
 * An enumeration of SSLv2 cipher specs.
 * All are 3 bytes long
 */
public enum SSLv2CipherSuite
{
	/**
	 * Each spec is exactly 3 bytes, which sslv2CiphersToBytes and the response parser both rely
	 * on. Declaration order is the order offered in the client hello.
	 */
	SSL_CK_RC4_128_WITH_MD5(new byte[]{(byte)0x01, (byte)0x00, (byte)0x80}),
	SSL_CK_RC4_128_EXPORT40_WITH_MD5(new byte[]{(byte)0x02, (byte)0x00, (byte)0x80}),
	SSL_CK_RC2_128_CBC_WITH_MD5(new byte[]{(byte)0x03, (byte)0x00, (byte)0x80}),
	SSL_CK_RC2_128_CBC_EXPORT40_WITH_MD5(new byte[]{(byte)0x04, (byte)0x00, (byte)0x80}),
	SSL_CK_IDEA_128_CBC_WITH_MD5(new byte[]{(byte)0x05, (byte)0x00, (byte)0x80}),
	SSL_CK_DES_64_CBC_WITH_MD5(new byte[]{(byte)0x06, (byte)0x00, (byte)0x40}),
	SSL_CK_DES_192_EDE3_CBC_WITH_MD5(new byte[]{(byte)0x07, (byte)0x00, (byte)0xC0});

	/**
	 * 7 specs * 3 bytes = 21 bytes, concatenated in declaration order.
	 */
	public static byte[] sslv2CiphersToBytes()
	{
		int i=0;
		byte[] results = new byte[3* SSLv2CipherSuite.values().length];

		for(SSLv2CipherSuite v : SSLv2CipherSuite.values())
		{
			System.arraycopy(v.getBytes(),0, results, i, 3);
			i+=3;
		}
		return results;
	}
	/**
	 * Returns the shared array without copying. Callers must not modify it, because response
	 * matching compares against it.
	 */
	public byte[] getBytes()
	{
		return m_bytes;
	}

	private final byte[] m_bytes;

	SSLv2CipherSuite(byte[] data)
	{
		m_bytes=data;
	}
}
