/*
 * Exception carrying a 500 response for JAX-RS to send; the string constructor attaches a JSON
 * ErrorInfoTO labeled with this class, and the no-argument one attaches nothing.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class NoMoreLevelsException extends WebApplicationException {

    /**
     * The serialization id is kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 209452092107177720L;

    public NoMoreLevelsException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(NoMoreLevelsException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public NoMoreLevelsException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
