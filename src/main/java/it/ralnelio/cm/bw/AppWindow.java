/*
 * Builds and shows the main window: a shell whose upper pane holds a browser driven by
 * BrowserManager and whose lower strip shows "follow us" links, plus a menu bar. open() first
 * checks the backend URL, then calls createContents and createMenuBar in that order, because the
 * menu handlers use the shell, browserManager and status pane fields that createContents assigns.
 * It then sizes, centres and opens the window, and it halts the app whenever no window can be
 * shown. Full-screen toggling is shared between a View menu item and, off macOS, a display-wide
 * F11 key-up filter; the two coordinate through lastFullScreenToggleTime.
 */
package it.ralnelio.cm.bw;

import it.ralnelio.cm.platform.MenuAction;
import it.ralnelio.cm.platform.MenuSeparator;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.SWTGraphicUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AppWindow {
	
	private static final Logger logger = LoggerFactory.getLogger(AppWindow.class);
	
	/**
	 * Debounce window shared by the full-screen menu item and the F11 key filter: a toggle within
	 * 250 ms of the previous one is dropped, so one F11 press seen by both handlers flips the mode
	 * only once.
	 */
	private static final long MENU_ITEM_IDLE_MILLIS = 250;
	/**
	 * Multiplier from the shell font's height to the status-strip icon size; see the computation
	 * in createContents.
	 */
	private static final double SOCIAL_ICON_SCALE_FACTOR = 1.4;
	
	private final boolean isStandalone;
	/**
	 * Passed only to BrowserManager; createMenuBar reads its own WebKit flag from Settings, so the
	 * two can differ.
	 */
	private final boolean useWebKit;
	
	/**
	 * Set at construction, so a toggle within 250 ms of creating the window is also ignored.
	 */
	private long lastFullScreenToggleTime;
	
	/**
	 * Assigned in createContents. statusPane and statusPaneData stay null if browser creation
	 * fails there.
	 */
	private Shell shell;
	private BrowserManager browserManager;
	private Composite statusPane;
	/**
	 * Kept so full-screen toggles can set exclude and drop the status strip from the grid.
	 */
	private GridData statusPaneData;
	
	AppWindow(boolean isStandalone, boolean useWebKit) {
		this.isStandalone = isStandalone;
		this.useWebKit = useWebKit;
		lastFullScreenToggleTime = System.currentTimeMillis();
	}
	
	/**
	 * Null before open() has run, or when BrowserManager construction failed.
	 */
	BrowserManager getBrowserManager() {
		return browserManager;
	}
	
	/**
	 * Calls made before open() creates the shell are silently ignored.
	 */
	public void setTitle(String title) {
		if (shell != null) {
			shell.setText(title);
		}
	}
	
	public void open() {
		logger.debug("Opening {}", App.getName());
		if (!BackendURL.isValid()) {
			BrowserUtil.showError("dlg.error.urlNotValidMsg", BackendURL.getFullUrl());
			// No window is shown, so nothing else would end the program.
			App.halt();
		} else {
			createContents();
			// createContents disposes the shell when BrowserManager construction fails; this check
			// is how that failure shows up here.
			if (shell.isDisposed()) {
				// No window is shown, so nothing else would end the program.
				App.halt();
				return;
			}
			// Must follow createContents, because the menu handlers use shell, browserManager,
			// statusPane and statusPaneData.
			createMenuBar();
			
			// Window is 75% of the primary monitor, centred using its width and height. For
			// example, 1920x1080 gives 1440x810 placed at (240, 135).
			Rectangle r = Display.getDefault().getPrimaryMonitor().getBounds();
			shell.setSize((int) (r.width * 0.75), (int) (r.height * 0.75));
			Rectangle s = shell.getBounds();
			int x = (r.width - s.width) / 2;
			int y = (r.height - s.height) / 2;
			shell.setLocation(x, y);
			
			shell.addListener(SWT.Close, e -> shell.dispose());
			
			shell.open();
			shell.layout();
		}
	}
	
	private void createMenuBar() {
		// Stays false when Settings cannot be loaded, which keeps the Print and console items
		// available.
		boolean webKitEnabled = false;
		try {
			Settings settings = new Settings();
			webKitEnabled = settings.isWebKitEnabled();
		} catch (Exception ex) {
			logger.error("Error loading settings.", ex);
		}
		
		List<MenuAction> fileActions = new ArrayList<>();
		fileActions.add(new MenuAction(App.getString("menu.file.changeIp")) {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell s = Display.getDefault().getActiveShell();
				// Falls back to a new parentless Shell when no shell is active.
				ManualUrlDialog dlg = new ManualUrlDialog(s != null ? s : new Shell());
				String url = dlg.open(false);
				// A null result leaves the origin untouched.
				if (url != null) {
					if (!BackendURL.isValid(url)) {
						BrowserUtil.showError("dlg.error.urlNotValidMsg", url);
						return;
					}
					// Only the origin changes and relPath is kept, so the reload targets the new
					// origin + "/" + the old relative path.
					BackendURL.setOrigin(url);
					logger.info("Base URL changed to {}", url);
					browserManager.load();
				}
			}
		});
		// Print is offered only when WebKit is off in the settings.
		if (!webKitEnabled) {
			fileActions.add(new MenuAction(App.getString("menu.file.print"), SWT.MOD1 | 'P') {
				@Override
				public void widgetSelected(SelectionEvent e) {
					browserManager.printWindow();
				}
			});
		}
		
		List<MenuAction> helpActions = new ArrayList<>();
		helpActions.add(new MenuAction(App.getString("menu.help.topics"), SWT.F1) {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String baseUrl = BackendURL.getFullUrl();

				// help is available in Italian and English
				String locale = "en";
				if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.ITALIAN.getLanguage())) {
					locale = "it";

				}

				String urlKey;
				// Substring tests on the full URL, with "club" checked first: a URL containing
				// both "club" and "mobile" gets the club help.
				if (baseUrl.contains("club")) {
					urlKey = App.getString("website.helpFile.club", locale);
				} else if (baseUrl.contains("mobile")) {
					urlKey = App.getString("website.helpFile.mobile", locale);
				} else {
					urlKey = App.getString("website.helpFile.root", locale);
				}
				
				try {
					// The per-locale help name is passed as the argument of the website.filePath
					// string to build the URI; a bad URI or a launch failure is only logged.
					Desktop.getDesktop().browse(new URI(App.getString("website.filePath", urlKey)));
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});
		helpActions.add(new MenuSeparator());
		helpActions.add(new MenuAction(App.getString("menu.help.remoteSupport")) {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String swtPlatform = SWT.getPlatform();

				// Matches any SWT platform name containing "win". Platforms other than this and
				// cocoa do nothing.
				if (swtPlatform.contains("win")) {
					// Executable path is the bw_home_dir system property joined with the
					// configured file name.
					CommandLine cmdLine = new CommandLine(
							System.getProperty("bw_home_dir") + File.separator + PlatformUtil.getString("remoteSupport.win"));
					DefaultExecutor executor = new DefaultExecutor();
					DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
					try {
						// With a DefaultExecuteResultHandler, execute returns without waiting, so
						// the UI thread is not blocked; the handler's result is never read.
						executor.execute(cmdLine, resultHandler);
					} catch (Exception ex) {
						logger.error("Error launching remote support", ex);
					}
				} else if (swtPlatform.equals("cocoa")) {
					boolean remoteSupportExists = false;
					try {
						// The configured command runs only if its file exists; otherwise the
						// configured remote-support address is opened with the default program.
						if (Files.exists(Paths.get(PlatformUtil.getString("remoteSupport.mac.file")))) {
							remoteSupportExists = true;
						}
					} catch (Exception ex) {
						logger.error("Error searching for remote support", ex);
					}
					if (remoteSupportExists) {
						CommandLine cmdLine = CommandLine.parse(PlatformUtil.getString("remoteSupport.mac"));
						DefaultExecutor executor = new DefaultExecutor();
						DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
						try {
							executor.execute(cmdLine, resultHandler);
						} catch (Exception ex) {
							logger.error("Error launching remote support", ex);
						}
					} else {
						Program.launch(PlatformUtil.getString("remoteSupport.mac.url"));
					}
				}
			}
		});
		
		Menu menuBar = AppMenu.createMenuBar(shell, fileActions, helpActions);
		boolean isCocoa = SWT.getPlatform().equals("cocoa");
		
		// Inserted at index 1 of the bar, right after the first header AppMenu creates.
		MenuItem viewMenuHeader = new MenuItem(menuBar, SWT.CASCADE, 1);
		viewMenuHeader.setText(App.getString("menu.view.header"));
		
		Menu viewMenu = new Menu(menuBar);
		viewMenuHeader.setMenu(viewMenu);
		
		MenuItem refresh = new MenuItem(viewMenu, SWT.PUSH);
		refresh.setText(App.getString("menu.view.refresh"));
		// Cmd+R on macOS, F5 elsewhere.
		refresh.setAccelerator(isCocoa ? SWT.COMMAND | 'R' : SWT.F5);
		refresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				browserManager.refresh();
			}
		});
		
		// The console item appears only with debug logging on and WebKit off in the settings.
		if (logger.isDebugEnabled() && !webKitEnabled) {
			MenuItem showConsole = new MenuItem(viewMenu, SWT.PUSH);
			showConsole.setText(App.getString("menu.view.showConsole"));
			showConsole.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					browserManager.openJavaScriptConsole();
				}
			});
		}
		
		MenuItem fullScreen = new MenuItem(viewMenu, SWT.PUSH);
		fullScreen.setText(App.getString("menu.view.fullScreen"));
		// Cmd+Shift+F on macOS, F11 elsewhere.
		fullScreen.setAccelerator(isCocoa ? SWT.COMMAND | SWT.SHIFT | 'F' : SWT.F11);
		fullScreen.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (System.currentTimeMillis() - lastFullScreenToggleTime < MENU_ITEM_IDLE_MILLIS) {
					return;
				}
				lastFullScreenToggleTime = System.currentTimeMillis();
				if (!isCocoa && !shell.getFullScreen()) {
					// temporarily remove the menu when going to full screen mode
					shell.setMenuBar(null);
				}
				shell.setFullScreen(!shell.getFullScreen());
				// Hiding alone would still reserve the strip's grid row. Setting exclude frees
				// that row so the browser pane fills the screen, and layout(true) applies the
				// change.
				statusPane.setVisible(!shell.getFullScreen());
				statusPaneData.exclude = shell.getFullScreen();
				shell.layout(true);
			}
		});
		
		if (!isCocoa) {
			// on the Mac this is performed by the menu item
			shell.getDisplay().addFilter(SWT.KeyUp, e -> {
				if (e.keyCode != SWT.F11) {
					return;
				}
				if (System.currentTimeMillis() - lastFullScreenToggleTime < MENU_ITEM_IDLE_MILLIS) {
					return;
				}
				lastFullScreenToggleTime = System.currentTimeMillis();
				// Restores the bar only when leaving full screen with it removed. Entering full
				// screen through this filter keeps the bar.
				if (shell.getMenuBar() == null && shell.getFullScreen()) {
					shell.setMenuBar(menuBar);
				}
				shell.setFullScreen(!shell.getFullScreen());
				statusPane.setVisible(!shell.getFullScreen());
				statusPaneData.exclude = shell.getFullScreen();
				shell.layout(true);
			});
		}
	}
	
	private void createContents() {
		// The initial 640x480 size is replaced by open().
		shell = new Shell(SWT.SHELL_TRIM);
		shell.setText(App.getName());
		shell.setImage(App.getIcon());
		shell.setSize(new Point(640, 480));
		
		Cursor handCursor = shell.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
		
		// Icon edge in pixels is font height * 1.4 * DPI zoom, truncated. A 9 pt font at zoom 1.0
		// gives 12 (from 12.6); at zoom 2.0 it gives 25.
		int fh = (int) (shell.getFont().getFontData()[0].getHeight() * SOCIAL_ICON_SCALE_FACTOR
				* SWTGraphicUtil.getZoomFactorBasedOnDpi());
		Image websiteIcon = SWTGraphicUtil.createScaledImageFromFile("resources/icon-website.png", fh, fh);
		Image facebookIcon = SWTGraphicUtil.createScaledImageFromFile("resources/icon-facebook.png", fh, fh);
		Image youtubeIcon = SWTGraphicUtil.createScaledImageFromFile("resources/icon-youtube.png", fh, fh);
		Image whatsappIcon = SWTGraphicUtil.createScaledImageFromFile("resources/icon-whatsapp.png", fh, fh);
		
		SWTGraphicUtil.addDisposer(shell, websiteIcon);
		SWTGraphicUtil.addDisposer(shell, facebookIcon);
		SWTGraphicUtil.addDisposer(shell, youtubeIcon);
		SWTGraphicUtil.addDisposer(shell, whatsappIcon);
		
		// One column with no margins or spacing, so the browser pane and the status strip stack
		// edge to edge.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		shell.setLayout(gridLayout);
		
		Composite browserPane = new Composite(shell, SWT.NONE);
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		browserPane.setLayout(fillLayout);
		
		// On failure the shell is disposed and the rest is skipped, leaving statusPane null;
		// open() detects this with isDisposed.
		try {
			browserManager = new BrowserManager(browserPane, isStandalone, useWebKit);
		} catch (BrowserCreationException e) {
			logger.error("Could not instantiate browser", e);
			shell.dispose();
			return;
		}
		
		// The browser pane grabs all spare space in both directions.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		browserPane.setLayoutData(gridData);
		
		statusPane = new Composite(shell, SWT.NONE);
		// Six columns match the six children added below (spacer, follow label and four icon
		// labels), keeping them in one row.
		gridLayout = new GridLayout(6, false);
		gridLayout.marginWidth = 5;
		gridLayout.marginHeight = 5;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 10;
		statusPane.setLayout(gridLayout);
		
		statusPaneData = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		statusPane.setLayoutData(statusPaneData);
		
		// Empty spacer that grabs horizontal space, pushing the label and icons to the right edge.
		Composite balancer = new Composite(statusPane, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		gridData.heightHint = 5;
		balancer.setLayoutData(gridData);
		
		Label followLabel = new Label(statusPane, SWT.NONE);
		followLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1));
		followLabel.setText(App.getString("main.followUs"));
		
		Label webLabel = new Label(statusPane, SWT.NONE);
		webLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		webLabel.setImage(websiteIcon);
		webLabel.setCursor(handCursor);
		// Each link opens its configured address in the system browser on mouse up; a bad URI or a
		// launch failure is only logged.
		webLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent ev) {
				try {
					Desktop.getDesktop().browse(new URI(App.getString("app.web.url")));
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});
		webLabel.setToolTipText(App.getString("app.web.url"));
		
		Label facebookLabel = new Label(statusPane, SWT.NONE);
		facebookLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		facebookLabel.setImage(facebookIcon);
		facebookLabel.setCursor(handCursor);
		facebookLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent ev) {
				try {
					Desktop.getDesktop().browse(new URI(App.getString("app.facebook.url")));
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});
		facebookLabel.setToolTipText(App.getString("app.facebook.url"));
		
		Label youtubeLabel = new Label(statusPane, SWT.NONE);
		youtubeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		youtubeLabel.setImage(youtubeIcon);
		youtubeLabel.setCursor(handCursor);
		youtubeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent ev) {
				try {
					Desktop.getDesktop().browse(new URI(App.getString("app.youtube.url")));
				} catch (IOException | URISyntaxException ex) {
					logger.warn("Error launching browser", ex);
				}
			}
		});
		youtubeLabel.setToolTipText(App.getString("app.youtube.url"));
		
		// No mouse listener or hand cursor here; the configured number appears only as the
		// tooltip.
		Label whatsappLabel = new Label(statusPane, SWT.NONE);
		whatsappLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		whatsappLabel.setImage(whatsappIcon);
		whatsappLabel.setToolTipText(App.getString("app.whatsapp.num"));
		
		// Loading starts only after the whole layout is built.
		browserManager.load();
	}
}
