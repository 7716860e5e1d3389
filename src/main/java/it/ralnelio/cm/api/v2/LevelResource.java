/*
 * Manages the levels of one tournament under /v2/tournaments/{id}/levels. Every method takes the
 * tournament id from the class path. Each write (bulk replace, single save or delete) goes through
 * LevelService and then, in that order, refreshes the tournament's day timers with
 * DayTimerService.updateByTournament and uploads the tournament with
 * RemoteService.uploadTournament. A constraint violation while saving is logged and rethrown, so
 * neither follow-up step runs.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.service.DayTimerService;
import it.ralnelio.cm.service.LevelService;
import it.ralnelio.cm.to.LevelTO;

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
import org.springframework.stereotype.Component;

@Component
@Path("/v2/tournaments/{id}/levels")
public class LevelResource {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	// Autowired
	@Autowired
	private LevelService levelService;
	@Autowired
	private DayTimerService dayTimerService;
	@Autowired
	private RemoteService remoteService;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<LevelTO> getLevels(@PathParam("id") final long tournamentId) {
		return levelService.getByTournamentId(tournamentId);
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<LevelTO> putLevels(@PathParam("id") final long tournamentId, List<LevelTO> levels) {
		List<LevelTO> result;
		try {
			// The whole submitted list goes to saveAll in a single call.
			result = levelService.saveAll(tournamentId, levels);
		} catch (ConstraintViolationException ex) {
			// log constraint errors
			for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			}
			throw ex;
		}
		// update levels to existing day timers
		dayTimerService.updateByTournament(tournamentId);
		// update remote tournament
		remoteService.uploadTournament(tournamentId);
		return result;
	}

	@GET
	@Path("{levelNumber}")
	@Produces(MediaType.APPLICATION_JSON)
	public LevelTO getLevel(@PathParam("id") final long tournamentId, @PathParam("levelNumber") final int levelNumber) {
		return levelService.get(tournamentId, levelNumber);
	}

	@PUT
	@Path("{levelNumber}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LevelTO putLevel(@PathParam("id") final long tournamentId, @PathParam("levelNumber") final int levelNumber,
			@QueryParam("create") @DefaultValue("false") final boolean createNew, final LevelTO level) {
		// The level number in the path must equal the number in the body. A body with a null or
		// different number fails with IllegalArgumentException before saving.
		Preconditions.checkArgument(Objects.equal(levelNumber, level.getNumber()));
		LevelTO result;
		try {
			// The create flag defaults to false and is passed through unchanged; the service
			// decides what it changes.
			result = levelService.save(tournamentId, level, createNew);
		} catch (ConstraintViolationException ex) {
			// log constraint errors
			for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			}
			throw ex;
		}
		// update levels to existing day timers
		dayTimerService.updateByTournament(tournamentId);
		// update remote tournament
		remoteService.uploadTournament(tournamentId);
		return result;
	}

	@DELETE
	@Path("{levelNumber}")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean delete(@PathParam("id") final long tournamentId, @PathParam("levelNumber") final int levelNumber) {
		// The result of delete is not checked. Timers are refreshed, the tournament is uploaded
		// and true is returned even when no level had that number.
		levelService.delete(tournamentId, levelNumber);
		// update levels to existing day timers
		dayTimerService.updateByTournament(tournamentId);
		// update remote tournament
		remoteService.uploadTournament(tournamentId);
		return true;
	}
}
