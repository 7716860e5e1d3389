/*
 * Tests the club settings on the shared server. These cover saving the club with formulas and a
 * country, refusing bad formulas, credit totals, the status-point jobs and the logo upload. The
 * tests that change the club restore its original JSON in a finally block, so later tests see the
 * club as it was. Status points are set through the server's PlayerRepository bean. The jobs that
 * clear or recalculate them are polled until their done flag is set.
 */
package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.core.MediaType;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.launcher.TestServer;
import it.ralnelio.cm.repository.PlayerRepository;

public class ClubResourceTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static JsonNode get(String path) throws Exception {
		return mapper.readTree(call(path, null).get(String.class));
	}

	/**
	 * Sends the club to the path of its own id. Returns the raw response, so a refused save can be
	 * inspected instead of throwing.
	 */
	private static ClientResponse put(ObjectNode club) {
		return call("/api/v2/clubs/" + club.get("id").asLong(), null).put(ClientResponse.class, club.toString());
	}

	@Test
	public void theClubIsUpdatedAndABadFormulaIsRefused() throws Exception {
		// original is kept untouched for the restore, and club is a deep copy that can be changed
		// freely.
		ObjectNode original = (ObjectNode) get("/api/v2/clubs").get(0);
		long id = original.get("id").asLong();
		ObjectNode club = original.deepCopy();
		// The country is given only by its two-letter code, and phone is an empty string.
		club.put("name", "Club 6").put("pointsFormula", "num-pos+2").put("creditsFormula", "buy/10")
				.put("reEntryLabel", "Again").put("phone", "").set("country", mapper.createObjectNode().put("un2", "IT"));
		try {
			JsonNode saved = mapper.readTree(put(club).getEntity(String.class));
			assertEquals("num-pos+2", saved.get("pointsFormula").asText());
			// The server fills in the three-letter code from the two-letter one.
			assertEquals("ITA", saved.get("country").get("un3").asText());
			// An empty phone is stored as null.
			assertTrue(saved.get("phone").isNull());
			assertEquals("Club 6", get("/api/v2/clubs/" + id).get("name").asText());
			// The re-entry label shows up as purchasableLabels.re in both versions of the info.
			for (String info : new String[] { "/api/v2/info", "/api/v3/info" })
				assertEquals("Again", get(info).get("purchasableLabels").get("re").asText());

			// "num+*" is not a valid expression, and the refusal names PointsFormulaException in
			// its body.
			ClientResponse refused = put(club.deepCopy().put("pointsFormula", "num+*").put("name", "Bad"));
			assertEquals(500, refused.getStatus());
			assertTrue(refused.getEntity(String.class).contains("PointsFormulaException"));
			// A credits formula with an unknown variable is refused as well.
			assertEquals(500, put(club.deepCopy().put("creditsFormula", "nosuchvar+1")).getStatus());
			// Still "Club 6": neither refused save stored anything, including the name "Bad".
			assertEquals("Club 6", get("/api/v2/clubs/" + id).get("name").asText());
		} finally {
			put(original);
		}
	}

	@Test
	public void creditsAndStatusPointsAreTotalledAndCleared() throws Exception {
		JsonNode p = mapper.readTree(call("/api/v2/players/0", null).put(String.class,
				"{\"id\":0,\"firstName\":\"Cred\",\"lastName\":\"Club\",\"clubCard\":\"CLCRED\"}"));
		// Both totals are read first, so the checks hold whatever earlier tests left on the
		// server.
		double plus = get("/api/v2/clubs/1/credits_plus").asDouble(), minus = get("/api/v2/clubs/1/credits_minus").asDouble();
		// A negative amount goes into the minus total only: minus - 7.5, with plus and provision
		// unchanged.
		call("/api/v2/players/" + p.get("id") + "/add_credits?amount=-7.5", null).get(String.class);
		assertEquals(minus - 7.5, get("/api/v2/clubs/1/credits_minus").asDouble(), 0.001);
		assertEquals(plus, get("/api/v2/clubs/1/credits_plus").asDouble(), 0.001);
		assertEquals(0, get("/api/v2/clubs/1/provision").asDouble(), 0.001);

		// Points set through the store's own layer, then recalculated from zero (this player has
		// played nothing) or cleared: the player read afterwards has none
		PlayerRepository players = TestServer.bean("playerRepository", PlayerRepository.class);
		// Each job starts from the same 40 points set just before it, so each is checked on its
		// own.
		for (String job : new String[] { "recalculate_points", "clear_status_points" }) {
			Player player = players.findByClubCard("CLCRED");
			player.setStatusPoints(40);
			players.save(player);
			assertEquals(40, get("/api/v2/players/" + p.get("id")).get("statusPoints").asInt());
			assertTrue(get("/api/v2/clubs/1/" + job).asBoolean());
			// Polls at most 50 times, 100 ms apart, about 5 s. If the job is still not done, the
			// check below runs anyway and its message names the job.
			for (int i = 0; i < 50 && !get("/api/v2/clubs/1/points_recalculation_done").asBoolean(); i++)
				Thread.sleep(100);
			assertEquals(job, 0, get("/api/v2/players/" + p.get("id")).get("statusPoints").asInt());
		}
	}

	@Test
	public void anUploadedLogoIsMovedToTheMediaFolderOnSave() throws Exception {
		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new StreamDataBodyPart("file", new java.io.ByteArrayInputStream(new byte[] { 1, 2, 3 }), "l.png"));
		// The answer is the name the server gave the upload, which is first stored under
		// cm_temp_dir.
		String name = call("/api/v2/clubs/1/logo", null).type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, form);
		assertTrue(Files.exists(Paths.get(System.getProperty("cm_temp_dir"), name)));
		ObjectNode original = (ObjectNode) get("/api/v2/clubs/1");
		try {
			// Saving the club with that logo name keeps the name and moves the file into
			// cm_media_dir.
			assertEquals(name, mapper.readTree(put(original.deepCopy().put("logo", name)).getEntity(String.class)).get("logo").asText());
			assertTrue(Files.exists(Paths.get(System.getProperty("cm_media_dir"), name)));
		} finally {
			put(original);
		}
		// A form without the file part is refused
		assertEquals(500, call("/api/v2/clubs/1/logo", null).type(MediaType.MULTIPART_FORM_DATA_TYPE)
				.post(ClientResponse.class, new FormDataMultiPart().field("other", "x")).getStatus());
	}
}
