package com.belbeno.remote.lang.sync;

import com.belbeno.remote.lang.sync.io.IIOStream;

import java.io.IOException;

/**
 * A conversation of send and match steps, run in order over a stream.
 */
public interface IRule
{
	/**
	 * Run the steps in order. The first step that fails ends the run.
	 *
	 * @param input The stream that match steps read from
	 * @param output The stream that send steps write to
	 * @param context Unused by the steps; may be null
	 * @return RuleState.TRUE if every step held, otherwise the state of the step that failed
	 * @throws IOException when the stream fails other than by a read timeout
	 */
	RuleState run(IIOStream input, IIOStream output, Object context)
		throws IOException;
}
