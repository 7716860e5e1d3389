package it.ralnelio.cm.bw;

import com.google.common.base.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the main SWT browser.
 *
 */
final class BrowserManager {

	/**
	 * The application logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	/**
	 * The JavaScript browser callback function.
	 */
	static final String JS_CALLBACK = "ClubMan.browserCallback('%s','%s','%s');";

	/** The JavaScript object name. */
	private static final String SWT_JS_OBJECT = "cmSwtApp";

	/** The javascript command for printing. */
	private static final String JS_CMD_PRINT = "window.print();";

	/** The SWT browser. */
	private Browser swtBrowser;

	/**
	 * Constructor.
	 *
	 * @param parent the parent composite
	 * @param standalone {@code true} if running in standalone mode
	 * @throws BrowserCreationException if the browser cannot be created
	 */
	BrowserManager(Composite parent, boolean standalone) throws BrowserCreationException {
		// initialize the SWT browser
		initSwtBrowser(parent, standalone);
	}

	/**
	 * Constructor used by the window. The embedded browser is always the SWT one: the JavaFX
	 * WebView (WebKit setting) cannot be loaded on current Java versions, so the setting is only
	 * logged.
	 *
	 * @param parent the parent composite
	 * @param standalone {@code true} if running in standalone mode
	 * @param useWebKit {@code true} if the settings ask for the JavaFX WebView
	 * @throws BrowserCreationException if the browser cannot be created
	 */
	BrowserManager(Composite parent, boolean standalone, boolean useWebKit) throws BrowserCreationException {
		this(parent, standalone);
		if (useWebKit) {
			logger.warn("The JavaFX WebView is not available: using the SWT browser.");
		}
	}

	/**
	 * Loads the starting page in the embedded browser.
	 */
	public void load() {
		String url = BackendURL.getFullUrl();
		logger.info("Showing content from {}", url);
		if (swtBrowser != null) {
			swtBrowser.setUrl(url);
		}
	}

	/**
	 * Refreshes current content.
	 */
	public void refresh() {
		logger.debug("Refreshing content.");
		if (swtBrowser != null) {
			swtBrowser.refresh();
		}
	}

	/**
	 * Executes JavaScript code.
	 *
	 * @param code the JavaScript code to execute
	 */
	public void execute(String code) {
		logger.debug("Executing JavaScript code: {}", code);
		if (swtBrowser != null) {
			// evaluate runs through asyncExec, so this may be called from any thread. The script
			// runs later on the UI thread, and its result is discarded.
			Display.getDefault().asyncExec(() -> swtBrowser.evaluate("javascript:" + code));
		}
	}

	/**
	 * Opens the print window for current page.
	 */
	public void printWindow() {
		logger.debug("Printing Window");
		if (swtBrowser != null) {
			// Unlike execute(), this evaluates synchronously, so it must be called on the UI
			// thread.
			swtBrowser.evaluate("javascript:" + JS_CMD_PRINT);
		}
	}

	/**
	 * The SWT browser has no script console to open: the request is only logged.
	 */
	public void openJavaScriptConsole() {
		logger.info("No JavaScript console available for browser type '{}'.",
				swtBrowser != null ? swtBrowser.getBrowserType() : null);
	}

	/**
	 * Initializes the SWT browser.
	 *
	 * @param parent the parent widget
	 * @param standalone {@code true} if running in standalone mode
	 * @throws BrowserCreationException if the browser cannot be created
	 */
	private void initSwtBrowser(Composite parent, boolean standalone) throws BrowserCreationException {
		try {
			// Edge is requested only when os.name contains "win", in any case. Other systems get
			// SWT's default browser type.
			if (System.getProperty("os.name")
			                      .toLowerCase()
			                      .contains("win")) {
				// The two Edge properties are only logged here. An unset or empty value logs
				// nothing.
				String swtEdgeDir = System.getProperty("org.eclipse.swt.browser.EdgeDir", "");
				if (!Strings.isNullOrEmpty(swtEdgeDir)) {
					logger.info("Found fixed-version of Edge WebView2 at {}", swtEdgeDir);
				}
				String swtEdgeDataDir = System.getProperty("org.eclipse.swt.browser.EdgeDataDir", "");
				if (!Strings.isNullOrEmpty(swtEdgeDataDir)) {
					logger.info("Using {} as default user directory for Edge WebView2", swtEdgeDataDir);
				}

				swtBrowser = new org.eclipse.swt.browser.Browser(parent, SWT.EDGE);
			} else {
				swtBrowser = new org.eclipse.swt.browser.Browser(parent, SWT.NONE);
			}

			logger.info("Browser type is '{}'", swtBrowser.getBrowserType());
		} catch (SWTError ex) {
			// An SWTError from creating the widget reaches callers as the checked
			// BrowserCreationException.
			throw new BrowserCreationException(ex.getMessage());
		}
		// dispose the browser when parent is disposed
		parent.addDisposeListener(e -> {
			// The browser may already be disposed by then; the check keeps it from being disposed
			// twice.
			if (!swtBrowser.isDisposed()) {
				swtBrowser.dispose();
			}
		});
		// Page requests to show or hide a window act on the shell that holds this browser, not on
		// a new shell.
		swtBrowser.addVisibilityWindowListener(new VisibilityWindowListener() {
			@Override
			public void hide(WindowEvent e) {
				Browser browser = (Browser) e.widget;
				Shell shell = browser.getShell();
				shell.setVisible(false);
			}

			@Override
			public void show(WindowEvent e) {
				Browser browser = (Browser) e.widget;
				Shell shell = browser.getShell();
				if (e.location != null) {
					shell.setLocation(e.location);
				}
				if (e.size != null) {
					Point size = e.size;
					// e.size is the requested content size. computeSize turns it into the outer
					// shell size, trim included.
					shell.setSize(shell.computeSize(size.x, size.y));
				}
				shell.open();
			}
		});
		// A window close started by the page closes the whole shell. That normally disposes the
		// browser and, through the dispose listener below, halts the app.
		swtBrowser.addCloseWindowListener(e -> {
			Browser browser = (Browser) e.widget;
			Shell shell = browser.getShell();
			shell.close();
		});

		// The bridge is created only for its side effect, and no reference is kept here.
		new SwtJsBridge(swtBrowser, SWT_JS_OBJECT, standalone);

		// Stop the application when the SWT browser is disposed
		swtBrowser.addDisposeListener(e -> App.halt());

	}
}
