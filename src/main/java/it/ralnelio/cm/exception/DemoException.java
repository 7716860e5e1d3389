/*
 * JAX-RS exception holding a prebuilt response: status 500 and, when a message is given, a JSON
 * body made from ErrorInfoTO.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class DemoException extends WebApplicationException {

    private static final long serialVersionUID = -8305825285044167293L;

    public DemoException(String msg) {
        // The class object passed to ErrorInfoTO identifies this exception type in the payload
        // next to msg.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(DemoException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public DemoException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
