/*
 * Wraps a fixed HTTP 500 response in a WebApplicationException so the JAX-RS layer returns it
 * unchanged once the exception escapes a resource method.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class BuyInNotFoundException extends WebApplicationException {

    private static final long serialVersionUID = 1862840440281003082L;

    public BuyInNotFoundException(String msg) {
        // The status is 500 here as in the other constructor; this case differs from other errors
        // only by the class recorded in ErrorInfoTO.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(BuyInNotFoundException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public BuyInNotFoundException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
