package com.belbeno.net.winrm;

import org.apache.commons.codec.binary.Base64;

/**
 * This class handles the execution results of a remote WinRM shell (command interpreter session).
 */
public class WinRMRemoteExecutionResultHandler implements IWinRMRemoteExecutionResultHandler {
	private static final char CARRIAGE_RETURN_CHARACTER = '\r';

	/**
	 * Return the standard out buffer
	 * @return the standard out buffer
	 */
	public StringBuilder getStdOutBuffer() {
		// Returns the live buffer rather than a copy, so the caller sees later appends, and
		// changes the caller makes alter the handler's content.
		return m_stdOutBuffer;
	}
	
	/**
	 * Return the standard error buffer
	 * @return the standard error buffer
	 */
	public StringBuilder getStdErrBuffer() {
		return m_stdErrBuffer;
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.net.winrm.IWinRMRemoteExecutionResultHandler#receiveStdOut(java.lang.String)
	 */
	@Override
	public void receiveStdOut(String stdOut) {
		// The output of the WinRM shell is Base64 encoded.
		Base64 base64 = new Base64();
		// Each decoded byte becomes the one char of the same value (0x00 to 0xFF), without charset
		// decoding.
		byte[] decode = base64.decode(stdOut);
		char c;
		// Copy to buffer, filtering out the \r character
		for (int inner = 0; inner < decode.length; inner++) {
			c = (char) (decode[inner] & 0xFF);
			// Drops every carriage return, whether or not a line feed follows it. For example,
			// "a\r\nb" is stored as "a\nb".
			if (c != CARRIAGE_RETURN_CHARACTER) {
				m_stdOutBuffer.append(c);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belbeno.net.winrm.IWinRMRemoteExecutionResultHandler#receiveStdErr(java.lang.String)
	 */
	@Override
	public void receiveStdErr(String stdErr) {
		// The output of the WinRM shell is Base64 encoded.
		Base64 base64 = new Base64();
		byte[] decode = base64.decode(stdErr);
		char c;
		// Copy to buffer, filtering out the \r character
		for (int inner = 0; inner < decode.length; inner++) {
			c = (char) (decode[inner] & 0xFF);
			if (c != CARRIAGE_RETURN_CHARACTER) {
				m_stdErrBuffer.append(c);
			}
		}
	}
	
	
	/**
	 * Both buffers keep growing across calls; nothing in this class clears them.
	 */
	private final StringBuilder m_stdOutBuffer = new StringBuilder();
	
	private final StringBuilder m_stdErrBuffer  = new StringBuilder();

}
