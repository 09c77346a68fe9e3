/*
 * STAND-IN, not part of the library: a small WinRM (WS-Management) server in place of a Windows
 * host, so that WinRMClient can be tried and tested on this machine. It needs only the JDK:
 *
 *   java stubs/WinRMStandIn.java <port> <user> [https]
 *
 * It listens on 127.0.0.1 (port 0 takes a free one), prints "listening on <uri>", and serves
 * /wsman over HTTP, or over HTTPS with a self-signed key that keytool makes at start. Sign-in is
 * NTLM under the Negotiate name, as a Windows endpoint does it; the user name is checked and the
 * password is not. Commands run with sh where Windows would use cmd, so there is no PowerShell.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WinRMStandIn
{
	private static final String SHELL_NS = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";

	private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

	public static void main(final String[] args)
		throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("Usage: java stubs/WinRMStandIn.java port user [https]");
			System.exit(1);
		}
		ms_user = args[1];
		final boolean https = (args.length > 2) && "https".equalsIgnoreCase(args[2]);
		final InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
		final HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);

		if (https)
			((HttpsServer)server).setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.createContext("/wsman", WinRMStandIn::handle);
		server.start();
		System.out.println("listening on " + (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/wsman");
	}

	/**
	 * Makes a self-signed RSA key with the JDK's keytool and returns a server context that uses it.
	 */
	private static SSLContext selfSignedContext()
		throws Exception
	{
		final Path store = Files.createTempFile("winrm-stand-in", ".p12");
		Files.delete(store);
		final String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		final Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "winrm", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", new String(KEY_PASSWORD)).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		if (process.waitFor() != 0)
			throw new IllegalStateException("keytool could not make a key");

		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store))
		{
			keyStore.load(in, KEY_PASSWORD);
		}
		Files.delete(store);
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_PASSWORD);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(final HttpExchange exchange)
		throws IOException
	{
		final byte[] request = exchange.getRequestBody().readAllBytes();
		exchange.getResponseHeaders().set("Server", "Microsoft-HTTPAPI/2.0");
		if (!signedIn(exchange))
		{
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}

		final String body;
		try
		{
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			final Document envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			final String action = envelope.getElementsByTagNameNS("*", "Action").item(0).getTextContent().trim();
			body = reply(action.substring(action.lastIndexOf('/') + 1), envelope);
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}

		final byte[] reply = ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:w=\"http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd\" xmlns:rsp=\"" + SHELL_NS + "\">"
				+ "<s:Header/><s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/**
	 * NTLM sign-in under the Negotiate name, one connection at a time. Sets the challenge header
	 * and returns false where the connection is not (yet) signed in.
	 */
	private static boolean signedIn(final HttpExchange exchange)
	{
		final String connection = exchange.getRemoteAddress().toString();
		if (ms_signedIn.contains(connection))
			return true;

		final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		final byte[] token = ((authorization != null) && authorization.startsWith("Negotiate "))
				? Base64.getDecoder().decode(authorization.substring(10).trim()) : new byte[0];
		final ByteBuffer message = ByteBuffer.wrap(token).order(ByteOrder.LITTLE_ENDIAN);
		final int type = (token.length >= 12) ? message.getInt(8) : 0;

		if ((type == 3) && ms_user.equalsIgnoreCase(userName(message)))
		{
			ms_signedIn.add(connection);
			return true;
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", (type == 1) ? "Negotiate " + challenge() : "Negotiate");
		return false;
	}

	/**
	 * An NTLM type-2 message: no target name or target information, Unicode, NTLM and extended
	 * session security, and a random challenge.
	 */
	private static String challenge()
	{
		final byte[] nonce = new byte[8];
		ms_random.nextBytes(nonce);
		final ByteBuffer message = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
		message.putShort((short)0).putShort((short)0).putInt(48);
		message.putInt(0x00088201).put(nonce).putLong(0);
		message.putShort((short)0).putShort((short)0).putInt(48);
		return Base64.getEncoder().encodeToString(message.array());
	}

	/**
	 * The user name of an NTLM type-3 message: its security buffer at offset 36, in UTF-16LE when
	 * the message's flags say Unicode.
	 */
	private static String userName(final ByteBuffer message)
	{
		final int length = message.getShort(36) & 0xFFFF;
		final int offset = message.getInt(40);
		final boolean unicode = (message.getInt(60) & 1) != 0;
		return new String(message.array(), offset, length, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
	}

	private static String reply(final String action, final Document envelope)
		throws Exception
	{
		switch (action)
		{
		case "Create":
			return "<x:ResourceCreated xmlns:x=\"http://schemas.xmlsoap.org/ws/2004/09/transfer\"><w:SelectorSet>"
					+ "<w:Selector Name=\"ShellId\">" + UUID.randomUUID().toString().toUpperCase() + "</w:Selector>"
					+ "</w:SelectorSet></x:ResourceCreated>";
		case "Command":
		{
			String commandLine = envelope.getElementsByTagNameNS(SHELL_NS, "Command").item(0).getTextContent();
			// Take off the one pair of double quotes that the client puts around the command line
			if ((commandLine.length() >= 2) && commandLine.startsWith("\"") && commandLine.endsWith("\""))
				commandLine = commandLine.substring(1, commandLine.length() - 1);
			final Path stdout = Files.createTempFile("winrm-stand-in", ".out");
			final Path stderr = Files.createTempFile("winrm-stand-in", ".err");
			// sh reads the command line from a file in UTF-8, so that no locale changes its characters
			final Path script = Files.writeString(Files.createTempFile("winrm-stand-in", ".sh"), commandLine);
			final Process process = new ProcessBuilder("sh", script.toString())
					.redirectOutput(stdout.toFile()).redirectError(stderr.toFile()).start();
			process.onExit().thenRun(() -> script.toFile().delete());
			final String commandId = UUID.randomUUID().toString().toUpperCase();
			ms_commands.put(commandId, new Command(process, stdout, stderr));
			return "<rsp:CommandResponse><rsp:CommandId>" + commandId + "</rsp:CommandId></rsp:CommandResponse>";
		}
		case "Receive":
		{
			final Element desiredStream = (Element)envelope.getElementsByTagNameNS(SHELL_NS, "DesiredStream").item(0);
			final String commandId = desiredStream.getAttributeNS(SHELL_NS, "CommandId");
			final Command command = ms_commands.remove(commandId);
			final int exitCode = command.process().waitFor();
			return "<rsp:ReceiveResponse>" + stream("stdout", commandId, command.stdout())
					+ stream("stderr", commandId, command.stderr())
					+ "<rsp:CommandState CommandId=\"" + commandId + "\" State=\"" + SHELL_NS + "/CommandState/Done\">"
					+ "<rsp:ExitCode>" + exitCode + "</rsp:ExitCode></rsp:CommandState></rsp:ReceiveResponse>";
		}
		default:
			// Signal and Delete
			return "";
		}
	}

	private static String stream(final String name, final String commandId, final Path output)
		throws IOException
	{
		final String text = Base64.getEncoder().encodeToString(Files.readAllBytes(output));
		Files.delete(output);
		return "<rsp:Stream Name=\"" + name + "\" CommandId=\"" + commandId + "\">" + text + "</rsp:Stream>";
	}

	private record Command(Process process, Path stdout, Path stderr)
	{
	}

	private static String ms_user;

	private static final Set<String> ms_signedIn = ConcurrentHashMap.newKeySet();

	private static final Map<String, Command> ms_commands = new ConcurrentHashMap<>();

	private static final SecureRandom ms_random = new SecureRandom();
}
