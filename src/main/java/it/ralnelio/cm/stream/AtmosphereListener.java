/*
 * Writes a debug log line for each Atmosphere lifecycle event of a client connection: pre-suspend,
 * suspend, resume, disconnect, broadcast, error, close and heartbeat. Each line names the resource
 * uuid and the broadcaster id. It holds no state and changes nothing; DayChannel and TimerChannel
 * attach it through their @Suspend listeners.
 */
package it.ralnelio.cm.stream;

import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.AtmosphereResourceEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtmosphereListener implements AtmosphereResourceEventListener {

    /**
     * Uses the shared logger name "CLUBMANAGER" instead of the class name, so these lines go to
     * the same logger as ViewerLayoutService.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    @Override
    public void onPreSuspend(AtmosphereResourceEvent event) {
        logger.debug("{} connecting to {}.", new Object[]{event.getResource().uuid(), event.broadcaster().getID()});
    }

    @Override
    public void onSuspend(AtmosphereResourceEvent event) {
        logger.debug("{} connected on {}.", new Object[]{event.getResource().uuid(), event.broadcaster().getID()});
    }

    @Override
    public void onResume(AtmosphereResourceEvent event) {
        logger.debug("{} resumed on {}.", new Object[]{event.getResource().uuid(), event.broadcaster().getID()});
    }

    @Override
    public void onDisconnect(AtmosphereResourceEvent event) {
        // Cancellation is tested before client close, and a disconnect that is neither of the two
        // logs nothing.
        if (event.isCancelled()) {
            logger.debug("{} unexpectedly disconnected from {}.", new Object[]{event.getResource().uuid(), event.broadcaster().getID()});
        } else if (event.isClosedByClient()) {
            logger.debug("{} closed the connection to {}.", new Object[]{event.getResource().uuid(), event.broadcaster().getID()});
        }
    }

    @Override
    public void onBroadcast(AtmosphereResourceEvent event) {
        logger.debug("{} triggered a broadcasting on {}.", new Object[]{event.getResource().uuid(), event.broadcaster().getID()});
    }

    @Override
    public void onThrowable(AtmosphereResourceEvent event) {
        // These defaults are logged when the event carries no throwable.
        String className = "unknown";
        String message = "";

        Throwable throwable = event.throwable();
        if (throwable != null) {
            // When the throwable wraps a cause, the cause's class and message are logged instead
            // of the wrapper's; only one level is unwrapped.
            Throwable cause = throwable.getCause();
            if (cause != null) {
                className = cause.getClass().getCanonicalName();
                message = cause.getMessage();
            } else {
                className = throwable.getClass().getCanonicalName();
                message = throwable.getMessage();
            }
        }

        // The error is reported at debug level, so it is only visible when debug logging is on.
        logger.debug("{} caused an {} error on {}: {}", new Object[]{event.getResource().uuid(), className, event.broadcaster().getID(), message});
    }

    @Override
    public void onClose(AtmosphereResourceEvent event) {
        logger.debug("{} connection to {} closed.", new Object[]{event.getResource().uuid(), event.broadcaster().getID()});
    }

    @Override
    public void onHeartbeat(AtmosphereResourceEvent event) {
        logger.debug("Heartbeat sent by {} on {},", new Object[]{event.getResource().uuid(), event.broadcaster().getID()});
    }
}
