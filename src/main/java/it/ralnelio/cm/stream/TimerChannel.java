/*
 * Streams timer state over Atmosphere on the broadcaster "/timer/{timerId}", following the same
 * subscribe and broadcast pattern as DayChannel. A POST plays, pauses or sets a timer through
 * TimerService, or, for "time" without a value, just reads it. It then converts the Timer to a
 * TimerDTO with ConverterService and sends subscribers the reduced LightTimerDTO. The static
 * broadcast(Timer) converts and hands off to the private broadcast(TimerDTO). That method sends
 * the light form and returns the full DTO to the caller.
 */
package it.ralnelio.cm.stream;

import com.google.common.base.Objects;

import it.ralnelio.cm.api.dto.LightTimerDTO;
import it.ralnelio.cm.api.dto.TimerDTO;
import it.ralnelio.cm.data.Timer;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.service.ConverterService;
import it.ralnelio.cm.service.TimerService;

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

@Path("/smart_timers/{timerId}")
public class TimerChannel {
    private static final String BROADCASTER_PATH = "/timer/";
    /**
     * Shared by all instances and set on the first subscribe; it is the fallback when the servlet
     * context holds no factory.
     */
    private static BroadcasterFactory fallbackFactory;

    @PathParam("timerId")
    private long timerId;

    @Context
    private BroadcasterFactory factory;

    @GET
    @Suspend(contentType = MediaType.APPLICATION_JSON, listeners = {AtmosphereListener.class})
    public Broadcastable subscribe() {
        if (fallbackFactory == null) {
            fallbackFactory = this.factory;
        }
        // Passing true creates the broadcaster on first use; for example, timerId 12 subscribes to
        // "/timer/12".
        return new Broadcastable(this.factory.lookup(BROADCASTER_PATH + timerId, true));
    }

    @POST
    @Broadcast
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Broadcastable broadcast(MessageDTO message) {
        final ConverterService converterService = (ConverterService) AppContext.getBean("converterService");
        final TimerService timerService = (TimerService) AppContext.getBean("timerService");

        // If either bean is missing, no action is applied and null is returned.
        if (converterService == null || timerService == null) {
            return null;
        }

        Timer timer = null;
        if (Objects.equal(message.getAction(), MessageDTO.Action.play)) {
            timer = timerService.play(timerId);
        } else if (Objects.equal(message.getAction(), MessageDTO.Action.pause)) {
            timer = timerService.pause(timerId);
        } else if (Objects.equal(message.getAction(), MessageDTO.Action.time)) {
            if (message.getValue() != null) {
                timer = timerService.setTime(timerId, message.getValue());
            } else {
                timer = timerService.get(timerId);
            }
        }

        // Subscribers receive the LightTimerDTO built from the full DTO, not the TimerDTO itself.
        final TimerDTO timerDTO = converterService.toTimerDTO(timer);
        final LightTimerDTO lightTimerDTO = LightTimerDTO.of(timerDTO);
        return new Broadcastable(lightTimerDTO, this.factory.lookup(BROADCASTER_PATH + timerId));
    }

    public static TimerDTO broadcast(Timer timer) {
        if (timer != null) {
            final ConverterService converterService = (ConverterService) AppContext.getBean("converterService");

            // A null timer or a missing ConverterService returns null without broadcasting.
            if (converterService != null) {
                return broadcast(converterService.toTimerDTO(timer));
            }
        }
        return null;
    }

    private static TimerDTO broadcast(TimerDTO dto) {
        if (dto != null) {
            final LightTimerDTO lightTimerDTO = LightTimerDTO.of(dto);
            // When LightTimerDTO.of gives null nothing is sent, but the full DTO is still
            // returned.
            if (lightTimerDTO != null) {
                BroadcasterFactory factory = null;
                // The factory comes from the servlet context attribute first and from
                // fallbackFactory second. Nothing is sent when neither is available or when no
                // broadcaster exists yet for the path, since this lookup does not create one.
                ServletContext ctx = ServletContextFactory.getDefault().getServletContext();
                if (ctx != null)
                    factory = (BroadcasterFactory) ctx.getAttribute(BroadcasterFactory.class.getName());
                if (factory == null)
                    factory = fallbackFactory;
                if (factory != null) {
                    Broadcaster broadcaster = factory.lookup(BROADCASTER_PATH + dto.getId());
                    if (broadcaster != null) {
                        broadcaster.broadcast(lightTimerDTO);
                    }
                }
            }
        }

        // The full DTO is returned whether or not a broadcast happened.
        return dto;
    }
}
