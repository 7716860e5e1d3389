/*
 * Static handlers that turn argument arrays from the page's JavaScript bridge into desktop
 * actions: setting the window title, printing slips through Print, opening file and webcam
 * dialogs, uploading files or images to the backend, and launching URLs. Each handler first checks
 * the array length and throws IllegalArgumentException when too few values are passed, then casts
 * values by position, relying on JavaScript numbers arriving as Double, strings as String and
 * booleans as Boolean. Backend targets are built by putting BackendURL.getOrigin() in front of a
 * relative path. The upload handlers share one sequence: open an SWT FileDialog on the given
 * shell, check the chosen file with BrowserUtil.getFileAndCheckLength against a size limit read
 * through App.getString, then post it and return the server's reply, or an empty string on cancel
 * or error.
 */
package it.ralnelio.cm.bw;

import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.PrintAdditionTask;
import it.ralnelio.cm.platform.WebcamDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private, final and made only of static members, so only code in this package can call
 * these handlers.
 */
final class BrowserFunctions {

    /**
     * Uses a named logger rather than a per-class one, so output shares a category with
     * BrowserManager's.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Footer arguments equal to this literal text are treated as if no footer had been passed.
     */
    private static final String JS_UNDEFINED = "undefined";

    /**
     * Returns the title actually applied, which is App.getName() when args[0] is null or empty. An
     * empty array throws, and a non-string first value fails the cast with ClassCastException.
     */
    static Object setTitle(Object[] args) {
        if (args.length <= 0) {
            throw new IllegalArgumentException("Missing arguments");
        }
        String title = (String) args[0];
        if (title == null || title.isEmpty()) {
            title = App.getName();
        }
        App.getAppWindow().setTitle(title);
        return title;
    }

    /**
     * Expects five strings in the order club name, club code, card number, first name, last name;
     * any extra values are ignored. The card number is returned once Print.tempCard has been
     * called.
     */
    static Object printCard(Object[] args) {
        if (args.length < 5) {
            throw new IllegalArgumentException("Missing arguments");
        }
        String clubName = (String) args[0];
        String clubCode = (String) args[1];
        String cardNumber = (String) args[2];
        String firstName = (String) args[3];
        String lastName = (String) args[4];
        Print.tempCard(clubName, clubCode, cardNumber, firstName, lastName);
        return cardNumber;
    }

    /**
     * Needs at least 19 values; indexes 19 to 21 are optional and are read only when the array is
     * long enough.
     */
    static Object printRegistration(Object[] args) {
        if (args.length < 19) {
            throw new IllegalArgumentException("Missing arguments");
        }
        String clubName = (String) args[0];
        String clubLogo = (String) args[1];
        // The logo is a path relative to the backend: a logo of img/logo.png becomes the origin
        // followed by /img/logo.png, while a null or empty logo gives a null URL.
        String clubLogoUrl = clubLogo != null && !clubLogo.isEmpty() ? BackendURL.getOrigin() + "/" + clubLogo : null;
        String clubCode = (String) args[2];
        String tournamentName = (String) args[3];
        String dayName = (String) args[4];
        String firstName = (String) args[5];
        String lastName = (String) args[6];

        String buyIn = (String) args[8];
        String chips = (String) args[9];
        // Table, seat and points are truncated by intValue, so 4.9 becomes 4; a null at index 10,
        // 11 or 13 throws NullPointerException on the call. Credits keeps its Double value.
        Integer table = ((Double) args[10]).intValue();
        Integer seat = ((Double) args[11]).intValue();
        Boolean printBuffetTicket = (Boolean) args[12];
        Integer points = ((Double) args[13]).intValue();
        Double credits = (Double) args[14];
        Boolean isReEntry = (Boolean) args[15];
        Boolean isCash = (Boolean) args[16];
        String cardNumber = (String) args[17];
        String footer = (String) args[18];

        // Turns the literal text into a real null before printing.
        if (JS_UNDEFINED.equals(footer)) {
            footer = null;
        }

        // The sequence number may arrive as text or as a number: the text 3.0 gives 3, 2.7 is
        // truncated to 2, and non-numeric text throws NumberFormatException. It stays null when
        // only 19 values are passed.
        Integer seq = null;
        if (args.length > 19) {
            if (args[19] instanceof String) {
                seq = (int) Double.parseDouble((String) args[19]);
            }
            else {
                seq = ((Double) args[19]).intValue();
            }
        }

        // Stays null rather than false when absent, unlike the remove flags in printBoughtCredits
        // and printAddition, which default to false.
        Boolean isRemove = args.length > 20 ? (Boolean) args[20] : null;

        // Jackpot names arrive joined in one string and are split on the backspace character
        // written as the Java escape \b, so A, backspace, B yields two entries. A null or empty
        // string leaves the array null.
        String[] jackpots = null;
        if (args.length > 21) {
            String all = (String) args[21];
            if (all != null && !all.isEmpty()) {
                jackpots = all.split("\b");
            }
        }

        Print.registration(clubName, clubLogoUrl, clubCode, tournamentName, dayName, firstName, lastName, buyIn, chips,
                table, seat, printBuffetTicket, points, credits, isReEntry, isCash, isRemove, cardNumber, seq, footer,
                jackpots);
        return cardNumber;
    }

    /**
     * Seven values are required; index 7 (remove) and index 8 (print a copy) are optional and
     * default to false. Both are cast to primitive boolean, so passing either as null throws
     * NullPointerException.
     */
    static Object printBoughtCredits(Object[] args) {
        if (args.length < 7) {
            throw new IllegalArgumentException("Missing arguments");
        }
        String clubName = (String) args[0];
        String clubLogo = (String) args[1];
        String clubLogoUrl = clubLogo != null && !clubLogo.isEmpty() ? BackendURL.getOrigin() + "/" + clubLogo : null;
        String cardNumber = (String) args[2];
        String firstName = (String) args[3];
        String lastName = (String) args[4];
        Double totalCredits = (Double) args[5];
        Double changedCredits = (Double) args[6];
        boolean isRemove = false;
        if (args.length > 7) {
            isRemove = (boolean) args[7];
        }
        boolean printCopy = false;
        if (args.length > 8) {
            printCopy = (boolean) args[8];
        }
        Print.boughtCredits(clubName, clubLogoUrl, cardNumber, firstName, lastName, totalCredits, changedCredits,
                isRemove, printCopy);
        return cardNumber;
    }

    /**
     * Requires 14 values and reads up to 17. Index 7 must spell a PrintAdditionTask.Type constant
     * exactly, or valueOf throws IllegalArgumentException, and regId is truncated from Double to
     * long.
     */
    static Object printAddition(Object[] args) {
        if (args.length < 14) {
            throw new IllegalArgumentException("Missing arguments");
        }
        String clubName = (String) args[0];
        String clubLogo = (String) args[1];
        String clubLogoUrl = clubLogo != null && !clubLogo.isEmpty() ? BackendURL.getOrigin() + "/" + clubLogo : null;
        String tournamentName = (String) args[2];
        String dayName = (String) args[3];
        String firstName = (String) args[4];
        String lastName = (String) args[5];
        Long regId = ((Double) args[6]).longValue();
        PrintAdditionTask.Type type = PrintAdditionTask.Type.valueOf((String) args[7]);
        Integer number = ((Double) args[8]).intValue();
        Integer table = null;
        Integer seat = null;
        // Table and seat are read only when at least 15 values are passed and both are non-null;
        // with exactly 14 values they stay null even if indexes 9 and 10 hold numbers.
        if (args.length >= 15) {
            if (args[9] != null && args[10] != null) {
                table = ((Double) args[9]).intValue();
                seat = ((Double) args[10]).intValue();
            }
        }
        String cardNumber = (String) args[11];
        String buyIn = (String) args[12];
        String chips = (String) args[13];
        // The footer at index 14 is optional and also accepts the literal undefined text as
        // absent.
        String footer = args.length > 14 ? (String) args[14] : null;

        if (JS_UNDEFINED.equals(footer)) {
            footer = null;
        }

        // Index 15 is the copy flag and index 16 the remove flag, the reverse of their order in
        // the Print.addition call below.
        boolean printCopy = false;
        if (args.length > 15) {
            printCopy = (boolean) args[15];
        }

        boolean isRemove = false;
        if (args.length > 16) {
            isRemove = (boolean) args[16];
        }

        Print.addition(clubName, clubLogoUrl, tournamentName, dayName, firstName, lastName, regId, type, number, table,
                seat, cardNumber, buyIn, chips, footer, isRemove, printCopy);
        return cardNumber;
    }

    /**
     * Seven strings; the ticket value is passed on as text without being parsed.
     */
    static Object printTicket(Object[] args) {
        if (args.length < 7) {
            throw new IllegalArgumentException("Missing arguments");
        }
        String clubName = (String) args[0];
        String clubLogo = (String) args[1];
        String clubLogoUrl = clubLogo != null && !clubLogo.isEmpty() ? BackendURL.getOrigin() + "/" + clubLogo : null;
        String tournamentName = (String) args[2];
        String cardNumber = (String) args[3];
        String firstName = (String) args[4];
        String lastName = (String) args[5];
        String value = (String) args[6];
        Print.ticket(clubName, clubLogoUrl, tournamentName, cardNumber, firstName, lastName, value);
        return cardNumber;
    }

    /**
     * Opens a WebcamDialog on the given shell, pointed at the origin plus args[0], and returns
     * whatever its open() yields. Settings supply the webcam name; if loading them throws, the
     * error is logged and an empty string is returned without showing the dialog.
     */
    static Object snapshot(Shell shell, Object[] args) {
        if (args.length < 1) {
            throw new IllegalArgumentException("Missing player ID");
        }
        String path = args[0].toString();
        Settings settings;
        try {
            settings = new Settings();
        }
        catch (Exception ex) {
            logger.error("Error loading settings.", ex);
            return "";
        }
        WebcamDialog dlg = new WebcamDialog(shell, App.getIcon(), settings.getWebcamName(),
                BackendURL.getOrigin() + path);
        return dlg.open();
    }

    /**
     * Shows an open or save dialog for CSV or Excel files, depending on useCsvFormat, and returns
     * the chosen file as an ASCII file URI. Save mode is chosen only when args[0] reads as true in
     * any letter case; a non-null args[1] pre-fills the file name, otherwise a localized default
     * name is used.
     */
    static Object workbookSelect(Shell shell, boolean useCsvFormat, Object[] args) {
        boolean save = args.length > 0 && Boolean.parseBoolean(args[0].toString());
        String fileName;
        if (args.length > 1 && args[1] != null) {
            fileName = args[1].toString();
        }
        else {
            fileName = App.getString(useCsvFormat ? "fileDialog.defaultCsvFile" : "fileDialog.defaultExcelFile");
        }

        FileDialog dialog = new FileDialog(shell, save ? SWT.SAVE : SWT.OPEN);
        dialog.setFilterNames(
                new String[] { App.getString(useCsvFormat ? "fileDialog.filter.csv" : "fileDialog.filter.excel") });
        dialog.setFilterExtensions(
                new String[] { App.getString(useCsvFormat ? "fileDialog.ext.csv" : "fileDialog.ext.excel") });
        dialog.setFileName(fileName);
        String fileAbsPath = dialog.open();
        // Only opened files get the size check; a save path is returned without one.
        if (!save && fileAbsPath != null && !fileAbsPath.isEmpty()) {
            File file;
            try {
                // The limit is read from app.maxUploadSize on every call, and a non-numeric
                // setting throws NumberFormatException. A null result from the check gives an
                // empty string.
                file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
                        Integer.parseInt(App.getString("app.maxUploadSize")));
            }
            catch (FileNotFoundException ex) {
                logger.warn("File not found.", ex);
                return "";
            }
            if (file != null) {
                return file.toURI().toASCIIString();
            }
            return "";
        }

        // Reached in save mode or when the dialog was cancelled; SWT's FileDialog returns null on
        // cancel, which gives an empty string.
        return fileAbsPath != null ? new File(fileAbsPath).toURI().toASCIIString() : "";
    }

    /**
     * Picks an Excel file on the calling thread, then uploads it on a new background thread, so
     * this method returns the file's URI at once and the server's reply reaches the page later
     * through a JavaScript callback. args[0] is the backend path; args[1] and args[2] fill the
     * first two slots of BrowserManager.JS_CALLBACK.
     */
    static Object excelUpload(Shell shell, Object[] args) {
        if (args.length < 3) {
            throw new IllegalArgumentException("Missing destination path");
        }
        String path = args[0].toString();
        String elementId = args[1].toString();
        String callback = args[2].toString();
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setFilterNames(new String[] { App.getString("fileDialog.filter.excel") });
        dialog.setFilterExtensions(new String[] { App.getString("fileDialog.ext.excel") });
        String fileAbsPath = dialog.open();
        if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
            File file;
            try {
                file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
                        Integer.parseInt(App.getString("app.maxUploadSize")));
            }
            catch (FileNotFoundException ex) {
                logger.warn("File not found.", ex);
                return "";
            }
            if (file != null) {
                // The thread touches SWT only through BrowserManager.execute, which queues the
                // script on the UI thread with Display.asyncExec.
                new Thread(() -> {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                    }
                    catch (FileNotFoundException ex) {
                        logger.warn("Error reading input file.", ex);
                        // When the file cannot be opened the callback still fires, with an empty
                        // third argument, so the page still gets a reply.
                        if (elementId != null && callback != null) {
                            App.getAppWindow().getBrowserManager().execute(String
                                    .format(BrowserManager.JS_CALLBACK, elementId, callback, ""));
                        }
                        return;
                    }
                    String result = PlatformUtil.uploadFileTo(BackendURL.getOrigin() + path, file.getName(), fis);
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (IOException e) {
                            logger.info(null, e);
                        }
                    }

                    // escapeJs keeps a quote or line break in the server reply from ending the
                    // callback's single-quoted third argument early.
                    if (elementId != null && callback != null) {
                        App.getAppWindow().getBrowserManager().execute(String
                                .format(BrowserManager.JS_CALLBACK, elementId, callback, escapeJs(result)));
                    }
                }).start();
                // Returned before the upload finishes, so it only tells the page which file was
                // chosen.
                return file.toURI().toASCIIString();
            }
            return "";
        }
        return fileAbsPath != null ? new File(fileAbsPath).toURI().toASCIIString() : "";
    }

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        // A null value stays null, and String.format then prints it as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again: O'Neil becomes O\'Neil, and a lone backslash becomes two.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Uploads any single file on the calling thread and returns the server's reply, checked
     * against the separate app.attachmentMaxUploadSize limit. Windows gets its own all-files
     * extension key, chosen when os.name contains windows in any case.
     */
    static Object fileUpload(Shell shell, Object[] args) {
        if (args.length < 1) {
            throw new IllegalArgumentException("Missing destination path");
        }
        String path = args[0].toString();
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setFilterNames(new String[] { App.getString("fileDialog.filter.all") });
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            dialog.setFilterExtensions(new String[] { App.getString("fileDialog.ext.all.win") });
        }
        else {
            dialog.setFilterExtensions(new String[] { App.getString("fileDialog.ext.all") });
        }
        String fileAbsPath = dialog.open();
        if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
            File file;
            try {
                file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
                        Integer.parseInt(App.getString("app.attachmentMaxUploadSize")));
            }
            catch (FileNotFoundException ex) {
                logger.warn("File not found.", ex);
                return "";
            }
            if (file != null) {
                FileInputStream fis;
                try {
                    fis = new FileInputStream(file);
                }
                catch (FileNotFoundException ex) {
                    logger.warn("Error reading input file.", ex);
                    return "";
                }
                String result = PlatformUtil.uploadFileTo(BackendURL.getOrigin() + path, file.getName(), fis);
                // The stream is closed once uploadFileTo returns; a failure to close is only
                // logged.
                try {
                    fis.close();
                }
                catch (IOException e) {
                    logger.info(null, e);
                }
                return result;
            }
        }
        return "";
    }

    /**
     * Decodes the chosen image, passes it to PlatformUtil.toScaledSquare only when either side
     * exceeds app.maxPictureSize, and uploads the result as PNG, returning the server's reply or
     * an empty string.
     */
    static Object pictureUpload(Shell shell, Object[] args) {
        if (args.length < 1) {
            throw new IllegalArgumentException("Missing destination path");
        }
        String path = args[0].toString();
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        String[] filterNames = { App.getString("fileDialog.filter.images"), App.getString("fileDialog.filter.all") };
        String[] filterExtensions = { App.getString("fileDialog.ext.images"), App.getString("fileDialog.ext.all") };
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            filterExtensions = new String[] { App.getString("fileDialog.ext.images"),
                    App.getString("fileDialog.ext.all.win") };
        }
        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExtensions);
        String fileAbsPath = dialog.open();
        if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
            File file;
            try {
                file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
                        Integer.parseInt(App.getString("app.maxUploadSize")));
            }
            catch (FileNotFoundException ex) {
                logger.warn("File not found.", ex);
                return "";
            }
            if (file != null) {
                BufferedImage bufferedImage;
                try {
                    bufferedImage = BrowserUtil.toBufferedImage(file);
                }
                catch (IllegalStateException ex) {
                    logger.warn("Unsupported image type.", ex);
                    Display.getDefault()
                            .asyncExec(() -> BrowserUtil.showError("dlg.error.unsupportedImageType"));
                    return "";
                }
                catch (IOException ex) {
                    logger.warn("Error reading input file.", ex);
                    return "";
                }
                // A null image is handled like a read error: logged with the path and answered
                // with an empty string.
                if (bufferedImage == null) {
                    logger.warn("Error reading input file {}.", fileAbsPath);
                    return "";
                }
                // Scaling logic
                int pictureSize = Integer.parseInt(App.getString("app.maxPictureSize"));
                // With a limit of 500, a 600x400 picture is scaled while a 500x500 one is uploaded
                // unchanged.
                if (bufferedImage.getWidth() > pictureSize || bufferedImage.getHeight() > pictureSize) {
                    bufferedImage = PlatformUtil.toScaledSquare(bufferedImage, pictureSize);
                }
                return PlatformUtil.uploadImageTo(BackendURL.getOrigin() + path, bufferedImage, "png");
            }
        }
        return "";
    }

    /**
     * Works like pictureUpload but within a box given by the caller: args[1] and args[2] are the
     * maximum width and height, parsed from text so both 800 and 800.0 work, then truncated to
     * int.
     */
    static Object imageUpload(Shell shell, Object[] args) {
        if (args.length < 3) {
            throw new IllegalArgumentException("Missing arguments");
        }
        String path = args[0].toString();
        int maxWidth = (int) Double.parseDouble(args[1].toString());
        int maxHeight = (int) Double.parseDouble(args[2].toString());
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        String[] filterNames = { App.getString("fileDialog.filter.images"), App.getString("fileDialog.filter.all") };
        String[] filterExtensions = { App.getString("fileDialog.ext.images"), App.getString("fileDialog.ext.all") };
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            filterExtensions = new String[] { App.getString("fileDialog.ext.images"),
                    App.getString("fileDialog.ext.all.win") };
        }
        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExtensions);
        String fileAbsPath = dialog.open();
        if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
            File file;
            try {
                file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
                        Integer.parseInt(App.getString("app.maxUploadSize")));
            }
            catch (FileNotFoundException ex) {
                logger.warn("File not found.", ex);
                return "";
            }
            if (file != null) {
                BufferedImage bufferedImage;
                try {
                    bufferedImage = BrowserUtil.toBufferedImage(file);
                }
                catch (IllegalStateException ex) {
                    logger.warn("Unsupported image type.", ex);
                    Display.getDefault()
                            .asyncExec(() -> BrowserUtil.showError("dlg.error.unsupportedImageType"));
                    return "";
                }
                catch (IOException ex) {
                    logger.warn("Error reading input file.", ex);
                    return "";
                }
                if (bufferedImage == null) {
                    logger.warn("Error reading input file {}.", fileAbsPath);
                    return "";
                }
                // Scaling logic
                if (bufferedImage.getHeight() > maxHeight) {
                    bufferedImage = Scalr.resize(bufferedImage, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_HEIGHT,
                            bufferedImage.getWidth(), maxHeight);
                }
                if (bufferedImage.getWidth() > maxWidth) {
                    bufferedImage = Scalr.resize(bufferedImage, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH, maxWidth,
                            bufferedImage.getHeight());
                }

                return PlatformUtil.uploadImageTo(BackendURL.getOrigin() + path, bufferedImage, "png");
            }
        }
        return "";
    }

    /**
     * Same flow as fileUpload, but with audio filters and the general app.maxUploadSize limit;
     * returns the server's reply or an empty string.
     */
    static Object audioUpload(Shell shell, Object[] args) {
        if (args.length < 1) {
            throw new IllegalArgumentException("Missing destination path");
        }
        String path = args[0].toString();
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        String[] filterNames = { App.getString("fileDialog.filter.audio"), App.getString("fileDialog.filter.all") };
        String[] filterExtensions = { App.getString("fileDialog.ext.audio"), App.getString("fileDialog.ext.all") };
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            filterExtensions = new String[] { App.getString("fileDialog.ext.audio"),
                    App.getString("fileDialog.ext.all.win") };
        }
        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExtensions);
        String fileAbsPath = dialog.open();
        if (fileAbsPath != null && !fileAbsPath.isEmpty()) {
            File file;
            try {
                file = BrowserUtil.getFileAndCheckLength(fileAbsPath,
                        Integer.parseInt(App.getString("app.maxUploadSize")));
            }
            catch (FileNotFoundException ex) {
                logger.warn("File not found.", ex);
                return "";
            }
            if (file != null) {
                FileInputStream fis;
                try {
                    fis = new FileInputStream(file);
                }
                catch (FileNotFoundException ex) {
                    logger.warn("Error reading input file.", ex);
                    return "";
                }
                String result = PlatformUtil.uploadFileTo(BackendURL.getOrigin() + path, file.getName(), fis);
                try {
                    fis.close();
                }
                catch (IOException e) {
                    logger.info(null, e);
                }
                return result;
            }
        }
        return "";
    }

    /**
     * Launches the system handler for a backend page. args[0] is appended to the origin with no
     * separator added, so a value of /help yields the origin followed by /help, and that full URL
     * is returned.
     */
    static Object openUrl(Object[] args) {
        if (args.length < 1) {
            throw new IllegalArgumentException("Missing destination path");
        }
        String url = BackendURL.getOrigin() + args[0].toString();
        Program.launch(url);
        return url;
    }

    /**
     * Opens an external address with the system handler; values whose scheme is not http or https,
     * such as file: ones, throw IllegalArgumentException before anything is launched.
     */
    static Object openWindow(Object[] args) {
        if (args.length < 1) {
            throw new IllegalArgumentException("Missing destination URL");
        }
        String url = args[0].toString();
        if (!isWebUrl(url)) {
            throw new IllegalArgumentException("Unsupported URL scheme");
        }
        Program.launch(url);
        return url;
    }

    /**
     * Tells whether the given value is an absolute http or https URL.
     */
    private static boolean isWebUrl(String url) {
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

}
