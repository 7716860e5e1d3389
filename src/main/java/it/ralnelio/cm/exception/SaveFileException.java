/*
 * Holds a 500 response for the JAX-RS runtime to return; with text, the body is an ErrorInfoTO
 * built from this class and the message and sent as JSON.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class SaveFileException extends WebApplicationException {

    private static final long serialVersionUID = 6240363616600625166L;

    public SaveFileException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(SaveFileException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * Status-only response for callers with no detail.
     */
    public SaveFileException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
