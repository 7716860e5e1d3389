/*
 * Signals an error through JAX-RS by carrying its own response; the message constructor sends an
 * ErrorInfoTO as JSON, the no-argument one an empty body.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class CardAlreadyExistsException extends WebApplicationException {

    /**
     * A fixed id keeps the serialized form stable between builds.
     */
    private static final long serialVersionUID = -322238304770079682L;

    public CardAlreadyExistsException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(CardAlreadyExistsException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public CardAlreadyExistsException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
