/*
 * Carries an HTTP 500 JAX-RS response whose JSON ErrorInfoTO message comes from a causing
 * exception, from a list of strings, or from nothing.
 */
package it.ralnelio.cm.exception;

import com.google.common.base.Joiner;

import it.ralnelio.cm.to.ErrorInfoTO;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;

public class PointsFormulaException extends WebApplicationException {

    private static final long serialVersionUID = 4307038786532891927L;

    /**
     * The cause is kept as this exception's cause, and its localized message becomes the body
     * text; cause must be non-null, because it is dereferenced before super runs.
     */
    public PointsFormulaException(Throwable cause) {
        super(cause, Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(PointsFormulaException.class, cause.getLocalizedMessage()))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public PointsFormulaException(List<String> vals) {
        // Strings are joined by single spaces with nulls skipped, so ["a", null, "b"] gives "a b".
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .entity(new ErrorInfoTO(PointsFormulaException.class, Joiner.on(" ").skipNulls().join(vals)))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }

    public PointsFormulaException() {
        super(Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .build());
    }
}
