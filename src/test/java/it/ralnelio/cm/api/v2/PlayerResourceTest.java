/*
 * Exercises the player endpoints under /api/v2/players on a server that TestServer.start brings up
 * once per class. Small helpers build the path, PUT JSON bodies or POST multipart uploads, and
 * parse each reply into a Jackson tree for field checks. Each test makes its own players with a
 * distinctive last name and club-card prefix, so that text searches and counts see only that
 * test's rows. One test writes status points straight into the database through a JdbcTemplate
 * over the dataSource bean, which fixes the sort order it then checks.
 */
package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sql.DataSource;
import javax.ws.rs.core.MediaType;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import it.ralnelio.cm.launcher.TestServer;

public class PlayerResourceTest {

	/**
	 * Parses each response body into a JsonNode tree. The tests compare tree fields rather than
	 * typed objects.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Runs once before any test in the class. Every helper goes through TestServer.call, so the
	 * server must be up first.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * The path is appended with no separator, so callers start it with a slash for a sub-resource
	 * or with a question mark for query parameters on the list itself.
	 */
	private static JsonNode get(String path) throws Exception {
		return mapper.readTree(call("/api/v2/players" + path, null).get(String.class));
	}

	/**
	 * A PUT to id 0 with id 0 in the body makes a new player, whose stored form is returned. The
	 * values are pasted into the JSON unescaped, so they must hold no quotes or backslashes; for
	 * example, create("Ann", "Plname", "pla1") sends clubCard "pla1".
	 */
	private static JsonNode create(String first, String last, String card) throws Exception {
		return mapper.readTree(call("/api/v2/players/0", null).put(String.class,
				"{\"id\":0,\"firstName\":\"" + first + "\",\"lastName\":\"" + last + "\",\"clubCard\":\"" + card + "\"}"));
	}

	/**
	 * Sends one form part named "file" with the given file name and returns the reply as plain
	 * text, which is either the import status or the stored name.
	 */
	private static String upload(String path, String fileName, byte[] data) {
		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new StreamDataBodyPart("file", new ByteArrayInputStream(data), fileName));
		return call("/api/v2/players" + path, null).type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, form);
	}

	@Test
	public void playersAreCreatedFoundListedUpdatedAndDeleted() throws Exception {
		JsonNode ann = create("Ann", "Plname", "pla1"), bob = create("Bob", "Plname", "PLB1");
		// The card is sent as "pla1" but is expected back in upper case.
		assertEquals("PLA1", ann.get("clubCard").asText());
		// ClientResponse is asked for so that the error status can be read instead of raised. A
		// second player with an existing card is expected to fail with 500 and the exception's
		// name in the body.
		ClientResponse dup = call("/api/v2/players/0", null).put(ClientResponse.class,
				"{\"id\":0,\"firstName\":\"Cy\",\"lastName\":\"Other\",\"clubCard\":\"PLA1\"}");
		assertEquals(500, dup.getStatus());
		assertTrue(dup.getEntity(String.class).contains("CardAlreadyExistsException"));
		assertEquals(ann.get("id"), get("/card/PLA1").get("id"));

		// ObjectNode.put returns the same node, so this changes the ann tree itself. The whole
		// changed record is then PUT back under Ann's id, and the mixed-case email is expected to
		// come back lower-cased.
		ObjectNode changed = ((ObjectNode) ann).put("nickname", "annie").put("email", "Ann@Example.ORG");
		JsonNode saved = mapper.readTree(call("/api/v2/players/" + ann.get("id"), null).put(String.class, changed.toString()));
		assertEquals("ann@example.org", saved.get("email").asText());
		assertEquals("annie", get("/" + ann.get("id")).get("nickname").asText());

		// Points become 900000 plus the id. The large offset lifts both players above other rows,
		// so a page of two holds just these two, and the id term makes their points differ; Bob is
		// expected first.
		new JdbcTemplate(TestServer.bean("dataSource", DataSource.class))
				.update("UPDATE player SET status_points = 900000 + id WHERE club_card IN ('PLA1', 'PLB1')");
		JsonNode byPoints = get("?by_points=true&size=2").get("content");
		assertEquals(bob.get("id"), byPoints.get(0).get("id"));
		assertEquals(ann.get("id"), byPoints.get(1).get("id"));

		// A PUT on the list path is a search. The text is matched against last names only and
		// sorted by first name descending with one item per page. Page 1 holds the second item,
		// Ann after Bob, while totalElements counts both.
		String options = "{\"text\":\"plname\",\"searchFields\":[\"LAST_NAME\"]}";
		JsonNode page = mapper.readTree(call("/api/v2/players?orderBy=firstName&asc=false&size=1&page=1", null).put(String.class, options));
		assertEquals(2, page.get("totalElements").asInt());
		assertEquals("Ann", page.get("content").get(0).get("player").get("firstName").asText());

		// Deleting by ids returns the number removed: only Bob exists, so 999999 adds nothing and
		// the reply is "1".
		assertEquals("1", call("/api/v2/players?ids=" + bob.get("id") + "&ids=999999", null).delete(String.class));
		assertTrue(call("/api/v2/players/" + ann.get("id"), null).delete(Boolean.class));
		// Once a player is deleted, reading it gives 204 with no body.
		assertEquals(204, call("/api/v2/players/" + ann.get("id"), null).get(ClientResponse.class).getStatus());
	}

	@Test
	public void cardsExpireAndAreRenewedAndPlayersGetCreditsAndContactFlags() throws Exception {
		JsonNode dan = create("Dan", "Plcard", "PLC1");
		String id = dan.get("id").asText();
		create("Eve", "Plcard", "PLC2");
		assertFalse(get("/" + id + "/card_expired").asBoolean());
		// The body is a bare ISO date, set to yesterday so that the card counts as expired.
		call("/api/v2/players/" + id + "/expiration_date", null).put(String.class, LocalDate.now().minusDays(1).toString());
		assertTrue(get("/" + id + "/card_expired").asBoolean());
		assertTrue(get("/" + id + "/card_renewable").asBoolean());
		// expirationDate comes back as an array whose first element is the year; after renewal it
		// is expected one year ahead of today.
		assertEquals(LocalDate.now().plusYears(1).getYear(), get("/" + id + "/renew_card").get("expirationDate").get(0).asInt());
		assertFalse(get("/" + id + "/card_expired").asBoolean());

		// card_exists looks only at other players. Eve's PLC2 matches even in lower case, and
		// Dan's own card does not count for Dan, but it does count for id 0, a player not yet
		// saved.
		assertTrue(get("/" + id + "/card_exists?card=plc2").asBoolean());
		assertFalse(get("/" + id + "/card_exists?card=PLC1").asBoolean());
		assertTrue(get("/0/card_exists?card=PLC1").asBoolean());
		// The nickname is set by reading the current record, changing one field and PUTting the
		// whole record back.
		call("/api/v2/players/" + id, null).put(String.class, ((ObjectNode) get("/" + id)).put("nickname", "dpl").toString());
		assertFalse(get("/" + id + "/nick_exists?nick=dpl").asBoolean());
		assertTrue(get("/0/nick_exists?nick=dpl").asBoolean());

		assertFalse(get("/" + id + "/contact?enable=false").get("contactable").asBoolean());
		get("/" + id + "/add_credits?amount=10.25");
		// Credits add up signed: 10.25 plus -2.5 gives 7.75.
		assertEquals(7.75, get("/" + id + "/add_credits?amount=-2.5").get("credits").asDouble(), 0.001);
		assertTrue(get("/required_data").get("lastName").asBoolean());
	}

	@Test
	public void duplicatesAreFoundAndMergedAndImportedOnesRemoved() throws Exception {
		// Two players with the same first and last name but different cards. The twin's 4 credits
		// are used to see what the merge keeps.
		JsonNode keep = create("Fay", "Pldup", "PLD1"), twin = create("Fay", "Pldup", "PLD2");
		get("/" + twin.get("id") + "/add_credits?amount=4");
		assertEquals(twin.get("id"), get("/" + keep.get("id") + "/duplicates").get(0).get("id"));
		// DELETE on duplicates merges the listed ids into keep and returns the duplicates still
		// left, here none. The twin's 4 credits are expected to move to keep.
		assertEquals("[]", call("/api/v2/players/" + keep.get("id") + "/duplicates?ids=" + twin.get("id"), null).delete(String.class));
		assertEquals(4, get("/" + keep.get("id")).get("credits").asDouble(), 0.001);

		// Builds an .xls workbook in memory: a header, two rows for Gus with different cards, Hal
		// with no card, and an "nn nn" row whose last name falls outside the Plimp search.
		try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet();
			String[][] rows = { { "First name", "Last name", "Club card" }, { "Gus", "Plimp", "PLI1" }, { "Gus", "Plimp", "PLI2" },
					{ "Hal", "Plimp", "" }, { "nn", "nn", "" } };
			for (int r = 0; r < rows.length; r++)
				for (int c = 0; c < 3; c++)
					(c == 0 ? sheet.createRow(r) : sheet.getRow(r)).createCell(c).setCellValue(rows[r][c]);
			wb.write(out);
			assertEquals("OK", upload("/import", "p.xls", out.toByteArray()));
		}
		// Two bytes that are not a workbook give this message as the reply body rather than an
		// error status.
		assertEquals("Could not find a sheet.", upload("/import", "p.xls", new byte[] { 1, 2 }));
		String search = "{\"text\":\"plimp\",\"searchFields\":[\"LAST_NAME\"]}";
		// The three Plimp rows (Gus twice and Hal) are counted. Removing imported duplicates must
		// remove at least one, leaving two.
		assertEquals(3, mapper.readTree(call("/api/v2/players", null).put(String.class, search)).get("totalElements").asInt());
		assertTrue(get("/duplicates_exists").asBoolean());
		assertTrue(get("/rm_imported_duplicates").asInt() >= 1);
		assertEquals(2, mapper.readTree(call("/api/v2/players", null).put(String.class, search)).get("totalElements").asInt());
	}

	@Test
	public void picturesAndAttachmentsAreStoredWithThePlayer() throws Exception {
		// The picture is uploaded for id 0 before the player exists. The returned name holds
		// "/P0_", which saving rewrites to "/P<id>_".
		String picture = upload("/0/picture", "me.png", new byte[] { 1 });
		// The time in milliseconds serves as a temporary key for attachments of the unsaved
		// player. The same tmpid goes with the save, along with a CM-Attachments header that names
		// the file to keep.
		long tmpId = System.currentTimeMillis();
		assertEquals("doc.txt", upload("/0/attachments?tmpid=" + tmpId, "doc.txt", "hello".getBytes()));
		JsonNode p = mapper.readTree(call("/api/v2/players/0?tmpid=" + tmpId, null).header("CM-Attachments", "attachment; filename=\"doc.txt\"")
				.put(String.class, "{\"id\":0,\"firstName\":\"Ivy\",\"lastName\":\"Plfile\",\"clubCard\":\"PLF1\",\"picture\":\"" + picture + "\"}"));
		String id = p.get("id").asText();
		assertEquals(picture.replace("/P0_", "/P" + id + "_"), p.get("picture").asText());
		// The saved picture name is resolved under the directory given by the cm_picture_dir
		// system property.
		assertTrue(Files.exists(Paths.get(System.getProperty("cm_picture_dir"), p.get("picture").asText())));

		upload("/" + id + "/attachments", "two.txt", "x".getBytes());
		// The rename body is a key/value pair of old and new names. A new name that climbs out of
		// the folder gets 204, and the list then still shows two.txt unchanged.
		assertEquals("renamed.txt", call("/api/v2/players/" + id + "/attachment_rename", null).put(String.class, "{\"key\":\"doc.txt\",\"value\":\"renamed.txt\"}"));
		assertEquals(204, call("/api/v2/players/" + id + "/attachment_rename", null)
				.put(ClientResponse.class, "{\"key\":\"two.txt\",\"value\":\"../../out.txt\"}").getStatus());
		String files = get("/" + id + "/attachments").findValuesAsText("fileName").toString();
		// The listing order is not fixed, so either order is accepted.
		assertTrue(files, files.equals("[renamed.txt, two.txt]") || files.equals("[two.txt, renamed.txt]"));
	}

	@Test
	public void playersAreFoundByAge() throws Exception {
		JsonNode adult = create("Ola", "Plage", "PLE1"), minor = create("Mo", "Plage", "PLE2");
		// Birthdays are set 30 and 12 years back, so minAge 18 matches only Ola and maxAge 17 only
		// Mo.
		for (JsonNode p : new JsonNode[] { adult, minor })
			call("/api/v2/players/" + p.get("id"), null).put(String.class, ((ObjectNode) p)
					.put("birthday", LocalDate.now().minusYears(p == adult ? 30 : 12).toString()).toString());
		// %s takes the age field name and %d its bound, both filled in by String.format below.
		String search = "{\"text\":\"plage\",\"searchFields\":[\"LAST_NAME\"],\"%s\":%d}";
		JsonNode adults = mapper.readTree(call("/api/v2/players", null).put(String.class, String.format(search, "minAge", 18))).get("content");
		JsonNode minors = mapper.readTree(call("/api/v2/players", null).put(String.class, String.format(search, "maxAge", 17))).get("content");
		assertEquals(1, adults.size());
		assertEquals(adult.get("id"), adults.get(0).get("player").get("id"));
		assertEquals(1, minors.size());
		assertEquals(minor.get("id"), minors.get(0).get("player").get("id"));
	}
}
