/*
 * Ends the current JAX-RS request with HTTP 500 by carrying its own response; given a message, the
 * body is an ErrorInfoTO rendered as JSON.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class NoSeatAvailableException extends WebApplicationException {

    private static final long serialVersionUID = -7948974014659478282L;

    public NoSeatAvailableException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(NoSeatAvailableException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * Bare variant: status only, with no entity or content type.
     */
    public NoSeatAvailableException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
