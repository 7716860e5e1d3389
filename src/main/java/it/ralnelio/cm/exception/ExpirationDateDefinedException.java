/*
 * Thrown to end a JAX-RS request with status 500; the message constructor adds an ErrorInfoTO
 * entity serialized as JSON, and the plain constructor sends no entity.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class ExpirationDateDefinedException extends WebApplicationException {

    private static final long serialVersionUID = -5526465583607378294L;

    public ExpirationDateDefinedException(String msg) {
        // The content type is set explicitly so the ErrorInfoTO entity is written as JSON.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(ExpirationDateDefinedException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public ExpirationDateDefinedException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
