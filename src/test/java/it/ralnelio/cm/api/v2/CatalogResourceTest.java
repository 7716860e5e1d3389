/*
 * Checks catalogue endpoints on the shared test server: system information in both API versions,
 * the locale and its message bundles, games, locations and the media folders. Locations are
 * written with SQL through the server's dataSource bean rather than through the API. Media folders
 * and files are created on disk under the cm_media_dir system property. Refusals are read as a 500
 * status through the status helper, because the get helper throws on them.
 */
package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.ClientResponse;

import it.ralnelio.cm.launcher.TestServer;

/** System information, languages, games, locations and media folders. */
public class CatalogResourceTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Jersey's get(String.class) throws on a status of 300 or above, so this serves only calls
	 * expected to succeed.
	 */
	private static JsonNode get(String path) throws Exception {
		return mapper.readTree(call(path, null).get(String.class));
	}

	/**
	 * Returns the status without throwing, for the calls expected to fail.
	 */
	private static int status(String path) {
		return call(path, null).get(ClientResponse.class).getStatus();
	}

	@Test
	public void systemInformationAndMessagesAnswer() throws Exception {
		JsonNode info = get("/api/v3/info");
		assertEquals(info.get("version"), get("/api/v2/info").get("version"));
		// The description is the name followed by " v", as in a name such as "X v1.0".
		assertTrue(info.get("description").asText().startsWith(info.get("name").asText() + " v"));
		String lang = info.get("lang").asText();
		// /api/v2/lang answers with the bare language tag rather than JSON, so it is compared as a
		// String.
		assertEquals(lang, call("/api/v2/lang", null).get(String.class));
		assertEquals("NA", call("/api/v2/check_system?player=1&tournament=1", null).get(String.class));
		// Matches a tag such as "en" or "en-US".
		assertTrue(call("/api/v2/locale", null).get(String.class).matches("[a-z]{2}(-[A-Z]{2})?"));
		assertEquals("Sì", get("/api/v2/locale/messages?lang=it-IT").get("label.yes").asText());
		// The server's default language yields "Yes", so that language is English here.
		assertEquals("Yes", get("/api/v2/locale/messages?lang=" + lang).get("label.yes").asText());
		// An unknown language is refused rather than falling back to the default.
		assertEquals(500, status("/api/v2/locale/messages?lang=xx-XX"));
	}

	@Test
	public void gamesLocationsAndMediaFoldersAreListed() throws Exception {
		assertEquals(3, get("/api/v2/games").size());
		// With id 0 and a name, the game is looked up by name and its real id comes back.
		long omaha = get("/api/v2/games/0?name=omaha").get("id").asLong();
		assertEquals("omaha", get("/api/v2/games/" + omaha).get("name").asText());
		assertEquals(500, status("/api/v2/games/0?name=chess"));

		new JdbcTemplate(TestServer.bean("dataSource", DataSource.class))
				.update("INSERT INTO location (code, name) VALUES ('CTA', 'CATTOWN'), ('CTB', 'OLD CATTOWN'), ('CTC', 'OTHERTOWN')");
		// Lower-case "cattown" finds CATTOWN and OLD CATTOWN, so the match ignores case and looks
		// inside the name; CTA comes first.
		JsonNode found = get("/api/v2/locations?text=cattown");
		assertEquals(2, found.size());
		assertEquals("CTA", found.get(0).get("code").asText());
		// limit=1 cuts the same two matches down to one.
		assertEquals(1, get("/api/v2/locations?text=cattown&limit=1").size());
		assertEquals("OTHERTOWN", get("/api/v2/locations/CTC").get("name").asText());
		assertEquals(500, status("/api/v2/locations?text="));

		Path media = Paths.get(System.getProperty("cm_media_dir"));
		Files.createDirectories(media.resolve("ct pics"));
		Files.createDirectories(media.resolve("ctmore"));
		// notes.txt sits with the two images to show that only image files are listed.
		for (String f : new String[] { "a.png", "b c.jpg", "notes.txt" })
			Files.write(media.resolve("ct pics").resolve(f), new byte[] { 1 });
		String dirs = get("/api/v2/media/dirs").toString();
		// Folder names come back URL-encoded, so "ct pics" is listed as "ct%20pics".
		assertTrue(dirs, dirs.contains("\"ct%20pics\"") && dirs.contains("\"ctmore\""));
		String images = get("/api/v2/media/dirs/ct%20pics").toString();
		// Both orders are accepted because the listing order is not fixed; the space in "b c.jpg"
		// is encoded too.
		assertTrue(images, images.equals("[\"a.png\",\"b%20c.jpg\"]") || images.equals("[\"b%20c.jpg\",\"a.png\"]"));
		// An encoded "../.." that would climb out of the media folder is refused.
		assertEquals(500, status("/api/v2/media/dirs/..%2F.."));
	}
}
