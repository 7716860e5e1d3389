/*
 * Streams day timer state over Atmosphere. A GET suspends the request as a JSON connection
 * subscribed to the broadcaster "/day/{dayId}". A POST applies a play, pause or time action
 * through the DayTimerService bean and broadcasts the resulting DayTimerTO to that broadcaster's
 * subscribers. The static broadcast lets other code push a DayTimerTO outside a request. It finds
 * the factory in the servlet context, or else uses the one kept by the first subscribe.
 */
package it.ralnelio.cm.stream;

import com.google.common.base.Objects;

import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.service.DayTimerService;
import it.ralnelio.cm.to.DayTimerTO;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.atmosphere.annotation.Broadcast;
import org.atmosphere.annotation.Suspend;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterFactory;
import org.atmosphere.jersey.Broadcastable;
import org.atmosphere.util.ServletContextFactory;

@Path("/day_timers/{dayId}")
public class DayChannel {
    private static final String BROADCASTER_PATH = "/day/";
    /**
     * Shared by all instances and set on the first subscribe, so until someone subscribes the
     * static broadcast has only the servlet context to find a factory.
     */
    private static BroadcasterFactory fallbackFactory;

    @PathParam("dayId")
    private long dayId;

    @Context
    private BroadcasterFactory factory;

    @GET
    @Suspend(contentType = MediaType.APPLICATION_JSON, listeners = {AtmosphereListener.class})
    public Broadcastable subscribe() {
        if (fallbackFactory == null) {
            fallbackFactory = this.factory;
        }
        // Passing true creates the broadcaster on first use; for example, dayId 7 subscribes to
        // "/day/7".
        return new Broadcastable(this.factory.lookup(BROADCASTER_PATH + dayId, true));
    }

    @POST
    @Broadcast
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Broadcastable broadcast(MessageDTO message) {
        final DayTimerService dayTimerService = (DayTimerService) AppContext.getBean("dayTimerService");
        if (dayTimerService == null) {
            // When the bean cannot be found the action is not applied and null is returned.
            return null;
        }

        // An unknown action, or "time" without a value, leaves dayTimer null, and it is still
        // wrapped and returned.
        DayTimerTO dayTimer = null;
        if (Objects.equal(message.getAction(), MessageDTO.Action.play)) {
            dayTimer = dayTimerService.play(dayId);
        } else if (Objects.equal(message.getAction(), MessageDTO.Action.pause)) {
            dayTimer = dayTimerService.pause(dayId);
        } else if (Objects.equal(message.getAction(), MessageDTO.Action.time) && message.getValue() != null) {
            dayTimer = dayTimerService.set(dayId, message.getValue());
        }
        // This lookup does not ask for creation, so it targets the broadcaster that a subscribe
        // created.
        return new Broadcastable(dayTimer, this.factory.lookup(BROADCASTER_PATH + dayId));
    }

    public static DayTimerTO broadcast(DayTimerTO dayTimer) {
        if (dayTimer != null) {
            BroadcasterFactory factory = null;
            ServletContext ctx = ServletContextFactory.getDefault().getServletContext();
            if (ctx != null)
                factory = (BroadcasterFactory) ctx.getAttribute(BroadcasterFactory.class.getName());
            if (factory == null)
                factory = fallbackFactory;
            if (factory != null) {
                // The target path comes from dayTimer.getId(), so the update reaches subscribers
                // of "/day/" followed by that id.
                Broadcaster broadcaster = factory.lookup(BROADCASTER_PATH + dayTimer.getId());
                if (broadcaster != null) {
                    broadcaster.broadcast(dayTimer);
                }
            }
        }
        // The input is returned unchanged, null included, so a caller can broadcast a result and
        // return it in one expression.
        return dayTimer;
    }
}
