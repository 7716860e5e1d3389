/*
 * Carries a pre-made HTTP 500 response that JAX-RS sends back when this exception leaves a
 * resource; its message form wraps the text in a JSON ErrorInfoTO.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class RegistrationsAreOpenException extends WebApplicationException {

    private static final long serialVersionUID = 8927221087450555309L;

    public RegistrationsAreOpenException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(RegistrationsAreOpenException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * This response has neither entity nor media type, only the 500 status.
     */
    public RegistrationsAreOpenException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
