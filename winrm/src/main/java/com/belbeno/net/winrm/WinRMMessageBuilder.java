package com.belbeno.net.winrm;

import com.belbeno.net.winrm.enumeration.WinRMActionEnumeration;
import com.belbeno.net.winrm.enumeration.WinRMNamespaceEnumeration;
import com.belbeno.net.winrm.enumeration.WinRMOptionEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class WinRMMessageBuilder.
 */
public class WinRMMessageBuilder {

	/** The Constant REPLY_TO_ADDRESS. */
	private static final String REPLY_TO_ADDRESS = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous"; //$NON-NLS-1$

	/** The Constant RESOURCE_URI. */
	private static final String RESOURCE_URI = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/cmd"; //$NON-NLS-1$

	/** The Constant DEFAULT_MAX_ENV_SIZE. */
	private static final int DEFAULT_MAX_ENV_SIZE = 153600;

	/** The Constant DEFAULT_LOCALE. */
	private static final String DEFAULT_LOCALE = "en-US"; //$NON-NLS-1$

	/**
	 * Instantiates a new winRM message builder.
	 */
	public WinRMMessageBuilder() {

	}

	/**
	 * Gets the common SOAP message.
	 *
	 * @param uri the URI
	 * @param timeout the operation timeout in seconds
	 * @param shellId the shell id
	 * @param action the action
	 * @param optionSet the options, may be null
	 *
	 * @return the common SOAP message
	 * @throws SOAPException the SOAP exception
	 */
	private SOAPMessage getCommonSoapMessage(URI uri, long timeout, String shellId, WinRMActionEnumeration action, Map<WinRMOptionEnumeration, String> optionSet)
			throws SOAPException {
		// Soap Envelope
		MessageFactory messageFactory = MessageFactory.newInstance("SOAP 1.2 Protocol"); //$NON-NLS-1$
		// The mustUnderstand attribute name below uses the SOAP 1.2 envelope namespace, so it only
		// matches this protocol; a SOAP 1.1 factory would need a different namespace there.
		SOAPMessage soapMessage = messageFactory.createMessage();

		// Header
		SOAPHeader soapHeader = soapMessage.getSOAPHeader();
		QName mustUnderstand = new QName("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand"); //$NON-NLS-1$ //$NON-NLS-2$

		// TO
		WinRMNamespaceEnumeration wsmanNS = WinRMNamespaceEnumeration.NS_WS_MANAGEMENT;
		WinRMNamespaceEnumeration addressNS = WinRMNamespaceEnumeration.NS_WS_ADDRESSING;

		SOAPHeaderElement toHeader = soapHeader.addHeaderElement(
				new QName(addressNS.getURI(), "To", addressNS.getPrefix())); //$NON-NLS-1$
		toHeader.setValue(uri.toString());

		// Reply To
		SOAPHeaderElement replyTo = soapHeader.addHeaderElement(
				new QName(addressNS.getURI(), "ReplyTo", addressNS.getPrefix())); //$NON-NLS-1$
		SOAPElement addressElement = replyTo.addChildElement(new QName(addressNS.getURI(), "Address", //$NON-NLS-1$
				addressNS.getPrefix()));
		// mustUnderstand is set on the Address child here, not on the ReplyTo header element
		// itself.
		addressElement.addAttribute(mustUnderstand, "true"); //$NON-NLS-1$
		addressElement.addTextNode(REPLY_TO_ADDRESS);

		// ResourceURI
		SOAPHeaderElement resourceURI = soapHeader.addHeaderElement(
				new QName(wsmanNS.getURI(), "ResourceURI", wsmanNS.getPrefix())); //$NON-NLS-1$
		resourceURI.addAttribute(mustUnderstand, "true"); //$NON-NLS-1$
		resourceURI.addTextNode(RESOURCE_URI);

		// MaxEnvelopeSize
		SOAPElement maxEnvelopeSize = soapHeader.addChildElement(
				new QName(wsmanNS.getURI(), "MaxEnvelopeSize", wsmanNS.getPrefix())); //$NON-NLS-1$
		maxEnvelopeSize.addAttribute(mustUnderstand, "true"); //$NON-NLS-1$
		maxEnvelopeSize.addTextNode(String.valueOf(DEFAULT_MAX_ENV_SIZE));

		// MessageID
		SOAPElement messageId = soapHeader.addChildElement(
				new QName(addressNS.getURI(), "MessageID", addressNS.getPrefix())); //$NON-NLS-1$
		// A fresh random UUID is generated on every call, so two messages built with identical
		// arguments still carry different MessageIDs.
		messageId.addTextNode("uuid:" + UUID.randomUUID().toString()); //$NON-NLS-1$

		// Locale
		SOAPElement locale = soapHeader.addChildElement(
				new QName(wsmanNS.getURI(), "Locale", wsmanNS.getPrefix())); //$NON-NLS-1$
		locale.addAttribute(mustUnderstand, "false"); //$NON-NLS-1$
		// createQName with prefix "xml" yields an xml:lang attribute holding the locale.
		locale.addAttribute(locale.createQName("lang", "xml"), DEFAULT_LOCALE); //$NON-NLS-1$ //$NON-NLS-2$

		// OperationTimeout
		SOAPElement operationTimeout = soapHeader.addChildElement(
				new QName(wsmanNS.getURI(), "OperationTimeout", wsmanNS.getPrefix())); //$NON-NLS-1$
		// Formats the timeout as a duration with a fixed fractional part. For example, 60 becomes
		// "PT60.000S" and 0 becomes "PT0.000S". The value is inserted unchecked, so -5 becomes
		// "PT-5.000S".
		operationTimeout.addTextNode(String.format("PT%d.000S", timeout)); //$NON-NLS-1$

		// Action
		SOAPElement actionElement = soapHeader.addChildElement(
				new QName(addressNS.getURI(), "Action", addressNS.getPrefix())); //$NON-NLS-1$
		actionElement.addAttribute(mustUnderstand, "true"); //$NON-NLS-1$
		actionElement.addTextNode(action.getUri());

		// SelectorSet
		if (!StringUtils.isEmpty(shellId)) {
			SOAPElement selectorSetElement = soapHeader.addChildElement(
					new QName(wsmanNS.getURI(), "SelectorSet", wsmanNS.getPrefix())); //$NON-NLS-1$
			SOAPElement selectorElement = selectorSetElement.addChildElement(
					new QName(wsmanNS.getURI(), "Selector", wsmanNS.getPrefix())); //$NON-NLS-1$
			// Shell Id
			selectorElement.addAttribute(selectorElement.createQName("Name", wsmanNS.getPrefix()), //$NON-NLS-1$
					"ShellId"); //$NON-NLS-1$
			selectorElement.addTextNode(shellId);
		}

		// optionSet
		if (optionSet != null && !optionSet.isEmpty()) {
			SOAPElement optionSetElement = soapHeader.addChildElement(
					new QName(wsmanNS.getURI(), "OptionSet", wsmanNS.getPrefix())); //$NON-NLS-1$
			SOAPElement optionElement;
			for (Map.Entry<WinRMOptionEnumeration, String> option : optionSet.entrySet()) {
				optionElement = optionSetElement.addChildElement(
						new QName(wsmanNS.getURI(), "Option", wsmanNS.getPrefix())); //$NON-NLS-1$
				optionElement.addAttribute(optionElement.createQName("Name", wsmanNS.getPrefix()), option.getKey().getOption()); //$NON-NLS-1$
				optionElement.addTextNode(option.getValue());
			}
		}

		// The body is left empty here; each public builder adds its own body content, and the
		// delete message sends none.
		return soapMessage;
	}

	/**
	 * Gets the creates the message.
	 *
	 * @param uri the URI
	 *
	 * @return the creates the message
	 *
	 * @throws SOAPException the SOAP exception
	 */
	public SOAPMessage getCreateMessage(URI uri, long timeout)
			throws SOAPException {
		Map<WinRMOptionEnumeration, String> commandOption = new HashMap<WinRMOptionEnumeration, String>();
		// Option values are sent verbatim as strings.
		commandOption.put(WinRMOptionEnumeration.WINRS_NOPROFILE, "FALSE"); //$NON-NLS-1$
		commandOption.put(WinRMOptionEnumeration.WINRS_CODEPAGE, "437"); //$NON-NLS-1$
		// Passes a null shellId because this request opens the shell, so the message carries no
		// ShellId selector.
		SOAPMessage soapMessage = getCommonSoapMessage(uri, timeout, null, WinRMActionEnumeration.WS_CREATE,
				commandOption);
		SOAPBody soapBody = soapMessage.getSOAPBody();
		SOAPElement shellElement = soapBody.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "Shell", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		SOAPElement inputElement = shellElement.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "InputStreams", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		// These stream names are the ones later requested by name in the Receive message; they
		// must stay in step with "stdout stderr" there.
		inputElement.addTextNode("stdin"); //$NON-NLS-1$
		SOAPElement outputElement = shellElement.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "OutputStreams", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		outputElement.addTextNode("stdout stderr"); //$NON-NLS-1$

		return soapMessage;
	}

	/**
	 * Gets the command message.
	 *
	 * @param uri the URI
	 * @param shellId the shell id
	 * @param command the command
	 *
	 * @return the command message
	 * @throws SOAPException the SOAP exception
	 */
	public SOAPMessage getCommandMessage(URI uri, long timeout, String shellId, String command) throws SOAPException {

		Map<WinRMOptionEnumeration, String> commandOption = new HashMap<WinRMOptionEnumeration, String>();
		commandOption.put(WinRMOptionEnumeration.WINRS_CONSOLEMODE_STDIN, "TRUE"); //$NON-NLS-1$
		// The shellId must identify a shell opened by a create message, or the command has no
		// shell to run in.
		SOAPMessage soapMessage = getCommonSoapMessage(uri, timeout, shellId, WinRMActionEnumeration.WS_COMMAND,
				commandOption);

		SOAPBody soapBody = soapMessage.getSOAPBody();
		SOAPElement commandLineElement = soapBody.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "CommandLine", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		SOAPElement commandElement = commandLineElement.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "Command", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		// Wraps the command in double quotes. For example, dir is sent as "dir". Any characters
		// already inside the command, quotes included, are passed through unchanged.
		commandElement.addTextNode("\"" + command + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return soapMessage;

	}

	/**
	 * Gets the receive output message.
	 *
	 * @param uri the URI
	 * @param shellId the shell id
	 * @param commandId the command id
	 *
	 * @return the receive output message
	 * @throws SOAPException the SOAP exception
	 */
	public SOAPMessage getReceiveOutputMessage(URI uri, long timeout, String shellId, String commandId) throws SOAPException {

		// Receive carries no option set, only the ShellId selector and the stream request below.
		SOAPMessage soapMessage = getCommonSoapMessage(uri, timeout, shellId, WinRMActionEnumeration.WS_RECEIVE, null);

		SOAPBody soapBody = soapMessage.getSOAPBody();
		SOAPElement receiveElement = soapBody.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "Receive", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		SOAPElement desiredStreamElement = receiveElement.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "DesiredStream", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		// The CommandId attribute ties this receive to one command within the shell selected by
		// shellId.
		desiredStreamElement.addAttribute(desiredStreamElement.createQName("CommandId", //$NON-NLS-1$
				WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()), commandId);
		desiredStreamElement.addTextNode("stdout stderr"); //$NON-NLS-1$
		return soapMessage;

	}

	/**
	 * Gets the terminate command message.
	 *
	 * @param uri the URI
	 * @param shellId the shell id
	 * @param commandId the command id
	 *
	 * @return the terminate command message
	 * @throws SOAPException the SOAP exception
	 */
	public SOAPMessage getTerminateCommandMessage(URI uri, long timeout, String shellId, String commandId) throws SOAPException {

		// A Signal carrying the terminate code stops the command named by commandId; the shell
		// stays selected by shellId.
		SOAPMessage soapMessage = getCommonSoapMessage(uri, timeout, shellId, WinRMActionEnumeration.WS_SIGNAL, null);

		SOAPBody soapBody = soapMessage.getSOAPBody();
		SOAPElement signalElement = soapBody.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "Signal", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		signalElement.addAttribute(signalElement.createQName("CommandId", //$NON-NLS-1$
				WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()), commandId);
		SOAPElement codeElement = signalElement.addChildElement(
				new QName(WinRMNamespaceEnumeration.NS_WIN_SHELL.getURI(), "Code", //$NON-NLS-1$
						WinRMNamespaceEnumeration.NS_WIN_SHELL.getPrefix()));
		codeElement.addTextNode("http://schemas.microsoft.com/wbem/wsman/1/windows/shell/signal/terminate"); //$NON-NLS-1$
		return soapMessage;
	}

	/**
	 * Gets the delete message.
	 *
	 * @param uri the URI
	 * @param shellId the shell id
	 *
	 * @return the delete message
	 * @throws SOAPException the SOAP exception
	 */
	public SOAPMessage getDeleteMessage(URI uri, long timeout, String shellId) throws SOAPException {

		// Delete needs only the headers; the ShellId selector names the shell to close, so the
		// body stays empty.
		SOAPMessage soapMessage = getCommonSoapMessage(uri, timeout, shellId, WinRMActionEnumeration.WS_DELETE, null);

		return soapMessage;

	}

	/**
	 * To string with specified indent .
	 * @param message The message.
	 * @param indent The indent
	 * @return A String.
	 * @throws IOException Propagated.
	 * @throws SOAPException Propagated.
	 * @throws TransformerException Propagated.
	 */
	public String toString(SOAPMessage message, int indent) throws IOException, SOAPException, TransformerException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(new StringWriter());
		// The message is first written to bytes, then re-parsed by an identity transform, because
		// only the transform step applies indentation.
		message.writeTo(baos);// Output
		byte[] bytes = baos.toByteArray();
		// If the message writes no bytes, the transform is skipped and an empty string is
		// returned.
		if (bytes.length > 0) {
			TransformerFactory tf = TransformerFactory.newInstance();
			// "indent-number" is an attribute specific to the factory implementation; a factory
			// that does not recognise it throws IllegalArgumentException.
			tf.setAttribute("indent-number", indent); // number of whitespace to use
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			StreamSource streamSource = new StreamSource(new ByteArrayInputStream(bytes));
			transformer.transform(streamSource, result);
		}
		return result.getWriter().toString();
	}
	
	/**
	 * To string with default 2 indents.
	 * @param message The message.
	 * @return A String.
	 * @throws IOException Propagated.
	 * @throws SOAPException Propagated.
	 * @throws TransformerException Propagated.
	 */
	public String toString(SOAPMessage message) throws IOException, SOAPException, TransformerException {
		// Defaults to an indent of 2.
		return toString(message, 2);
	}

}
