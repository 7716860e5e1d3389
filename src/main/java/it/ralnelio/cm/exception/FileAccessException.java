/*
 * WebApplicationException subclass whose only job is building the response sent back: HTTP 500,
 * with a JSON ErrorInfoTO body when constructed with a message and an empty one otherwise.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class FileAccessException extends WebApplicationException {

    private static final long serialVersionUID = -2478497664806999241L;

    public FileAccessException(String msg) {
        // The response is fully built before super is called, since WebApplicationException takes
        // it as a constructor argument.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(FileAccessException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public FileAccessException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
