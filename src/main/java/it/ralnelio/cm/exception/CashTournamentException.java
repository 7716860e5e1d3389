/*
 * Carries an HTTP 500 response that JAX-RS returns when this exception is thrown; a supplied
 * message becomes a JSON ErrorInfoTO entity tagged with this class.
 */
package it.ralnelio.cm.exception;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class CashTournamentException extends WebApplicationException {

    private static final long serialVersionUID = 5584849673204423199L;

    public CashTournamentException(String msg) {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(CashTournamentException.class, msg))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * Used when no text is available: the client gets the 500 status and nothing else.
     */
    public CashTournamentException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
