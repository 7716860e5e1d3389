/*
 * Turns a failure into a ready HTTP response: JAX-RS returns the 500 built here, with a JSON
 * ErrorInfoTO naming this class when a message is passed.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class FewEmptySeatsException extends WebApplicationException {

    private static final long serialVersionUID = 983150484980628888L;

    public FewEmptySeatsException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(FewEmptySeatsException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * Without text, nothing is attached beyond the 500 status.
     */
    public FewEmptySeatsException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
