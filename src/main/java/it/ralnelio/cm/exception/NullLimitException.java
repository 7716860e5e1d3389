/*
 * Thrown out of a resource, this yields an HTTP 500 response prepared in its constructor, with a
 * JSON ErrorInfoTO body when msg is supplied.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class NullLimitException extends WebApplicationException{

	private static final long serialVersionUID = 3100746042929928451L;

	public NullLimitException(String msg) {
	        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
	                .entity(new ErrorInfoTO(NullLimitException.class, msg))
	                .type(MediaType.APPLICATION_JSON)
	                .build());
	    }

	    /**
	     * No body is set here, so no JSON type is set either.
	     */
	    public NullLimitException() {
	        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
	                .build());
	    }
}
