/*
 * Exposes report exports over REST under /v2/reports. Each PUT endpoint takes filters or an entity
 * id as query parameters and a destination path or URI as the body, and passes them to
 * ReportComponent, returning its Boolean result. Most endpoints first call isSaveEnabled, which
 * reads the licence type from DongleHelper; when saving is not allowed, Preconditions.checkState
 * throws IllegalStateException. The players export is also gated by the exports.players
 * preference. isEnabled reports that preference together with the save flag.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.component.ReportComponent;
import it.ralnelio.cm.data.SearchOptions;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.LicenseType;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.to.ReportEnableTO;
import it.ralnelio.cm.util.ServiceUtil;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/reports")
public class ReportResource {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	@Autowired
	private ReportComponent reportComponent;
	
	@Autowired
	private PreferenceService preferenceService;
	
	@GET
	@Path("enabled")
	@Produces(MediaType.APPLICATION_JSON)
	public ReportEnableTO isEnabled()
	{
		// Both flags are computed on each call. The preference defaults to "false" when unset, and
		// Boolean.parseBoolean returns true only for "true" in any letter case, so a stored value
		// such as "yes" reads as disabled.
		return new ReportEnableTO(Boolean.parseBoolean(preferenceService.getValue("exports.players", "false")), isSaveEnabled());
	}

	@PUT
	@Path("players_xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean savePlayersToExcel(
			@QueryParam("orderBy") @DefaultValue("lastName") String orderProp,
			@QueryParam("asc") @DefaultValue("true") boolean orderAsc, 
			@QueryParam("page") @DefaultValue("0") int pageNum, 
			@QueryParam("size") @DefaultValue("1000") int pageSize,
			SearchOptions options)
	{
		// The licence check runs before the preference check. Under a demo licence the call
		// therefore fails with IllegalStateException instead of returning false.
		Preconditions.checkState(isSaveEnabled());
		// With exports.players off, the component is never called and the client gets false.
		// Without query parameters, rows are sorted by lastName ascending, first page, 1000 rows.
		if (Boolean.parseBoolean(preferenceService.getValue("exports.players", "false")))
		{
			return reportComponent.savePlayersToExcel(options, orderProp, orderAsc, pageNum, pageSize);
		}
		return false;
	}
	
	@PUT
	@Path("stats_xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean saveTournamentsStatsToExcel(
			@QueryParam("text") String text,
			@QueryParam("status") Tournament.Status status,
			@QueryParam("game") long gameId,
			@QueryParam("start") String startDate,
			@QueryParam("end") String endDate,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("1000") int size,
			String destFileUri)
	{
		Preconditions.checkState(isSaveEnabled());
		// An empty or missing date becomes null and is not parsed. A non-empty value must match
		// ServiceUtil.ISO8601_FORMATTER, or Joda's parse throws IllegalArgumentException before
		// any export work starts.
		LocalDate start = !Strings.isNullOrEmpty(startDate) ? LocalDate.parse(startDate, ServiceUtil.ISO8601_FORMATTER) : null;
		LocalDate end = !Strings.isNullOrEmpty(endDate) ? LocalDate.parse(endDate, ServiceUtil.ISO8601_FORMATTER) : null;
		// The argument order differs from the query parameter order: destination first, then the
		// date range, status, game, text and paging. An absent game parameter arrives as 0 because
		// the parameter is a primitive long.
		return reportComponent.saveTournamentsStatsToExcel(destFileUri, start, end, status, gameId, text, page, size);
	}
	
	@PUT
	@Path("prizes_xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean savePrizesToExcel(
			@QueryParam("tournament") long tournamentId,
			String destFileUri)
	{
		Preconditions.checkState(isSaveEnabled());
		return reportComponent.savePrizesToExcel(destFileUri, tournamentId);
	}
	
	@PUT
	@Path("rewarded_xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean saveRewardedToExcel(
			@QueryParam("tournament") long tournamentId,
			String destFileUri)
	{
		Preconditions.checkState(isSaveEnabled());
		return reportComponent.saveRewardedToExcel(destFileUri, tournamentId);
	}
	
	@PUT
	@Path("player_purchases_csv")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean savePlayerPurchasesToCSV(
			@QueryParam("player") long playerId,
			String destFileUri)
	{
		return reportComponent.saveAllPlayerPurchasesToCSV(destFileUri, playerId);
	}
	
	@PUT
	@Path("registrations_csv")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean saveRegistrationsToCSV(
			@QueryParam("tournament") long tournamentId,
			String fileAbsPath)
	{
		Preconditions.checkState(isSaveEnabled());
		// Here the body is named as an absolute file path, while other endpoints call it a
		// destination URI. The string is forwarded unchanged.
		return reportComponent.saveRegistrationsToCSV(fileAbsPath, tournamentId);
	}
	
	@PUT
	@Path("purchases_csv")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean savePurchasesToCSV(
			@QueryParam("tournament") long tournamentId,
			String fileAbsPath)
	{
		Preconditions.checkState(isSaveEnabled());
		return reportComponent.savePurchasesToCSV(fileAbsPath, tournamentId);
	}
	
	@PUT
	@Path("standings_xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean saveStandingsToExcel(
			@QueryParam("id") long id,
			@QueryParam("day") boolean isDay,
			String destFileUri)
	{
		Preconditions.checkState(isSaveEnabled());
		// Without a day query parameter, isDay is false, the default for a primitive boolean. id
		// and isDay are forwarded as given.
		return reportComponent.saveStandingsToExcel(destFileUri, id, isDay);
	}
	
	@PUT
	@Path("redraw_doc")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean saveRedrawToWord(@QueryParam("id") long dayId,
			String destFileUri) {
		Preconditions.checkState(isSaveEnabled());
		return reportComponent.saveRedrawToWord(destFileUri, dayId);
	}
	
	@PUT
	@Path("ranking_xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean saveRankingToExcel(@QueryParam("league") long leagueId,
			String destFileUri) {
		Preconditions.checkState(isSaveEnabled());
		return reportComponent.saveRankingToExcel(destFileUri, leagueId);
	}
	
	@PUT
	@Path("team_ranking_xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean saveTeamRankingToExcel(@QueryParam("league") long leagueId,
			String destFileUri) {
		Preconditions.checkState(isSaveEnabled());
		return reportComponent.saveTeamRankingToExcel(destFileUri, leagueId);
	}
	
	@PUT
	@Path("cash_stats_xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean saveCashTablesStatsToExcel(
			@QueryParam("text") String text,
			@QueryParam("status") Tournament.Status status,
			@QueryParam("game") long gameId,
			@QueryParam("start") String startDate,
			@QueryParam("end") String endDate,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("1000") int size,
			String destFileUri)
	{
		Preconditions.checkState(isSaveEnabled());
		// Same date handling as the tournament stats export: blank bounds become null and
		// malformed ones fail before the component is called.
		LocalDate start = !Strings.isNullOrEmpty(startDate) ? LocalDate.parse(startDate, ServiceUtil.ISO8601_FORMATTER) : null;
		LocalDate end = !Strings.isNullOrEmpty(endDate) ? LocalDate.parse(endDate, ServiceUtil.ISO8601_FORMATTER) : null;
		return reportComponent.saveCashTableStatsToExcel(destFileUri, start, end, status, gameId, text, page, size);
	}

	/**
	 * Compares using equals on the DEMO constant, so every other licence type, and also a null
	 * type, counts as enabled.
	 */
	private boolean isSaveEnabled()
	{
		// No save features with demo licence
		return !LicenseType.DEMO.equals(DongleHelper.getType());
	}
}
