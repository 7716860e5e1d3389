/*
 * Runs a wrapped task and records its outcome in volatile fields, so another thread can poll its
 * progress and read any failure. Whenever an Exception ends the task, run sets done and stores it
 * as the error. Only an AppException is rethrown to the caller of run. Any other exception is
 * logged and kept, and a data-access failure is stored as its root cause when it has one.
 */
package it.ralnelio.cm.platform;

import com.sun.jersey.api.client.ClientHandlerException;

import it.ralnelio.cm.platform.AppException;

import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

public class CatcherTask implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(CatcherTask.class);
    private final Runnable runnable;
    /**
     * Set only in the finally block of run, so it also becomes true after a failure.
     */
    private volatile boolean done;
    private volatile Throwable error;

    public CatcherTask(Runnable runMe) {
        runnable = runMe;
        done = false;
        error = null;
    }

    /**
     * Also true before run has been called, since neither field has been set yet.
     */
    public boolean isRunning() {
        return (!done && error == null);
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasError() {
        return (error != null);
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public void run() {
        // Only Exception is caught, so an Error still propagates, leaving done true and error
        // null.
        try {
            runnable.run();
            error = null;
        } catch (Exception ex) {
            error = ex;
            if (ex instanceof AppException) {
                throw ex;
            } else if (ex instanceof DataAccessException) {
                DataAccessException dae = (DataAccessException) ex;
                logger.info("{}: {}", dae.getClass(), dae.getMessage());
                if (dae.getRootCause() != null) {
                    // Swaps the wrapper for its root cause, so getError exposes the underlying
                    // failure.
                    error = dae.getRootCause();
                    logger.info("{}: {}", dae.getRootCause().getClass(), dae.getRootCause().getMessage());
                }
            } else if (ex instanceof WebApplicationException) {
                logger.info("{}: {}", ex.getClass(), ex.getMessage());
            } else if (ex instanceof ClientHandlerException) {
                logger.info("{}: {}", ex.getClass(), ex.getMessage());
            } else {
                logger.info("Unexpected error", ex);
            }
        } finally {
            done = true;
        }
    }
    
}
