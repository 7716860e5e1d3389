/*
 * Ends request handling with an HTTP 500 response built in the constructor; a supplied message is
 * wrapped with this class in an ErrorInfoTO and written as JSON.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class TableLimitExceededException extends WebApplicationException {

    private static final long serialVersionUID = -7881462652183439789L;

    public TableLimitExceededException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(TableLimitExceededException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * No entity: the client sees only the status.
     */
    public TableLimitExceededException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
