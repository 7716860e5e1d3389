/*
 * Turns a Spring Security AuthenticationException reaching the JAX-RS layer into a 401 response
 * whose JSON body is an ErrorInfoTO built from the exception, logging the full stack trace first.
 */
package it.ralnelio.cm.api.config;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;

@Provider
public class AuthenticationExceptionMapper implements ExceptionMapper<AuthenticationException> {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Override
	public Response toResponse(AuthenticationException e) {
		logger.error("Authentication error", e);
		// HttpStatus supplies only the numeric code 401, and the media type is set explicitly so
		// the entity is written as JSON.
		return Response.status(HttpStatus.UNAUTHORIZED.value())
				.entity(new ErrorInfoTO(e))
				.type("application/json")
				.build();
	}
}
