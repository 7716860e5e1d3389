/*
 * JAX-RS exception carrying an HTTP 500 response, with a JSON ErrorInfoTO body naming this class
 * when built with a message and no body otherwise.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class TaxCodeNotValidException extends WebApplicationException {

	private static final long serialVersionUID = -6175978035280054430L;

	public TaxCodeNotValidException(String msg) {
		super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
				.entity(new ErrorInfoTO(TaxCodeNotValidException.class, msg))
				.type(MediaType.APPLICATION_JSON)
				.build());
	}

	/**
	 * Produces the same 500 status with an empty body.
	 */
	public TaxCodeNotValidException() {
		super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
				.build());
	}

}
