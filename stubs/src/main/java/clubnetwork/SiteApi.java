/*
 * Implements the site's REST calls and their token check in one object, which ClubNetworkSite
 * registers with Jersey both as a resource and as a request filter. Every public method is
 * synchronized on the instance, so the filter, the handlers and the reading methods share the
 * tokens and data maps under one lock. The filter lets only "login" and "state" through without a
 * token, and it looks up the Authorization header value exactly as sent, so clients must first log
 * in and then send back the token that login returned. Received DTOs are kept in per-kind maps
 * that are created on first use, and their ids are assigned there. A day, a poster or a rank list
 * is accepted only once its tournament or league has been stored; otherwise the call gets a 404
 * ApiError.
 */
package clubnetwork;

import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import it.ralnelio.cmweb.api.client.dto.ClubDTO;
import it.ralnelio.cmweb.api.client.dto.DayDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueRankDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueTournamentDTO;
import it.ralnelio.cmweb.api.client.dto.PerformanceDTO;
import it.ralnelio.cmweb.api.client.dto.PlayerDTO;
import it.ralnelio.cmweb.api.client.dto.PlayerPerformanceDTO;
import it.ralnelio.cmweb.api.client.dto.PlayerRankDTO;
import it.ralnelio.cmweb.api.client.dto.TeamRankDTO;
import it.ralnelio.cmweb.api.client.dto.TournamentDTO;
import it.ralnelio.cmweb.api.client.error.ApiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;

/**
 * STAND-IN for the REST API of the club network's web site (see ClubNetworkSite), with the calls
 * the club manager's RemoteClientService makes, in the client's own DTOs, so only fields the
 * client knows are answered. Any login is taken and gets a token that lasts tokenMillis; a call
 * without a known token is answered 401, one with an expired token 401 "ExpiredJwtException", as
 * the client expects. Ids come from one counter; an object sent with an id is kept under that id.
 * A child of an unknown tournament, day or league gets a 404 error body. The account is never
 * reported locked.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SiteApi implements ContainerRequestFilter {

    private final long tokenMillis;
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<String> logins = new ArrayList<>();
    /** Kind (clubs, players, tournaments, days, performances, standings, leagues, ranks, ...) to key to what was received. */
    private final Map<String, Map<Object, Object>> data = new TreeMap<>();

    SiteApi(long tokenMillis) {
        this.tokenMillis = tokenMillis;
    }

    /** What the site holds of one kind under a key (a club code, an id), or null. */
    public synchronized Object get(String kind, Object key) {
        return table(kind).get(key);
    }

    /** The logins taken, as "user@club code". */
    public synchronized List<String> getLogins() {
        return new ArrayList<>(logins);
    }

    /** Ends every token given so far, as time does. */
    public synchronized void expireTokens() {
        tokens.replaceAll((token, expiry) -> 0L);
    }

    @Override
    public synchronized ContainerRequest filter(ContainerRequest request) {
        String path = request.getPath();
        if (!path.equals("login") && !path.equals("state")) {
            Long expiry = tokens.get(String.valueOf(request.getHeaderValue("Authorization")));
            if (expiry == null) {
                throw new WebApplicationException(401);
            }
            if (expiry < System.currentTimeMillis()) {
                throw new WebApplicationException(Response.status(401).type(MediaType.TEXT_PLAIN)
                        .entity("ExpiredJwtException: JWT expired").build());
            }
        }
        return request;
    }

    /** Everything the site holds, to read back. */
    @GET
    @Path("state")
    public synchronized Map<String, Object> state() {
        Map<String, Object> state = new TreeMap<>(data);
        state.put("logins", logins);
        return state;
    }

    @POST
    @Path("login")
    public synchronized Response login(@HeaderParam("CM-From") String club, Map<String, String> credentials) {
        String user = credentials != null ? credentials.get("username") : null;
        if (user == null || user.isEmpty()) {
            return Response.status(401).type(MediaType.TEXT_PLAIN).entity("Bad credentials").build();
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + tokenMillis);
        logins.add(user + "@" + club);
        return Response.ok().header("Authorization", token).build();
    }

    /** The site owns a known club's subscription fields; the rest is the club's. */
    @PUT
    @Path("clubs/{code}")
    public synchronized ClubDTO putClub(@PathParam("code") String code, ClubDTO club) {
        ClubDTO known = (ClubDTO) table("clubs").get(code);
        if (known != null) {
            club.setExpirationDate(known.getExpirationDate());
            club.setPreExpirationValidityDays(known.getPreExpirationValidityDays());
            club.setMobileTrackerEnabled(known.getMobileTrackerEnabled());
        }
        club.setCode(code);
        table("clubs").put(code, club);
        return club;
    }

    /** 204 when no player has the network card. */
    @GET
    @Path("players/{id}")
    public synchronized PlayerDTO getPlayer(@PathParam("id") String networkCard) {
        return findPlayer(networkCard);
    }

    @PUT
    @Path("players/{id}")
    public synchronized PlayerDTO putPlayer(@PathParam("id") long id, PlayerDTO player) {
        return savePlayer(id, player);
    }

    /** Answers local id to the site's id. */
    @POST
    @Path("players")
    public synchronized Map<Long, Long> postPlayers(List<PlayerDTO> players) {
        Map<Long, Long> result = new LinkedHashMap<>();
        for (PlayerDTO player : players) {
            Long localId = player.getLocalId();
            result.put(localId, savePlayer(player.getId(), player).getId());
        }
        return result;
    }

    @DELETE
    @Path("players/{id}")
    public synchronized Boolean deletePlayer(@PathParam("id") long id) {
        return table("players").remove(id) != null;
    }

    @PUT
    @Path("tournaments/{id}")
    public synchronized TournamentDTO putTournament(@PathParam("id") long id, TournamentDTO tournament) {
        tournament.setId(id(id));
        table("tournaments").put(tournament.getId(), tournament);
        return tournament;
    }

    @PUT
    @Path("tournaments/{id}/hidden")
    public synchronized Boolean hideTournament(@PathParam("id") long id, Boolean hidden) {
        ((TournamentDTO) known("tournaments", id)).setHidden(hidden);
        return hidden;
    }

    @DELETE
    @Path("tournaments/{id}")
    public synchronized Boolean deleteTournament(@PathParam("id") long id) {
        return table("tournaments").remove(id) != null;
    }

    @POST
    @Path("tournaments/{id}/poster")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public synchronized String postTournamentPoster(@PathParam("id") long id, @FormDataParam("file") byte[] file) {
        return savePoster("tournaments", id, file);
    }

    @DELETE
    @Path("tournaments/{id}/poster")
    public synchronized Boolean deleteTournamentPoster(@PathParam("id") long id) {
        known("tournaments", id);
        table("posters").remove("tournaments/" + id);
        return true;
    }

    @PUT
    @Path("days/{id}")
    public synchronized DayDTO putDay(@PathParam("id") long id, DayDTO day) {
        known("tournaments", day.getTournament());
        day.setId(id(id));
        table("days").put(day.getId(), day);
        return day;
    }

    @DELETE
    @Path("days/{id}")
    public synchronized Boolean deleteDay(@PathParam("id") long id) {
        return table("days").remove(id) != null;
    }

    /** The query (layout, timer, "last") is kept as the day's standings state; answers local id to the site's id. */
    @POST
    @Path("days/{id}/performances2")
    public synchronized Map<Long, Long> postPerformances(@PathParam("id") long dayId, @Context UriInfo uri,
            List<PerformanceDTO> performances) {
        known("days", dayId);
        Map<String, String> standings = new TreeMap<>();
        uri.getQueryParameters().forEach((key, values) -> standings.put(key, values.get(0)));
        table("standings").put(dayId, standings);
        Map<Long, Long> result = new LinkedHashMap<>();
        for (PerformanceDTO performance : performances) {
            Long localId = performance.getLocalId();
            performance.setId(id(performance.getId()));
            performance.setLocalId(null);
            if (performance.getPlayerPerformances() != null) {
                for (PlayerPerformanceDTO pp : performance.getPlayerPerformances()) {
                    pp.setPerformance(performance.getId());
                }
            }
            table("performances").put(performance.getId(), performance);
            table("day_of_performance").put(performance.getId(), dayId);
            result.put(localId, performance.getId());
        }
        return result;
    }

    @DELETE
    @Path("performances/{id}")
    public synchronized Boolean deletePerformance(@PathParam("id") long id) {
        table("day_of_performance").remove(id);
        return table("performances").remove(id) != null;
    }

    @PUT
    @Path("leagues/{id}")
    public synchronized LeagueDTO putLeague(@PathParam("id") long id, LeagueDTO league) {
        league.setId(id(id));
        if (league.getLeagueTournaments() != null) {
            for (LeagueTournamentDTO lt : league.getLeagueTournaments()) {
                lt.setLeague(league.getId());
            }
        }
        table("leagues").put(league.getId(), league);
        return league;
    }

    @PUT
    @Path("leagues/{id}/hidden")
    public synchronized Boolean hideLeague(@PathParam("id") long id, Boolean hidden) {
        ((LeagueDTO) known("leagues", id)).setHidden(hidden);
        return hidden;
    }

    @DELETE
    @Path("leagues/{id}")
    public synchronized Boolean deleteLeague(@PathParam("id") long id) {
        return table("leagues").remove(id) != null;
    }

    @POST
    @Path("leagues/{id}/poster")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public synchronized String postLeaguePoster(@PathParam("id") long id, @FormDataParam("file") byte[] file) {
        return savePoster("leagues", id, file);
    }

    @DELETE
    @Path("leagues/{id}/poster")
    public synchronized Boolean deleteLeaguePoster(@PathParam("id") long id) {
        known("leagues", id);
        table("posters").remove("leagues/" + id);
        return true;
    }

    @POST
    @Path("leagues/{id}/ranks")
    public synchronized Integer postRanks(@PathParam("id") long id, @QueryParam("reset") boolean reset, List<LeagueRankDTO> ranks) {
        return saveRanks("ranks", id, reset, ranks);
    }

    @POST
    @Path("leagues/{id}/player_ranks")
    public synchronized Integer postPlayerRanks(@PathParam("id") long id, @QueryParam("reset") boolean reset, List<PlayerRankDTO> ranks) {
        return saveRanks("player_ranks", id, reset, ranks);
    }

    @POST
    @Path("leagues/{id}/team_ranks")
    public synchronized Integer postTeamRanks(@PathParam("id") long id, @QueryParam("reset") boolean reset, List<TeamRankDTO> ranks) {
        return saveRanks("team_ranks", id, reset, ranks);
    }

    private Map<Object, Object> table(String kind) {
        return data.computeIfAbsent(kind, k -> new TreeMap<>());
    }

    /** A new id for 0; a given id is kept, and the counter moves past it. */
    private long id(Long id) {
        if (id == null || id <= 0) {
            return ids.incrementAndGet();
        }
        ids.accumulateAndGet(id, Math::max);
        return id;
    }

    private Object known(String kind, long id) {
        Object known = table(kind).get(id);
        if (known == null) {
            ApiError error = new ApiError();
            error.setStatus(404);
            error.setMessage(kind + " " + id + " not found");
            throw new WebApplicationException(Response.status(404).type(MediaType.APPLICATION_JSON).entity(error).build());
        }
        return known;
    }

    private PlayerDTO findPlayer(String networkCard) {
        for (Object player : table("players").values()) {
            if (networkCard.equals(((PlayerDTO) player).getNetworkCard())) {
                return (PlayerDTO) player;
            }
        }
        return null;
    }

    /** A player sent without id is the network's player of the same card, when there is one. */
    private PlayerDTO savePlayer(Long id, PlayerDTO player) {
        PlayerDTO known = id == null || id <= 0 ? findPlayer(player.getNetworkCard()) : null;
        player.setId(known != null ? known.getId() : id(id));
        player.setLocalId(null);
        if (player.getLastUpdate() == null) {
            player.setLastUpdate(DateTime.now());
        }
        table("players").put(player.getId(), player);
        return player;
    }

    private String savePoster(String kind, long id, byte[] file) {
        known(kind, id);
        table("posters").put(kind + "/" + id, file);
        return kind + "/" + id + "/poster";
    }

    private Integer saveRanks(String kind, long leagueId, boolean reset, List<?> ranks) {
        known("leagues", leagueId);
        @SuppressWarnings("unchecked")
        List<Object> all = (List<Object>) table(kind).computeIfAbsent(leagueId, k -> new ArrayList<>());
        if (reset) {
            all.clear();
        }
        all.addAll(ranks);
        return ranks.size();
    }
}
