/*
 * Creates the SWT Browser inside a parent composite, registers the cmSwtApp JavaScript bridge on
 * it, and gives the rest of the app a few operations on it: loading the backend URL, refreshing,
 * running scripts and printing. Dispose listeners link the lifetimes: disposing the parent
 * disposes the browser, and disposing the browser disposes the bridge and halts the app. Popup
 * windows opened by the page are positioned, sized, shown, hidden and closed through the browser's
 * shell.
 */
package it.ralnelio.cm.bw;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that takes care of creating the SWT {@link Browser} and its JavaScript bridge.
 */
final class BrowserManager {

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Template for {@link BrowserFunction} callback arguments.
     */
    static final String JS_CALLBACK = "ClubMan.browserCallback('%s','%s','%s');";

    /**
     * Object in which the {@link BrowserFunction}s are defined.
     */
    private static final String SWT_JS_OBJECT = "cmSwtApp";

    /**
     * JavaScript code to invoke browser print dialog.
     */
    private static final String JS_CMD_PRINT = "window.print();";

    /**
     * The SWT browser object.
     */
    private Browser swtBrowser;

    /**
     * Throws BrowserCreationException when SWT cannot create a browser, so no manager exists
     * without one.
     */
    BrowserManager(Composite parent, boolean standalone) throws BrowserCreationException {
        initSwtBrowser(parent, standalone);
    }

    public void setLayoutData(Object data) {
        if (swtBrowser != null) {
            swtBrowser.setLayoutData(data);
        }
    }

    public void load() {
        String url = BackendURL.getFullUrl();
        logger.info("Showing content from {}", url);
        if (swtBrowser != null) {
            swtBrowser.setUrl(url);
        }
    }

    public void refresh() {
        logger.debug("Refreshing content.");
        if (swtBrowser != null) {
            swtBrowser.refresh();
        }
    }

    /**
     * Can be called from any thread: the script is queued on the UI thread with Display.asyncExec
     * and runs later, which the background upload thread in BrowserFunctions depends on.
     */
    public void execute(String code) {
        logger.debug("Executing JavaScript code: {}", code);
        if (swtBrowser != null) {
            Display.getDefault().asyncExec(() -> {
                swtBrowser.execute("javascript:" + code);
            });
        }
    }

    /**
     * Runs at once, unlike execute, so it has to be called on the UI thread.
     */
    public void printWindow() {
        logger.debug("Printing Window");
        if (swtBrowser != null) {
            swtBrowser.execute("javascript:" + JS_CMD_PRINT);
        }
    }

    private void initSwtBrowser(Composite parent, boolean standalone) throws BrowserCreationException {
        try {
            swtBrowser = new Browser(parent, SWT.NONE);
            logger.info("Browser type is '{}' (env is '{}')",
                    swtBrowser.getBrowserType(),
                    System.getProperty("org.eclipse.swt.browser.DefaultType", ""));
        }
        catch (SWTError ex1) {
            throw new BrowserCreationException(ex1.getMessage());
        }
        // Disposing the parent also disposes the browser if it is still alive.
        parent.addDisposeListener(e -> {
            if (!swtBrowser.isDisposed()) {
                swtBrowser.dispose();
            }
        });
        // add listeners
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
                // Location and size are applied only when the event carries them; the size goes
                // through computeSize before setSize.
                if (e.location != null) {
                    shell.setLocation(e.location);
                }
                if (e.size != null) {
                    Point size = e.size;
                    shell.setSize(shell.computeSize(size.x, size.y));
                }
                shell.open();
            }
        });
        swtBrowser.addCloseWindowListener(e -> {
            Browser browser = (Browser) e.widget;
            Shell shell = browser.getShell();
            shell.close();
        });
        // add SWT-specific bridge
        final BrowserFunction swtJsBridge = new SwtJsBridge(swtBrowser, SWT_JS_OBJECT, standalone);
        // Disposing the browser disposes the bridge and then halts the whole application through
        // App.halt.
        swtBrowser.addDisposeListener(e -> {
            if (!swtJsBridge.isDisposed()) {
                swtJsBridge.dispose();
            }
            App.halt();
        });
    }

}
