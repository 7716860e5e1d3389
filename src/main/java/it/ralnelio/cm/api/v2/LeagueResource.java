/*
 * Exposes leagues under /v2/leagues and keeps a remote copy in step. Most write endpoints change
 * the league through LeagueService and then call RemoteService.uploadLeague, so the remote copy
 * gets the new state. Saving a league instead submits a ranking recalculation when the points
 * formula, top results or team minimum size changed; that branch does no upload here. A
 * recalculation started through recalculate_ranking can be followed with
 * ranking_recalculation_done. Poster images are written under the media directory named by the
 * cm_media_dir system property. The relative file name is stored on the league, and the previous
 * file is deleted.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jersey.multipart.FormDataParam;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.exception.CashTournamentException;
import it.ralnelio.cm.exception.PointsFormulaException;
import it.ralnelio.cm.exception.RegistrationsAreOpenException;
import it.ralnelio.cm.exception.RemoteNotReacheableException;
import it.ralnelio.cm.exception.SaveFileException;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.service.DayService;
import it.ralnelio.cm.service.LeagueRankService;
import it.ralnelio.cm.service.LeagueService;
import it.ralnelio.cm.service.PerformanceService;
import it.ralnelio.cm.service.StandingsLayoutService;
import it.ralnelio.cm.to.LeagueRankTO;
import it.ralnelio.cm.to.LeagueTO;
import it.ralnelio.cm.to.StandingsOrder;
import it.ralnelio.cm.to.TeamRankTO;
import it.ralnelio.cm.to.TournamentTO;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/leagues")
public class LeagueResource {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	/**
	 * mediaDirPath is the root directory for writing new poster files and for deleting replaced
	 * ones.
	 */
	@Value("#{systemProperties.cm_media_dir}")
	private String mediaDirPath;
	// Autowired
	@Autowired
	private DayService dayService;
	@Autowired
	private LeagueService leagueService;
	@Autowired
	private LeagueRankService leagueRankService;
	@Autowired
	private PerformanceService performanceService;
	@Autowired
	private RemoteService remoteService;
	@Autowired
	private StandingsLayoutService standingsLayoutService;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Page<LeagueTO> getAll(@QueryParam("status") League.Status status,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("20") int size) {
		return leagueService.getAll(status, page, size);
	}

	@GET
	@Path("by_tournament/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<League> getAllByTournament(@PathParam("id") final long tournamentId) {
		return leagueService.getByTournament(tournamentId);
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public LeagueTO get(@PathParam("id") final long leagueId) {
		return leagueService.getTO(leagueId);
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LeagueTO put(@PathParam("id") final long leagueId, LeagueTO t)
			throws PointsFormulaException, RegistrationsAreOpenException {
		// The path id must match the body id. A body with a missing or different id is rejected
		// before anything is read or saved.
		Preconditions.checkArgument(Objects.equal(leagueId, t.getId()));
		LeagueTO old = null;
		// The stored league is loaded only for positive ids. For id 0, old stays null, which skips
		// the provision check and the ranking comparison and leads straight to an upload after
		// saving.
		if (leagueId > 0) {
			old = leagueService.getTO(leagueId);
		}
		// A provision change is refused if any day of any tournament in the league is active. The
		// first active day found throws RegistrationsAreOpenException, before anything is saved.
		if ((old != null) && !Objects.equal(t.getProvision(), old.getProvision())) {
			// we can't change provision if there are some active days in this league
			List<TournamentTO> list = leagueService.getTournaments(leagueId);
			if (list != null) {
				for (TournamentTO t2 : list) {
					if (t2 != null) {
						for (Day d : dayService.getByTournament(t2.getId())) {
							if (Objects.equal(d.getStatus(), Day.Status.active)) {
								throw new RegistrationsAreOpenException();
							}
						}
					}
				}
			}
		}
		League result;
		try {
			result = leagueService.save(t);
		} catch (PointsFormulaException ex) {
			// The exception's response entity is logged as text, and the exception is rethrown
			// unchanged.
			logger.warn(ex.getResponse().getEntity().toString());
			throw ex;
		} catch (ConstraintViolationException ex) {
			for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			}
			throw ex;
		}
		// These three fields are compared between the stored league and the saved result. The
		// formula comparison ignores case, so "A+B" and "a+b" count as unchanged. A difference
		// submits a full recalculation, with 0L as the second argument, the same value the
		// recalculate_ranking endpoint passes.
		if ((old != null) && (!old.getPointsFormula().equalsIgnoreCase(result.getPointsFormula())
				|| (old.getTopResults() != result.getTopResults())
				|| (old.getTeamMinSize() != result.getTeamMinSize()))) {
			// if the ranking parameters have changed ranking must be recalculated
			leagueRankService.submitRankingUpdate(result.getId(), 0L);
		} else {
			remoteService.uploadLeague(result.getId(), false);
		}
		// The league is re-read after saving, so the response reflects the stored state rather
		// than the request body.
		return leagueService.getTO(result.getId());
	}

	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean delete(@PathParam("id") final long leagueId) {
		League l = leagueService.get(leagueId);
		if (l != null) {
			// The remote delete is attempted only for a positive remote id. The local delete below
			// runs whatever the remote call did.
			if ((l.getRemoteId() != null) && (l.getRemoteId() > 0)) {
				remoteService.deleteLeague(l.getRemoteId());
			}
			return leagueService.delete(leagueId);
		}
		// An unknown league id returns false, and neither the remote nor the local store is
		// touched.
		return false;
	}

	@GET
	@Path("{id}/end")
	@Produces(MediaType.APPLICATION_JSON)
	public LeagueTO terminate(@PathParam("id") final long leagueId) {
		// The status is changed first and the upload follows, so the remote copy receives the new
		// status.
		LeagueTO result = leagueService.changeStatus(leagueId, League.Status.ended);
		remoteService.uploadLeague(leagueId, false);
		return result;
	}

	@GET
	@Path("{id}/restart")
	@Produces(MediaType.APPLICATION_JSON)
	public LeagueTO reStart(@PathParam("id") final long leagueId) {
		LeagueTO result = leagueService.changeStatus(leagueId, League.Status.active);
		remoteService.uploadLeague(leagueId, false);
		return result;
	}

	@GET
	@Path("{id}/network_hidden")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean networkHidden(@PathParam("id") final long leagueId,
			@QueryParam("hidden") @DefaultValue("false") boolean hidden) throws RemoteNotReacheableException {
		League l = leagueService.get(leagueId);
		// A league without a positive remote id returns false, and its local flag is left as it
		// is.
		if ((l != null) && (l.getRemoteId() != null) && (l.getRemoteId() > 0)) {
			Boolean remoteHidden = remoteService.hideLeague(l.getRemoteId(), hidden);
			if (remoteHidden == null) {
				// A null answer from the remote service is treated as unreachable and turned into
				// an exception.
				throw new RemoteNotReacheableException();
			} else if (remoteHidden.booleanValue() == hidden) {
				// The local flag is updated only when the remote reports the requested state. A
				// mismatch falls through to false.
				return leagueService.setNetworkHidden(leagueId, hidden);
			}
		}
		return false;
	}

	@GET
	@Path("{id}/standings_layout")
	@Produces(MediaType.APPLICATION_JSON)
	public StandingsLayout getStandingsLayout(@PathParam("id") final long leagueId) {
		return standingsLayoutService.getByLeagueId(leagueId);
	}

	@GET
	@Path("{id}/tournaments")
	@Produces(MediaType.APPLICATION_JSON)
	public List<TournamentTO> getTournaments(@PathParam("id") final long leagueId) {
		return leagueService.getTournaments(leagueId);
	}

	@GET
	@Path("{id}/tournament_count")
	@Produces(MediaType.APPLICATION_JSON)
	public Integer getTournamentCount(@PathParam("id") final long leagueId) {
		return leagueService.getTournamentCount(leagueId);
	}

	@GET
	@Path("{id}/ranking")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<LeagueRankTO> getRanking(@PathParam("id") final long leagueId,
			@QueryParam("order") @DefaultValue("chips") String order,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("100") int size) {
		// The order text must exactly match a StandingsOrder constant name. Any other value,
		// including an empty string, makes valueOf throw IllegalArgumentException. Page size
		// defaults to 100 here, not 20.
		return leagueService.getRanking(leagueId, order != null ? StandingsOrder.valueOf(order) : StandingsOrder.chips, page, size);
	}

	@GET
	@Path("{id}/team_ranking")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<TeamRankTO> getTeamRanking(@PathParam("id") final long leagueId,
			@QueryParam("order") @DefaultValue("chips") String order,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("100") int size) {
		// Team ranking uses the same order parsing and paging defaults as the individual ranking.
		return leagueService.getTeamRanking(leagueId, order != null ? StandingsOrder.valueOf(order) : StandingsOrder.chips, page, size);
	}

	@GET
	@Path("{id}/add")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LeagueTO addTournament(@PathParam("id") long leagueId, @QueryParam("tournament") long tournamentId)
			throws CashTournamentException, RegistrationsAreOpenException {
		// If the service throws, for example for a cash tournament, the upload is skipped and the
		// exception reaches the client.
		LeagueTO result = leagueService.addTournament(leagueId, tournamentId);
		remoteService.uploadLeague(leagueId, false);
		return result;
	}

	@GET
	@Path("{id}/remove")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LeagueTO removeTournament(@PathParam("id") long leagueId, @QueryParam("tournament") long tournamentId)
			throws RegistrationsAreOpenException {
		LeagueTO result = leagueService.removeTournament(leagueId, tournamentId);
		remoteService.uploadLeague(leagueId, false);
		return result;
	}

	@GET
	@Path("{id}/tournaments/{tid}/multiplier")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Integer setTournamentMultiplier(@PathParam("id") long leagueId, @PathParam("tid") long tournamentId,
			@QueryParam("value") int multiplier) {
		// The value returned is the one the service reports, and the upload follows whatever it
		// was.
		Integer result = leagueService.setTournamentMultiplier(leagueId, tournamentId, multiplier);
		remoteService.uploadLeague(leagueId, false);
		return result;
	}

	@GET
	@Path("{id}/recalculate_ranking")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean recalculateRanking(@PathParam("id") final long leagueId) {
		// Returns true as soon as the recalculation is submitted.
		leagueRankService.submitRankingUpdate(leagueId, 0L);
		return true;
	}

	@GET
	@Path("{id}/ranking_recalculation_done")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean isRankingRecalculationDone(@PathParam("id") final long leagueId) {
		return leagueRankService.isRankingRecalculationDone(leagueId);
	}

	@GET
	@Path("{id}/fix_standings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public boolean fixStandings(@PathParam("id") final long leagueId) {
		// fix standings on league days
		performanceService.fixStandings(leagueService.getDays(leagueId));
		// Always returns true.
		return true;
	}

	@POST
	@Path("{id}/poster")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	public String postImage(@PathParam("id") final long leagueId,
			@FormDataParam("file") InputStream inputStream) throws SaveFileException {
		// Both checks fail with runtime exceptions before any file is written.
		Preconditions.checkArgument(leagueId > 0);
		Preconditions.checkNotNull(inputStream);
		LeagueTO old = leagueService.getTO(leagueId);
		// An unknown league fails here, so no file is created for a league that does not exist.
		Preconditions.checkNotNull(old);
		DateTime now = DateTime.now();
		// poster file location is <year><month>/T<leagueId>_<timestamp>.png
		String fileName = String.format("%d%02d/T%d_%d.%s", now.getYear(), now.getMonthOfYear(), old.getId(),
				System.currentTimeMillis(), "png");
		// The file name uses "/" as its separator. It is stored in that form, and deletion
		// converts "/" to the platform separator before building the path.
		File destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, mediaDirPath, fileName);
		if (destFile == null) {
			// If the file cannot be saved, SaveFileException is thrown and the league keeps its
			// old poster.
			throw new SaveFileException();
		} else {
			// The new name is stored before the old file is deleted. The old name comes from the
			// TO loaded earlier, since it is no longer available after setPoster.
			leagueService.setPoster(leagueId, fileName);
			// delete old poster
			if (!Strings.isNullOrEmpty(old.getPoster())) {
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getPoster().replace("/", File.separator)));
			}
			remoteService.uploadLeague(leagueId, false);
			// Returns the relative name, for example a path ending in /T42_<millis>.png for league
			// 42.
			return fileName;
		}
	}

	@DELETE
	@Path("{id}/poster")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean deletePoster(@PathParam("id") final long leagueId) {
		// Non-positive ids return false without any lookup.
		if (leagueId <= 0) {
			return false;
		}
		// The old poster name is read before it is cleared, because it is needed afterwards to
		// find the file to delete.
		LeagueTO old = leagueService.getTO(leagueId);
		boolean updated = leagueService.setPoster(leagueId, null);
		// The file is deleted and the league uploaded only when the service reports that the
		// poster was cleared.
		if (updated) {
			if (old != null && !Strings.isNullOrEmpty(old.getPoster())) {
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getPoster().replace("/", File.separator)));
			}
			remoteService.uploadLeague(leagueId, false);
		}
		return updated;
	}
}
