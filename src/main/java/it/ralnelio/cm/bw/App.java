/*
 * Starts the desktop client: it reads the launcher arguments, configures logging, locale, the
 * runtime environment and SWT identity, creates the main window and a splash screen, then searches
 * for the server through mDNS. The first server URL that BackendURL accepts closes the splash and
 * opens the main window. That URL comes from a resolved "ClubManager" service, or from a manual
 * dialog shown after ten seconds without one. main then runs the SWT event loop until the display
 * is disposed or halt sets halted, and afterwards closes JmDNS, disposes the icon, stops logging
 * and exits. The static fields are shared by main, executor tasks, mDNS callbacks and the UI
 * thread.
 */
package it.ralnelio.cm.bw;

import it.ralnelio.cm.data.Language;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.SWTGraphicUtil;
import it.ralnelio.cm.platform.VersionChecker;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class App {
    private static final Logger logger = LoggerFactory.getLogger(App.class);

    /**
     * Created on first use by getScheduledExecutorService and sized by the app.threadPoolSize
     * bundle entry.
     */
    private static ScheduledExecutorService executorService;
    /**
     * Set from the third argument; it decides whether openAppWindow checks for a new version or
     * loads the server's language.
     */
    private static boolean standalone;
    /**
     * Volatile so that a write by halt on any thread is seen by the run loop in main.
     */
    private static volatile boolean halted;
    /**
     * Loaded lazily by getString; switchLocale replaces it only once it exists.
     */
    private static ResourceBundle resourceBundle;
    private static String name;
    private static SplashWindow splashWindow;
    private static AppWindow appWindow;
    private static Image icon;

    static {
        standalone = false;
        icon = null;
    }

    /**
     * The "browser" bundle is loaded at first use in the then default locale. params fill
     * MessageFormat placeholders such as {0}, and a missing key throws MissingResourceException.
     */
    public static String getString(String key, Object... params) {
        if (resourceBundle == null) {
            resourceBundle = ResourceBundle.getBundle("browser");
        }
        return MessageFormat.format(resourceBundle.getString(key), params);
    }

    static String getName() {
        return name;
    }

    static void setName(String name) {
        App.name = name;
    }

    /**
     * The icon depends on the bw_data_dir system property, matched ignoring case, so "Club" gives
     * club.ico and any other value gives ralnelio.ico. With the property unset, icon stays null
     * and is looked up again on the next call.
     */
    public static Image getIcon() {
        if (icon == null) {
            String dataDir = System.getProperty("bw_data_dir");
            if (dataDir != null) {
                if (dataDir.equalsIgnoreCase("cashdesk")) {
                    icon = SWTGraphicUtil.createImageFromFile("resources/cashdesk.ico");
                } else if (dataDir.equalsIgnoreCase("checkin")) {
                    icon = SWTGraphicUtil.createImageFromFile("resources/checkin.ico");
                } else if (dataDir.equalsIgnoreCase("club")) {
                    icon = SWTGraphicUtil.createImageFromFile("resources/club.ico");
                } else if (dataDir.equalsIgnoreCase("graphics")) {
                    icon = SWTGraphicUtil.createImageFromFile("resources/graphics.ico");
                } else {
                    icon = SWTGraphicUtil.createImageFromFile("resources/ralnelio.ico");
                }
            }
        }

        return icon;
    }

    public static AppWindow getAppWindow() {
        return appWindow;
    }

    public static void main(String[] args) throws Exception {
        // First check number of arguments passed by the launcher.
        if (args.length < 2) {
            // Expected arguments are the name, the backend path, then optional standalone and
            // logging flags; fewer than two exits with code -2.
            System.out.printf("Wrong number of parameters: %d\n", args.length);
            System.exit(-2);
        }

        // configure logger
        LoggerConfigurator.configureDefaultContext(args.length > 3 ? Boolean.parseBoolean(args[3]) :
                false);

        name = args[0];
        String path = args[1];
        if (args.length > 2) {
            standalone = Boolean.parseBoolean(args[2]);
        }

        // default locale
        Language lang = Language.fromSystemLanguage();
        // The locale is switched before any bundle text or window is created, so later text starts
        // in the system language.
        switchLocale(lang.toLocale());

        // Setup runtime environment
        Env.setUp();

        // Set application name as early as possible.
        Display.setAppName(SWT.getPlatform().contains("win") ? PlatformUtil.getString("app.id") : name);

        // Set application version
        Display.setAppVersion(AppContext.getVersion());

        // Initialize server base URL, after setting up
        // the runtime environment.
        BackendURL.setRelPath(path);

        // Stays false when settings cannot be read, so the window is then built without WebKit.
        boolean webKitEnabled = false;

        try {
            // Read user settings
            Settings settings = new Settings();
            webKitEnabled = settings.isWebKitEnabled();

            // Load necessary JavaFX runtimes if needed.
            if (webKitEnabled) {
                Env.loadFxRuntime();
            }
        } catch (URISyntaxException ex) {
            // This catch must precede the general one, as URISyntaxException is an Exception; in
            // both cases start-up goes on.
            logger.error("Error loading Java FX runtime.", ex);
        } catch (Exception ex) {
            logger.error("Error loading settings.", ex);
        }

        // Create the main application window.
        appWindow = new AppWindow(standalone, webKitEnabled);

        // Create and open the splash screen.
        splashWindow = new SplashWindow();
        // The splash is shown before discovery starts and stays until a server URL is accepted.
        splashWindow.open();

        // Setup uncaught exceptions handler
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Any exception left uncaught on any thread ends the process with code -1.
            logger.error(String.format("Caught an exception in %s. Shutting down.", thread), throwable);
            Runtime.getRuntime().exit(-1);
        });

        // Service discovery
        JmDNS jmDNS = null;

        try {
            jmDNS = JmDNS.create();
        } catch (IOException ex) {
            logger.error("Unable to create a JmDNS instance.", ex);
            // Show an error message and exit with a non-zero code.
            Display.getDefault().syncExec(() -> BrowserUtil.showError("dlg.error.mdnsCreateMsg"));
            // System.exit does not return, so jmDNS is set below this block.
            System.exit(-4);
        }

        jmDNS.addServiceListener("_http._tcp.local.", new JmDNSServiceListener());

        // Run ExitTask after 10 seconds.
        getScheduledExecutorService().schedule(new ExitTask(), 10, TimeUnit.SECONDS);

        Display display = Display.getDefault();

        // Main SWT run loop
        if (display != null) {
            // Stops when the display is disposed or halt has run; sleep blocks until an event
            // arrives or wake is called.
            while (!display.isDisposed() && !halted) {
                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                } catch (Exception ex) {
                    // Ignore widget disposed error unless in debug mode.
                    if (!logger.isDebugEnabled() && "Widget is disposed".equals(ex.getMessage())) {
                        // With debug logging on, these disposed-widget errors are logged like any
                        // other.
                        continue;
                    }

                    logger.warn("Event exception.", ex);
                }
            }
        }

        try {
            jmDNS.close();
        } catch (IOException ex) {
            logger.warn("Failed to close JmDNS instance.", ex);
        }

        SWTGraphicUtil.safeDispose(icon);

        LoggerConfigurator.stop();
        // System.exit also ends the executor's threads, which would otherwise keep the JVM alive.
        System.exit(0);
    }

    /**
     * Ends the program: the run loop in main stops once the current event is handled. The display
     * is not disposed here, as this may run while it is already being disposed (its last shell
     * closed), and a second dispose from within the first never ends.
     */
    static void halt() {
        halted = true;
        Display display = Display.getDefault();
        // wake makes the sleeping run loop return so it rechecks halted; a disposed display has no
        // loop to wake.
        if (!display.isDisposed()) {
            display.wake();
        }
    }

    private static ScheduledExecutorService getScheduledExecutorService() {
        if (executorService == null) {
            executorService = Executors.newScheduledThreadPool(
                    Integer.parseInt(getString("app.threadPoolSize")));
        }
        return executorService;
    }

    private static void switchLocale(Locale locale) {
        // A null or unchanged locale leaves everything as is, so switching to the current default
        // does nothing.
        if (locale == null || locale.equals(Locale.getDefault())) {
            return;
        }

        Locale.setDefault(locale);

        // Reload platform utils locale
        PlatformUtil.reloadLocale();

        // Reload local app locale
        if (resourceBundle != null) {
            // When the bundle is not loaded yet, getString later loads it in the new default
            // locale.
            resourceBundle = ResourceBundle.getBundle("browser", locale);
        }
    }

    /**
     * Runs on the UI thread from ExitTask or on a JmDNS thread from the listener, so window work
     * is posted to the display.
     */
    private static void openAppWindow() {
        if (BackendURL.hasOrigin()) {
            Display.getDefault().asyncExec(() -> appWindow.open());

            // Load webcam settings.
            AppContext.loadWebcams();

            // In standalone mode check for new version.
            if (standalone) {
                // Standalone clients check for a new version, while others fetch the server's
                // language and switch to it, both off the UI thread.
                getScheduledExecutorService().submit(
                        new VersionChecker(getIcon(), getName(),
                                getString("website.changelogFile"), false));
            } else {
                // Load server browser locale.
                getScheduledExecutorService().submit(() -> {
                    Language lang = PlatformUtil.loadServerLanguage(BackendURL.getOrigin());
                    switchLocale(lang.toLocale());
                });
            }
        }

        // Checked again rather than with else; with no origin set, an error naming it is shown and
        // the program ends through halt.
        if (!BackendURL.hasOrigin()) {
            Display.getDefault().asyncExec(() -> {
                BrowserUtil.showError("dlg.error.urlNotValidMsg",
                        BackendURL.getOrigin());
                // Without a server there is no window to show: end the program.
                halt();
            });
        }
    }

    /**
     * Scheduled once, ten seconds after start, as a fallback when mDNS has not yet supplied a
     * server.
     */
    private static class ExitTask implements Runnable {
        @Override
        public void run() {
            // Check if origin is already available.
            if (BackendURL.hasOrigin()) {
                return;
            }

            Display.getDefault().asyncExec(() -> {
                // Show manual configuration dialog
                Shell shell = Display.getDefault().getActiveShell();
                // With no active shell, a new one parents the dialog.
                ManualUrlDialog dlg = new ManualUrlDialog(shell != null ? shell : new Shell());
                String serverUrl = dlg.open(true);

                // If setOriginIfAbsent returns false, the splash stays open and the window is not
                // opened from here.
                if (!BackendURL.setOriginIfAbsent(serverUrl)) {
                    return;
                }

                logger.info("Provided URL: {}", serverUrl);

                splashWindow.close();
                openAppWindow();
            });
        }
    }

    /**
     * Reacts only to services named "ClubManager"; added and removed events are just logged, and a
     * resolved one may supply the server URL.
     */
    private static class JmDNSServiceListener implements ServiceListener {
        @Override
        public void serviceAdded(ServiceEvent e) {
            if (Objects.equals(e.getName(), "ClubManager")) {
                logger.debug("Service added");
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent e) {
            if (Objects.equals(e.getName(), "ClubManager")) {
                logger.warn("Service removed");
            }
        }

        @Override
        public void serviceResolved(ServiceEvent e) {
            if (Objects.equals(e.getName(), "ClubManager")) {
                logger.debug("Service resolved: {}", e.getInfo().getQualifiedName());
                // Check if origin is already available.
                if (BackendURL.hasOrigin()) {
                    return;
                }

                // Generate and check backend URL
                ServiceInfo serviceInfo = e.getInfo();
                String serverUrl = null;

                // Check for "Address" property
                String addrProp = serviceInfo.getPropertyString("Address");
                if (addrProp != null && !addrProp.isEmpty()) {
                    try {
                        // Check if specified address host is reachable
                        InetAddress addr = InetAddress.getByName(addrProp);
                        // Any failure to resolve or reach the host leaves serverUrl null, moving
                        // on to the next source.
                        if (addr.isReachable(5000)) {
                            serverUrl = serviceInfo.getApplication() + "://" + addrProp + ":" +
                                     serviceInfo.getPort();
                        }
                    } catch (Exception ignore) {
                        // Ignored
                    }
                }

                if (serverUrl == null) {
                    Inet4Address[] inet4Addresses = serviceInfo.getInet4Addresses();

                    if (inet4Addresses.length > 0 && inet4Addresses[0] != null) {
                        serverUrl = serviceInfo.getApplication() + "://" +
                                inet4Addresses[0].getHostAddress() + ":" + serviceInfo.getPort();
                    } else {
                        // Fallback to the loopback address
                        try {
                            if (InetAddress.getLoopbackAddress().isReachable(5000)) {
                                serverUrl = serviceInfo.getApplication() + "://" +
                                        InetAddress.getLoopbackAddress().getHostAddress() + ":" + serviceInfo.getPort();
                            }
                        } catch (Exception ignore) {
                            // Ignored
                        }
                    }
                }

                if (!BackendURL.setOriginIfAbsent(serverUrl)) {
                    return;
                }
                logger.info("Service resolved to URL {}", serverUrl);

                // Only closing the splash is posted to the UI thread; openAppWindow runs on this
                // listener thread.
                Display.getDefault().asyncExec(() -> splashWindow.close());
                openAppWindow();
            }
        }
    }
}
