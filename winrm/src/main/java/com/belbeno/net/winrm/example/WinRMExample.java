package com.belbeno.net.winrm.example;

import com.belbeno.net.winrm.WinRMClient;
import com.belbeno.net.winrm.WinRMRemoteExecutionResultHandler;

import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs one command line on a WinRM host and prints its stdout, stderr and exit code.
 */
public class WinRMExample
{
	public static void main(final String[] args)
		throws Exception
	{
		if (args.length < 4)
		{
			System.out.println("Usage: WinRMExample winrm-uri user password command-line...");
			System.exit(1);
		}

		final WinRMClient client = new WinRMClient(new URI(args[0]), args[1], args[2], InetAddress.getLocalHost().getHostName(), null);
		final WinRMRemoteExecutionResultHandler handler = new WinRMRemoteExecutionResultHandler();
		final int exitCode = client.execute(String.join(" ", Arrays.copyOfRange(args, 3, args.length)), 60, TimeUnit.SECONDS, handler);

		System.out.println("stdout:\n" + handler.getStdOutBuffer());
		System.out.println("stderr:\n" + handler.getStdErrBuffer());
		System.out.println("exit code: " + exitCode);
	}
}
