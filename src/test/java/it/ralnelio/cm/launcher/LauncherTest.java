/*
 * Exercises the started program through its Spring beans and static helpers rather than over HTTP:
 * saved settings, a refused port, the default club, the licence check, store backups, the
 * management console, the changelog, the SWT halt and the temp cleanup. Every test shares the one
 * server that startServer brings up through TestServer.start, which starts it only while none is
 * running, so tests see each other's store changes. The licence test puts back the club time it
 * changes in a finally block, so later tests do not run with an expired demo.
 */
package it.ralnelio.cm.launcher;

import static it.ralnelio.cm.launcher.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.ralnelio.cm.component.DongleComponent;
import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.platform.AppException;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.ManagementService;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.PrintedPdf;
import it.ralnelio.cm.platform.VersionChecker;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.service.LifecycleService;
import it.ralnelio.cm.service.TemporaryFileCleaner;
import it.ralnelio.cm.util.MRUFileComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.LocalDateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the club manager program does once started, on the server TestServer starts the launcher's way
 * (Env, then WebServer); the parts behind the licence key are run from behind their check.
 */
public class LauncherTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, until the repository holds a club, then returns
	 * the first by name; if none appears by then, get(0) throws.
	 */
	private static Club club() throws InterruptedException {
		// The default club is made on a fresh store by LifecycleService.init, off the starting thread
		ClubRepository clubs = bean("clubRepository", ClubRepository.class);
		for (int i = 0; i < 100 && clubs.findAll(ClubRepository.OrderBy.nameAsc()).isEmpty(); i++)
			Thread.sleep(100);
		return clubs.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
	}

	@Test
	public void envMakesTheFoldersAndTheSettingsKeepTheChosenPrinters() throws Exception {
		// The property name doubles as the assertion message, so a failure says which folder is
		// missing.
		for (String dir : new String[] { "cm_data_dir", "cm_picture_dir", "cm_media_dir", "cm_attachments_dir", "cm_temp_dir" })
			assertTrue(dir, Files.isDirectory(Paths.get(System.getProperty(dir))));
		Settings settings = new Settings();
		assertTrue(settings.isShowReleaseNotes());
		// File > Settings, Save: both printers go to the settings file
		settings.setPurchasesPrinter("Print to File");
		settings.setTableBreakUpsPrinter("Print to File");
		settings.save();
		// A second instance must see both printers, which holds only if save persisted them.
		Settings reread = new Settings();
		assertEquals("Print to File", reread.getPurchasesPrinter());
		assertEquals("Print to File", reread.getTableBreakUpsPrinter());
	}

	@Test
	public void aTakenPortIsRefusedWithItsNumber() throws Exception {
		// Port 0 lets the OS pick a free port, and keeping the socket open holds it, so the
		// WebServer constructor must refuse it; try-with-resources frees it afterwards.
		try (ServerSocket taken = new ServerSocket(0)) {
			new WebServer(taken.getLocalPort());
			fail("the port was taken");
		} catch (PortNotAvailableException ex) {
			// The message embeds the port the exception carries, e.g. port 54321 gives "Port 54321
			// is already in use.".
			assertEquals("Port " + ex.getPortNumber() + " is already in use.", ex.getLocalizedMessage());
		}
	}

	@Test
	public void theDefaultClubHasACodeAndTheExitStampsItsLastUpdate() throws Exception {
		Club before = club();
		assertFalse(before.getCode().isEmpty());
		// The pause keeps the close stamp out of the clock tick of the earlier stamp, where
		// isAfter would be false.
		Thread.sleep(10);
		// Closing the lifecycle service is the exit path that stamps the club; club() then rereads
		// it from the repository.
		bean("lifecycleService", LifecycleService.class).close();
		assertTrue(club().getLastUpdateUtc().isAfter(before.getLastUpdateUtc()));
	}

	@Test
	public void thePeriodicLicenceCheckAllowsTheDemoMonthOnly() throws Exception {
		DongleComponent check = bean("dongleComponent", DongleComponent.class);
		// A first check on the untouched club must pass without throwing.
		check.scheduledCheck();
		ClubRepository clubs = bean("clubRepository", ClubRepository.class);
		Club club = club();
		LocalDateTime time = club.getTimeUtc();
		// Moving the club's time back 29 days puts it one day past the 28-day window the failure
		// message names.
		club.setTimeUtc(time.minusDays(29));
		clubs.save(club);
		try {
			check.scheduledCheck();
			fail("the demo went on after 28 days");
		} catch (AppException ex) {
			// The check wraps the expiry in an AppException, so the cause is what identifies it.
			assertTrue(ex.getCause() instanceof DemoExpiredException);
		} finally {
			// The club is reread before its time is restored, so the save starts from the stored
			// state.
			club = club();
			club.setTimeUtc(time);
			clubs.save(club);
		}
	}

	@Test
	public void theStoreBackupIsWrittenWhereItsRotationLooksForIt() throws Exception {
		// LifecycleService's backup task past its key check: the store file named by Env, backed up beside itself
		String storeFile = System.getProperty("cm_store_file");
		// The .bak beside the store file is one of the names the rotation's listing must match.
		File backup = new File(storeFile + ".bak");
		bean("clubRepository", ClubRepository.class).backupDatabaseTo(backup.getAbsolutePath());
		assertTrue(backup.length() > 0);
		// A second, numbered copy gives the listing two files to find.
		Files.copy(backup.toPath(), Paths.get(storeFile + ".001.bak"));
		// Lists the store folder under the data folder with a pattern built from the configured
		// store file name, newest first; two hits show both files above sit where the rotation
		// looks.
		List<File> backups = PlatformUtil.listFiles(Paths.get(System.getProperty("cm_data_dir"), PlatformUtil.getString("app.storeDirName")),
				PlatformUtil.getString("app.storeFileName") + ".h2.db" + ".*." + "bak", new MRUFileComparator());
		assertEquals(2, backups.size());
	}

	@Test
	public void theManagementConsoleRunsUpdatesButLeavesTheClubAlone() {
		ManagementService management = bean("managementService", ManagementService.class);
		// Setting enabled to itself changes no data but still counts every matched row, so a
		// positive count shows the statement ran.
		assertTrue(management.executeUpdate("UPDATE user SET enabled = enabled") > 0);
		try {
			// The club table is refused with IllegalArgumentException instead of being updated.
			management.executeUpdate("UPDATE club SET name = 'x'");
			fail("the club table was changed");
		} catch (IllegalArgumentException expected) {
			// system tables
		}
	}

	@Test
	public void theChangelogMenuFindsTheLocalChangelog() throws Exception {
		// Resolves the file named by app.changeLogFile relative to VersionChecker's resource
		// bundle location.
		Path path = PlatformUtil.getResourceBundleFilePath(VersionChecker.class, App.getString("app.changeLogFile"));
		Properties properties = new Properties();
		// Read as UTF-8 through a reader, since Properties.load on a raw stream would assume
		// ISO-8859-1.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(path.toFile()), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		assertFalse(properties.getProperty("version.description").isEmpty());
	}

	/**
	 * The timeout bounds the test if the event loop never ends.
	 */
	@Test(timeout = 60000)
	public void aHaltWithTheMainWindowOpenEndsTheEventLoop() throws Exception {
		// A one-element array lets the lambda hand the UI thread's Display back to this thread,
		// since a lambda captures only effectively final locals.
		Display[] display = new Display[1];
		PrintedPdf.onUiThread(() -> {
			display[0] = Display.getCurrent();
			Shell shell = new Shell(display[0]);
			AppMenu.createMenuBar(shell, Collections.emptyList(), Collections.emptyList());
			shell.open();
			// halt is called with the shell and its menu bar still open.
			App.halt();
		});
		// Read after onUiThread returns; a disposed Display means the event loop ended.
		assertTrue(display[0].isDisposed());
	}

	@Test
	public void theTempFolderIsEmptiedAtTheEnd() throws Exception {
		// A nested folder holding a file shows the cleaner removes non-empty subtrees.
		Path dir = Files.createDirectories(Paths.get(System.getProperty("cm_temp_dir"), "ln-upload"));
		Files.write(dir.resolve("picture.png"), new byte[] { 1 });
		bean("temporaryFileCleaner", TemporaryFileCleaner.class).deleteBeforeClose();
		assertFalse(Files.exists(dir));
		// The temp folder itself survives; only what it holds is removed.
		assertTrue(Files.isDirectory(dir.getParent()));
	}
}
