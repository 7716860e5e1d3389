/*
 * Unchecked JAX-RS exception that carries a ready-built HTTP 500 response, with a JSON ErrorInfoTO
 * body when a message is given.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class BusySeatDeleteException extends WebApplicationException {

    private static final long serialVersionUID = -3927084764196821209L;

    public BusySeatDeleteException(String msg) {
        // ErrorInfoTO records this class alongside msg, so the JSON body names the exception type
        // as well as the text.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(BusySeatDeleteException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * Without a message the response is a bare 500 with no entity and no content type.
     */
    public BusySeatDeleteException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
