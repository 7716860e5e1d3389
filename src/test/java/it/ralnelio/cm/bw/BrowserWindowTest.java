package it.ralnelio.cm.bw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

import it.ralnelio.cm.launcher.TestServer;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.PrintedPdf;

/**
 * The browser window: its uploads, as its page functions send the chosen file (origin of the server
 * plus the path the page gives), to the server's matching endpoints; its start does not spoil printing.
 */
public class BrowserWindowTest {

	@Test
	public void uploadsLandWhereTheServerPutsThem() throws Exception {
		BackendURL.setOrigin(TestServer.start());
		Path temp = Paths.get(System.getProperty("cm_temp_dir"));

		// cmAudioUpload: the server names the file after the extension of the one sent
		byte[] audio = { 'R', 'I', 'F', 'F', 11 };
		String name = PlatformUtil.uploadFileTo(BackendURL.getOrigin() + "/api/v2/viewer_layouts/audio", "beep.wav",
				new ByteArrayInputStream(audio));
		assertTrue(name, name.endsWith(".wav"));
		assertArrayEquals(audio, Files.readAllBytes(temp.resolve(name)));

		// cmFileUpload: an attachment of a player not saved yet keeps its name
		assertEquals("notes11.txt", PlatformUtil.uploadFileTo(
				BackendURL.getOrigin() + "/api/v2/players/0/attachments?tmpid=11011", "notes11.txt",
				new ByteArrayInputStream(audio)));
		assertArrayEquals(audio, Files.readAllBytes(temp.resolve("p/11011/notes11.txt")));

		// cmPictureUpload: a PNG
		name = PlatformUtil.uploadImageTo(BackendURL.getOrigin() + "/api/v2/players/11/picture",
				new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png");
		assertTrue(name, name.matches("\\d{6}/P11_\\d+\\.png"));
		assertEquals(30, ImageIO.read(temp.resolve(name).toFile()).getWidth());
	}

	@Test
	public void printsAfterTheSplashClosed() throws Exception {
		Path file = Files.createTempFile("bw-settings", ".xml");
		Files.write(file, "<settings/>".getBytes());
		System.setProperty("bw_settings_file", file.toString());
		Settings settings = new Settings();
		settings.setTicketPrinterName(PrintedPdf.PRINTER);
		settings.save();

		assertNotNull(PrintedPdf.of(() -> {
			Display.getDefault().syncExec(() -> {
				SplashWindow splash = new SplashWindow();
				splash.open();
				splash.close();
			});
			BrowserFunctions.printCard(new Object[] { "Club Window", "CBW", "BRWCARD", "Ada", "Byron" });
		}));
	}
}
