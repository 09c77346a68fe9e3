package com.belbeno.remote.lang.sync;

/**
 * The outcome of running a rule.
 */
public enum RuleState
{
	/**
	 * Every step of the rule held.
	 */
	TRUE,

	/**
	 * A step failed: an expected reply did not come within its byte limit or timeout, or the
	 * stream ended.
	 */
	FALSE
}
