/*
 * Launches the desktop application and keeps it running until its window closes. main sets up
 * logging, the port, the dongle library, the locale and the splash, then starts this Guava idle
 * service with startAsync and runs the SWT event loop on its own thread. startUp performs the
 * dongle handshake and starts the web server on a service thread, and AppServiceListener reacts
 * once startup has run or failed. Errors from any thread are posted to the UI thread with
 * asyncExec, shown, then followed by halt, which disposes the display so the loop in main ends,
 * shutDown runs and the process exits with the shared exitStatus.
 */
package it.ralnelio.cm.launcher;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import it.ralnelio.cm.data.Language;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.AppException;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCheckException;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleOperationException;
import it.ralnelio.cm.platform.DongleReadException;
import it.ralnelio.cm.platform.DongleWriteException;
import it.ralnelio.cm.platform.LicenseExpiredException;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.SWTGraphicUtil;
import it.ralnelio.cm.platform.SystemDateException;
import it.ralnelio.cm.platform.VersionChecker;

import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.BindException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class App extends AbstractIdleService {

  private static final Logger logger =
      LoggerFactory.getLogger(App.class);

  /**
   * Cached pool whose threads are named app-pool-0, app-pool-1 and so on; it runs the service
   * listener callbacks and the background tasks they submit.
   */
  private static final ExecutorService executorService = Executors
      .newCachedThreadPool(new ThreadFactoryBuilder()
          .setNameFormat("app-pool-%d").build());

  /**
   * Process exit code passed to System.exit at the end of main; it stays 0 unless halt sets it to
   * -5.
   */
  private static int exitStatus = 0;

  /**
   * Set in main before startAsync, so startUp reads it through getPortNumber only after it has
   * been assigned.
   */
  private static int portNumber;

  /**
   * Static so the asyncExec lambdas in main, startUp and the listener can close it; it is set to
   * null once closed so later lambdas skip it.
   */
  private static SplashWindow splashWindow;
  private static MainWindow mainWindow;

  /** Instance resources **/

  private DatabaseServer dbServer;

  /**
   * Created and started in startUp and stopped in shutDown, which checks for null because startUp
   * may fail before reaching it.
   */
  private WebServer webServer;

  /** Static resources **/

  private static Image icon = null;

  /**
   * Looks up key in the launcher resource bundle and fills its {0}, {1} placeholders from params;
   * a missing key makes ResourceBundle throw MissingResourceException.
   */
  public static String getString(final String key,
      final Object... params) {
    final ResourceBundle bundle = ResourceBundle
        .getBundle("launcher");
    return MessageFormat.format(bundle.getString(key), params);
  }

  /**
   * Loads the icon on the first call and returns the same Image afterwards; main disposes it after
   * the event loop ends, so callers must not dispose it.
   */
  public static Image getIcon() {
    if (icon == null)
      icon = SWTGraphicUtil
          .createImageFromFile("resources/ralnelio.ico");
    return icon;
  }

  public static void main(final String[] args) throws Exception {
    final long startTime = System.currentTimeMillis();

    LoggerConfigurator.configureDefaultContext();

    // The first command-line argument wins; without one the port comes from the bundle key
    // app.fallbackPortNumber, and either text must parse as an int or parseInt throws before any
    // window opens.
    portNumber = Integer.parseInt(args.length > 0
        ? args[0]
        : App.getString("app.fallbackPortNumber"));

    // The native dongle library is loaded before the dongle check below and before startUp calls
    // into it.
    Dongle.loadLib();

    final App instance = new App();
    final Language lang = Language.fromSystemLanguage();

    // Switching the default locale before any window is created makes every later getString use
    // the system language.
    switchLocale(lang.toLocale());

    // On Windows the display name is the platform id; elsewhere it is the localized application
    // name.
    Display.setAppName(SWT.getPlatform().contains("win")
        ? PlatformUtil.getString("app.id")
        : App.getString("app.name"));
    Display.setAppVersion(AppContext.getVersion());

    splashWindow = new SplashWindow();
    mainWindow = new MainWindow();

    splashWindow.open();

    try {
      // The callback receives a dongle exception raised by the check and reports it on the UI
      // thread: it picks the message key by exception type, arms the fallback halt, shows the
      // error, then halts.
      DongleHelper.checkAttachedDongles(dongleEx -> {
        logger.error(dongleEx.getMessage(), dongleEx);
        Display.getDefault().asyncExec(() -> {
          scheduleHalt();
          
          String msgKey = "dlg.error.dongleMsg";		//$NON-NLS-1$
          if (dongleEx instanceof DemoExpiredException) {
        	msgKey = "dlg.error.demoExpired";			//$NON-NLS-1$
          } else if (dongleEx instanceof SystemDateException) {
        	msgKey = "dlg.error.osDateMsg";				//$NON-NLS-1$
          }
          LauncherUtil.showError(msgKey, dongleEx.getLocalizedMessage());
          halt();
        });
      });
    } catch (DongleNotFoundException ex) {
      // A missing dongle is only logged here, so launching goes on and startUp decides whether
      // that is an error.
      logger.error(ex.getMessage(), ex);

    } catch (Exception ex) {
      // Any other failure closes the splash and halts on the UI thread; both tasks run only once
      // the event loop below starts dispatching.
      logger.error(ex.getMessage(), ex);
      if (splashWindow != null) {
        Display.getDefault().asyncExec(() -> {
          splashWindow.close();
          splashWindow = null;
        });
      }
      Display.getDefault().asyncExec(() -> {
        scheduleHalt();
        LauncherUtil.showError("dlg.error.dongleMsg", ex.getLocalizedMessage());  //$NON-NLS-1$
        halt();
      });
    }

    // The listener runs on executorService, so running and failed execute off the UI thread and
    // must post UI work through asyncExec.
    instance.addListener(new AppServiceListener(startTime),
        executorService);
    instance.startAsync();

    // Runs on the main thread until halt, the Exit menu item or the last shell's dispose listener
    // disposes the display.
    Display display = Display.getDefault();
    if (display != null)
      while (!display.isDisposed()) {
        try {
          if (!display.readAndDispatch())
            display.sleep();
        } catch (final Exception ex) {
          // Exceptions from event handlers are logged and the loop continues; the frequent "Widget
          // is disposed" message is logged only when debug logging is on.
          if (logger.isDebugEnabled()
              || !"Widget is disposed".equals(ex.getMessage())) //$NON-NLS-1$
            logger.warn("Event exception.", ex); //$NON-NLS-1$
        }
      }

    try {
      // Called directly, not through stopAsync, to stop the servers once the loop has ended; if
      // stopping fails the process exits with -5 and skips the cleanup below.
      instance.shutDown();
    } catch (final Exception ex) {
      logger.error("Shutdown error", ex); //$NON-NLS-1$
      System.exit(-5);
    }

    JmDNSRegister.unregister();

    SWTGraphicUtil.safeDispose(icon);

    LoggerConfigurator.stop();

    System.exit(exitStatus);
  }

  static ExecutorService getExecutorService() {
    return executorService;
  }

  static int getPortNumber() {
    return portNumber;
  }

  /**
   * Marks the run as failed and disposes the display, which ends the event loop in main. The shells
   * go first, so that the main shell's dispose listener (AppMenu) does not dispose the display again
   * from inside its own dispose.
   */
  static void halt() {
    exitStatus = -5;
    Display display = Display.getDefault();
    if (!display.isDisposed()) {
      for (Shell shell : display.getShells())
        shell.dispose();
    }
    if (!display.isDisposed()) {
      display.dispose();
    }
  }

  /**
   * Arms a one-off Timer that posts halt to the UI thread after 300000 ms (five minutes), unless
   * the display is already disposed by then. Each error path calls it before showError, so a halt
   * is queued even if the halt call after the dialog is not reached.
   */
  static void scheduleHalt() {
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {

      @Override
      public void run() {
        Display display = Display.getDefault();
        if (!display.isDisposed())
          display.asyncExec(App::halt);
      }
    }, 300000);
  }

  /**
   * Opens the management dialog only when the entered password matches the stored digest through
   * Dongle.digester; a non-matching entry does nothing.
   */
  static void openManagementConsole(Shell shell) {
    String result = new PasswordDialog(shell).open();
    if (Dongle.digester.matches(
        result, "VeUTNn6hdYJXlf7oC5BcrzWAgeg=")) { //$NON-NLS-1$
      try {
        (new ManagementDialog(shell)).open();
      } catch (Exception ex) {
        // Opening errors are shown later on the UI thread instead of escaping from the caller's
        // event handler.
        Display.getDefault().asyncExec(() -> {
          LauncherUtil.showError("dlg.error.cannotOpen",  //$NON-NLS-1$
              ex.getLocalizedMessage());
        });
      }
    }
  }

  private static void switchLocale(final Locale locale) {
    // A null locale or one equal to the current default changes nothing; otherwise the platform
    // strings are reloaded for the new default.
    if (locale != null && !locale.equals(Locale.getDefault())) {
      Locale.setDefault(locale);
      PlatformUtil.reloadLocale();
    }
  }



  /**
   * Runs on a service thread after startAsync; the dongle lock is held for the whole handshake and
   * released in finally on every path. Each step calls the same reflective method with an
   * operation code first and the same arrays after it; the one-element arrays carry values in and
   * out, and a non-zero return code aborts with the matching exception.
   */
  @Override
  protected void startUp() throws Exception {
    logger.info("Starting {} {}", getString("app.name"), //$NON-NLS-1$ //$NON-NLS-2$
        AppContext.getVersion());

    Env.setUp();

    DongleHelper.lock();

    try {
      Dongle dongle = new Dongle();
      Object dongleObj = dongle.newInstance();
      Method dongleMethod = dongle.getMethod();

      short[] handle = new short[1];
      int[] longParam1 = new int[1];
      int[] longParam2 = new int[2];
      short[] shortParam1 = new short[1];
      short[] shortParam2 = new short[1];
      short[] shortParam3 = new short[1];
      short[] shortParam4 = new short[1];
      byte[] buffer = new byte[1024];

      // Find dongle
      shortParam1[0] = (short) 0xF610;
      // Fixed inputs for the find call, operation code 1.
      shortParam2[0] = (short) 0x3509;
      shortParam3[0] = (short) 0;
      shortParam4[0] = (short) 0;

      short retVal = (Short) dongleMethod.invoke(dongleObj,
          (short) 1, handle, longParam1, longParam2, shortParam1,
          shortParam2, shortParam3, shortParam4, buffer);

      // When no dongle is found, it is an error only if DongleHelper already holds a dongle id;
      // otherwise the rest of the handshake is skipped and startup goes on to the web server.
      if (retVal != 0) {
        if (DongleHelper.getDongleHid() != null)
          throw new DongleNotFoundException(retVal);
      } else {
        // Dongle found
        longParam1[0] = DongleHelper.getDongleHid();

        // Open (code 3) uses the dongle id placed in longParam1. Code 7 then fills the four short
        // parameters, which are saved through setInitialValues before the write step overwrites
        // them.
        retVal = (Short) dongleMethod.invoke(dongleObj,
            (short) 3, handle, longParam1, longParam2,
            shortParam1, shortParam2, shortParam3, shortParam4,
            buffer);

        if (retVal != 0)
          throw new DongleOpenException(retVal);

        retVal = (Short) dongleMethod.invoke(dongleObj,
            (short) 7, handle, longParam1, longParam2,
            shortParam1, shortParam2, shortParam3, shortParam4,
            buffer);
        if (retVal != 0)
          throw new DongleOperationException(retVal);

        DongleHelper
            .setInitialValues(new short[] { shortParam1[0],
                shortParam2[0], shortParam3[0],
                shortParam4[0] });

        short aux = 0;

        // Write
        aux = shortParam1[0];
        // Packs the four values low byte first into buffer[0..7], so 0x1234 becomes 0x34 then
        // 0x12; only the low byte is kept after each shift, so the sign of the short does not
        // matter.
        buffer[0] = (byte) (aux & 0xFF);
        aux >>= 8;
        buffer[1] = (byte) (aux & 0xFF);
        aux = shortParam2[0];
        buffer[2] = (byte) (aux & 0xFF);
        aux >>= 8;
        buffer[3] = (byte) (aux & 0xFF);
        aux = shortParam3[0];
        buffer[4] = (byte) (aux & 0xFF);
        aux >>= 8;
        buffer[5] = (byte) (aux & 0xFF);
        aux = shortParam4[0];
        buffer[6] = (byte) (aux & 0xFF);
        aux >>= 8;
        buffer[7] = (byte) (aux & 0xFF);

        shortParam1[0] = 0;
        // With shortParam1 at 0 and shortParam2 at 8, the write call (code 6) covers exactly the
        // eight bytes packed above.
        shortParam2[0] = 8;
        retVal = (Short) dongleMethod.invoke(dongleObj,
            (short) 6, handle, longParam1, longParam2,
            shortParam1, shortParam2, shortParam3, shortParam4,
            buffer);
        if (retVal != 0)
          throw new DongleWriteException(shortParam1[0],
              retVal);

        // Check
        longParam2[0] = 1659937261;

        // The check call (code 8) sets the four short parameters from the fixed input in
        // longParam2; any result other than the four expected constants raises
        // DongleCheckException.
        retVal = (Short) dongleMethod.invoke(dongleObj,
            (short) 8, handle, longParam1, longParam2,
            shortParam1, shortParam2, shortParam3, shortParam4,
            buffer);
        if (retVal != 0)
          throw new DongleOperationException(retVal);

        if (shortParam1[0] != (short) 0x9526
            || shortParam2[0] != (short) 0x78C2
            || shortParam3[0] != (short) 0xC718
            || shortParam4[0] != (short) 0x5101)
          throw new DongleCheckException();

        // Read
        shortParam1[0] = 0x0204;
        // Reads four bytes (code 5) into the start of the buffer, where the expiry check below
        // takes them.
        shortParam2[0] = 4;
        retVal = (Short) dongleMethod.invoke(dongleObj,
            (short) 5, handle, longParam1, longParam2,
            shortParam1, shortParam2, shortParam3, shortParam4,
            buffer);
        if (retVal != 0)
          throw new DongleReadException(shortParam1[0], retVal);

        // Expiry date check
        if (buffer[0] > 0 && buffer[1] > 0 && buffer[2] > 0
            && buffer[3] > 0) {
          // The year is buffer[0] * 100 + buffer[1], the month buffer[2] and the day buffer[3].
          // The check runs only when all four bytes are positive, so zeros disable expiry, and
          // isAfter lets the expiry day itself pass.
          final LocalDate expireDate = new LocalDate(
              (buffer[0] * 100 + buffer[1]), buffer[2],
              buffer[3]);
          final LocalDate today = new LocalDate();
          if (today.isAfter(expireDate))
            throw new LicenseExpiredException(expireDate);
        }

        // Release
        retVal = (Short) dongleMethod.invoke(dongleObj,
            (short) 4, handle, longParam1, longParam2,
            shortParam1, shortParam2, shortParam3, shortParam4,
            buffer);
        // The release call (code 4) ends the handshake; a failure here goes through the same error
        // handling below.
        if (retVal != 0)
          throw new DongleCloseException(retVal);
      }
    } catch (final Exception ex) {
      // A failure in any step, including a reflection error, is logged; the splash is closed if
      // still shown, and the error dialog plus halt are queued on the UI thread. splashWindow is
      // checked again inside the lambda because another task may have closed it first.
      logger.error(ex.getMessage(), ex);
      if (splashWindow != null) {
        Display.getDefault().asyncExec(() -> {
          if (splashWindow != null)
            splashWindow.close();
          splashWindow = null;
        });
      }
      Display.getDefault().asyncExec(() -> {
        scheduleHalt();
        LauncherUtil.showError("dlg.error.dongleMsg", ex.getLocalizedMessage()); //$NON-NLS-1$
        halt();
      });
    } finally {
      DongleHelper.unlock();
    }

    // Debug logging is switched on only when DongleHelper reports debug mode.
    if (DongleHelper.isDebugEnabled())
      LoggerConfigurator.configureDebug();

    // If starting the server throws, the exception leaves startUp, the service fails from STARTING
    // and AppServiceListener.failed reports it.
    webServer = new WebServer(getPortNumber());
    webServer.start();
  }

  @Override
  protected void shutDown() throws Exception {
    logger.info("Stopping {} {}", getString("app.name"), //$NON-NLS-1$ //$NON-NLS-2$
        AppContext.getVersion());
    if (webServer != null)
      webServer.stop();
    if (dbServer != null)
      dbServer.stop();
  }

  /**
   * Reacts to the service's state changes on executorService; startTime is the moment main began,
   * used for the startup-duration log.
   */
  private static class AppServiceListener extends Service.Listener {

    private final long startTime;

    AppServiceListener(long startTime) {
      super();
      this.startTime = startTime;
    }

    /**
     * After startUp returns, installs the crash handler and registers with JmDNS. When a dongle id
     * is known it also starts the version check and, unless settings turn it off, metric
     * reporting; a settings load failure counts as consent. It then queues closing the splash,
     * opening the main window and the notes dialog on the UI thread, which run in that order.
     */
    @Override
    public void running() {
      Thread.setDefaultUncaughtExceptionHandler(
          new UncaughtExceptionHandler());

      executorService.submit(JmDNSRegister::register);

      if (DongleHelper.getDongleHid() != null) {
        executorService.submit(
            new VersionChecker(getIcon(), getString("app.name"), //$NON-NLS-1$
            getString("website.changelogFile"), false));   //$NON-NLS-1$

        Settings settings = null;
        try {
          settings = new Settings();
        } catch (Exception ex) {
          logger.error("Error loading settings.", ex); //$NON-NLS-1$
        }
        if (DongleHelper.getDongleHid() != null
            && (settings == null ||
                settings.isSendAnonymousUsageStatistics()))
          AppContext.startMetricReporting();
      }

      Display.getDefault().asyncExec(() -> {
        if (splashWindow != null)
          splashWindow.close();
      });
      Display.getDefault().asyncExec(() -> mainWindow.open());
      Display.getDefault().asyncExec(() -> {
        // The notes dialog opens only when the DPI-aware notes image exists among the class's
        // resources.
        if (PlatformUtil.resourceExists(App.class,
            SWTGraphicUtil.getDpiAwareResource(
            "resources/notes.png"))){ //$NON-NLS-1$
          new NotesDialog(
              Display.getDefault().getActiveShell()).open();
          }
      });

      // Debug memory
      System.gc();
      // System.gc runs first so free memory reflects live data. Used memory is total minus free,
      // and each figure is divided by 1024 * 1024 to get MiB and printed with three decimals
      // rounded half up, so 12.34567 prints as 12.346.
      double freeMem = Runtime.getRuntime().freeMemory() / (1024d * 1024d);
      double totMem = Runtime.getRuntime().totalMemory() / (1024d * 1024d);
      double maxMem = Runtime.getRuntime().maxMemory() / (1024d * 1024d);
      DecimalFormat df = new DecimalFormat("#0.000"); //$NON-NLS-1$
      df.setRoundingMode(RoundingMode.HALF_UP);

      logger.info("Startup time: {} ms", System.currentTimeMillis() - startTime);
      logger.info("Used Memory:  {} MiB", df.format(totMem - freeMem));
      logger.info("Free Memory:  {} MiB", df.format(freeMem));
      logger.info("Total Memory: {} MiB", df.format(totMem));
      logger.info("Max Memory:   {} MiB", df.format(maxMem));
    }

    /**
     * Acts only on failures while STARTING. The message key is chosen by exact class:
     * BindException means already running, and anything else means cannot start. The parameter is
     * a PortNotAvailableException's message formatted with its port, or empty otherwise.
     */
    @Override
    public void failed(State from, Throwable failure) {
      if (from.equals(State.STARTING)) {
        logger.error("Error starting the web server.", failure); //$NON-NLS-1$
        String msgKey = failure.getClass().
            equals(BindException.class)
            ? "dlg.error.alreadyRunning" : "dlg.error.cannotStart"; //$NON-NLS-1$ //$NON-NLS-2$
        String msgParams;
        if (failure.getClass().
            equals(PortNotAvailableException.class)) {
          PortNotAvailableException pnae = (PortNotAvailableException) failure;
          msgParams = MessageFormat.format(pnae.getLocalizedMessage(), pnae.getPortNumber());
        } else {
          msgParams = ""; //$NON-NLS-1$
        }
        Display.getDefault().asyncExec(() -> {
          scheduleHalt();
          LauncherUtil.showError(msgKey, msgParams);
          halt();
        });
      }
    }

  }

  /**
   * Installed as the default handler once the service is running. An AppException shows its
   * cause's message, or its own when there is no cause, and halts through the UI thread; any other
   * throwable is logged and the JVM exits with -1 at once, skipping the cleanup at the end of
   * main.
   */
  private static class UncaughtExceptionHandler
      implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
      if (e instanceof AppException) {
        Throwable cause = (e.getCause() != null) ? e.getCause() : e;
        final String msg = (cause.getLocalizedMessage() != null)
            ? cause.getLocalizedMessage() : ""; //$NON-NLS-1$
        Display.getDefault().asyncExec(() -> {
          scheduleHalt();
          LauncherUtil.showError("dlg.error.dongleMsg", msg); //$NON-NLS-1$
          halt();
        });
      } else {
        logger.error(String.format(
            "Caught an exception in thread %s. Shutting down.", //$NON-NLS-1$
            t), e);
        Runtime.getRuntime().exit(-1);
      }
    }

  }

}
