/*
 * Each send or match call appends a lambda IRule to m_steps, and build copies that list into one
 * rule that runs the steps in order and stops at the first that isn't TRUE. ISO-8859-1 is used in
 * both directions, so characters and bytes map one to one.
 */
package com.belbeno.remote.lang.sync;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds rules whose steps are themselves rules, run in order.
 */
public class RuleBuilder
	implements IRuleBuilder
{
	/**
	 * One byte per character, both ways, so that "\xNN" in a pattern matches the byte 0xNN.
	 */
	private static final String CHARSET = "ISO-8859-1";

	private static final Pattern BYTE_ESCAPE = Pattern.compile("\\\\x([0-9A-Fa-f]{2})");

	@Override
	public IRuleBuilder send(final String text, final int timeoutMillis)
		throws UnsupportedEncodingException
	{
		// Escapes are turned into characters before encoding, so "AB\x0d\x0a" becomes the four
		// bytes 0x41 0x42 0x0D 0x0A. quoteReplacement keeps a produced backslash or dollar sign
		// from being read as a group reference.
		final byte[] bytes = BYTE_ESCAPE.matcher(text)
				.replaceAll(escape -> Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(escape.group(1), 16))))
				.getBytes(CHARSET);

		m_steps.add((input, output, context) -> {
			// The array is wrapped afresh on each run, so a built rule can run more than once.
			output.write(ByteBuffer.wrap(bytes));
			return RuleState.TRUE;
		});
		return this;
	}

	@Override
	public IRuleBuilder match(final String regex, final int maxBytes, final int timeoutMillis)
	{
		final Pattern pattern = Pattern.compile(regex);

		m_steps.add((input, output, context) -> {
			// The buffer's capacity is the byte limit, and a full buffer ends the loop.
			final ByteBuffer received = ByteBuffer.allocate(maxBytes);
			final long deadline = System.currentTimeMillis() + timeoutMillis;

			try
			{
				// Read a chunk at a time as it arrives, looking for the pattern in all of it
				while (received.hasRemaining())
				{
					// The deadline covers the whole step, so each read waits only for what is
					// left. With 10000 ms and a first chunk after 4000 ms, the next read waits at
					// most about 6000 ms.
					final long remainingMillis = deadline - System.currentTimeMillis();
					if (remainingMillis <= 0)
						return RuleState.FALSE;

					// The last timeout set here stays on the stream after the step.
					input.setReadTimeout((int)remainingMillis);
					if (input.read(received) < 0)
						return RuleState.FALSE;
					// Everything read so far is searched each time, so a match split across two
					// chunks is still found.
					if (pattern.matcher(new String(received.array(), 0, received.position(), CHARSET)).find())
						return RuleState.TRUE;
				}
			}
			catch (SocketTimeoutException ex)
			{
				return RuleState.FALSE;
			}
			// maxBytes were read without the pattern
			return RuleState.FALSE;
		});
		return this;
	}

	@Override
	public IRule build()
	{
		// Copying keeps steps added after build out of the built rule.
		final List<IRule> steps = new ArrayList<>(m_steps);

		return (input, output, context) -> {
			for (final IRule step : steps)
			{
				final RuleState state = step.run(input, output, context);
				if (state != RuleState.TRUE)
					return state;
			}
			return RuleState.TRUE;
		};
	}

	private final List<IRule> m_steps = new ArrayList<>();
}
