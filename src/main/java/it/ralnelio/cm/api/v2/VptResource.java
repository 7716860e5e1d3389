/*
 * Serves one table's view for a day: the current level's ante and blinds, the remaining time from
 * the day timer, and the seated performances. GET only reads these values. POST first stores the
 * posted seats through PerformanceService and pushes the performances to RemoteService only when
 * the update reports a change. It then returns the same view built from the updated list. Both
 * return null when the day timer or its current level is absent.
 */
package it.ralnelio.cm.api.v2;

import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.service.DayTimerService;
import it.ralnelio.cm.service.PerformanceService;
import it.ralnelio.cm.to.DayTimerTO;
import it.ralnelio.cm.to.LevelTO;
import it.ralnelio.cm.to.VptPerformanceListTO;
import it.ralnelio.cm.to.VptTableTO;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/vpt")
public class VptResource {

	@Autowired
	private DayTimerService dayTimerService;
	
	@Autowired
	private PerformanceService performanceService;
	
	@Autowired
	private RemoteService remoteService;

	
	@GET
	@Path("{id}/{tableNum}")
	@Produces(MediaType.APPLICATION_JSON)
	public VptTableTO get(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum) {
		DayTimerTO dayTimer = dayTimerService.get(dayId);
		if (dayTimer == null) {
			return(null);
		}
		LevelTO currLevel = dayTimer.getCurrentLevel();
		if (currLevel == null) {
			return(null);
		}
		// Performances are looked up by day and table number together.
		return(new VptTableTO(tableNum, currLevel.getAnte(), currLevel.getSmallBlind(), currLevel.getBigBlind(), dayTimer.getRemainingTime(), performanceService.getByDayTvTable(dayId, tableNum)));
	}
	
	@POST
	@Path("{id}/{tableNum}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public VptTableTO post(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum, VptTableTO tableData) {
		if (tableData == null) {
			return(null);
		}
		// Seats are written before the timer is checked, so a null response can follow an update
		// that was already applied.
		VptPerformanceListTO result = performanceService.updateByVptTableInDay(dayId, tableNum, tableData.getSeats());
		if (result != null && result.getPerformances() != null) {
			DayTimerTO dayTimer = dayTimerService.get(dayId);
			if (dayTimer == null) {
				return(null);
			}
			LevelTO currLevel = dayTimer.getCurrentLevel();
			if (currLevel == null) {
				return(null);
			}
			// Unchanged results are not uploaded to the remote service.
			if (result.isChanged()) {
				remoteService.uploadPerformances(dayId, result.getPerformances());
			}
			return(new VptTableTO(tableNum, currLevel.getAnte(), currLevel.getSmallBlind(), currLevel.getBigBlind(), dayTimer.getRemainingTime(), result.getPerformances()));
		}
		return(null);
	}

}
