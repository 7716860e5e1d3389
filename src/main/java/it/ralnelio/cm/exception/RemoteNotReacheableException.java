/*
 * Thrown through JAX-RS, this exception answers the request with status 500 and, if given a
 * message, an ErrorInfoTO body in JSON identifying this class.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class RemoteNotReacheableException extends WebApplicationException {

    private static final long serialVersionUID = -4717909419225400284L;

    public RemoteNotReacheableException(String msg) {
        // Spring's HttpStatus only supplies the numeric 500 here; the response itself is built
        // with JAX-RS.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(RemoteNotReacheableException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public RemoteNotReacheableException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
