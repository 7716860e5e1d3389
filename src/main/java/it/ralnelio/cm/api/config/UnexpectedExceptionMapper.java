/*
 * Catch-all JAX-RS mapper that logs any Throwable and answers 500 with an ErrorInfoTO JSON body.
 * When debug logging is enabled it also looks for bean-validation failures and logs each violated
 * property path and message before building the response.
 */
package it.ralnelio.cm.api.config;

import it.ralnelio.cm.to.ErrorInfoTO;

import javax.persistence.RollbackException;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.TransactionSystemException;

/**
 * JAX-RS picks the mapper whose exception type is nearest, so AuthenticationException still goes
 * to AuthenticationExceptionMapper.
 */
@Provider
public class UnexpectedExceptionMapper implements ExceptionMapper<Throwable> {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	public Response toResponse(Throwable t) {
		logger.error("Unexpected error", t);
		
		if (logger.isDebugEnabled()) {
			ConstraintViolationException cve = null;
			if (t instanceof TransactionSystemException) {
				// Only this exact chain is unwrapped: TransactionSystemException caused by
				// RollbackException caused by ConstraintViolationException; deeper or different
				// nesting logs no violations.
				if (t.getCause() != null && t.getCause() instanceof RollbackException 
						&& t.getCause().getCause() != null && t.getCause().getCause() instanceof ConstraintViolationException) {
					cve = (ConstraintViolationException) t.getCause().getCause();
				}
			} else if (t instanceof ConstraintViolationException) {
				cve = (ConstraintViolationException) t;
			}
			
			if (cve != null) {
				for (ConstraintViolation<?> cv : cve.getConstraintViolations()) {
					logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
				}
			}
		}
		
	    // The status is 500 even when the cause was a validation failure.
	    return Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
	    		.entity(new ErrorInfoTO(t))
	    		.type("application/json").build();
	}
}
