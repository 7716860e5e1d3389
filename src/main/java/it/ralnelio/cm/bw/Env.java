/*
 * Env prepares the process before the user interface starts. setUp finds the home directory and
 * publishes it as bw_home_dir. It sets the SWT XULRunner path only when a xulrunner folder sits
 * beside the home directory, and creates the per-user data directory named by bw_data_dir. On
 * Windows it may wipe old caches, then copies a default settings file there and publishes its path
 * as bw_settings_file. getLogFileName and setUp both read bw_data_dir, so that property must
 * already be set when they are called.
 */
package it.ralnelio.cm.bw;

import it.ralnelio.cm.platform.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application Environment initialization class.
 *
 */
final class Env {
    
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(Env.class);
    
    /**
     * The SWT XULRunner path property.
     */
    private static final String XULRUNNER_PATH_PROPERTY = "org.eclipse.swt.browser.XULRunnerPath";
    
    /**
     * The 'xulrunner' directory name.
     */
    private static final String XULRUNNER_DIR = "xulrunner";
    
    /**
     * The log file name.
     *
     * @return the log file name
     */
    static String getLogFileName() {
        Path logDirPath = PlatformUtil.getLogsDirPath();
        // The result has no extension; the logging setup appends ".log" or a rolling suffix to it.
        return logDirPath.resolve(System.getProperty("bw_data_dir")).toAbsolutePath().toString();
    }
    
    /**
     * Initializes the application environment.
     *
     * @throws URISyntaxException the URI syntax exception
     * @throws IOException        Signals that an I/O exception has occurred
     */
    static void setUp() throws URISyntaxException, IOException {

        Path homeDirPath = PlatformUtil.getHomeDirPath(Env.class);
        logger.info("Running from: {}", homeDirPath);
        
        // The string test matches "classes" anywhere in the path. For a home of
        // /work/proj/build/classes, the three getParent calls give /work, so the home becomes
        // /work/tools.
        if (homeDirPath.toString().contains("classes")) {
            homeDirPath = homeDirPath
                    .getParent()
                    .getParent()
                    .getParent()
                    .resolve("tools");
        }
        
        Properties sysProperties = System.getProperties();
        sysProperties.setProperty("bw_home_dir",
                homeDirPath.toAbsolutePath().toString());
        
        Path xulRunnerPath = homeDirPath.resolve(XULRUNNER_DIR);
        logger.debug("Searching XULRunner into dir: {}", xulRunnerPath.toAbsolutePath());
        // If the folder is missing, the property keeps any earlier value, so the next log line may
        // print null.
        if (Files.exists(xulRunnerPath) && Files.isDirectory(xulRunnerPath)) {
            logger.debug("Found XULRunner dir: {}", xulRunnerPath.toAbsolutePath());
            System.setProperty(XULRUNNER_PATH_PROPERTY, xulRunnerPath.toAbsolutePath().toString());
        }
        logger.debug("{} property: {}", XULRUNNER_PATH_PROPERTY, System.getProperty(XULRUNNER_PATH_PROPERTY));
        
        Path appDataDirPath = PlatformUtil.getRoamingAppDataDirPath(System.getProperty("bw_data_dir"));
        try {
            // A failure here is only logged, and the steps below still run against the same path.
            Files.createDirectories(appDataDirPath);
        } catch (IOException ex) {
            logger.warn("Failed to create directory {}", appDataDirPath.toAbsolutePath());
        }
        
        // Caches are cleared only when the data directory holds nothing and the path from the
        // no-argument getRoamingAppDataDirPath does not exist.
        if (PlatformUtil.isDirEmpty(appDataDirPath)
                && !Files.exists(PlatformUtil.getRoamingAppDataDirPath())) {
            clearOldCaches();
        }
        
        String settingsFileName = App.getString("app.settingsFileName"); // $NON-NLS-1$
        Path settingsFile = appDataDirPath.resolve(settingsFileName);
        // An existing settings file is never overwritten, so the user's edits survive restarts.
        if (!Files.exists(settingsFile)) {
            try {
                PlatformUtil.extractResourceTo(Env.class, settingsFileName, settingsFile);
            } catch (IOException ex) {
                logger.warn("Settings file extraction failed.", ex); // $NON-NLS-1$
                // Without a settings file the application cannot go on, so the process ends with
                // exit status -3.
                System.exit(-3);
            }
        }
        System.getProperties().setProperty("bw_settings_file", settingsFile.toAbsolutePath().toString());
    }
    
    /**
     * Load javafx runtime.
     *
     * @throws URISyntaxException the URI syntax exception
     */
    static void loadFxRuntime() throws URISyntaxException {
        Path homeDirPath = PlatformUtil.getHomeDirPath(Env.class);
        BrowserUtil.addToClasspath(homeDirPath
                .resolve("jre")
                .resolve("lib")
                .resolve("ext")
                .resolve("jfxrt.jar"));
        BrowserUtil.addToClasspath(homeDirPath
                .resolve("jre")
                .resolve("lib")
                .resolve("jfxswt.jar"));
    }
    
    /**
     * Deletes outdated caches.
     */
    private static void clearOldCaches() {
        // The lowercased os.name check limits cache removal to Windows, because other systems skip
        // the whole block.
        if (System.getProperty("os.name").toLowerCase().contains("win")) { // $NON-NLS-1$
            Path userDataDirPath = PlatformUtil.getUserDataDirPath();
            Path appTempDir = userDataDirPath.resolve(PlatformUtil.getString("app.id"));
            try (Stream<Path> paths = Files.walk(appTempDir, FileVisitOption.FOLLOW_LINKS)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // File.delete reaches it. Each path is printed to standard output before it is
            // deleted.
            paths
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .peek(System.out::println)
                    .forEach(File::delete);
            } catch (IOException ex) {
                // Files.walk also throws when the directory does not exist, so a missing cache
                // lands here as a warning.
                logger.warn("Failed to delete directory {}", appTempDir.toAbsolutePath());
            }
            Path xulRunnerDir = userDataDirPath.resolve("Mozilla").resolve("eclipse");
            try (Stream<Path> paths = Files.walk(xulRunnerDir, FileVisitOption.FOLLOW_LINKS)) {
            paths
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .peek(System.out::println)
                    .forEach(File::delete);
            } catch (IOException ex) {
                logger.warn("Failed to delete directory {}", xulRunnerDir.toAbsolutePath());
            }
        }
    }
}
