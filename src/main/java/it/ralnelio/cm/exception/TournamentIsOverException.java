/*
 * Thrown through JAX-RS, this exception returns its prebuilt HTTP 500 response; the message
 * constructor adds an ErrorInfoTO tagged with this class and serialized as JSON.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class TournamentIsOverException extends WebApplicationException {

    private static final long serialVersionUID = -4717909419225400284L;

    public TournamentIsOverException(String msg) {
        // The whole response is assembled before the exception exists, so throwing it needs no
        // further mapping.
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(TournamentIsOverException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public TournamentIsOverException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
