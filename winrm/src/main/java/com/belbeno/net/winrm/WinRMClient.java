/*
 * Runs one command on a remote Windows host over WS-Management by posting SOAP messages through an
 * NTLM-authenticated Apache HTTP client. execute drives the sequence: createHttpClient builds a
 * fresh client for each call, then createShell, executeCommand and receiveOutput each build a
 * message with the WinRMMessageBuilder, post it through sendRequest and pull values out of the
 * reply through handleResponse and the precompiled XPath expressions. The shell id and command id
 * returned by the earlier steps are passed into the later messages. Cleanup always terminates the
 * command before deleting the shell, and then shuts the connection manager down. The URI,
 * credentials, HTTPS flag and connection timeout are instance state shared by every call on one
 * object.
 */
package com.belbeno.net.winrm;

import com.belbeno.net.winrm.exception.WinRMException;
import com.belbeno.net.winrm.exception.WinRMReturnException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.NodeList;

/**
 * Enables to execute a command remotely in a Windows operating system over
 * WS-Management (WinRM).
 * <p>
 * Authentication is done with NTLM. Over HTTPS, self-signed server
 * certificates are accepted and the host name is not verified.
 * </p>
 */
public class WinRMClient {

  /**
   * Message XPath extractors
   */
  private static final String SHELLID_XPATH_EXTRACTOR = "//*[local-name()='Selector'][@Name='ShellId']";
  /**
   * Every expression matches by local-name(), so the namespace prefixes the server picks do not
   * matter. The stdout and stderr expressions select every Stream element with that Name
   * attribute, so one reply can yield several chunks of output.
   */
  private static final String STDOUT_XPATH_EXTRACTOR = "//*[local-name()='Stream'][@Name='stdout']";
  private static final String STDERR_XPATH_EXTRACTOR = "//*[local-name()='Stream'][@Name='stderr']";
  /**
   * Read from the reply to the command message; executeCommand uses it only when exactly one
   * element matches.
   */
  private static final String COMMAND_ID_XPATH_EXTRACTOR = "//*[local-name()='CommandId']";
  // There are two possibilities when can determine the response is done
  // 1) An exit code is received
  private static final String EXIT_CODE_XPATH_EXTRACTOR = "//*[local-name()='CommandState'][@State='http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Done']/*[local-name()='ExitCode']";
  // 2) or when we receive this xml element with the done attribute in which
  // case no exit code will be available
  private static final String STREAM_DONE_XPATH_EXTRACTOR = "//*[local-name()='CommandState'][@State='http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Done']";
  // Widens the PowerShell buffer so that output lines longer than the
  // default width do not get truncated.
  private static final String SET_DEFAULT_SHELL_SIZE = "$host.UI.RawUI.BufferSize = new-object System.Management.Automation.Host.Size(512,50);";

  /**
   * HTTP client parameter constants
   */
  private static final String SOCKET_TIMEOUT_PARAM = "http.socket.timeout";
  /**
   * These are the string keys of the HttpClient parameters. createHttpClient sets the connection
   * timeout from m_httpClientConnectionTimeout and the socket timeout from the timeout passed to
   * execute, both in milliseconds.
   */
  private static final String CONNECTION_TIMEOUT_PARAM = "http.connection.timeout";

  /**
   * Compiled XPath expressions
   */
  private static XPathExpression ms_shellIdXpath;
  /**
   * Static, so every instance and thread shares the same compiled objects; this is why
   * handleResponse synchronizes on the expression before it evaluates it.
   */
  private static XPathExpression ms_stdoutXpath;
  private static XPathExpression ms_stderrXpath;
  private static XPathExpression ms_commandIdXpath;
  private static XPathExpression ms_exitCodeXpath;
  private static XPathExpression ms_streamDoneXpath;

  /**
   * Constants required for the NTLM authentication workaround
   */
  private static final String WINRM_NEGOTIATE_SCHEME = "Negotiate";
  /**
   * Compared as a prefix of the Server header of 401 responses, so only challenges from a WinRM
   * endpoint are rewritten.
   */
  private static final String WINRM_SERVERNAME = "Microsoft-HTTPAPI";
  /**
   * Default port of the https Scheme registered in configureTrust; HttpClient uses a scheme's
   * default port only when the target URI gives no port of its own.
   */
  private static final int DEFAULT_WINRM_HTTPS_PORT = 5986;
  private static final String HTTPS = "https";

  static {
    // Compiles each expression once when the class loads; handleResponse then evaluates them
    // against the SOAP body of every reply.
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      ms_shellIdXpath = xpath.compile(SHELLID_XPATH_EXTRACTOR);
      ms_stdoutXpath = xpath.compile(STDOUT_XPATH_EXTRACTOR);
      ms_stderrXpath = xpath.compile(STDERR_XPATH_EXTRACTOR);
      ms_commandIdXpath = xpath.compile(COMMAND_ID_XPATH_EXTRACTOR);
      ms_exitCodeXpath = xpath.compile(EXIT_CODE_XPATH_EXTRACTOR);
      ms_streamDoneXpath = xpath.compile(STREAM_DONE_XPATH_EXTRACTOR);
    } catch (XPathExpressionException exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Checks run in order: URI, user id, password, then host name, and the first failure throws.
   * isEmpty rejects both null and "", so an empty password is refused as well.
   */
  public WinRMClient(URI uri, String userId, String password, String hostName, String domainName)
      throws WinRMException {
    if (uri == null)
      throw new WinRMException("The target URI should not be null");
    if (StringUtils.isEmpty(userId))
      throw new WinRMException("The user Id should not be null");
    if (StringUtils.isEmpty(password))
      throw new WinRMException("The password should not be null");

    m_mb = new WinRMMessageBuilder();
    m_wsmanURI = uri;
    if (HTTPS.equalsIgnoreCase(m_wsmanURI.getScheme()))
      m_isHTTPSConn = true;
    else
      m_isHTTPSConn = false;
    if (StringUtils.isEmpty(hostName))
      throw new WinRMException("The hostname should not be null");

    // NTCredentials takes user, password, workstation and domain. When no domain is given, the
    // host name fills both the workstation and the domain: hostName "srv1" with an empty
    // domainName gives workstation "srv1" and domain "srv1".
    if (StringUtils.isEmpty(domainName)) {
      m_creds = new NTCredentials(userId, password, hostName, hostName);
    } else {
      m_creds = new NTCredentials(userId, password, hostName, domainName);
    }
  }

  /**
   * Entry point to execute a command in the remote Windows host
   * 
   * @param commandLine
   *          to execute the command
   * @param timeout
   *          the timeout after which the socket will time out
   * @param timeoutUnit
   *          the time units for the timeout
   * @param resultHandler
   *          callback hand to receive the STDOUT and STDERR output
   * @return the exit code of the command
   * @throws WinRMException
   *           when underlying communication errors occur
   */
  public int execute(String commandLine, long timeout, TimeUnit timeoutUnit,
      IWinRMRemoteExecutionResultHandler resultHandler) throws WinRMException {
    // Stays 0 when receiveOutput finds no exit code, for instance when the command ends without
    // one.
    int exitCode = 0;
    String shellId = null;
    String commandId = null;
    // The conversion truncates, so 1500 MILLISECONDS becomes 1 second. This value is written into
    // each SOAP message, while createHttpClient turns the raw timeout and unit into a socket
    // timeout in milliseconds.
    long timeoutInSeconds = timeoutUnit.toSeconds(timeout);
    // Created outside the try, so an IllegalArgumentException for a bad timeout reaches the caller
    // unwrapped, and there is nothing to clean up yet.
    AbstractHttpClient httpClient = createHttpClient(timeout, timeoutUnit);

    try {
      // Create a shell
      shellId = createShell(httpClient, timeoutInSeconds);
      // execute the command
      commandId = executeCommand(httpClient, shellId, timeoutInSeconds, commandLine);
      // Receive output; in this step, we are waiting for the command to be
      // executed
      exitCode = receiveOutput(httpClient, shellId, commandId, resultHandler, timeoutInSeconds);
    } catch (Exception exception) {
      // Every failure of the three steps, including a WinRMReturnException for a non-2xx status,
      // reaches the caller wrapped in a WinRMException.
      throw new WinRMException(exception);
    } finally {
      // Runs after success and after failure alike. terminateCommand and deleteShell each skip
      // their request when their id is still null, so cleanup goes only as far as setup got.
      try {
        // Cleanup: the order is important here:
        // if we first delete the shell, closing the command would not
        // be possible.
        terminateCommand(httpClient, shellId, commandId, timeoutInSeconds);
        deleteShell(httpClient, shellId, timeoutInSeconds);
      } catch (Exception exception) {
        // A cleanup failure is wrapped as well; because it is thrown from the finally block, it is
        // the exception the caller receives.
        throw new WinRMException(exception);
      } finally {
        // The inner finally shuts the connection manager down even when the terminate or delete
        // request fails.
        closeHttpClient(httpClient);
      }
    }

    return exitCode;
  }

  /**
   * Execute a Powershell command on the remote Windows host. This command
   * executes an embedded Powershell command ("powershell <command-line>" in a
   * traditional shell) which allows Powershell output to be streamed during
   * execution. This is done by using
   * {@link WinRMClient#execute(String, long, java.util.concurrent.TimeUnit, IWinRMRemoteExecutionResultHandler)}
   * .
   * 
   * @param psCommand
   *          the Powershell script to execute
   * @param timeout
   *          the timeout after which the socket will time out
   * @param timeoutUnit
   *          the time units for the timeout
   * @param resultHandler
   *          callback hand to receive the STDOUT and STDERR output
   * @return the exit code of the command
   * @throws WinRMException
   *           when underlying communication errors occur
   */
  public int executePowerShell(String psCommand, long timeout, TimeUnit timeoutUnit,
      IWinRMRemoteExecutionResultHandler resultHandler) throws WinRMException {
    // The command to execute contains embedded double-quotes, so we need to
    // escape them with a backslash for WinRM to interpret it correctly.
    String convertedPSCommand = psCommand.replace("\"", "\\\"");
    // Trace: psCommand Write-Host "hi" becomes Write-Host \"hi\", and the command line becomes
    // powershell "&{<buffer statement>Write-Host \"hi\"}". The &{...} block runs the buffer-size
    // statement first and the caller's script after it, in the same session.
    String commandLine = "powershell \"&{" + SET_DEFAULT_SHELL_SIZE + convertedPSCommand + "}\"";

    // A null psCommand throws a NullPointerException at replace, before any client is created or
    // any request is sent.
    return execute(commandLine, timeout, timeoutUnit, resultHandler);
  }

  /**
   * Get the HTTP connection timeout in milliseconds.
   * 
   * @return the HTTP connection timeout in milliseconds
   */
  public int getHttpConnectionTimeout() {
    // Read only inside createHttpClient, so a new value takes effect on the next execute call.
    return m_httpClientConnectionTimeout;
  }

  /**
   * Set the HTTP connection timeout in milliseconds
   * 
   * @param timeout
   *          the HTTP connection timeout in milliseconds
   */
  public void setHttpConnectionTimeout(int timeout) {
    // No range check is made here; the value is passed to the HttpClient parameter as given.
    m_httpClientConnectionTimeout = timeout;
  }

  /**
   * Creates a shell. The session will be stateful, i.e. a shell context has
   * been started
   * 
   * @param httpClient
   *          The HTTP client using to send requests to the server
   * @param timeout
   *          the timeout in seconds after which the message will time out
   * @return a newly generated shell Id
   * @throws Exception
   *           when underlying communication errors occur
   */
  private String createShell(AbstractHttpClient httpClient, long timeout) throws Exception {
    // Stays null unless the reply holds exactly one ShellId selector. With a null id,
    // executeCommand sends nothing and cleanup skips the shell.
    String shellId = null;
    // Create the message
    SOAPMessage soapMessage = m_mb.getCreateMessage(m_wsmanURI, timeout);
    // Send and get reponse from the server.
    SOAPMessage responseMessage = sendRequest(httpClient, m_mb.toString(soapMessage));
    // Hand-crafted XPath query on the request
    List<String> shellIdText = handleResponse(responseMessage, ms_shellIdXpath);
    // Zero matches and several matches are treated alike: no shell id is taken.
    if (shellIdText.size() == 1) {
      // extract the shell Id
      shellId = shellIdText.get(0);
    }
    return shellId;
  }

  /**
   * Executes a command on the remote host
   * 
   * @param httpClient
   *          The HTTP client using to send requests to the server
   * @param shellId
   *          identifier of the shell to execute the command against
   * @param timeout
   *          the timeout in seconds after which the message will time out
   * @param commandLine
   *          the command to execute
   * @return the command identifier
   * @throws Exception
   *           when underlying communication errors occur
   * 
   */
  private String executeCommand(AbstractHttpClient httpClient, String shellId, long timeout,
      String commandLine) throws Exception {
    // Null when no shell exists or when the reply does not hold exactly one CommandId.
    // receiveOutput then skips polling and returns 0.
    String commandId = null;
    // The shell has already been create, should have a not null shell id
    if (shellId != null) {
      // Create SOAP message and send it
      SOAPMessage soapCommandMessage = m_mb.getCommandMessage(m_wsmanURI, timeout, shellId,
          commandLine);
      // Send and get reponse from the server.
      SOAPMessage responseMessage = sendRequest(httpClient, m_mb.toString(soapCommandMessage));
      // Hand-crafted XPath query on the request
      List<String> commandIdText = handleResponse(responseMessage, ms_commandIdXpath);
      if (commandIdText.size() == 1) {
        // extract the Command Id
        commandId = commandIdText.get(0);
      }
    }
    return commandId;
  }

  /**
   * Receives output of the command execution
   * 
   * @param httpClient
   *          The HTTP client using to send requests to the server
   * @param shellId
   *          the shell identifier
   * @param commandId
   *          the command identifier
   * @param resultHandler
   *          the callback handler to receive results
   * @param timeout
   *          the timeout in seconds after which the message will time out
   * @return the command exit code
   * @throws Exception
   *           when underlying communication errors occur
   */
  private int receiveOutput(AbstractHttpClient httpClient, String shellId, String commandId,
      IWinRMRemoteExecutionResultHandler resultHandler, long timeout) throws Exception {
    // Returned unchanged when the command finishes without an ExitCode element or when the loop
    // never runs.
    int exitCode = 0;
    // Without a result handler the output is taken by one that nobody reads, so that the
    // command still runs to its end and gives its exit code.
    if (resultHandler == null)
      resultHandler = new WinRMRemoteExecutionResultHandler();

    // Built once and sent unchanged on every poll, because the shell id, command id and timeout
    // stay the same for the whole wait.
    SOAPMessage soapReceiveMessage = m_mb.getReceiveOutputMessage(m_wsmanURI, timeout, shellId,
        commandId);
    // commandId never changes inside the loop. A null id returns 0 without any request, and
    // otherwise the loop ends only at the break or when a request throws.
    while (commandId != null) {
      // Send and get reponse from the server.
      SOAPMessage responseMessage = sendRequest(httpClient, m_mb.toString(soapReceiveMessage));
      // stdout first
      List<String> responseStdOut = handleResponse(responseMessage, ms_stdoutXpath);
      // Chunks go to the handler in document order. All stdout of one reply is delivered before
      // any stderr of that reply, so how the two streams interleave is lost inside a single reply.
      for (int index = 0; index < responseStdOut.size(); index++) {
        resultHandler.receiveStdOut(responseStdOut.get(index));
      }
      // then stderr
      List<String> responseStdErr = handleResponse(responseMessage, ms_stderrXpath);
      for (int index = 0; index < responseStdErr.size(); index++) {
        resultHandler.receiveStdErr(responseStdErr.get(index));
      }
      // Command is still running. Need to keep polling if there is no exit
      // code & done attribute.
      List<String> responseStateDone = handleResponse(responseMessage, ms_streamDoneXpath);
      // A reply without the Done state triggers the next Receive at once, with no pause between
      // polls. Each wait is bounded only by the timeout in the message and by the socket timeout.
      if (responseStateDone.isEmpty()) {
        continue;
      }
      // Extract the exit code; it is only used when exactly one value is
      // present
      List<String> exitCodeText = handleResponse(responseMessage, ms_exitCodeXpath);
      // Exactly one ExitCode is parsed, so "3" becomes 3. Non-numeric text throws a
      // NumberFormatException, which execute wraps. A Done reply with no ExitCode keeps the
      // default 0.
      if (exitCodeText.size() == 1) {
        exitCode = Integer.parseInt(exitCodeText.get(0));
      }
      // We got what we needed, break
      break;
    }
    return exitCode;
  }

  /**
   * Terminate a command on the remote host.
   * 
   * @param httpClient
   *          the HTTP client.
   * @param shellId
   *          the Shell id.
   * @param commandId
   *          the Command id.
   * @param timeout
   *          the timeout.
   * @throws Exception
   *           the thrown exception.
   */
  private void terminateCommand(AbstractHttpClient httpClient, String shellId, String commandId,
      long timeout) throws Exception {
    // The command has already been launched
    if (shellId != null && commandId != null) {
      // Create SOAP message and send it
      SOAPMessage soapTerminateCommandMessage = m_mb.getTerminateCommandMessage(m_wsmanURI,
          timeout, shellId, commandId);
      // The reply body is ignored, but a non-2xx status still throws through sendRequest, and
      // execute wraps that exception.
      sendRequest(httpClient, m_mb.toString(soapTerminateCommandMessage));
    }
  }

  /**
   * Delete a shell on the remote host.
   * 
   * @param httpClient
   *          the HTTPClient.
   * @param shellId
   *          the shell ID.
   * @param timeout
   *          the timeout.
   * @throws Exception
   *           the thrown exception.
   */
  private void deleteShell(AbstractHttpClient httpClient, String shellId, long timeout)
      throws Exception {
    if (shellId != null) {
      // delete the shell created
      SOAPMessage soapDeleteMessage = m_mb.getDeleteMessage(m_wsmanURI, timeout, shellId);
      // Sent only after terminateCommand, because the command must be closed while its shell still
      // exists.
      sendRequest(httpClient, m_mb.toString(soapDeleteMessage));
    }
  }

  /**
   * Handles a response to extract information required by other WinRM operations
   * 
   * @param responseMessage
   *          the response message to query
   * @param xpathExpr
   *          XPath expression of the data to retrieve from the request
   * @return a possibly empty {@link List} with the retrieved data.
   * @throws Exception
   *           the exception thrown.
   */
  private List<String> handleResponse(SOAPMessage responseMessage, XPathExpression xpathExpr)
      throws Exception {
    Object result;
    // xpath.evaluate is not thread safe, synchronize.
    synchronized (xpathExpr) {
      // Only the SOAP body is searched, never the header. The lock is taken on the shared static
      // expression because XPathExpression objects are not guaranteed to be thread-safe.
      result = xpathExpr.evaluate(responseMessage.getSOAPBody(), XPathConstants.NODESET);
    }
    NodeList nodes = (NodeList) result;
    // Returns an empty list when nothing matches, and callers test its size. getTextContent joins
    // the text of every descendant of each matched node.
    List<String> responseTexts = new LinkedList<String>();
    for (int index = 0; index < nodes.getLength(); index++) {
      responseTexts.add(nodes.item(index).getTextContent());
    }
    return responseTexts;
  }

  /**
   * sends a request to the remote host
   * 
   * @param httpClient
   *          The HTTP client using to send requests to the server
   * @param soapRequest
   *          the message to send as a {@link String}
   * @return the server response as a {@link SOAPMessage}
   * @throws Exception
   *           when underlying communication errors occur
   */
  private SOAPMessage sendRequest(AbstractHttpClient httpClient, String soapRequest)
      throws Exception {
    // Prepare the request
    HttpPost post = new HttpPost(m_wsmanURI);
    // The body is encoded as UTF-8 and labelled application/soap+xml with the matching charset,
    // the media type that SOAP 1.2 uses.
    StringEntity entity = new StringEntity(soapRequest, HTTP.UTF_8);
    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/soap+xml"
        + ";charset=" + HTTP.UTF_8));
    post.setEntity(entity);
    // Send and get reponse from the server.
    BasicHttpContext context = new BasicHttpContext();
    // Every request gets a new context whose user token is the credentials object, so connection
    // reuse is keyed to the same identity across requests.
    context.setAttribute(ClientContext.USER_TOKEN, m_creds);
    HttpResponse response = httpClient.execute(post, context);
    // The status is read before the body is parsed, so it can go into the exception whether
    // parsing succeeds or fails.
    int statusCode = response.getStatusLine().getStatusCode();
    SOAPMessage responseMessage = null;
    try {
      // The body is parsed even for error statuses, so a 500 reply carrying a SOAP fault produces
      // WinRMReturnException(500, fault XML). When parsing or serializing fails, that exception's
      // message takes the body's place.
      responseMessage = getResponseMessageFromResponse(response);
      String responseString = m_mb.toString(responseMessage);
      if (statusCode < 200 || statusCode >= 300) {
        throw new WinRMReturnException(statusCode, responseString);
      }
    } catch (TransformerException | IllegalStateException | IOException | SOAPException exception) {
      throw new WinRMReturnException(statusCode, exception.getLocalizedMessage());
    }
    return responseMessage;
  }

  /**
   * Transform a server HTTP response into a SOAP message
   * 
   * @param response
   *          the response from sever
   * @return the SOAP message extracted from the response
   * @throws IllegalStateException
   *           when underlying communication errors occur
   * @throws IOException
   *           when underlying communication errors occur
   * @throws SOAPException
   *           when building the SOAP message fails
   */
  private SOAPMessage getResponseMessageFromResponse(HttpResponse response)
      throws IllegalStateException, IOException, SOAPException {
    // The HTTP headers are copied into MIME headers so that the factory sees the reply's content
    // type together with the body stream.
    InputStream responseContent = response.getEntity().getContent();
    MimeHeaders mimeHeaders = new MimeHeaders();
    for (Header header : response.getAllHeaders()) {
      mimeHeaders.addHeader(header.getName(), header.getValue());
    }
    // A SOAP 1.2 factory is used to match the application/soap+xml content exchanged in
    // sendRequest.
    MessageFactory messageFactory = MessageFactory.newInstance("SOAP 1.2 Protocol");
    SOAPMessage responseMessage = messageFactory.createMessage(mimeHeaders, responseContent);
    return responseMessage;
  }

  /**
   * ONLY TO BE USED FOR HTTPS. Configure HTTPS trust.
   * 
   * @param httpClient
   *          the HttpClient to configure
   * @throws NoSuchAlgorithmException
   *           when the SSL context cannot be created
   * @throws KeyManagementException
   *           when the SSL context cannot be initialized
   * @throws KeyStoreException
   *           when the key store cannot be accessed
   * @throws UnrecoverableKeyException
   *           when a key cannot be recovered
   */
  private void configureTrust(AbstractHttpClient httpClient) throws NoSuchAlgorithmException,
      KeyManagementException, KeyStoreException, UnrecoverableKeyException {
    // Plain HTTP keeps the default scheme registry unchanged.
    if (!m_isHTTPSConn) {
      return;
    }
    // Create a new SSL Socket Factory that uses the self-signed
    // strategy.
    TrustStrategy trustStrategy = new TrustSelfSignedStrategy();
    X509HostnameVerifier hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
    SSLSocketFactory socketFactory = new SSLSocketFactory(trustStrategy, hostnameVerifier);
    Scheme scheme = new Scheme(HTTPS, DEFAULT_WINRM_HTTPS_PORT, socketFactory);
    // Registering under the name "https" replaces the client's default https scheme, so every
    // HTTPS request of this client goes through this socket factory.
    httpClient.getConnectionManager().getSchemeRegistry().register(scheme);
  }

  /**
   * Create the HTTP client for this connection.
   * 
   * @param socketTimeout
   *          The socket timeout for the HTTP client to use. A timeout value of
   *          zero is interpreted as an infinite timeout.
   * @param socketTimeoutUnit
   *          the time units for the socketTimeout.
   * @return the reference to the new HTTP Client.
   */
  private AbstractHttpClient createHttpClient(long socketTimeout, TimeUnit socketTimeoutUnit) {
    // Trace: 30 SECONDS becomes 30000 ms. Negative values, and values above Integer.MAX_VALUE ms,
    // are rejected because the HttpClient parameter is an int; 0 means no socket timeout.
    Long socketTimeoutInMS = socketTimeoutUnit.toMillis(socketTimeout);

    if (socketTimeoutInMS < 0 || socketTimeoutInMS > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Invalid timeout: " + socketTimeoutInMS);

    // A new client for each execute call, so no connection state carries over between commands.
    AbstractHttpClient httpClient = new DefaultHttpClient();
    httpClient.getParams().setParameter(CONNECTION_TIMEOUT_PARAM, m_httpClientConnectionTimeout);
    httpClient.getParams().setParameter(SOCKET_TIMEOUT_PARAM, socketTimeoutInMS.intValue());

    try {
      // When trust setup fails, the flag is cleared on the instance itself, so later calls on the
      // same object skip configureTrust as well.
      configureTrust(httpClient);
    } catch (GeneralSecurityException exception) {
      // If trust configuration fails, revert back to HTTP which will
      // fail ultimately with an HTTP exception. This is just a safeguard
      // to ensure we call the same underlying exception
      m_isHTTPSConn = false;
    }

    // Prefer NTLM authentication
    List<String> authpref = new ArrayList<String>();
    // NTLM is the only scheme listed, so the client answers no other challenge when credentials
    // are requested.
    authpref.add(AuthPolicy.NTLM);

    // The credentials apply to any host, port and realm, but only to the NTLM scheme.
    httpClient.getCredentialsProvider().setCredentials(
        new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM,
            AuthPolicy.NTLM), m_creds);
    // WinRM announces Windows Negotiate (SPNEGO), which the apache httpclient
    // does not handle here, so NTLM is set as the preferred scheme.
    httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);

    // register the httpResponse interceptor, this will be invoked BEFORE the
    // WWW-Authenticate header is verified by the httpClient (which does the
    // NTLM auth)
    httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

      // Only 401 replies whose Server header starts with WINRM_SERVERNAME are changed. Every
      // "Negotiate" in the first WWW-Authenticate header becomes "NTLM", and setHeader leaves that
      // single rewritten header in place of all headers of that name.
      public void process(final HttpResponse response, final HttpContext context)
          throws HttpException, IOException {
        final int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
          Header server = response.getFirstHeader(HTTP.SERVER_HEADER);
          // Only rewrite responses that originated from a WinRM endpoint.
          if (server != null && server.getValue().startsWith(WINRM_SERVERNAME)) {
            // http.client needs to see the WWW-Authenticate header with
            // supported mechanisms BEFORE processing the authentication.
            Header challenge = response.getFirstHeader(AUTH.WWW_AUTH);
            if (challenge != null && challenge.getValue().indexOf(WINRM_NEGOTIATE_SCHEME) >= 0) {
              // Map Negotiate to NTLM
              response.setHeader(AUTH.WWW_AUTH, challenge.getValue().replace(WINRM_NEGOTIATE_SCHEME,
                  AuthPolicy.NTLM));
            }
          }
        }
      }
    });

    // add interceptor on client to map the NTLM authorization back to
    // Negotiate, as expected by the WinRM endpoint.
    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

      // Reverses the mapping on outgoing requests: an Authorization header such as "NTLM <token>"
      // is sent as "Negotiate <token>", the scheme the endpoint announced.
      public void process(final HttpRequest request, final HttpContext context)
          throws HttpException, IOException {

        Header challenge = request.getFirstHeader(AUTH.WWW_AUTH_RESP);
        if (challenge != null && challenge.getValue().indexOf(AuthPolicy.NTLM) >= 0) {
          // Map NTLM to Negotiate
          request.setHeader(AUTH.WWW_AUTH_RESP, challenge.getValue().replace(AuthPolicy.NTLM,
              WINRM_NEGOTIATE_SCHEME));
        }
      }
    });

    return httpClient;
  }

  /**
   * Close the apache HttpClient
   * 
   * @param httpClient
   *          the HttpClient to pass
   */
  private void closeHttpClient(AbstractHttpClient httpClient) {
    // Shutting the connection manager down closes every connection the client opened, which is why
    // execute runs this step in its innermost finally.
    if (httpClient != null) {
      httpClient.getConnectionManager().shutdown();
    }
    httpClient = null;
  }

  /**
   * Connection timeout in milliseconds; createHttpClient reads it on each execute call, and the
   * default is 10000.
   */
  private int m_httpClientConnectionTimeout = 10000;
  /**
   * Not final because createHttpClient clears it when the trust configuration fails.
   */
  private boolean m_isHTTPSConn;
  private final WinRMMessageBuilder m_mb;
  // The WS Management URI
  private final URI m_wsmanURI;
  /**
   * Used twice: as the NTLM credentials in the credentials provider, and as the user token of each
   * request context in sendRequest.
   */
  private final Credentials m_creds;
}
