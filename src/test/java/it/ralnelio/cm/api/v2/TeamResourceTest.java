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

	private static JsonNode get(String path) throws Exception {
		return mapper.readTree(call(path, null).get(String.class));
	}

	private static String player(String last, String card) throws Exception {
		return mapper.readTree(call("/api/v2/players/0", null).put(String.class,
				"{\"id\":0,\"firstName\":\"Tim\",\"lastName\":\"" + last + "\",\"clubCard\":\"" + card + "\"}")).get("id").asText();
	}

	@Test
	public void teamsAreCreatedFilledRenamedAndRemoved() throws Exception {
		String a = player("Teamsix A", "T6A"), b = player("Teamsix B", "T6B");
		assertEquals("T6Red", get("/api/v2/teams/create?name=T6Red").get("name").asText());
		get("/api/v2/teams/create?name=T6Blue");
		assertEquals(500, call("/api/v2/teams/create?name=", null).get(ClientResponse.class).getStatus());
		assertEquals(2, get("/api/v2/teams?text=t6").get("totalElements").asInt());

		assertEquals(2, get("/api/v2/teams/T6Red/edit?pids=" + a + "&pids=" + b).get("players").size());
		assertEquals(b, get("/api/v2/teams/T6Red/captain?pid=" + b).get("captain").asText());
		assertEquals(2, get("/api/v2/teams/T6Red/players_count").asInt());
		assertTrue(get("/api/v2/teams/T6Red/exists?test=T6Blue").asBoolean());
		assertFalse(get("/api/v2/teams/T6Red/exists?test=T6Red").asBoolean());
		assertFalse(get("/api/v2/teams/T6Red/exists?test=T6None").asBoolean());
		assertEquals(2, get("/api/v2/teams/T6Blue/search_players?text=teamsix").size());
		assertEquals(0, get("/api/v2/teams/T6Red/search_players?text=teamsix").size());

		JsonNode renamed = get("/api/v2/teams/T6Red/rename?to=T6Green");
		assertEquals(2, renamed.get("players").size());
		assertEquals(204, call("/api/v2/teams/T6Red", null).get(ClientResponse.class).getStatus());
		JsonNode left = get("/api/v2/teams/T6Green/edit?del=true&pids=" + a).get("players");
		assertEquals(1, left.size());
		assertEquals(b, left.get(0).get("id").asText());
		assertTrue(get("/api/v2/teams/remove?name=T6Blue").asBoolean());
		assertFalse(get("/api/v2/teams/remove?name=T6Blue").asBoolean());
	}

	@Test
	public void renamingATeamToItsOwnNameKeepsItAndItsPlayers() throws Exception {
		String a = player("Teamsame A", "T7A");
		get("/api/v2/teams/create?name=T7Same");
		get("/api/v2/teams/T7Same/edit?pids=" + a);
		assertEquals(1, get("/api/v2/teams/T7Same/rename?to=T7Same").get("players").size());
		assertEquals(1, get("/api/v2/teams/T7Same").get("players").size());
	}
}
