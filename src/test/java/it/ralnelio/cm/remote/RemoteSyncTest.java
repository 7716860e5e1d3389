/*
 * Runs the program's sync with the club network site end to end. A ClubNetworkSite listens on
 * loopback, RemoteURL is pointed at it, and REST calls to TestServer build one tournament with
 * three players, one day, three performances, an elimination and a team. The lettered tests run in
 * name order and share the static ids, so each relies on what the earlier ones left: uploads fill
 * the remote ids that later steps read, and the last steps hide and delete what went up.
 * Assertions read what the site received through SiteApi. Calls that finish in the background are
 * polled with await.
 */
package it.ralnelio.cm.remote;

import static it.ralnelio.cm.launcher.TestServer.bean;
import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clubnetwork.ClubNetworkSite;
import clubnetwork.SiteApi;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.launcher.TestServer;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.RemoteURL;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.LeagueRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.service.PerformanceService;
import it.ralnelio.cmweb.api.client.RestClient;
import it.ralnelio.cmweb.api.client.RestClientException;
import it.ralnelio.cmweb.api.client.dto.ClubDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueDTO;
import it.ralnelio.cmweb.api.client.dto.LeagueRankDTO;
import it.ralnelio.cmweb.api.client.dto.PerformanceDTO;
import it.ralnelio.cmweb.api.client.dto.PlayerDTO;
import it.ralnelio.cmweb.api.client.dto.TeamRankDTO;
import it.ralnelio.cmweb.api.client.dto.TournamentDTO;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.DataSource;
import javax.ws.rs.core.MediaType;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;
import com.sun.net.httpserver.HttpServer;

/**
 * Sync with the club network's web site, against its stand-in (stubs/clubnetwork) started here on a
 * free loopback port. The program is pointed at it through RemoteURL, whose address it reads at its
 * first login. Without a licence key only the club goes up by itself, so the other jobs start at the
 * tasks and the queue, behind that check. The steps run in name order on one tournament.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteSyncTest {

	/**
	 * Parses the REST replies; rest() first turns each single-quoted body into real JSON.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Three bytes posted as the poster of both the tournament and the league; the site must hand
	 * back the same array.
	 */
	private static final byte[] POSTER = { 1, 2, 3 };
	private static ClubNetworkSite site;
	private static SiteApi api;
	/**
	 * Admin login token, sent with every REST call and poster upload.
	 */
	private static String token;
	/**
	 * Local ids made in startSite or by the tests. remoteDay and remoteOut are kept from the
	 * tournament upload for the deletes at the end.
	 */
	private static long tournament, day, league, remoteDay, remoteOut;
	/**
	 * Local ids of the three players. Only the first two join RSTeam.
	 */
	private static final long[] players = new long[3];
	/**
	 * One performance per player on the one day; the third is eliminated by the first.
	 */
	private static final long[] perfs = new long[3];

	@BeforeClass
	public static void startSite() throws Exception {
		RemoteURL url = AppContext.getRemoteURL();
		// A test JVM whose program already made its first login keeps the address it read then
		String known = url.getSchemaAndHost().isEmpty() ? null : url.get();
		// Port 0 lets the site take any free port. A known address keeps its own port, so the
		// address the program already holds still reaches the site.
		site = new ClubNetworkSite(known == null ? 0 : new URI(known).getPort(), 60);
		site.start();
		api = site.getApi();
		// Set before TestServer starts, so a program logging in for the first time reads this
		// address.
		url.set(site.getUrl());
		TestServer.start();
		token = TestServer.login("admin");

		// A PUT to id 0 creates a player; the id in each reply is kept.
		for (int i = 0; i < 3; i++)
			players[i] = rest("PUT", "/api/v2/players/0", "{'firstName':'Remote" + i + "','lastName':'Sync','gender':'F','clubCard':'RSP" + i + "'}")
					.get("id").asLong();
		// Network cards come with the licence key: these are written by hand
		new JdbcTemplate(bean("dataSource", DataSource.class)).update("UPDATE player SET network_card = club_card WHERE club_card LIKE 'RSP%'");
		// The tournament gets one buy-in, whose id is read back from this reply to register each
		// player.
		JsonNode t = rest("PUT", "/api/v2/tournaments/0?numDay1=1", "{'id':0,'name':'RS Cup','status':'scheduled','game':{'id':1},"
				+ "'dailyLevels':10,'taxValue':0,'feePercent':0,'feeValue':0,'buyIns':[{'id':0,'type':'bi','amount':100,'fee':10,'points':10000}]}");
		tournament = t.get("id").asLong();
		// A single level, so the eliminated performance can only end at level 1, as the tournament
		// test expects.
		rest("PUT", "/api/v2/tournaments/" + tournament + "/levels", "[{'number':1,'smallBlind':50,'bigBlind':100,'minutes':20}]");
		poster("tournaments", tournament);
		// The first entry of the day list is the tournament's day.
		day = rest("GET", "/api/v2/days?tid=" + tournament, null).get(0).get("id").asLong();
		rest("GET", "/api/v2/days/" + day + "/start", null);
		for (int i = 0; i < 3; i++)
			perfs[i] = rest("PUT", "/api/v2/days/" + day + "/performances/0", "{'id':0,'registration':{'id':0,'buyInId':"
					+ t.get("buyIns").get(0).get("id").asLong() + ",'payment':'paid','player':{'id':" + players[i] + "}}}").get("id").asLong();
		// The first performance knocks out the third.
		rest("GET", "/api/v2/days/" + day + "/performances/" + perfs[2] + "/eliminate?by=" + perfs[0], null);
		rest("GET", "/api/v2/day_timers/" + day + "/play", null);
		// A registration without a team takes the player out of his team: the team is formed afterwards
		rest("GET", "/api/v2/teams/create?name=RSTeam", null);
		rest("GET", "/api/v2/teams/RSTeam/edit?pids=" + players[0] + "&pids=" + players[1], null);
		// The program logs in a minute after its start; one that tried before the site was up logs in now,
		// as when a call finds its token expired
		if (known != null)
			bean("remoteClientService", RemoteClientService.class).propertyChange(new PropertyChangeEvent(site, "tokenExpired", false, true));
		// Up to 70 s, more than the minute before the program logs in, for the address to report
		// reachable.
		await(url::isReachable, 70);
	}

	@AfterClass
	public static void stopSite() throws Exception {
		// Stops the site after the last test; the program's RemoteURL keeps pointing at its
		// address.
		site.stop();
	}

	@Test
	public void a_theLoginAtStartTakesTheSettingsAndTurnsTheWebDotGreen() {
		// The site records the login under a name built from the code of the first club found.
		Club club = bean("clubRepository", ClubRepository.class).findAll().iterator().next();
		assertTrue(api.getLogins().contains("club-manager@" + club.getCode()));
		// What the launcher's web-status dot reads: green for a site address that is reachable
		assertEquals("http://127.0.0.1", AppContext.getRemoteURL().getSchemaAndHost());
		assertTrue(AppContext.getRemoteURL().isReachable());
	}

	@Test
	public void b_anExpiredTokenIsRenewedOnce() throws Exception {
		// Logins counted before the call, so the renewal can be shown to add exactly one.
		int logins = api.getLogins().size();
		api.expireTokens();
		UploadClubTask.of().call();
		// Waiting for reachability as well lets the renewal finish before the count is taken.
		await(() -> api.getLogins().size() > logins && AppContext.getRemoteURL().isReachable(), 10);
		// The extra second gives a second renewal time to appear, so the equality really proves
		// that only one happened.
		Thread.sleep(1000);
		assertEquals(logins + 1, api.getLogins().size());
	}

	@Test
	public void c_theHourlyClubUploadTakesTheSubscriptionTheSiteSendsBack() throws Exception {
		ClubRepository clubs = bean("clubRepository", ClubRepository.class);
		Club club = clubs.findAll().iterator().next();
		// Expiration and tracker flag are kept so the club can be put back at the end.
		LocalDate expiration = club.getExpirationDate();
		boolean tracker = club.isMobileTrackerEnabled();
		RemoteService remote = bean("remoteService", RemoteService.class);
		remote.uploadClub();
		// The first upload creates the club on the site.
		await(() -> api.get("clubs", club.getCode()) != null, 10);
		ClubDTO onSite = (ClubDTO) api.get("clubs", club.getCode());
		assertEquals(club.getName(), onSite.getName());
		LocalDate until = LocalDate.now().plusYears(2);
		// The site's copy is changed and the club is uploaded again. The program must take these
		// values from the reply into its own club.
		onSite.setExpirationDate(until);
		onSite.setMobileTrackerEnabled(true);
		remote.uploadClub();
		await(() -> until.equals(clubs.findById(club.getId()).getExpirationDate()), 10);
		assertTrue(clubs.findById(club.getId()).isMobileTrackerEnabled());
		// The club goes back as it was, for the other tests
		onSite = (ClubDTO) api.get("clubs", club.getCode());
		onSite.setExpirationDate(expiration);
		onSite.setMobileTrackerEnabled(tracker);
		remote.uploadClub();
		await(() -> clubs.findById(club.getId()).isMobileTrackerEnabled() == tracker, 10);
	}

	@Test
	public void d_playersGoUpOneAndInBulkAndComeDownByNetworkCard() throws Exception {
		PlayerRepository repository = bean("playerRepository", PlayerRepository.class);
		// Uploading a single player stores the site's id on the local player.
		UploadPlayerTask.of(players[0]).call();
		long remoteId = repository.findById(players[0]).getRemoteId();
		assertEquals("Remote0", ((PlayerDTO) api.get("players", remoteId)).getFirstName());
		UploadPlayersTask.of().call();
		for (int i = 0; i < 3; i++)
			assertEquals("RSP" + i, ((PlayerDTO) api.get("players", repository.findById(players[i]).getRemoteId())).getNetworkCard());
		// The bulk upload must reuse player 0's remote id rather than create the player again.
		assertEquals(remoteId, (long) repository.findById(players[0]).getRemoteId());

		// A player that exists only on the site, with its own team.
		PlayerDTO other = new PlayerDTO("RSNET", "Nadia", "Faraway");
		other.setTeam("RSFar");
		long otherId = api.putPlayer(0, other).getId();
		// Downloading by network card creates the local player with the site's id and a team found
		// or made by name.
		Player down = DownloadPlayerTask.ofNetworkCard("RSNET").call();
		assertEquals(otherId, (long) down.getRemoteId());
		assertEquals("Faraway", repository.findByNetworkCard("RSNET").getLastName());
		assertEquals("RSFar", repository.findByNetworkCard("RSNET").getTeam().getName());
	}

	@Test
	public void e_aTournamentGoesUpWithItsPosterDayAndPerformancesWithTheTimer() throws Exception {
		// Added to the application's queue rather than called directly, so the test waits until
		// both performances have remote ids.
		bean("eventQueue", EventQueue.class).add(Event.of(UploadTournamentTask.of(tournament)));
		await(() -> remoteId(perfs[0]) > 0 && remoteId(perfs[2]) > 0, 10);
		long remoteT = bean("tournamentRepository", TournamentRepository.class).findById(tournament).getRemoteId();
		assertEquals("RS Cup", ((TournamentDTO) api.get("tournaments", remoteT)).getName());
		// The poster is awaited on its own, apart from the tournament's remote id.
		await(() -> api.get("posters", "tournaments/" + remoteT) != null, 10);
		assertArrayEquals(POSTER, (byte[]) api.get("posters", "tournaments/" + remoteT));
		// The day and the eliminated performance ids are kept for the delete test.
		remoteDay = bean("dayRepository", DayRepository.class).findById(day).getRemoteId();
		remoteOut = remoteId(perfs[2]);
		@SuppressWarnings("unchecked")
		Map<String, String> standings = (Map<String, String>) api.get("standings", remoteDay);
		assertEquals("1", standings.get("l"));
		assertEquals("true", standings.get("r"));
		assertEquals("3", standings.get("e"));
		assertEquals("2", standings.get("p"));
		assertEquals(1, ((PerformanceDTO) api.get("performances", remoteOut)).getEndLevel().intValue());
		// The site must link the first performance to the uploaded day.
		assertEquals(remoteDay, api.get("day_of_performance", remoteId(perfs[0])));
	}

	@Test
	public void f_theQueueMergesRepeatedEventsOfOneObject() throws Exception {
		// Performances 0 and 1 get 20000 and 20001 points, so each can be told apart on the site.
		for (int i = 0; i < 2; i++) {
			ObjectNode p = (ObjectNode) rest("GET", "/api/v2/days/" + day + "/performances/" + perfs[i], null);
			rest("PUT", "/api/v2/days/" + day + "/performances/" + perfs[i], p.put("points", 20000 + i).toString());
		}
		// A fresh queue, not the application's, so no other worker takes its events.
		EventQueue queue = new EventQueue();
		queue.add(Event.of(UploadPerformanceListTask.ofIds(day, new ArrayList<>(Arrays.asList(perfs[0])))));
		queue.add(Event.of(UploadPerformanceListTask.ofIds(day, new ArrayList<>(Arrays.asList(perfs[1])))));
		Event next = Event.of(DeleteDayTask.of(1));
		queue.add(next);
		// Running only the head uploads both performances and leaves the delete next. The two list
		// events of the one day must therefore have merged into one.
		queue.head().getTask().call();
		assertSame(next, queue.head());
		assertEquals(20000, ((PerformanceDTO) api.get("performances", remoteId(perfs[0]))).getPoints());
		assertEquals(20001, ((PerformanceDTO) api.get("performances", remoteId(perfs[1]))).getPoints());
	}

	@Test
	public void g_swappedStandingsGoUpAsTheirPerformances() throws Exception {
		// The day is ended before its standings are swapped.
		rest("GET", "/api/v2/days/" + day + "/end_day", null);
		PerformanceService service = bean("performanceService", PerformanceService.class);
		// The swap returns the ids it changed, in order. Uploading that list sends the first
		// performance with the second's points, 20001.
		List<Long> ids = service.swap(day, service.get(perfs[0]), service.get(perfs[1]));
		assertEquals(Arrays.asList(perfs[0], perfs[1]), ids);
		UploadPerformanceListTask.ofIds(day, ids).call();
		assertEquals(20001, ((PerformanceDTO) api.get("performances", remoteId(perfs[0]))).getPoints());
	}

	@Test
	public void h_aLeagueGoesUpWithItsPosterTournamentsAndRanks() throws Exception {
		// The tournament is ended before it joins the league.
		rest("GET", "/api/v2/tournaments/" + tournament + "/end", null);
		league = rest("PUT", "/api/v2/leagues/0", "{'id':0,'name':'RS League','status':'active','pointsFormula':'100/pos',"
				+ "'teamEnabled':true,'teamMinSize':1,'standingsLayoutId':1,'provision':false}").get("id").asLong();
		rest("GET", "/api/v2/leagues/" + league + "/add?tournament=" + tournament, null);
		// The ranking update that adding starts saves the league as it read it: the poster comes after it
		TestServer.awaitIdle("pointsCalcExecutor");
		poster("leagues", league);
		// The recalculation runs in the background; its done call is polled.
		rest("GET", "/api/v2/leagues/" + league + "/recalculate_ranking", null);
		await(() -> rest("GET", "/api/v2/leagues/" + league + "/ranking_recalculation_done", null).asBoolean(), 10);
		bean("eventQueue", EventQueue.class).add(Event.of(UploadLeagueTask.of(league, true)));
		// The team ranks are awaited as well as the remote id, so the rank checks below find them
		// on the site.
		await(() -> leagueRemoteId() > 0 && api.get("team_ranks", leagueRemoteId()) != null, 10);
		LeagueDTO onSite = (LeagueDTO) api.get("leagues", leagueRemoteId());
		assertEquals("RS League", onSite.getName());
		assertEquals(bean("tournamentRepository", TournamentRepository.class).findById(tournament).getRemoteId().longValue(),
				onSite.getLeagueTournaments().get(0).getTournament());
		await(() -> api.get("posters", "leagues/" + leagueRemoteId()) != null, 10);
		List<Long> remotePlayers = new ArrayList<>();
		for (long id : players)
			remotePlayers.add(bean("playerRepository", PlayerRepository.class).findById(id).getRemoteId());
		List<?> ranks = (List<?>) api.get("ranks", leagueRemoteId());
		assertFalse(ranks.isEmpty());
		// Each league rank must belong to one of the three uploaded players.
		for (Object rank : ranks)
			assertTrue(remotePlayers.contains(((LeagueRankDTO) rank).getPlayer()));
		assertEquals(ranks.size(), ((List<?>) api.get("player_ranks", leagueRemoteId())).size());
		// The team formed in startSite is the first team rank.
		assertEquals("RSTeam", ((TeamRankDTO) ((List<?>) api.get("team_ranks", leagueRemoteId())).get(0)).getTeam());
	}

	@Test
	public void i_hiddenAndDeletedObjectsLeaveTheSite() throws Exception {
		long remoteT = bean("tournamentRepository", TournamentRepository.class).findById(tournament).getRemoteId();
		// A hide call returns true when the site accepted it.
		assertTrue(HideTournamentTask.of(remoteT, true).call());
		assertTrue(((TournamentDTO) api.get("tournaments", remoteT)).getHidden());
		assertTrue(HideLeagueTask.of(leagueRemoteId(), true).call());
		assertTrue(((LeagueDTO) api.get("leagues", leagueRemoteId())).getHidden());
		long remotePlayer = bean("playerRepository", PlayerRepository.class).findById(players[2]).getRemoteId();
		// Deletes go from the performance up to the player; each must report true, and toString
		// names any one that fails.
		List<Callable<Boolean>> deletes = Arrays.asList(DeletePerformanceTask.of(remoteOut), DeleteDayTask.of(remoteDay),
				DeleteTournamentTask.of(remoteT), DeleteLeagueTask.of(leagueRemoteId()), DeletePlayerTask.of(remotePlayer));
		for (Callable<Boolean> delete : deletes)
			assertTrue(delete.toString(), delete.call());
		assertNull(api.get("performances", remoteOut));
		assertNull(api.get("days", remoteDay));
		assertNull(api.get("tournaments", remoteT));
		assertNull(api.get("leagues", leagueRemoteId()));
		assertNull(api.get("players", remotePlayer));
		// A second delete of the same tournament reports false, since the site no longer has it.
		assertFalse(DeleteTournamentTask.of(remoteT).call());
	}

	@Test
	public void j_aLoginAnsweredWithNoBodyAndNoTokenFailsAsALoginError() throws Exception {
		// A loopback server that answers every request with 503 and no body.
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		try {
			// Login must fail on the status even though no token came back.
			new RestClient("http://127.0.0.1:" + down.getAddress().getPort() + "/api/", "RS", null).login("u", "p");
			fail();
		} catch (RestClientException ex) {
			// The client's error message is just the status code.
			assertEquals("503", ex.getMessage());
		} finally {
			down.stop(0);
		}
	}

	private static long remoteId(long performance) {
		// The stored remote id of a performance, unboxed to a long.
		return bean("performanceRepository", PerformanceRepository.class).findById(performance).getRemoteId();
	}

	private static long leagueRemoteId() {
		Long id = bean("leagueRepository", LeagueRepository.class).findById(league).getRemoteId();
		// A league not yet uploaded gives 0, so awaits can compare with 0.
		return id != null ? id : 0;
	}

	/**
	 * Uploads POSTER as the multipart field file to the poster endpoint of a tournament or league.
	 */
	private static void poster(String kind, long id) {
		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new StreamDataBodyPart("file", new ByteArrayInputStream(POSTER), "p.png"));
		call("/api/v2/" + kind + "/" + id + "/poster", token).type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, form);
	}

	/** Bodies are written with single quotes. */
	private static JsonNode rest(String method, String path, String body) throws Exception {
		// With no body, the request is sent without one. Otherwise every single quote becomes a
		// double quote, so values in bodies cannot hold apostrophes.
		return JSON.readTree(body == null ? call(path, token).method(method, String.class)
				: call(path, token).method(method, String.class, body.replace('\'', '"')));
	}

	private static void await(Callable<Boolean> condition, int seconds) throws Exception {
		// Polls every 50 ms, up to seconds times 20 tries; 10 s gives 200 tries.
		for (int i = 0; i < seconds * 20 && !condition.call(); i++)
			Thread.sleep(50);
		// A last check after the loop decides the assertion.
		assertTrue("condition not met in " + seconds + " s", condition.call());
	}
}
