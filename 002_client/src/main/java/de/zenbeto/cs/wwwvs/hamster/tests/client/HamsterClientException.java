package de.zenbeto.cs.wwwvs.hamster.tests.client;

/**
 * Exception for the Hamster client.
 */
public class HamsterClientException extends Exception {

  /**
   * Creates a new exception with the given message.
   * 
   * @param message
   *          the reason for the exception.
   */
  public HamsterClientException(final String message) {
    // Exception stores the message so getMessage() returns it unchanged to the caller.
    super(message);
  }
}
