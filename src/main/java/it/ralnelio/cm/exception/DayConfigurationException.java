/*
 * Turns a day configuration failure into a ready HTTP 500 response, which the JAX-RS runtime
 * returns when the exception is thrown.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

/**
 * Day configuration exception
 *
 */
public class DayConfigurationException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	public DayConfigurationException(String message) {
		// The body is a JSON ErrorInfoTO that records this class and the message.
		super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).entity(new ErrorInfoTO(DayConfigurationException.class, message)).type(MediaType.APPLICATION_JSON).build());
	}
	
	public DayConfigurationException() {
		// Without a message the 500 response has no body or content type.
		super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).build());
	}
}
