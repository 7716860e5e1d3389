/*
 * Drives the cash-table and jackpot endpoints of a running test server over HTTP. It sends JSON
 * bodies built as strings and reads the answers as Jackson trees. The get and put helpers come
 * from LeagueResourceTest and call comes from TestServer, so every request goes to the one server
 * started before the class. The first test creates two tables and edits one. It then opens a day
 * of the other and checks that a second player cannot be seated and stays on the waiting list. The
 * second test takes a jackpot through update, reset, end, restart and delete. Each test also
 * stores a layout made by the layout helper as the default for its section.
 */
package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.api.v2.LeagueResourceTest.get;
import static it.ralnelio.cm.api.v2.LeagueResourceTest.put;
import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.ClientResponse;

import it.ralnelio.cm.launcher.TestServer;

/** Cash tables and jackpots, with the standings layouts they are shown with. */
public class CashResourceTest {

	/**
	 * Parses the bodies of the delete calls, which come back as plain strings holding a JSON
	 * boolean.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Id 0 in both the path and the body asks for a new layout, and the id read from the answer is
	 * the one the server assigned.
	 */
	private static long layout(String type) throws Exception {
		return put("/api/v2/standings_layouts/0", "{\"id\":0,\"type\":\"" + type + "\",\"name\":\"CS " + type + "\",\"backColor\":\"#000000\","
				+ "\"labelColor\":\"#ffffff\",\"textColor\":\"#ffffff\",\"tickerColor\":\"#ffffff\"}").get("id").asLong();
	}

	/**
	 * The query carries the blinds and seats: sb and bb set the first level, as the big blind of
	 * 10 read back after the update shows, and ts sets the table size of the day. The body leaves
	 * buyIns empty.
	 */
	private static JsonNode table(String query, String name) throws Exception {
		return put("/api/v2/cash/0?" + query, "{\"id\":0,\"name\":\"" + name + "\",\"game\":{\"id\":1},\"dailyLevels\":1,\"buyIns\":[],\"additions\":[],"
				+ "\"taxValue\":0,\"feePercent\":0,\"feeValue\":0,\"guaranteed\":0,\"knockoutToken\":0,\"knockoutPercent\":0,\"satellite\":0,"
				+ "\"minLevel\":0,\"maxLevel\":0,\"rebuyLevel\":0}");
	}

	/**
	 * Returns the raw response rather than a String, because the String form of a Jersey call
	 * throws on a 500 and the refused seat must be inspected.
	 */
	private static ClientResponse seat(long day, long player) {
		return call("/api/v2/days/" + day + "/performances/0", null).put(ClientResponse.class, "{\"id\":0,\"registration\":{\"id\":0,"
				+ "\"amount\":0,\"fee\":0,\"points\":0,\"payment\":\"paid\",\"player\":{\"id\":" + player + "}}}");
	}

	@Test
	public void cashTablesAreSetUpAndWithoutTheKeyTakeOnePlayer() throws Exception {
		// Cash tables must be enabled on this server, or the rest of the test has no meaning.
		assertTrue(get("/api/v2/cash/enabled").asBoolean());
		long nlh = table("sb=1&bb=2&ts=9", "CS Cash NLH").get("id").asLong();
		ObjectNode plo = (ObjectNode) table("sb=2&bb=5&ts=6", "CS Cash PLO");
		assertEquals("cash", plo.get("competitionType").asText());
		// The table was sent with no buy-ins, yet the answer holds one with amount 0.
		assertEquals(0, plo.get("buyIns").get(0).get("amount").asInt());
		// plo.put changes the node in place, so plo keeps the new name after this call and is the
		// body later sent to nlh's path.
		JsonNode updated = put("/api/v2/cash/" + plo.get("id") + "?sb=5&bb=10&ts=8", plo.put("name", "CS Cash PLO 5/10").toString());
		assertEquals("CS Cash PLO 5/10", updated.get("name").asText());
		// The cash table is also reachable as a tournament, and its first level follows bb=10.
		assertEquals(10, get("/api/v2/tournaments/" + plo.get("id") + "/levels").get(0).get("bigBlind").asInt());
		assertEquals(8, get("/api/v2/cash/" + plo.get("id") + "/day").get("tableSize").asInt());
		// Expects exactly the two "CS Cash" tables, matched without regard to case, so other
		// tables named this way on the shared server would break the count.
		assertEquals(2, get("/api/v2/cash?text=cs%20cash&size=100").get("totalElements").asInt());
		assertTrue(get("/api/v2/cash/registrable?size=100").toString().contains("CS Cash NLH"));
		// The body must be the table of the path
		assertEquals(500, call("/api/v2/cash/" + nlh, null).put(ClientResponse.class, plo.toString()).getStatus());

		// The day must be started before anyone can be seated at it.
		long day = get("/api/v2/cash/" + nlh + "/day").get("id").asLong();
		get("/api/v2/days/" + day + "/start");
		long[] players = new long[2];
		for (int i = 0; i < 2; i++)
			players[i] = put("/api/v2/players/0", "{\"firstName\":\"Cash" + i + "\",\"lastName\":\"Cashplayer\",\"clubCard\":\"CSC" + i + "\"}").get("id").asLong();
		// The second player waits for a seat, the first sits; a table without the key seats only one
		put("/api/v2/days/" + day + "/registrations/0", "{\"id\":0,\"amount\":0,\"fee\":0,\"points\":0,\"payment\":\"paid\","
				+ "\"player\":{\"id\":" + players[1] + "}}");
		// The first seat is accepted.
		assertEquals(200, seat(day, players[0]).getStatus());
		// Player 1 was only registered above, so this call tries to seat the player who is
		// waiting.
		ClientResponse second = seat(day, players[1]);
		assertEquals(500, second.getStatus());
		assertTrue(second.getEntity(String.class).contains("License limit exceeded"));
		// The table's registrations page lists the waiting players, here just player 1.
		JsonNode waiting = get("/api/v2/cash/" + nlh + "/registrations").get("content");
		assertEquals(1, waiting.size());
		assertEquals(players[1], waiting.get(0).get("player").get("id").asLong());

		long cashLayout = layout("cash");
		assertEquals(cashLayout, put("/api/v2/cash/standings_layout", String.valueOf(cashLayout)).get("id").asLong());
		// An unknown layout id answers 204 with no body, and the check that follows shows the
		// stored layout is left as it was.
		assertEquals(204, call("/api/v2/cash/standings_layout", null).put(ClientResponse.class, "999999").getStatus());
		assertEquals(cashLayout, get("/api/v2/cash/standings_layout").get("id").asLong());
	}

	@Test
	public void jackpotsAreKeptEndedRestartedAndReset() throws Exception {
		// Kept until the end of the test: it is the other jackpot whose id is sent to the wrong
		// path, and the one deleted twice.
		long bad = put("/api/v2/jackpots/0", "{\"id\":0,\"name\":\"CS Bad Beat\",\"startValue\":500,\"valueToPay\":0.5}").get("id").asLong();
		ObjectNode royal = (ObjectNode) put("/api/v2/jackpots/0", "{\"id\":0,\"name\":\"CS Royal\",\"startValue\":200}");
		String id = "/api/v2/jackpots/" + royal.get("id");
		// Name and start value change together; currentValue stays at 200, the start value it was
		// created with.
		JsonNode updated = put(id, royal.put("name", "CS Royal Flush").put("startValue", 300).toString());
		assertEquals("CS Royal Flush", updated.get("name").asText());
		assertEquals(200, updated.get("currentValue").asInt());
		// Reset sets currentValue to the new start value, 300.
		assertEquals(300, get(id + "/reset").get("currentValue").asInt());
		assertEquals("ended", get(id + "/end").get("status").asText());
		assertTrue(get("/api/v2/jackpots?status=ended&size=100").toString().contains("CS Royal Flush"));
		assertFalse(get("/api/v2/jackpots?status=active&size=100").toString().contains("CS Royal Flush"));
		// Restart clears the end date that end set.
		assertTrue(get(id + "/restart").get("endDate").isNull());
		// The body must be the jackpot of the path
		assertEquals(500, call(id, null).put(ClientResponse.class, "{\"id\":" + bad + ",\"name\":\"CS other\"}").getStatus());

		long jackpotLayout = layout("jackpot");
		assertEquals(jackpotLayout, put("/api/v2/jackpots/standings_layout", String.valueOf(jackpotLayout)).get("id").asLong());
		assertEquals(jackpotLayout, get("/api/v2/jackpots/standings_layout").get("id").asLong());

		// The first delete answers true and the second, on an id already gone, answers false.
		assertTrue(mapper.readTree(call("/api/v2/jackpots/" + bad, null).delete(String.class)).asBoolean());
		assertFalse(mapper.readTree(call("/api/v2/jackpots/" + bad, null).delete(String.class)).asBoolean());
	}
}
