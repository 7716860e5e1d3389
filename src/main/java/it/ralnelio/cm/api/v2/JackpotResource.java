/*
 * Serves jackpots and the jackpot standings layout under /v2/jackpots. Jackpot reads, saves,
 * deletes and status changes delegate directly to JackpotService. The chosen standings layout is
 * kept as a layout id in PreferenceService under the key "club.layout.jackpot". The GET for that
 * layout falls back to the jackpot-type layout with the lowest id, and the PUT writes the key only
 * for an existing layout. Ending, restarting and resetting a jackpot are GET requests that modify
 * data.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Jackpot;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.repository.StandingsLayoutRepository;
import it.ralnelio.cm.service.JackpotService;
import it.ralnelio.cm.service.StandingsLayoutService;

import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/jackpots")
public class JackpotResource {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	// Autowired
	@Autowired
	private JackpotService jackpotService;
	@Autowired
	private PreferenceService preferenceService;
	@Autowired
	private StandingsLayoutService standingsLayoutService;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Page<Jackpot> getAll(@QueryParam("status") Jackpot.Status status, @QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size) {
		return jackpotService.getAll(status, page, size);
	}

	@GET
	@Path("standings_layout")
	@Produces(MediaType.APPLICATION_JSON)
	public StandingsLayout getStandingsLayout() {
		// The preference holds the layout id as text. It is null when no layout has been chosen
		// through the PUT endpoint.
		String pref = preferenceService.getValue("club.layout.jackpot");
		if (pref != null) {
			long id;
			try {
				id = Long.parseLong(pref);
			} catch (NumberFormatException ex) {
				// A value that does not parse, such as "abc", becomes 0. This skips the lookup and
				// falls through to the default layout, just like a missing preference.
				id = 0;
			}
			// Ids of 0 or below, and ids whose layout no longer exists, both end at the default
			// layout below.
			if (id > 0) {
				StandingsLayout l = standingsLayoutService.get(id);
				if (l != null) {
					return l;
				}
			}
		}
		// return the standard layout if exists
		List<StandingsLayout> list = standingsLayoutService.getByType(StandingsLayout.Type.jackpot,
				StandingsLayoutRepository.OrderBy.idAsc());
		// The list is sorted by ascending id, so the default is the jackpot layout with the lowest
		// id. The result is null when no jackpot layout exists.
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}

	@PUT
	@Path("standings_layout")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public StandingsLayout put(Long layoutId) {
		// A null body fails here with a NullPointerException before any lookup.
		Preconditions.checkNotNull(layoutId);
		if (layoutId > 0) {
			StandingsLayout l = standingsLayoutService.get(layoutId);
			if (l != null) {
				// The preference is written only after the layout was found, so the stored id
				// always referred to an existing layout at write time.
				preferenceService.setValue("club.layout.jackpot", layoutId.toString());
				return l;
			}
		}
		// Non-positive or unknown ids leave the preference unchanged and return null.
		return null;
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Jackpot get(@PathParam("id") final long jackpotId) {
		return jackpotService.get(jackpotId);
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Jackpot put(@PathParam("id") final long jackpotId, final Jackpot j) {
		// The path id must equal the id in the body. A body with a null id, or with a different
		// id, fails with an IllegalArgumentException before saving.
		Preconditions.checkArgument(Objects.equal(jackpotId, j.getId()));
		try {
			return jackpotService.save(j);
		} catch (ConstraintViolationException ex) {
			for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
				// Each validation failure is logged with its property path. The same exception is
				// then rethrown, so the client still gets the failure.
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			}
			throw ex;
		}
	}

	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean delete(@PathParam("id") final long jackpotId) {
		return jackpotService.delete(jackpotId);
	}

	@GET
	@Path("{id}/end")
	@Produces(MediaType.APPLICATION_JSON)
	public Jackpot terminate(@PathParam("id") final long jackpotId) {
		// Ending and restarting share changeStatus and differ only in the target status, ended or
		// active.
		return jackpotService.changeStatus(jackpotId, Jackpot.Status.ended);
	}

	@GET
	@Path("{id}/restart")
	@Produces(MediaType.APPLICATION_JSON)
	public Jackpot reStart(@PathParam("id") final long jackpotId) {
		return jackpotService.changeStatus(jackpotId, Jackpot.Status.active);
	}

	@GET
	@Path("{id}/reset")
	@Produces(MediaType.APPLICATION_JSON)
	public Jackpot reset(@PathParam("id") final long jackpotId) {
		// Reset is a GET endpoint that delegates entirely to JackpotService.reset.
		return jackpotService.reset(jackpotId);
	}
}
