/*
 * Unchecked exception carrying only a message, for a failure while refreshing an authentication
 * token.
 */
package it.ralnelio.cm.exception;

public class AuthenticationTokenRefreshmentException extends RuntimeException {
	
	private static final long serialVersionUID = -4928807794884425388L;

	public AuthenticationTokenRefreshmentException(String message) {
            super(message);
        }
	
	
}
