package com.belbeno.net.winrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belbeno.net.winrm.exception.WinRMException;
import com.belbeno.net.winrm.exception.WinRMReturnException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WinRMClient against the WinRM stand-in in stubs/, over HTTP and over HTTPS.
 */
public class WinRMClientTest
{
	private static final String USER = "alice";

	private static final List<Process> ms_standIns = new ArrayList<>();

	private static URI ms_httpUri;

	private static URI ms_httpsUri;

	@BeforeClass
	public static void startStandIns()
		throws Exception
	{
		ms_httpUri = startStandIn("http");
		ms_httpsUri = startStandIn("https");
	}

	@AfterClass
	public static void stopStandIns()
	{
		ms_standIns.forEach(Process::destroy);
	}

	@Test
	public void executeReturnsTheExitCodeAndOutputOverHttpAndHttps()
		throws Exception
	{
		for (final URI uri : new URI[]{ms_httpUri, ms_httpsUri})
		{
			final WinRMRemoteExecutionResultHandler handler = new WinRMRemoteExecutionResultHandler();
			final int exitCode = new WinRMClient(uri, USER, "secret", "client", null).execute("echo \"hello, world\"; echo oops >&2; exit 3", 30, TimeUnit.SECONDS, handler);

			assertEquals(3, exitCode);
			assertEquals("hello, world\n", handler.getStdOutBuffer().toString());
			assertEquals("oops\n", handler.getStdErrBuffer().toString());
		}

		// A command line that is not ASCII reaches the host in UTF-8
		final WinRMRemoteExecutionResultHandler handler = new WinRMRemoteExecutionResultHandler();
		assertEquals(0, new WinRMClient(ms_httpUri, USER, "secret", "client", null).execute("printf %s \"J\u00fcrgen\" | od -An -tx1", 30, TimeUnit.SECONDS, handler));
		assertEquals(" 4a c3 bc 72 67 65 6e\n", handler.getStdOutBuffer().toString());

		// Output that is not ASCII keeps each byte's value as one char
		final WinRMRemoteExecutionResultHandler bytes = new WinRMRemoteExecutionResultHandler();
		new WinRMClient(ms_httpUri, USER, "secret", "client", null).execute("printf 'J\\303\\274rgen'; printf '\\374' >&2", 30, TimeUnit.SECONDS, bytes);
		assertEquals("J\u00c3\u00bcrgen", bytes.getStdOutBuffer().toString());
		assertEquals("\u00fc", bytes.getStdErrBuffer().toString());

		// Without a result handler the command still runs to its end and gives its exit code
		assertEquals(3, new WinRMClient(ms_httpUri, USER, "secret", "client", null).execute("exit 3", 30, TimeUnit.SECONDS, null));
	}

	@Test
	public void executePowerShellRunsItsCommandLineThroughExecute()
		throws Exception
	{
		final WinRMRemoteExecutionResultHandler handler = new WinRMRemoteExecutionResultHandler();
		final int exitCode = new WinRMClient(ms_httpUri, USER, "secret", "client", null).executePowerShell("Write-Output \"hi\"", 30, TimeUnit.SECONDS, handler);

		// The stand-in's shell has no PowerShell
		assertNotEquals(0, exitCode);
		assertTrue(handler.getStdErrBuffer().toString(), handler.getStdErrBuffer().toString().contains("powershell"));
	}

	@Test
	public void refusesMissingCredentialsAndUsersThatTheServerRefuses()
		throws Exception
	{
		assertThrows(WinRMException.class, () -> new WinRMClient(ms_httpUri, "", "secret", "client", null));
		assertThrows(WinRMException.class, () -> new WinRMClient(ms_httpUri, USER, "", "client", null));

		final WinRMException refused = assertThrows(WinRMException.class,
				() -> new WinRMClient(ms_httpUri, "mallory", "secret", "client", null).execute("echo hello", 30, TimeUnit.SECONDS, new WinRMRemoteExecutionResultHandler()));
		assertTrue(refused.getCause() instanceof WinRMReturnException);
		assertTrue(refused.getMessage(), refused.getMessage().contains("401"));
	}

	/**
	 * Starts the stand-in on a free port and returns the URI that it prints.
	 */
	private static URI startStandIn(final String scheme)
		throws Exception
	{
		final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		final Process server = new ProcessBuilder(java, "../stubs/WinRMStandIn.java", "0", USER, scheme)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ms_standIns.add(server);
		final String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, (line != null) && line.startsWith("listening on " + scheme + "://"));
		return URI.create(line.substring("listening on ".length()));
	}
}
