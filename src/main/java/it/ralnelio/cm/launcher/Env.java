package it.ralnelio.cm.launcher;

import it.ralnelio.cm.platform.PlatformUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the launcher's environment before the web server starts: the cm_* system properties
 * that name its folders and files, the folders themselves, and the settings file.
 */
final class Env {

    private static final Logger logger = LoggerFactory.getLogger(Env.class);

    private Env() {
    }

    static void setUp() throws Exception {
        // The home holds lib/ (all jars) and the resources; the jar itself, or the classes folder
        // of a build, lies one level below it.
        Path homeDirPath = PlatformUtil.getHomeDirPath(Env.class);
        if (Files.isRegularFile(homeDirPath))
            homeDirPath = homeDirPath.getParent();
        String homeDirName = homeDirPath.getFileName() != null ? homeDirPath.getFileName().toString() : "";
        if (homeDirName.equals("lib") || homeDirName.equals("classes"))
            homeDirPath = homeDirPath.getParent();
        logger.info("Running from: {}", homeDirPath);
        setProperty("cm_home_dir", homeDirPath);

        Path dataDirPath = PlatformUtil.getRoamingAppDataDirPath();
        Path storeDirPath = dataDirPath.resolve(PlatformUtil.getString("app.storeDirName"));
        setDirProperty("cm_data_dir", dataDirPath);
        setDirProperty("cm_store_dir", storeDirPath);
        // The page-store file of the main store; its backups are named after it.
        setProperty("cm_store_file", storeDirPath.resolve(PlatformUtil.getString("app.storeFileName") + ".h2.db"));
        setDirProperty("cm_picture_dir", dataDirPath.resolve("pictures"));
        setDirProperty("cm_media_dir", dataDirPath.resolve("media"));
        setDirProperty("cm_attachments_dir", dataDirPath.resolve("attachments"));
        setDirProperty("cm_temp_dir", dataDirPath.resolve("temp"));

        // The default settings are extracted from the resource of the same name; an existing
        // settings file is never overwritten.
        String settingsFileName = App.getString("app.settingsFileName");
        Path settingsFile = dataDirPath.resolve(settingsFileName);
        if (!Files.exists(settingsFile))
            PlatformUtil.extractResourceTo(Env.class, settingsFileName, settingsFile);
        setProperty("cm_settings_file", settingsFile);
    }

    private static void setDirProperty(String name, Path dir) throws Exception {
        Files.createDirectories(dir);
        setProperty(name, dir);
    }

    private static void setProperty(String name, Path path) {
        System.setProperty(name, path.toAbsolutePath().toString());
        logger.debug("{} = {}", name, System.getProperty(name));
    }
}
