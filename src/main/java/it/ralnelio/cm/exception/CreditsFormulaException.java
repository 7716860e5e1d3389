/*
 * Carries an HTTP 500 JAX-RS response; its list constructor builds the JSON ErrorInfoTO message
 * from several strings rather than one.
 */
package it.ralnelio.cm.exception;

import com.google.common.base.Joiner;

import it.ralnelio.cm.to.ErrorInfoTO;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class CreditsFormulaException extends WebApplicationException {

    private static final long serialVersionUID = 7144662692907017173L;

    public CreditsFormulaException(List<String> vals) {
        // Parts are joined with single spaces and null entries are dropped, so ["x", null, "y"]
        // yields "x y".
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(CreditsFormulaException.class, Joiner.on(" ").skipNulls().join(vals)))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    /**
     * The no-argument form sends 500 with no body.
     */
    public CreditsFormulaException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
