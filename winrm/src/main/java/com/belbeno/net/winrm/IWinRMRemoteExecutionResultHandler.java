package com.belbeno.net.winrm;

/**
 * Provides callbacks to interested parties when receiving an stdout or stderr stream.
 */
public interface IWinRMRemoteExecutionResultHandler {

  /**
   * callback method which is called when the output on Stdout is received.
   * 
   * @param text
   *          of the output
   */
  void receiveStdOut(String text);

  /**
   * callback method which is called when the output on Stderr is received.
   * 
   * @param text
   *          of the output
   */
  void receiveStdErr(String text);
}
