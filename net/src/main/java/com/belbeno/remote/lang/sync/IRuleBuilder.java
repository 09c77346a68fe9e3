package com.belbeno.remote.lang.sync;

import java.io.UnsupportedEncodingException;

/**
 * Builds a rule from send and match steps, chained in the order they run.
 */
public interface IRuleBuilder
{
	/**
	 * Add a step that writes the text, one byte per character. Each "\xNN" escape in the text is
	 * written as the single byte 0xNN.
	 *
	 * @param text The text to send
	 * @param timeoutMillis The step's timeout (a blocking socket write has none to apply)
	 * @return this builder
	 * @throws UnsupportedEncodingException
	 */
	IRuleBuilder send(String text, int timeoutMillis)
		throws UnsupportedEncodingException;

	/**
	 * Add a step that reads until the regular expression is found in what the step has read,
	 * taken one byte per character.
	 *
	 * @param regex The Java regular expression to find
	 * @param maxBytes The number of bytes read after which the step fails
	 * @param timeoutMillis The time after which the step fails
	 * @return this builder
	 */
	IRuleBuilder match(String regex, int maxBytes, int timeoutMillis);

	/**
	 * @return a rule that runs the steps added so far
	 */
	IRule build();
}
