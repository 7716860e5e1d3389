/*
 * Reports a system user failure as a prebuilt HTTP 500 response that JAX-RS returns as soon as the
 * exception is thrown.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

/**
 * System User exception
 *
 */
public class SystemUserException extends WebApplicationException {

	private static final long serialVersionUID = 33349115351270198L;
	
	public SystemUserException(String message) {
		// The message is wrapped in a JSON ErrorInfoTO naming this class.
		super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).entity(new ErrorInfoTO(SystemUserException.class, message)).type(MediaType.APPLICATION_JSON).build());
	}

	public SystemUserException() {
		// Without a message, only the bare 500 status is sent.
		super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).build());
	}
}
