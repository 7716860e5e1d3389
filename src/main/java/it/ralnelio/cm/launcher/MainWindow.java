/*
 * Builds and runs the launcher's main SWT window: a grid of seven launch tiles, a menu bar,
 * licence or demo status labels, a server address link, and a footer with an upload status icon
 * and social links. open() first calls createContents, which creates every resource, menu and
 * widget and checks the club service and the dongle. When a check fails, it queues an error dialog
 * and a halt on the UI thread instead of stopping at once. open() then hooks close and activation
 * handling and an observer on the remote URL, which shares the statusLabel and icon fields that
 * createContents filled. Tiles either start a separate JVM through openWindow or open a browser on
 * the local server's address and port.
 */
package it.ralnelio.cm.launcher;

import com.google.common.base.Strings;

import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleReadException;
import it.ralnelio.cm.platform.LicenseExpiredException;
import it.ralnelio.cm.platform.MenuAction;
import it.ralnelio.cm.platform.MenuSeparator;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.RemoteURL;
import it.ralnelio.cm.platform.SWTGraphicUtil;
import it.ralnelio.cm.platform.VersionChecker;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.Executor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mihalis.opal.launcher.Launcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MainWindow {

	private static final Logger logger = LoggerFactory
			.getLogger(MainWindow.class);

	/**
	 * Number of tile columns in the Launcher grid; with seven tiles this gives rows of 3, 3 and 1.
	 */
	private static final int LAUNCHER_COLUMNS = 3;
	/**
	 * Multiplier applied to the shell font height to size every status and social icon; see the
	 * fontHeight calculation in createContents.
	 */
	private static final double SOCIAL_ICON_SCALE_FACTOR = 1.4;

	/* UI */
	private Shell shell;
	/**
	 * Footer label whose image and tooltip the remote URL observer in open() rewrites; it must
	 * exist before that observer is registered.
	 */
	private Label statusLabel;

	/* Colors and icons */
	private Color redColor;
	/**
	 * System cursor owned by the display, so, unlike the images below, it is not registered for
	 * disposal with the shell.
	 */
	private Cursor handCursor;
	/**
	 * The seven images below are created at one square size in createContents and disposed
	 * together with the shell through SWTGraphicUtil.addDisposer.
	 */
	private Image grayIcon;
	private Image greenIcon;
	private Image redIcon;
	private Image websiteIcon;
	private Image facebookIcon;
	private Image youtubeIcon;
	private Image whatsappIcon;

	/**
	 * Must be called on the UI thread, because createContents builds widgets directly; it is the
	 * only entry point into the class.
	 */
	public void open() {
		createContents();

		// On macOS (the SWT "cocoa" platform) the window is hidden rather than minimized, and
		// quitting goes through the display-level Close event instead.
		final boolean isCocoa = SWT.getPlatform().equals("cocoa");
		// Cancels every shell close request by setting doit to false, so the close button never
		// disposes the window; it only hides or minimizes it.
		shell.addListener(SWT.Close, e -> {
			if (isCocoa) {
				shell.setVisible(false);
			} else {
				shell.setMinimized(true);
			}
			e.doit = false;
		});
		if (isCocoa) {
			// Re-shows the hidden shell when the application is activated again, for example after
			// the user clicks its dock icon.
			Display.getDefault().addListener(SWT.Activate, e -> {
				if (!shell.isVisible()) {
					shell.setVisible(true);
				}
			});
			// The application-level Close event is the only path that can actually quit on macOS;
			// setting doit to false when confirmExit returns false keeps the app running.
			Display.getDefault().addListener(SWT.Close,
					e -> e.doit = LauncherUtil.confirmExit());
		}

		// Notifications can arrive from a non-UI thread, so update only reads the arguments and
		// hands all widget work to asyncExec.
		AppContext.getRemoteURL().addObserver(new Observer() {
			final DateTimeFormatter dtf = DateTimeFormat.mediumTime();

			@Override
			public void update(Observable o, Object arg) {
				final RemoteURL remoteUrl = (RemoteURL) o;
				// Relies on every notification passing a Boolean reachability flag; a null or
				// non-Boolean argument would throw here before any UI work is done.
				final boolean isReachable = (Boolean) arg;

				shell.getDisplay().asyncExec(() -> {
					final String url = remoteUrl.getSchemaAndHost();
					// No configured URL shows the gray icon whatever the reachability flag says;
					// otherwise green means reachable and red means unreachable.
					if (Strings.isNullOrEmpty(url)) {
						statusLabel.setImage(grayIcon);
					} else {
						statusLabel.setImage(isReachable ? greenIcon : redIcon);
					}

					// The tooltip carries the last upload time, formatted as a medium time-of-day,
					// only once an upload has been recorded; before that it shows only the URL,
					// which may be null or empty.
					if (remoteUrl.getLastUpload() != null) {
						statusLabel.setToolTipText(App.getString(
								"main.launcher.lastUpload", url,
								dtf.print(remoteUrl.getLastUpload())));
					} else {
						statusLabel.setToolTipText(url);
					}
				});
			}
		});

		shell.open();
	}

	/**
	 * The file menu list stays empty, so AppMenu gets only help actions; the extra help items are
	 * added only when a dongle HID is configured.
	 */
	private void createMenuBar() {
		List<MenuAction> fileActions = new ArrayList<>();
		List<MenuAction> helpActions = new ArrayList<>();

		helpActions.add(new MenuAction(
				App.getString("menu.help.topics"), SWT.F1) {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Any default language other than Italian falls back to the English help folder;
				// the folder name fills the helpFile pattern, and the result in turn fills
				// website.filePath.
				String remoteDir = Locale.getDefault().getLanguage()
						.equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ? "it"
						: "en";
				String remoteUrl = App.getString("website.filePath",
						App.getString("website.helpFile", remoteDir));
				try {
					Desktop.getDesktop().browse(new URI(remoteUrl));
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});
		helpActions.add(new MenuSeparator());
		helpActions.add(new MenuAction(
				App.getString("menu.help.remoteSupport")) {

			@Override
			public void widgetSelected(SelectionEvent event) {
				final String swtPlatform = SWT.getPlatform();
				// Only Windows ("win32") and macOS get an action; on other platforms the menu item
				// does nothing.
				if (swtPlatform.contains("win")) {
					// Runs the configured executable from the application home directory;
					// DefaultExecuteResultHandler makes the call asynchronous, so the menu does
					// not wait for the tool to exit.
					final CommandLine cmdLine = new CommandLine(System.getProperty("cm_home_dir")
							+ File.separator
							+ PlatformUtil.getString("remoteSupport.win",
									new Object[0]));
					final DefaultExecutor executor = new DefaultExecutor();
					try {
						executor.execute(cmdLine,
								new DefaultExecuteResultHandler());
					} catch (Exception ex) {
						logger.error("Error launching remote support", ex);
					}
				} else if (swtPlatform.equals("cocoa")) {
					// The check stays false if the lookup throws, which sends the user to the
					// download URL instead of running the tool.
					boolean remoteSupportExists = false;
					try {
						if (Files.exists(Paths.get(PlatformUtil.getString(
								"remoteSupport.mac.file", new Object[0])))) {
							remoteSupportExists = true;
						}
					} catch (Exception ex) {
						logger.error("Error searching for remote support", ex);
					}

					if (remoteSupportExists) {
						final CommandLine cmdLine = CommandLine.parse(
								PlatformUtil.getString("remoteSupport.mac",
										new Object[0]));
						final DefaultExecutor executor = new DefaultExecutor();
						try {
							executor.execute(cmdLine,
									new DefaultExecuteResultHandler());
						} catch (Exception ex) {
							logger.error("Error launching remote support", ex);
						}
					} else {
						Program.launch(PlatformUtil.getString(
								"remoteSupport.mac.url", new Object[0]));
					}
				}
			}
		});

		// A configured dongle HID unlocks update checking, the data-folder shortcuts, the
		// management console and the changelog; demo installs see only help topics and remote
		// support.
		if (DongleHelper.getDongleHid() != null) {
			helpActions
					.add(new MenuAction(
							App.getString("menu.help.checkForUpdates")) {

						@Override
						public void widgetSelected(SelectionEvent event) {
							// The version check runs on the shared executor, so the UI thread is
							// not blocked; the final true argument is passed as the checker
							// expects.
							App.getExecutorService().submit(
									new VersionChecker(App.getIcon(), App
											.getString("app.name"), App
											.getString("website.changelogFile"),
											true));
						}
					});
			helpActions.add(new MenuSeparator());

			helpActions.add(new MenuAction(
					App.getString("menu.help.showAttachments")) {
				@Override
				public void widgetSelected(SelectionEvent event) {
					try {
						Desktop.getDesktop().open(
								new File(System
										.getProperty("cm_attachments_dir")));
					} catch (IOException ex) {
						logger.warn("Failed to open attachments directory", ex);
					}
				}
			});
			helpActions.add(new MenuAction(
					App.getString("menu.help.showPictures")) {
				@Override
				public void widgetSelected(SelectionEvent event) {
					try {
						Desktop.getDesktop().open(
								new File(System.getProperty("cm_picture_dir")));
					} catch (IOException ex) {
						logger.warn("Failed to open pictures directory", ex);
					}
				}
			});
			helpActions
					.add(new MenuAction(App.getString("menu.help.showMedia")) {
						@Override
						public void widgetSelected(SelectionEvent event) {
							try {
								Desktop.getDesktop().open(
										new File(System
												.getProperty("cm_media_dir")));
							} catch (IOException ex) {
								logger.warn("Failed to open media directory", ex);
							}
						}
					});

			helpActions.add(new MenuAction(
					App.getString("menu.help.mgmtConsole")) {

				@Override
				public void widgetSelected(SelectionEvent event) {
					App.openManagementConsole(event.display.getActiveShell());
				}
			});

			helpActions.add(new MenuAction(
					App.getString("menu.help.changelog")) {

				@Override
				public void widgetSelected(SelectionEvent event) {
					// The changelog is read as a properties file in UTF-8, located relative to
					// VersionChecker's resources; any load failure only logs and returns, so no
					// empty dialog opens.
					Properties properties = new Properties();
					try {
						Path p = PlatformUtil.getResourceBundleFilePath(
								VersionChecker.class,
								App.getString("app.changeLogFile"));
						try (InputStreamReader reader = new InputStreamReader(
								new FileInputStream(p.toFile()),
								StandardCharsets.UTF_8)) {
							properties.load(reader);
						}
					} catch (URISyntaxException | IOException ex) {
						logger.warn("Failed to load changelog file", ex);
						return;
					}
					// The dialog is opened through asyncExec so that it is created after the menu
					// selection event has finished.
					Display.getDefault().asyncExec(() -> {
						ChangelogDialog dlg = new ChangelogDialog(event.display
								.getActiveShell(), AppContext.getVersion(),
								properties.getProperty("version.description"));
						dlg.open();
					});
				}
			});
		}

		Menu menuBar = AppMenu.createMenuBar(shell, fileActions, helpActions);

		if (DongleHelper.isPaperMessagesEnabled()) {
			// Inserted at index 1, so the paper messages menu sits right after whichever menu
			// AppMenu places first.
			MenuItem pmsgMenuHeader = new MenuItem(menuBar, SWT.CASCADE, 1);
			pmsgMenuHeader.setText(App.getString("menu.pmsg.header"));

			Menu viewMenu = new Menu(menuBar);
			pmsgMenuHeader.setMenu(viewMenu);

			MenuItem preferences = new MenuItem(viewMenu, SWT.PUSH);
			preferences.setText(App.getString("menu.pmsg.preferences"));
			preferences.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					new PaperMessagesPrefsDialog(event.display
							.getActiveShell()).open();
				}
			});

			MenuItem synchronization = new MenuItem(viewMenu, SWT.PUSH);
			synchronization.setText(App.getString("menu.pmsg.synchronization"));
			synchronization.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					new PaperMessagesSyncDialog(event.display.getActiveShell())
							.open();
				}
			});
		}
	}

	private void createContents() {
		// MIN and CLOSE without RESIZE or MAX give a fixed-size window whose size is set once by
		// shell.pack at the end.
		shell = new Shell(Display.getDefault(), SWT.MIN | SWT.CLOSE);
		shell.setText(App.getString("main.title", App.getString("app.name")));
		shell.setImage(App.getIcon());
		shell.setLayout(new GridLayout(1, false));

		// A copy of the system red, so it needs its own disposal; it colours the demo notice and a
		// licence expiring within a week.
		redColor = new Color(shell.getDisplay(), shell.getDisplay().getSystemColor(SWT.COLOR_RED).getRGB());
		SWTGraphicUtil.addDisposer(shell, redColor);

		handCursor = shell.getDisplay().getSystemCursor(SWT.CURSOR_HAND);

		// Icon size in pixels is the font point height times 1.4 times the DPI zoom, truncated;
		// for example a 9 pt font at zoom 1.0 gives 12.6, so 12 px square icons.
		final int fontHeight = (int) (shell.getFont().getFontData()[0]
				.getHeight()
				* SOCIAL_ICON_SCALE_FACTOR * SWTGraphicUtil
					.getZoomFactorBasedOnDpi());
		grayIcon = SWTGraphicUtil.createScaledImageFromFile(
				"resources/circle-gray.png", fontHeight, fontHeight);
		greenIcon = SWTGraphicUtil.createScaledImageFromFile(
				"resources/circle-green.png", fontHeight, fontHeight);
		redIcon = SWTGraphicUtil.createScaledImageFromFile(
				"resources/circle-red.png", fontHeight, fontHeight);
		websiteIcon = SWTGraphicUtil.createScaledImageFromFile(
				"resources/icon-website.png", fontHeight, fontHeight);
		facebookIcon = SWTGraphicUtil.createScaledImageFromFile(
				"resources/icon-facebook.png", fontHeight, fontHeight);
		youtubeIcon = SWTGraphicUtil.createScaledImageFromFile(
				"resources/icon-youtube.png", fontHeight, fontHeight);
		whatsappIcon = SWTGraphicUtil.createScaledImageFromFile(
				"resources/icon-whatsapp.png", fontHeight, fontHeight);
		SWTGraphicUtil.addDisposer(shell, grayIcon);
		SWTGraphicUtil.addDisposer(shell, greenIcon);
		SWTGraphicUtil.addDisposer(shell, redIcon);
		SWTGraphicUtil.addDisposer(shell, websiteIcon);
		SWTGraphicUtil.addDisposer(shell, facebookIcon);
		SWTGraphicUtil.addDisposer(shell, youtubeIcon);
		SWTGraphicUtil.addDisposer(shell, whatsappIcon);

		// The menu bar is built before the rest, since it reads the dongle HID and paper messages
		// settings, not the widgets below.
		createMenuBar();

		final Launcher launcher = new Launcher(shell, SWT.NONE,
				LAUNCHER_COLUMNS);
		launcher.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		launcher.addItem(App.getString("main.launcher.club"),
				"resources/club.png");
		launcher.addItem(App.getString("main.launcher.desk"),
				"resources/desk.png");
		launcher.addItem(App.getString("main.launcher.graphics"),
				"resources/graphics.png");
		launcher.addItem(App.getString("main.launcher.mobile"),
				"resources/mobile.png");
		launcher.addItem(App.getString("main.launcher.viewer"),
				"resources/timer.png");
		launcher.addItem(App.getString("main.launcher.standings"),
				"resources/standings.png");
		launcher.addItem(App.getString("main.launcher.tvtable"),
				"resources/tvtable.png");
		// getSelection returns the index of the tile in the order the addItem calls ran, so
		// reordering those calls means reordering these cases too.
		launcher.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				switch (launcher.getSelection()) {
				// Tiles 0 to 2 start a separate desktop JVM through openWindow, passing a data
				// directory name, a window title and a server path.
				case 0:
					openWindow(App.getString("app.club.name"),
							App.getString("main.launcher.club"),
							App.getString("app.club.url"));
					break;
				case 1:
					openWindow(App.getString("app.desk.name"),
							App.getString("main.launcher.desk"),
							App.getString("app.desk.url"));
					break;
				case 2:
					openWindow(App.getString("app.graphics.name"),
							App.getString("main.launcher.graphics"),
							App.getString("app.graphics.url"));
					break;
				case 3:
					Program.launch(String.format("http://%s:%d/%s",
							PlatformUtil.getIpAddress(), App.getPortNumber(),
							App.getString("app.mobile.url")));
					break;
				case 4:
					Program.launch(String.format("http://%s:%d/%s",
							PlatformUtil.getIpAddress(), App.getPortNumber(),
							App.getString("app.viewer.url")));
					break;
				case 5:
					Program.launch(String.format("http://%s:%d/%s",
							PlatformUtil.getIpAddress(), App.getPortNumber(),
							App.getString("app.standings.url")));
					break;
				case 6:
					Program.launch(String.format("http://%s:%d/%s",
							PlatformUtil.getIpAddress(), App.getPortNumber(),
							App.getString("app.tvtable.url")));
					break;
				default:
					break;
				}
			}
		});

		final Label infoLabel = new Label(shell, SWT.NONE);
		infoLabel.setText(App.getString("main.launcher.info"));
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));

		// Shared by the demo label and the licence expiry label below; prints the localized long
		// date form.
		final DateTimeFormatter dateFormatter = DateTimeFormat.longDate();
		final ClubService clubService = (ClubService) AppContext
				.getBean("clubService");
		// Without the club service bean, startup cannot continue; the error dialog and halt are
		// queued on the UI thread, so building this window carries on first.
		if (clubService == null) {
			Display.getDefault().asyncExec(() -> {
				App.scheduleHalt();
				LauncherUtil.showError("dlg.error.cannotStart", App
						.getString("dlg.error.serverNotStarted"));
				App.halt();
			});
		} else {
			// A last update timestamp later than the current UTC time means the system clock has
			// gone backwards, which is reported as a date error and halts.
			if (clubService.getLastUpdateAtUTC().isAfter(
					LocalDateTime.now(DateTimeZone.UTC))) {
				Display.getDefault().asyncExec(() -> {
					App.scheduleHalt();
					LauncherUtil.showError("dlg.error.osDateMsg");
					App.halt();
				});
			}

			// Holds the dongle lock for the whole probe; the finally block releases it whatever is
			// thrown, including failures from the reflective calls.
			DongleHelper.lock();
			try {
				// Check dongle presence
				final Dongle dongle = new Dongle();
				final Object dongleObj = dongle.newInstance();
				final Method dongleMethod = dongle.getMethod();

				// The single-element arrays act as in/out parameters of the reflected dongle
				// method; each call passes the same set, and values written by one call are read
				// by the next.
				final short LPhandle[] = new short[1];
				final int LP1[] = new int[1];
				final int LP2[] = new int[2];
				final short Data1[] = new short[1];
				final short Data2[] = new short[1];
				final short Data3[] = new short[1];
				final short Data4[] = new short[1];
				final byte[] buffer = new byte[1024];
				short retVal;

				Data1[0] = (short) 0xf610;
				Data2[0] = (short) 0x3509;
				Data3[0] = 0;
				Data4[0] = 0;

				// A non-zero return here is read as no dongle present: with a HID configured that
				// is DongleNotFoundException, and without one the launcher enters demo mode.
				retVal = (Short) dongleMethod.invoke(dongleObj, (short) 1, LPhandle,
						LP1, LP2, Data1, Data2, Data3, Data4, buffer);
				if (retVal != 0) {
					if (DongleHelper.getDongleHid() != null) {
						throw new DongleNotFoundException(retVal);
					}
					// The demo lasts one calendar month from the club service's stored UTC time,
					// and that date also becomes the application end date.
					final LocalDateTime expireTimeUTC = clubService
							.getTimeAtUTC().plusMonths(1);
					AppContext.setEndDate(expireTimeUTC.toLocalDate());

					final LocalDateTime nowUTC = LocalDateTime
							.now(DateTimeZone.UTC);
					// The demo ends if either stored timestamp lies in the future (clock set back)
					// or the month has passed; for example, a stored time 40 days ago gives an
					// expiry about 10 days ago.
					if (clubService.getTimeAtUTC().isAfter(nowUTC)
							|| clubService.getLastUpdateAtUTC()
									.isAfter(nowUTC)
							|| expireTimeUTC.isBefore(nowUTC)) {
						throw new DemoExpiredException();
					}

					final Label demoLabel = new Label(shell, SWT.NONE);
					demoLabel.setForeground(redColor);
					demoLabel.setText(App.getString("main.launcher.demo",
							dateFormatter.print(expireTimeUTC.toLocalDate())));
					demoLabel.setLayoutData(new GridData(SWT.FILL,
							SWT.FILL, true, false));
				} else {
					// Selects the configured dongle HID; a non-zero return is reported as
					// DongleOpenException.
					LP1[0] = DongleHelper.getDongleHid();
					retVal = (Short) dongleMethod.invoke(dongleObj, (short) 3,
							LPhandle, LP1, LP2, Data1, Data2, Data3, Data4,
							buffer);
					if (retVal != 0) {
						throw new DongleOpenException(retVal);
					}

					Data1[0] = (short) 0x0204;
					// Four bytes are requested, and the four bytes the code below reads from the
					// buffer are the expiry date.
					Data2[0] = 4;

					/*
					 * Read the expiry date stored in dongle
					 */
					retVal = (Short) dongleMethod.invoke(dongleObj, (short) 5, LPhandle, LP1,
							LP2, Data1, Data2, Data3, Data4, buffer);
					if (retVal != 0) {
						throw new DongleReadException(Data1[0], retVal);
					}
					// Java bytes are signed, so each part must be between 1 and 127; otherwise no
					// expiry is set or shown, and the licence is treated as having no end date.
					if (buffer[0] > 0 && buffer[1] > 0 && buffer[2] > 0 && buffer[3] > 0) {
						// The year spans two bytes, as century times 100 plus year; for example,
						// bytes 20, 31, 6 and 15 give year 2031, month 6, day 15.
						final LocalDate expireDate = new LocalDate(buffer[0] * 100 + buffer[1], buffer[2], buffer[3]);
						AppContext.setEndDate(expireDate);
						final LocalDate today = new LocalDate();
						// The licence stays valid through the expiry day itself and fails only
						// from the next day on.
						if (today.isAfter(expireDate)) {
							throw new LicenseExpiredException(expireDate);
						}
						final Label dateLabel = new Label(shell, SWT.NONE);
						// Turns the date red when fewer than seven days remain; 5 days left
						// compares SEVEN with 5, which returns positive.
						if (Days.SEVEN.compareTo(Days.daysBetween(today, expireDate)) > 0) {
							dateLabel.setForeground(redColor);
						}
						dateLabel.setText(App
								.getString("main.launcher.date",
										dateFormatter.print(expireDate)));
						dateLabel.setLayoutData(new GridData(SWT.FILL,
								SWT.FILL, true, false));
					}

					/*
					 * Read the table limit stored in dongle
					 */
					Data1[0] = (short) 0x0208;
					// A single byte is read; its value is used as the table limit.
					Data2[0] = 1;
					retVal = (Short) dongleMethod.invoke(dongleObj, (short) 5, LPhandle, LP1,
							LP2, Data1, Data2, Data3, Data4, buffer);
					if (retVal != 0) {
						throw new DongleReadException(Data1[0], retVal);
					}
					final byte result = (byte) (buffer[0] & 0xFF);
					// The limit is shown only for values 1 to 9; zero, negative or larger values
					// leave no label.
					if (result > 0 && result < 10) {
						final Label tableLimitLabel = new Label(shell, SWT.NONE);
						tableLimitLabel.setText(App.getString(
								"main.launcher.tableLimit", result));
						tableLimitLabel.setLayoutData(new GridData(SWT.FILL,
								SWT.FILL, true, false));
					}

					// Called only after both reads succeed; a non-zero return is reported as
					// DongleCloseException.
					retVal = (Short) dongleMethod.invoke(dongleObj, (short) 4, LPhandle, LP1,
							LP2, Data1, Data2, Data3, Data4, buffer);
					if (retVal != 0) {
						throw new DongleCloseException(retVal);
					}
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				// Every failure, including reflection errors, ends the program; only
				// DemoExpiredException gets the demo message key, and all others use the dongle
				// message with the exception's text.
				Display.getDefault().asyncExec(() -> {
					App.scheduleHalt();
					LauncherUtil
							.showError((ex instanceof DemoExpiredException) ? "dlg.error.demoExpired"
									: "dlg.error.dongleMsg", ex
									.getLocalizedMessage());
					App.halt();
				});
			} finally {
				DongleHelper.unlock();
			}
		}

		final Link statusLink = new Link(shell, SWT.NONE);
		final String ipAddr = PlatformUtil.getIpAddress();
		// A port of zero or less shows the configured fallback port text instead of the number.
		final String portNum = App.getPortNumber() > 0 ? App.getPortNumber()
				+ "" : App.getString("app.fallbackPortNumber");
		statusLink.setText(App.getString("main.launcher.status", ipAddr,
				portNum));
		statusLink.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// selectionEvent.text carries the href (or, without one, the text) of the clicked
				// anchor in the localized status markup, which is opened as a URL.
				Program.launch(selectionEvent.text);
			}
		});
		statusLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));

		Composite statusPane = new Composite(shell, SWT.NONE);
		// Eight columns hold up to eight footer cells; without a dongle HID the WhatsApp label is
		// not created and the last cell stays empty.
		final GridLayout statusPaneLayout = new GridLayout(8, false);
		statusPaneLayout.marginWidth = 0;
		statusPaneLayout.marginHeight = 0;
		statusPaneLayout.verticalSpacing = 0;
		statusPaneLayout.horizontalSpacing = 10;
		statusPane.setLayout(statusPaneLayout);
		statusPane.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false,
				1, 1));

		Label webLabel = new Label(statusPane, SWT.NONE);
		webLabel.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false,
				1, 1));
		webLabel.setText(App.getString("main.launcher.web"));

		statusLabel = new Label(statusPane, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1));
		statusLabel.setImage(grayIcon);
		statusLabel.setCursor(handCursor);
		statusLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent mouseEvent) {
				try {
					// The URL is read again at click time rather than captured, so a change after
					// startup is used; an empty or null URL makes the click do nothing.
					final String url = AppContext.getRemoteURL()
							.getSchemaAndHost();
					if (!Strings.isNullOrEmpty(url)) {
						Desktop.getDesktop().browse(new URI(url));
					}
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});

		// This spacer is the only cell that grabs extra width, which pushes the follow-us text and
		// social icons to the right edge.
		Composite statusSpacer = new Composite(statusPane, SWT.NONE);
		final GridData statusSpacerData = new GridData(SWT.FILL, SWT.BOTTOM,
				true, false, 1, 1);
		statusSpacerData.heightHint = 5;
		statusSpacer.setLayoutData(statusSpacerData);

		Label followUsLabel = new Label(statusPane, SWT.NONE);
		followUsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false,
				false, 1, 1));
		followUsLabel.setText(App.getString("main.launcher.followUs"));

		Label websiteLabel = new Label(statusPane, SWT.NONE);
		websiteLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		websiteLabel.setImage(websiteIcon);
		websiteLabel.setCursor(handCursor);
		websiteLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent mouseEvent) {
				try {
					Desktop.getDesktop()
							.browse(new URI(App.getString("app.website")));
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});
		websiteLabel.setToolTipText(App.getString("app.website"));

		Label facebookLabel = new Label(statusPane, SWT.NONE);
		facebookLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		facebookLabel.setImage(facebookIcon);
		facebookLabel.setCursor(handCursor);
		facebookLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent mouseEvent) {
				try {
					Desktop.getDesktop().browse(
							new URI(App.getString("app.facebook.url")));
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});
		facebookLabel.setToolTipText(App.getString("app.facebook.url"));

		Label youtubeLabel = new Label(statusPane, SWT.NONE);
		youtubeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		youtubeLabel.setImage(youtubeIcon);
		youtubeLabel.setCursor(handCursor);
		youtubeLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent mouseEvent) {
				try {
					Desktop.getDesktop().browse(
							new URI(App.getString("app.youtube.url")));
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});
		youtubeLabel.setToolTipText(App.getString("app.youtube.url"));

		// Shown only with a dongle HID; it has a tooltip but no click handler, unlike the other
		// social icons.
		if (DongleHelper.getDongleHid() != null) {
			Label whatsappLabel = new Label(statusPane, SWT.NONE);
			whatsappLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
					false, false, 1, 1));
			whatsappLabel.setImage(whatsappIcon);
			whatsappLabel.setCursor(handCursor);
			whatsappLabel.setToolTipText(App.getString("app.whatsapp.num"));
		}

		// Sizes the non-resizable shell to fit whatever labels the checks above added.
		shell.pack();
	}

	/**
	 * Starts the desktop client in a new JVM with name as its data directory; if that process has
	 * failed within half a second, the same path is opened in the browser instead.
	 */
	private void openWindow(String name, final String title, final String path) {
		final String javaCmd;
		// On Windows the JVM bundled under the home directory's jre/bin is used; elsewhere a
		// launcher name is read from the string resources.
		if (SWT.getPlatform().contains("win")) {
			javaCmd = System.getProperty("cm_home_dir") + File.separator
					+ "jre" + File.separator + "bin" + File.separator
					+ App.getString("app.jvmLauncher.win");
		} else {
			javaCmd = App.getString("app.jvmLauncher.nix");
		}
		final CommandLine commandLine = new CommandLine(javaCmd);
		if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			// SWT on macOS must run on the process's first thread, so the child JVM needs this
			// flag.
			commandLine.addArgument("-XstartOnFirstThread");
		}
		// ${dir} and ${cp} are placeholders that commons-exec replaces from the substitution map
		// when the command runs.
		commandLine.addArgument("-Dbw_data_dir=${dir}");
		commandLine.addArgument("-classpath");
		commandLine.addArgument("${cp}");
		commandLine.addArgument("it.ralnelio.cm.bw.App");
		commandLine.addArgument(title);
		commandLine.addArgument(path);
		// With debug logging on, two extra positional arguments are passed to the child.
		if (logger.isDebugEnabled()) {
			commandLine.addArgument("false");
			commandLine.addArgument("true");
		}

		final Map<String, String> map = new HashMap<>();
		map.put("dir", name);
		map.put("cp", System.getProperty("cm_home_dir") + File.separator + "lib"
				+ File.separator + "*" + File.pathSeparator
				+ System.getProperty("cm_home_dir"));
		commandLine.setSubstitutionMap(map);

		final DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		final Executor executor = new DefaultExecutor();
		try {
			// Starts the process asynchronously; a launch error thrown here is only logged and
			// leaves the handler without a result, so no browser fallback follows.
			executor.execute(commandLine, resultHandler);
		} catch (Exception ex) {
			logger.error("Error opening browser with command '{}': {}",
					commandLine, ex);
		}
		try {
			// Waits at most 500 ms, long enough to catch a child that fails at once without
			// blocking the UI on a normal run.
			resultHandler.waitFor(500);
		} catch (InterruptedException e) {
			// Ignore
		}
		// The fallback fires only if the process has already ended with an exception, such as a
		// failed start or a non-zero exit; a client still running after the wait is left alone.
		if (resultHandler.hasResult() && resultHandler.getException() != null) {
			Program.launch(String.format("http://%s:%d/%s",
					PlatformUtil.getIpAddress(), App.getPortNumber(), path));
		}
	}
}
