/*
 * Tests standings and viewer layouts on the shared server, together with the images and sounds
 * they point to. A file is uploaded as a multipart form and the server returns a name; that name
 * is put into a layout field. Saving the layout puts the file in the media folder. Pointing the
 * field at a new file, or deleting the layout, takes the old file out of that folder, which the
 * media helper checks on disk. Layout 1 cannot be deleted in either section.
 */
package it.ralnelio.cm.api.v2;

import static it.ralnelio.cm.api.v2.LeagueResourceTest.get;
import static it.ralnelio.cm.api.v2.LeagueResourceTest.put;
import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.core.MediaType;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import it.ralnelio.cm.launcher.TestServer;

/** Standings and viewer layouts with their uploaded images and sounds. */
public class LayoutResourceTest {

	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * The colour properties as a JSON fragment without braces, spliced into each body. The last
	 * test cuts borderColor out of it.
	 */
	private static final String COLORS = "\"backColor\":\"#000000\",\"labelColor\":\"#ffffff\",\"textColor\":\"#ffffff\",\"tickerColor\":\"#ffffff\","
			+ "\"clockColor\":\"#ffffff\",\"pauseColor\":\"#ffffff\",\"borderColor\":\"#ffffff\"";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Sends three bytes in the "file" part under the name "f", which has no extension. The
	 * optional extension field sets the suffix: "mp3" gives a name ending in .mp3, and null leaves
	 * the field out. Returns the name the server gave the upload.
	 */
	private static String upload(String path, String extension) {
		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new StreamDataBodyPart("file", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "f"));
		if (extension != null)
			form.field("extension", extension);
		return call(path, null).type(MediaType.MULTIPART_FORM_DATA_TYPE).post(String.class, form);
	}

	/**
	 * Checks on disk under cm_media_dir, not through the API.
	 */
	private static boolean media(String name) {
		return Files.exists(Paths.get(System.getProperty("cm_media_dir"), name));
	}

	private static boolean delete(String path) throws Exception {
		// Delete answers with a JSON boolean in a plain String body.
		return mapper.readTree(call(path, null).delete(String.class)).asBoolean();
	}

	@Test
	public void standingsLayoutsAreSavedWithTheirImagesAndDeleted() throws Exception {
		// Standings images need a position, here left.
		String image = upload("/api/v2/standings_layouts/image?position=left", "png");
		ObjectNode a = (ObjectNode) put("/api/v2/standings_layouts/0", "{\"id\":0,\"type\":\"cash\",\"name\":\"LY Blue\"," + COLORS
				+ ",\"leftHeaderBg\":\"" + image + "\"}");
		long b = put("/api/v2/standings_layouts/0", "{\"id\":0,\"type\":\"base\",\"name\":\"LY Green\",\"hideSeat\":true," + COLORS + "}").get("id").asLong();
		// The image is in the media folder only after the layout holding it was saved.
		assertTrue(media(image));
		String id = "/api/v2/standings_layouts/" + a.get("id");
		assertTrue(get("/api/v2/standings_layouts?type=cash").toString().contains("LY Blue"));
		assertTrue(get("/api/v2/standings_layouts/" + b).get("hideSeat").asBoolean());
		// A new image replaces the old one in the media folder
		String other = upload("/api/v2/standings_layouts/image?position=left", "png");
		// a is changed in place, so it holds the new name and image for the later puts to the same
		// id.
		assertEquals("LY Navy", put(id, a.put("name", "LY Navy").put("leftHeaderBg", other).toString()).get("name").asText());
		assertTrue(media(other));
		// The old image was taken out of the media folder when the new one replaced it.
		assertFalse(media(image));
		// Files outside the folders and the layouts that come with the program are refused
		assertEquals(500, call(id, null).put(ClientResponse.class, a.put("footerBg", "../../x.png").toString()).getStatus());
		// Layout 1 is refused with a 500 when deleted.
		assertEquals(500, call("/api/v2/standings_layouts/1", null).delete(ClientResponse.class).getStatus());
		assertTrue(delete(id));
		// Deleting the layout also removed its current image.
		assertFalse(media(other));
		// A deleted layout answers 204 with no body instead of an error.
		assertEquals(204, call(id, null).get(ClientResponse.class).getStatus());
	}

	@Test
	public void viewerLayoutsAreSavedWithImagesAndSoundAndDeleted() throws Exception {
		// Uploaded without an extension field; viewer images take the position main.
		String image = upload("/api/v2/viewer_layouts/image?position=main", null);
		// Sound files have their own endpoint, with the suffix taken from the extension field.
		String sound = upload("/api/v2/viewer_layouts/audio", "mp3");
		assertTrue(sound.endsWith(".mp3"));
		ObjectNode a = (ObjectNode) put("/api/v2/viewer_layouts/0", "{\"id\":0,\"type\":\"classic\",\"name\":\"LY Viewer\"," + COLORS
				+ ",\"mainBg\":\"" + image + "\",\"levelAudio\":\"" + sound + "\"}");
		long b = put("/api/v2/viewer_layouts/0", "{\"id\":0,\"type\":\"hero\",\"name\":\"LY Hero\"," + COLORS + "}").get("id").asLong();
		// Both files reach the media folder on the same save.
		assertTrue(media(image) && media(sound));
		String id = "/api/v2/viewer_layouts/" + a.get("id");
		assertTrue(get("/api/v2/viewer_layouts").toString().contains("LY Hero"));
		assertTrue(put(id, a.put("hideBorder", true).toString()).get("hideBorder").asBoolean());
		assertEquals("LY Hero", get("/api/v2/viewer_layouts/" + b).get("name").asText());
		// An image upload needs its position
		assertEquals(500, call("/api/v2/viewer_layouts/image", null).type(MediaType.MULTIPART_FORM_DATA_TYPE)
				.post(ClientResponse.class, new FormDataMultiPart().field("file", "x")).getStatus());
		// Viewer layout 1 is refused like standings layout 1.
		assertEquals(500, call("/api/v2/viewer_layouts/1", null).delete(ClientResponse.class).getStatus());
		assertTrue(delete(id));
		// Deleting the layout removes both its image and its sound.
		assertFalse(media(image) || media(sound));
	}

	@Test
	public void aViewerLayoutWithoutABorderColourHidesItsBorder() throws Exception {
		// The same colours without borderColor.
		String body = "{\"id\":0,\"type\":\"classic\",\"name\":\"LY Borderless\"," + COLORS.replace(",\"borderColor\":\"#ffffff\"", "") + "}";
		long id = put("/api/v2/viewer_layouts/0", body).get("id").asLong();
		// The server sets hideBorder although the body never mentioned it.
		assertTrue(get("/api/v2/viewer_layouts/" + id).get("hideBorder").asBoolean());
	}
}
