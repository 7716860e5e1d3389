/*
 * Exercises the team endpoints under /api/v2/teams on a server that TestServer.start brings up
 * once per class. Almost every operation is a GET with query parameters, and the teams are filled
 * with players made through the player API. Team names start with TM or TS and player last names
 * with Teammate or Teamsame, so that the text searches match only these rows.
 */
package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.ClientResponse;

import it.ralnelio.cm.launcher.TestServer;

public class TeamResourceTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Unlike the player test helper, this takes the full API path.
	 */
	private static JsonNode get(String path) throws Exception {
		return mapper.readTree(call(path, null).get(String.class));
	}

	/**
	 * Makes a player named Tim and returns its id as text. The pids, captain and player ids in the
	 * replies are compared against that text.
	 */
	private static String player(String last, String card) throws Exception {
		return mapper.readTree(call("/api/v2/players/0", null).put(String.class,
				"{\"id\":0,\"firstName\":\"Tim\",\"lastName\":\"" + last + "\",\"clubCard\":\"" + card + "\"}")).get("id").asText();
	}

	@Test
	public void teamsAreCreatedFilledRenamedAndRemoved() throws Exception {
		String a = player("Teammate A", "TMA"), b = player("Teammate B", "TMB");
		assertEquals("TMRed", get("/api/v2/teams/create?name=TMRed").get("name").asText());
		get("/api/v2/teams/create?name=TMBlue");
		// An empty team name is expected to fail with a 500 status.
		assertEquals(500, call("/api/v2/teams/create?name=", null).get(ClientResponse.class).getStatus());
		// The text "tm" is expected to match both TMRed and TMBlue.
		assertEquals(2, get("/api/v2/teams?text=tm").get("totalElements").asInt());

		// Repeated pids parameters add each player, and the reply is the team with its players
		// array.
		assertEquals(2, get("/api/v2/teams/TMRed/edit?pids=" + a + "&pids=" + b).get("players").size());
		assertEquals(b, get("/api/v2/teams/TMRed/captain?pid=" + b).get("captain").asText());
		assertEquals(2, get("/api/v2/teams/TMRed/players_count").asInt());
		// exists reports whether another team has that name: the team's own name and an unknown
		// name both give false.
		assertTrue(get("/api/v2/teams/TMRed/exists?test=TMBlue").asBoolean());
		assertFalse(get("/api/v2/teams/TMRed/exists?test=TMRed").asBoolean());
		assertFalse(get("/api/v2/teams/TMRed/exists?test=TMNone").asBoolean());
		// Both teammates are offered for TMBlue, but none for TMRed, whose members they already
		// are.
		assertEquals(2, get("/api/v2/teams/TMBlue/search_players?text=teammate").size());
		assertEquals(0, get("/api/v2/teams/TMRed/search_players?text=teammate").size());

		// The renamed team keeps its players, and the old name then reads as 204 with no body.
		JsonNode renamed = get("/api/v2/teams/TMRed/rename?to=TMGreen");
		assertEquals(2, renamed.get("players").size());
		assertEquals(204, call("/api/v2/teams/TMRed", null).get(ClientResponse.class).getStatus());
		// del=true removes the listed pids instead of adding them.
		JsonNode left = get("/api/v2/teams/TMGreen/edit?del=true&pids=" + a).get("players");
		assertEquals(1, left.size());
		assertEquals(b, left.get(0).get("id").asText());
		// Removal returns true once, then false when the team is already gone.
		assertTrue(get("/api/v2/teams/remove?name=TMBlue").asBoolean());
		assertFalse(get("/api/v2/teams/remove?name=TMBlue").asBoolean());
	}

	@Test
	public void renamingATeamToItsOwnNameKeepsItAndItsPlayers() throws Exception {
		String a = player("Teamsame A", "TSA");
		get("/api/v2/teams/create?name=TSSame");
		get("/api/v2/teams/TSSame/edit?pids=" + a);
		// Renaming to the same name must neither drop the team nor its players, as the following
		// fresh read confirms.
		assertEquals(1, get("/api/v2/teams/TSSame/rename?to=TSSame").get("players").size());
		assertEquals(1, get("/api/v2/teams/TSSame").get("players").size());
	}
}
