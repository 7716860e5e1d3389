/*
 * WebApplicationException whose constructors prepare the HTTP 500 response JAX-RS will return,
 * with a JSON ErrorInfoTO body naming this class when a message is given.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class RewardsNotEditableException extends WebApplicationException {

    private static final long serialVersionUID = 3415185731420976793L;

    public RewardsNotEditableException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(RewardsNotEditableException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public RewardsNotEditableException() {
        // The message-less form leaves the response body empty.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
