/*
 * Thrown out of a JAX-RS resource, this exception stops the request and hands the runtime its
 * prebuilt response: status 500, plus a JSON error body when a message is supplied.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class BusySeatException extends WebApplicationException {

    private static final long serialVersionUID = -4236001401009197721L;

    public BusySeatException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(BusySeatException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * No-message form: status 500 only, body empty.
     */
    public BusySeatException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
