/*
 * Exposes day timers as JSON REST endpoints under /v2/day_timers. The list endpoint returns active
 * days, and each per-day endpoint passes the day id from the path straight to DayTimerService and
 * returns the resulting DayTimerTO. Play, pause, level changes and message updates are GET
 * requests that change timer state; only the seconds update uses PUT, with a bare integer as the
 * body. The class keeps no state besides the injected service.
 */
package it.ralnelio.cm.api.v2;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.service.DayTimerService;
import it.ralnelio.cm.to.DayTimerTO;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/day_timers")
public class DayTimerResource {
	/**
	 * Shares the "CLUBMANAGER" logger name with the other v2 resources.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	// Autowired
	@Autowired
	private DayTimerService dayTimerService;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<DayTimerTO> getAll(@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size) {
		// Only days with status active are listed. Page and size default to 0 and 20 and are
		// passed through unchanged, so page numbering is whatever the service uses.
		return dayTimerService.getByDayStatuses(Collections.singletonList(Day.Status.active), page, size);
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTimerTO getClock(@PathParam("id") final long dayId) {
		return dayTimerService.get(dayId);
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public DayTimerTO putSeconds(@PathParam("id") final long dayId, Integer seconds) {
		// The JSON body is bound to a single Integer, so a body of 300 reaches the service as
		// seconds = 300.
		return dayTimerService.set(dayId, seconds);
	}

	@GET
	@Path("{id}/play")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTimerTO playLevel(@PathParam("id") final long dayId) {
		// Play, pause and the level moves are GET endpoints that change the timer and return its
		// new state.
		return dayTimerService.play(dayId);
	}

	@GET
	@Path("{id}/pause")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTimerTO pauseLevel(@PathParam("id") final long dayId) {
		return dayTimerService.pause(dayId);
	}

	@GET
	@Path("{id}/next_level")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTimerTO gotoNextLevel(@PathParam("id") final long dayId) {
		return dayTimerService.gotoNext(dayId);
	}

	@GET
	@Path("{id}/previous_level")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTimerTO gotoPreviousLevel(@PathParam("id") final long dayId) {
		return dayTimerService.gotoPrevious(dayId);
	}

	@GET
	@Path("{id}/set_msg")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTimerTO setMessage(@PathParam("id") final long dayId, @QueryParam("message") final String message,
			@QueryParam("ticker") @DefaultValue("false") boolean setTicker) {
		// When the message query parameter is absent, JAX-RS supplies null, since no default is
		// declared. The ticker flag defaults to false when omitted.
		return dayTimerService.setMessage(dayId, message, setTicker);
	}

	@GET
	@Path("{id}/clear_msg")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTimerTO clearMessage(@PathParam("id") final long dayId,
			@QueryParam("ticker") @DefaultValue("false") boolean clearTicker) {
		// Like setMessage, clearTicker defaults to false, and that value is passed to the service.
		return dayTimerService.clearMessage(dayId, clearTicker);
	}
}
