/*
 * Exposes team operations over REST, delegating to TeamService and PlayerService by team name.
 * Every route is a GET, including those that create, rename or remove teams or change members,
 * with inputs from path and query parameters. Player search results get their expiration dates
 * adjusted against the club before they are returned. Member and captain changes answer with the
 * team re-read by name.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.service.LeagueService;
import it.ralnelio.cm.service.PlayerService;
import it.ralnelio.cm.service.TeamService;
import it.ralnelio.cm.to.TeamTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/teams")
public class TeamResource {
	
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	@Autowired
	private ClubService clubService;
	
	@Autowired
	private TeamService teamService;
	
	@Autowired
	private LeagueService leagueService;
	
	@Autowired
	private PlayerService playerService;
	
	@GET
	@Produces({"application/json"})
	public Page<TeamTO> getAll(@QueryParam("text") String text, 
			@QueryParam("page") @DefaultValue("0") int page, 
			@QueryParam("size") @DefaultValue("20") int size) {
		// The text filter may be null; page and size default to 0 and 20 and are passed on
		// unchanged.
		return teamService.getAll(text, page, size);
	}
	
	@Path("{name}")
	@GET
	@Produces({"application/json"})
	public TeamTO getByName(@PathParam("name") String teamName) {
		return teamService.getByName(teamName);
	}
	
	/**
	 * JAX-RS prefers a literal segment over the {name} template, so /v2/teams/create and
	 * /v2/teams/remove reach these methods, not getByName.
	 */
	@Path("create")
	@GET
	@Produces({"application/json"})
	public TeamTO createNew(@QueryParam("name") String teamName) {
		return teamService.save(teamName);
	}
	
	@Path("remove")
	@GET
	@Produces({"application/json"})
	public boolean remove(@QueryParam("name") String teamName) {
		return teamService.delete(teamName);
	}
	
	@Path("{name}/players_count")
	@GET
	@Produces({"application/json"})
	public Long countPlayersInLeague(@PathParam("name") String teamName) {
		return playerService.countByTeamName(teamName);
	}
	
	@Path("{name}/rename")
	@GET
	@Produces({"application/json"})
	public TeamTO rename(@PathParam("name") String sourceName, @QueryParam("to") String destName) {
		return teamService.rename(sourceName, destName);
	}
	
	@Path("{name}/exists")
	@GET
	@Produces({"application/json"})
	public boolean exists(@PathParam("name") String teamName, @QueryParam("test") String testName) {
		// Both names must be non-empty, or IllegalArgumentException is thrown. For team "A",
		// testing "A" gives false and testing "B" gives teamService.exists("B").
		Preconditions.checkArgument(!Strings.isNullOrEmpty(teamName));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(testName));
		
		// the team's own current name never counts as taken
		return !Objects.equal(teamName, testName) && teamService.exists(testName);
	}
	
	@Path("{name}/search_players")
	@GET
	@Produces({"application/json"})
	public List<Player> searchPlayers(@PathParam("name") String teamName, 
			@QueryParam("text") String text, 
			@QueryParam("size") @DefaultValue("20") int size) {
		// Only the first page, index 0, of up to size players outside this team is fetched, and
		// the paging data is dropped.
		List<Player> result = playerService.searchNotInTeam(teamName, text, 0, size).getContent();
		Club club = clubService.checkExpirationDateAndGet();
		// Dates are adjusted only when the club has an expiration date; the club is read through
		// its expiration check first.
		if (club.getExpirationDate() != null) {
			for (Player player : result) {
				ServiceUtil.fixExpirationDate(club, player);
			}
		}
		return result;
	}
	
	@Path("{name}/edit")
	@GET
	@Consumes({"application/json"})
	@Produces({"application/json"})
	public TeamTO editPlayers(@PathParam("name") String teamName, 
			@QueryParam("del") @DefaultValue("false") boolean remove, 
			@QueryParam("pids") List<String> playerIds) {
		List<Long> l = Lists.newArrayListWithCapacity(playerIds.size());
		for (String pid : playerIds) {
			// Each pid is parsed as a long, so pids=3&pids=7 gives [3, 7]; a non-numeric id throws
			// NumberFormatException before any player changes.
			l.add(Long.parseLong(pid));
		}
		if (!l.isEmpty()) {
			if (remove) {
				// With del=true the listed players get a null team; the path name is then used
				// only to re-read the team.
				playerService.setTeam(null, l);
			} else {
				playerService.setTeam(teamName, l);
			}
			return teamService.getByName(teamName);
		} else {
			// No ids means no change and a null result.
			return null;
		}
	}
	
	@Path("{name}/captain")
	@GET
	@Consumes({"application/json"})
	@Produces({"application/json"})
	public TeamTO setCaptain(@PathParam("name") String teamName, @QueryParam("pid") @DefaultValue("0") long playerId) {
		// Without pid the id passed is 0.
		playerService.setTeamCaptain(teamName, playerId);
		
		return teamService.getByName(teamName);
	}

}
