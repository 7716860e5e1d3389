/*
 * Drives the smart timer endpoints of the test server that the class starts before its tests.
 * Timers are made with POST, then changed through PUT calls on sub-paths of their id, and each PUT
 * answers with the timer's new state as JSON. One test walks a timer through levels, time, texts,
 * properties, level lists and purchasables, then deletes a second timer. Another waits on the
 * long-polling stream for a pushed state. The last reads the metrics counter and the health checks
 * around one creation, comparing the counter before and after rather than against a fixed total.
 */
package it.ralnelio.cm.api.v3;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.ClientResponse;

import it.ralnelio.cm.launcher.TestServer;
import it.ralnelio.cm.service.TimerService;

/** Smart timers over REST, their stream, and the metrics that count and check them. */
public class SmartTimerResourceTest {

	/**
	 * One mapper for every test, used to read each response body as a tree.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Base path of the resource; put and the tests append an id and sub-paths to it.
	 */
	private static final String TIMERS = "/api/v3/smart_timers";

	@BeforeClass
	public static void startServer() throws Exception {
		// Every helper below goes through call, which needs the server this starts.
		TestServer.start();
	}

	/**
	 * Sends the body as a PUT without a token and parses the answer; asking Jersey for a String
	 * makes a status of 300 or more throw instead of returning a body.
	 */
	private static JsonNode put(String path, String body) throws Exception {
		return mapper.readTree(call(TIMERS + path, null).put(String.class, body));
	}

	/**
	 * The JSON is built by concatenation, so name goes in unescaped and levels must already be a
	 * JSON array; asking for a ClientResponse lets the 201 be checked before the body is read.
	 */
	private static JsonNode create(String name, String levels) throws Exception {
		ClientResponse r = call(TIMERS, null).post(ClientResponse.class, "{\"name\":\"" + name + "\",\"eventName\":\"ST event\","
				+ "\"registerUntil\":1,\"prizePoolType\":\"auto\",\"prizePool\":0,\"guaranteedPrizePool\":0,\"layout\":{\"id\":1},"
				+ "\"purchasables\":[],\"levels\":" + levels + "}");
		assertEquals(201, r.getStatus());
		return mapper.readTree(r.getEntity(String.class));
	}

	@Test
	public void timersAreCreatedDrivenAndDeleted() throws Exception {
		// The first level lasts 20 minutes, which the check below expects as 20 × 60 = 1200
		// seconds of remainingTime.
		JsonNode a = create("ST Alpha", "[{\"number\":1,\"smallBlind\":25,\"bigBlind\":50,\"minutes\":20},"
				+ "{\"number\":2,\"smallBlind\":50,\"bigBlind\":100,\"minutes\":15}]");
		JsonNode b = create("ST Beta", "[]");
		// The leading slash is kept so the id can be appended straight to TIMERS.
		String id = "/" + a.get("id").asLong();
		assertEquals(1200, a.get("remainingTime").asInt());
		// A page size of 100 lets Beta show up even among timers made by the other tests.
		assertTrue(call(TIMERS + "?size=100", null).get(String.class).contains("ST Beta"));
		// Without the key the timers are off: play is recorded but nothing counts down
		assertFalse(mapper.readTree(call(TIMERS + "/enabled", null).get(String.class)).asBoolean());
		// Starting the timer is recorded as running even while the feature is off.
		assertTrue(put(id + "/execution", "true").get("running").asBoolean());

		// currentLevel is zero-based: the first level is 0, so one step forward gives 1 and one
		// step back gives 0 again.
		assertEquals(1, put(id + "/next_level", "").get("currentLevel").asInt());
		// The body is a count of seconds that replaces the remaining time.
		assertEquals(900, put(id + "/time", "900").get("remainingTime").asInt());
		assertEquals(0, put(id + "/previous_level", "").get("currentLevel").asInt());
		// The level is picked by its id, not its index; setting the second level by id gives index
		// 1.
		long second = a.get("levels").get(1).get("id").asLong();
		assertEquals(1, put(id + "/levels/" + second + "/set", "").get("currentLevel").asInt());
		assertEquals("Break soon", put(id + "/message", "Break soon").get("message").asText());
		assertEquals("News", put(id + "/ticker", "News").get("ticker").asText());
		// Properties are key/value pairs of strings that the server turns into typed fields: "17"
		// becomes the whole number 17 and "1500.50" the decimal 1500.5.
		JsonNode p = put(id + "/properties", "[{\"key\":\"activeEntries\",\"value\":\"17\"},{\"key\":\"prizePool\",\"value\":\"1500.50\"}]");
		assertEquals(17, p.get("activeEntries").asInt());
		assertEquals(1500.5, p.get("prizePool").asDouble(), 0.001);
		// A property the code parses as a whole number refuses a decimal
		assertEquals(500, call(TIMERS + id + "/properties", null).put(ClientResponse.class,
				"[{\"key\":\"registerUntil\",\"value\":\"12.5\"}]").getStatus());
		// Replaces the levels and answers with the list itself: three entries, the pause sharing
		// number 1 with the level before it.
		assertEquals(3, put(id + "/levels?btn_ante=true", "[{\"number\":1,\"smallBlind\":10,\"bigBlind\":20,\"minutes\":10},"
				+ "{\"number\":1,\"minutes\":5,\"pause\":true},{\"number\":2,\"smallBlind\":20,\"bigBlind\":40,\"minutes\":10}]").size());

		// POST adds a purchasable and answers with the whole timer, whose purchasables list holds
		// the new one first.
		JsonNode withAddOn = mapper.readTree(call(TIMERS + id + "/purchasable", null).post(String.class,
				"{\"type\":\"ao\",\"amount\":10,\"fee\":1,\"points\":0}"));
		long pid = withAddOn.get("purchasables").get(0).get("id").asLong();
		// A PUT on the purchasable's id sets its count to 4; the DELETE that follows leaves the
		// list empty.
		assertEquals(4, put(id + "/purchasable/" + pid, "{\"count\":4}").get("purchasables").get(0).get("count").asInt());
		assertEquals(0, mapper.readTree(call(TIMERS + id + "/purchasable/" + pid, null).delete(String.class)).get("purchasables").size());

		// The full timer is fetched so the update sends every field back; ObjectNode.put and
		// without change this tree in place, so each later step builds on the previous one.
		ObjectNode timer = (ObjectNode) mapper.readTree(call(TIMERS + id, null).get(String.class));
		JsonNode updated = put(id, timer.put("name", "ST Alpha 2").toString());
		assertEquals("ST Alpha 2", updated.get("name").asText());
		// The three levels set above survive the full update.
		assertEquals(3, updated.get("levels").size());
		// A body without an id updates the timer of the path
		assertEquals("ST Alpha 3", put(id, timer.put("name", "ST Alpha 3").without("id").toString()).get("name").asText());

		// DELETE answers 202; a second DELETE, a GET or a level step on the removed id each give
		// 404; b.get("id") prints as the bare number, so the path is well formed.
		assertEquals(202, call(TIMERS + "/" + b.get("id"), null).delete(ClientResponse.class).getStatus());
		assertEquals(404, call(TIMERS + "/" + b.get("id"), null).delete(ClientResponse.class).getStatus());
		assertEquals(404, call(TIMERS + "/" + b.get("id"), null).get(ClientResponse.class).getStatus());
		assertEquals(404, call(TIMERS + "/" + b.get("id") + "/next_level", null).put(ClientResponse.class).getStatus());
	}

	@Test
	public void aSubscriberSeesTheTimerChange() throws Exception {
		// The id keeps its leading slash, so it serves both the REST path and the stream path.
		String id = "/" + create("ST Stream", "[{\"number\":1,\"smallBlind\":25,\"bigBlind\":50,\"minutes\":20}]").get("id").asLong();
		// One background thread holds the long-poll request while this thread keeps changing the
		// timer.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			// With the long-polling transport the GET returns once the first message is pushed,
			// which completes the future.
			Future<String> pushed = pool.submit(() -> call("/stream/smart_timers" + id + "?X-Atmosphere-Transport=long-polling", null).get(String.class));
			// Sent again until the subscription is in place
			for (int i = 0; i < 50 && !pushed.isDone(); i++) {
				// A PUT made before the subscription is in place reaches no one, so it is repeated
				// every 200 ms, at most 50 times (10 seconds).
				put(id + "/time", "321");
				Thread.sleep(200);
			}
			// The wait is bounded: if nothing arrived within 5 seconds, get throws
			// TimeoutException and the test fails.
			String state = pushed.get(5, TimeUnit.SECONDS).trim();
			assertEquals(321, mapper.readTree(state).get("remainingTime").asInt());
		} finally {
			// shutdownNow interrupts the polling thread if its request is still open.
			pool.shutdownNow();
		}
	}

	@Test
	public void metricsCountTimersAndHealthChecksAnswer() throws Exception {
		// at() takes a JSON pointer; the counter is read before and after because the other tests
		// create timers too.
		long before = mapper.readTree(call("/metrics/metrics", null).get(String.class)).at("/counters/room.timer.count/count").asLong();
		create("ST Counted", "[]");
		assertEquals(before + 1, mapper.readTree(call("/metrics/metrics", null).get(String.class)).at("/counters/room.timer.count/count").asLong());
		// Each of the four named checks must be present and report healthy.
		JsonNode health = mapper.readTree(call("/metrics/healthcheck", null).get(String.class));
		for (String check : new String[] { "database", "day", "clock", "thread.deadlock" })
			assertTrue(check, health.get(check).get("healthy").asBoolean());
		// the details of the clock check: how many clocks run
		assertEquals(TestServer.bean("timerService", TimerService.class).getAllRemainingTimes().size(), health.get("clock").get("count").asInt());
		// trim drops the line break around the body.
		assertEquals("pong", call("/metrics/ping", null).get(String.class).trim());
		// An unknown metrics path gives 404.
		assertEquals(404, call("/metrics/nothing", null).get(ClientResponse.class).getStatus());
	}
}
