package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;
import javax.ws.rs.core.MediaType;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.launcher.TestServer;
import it.ralnelio.cm.service.DayService;
import it.ralnelio.cm.service.TournamentService;
import it.ralnelio.cm.to.TournamentTO;

/**
 * The tournament floor over the REST API, as one tournament on own data: levels, two flights of day 1
 * and a day 2, registrations, seats, purchases, eliminations, a table closed, the day timer and its
 * stream, days ended, rewards given, the tournament ended and filed. The steps run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentFloorTest {

	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Admin session token from TestServer.login, sent with every request.
	 */
	private static String token;
	/**
	 * t is the main tournament, rb and ao are the ids of its rebuy and add-on, dayA and dayB are
	 * the two flights of day 1, and day2 is the following day.
	 */
	private static long t, rb, ao, dayA, dayB, day2;
	/**
	 * Ids of players P0 to P6, made in step a; indexes 0 to 3 are male and 4 to 6 female.
	 */
	private static final long[] player = new long[7];
	/**
	 * Last performance id of each player, overwritten each time seat is called for that player.
	 * Step j reuses these ids under day2 paths.
	 */
	private static final long[] perf = new long[7];

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		token = TestServer.login("admin");
	}

	/**
	 * A null body sends no entity. Every single quote becomes a double quote, so a body cannot
	 * contain a literal apostrophe. The raw response is returned without a status check, for
	 * callers that expect an error.
	 */
	private static ClientResponse request(String method, String path, String body) {
		// Bodies are written with single quotes
		return body == null ? call("/api/v2" + path, token).method(method, ClientResponse.class)
				: call("/api/v2" + path, token).method(method, ClientResponse.class, body.replace('\'', '"'));
	}

	/**
	 * The entity is read before the status check, so a failing assertion shows the body. Even
	 * plain replies such as true, numbers or "OK" must parse as JSON here.
	 */
	private static JsonNode send(String method, String path, String body) throws Exception {
		ClientResponse r = request(method, path, body);
		String text = r.getEntity(String.class);
		assertEquals(method + " " + path + ": " + text, 200, r.getStatus());
		return mapper.readTree(text);
	}

	private static JsonNode get(String path) throws Exception {
		return send("GET", path, null);
	}

	/**
	 * A regId of 0 makes a new registration. Each one is a 100 buy-in with a 10 fee and 10000
	 * chips, already paid.
	 */
	private static String registration(long regId, long playerId) {
		return "{'id':" + regId + ",'amount':100,'fee':10,'points':10000,'payment':'paid','player':{'id':" + playerId + "},'jackpots':[]}";
	}

	/** Seats player i on the day (at the table, when given) and keeps the performance id. */
	private static JsonNode seat(long dayId, int i, long regId, Integer table) throws Exception {
		// A null table is concatenated as the JSON literal null, leaving the seat open; with regId
		// 0 the player is registered and seated in one call.
		JsonNode p = send("PUT", "/days/" + dayId + "/performances/0",
				"{'id':0,'seatTable':" + table + ",'registration':" + registration(regId, player[i]) + "}");
		perf[i] = p.get("id").asLong();
		return p;
	}

	/**
	 * Reads the current state of player i's performance on that day.
	 */
	private static JsonNode perf(long dayId, int i) throws Exception {
		return get("/days/" + dayId + "/performances/" + perf[i]);
	}

	/**
	 * Finds the first addition of the given type; returns 0 when the tournament has none.
	 */
	private static long purchasable(JsonNode tournament, String type) {
		for (JsonNode p : tournament.get("additions"))
			if (p.get("type").asText().equals(type))
				return p.get("id").asLong();
		return 0;
	}

	@Test
	public void a_tournamentAndItsLevelsAreCreatedReadAndUpdated() throws Exception {
		// Cards FLF0 to FLF6 and the shared last name Floorplayer let later searches find exactly
		// these seven.
		for (int i = 0; i < player.length; i++)
			player[i] = send("PUT", "/players/0", "{'firstName':'P" + i + "','lastName':'Floorplayer','clubCard':'FLF" + i + "','gender':'"
					+ (i < 4 ? 'M' : 'F') + "'}").get("id").asLong();
		// %d is the id and %s the name. The rebuy costs 50 plus a 5 fee for 5000 chips, at most
		// twice. The add-on costs 50 for 8000 chips, once, with lower and upper limits of 2 and an
		// alert. knockoutToken 5 is expected to switch knockouts on.
		String body = "{'id':%d,'name':'%s','game':{'id':1},'taxValue':0,'dailyLevels':4,'reEntryCount':2,'reEntryType':'eliminated',"
				+ "'knockoutToken':5,'buyIns':[{'type':'bi','amount':100,'fee':10,'points':10000}],'additions':["
				+ "{'type':'rb','amount':50,'fee':5,'points':5000,'max':2,'upperLimit':3},"
				+ "{'type':'ao','amount':50,'fee':0,'points':8000,'max':1,'lowerLimit':2,'upperLimit':2,'alert':true}]}";
		JsonNode to = send("PUT", "/tournaments/0", String.format(body, 0, "FL Floor"));
		t = to.get("id").asLong();
		assertTrue(to.get("knockoutEnabled").asBoolean());
		rb = purchasable(to, "rb");
		ao = purchasable(to, "ao");
		String level = "{'number':%d,'ante':0,'smallBlind':%d,'bigBlind':%d,'minutes':20,'breakMinutes':%d}";
		StringBuilder levels = new StringBuilder("[");
		// Six levels with blinds 25n/50n and 20 minutes each, plus a 10-minute break after level
		// 2; for example, level 3 is 75/150.
		for (int n = 1; n <= 6; n++)
			levels.append(n > 1 ? "," : "").append(String.format(level, n, 25 * n, 50 * n, n == 2 ? 10 : 0));
		assertEquals(6, send("PUT", "/tournaments/" + t + "/levels", levels + "]").size());
		// A level number of 0 reads the level after the last, and reading it twice changes nothing
		assertEquals(7, get("/tournaments/" + t + "/levels/0").get("number").asInt());
		assertEquals(7, get("/tournaments/" + t + "/levels/0").get("number").asInt());
		// A level put in at 3 moves the levels from 3 on one place down
		assertEquals(120, send("PUT", "/tournaments/" + t + "/levels/3?create=true", String.format(level, 3, 60, 120, 0)).get("bigBlind").asInt());
		assertEquals(150, get("/tournaments/" + t + "/levels/4").get("bigBlind").asInt());
		send("DELETE", "/tournaments/" + t + "/levels/3", null);
		// Updating the tournament keeps its levels
		send("PUT", "/tournaments/" + t, String.format(body.replace("'type':'rb'", "'id':" + rb + ",'type':'rb'")
				.replace("'type':'ao'", "'id':" + ao + ",'type':'ao'"), t, "FL Floor main"));
		assertEquals(6, get("/tournaments/" + t + "/levels").size());
		assertEquals("FL Floor main", get("/tournaments?text=FL%20Floor").get("content").get(0).get("name").asText());
		assertEquals(rb, purchasable(get("/tournaments/" + t), "rb"));
	}

	@Test
	public void b_templatesAreReadByName() throws Exception {
		// Rows are written straight into the template tables under the name FL, and the second row
		// of each is read back.
		JdbcTemplate jdbc = new JdbcTemplate(TestServer.bean("dataSource", DataSource.class));
		jdbc.update("INSERT INTO level_template (name, number, small_blind, big_blind, minutes) VALUES ('FL', 1, 10, 20, 15), ('FL', 2, 20, 40, 15)");
		jdbc.update("INSERT INTO reward_template (name, reward_pos, share) VALUES ('FL', 1, 0.6), ('FL', 2, 0.4)");
		assertEquals(40, get("/templates/levels?name=FL").get(1).get("bigBlind").asInt());
		assertEquals(0.4, get("/templates/rewards?name=FL").get(1).get("share").asDouble(), 0);
	}

	@Test
	public void c_daysAreAddedSavedRenamedAndDeleted() throws Exception {
		// The first add creates day 1; copy adds a flight of the same major (minor 2), and
		// next=true adds major 2.
		dayA = get("/days/add?tid=" + t).get("id").asLong();
		// A flight of the same major: the first day becomes 1A, the copy 1B
		dayB = get("/days/add?tid=" + t + "&copy=" + dayA).get("id").asLong();
		day2 = get("/days/add?tid=" + t + "&next=true").get("id").asLong();
		assertEquals(2, get("/days/" + day2).get("major").asInt());
		assertEquals(2, get("/days/" + dayB).get("minor").asInt());
		// The day is addressed as tournament-major-minor, and the body is the new name as plain
		// text.
		assertEquals("Flight B", send("PUT", "/days/" + t + "-1-2", "Flight B").get("name").asText());
		// A new day with expenses and rewards is saved with them
		JsonNode extra = send("PUT", "/days/0?tournament=" + t, "{'id':0,'major':3,'minor':0,'buffet':0,'registerUntil':1,'numTables':1,"
				+ "'firstTable':1,'tableSize':9,'viewerLayoutId':1,'standingsLayoutId':1,'expenses':[{'type':'room','amount':40}],"
				+ "'rewards':[{'position':1,'value':25}]}");
		assertEquals(40, extra.get("expenses").get(0).get("amount").asInt());
		assertEquals(25, extra.get("rewards").get(0).get("value").asInt());
		assertTrue(send("DELETE", "/days/" + extra.get("id").asLong(), null).asBoolean());
		assertEquals(3, get("/days?tid=" + t).size());
	}

	@Test
	public void d_playersRegisterAndTakeTheirSeats() throws Exception {
		// Starting the day returns a one-element list and makes the day active.
		assertEquals(1, get("/days/" + dayA + "/start").size());
		assertEquals("active", get("/days/" + dayA).get("status").asText());
		long[] reg = new long[4];
		for (int i = 0; i < 4; i++)
			reg[i] = send("PUT", "/days/" + dayA + "/registrations/0", registration(0, player[i])).get("id").asLong();
		assertEquals(4, get("/days/" + dayA + "/waiting_count").asInt());
		// Adding a table to the day gives table number 2.
		assertEquals(2, get("/days/" + dayA + "/add_table").get("num").asInt());
		for (int i = 0; i < 4; i++)
			assertEquals(i % 2 + 1, seat(dayA, i, reg[i], i % 2 + 1).get("seatTable").asInt());
		// A walk-in is registered and seated in one call
		seat(dayA, 4, 0, 2);
		// A registration is changed; an entry goes back to the waiting list, and the player leaves the tournament
		long r6 = send("PUT", "/days/" + dayA + "/registrations/0", registration(0, player[6])).get("id").asLong();
		assertEquals("not_paid", send("PUT", "/days/" + dayA + "/registrations/" + r6, registration(r6, player[6]).replace("'paid'", "'not_paid'"))
				.get("payment").asText());
		seat(dayA, 6, r6, 1);
		assertTrue(send("DELETE", "/days/" + dayA + "/performances/" + perf[6], null).asBoolean());
		assertEquals(1, get("/days/" + dayA + "/waiting_count").asInt());
		assertTrue(send("DELETE", "/tournaments/" + t + "/players/" + player[6], null).asBoolean());
		assertEquals(0, get("/days/" + dayA + "/waiting_count").asInt());
		// P0 to P4 are active, and table 2 holds P1, P3 and P4.
		assertEquals(5, get("/days/" + dayA + "/active_count").asInt());
		assertEquals(3, get("/days/" + dayA + "/tables/2/seats").size());
		// Table 1 seats P0 and P2, so ten positions less those two are expected empty.
		assertEquals(10 - 2, get("/days/" + dayA + "/tables/1/positions?empty=true").size());
		assertEquals(5, get("/days/" + dayA + "/search_players?text=Floorplayer").size());
		// The unregistered players are P5 and P6.
		assertEquals(2, get("/tournaments/" + t + "/search_players?text=Floorplayer&unregistered=true").size());
		JsonNode stats = get("/days/" + dayA + "/stats?tournament=" + t);
		assertEquals(5, stats.get("totalEntries").asInt());
		// Five entries of 10000 chips each make 50000.
		assertEquals(50000, stats.get("totalChips").asInt());
	}

	@Test
	public void e_theDayTimerRunsAndIsStreamed() throws Exception {
		String timer = "/day_timers/" + dayA;
		// play and pause toggle running, and the PUT body sets the remaining time in seconds.
		assertTrue(get(timer + "/play").get("running").asBoolean());
		assertFalse(get(timer + "/pause").get("running").asBoolean());
		assertEquals(300, send("PUT", timer, "300").get("remainingTime").asInt());
		assertEquals("Hi", get(timer + "/set_msg?message=Hi").get("message").asText());
		// ticker=true sets the ticker instead of the message, and clear_msg clears only the
		// message.
		assertEquals("Tick", get(timer + "/set_msg?message=Tick&ticker=true").get("ticker").asText());
		JsonNode cleared = get(timer + "/clear_msg");
		assertTrue(cleared.get("message").isNull());
		assertEquals("Tick", cleared.get("ticker").asText());
		assertEquals(2, get(timer + "/next_level").get("currentLevel").get("number").asInt());
		// Leaving level 2 goes to its break, with the add-on alert of its last level
		JsonNode pause = get(timer + "/next_level");
		assertEquals(0, pause.get("remainingTime").asInt());
		assertEquals(600, pause.get("remainingPauseTime").asInt());
		assertEquals("Add-on", pause.get("message").asText());
		// Going back returns to level 2 with its full 20 minutes, 1200 seconds. Two steps forward
		// then pass the break and reach level 3.
		assertEquals(1200, get(timer + "/previous_level").get("remainingTime").asInt());
		get(timer + "/next_level");
		assertEquals(3, get(timer + "/next_level").get("currentLevel").get("number").asInt());
		assertEquals(3, get("/days/" + dayA + "/current_level").get("number").asInt());
		// A subscriber of the stream receives the changed timer
		CompletableFuture<String> pushed = CompletableFuture.supplyAsync(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "/stream" + timer + "?X-Atmosphere-Transport=long-polling").openConnection();
				try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
					return s.useDelimiter("\\A").next();
				}
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		// The subscriber may register after a push, so 777 is sent every 250 ms, up to 40 times
		// (about ten seconds), until the request completes.
		for (int i = 0; i < 40 && !pushed.isDone(); i++) {
			send("PUT", timer, "777");
			Thread.sleep(250);
		}
		assertTrue(pushed.get(5, TimeUnit.SECONDS).contains("\"remainingTime\":777"));
	}

	@Test
	public void f_purchasesAreMadePaidAndRemoved() throws Exception {
		String p0 = "/days/" + dayA + "/performances/" + perf[0];
		// P0's paid rebuy adds 5000 to 10000 chips.
		assertEquals(15000, send("POST", p0 + "/purchases?payment=paid", String.valueOf(rb)).get("points").asInt());
		// P1's unpaid add-on adds 8000 chips, making 18000, and leaves its 50 amount unpaid until
		// the payment call clears it.
		JsonNode p1 = send("POST", "/days/" + dayA + "/performances/" + perf[1] + "/purchases?payment=not_paid", String.valueOf(ao));
		assertEquals(18000, p1.get("points").asInt());
		assertEquals(50, p1.get("notPaid").asInt());
		long aoPurchase = 0;
		for (JsonNode p : p1.get("purchases"))
			if (p.get("type").asText().equals("ao"))
				aoPurchase = p.get("id").asLong();
		assertEquals(0, get("/days/" + dayA + "/performances/" + perf[1] + "/purchases/" + aoPurchase + "/payment?payment=paid").get("notPaid").asInt());
		// The buy-in is paid together with the knock-out token
		assertEquals(115, get(p0 + "/buyin_payment?payment=not_paid").get("notPaid").asInt());
		get(p0 + "/buyin_payment?payment=paid");
		// The add-on is allowed once only
		assertEquals(500, request("POST", "/days/" + dayA + "/performances/" + perf[1] + "/purchases?payment=paid", String.valueOf(ao)).getStatus());
		assertEquals(10000, send("DELETE", "/days/" + dayA + "/performances/" + perf[1] + "/purchases/" + aoPurchase, null).get("points").asInt());
		assertEquals(1, get("/days/" + dayA + "/stats?tournament=" + t).get("numRebuy").asInt());
		// Chips are counted
		send("PUT", "/days/" + dayA + "/performances", "[{'id':" + perf[0] + ",'points':30000,'bounty':0},{'id':" + perf[2] + ",'points':8000,'bounty':0}]");
		assertEquals(30000, perf(dayA, 0).get("points").asInt());
	}

	@Test
	public void g_playersAreEliminatedMovedAndPutBack() throws Exception {
		String p4 = "/days/" + dayA + "/performances/" + perf[4];
		// P0 knocks out P4: an end time is set, the seat is cleared, and P0's knockout count
		// becomes 1.
		JsonNode out = get(p4 + "/eliminate?by=" + perf[0]);
		assertTrue(out.get("endTime").isNumber());
		assertTrue(out.get("seatTable").isNull());
		assertEquals(1, perf(dayA, 0).get("knockoutCount").asInt());
		// A rebuy puts an eliminated player back on a seat with the rebuy's chips
		get("/days/" + dayA + "/performances/" + perf[3] + "/eliminate");
		JsonNode back = send("POST", "/days/" + dayA + "/performances/" + perf[3] + "/purchases?payment=paid", String.valueOf(rb));
		assertTrue(back.get("endTime").isNull());
		assertEquals(5000, back.get("points").asInt());
		String p2 = "/days/" + dayA + "/performances/" + perf[2];
		// P2 loses the seat, gets a new one from move, and has the seat slip printed again.
		assertTrue(get(p2 + "/remove_seats").get("seatTable").isNull());
		assertTrue(get(p2 + "/move").get("seatTable").isNumber());
		assertTrue(get(p2 + "/reprint_seat").asBoolean());
		// P0 to P3 are still playing; P4, the latest performance, is found by card as eliminated.
		assertEquals(4, get("/days/" + dayA + "/live_standings").get("content").size());
		assertEquals(perf[4], get("/days/" + dayA + "/latest_performances").get(0).get("id").asLong());
		assertEquals(1, get("/days/" + dayA + "/search_performances?search=FLF4&status=eliminated").size());
	}

	@Test
	public void h_aTableIsClosedAndTheDayRedrawn() throws Exception {
		String table = "/days/" + dayA + "/tables/2";
		// A closure can be started, reverted and started again before it is done. Afterwards one
		// table holds the four players still in.
		assertTrue(get(table + "/close_start").asBoolean());
		assertTrue(get(table + "/close_revert").asBoolean());
		assertTrue(get(table + "/close_start").asBoolean());
		assertTrue(get(table + "/close_done").asBoolean());
		JsonNode tables = get("/days/" + dayA + "/tables");
		assertEquals(1, tables.size());
		assertEquals(4, tables.get(0).get("seatedCount").asInt());
		assertTrue(get("/days/" + dayA + "/redraw").asBoolean());
		assertEquals(4, get("/days/" + dayA + "/tables/1/performances").size());
		// Four players at table 1 leave six empty seats, in line with the ten positions seen in
		// step d.
		assertEquals(6, get("/days/" + dayA + "/empty_seats_count").asInt());
		// The table feed reads the seats and takes posted chip counts
		JsonNode feed = get("/vpt/" + dayA + "/1");
		JsonNode seat = null;
		// The feed identifies each seat by player id, so P1's seat number is taken from there.
		for (JsonNode s : feed.get("seats"))
			if (s.get("id").asLong() == player[1])
				seat = s;
		String post = "{'id':1,'seats':[{'id':0,'num':" + seat.get("num") + ",'name':'P1','chips':12345}]}";
		// The first post after a count by hand is muted, the next one is taken
		send("POST", "/vpt/" + dayA + "/1", post);
		send("POST", "/vpt/" + dayA + "/1", post);
		// The second post sets P1's chips to the posted 12345.
		assertEquals(12345, perf(dayA, 1).get("points").asInt());
	}

	@Test
	public void i_flightBTakesAReEntryAndTheDaysEnd() throws Exception {
		// The prize pool is split 50, 30 and 20 percent over the top three.
		send("PUT", "/tournaments/" + t + "/rewards", "[{'position':1,'share':0.5,'value':0,'fixed':false},"
				+ "{'position':2,'share':0.3,'value':0,'fixed':false},{'position':3,'share':0.2,'value':0,'fixed':false}]");
		// The reply to end_day still carries status active, while a fresh read shows the day ended
		// with four entries left playing.
		assertEquals("active", get("/days/" + dayA + "/end_day").get("status").asText());
		assertEquals("ended", get("/days/" + dayA).get("status").asText());
		assertEquals(4, get("/days/" + dayA + "/standings?order=chips&status=playing").get("content").size());
		get("/days/" + dayB + "/start");
		// P4, eliminated in flight A, is offered for re-entry, and seating P4 without a table
		// marks the entry as a re-entry.
		assertEquals(player[4], get("/days/" + dayB + "/search_reentry?text=FLF4").get(0).get("id").asLong());
		assertTrue(seat(dayB, 4, 0, null).get("reEntry").asBoolean());
		seat(dayB, 5, 0, null);
		seat(dayB, 6, 0, null);
		// P5 gets 20000 chips and then knocks out P6 and P4.
		send("PUT", "/days/" + dayB + "/performances", "[{'id':" + perf[5] + ",'points':20000,'bounty':0}]");
		get("/days/" + dayB + "/performances/" + perf[6] + "/eliminate?by=" + perf[5]);
		get("/days/" + dayB + "/performances/" + perf[4] + "/eliminate?by=" + perf[5]);
		// The flight's leader gets a day prize
		ObjectNode flight = (ObjectNode) get("/days/" + dayB);
		// putArray replaces any rewards on the read day with a single 12 prize for position 1, and
		// the whole day is saved back.
		flight.putArray("rewards").addObject().put("position", 1).put("value", 12);
		send("PUT", "/days/" + dayB + "?tournament=" + t, flight.toString());
		// Leaving the last level of the day stops the flight with the end-of-day message
		JsonNode last = null;
		// Four daily levels with a break after level 2 take five steps from level 1: to 2, to the
		// break, to 3, to 4, and past the end.
		for (int i = 0; i < 5; i++)
			last = get("/day_timers/" + dayB + "/next_level");
		assertEquals("End of the day", last.get("message").asText());
		get("/days/" + dayB + "/end_day");
		// Two busted entries of the flight swap their places
		long out6 = perf(dayB, 6).get("endTime").asLong(), out4 = perf(dayB, 4).get("endTime").asLong();
		// The two busted entries in places 2 and 3 swap places by exchanging their end times.
		assertTrue(get("/days/" + dayB + "/swap_standings_rows?pos_a=2&pos_b=3&a=" + perf[6] + "&b=" + perf[4]).asBoolean());
		assertEquals(out6, perf(dayB, 4).get("endTime").asLong());
		assertEquals(out4, perf(dayB, 6).get("endTime").asLong());
		// The day prize is given once, however often the reward is asked for
		String reward = "/tournaments/" + t + "/players/" + player[5] + "/reward";
		assertEquals(12, get(reward).get("prize").asInt());
		assertEquals(12, get(reward).get("prize").asInt());
		// Both flights are sent to day2 as their destination.
		JsonNode board = send("PUT", "/days/board?tournament=" + t, "[{'id':" + dayA + ",'destinationId':" + day2 + "},{'id':" + dayB
				+ ",'destinationId':" + day2 + "}]");
		assertEquals(day2, board.get(1).get("destinationId").asLong());
	}

	@Test
	public void j_theLastDayIsPlayedAndRewardsAreGiven() throws Exception {
		get("/days/" + day2 + "/start");
		// Day 2 starts with the four left in flight A plus P5 from flight B.
		assertEquals(5, get("/days/" + day2 + "/active_count").asInt());
		// P0 knocks out P5, P3, P2 and P1 in that order, so P1, the last out, takes second and P0
		// wins.
		for (int i : new int[] { 5, 3, 2, 1 })
			get("/days/" + day2 + "/performances/" + perf[i] + "/eliminate?by=" + perf[0]);
		assertTrue(get("/tournaments/" + t + "/rewards/recalc").asBoolean());
		get("/days/" + day2 + "/end_day");
		JsonNode ended = get("/tournaments/" + t + "/end");
		assertEquals("ended", ended.get("status").asText());
		// Waits for the pointsCalcExecutor background work to finish before the rewards are read.
		TestServer.awaitIdle("pointsCalcExecutor");
		JsonNode rewards = get("/tournaments/" + t + "/rewards");
		double sum = 0;
		for (JsonNode r : rewards)
			sum += r.get("value").asDouble();
		// The rewards add up to the prize pool less the day prizes, within 1 for rounding. The
		// first two go to P0 and P1.
		assertEquals(ended.get("prizePool").asDouble() - ended.get("dayPrizes").asDouble(), sum, 1);
		assertEquals(3, get("/tournaments/" + t + "/rewards/paged").get("totalElements").asInt());
		JsonNode won = get("/tournaments/" + t + "/players/" + player[0] + "/reward");
		assertEquals(rewards.get(0).get("value").asDouble(), won.get("prize").asDouble(), 0);
		assertEquals(rewards.get(1).get("value").asDouble(), get("/tournaments/" + t + "/players/" + player[1] + "/reward").get("prize").asDouble(), 0);
		// P0's knockouts carry bounties, since knockouts were switched on in step a.
		assertTrue(won.get("bounties").asDouble() > 0);
		assertTrue(get("/tournaments/" + t + "/enable_prizes?en=true").asBoolean());
		assertTrue(get("/tournaments/" + t + "/events?size=5").get("totalElements").asInt() > 20);
		assertEquals("filed", get("/tournaments/" + t + "/file").get("status").asText());
	}

	@Test
	public void l_aTournamentIsCopiedAndDeleted() throws Exception {
		JsonNode source = get("/tournaments/" + t);
		// The first "id":t, is the tournament's own id. Setting it to 0 and passing copyId makes a
		// new scheduled tournament with the source's six levels and two days.
		String copy = source.toString().replaceFirst("\"id\":" + t + ",", "\"id\":0,").replace("FL Floor main", "FL Floor copy");
		JsonNode to = send("PUT", "/tournaments/0?copyId=" + t, copy);
		long id = to.get("id").asLong();
		assertEquals("scheduled", to.get("status").asText());
		assertEquals(6, get("/tournaments/" + id + "/levels").size());
		assertEquals(2, get("/days?tid=" + id).size());
		assertTrue(send("DELETE", "/tournaments/" + id, null).asBoolean());
		assertEquals(0, get("/tournaments?text=FL%20Floor%20copy").get("totalElements").asInt());
	}

	@Test
	public void m_standingsAreImportedFromASheet() throws Exception {
		// A separate one-day tournament with a double-chance addition ("dc") that is allowed once.
		long id = send("PUT", "/tournaments/0", "{'id':0,'name':'FL Import','game':{'id':1},'taxValue':0,'dailyLevels':4,"
				+ "'buyIns':[{'type':'bi','amount':20,'fee':2,'points':5000}],'additions':[{'type':'dc','amount':20,'fee':0,'points':5000,'max':1}]}")
				.get("id").asLong();
		send("PUT", "/tournaments/" + id + "/levels", "[{'number':1,'smallBlind':25,'bigBlind':50,'minutes':15}]");
		long day = get("/days/add?tid=" + id).get("id").asLong();
		// The sheet lists three players with a 20 buy-in and chips of 9000, 4000 and 0. The entry
		// with 0 chips is expected to be eliminated, as the status line shows.
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet();
		String[][] rows = { { "First name", "Last name", "Club card", "Buy-in", "Chips" }, { "Ima", "Importplayer", "FLI1", "20", "9000" },
				{ "Ivo", "Importplayer", "FLI2", "20", "4000" }, { "Ida", "Importplayer", "FLI3", "20", "0" } };
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(i);
			for (int c = 0; c < rows[i].length; c++)
				row.createCell(c).setCellValue(rows[i][c]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		FormDataMultiPart form = new FormDataMultiPart();
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		form.bodyPart(new StreamDataBodyPart("file", in, "standings.xls"));
		String result = call("/api/v2/days/" + day + "/standings", token).type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, form);
		assertEquals("OK - Eliminated 1 entries of 3", result);
		JsonNode standings = get("/days/" + day + "/performances?order=chips").get("content");
		assertEquals(3, standings.size());
		// Ordered by chips, the busted entry is last.
		JsonNode busted = standings.get(2);
		assertTrue(busted.get("endTime").isNumber());
		// A double chance brings the busted entry back
		long dc = purchasable(get("/tournaments/" + id), "dc");
		JsonNode back = send("POST", "/days/" + day + "/performances/" + busted.get("id") + "/purchases?payment=paid", String.valueOf(dc));
		assertTrue(back.get("endTime").isNull());
		assertEquals(1, back.get("doubleChanceCount").asInt());
	}

	@Test
	public void n_aCashPlayerBuysMoreChips() throws Exception {
		// Cash tables need a licensed key: this one is made through the services, as the cash resource makes it
		TournamentTO to = mapper.copy().registerModule(new JodaModule()).readValue(("{'id':0,'name':'FL Cash','competitionType':'cash','game':{'id':1},"
				+ "'taxValue':0,'dailyLevels':1,'minLevel':10,'maxLevel':100,'rebuyLevel':0,'feeValue':0,'buyIns':[{'type':'bi','amount':0,'fee':0,'points':0}],"
				+ "'additions':[{'type':'rb','amount':0,'fee':0,'points':0}]}").replace('\'', '"'), TournamentTO.class);
		TournamentService tournaments = TestServer.bean("tournamentService", TournamentService.class);
		DayService days = TestServer.bean("dayService", DayService.class);
		Tournament cash = tournaments.save(to.toEntity(), false);
		cash.addLevel(new Level(cash, 1, 0, 1, 2, 0, 0));
		cash = days.checkNumDay1(tournaments.save(cash, false), 1);
		days.initCashProperties(cash.getId(), 9);
		long day = get("/days?tid=" + cash.getId()).get(0).get("id").asLong();
		get("/days/" + day + "/start");
		JsonNode p = send("PUT", "/days/" + day + "/performances/0", "{'id':0,'registration':{'id':0,'amount':0,'fee':0,'points':0,"
				+ "'payment':'paid','player':{'id':" + player[0] + "},'jackpots':[]}}");
		// A paid cash rebuy of value 50 is expected to add 5000 to the entry's chips.
		JsonNode more = get("/days/" + day + "/performances/" + p.get("id") + "/cashrebuy?value=50&payment=paid");
		assertEquals(p.get("points").asInt() + 5000, more.get("points").asInt());
	}

	@Test
	public void o_aOneDayTournamentEndedDuringRegistrationHasItsPrizes() throws Exception {
		long id = send("PUT", "/tournaments/0", "{'id':0,'name':'FL Short','game':{'id':1},'taxValue':0,'dailyLevels':4,"
				+ "'buyIns':[{'type':'bi','amount':100,'fee':10,'points':10000}],'additions':[]}").get("id").asLong();
		send("PUT", "/tournaments/" + id + "/levels", "[{'number':1,'smallBlind':25,'bigBlind':50,'minutes':15}]");
		// This day is saved directly as major 1, not made by days/add.
		long day = send("PUT", "/days/0?tournament=" + id, "{'id':0,'major':1,'minor':0,'buffet':0,'registerUntil':1,'numTables':1,"
				+ "'firstTable':1,'tableSize':9,'viewerLayoutId':1,'standingsLayoutId':1}").get("id").asLong();
		send("PUT", "/tournaments/" + id + "/rewards", "[{'position':1,'share':0.6,'value':0,'fixed':false},{'position':2,'share':0.4,'value':0,'fixed':false}]");
		get("/days/" + day + "/start");
		long[] entry = new long[4];
		for (int i = 0; i < 4; i++)
			entry[i] = send("PUT", "/days/" + day + "/performances/0", "{'id':0,'registration':" + registration(0, player[i]) + "}").get("id").asLong();
		// Entries 3, 2 and 1 are knocked out by entry 0 in that order, so P1 is the last out and
		// takes second.
		for (int i = 3; i > 0; i--)
			get("/days/" + day + "/performances/" + entry[i] + "/eliminate?by=" + entry[0]);
		get("/days/" + day + "/end_day");
		get("/tournaments/" + id + "/end");
		TestServer.awaitIdle("pointsCalcExecutor");
		// Four buy-ins of 100 make a pool of 400 (the fees excluded): 60 percent gives 240 for P0
		// and 40 percent gives 160 for P1.
		assertEquals(240, get("/tournaments/" + id + "/players/" + player[0] + "/reward").get("prize").asDouble(), 0.01);
		assertEquals(160, get("/tournaments/" + id + "/players/" + player[1] + "/reward").get("prize").asDouble(), 0.01);
	}
}
