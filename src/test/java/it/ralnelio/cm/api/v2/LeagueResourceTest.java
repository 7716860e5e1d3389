/*
 * Tests leagues on the shared server. Its package-visible get and put helpers are also used by
 * CashResourceTest and LayoutResourceTest. The first test saves leagues with and without a
 * standings layout, refuses a bad points formula, ends and restarts a league, and uploads and
 * deletes a poster. The second test plays a one-day tournament with three players and adds it to a
 * league with multiplier 2. It then checks the player and team rankings the formula yields,
 * waiting on the background recalculation through the ranking helper.
 */
package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.core.MediaType;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import it.ralnelio.cm.launcher.TestServer;

/** Leagues: their tournaments, rankings, status and poster. */
public class LeagueResourceTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Throws on any status of 300 or above, so a failing call ends the calling test at once.
	 */
	static JsonNode get(String path) throws Exception {
		return mapper.readTree(call(path, null).get(String.class));
	}

	static JsonNode put(String path, String body) throws Exception {
		return mapper.readTree(call(path, null).put(String.class, body));
	}

	/**
	 * Id 0 creates a league, and any other id updates it. Teams are on with a minimum size of 1,
	 * so a team of one player still counts. The layout id is sent as given, and 0 is used for
	 * "none".
	 */
	private static JsonNode league(long id, String name, String formula, long layout) throws Exception {
		return put("/api/v2/leagues/" + id, "{\"id\":" + id + ",\"name\":\"" + name + "\",\"pointsFormula\":\"" + formula
				+ "\",\"teamEnabled\":true,\"teamMinSize\":1,\"standingsLayoutId\":" + layout + "}");
	}

	/**
	 * Waits for the background recalculation, at most 100 polls 100 ms apart, about 10 s. It then
	 * returns the content of the page named by kind, "ranking" or "team_ranking".
	 */
	private static JsonNode ranking(long league, String kind) throws Exception {
		for (int i = 0; i < 100 && !get("/api/v2/leagues/" + league + "/ranking_recalculation_done").asBoolean(); i++)
			Thread.sleep(100);
		return get("/api/v2/leagues/" + league + "/" + kind).get("content");
	}

	@Test
	public void leaguesAreSavedKeepingTheirLayoutAndABadFormulaIsRefused() throws Exception {
		long layout = put("/api/v2/standings_layouts/0", "{\"id\":0,\"type\":\"base\",\"name\":\"LG League layout\","
				+ "\"backColor\":\"#000000\",\"labelColor\":\"#ffffff\",\"textColor\":\"#ffffff\",\"tickerColor\":\"#ffffff\"}").get("id").asLong();
		long id = league(0, "LG Winter", "num", layout).get("id").asLong();
		long other = league(0, "LG Spring", "sqrt(num/pos) * 100", 0).get("id").asLong();
		// Sent with layout 0, the league was given layout 1.
		assertEquals(1, get("/api/v2/leagues/" + other).get("standingsLayoutId").asLong());
		// Saved again with the same layout, the league keeps it
		assertEquals(layout, league(id, "LG Winter 2", "num", layout).get("standingsLayoutId").asLong());
		assertEquals(layout, get("/api/v2/leagues/" + id + "/standings_layout").get("id").asLong());

		// This body has no layout or team settings, and the formula "num +" is cut off.
		ClientResponse bad = call("/api/v2/leagues/" + id, null).put(ClientResponse.class,
				"{\"id\":" + id + ",\"name\":\"LG Bad\",\"pointsFormula\":\"num +\"}");
		assertEquals(500, bad.getStatus());
		assertTrue(bad.getEntity(String.class).contains("PointsFormulaException"));
		// The refused save left the previous name in place.
		assertEquals("LG Winter 2", get("/api/v2/leagues/" + id).get("name").asText());

		assertEquals("ended", get("/api/v2/leagues/" + id + "/end").get("status").asText());
		assertTrue(get("/api/v2/leagues?status=ended&size=1000").toString().contains("LG Winter 2"));
		assertTrue(get("/api/v2/leagues/" + id + "/restart").get("endDate").isNull());
		// Not on the network: nothing to hide
		assertFalse(get("/api/v2/leagues/" + id + "/network_hidden?hidden=true").asBoolean());

		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new StreamDataBodyPart("file", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "p.png"));
		// The answer is the poster's stored name, and it is set on the league at once, with no
		// separate save.
		String poster = call("/api/v2/leagues/" + id + "/poster", null).type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, form);
		assertEquals(poster, get("/api/v2/leagues/" + id).get("poster").asText());
		assertTrue(Files.exists(Paths.get(System.getProperty("cm_media_dir"), poster)));
		// Deleting the poster also removes its file from the media folder.
		assertTrue(mapper.readTree(call("/api/v2/leagues/" + id + "/poster", null).delete(String.class)).asBoolean());
		assertFalse(Files.exists(Paths.get(System.getProperty("cm_media_dir"), poster)));

		assertTrue(mapper.readTree(call("/api/v2/leagues/" + other, null).delete(String.class)).asBoolean());
		// A second delete of the same league answers false.
		assertFalse(mapper.readTree(call("/api/v2/leagues/" + other, null).delete(String.class)).asBoolean());
	}

	@Test
	public void anEndedTournamentIsRankedByTheFormulaAndRecalculatedTheSame() throws Exception {
		// The formula gives each player (num - pos + 1) * 10. With num 3 players and pos as the
		// finishing place, that is 30, 20 and 10 before the multiplier.
		long league = league(0, "LG Ranked", "(num - pos + 1) * 10", 0).get("id").asLong();
		// numDay1=1 creates the single day the ranking is played on.
		long t = put("/api/v2/tournaments/0?numDay1=1", "{\"id\":0,\"name\":\"LG Freezeout\",\"game\":{\"id\":1},\"dailyLevels\":10,"
				+ "\"buyIns\":[{\"type\":\"bi\",\"amount\":50,\"fee\":5,\"points\":1000}],\"additions\":[],\"taxValue\":0,\"feePercent\":0,"
				+ "\"feeValue\":0,\"guaranteed\":0,\"knockoutToken\":0,\"knockoutPercent\":0,\"satellite\":0}").get("id").asLong();
		put("/api/v2/tournaments/" + t + "/levels", "[{\"number\":1,\"smallBlind\":25,\"bigBlind\":50,\"minutes\":20}]");
		assertEquals(1, get("/api/v2/leagues/" + league + "/add?tournament=" + t).get("tournamentCount").asInt());
		// The multiplier set is echoed back, and it doubles every player's points below.
		assertEquals(2, get("/api/v2/leagues/" + league + "/tournaments/" + t + "/multiplier?value=2").asInt());
		assertEquals(t, get("/api/v2/leagues/" + league + "/tournaments").get(0).get("id").asLong());
		long day = get("/api/v2/days?tid=" + t).get(0).get("id").asLong();
		get("/api/v2/days/" + day + "/start");
		long[] perf = new long[3];
		String[] team = { "LGRed", "LGBlue", "LGRed" };
		// Rank0 and Rank2 play for LGRed, and Rank1 alone for LGBlue.
		for (int i = 0; i < 3; i++) {
			long p = put("/api/v2/players/0", "{\"firstName\":\"Rank" + i + "\",\"lastName\":\"Leaguer\",\"clubCard\":\"LGR" + i + "\"}").get("id").asLong();
			perf[i] = put("/api/v2/days/" + day + "/performances/0", "{\"id\":0,\"registration\":{\"id\":0,\"amount\":50,\"fee\":5,"
					+ "\"points\":1000,\"payment\":\"paid\",\"player\":{\"id\":" + p + ",\"team\":\"" + team[i] + "\"}}}").get("id").asLong();
		}
		// Rank2 goes out first, then Rank1: Rank0 wins
		get("/api/v2/days/" + day + "/performances/" + perf[2] + "/eliminate");
		get("/api/v2/days/" + day + "/performances/" + perf[1] + "/eliminate");
		get("/api/v2/days/" + day + "/end_day");
		// Ending the tournament starts a recalculation, which the next line waits out before the
		// manual runs.
		assertEquals("ended", get("/api/v2/tournaments/" + t + "/end").get("status").asText());
		ranking(league, "ranking");
		// Two runs check that recalculating gives the same result again. For example Rank0 at pos
		// 1 has (3 - 1 + 1) * 10 * 2 = 60, Rank1 has 40 and Rank2 has 20.
		for (int run = 0; run < 2; run++) {
			assertTrue(get("/api/v2/leagues/" + league + "/recalculate_ranking").asBoolean());
			JsonNode ranks = ranking(league, "ranking");
			assertEquals(3, ranks.size());
			for (int i = 0; i < 3; i++) {
				assertEquals("Rank" + i, ranks.get(i).get("firstName").asText());
				assertEquals((3 - i) * 10 * 2, ranks.get(i).get("points").asInt());
			}
		}
		JsonNode teams = ranking(league, "team_ranking");
		assertEquals("LGRed", teams.get(0).get("team").asText());
		// LGRed has 60, which equals Rank0's points alone, not the 80 of Rank0 and Rank2 together.
		assertEquals(60, teams.get(0).get("points").asInt());
		assertEquals(40, teams.get(1).get("points").asInt());
		// With order=name, Rank2 comes third.
		assertEquals("Rank2", get("/api/v2/leagues/" + league + "/ranking?order=name").get("content").get(2).get("firstName").asText());
		assertTrue(get("/api/v2/leagues/" + league + "/fix_standings").asBoolean());

		// Removing the tournament brings the count back to 0.
		assertEquals(0, get("/api/v2/leagues/" + league + "/remove?tournament=" + t).get("tournamentCount").asInt());
		// The league list for the tournament is empty, so get(0) on the array gives null.
		assertNull(get("/api/v2/leagues/by_tournament/" + t).get(0));
	}
}
