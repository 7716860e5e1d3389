/*
 * Serves and edits the rewards of one tournament, taking the tournament id from the path. Reads go
 * straight to RewardService. A recalculation or a save also refreshes the rewards stored on
 * eliminated players' performances through PerformanceService. A save then pushes the tournament
 * and each of its days to RemoteService.
 */
package it.ralnelio.cm.api.v2;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.event.AppEventService;
import it.ralnelio.cm.exception.RewardsNotEditableException;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.service.DayService;
import it.ralnelio.cm.service.PerformanceService;
import it.ralnelio.cm.service.RewardService;
import it.ralnelio.cm.to.RewardTO;

import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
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
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/tournaments/{id}/rewards")
public class RewardResource {
	
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	@Autowired
	private AppEventService appEventService;
	
	@Autowired
	private DayService dayService;
	
	@Autowired
	private PerformanceService performanceService;
	
	@Autowired
	private RemoteService remoteService;
	
	@Autowired
	private RewardService rewardService;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<RewardTO> getRewards(@PathParam("id") long tournamentId)
	{
		return rewardService.getByTournamentId(tournamentId);
	}

	
	@GET
	@Path("paged")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<RewardTO> getRewards(@PathParam("id") long tournamentId,
										@QueryParam("page") @DefaultValue("0") int page,
										@QueryParam("size") @DefaultValue("20") int size)
	{
		// Paged variant, page 0 of 20 by default, served by the service's closed-tournament query.
		return rewardService.getPagedByClosedTournamentId(tournamentId, page, size);
	}

	@GET
	@Path("recalc")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean recalculateAll(@PathParam("id") long tournamentId)
	{
		// Rewards are recomputed first, so the performance update and the published event both
		// work from the new values.
		rewardService.recalculateRewards(tournamentId);
		performanceService.updateRewardsForEliminated(tournamentId);
		appEventService.recalculatedRewards(tournamentId);
		// Always returns true; any failure surfaces as an exception from the calls above.
		return true;
	}
	
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<RewardTO> putRewards(@PathParam("id") long tournamentId, List<RewardTO> rewards) throws RewardsNotEditableException
	{
		List<RewardTO> result = null;
		try
		{
			result = rewardService.saveAll(tournamentId, rewards);
			performanceService.updateRewardsForEliminated(tournamentId);
		}
		catch (ConstraintViolationException ex)
		{
			// Each violation is logged with its property path, then the exception is rethrown. A
			// rejected save therefore stops here and nothing is uploaded.
			for (ConstraintViolation<?> cv : ex.getConstraintViolations())
			{
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			}
			throw ex;
		}
		
		// Sync
		remoteService.uploadTournament(tournamentId);
		for (Day d : dayService.getByTournament(tournamentId))
		{
			this.remoteService.uploadDay(d.getId(), true); // Upload day and its players (performances)
		}
		return result;
	}
}
