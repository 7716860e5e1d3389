/*
 * Spring Security authentication failure for a token that is not valid, keeping the underlying
 * cause.
 */
package it.ralnelio.cm.exception;

import org.springframework.security.core.AuthenticationException;

public class InvalidAuthenticationTokenException extends AuthenticationException {

	private static final long serialVersionUID = 542610786354714311L;

	public InvalidAuthenticationTokenException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
}
