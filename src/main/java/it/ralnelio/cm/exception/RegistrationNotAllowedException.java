/*
 * JAX-RS exception whose constructors build the HTTP response up front: 500 in both cases, plus a
 * JSON ErrorInfoTO holding this class and the message in the message form.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class RegistrationNotAllowedException extends WebApplicationException {

    private static final long serialVersionUID = 7400568541333898176L;

    public RegistrationNotAllowedException(String msg) {
        // Declaring JSON makes the runtime serialize ErrorInfoTO with a JSON writer.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(RegistrationNotAllowedException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public RegistrationNotAllowedException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
