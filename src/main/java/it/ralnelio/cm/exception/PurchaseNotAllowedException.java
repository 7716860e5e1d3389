/*
 * Rejects a purchase by carrying a ready HTTP 500 response that the JAX-RS runtime sends back when
 * the exception is thrown.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

/**
 * Purchase exception
 *
 */
public class PurchaseNotAllowedException extends WebApplicationException {

	private static final long serialVersionUID = 3496808178232005082L;

	public PurchaseNotAllowedException(String message) {
		// The message travels in a JSON ErrorInfoTO tagged with this class.
		super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).entity(new ErrorInfoTO(PurchaseNotAllowedException.class,message)).type(MediaType.APPLICATION_JSON).build());
	}

	public PurchaseNotAllowedException() {
		// The no-argument form sends the 500 status with an empty body.
		super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).build());
	}
}
