/*
 * Bundles an HTTP 500 response into the exception so JAX-RS can return it directly; a message adds
 * a JSON ErrorInfoTO body naming RebuyException.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class RebuyException extends WebApplicationException {

    private static final long serialVersionUID = -2406573175754598197L;

    public RebuyException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(RebuyException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * Callers without a message get a response with the status alone.
     */
    public RebuyException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
