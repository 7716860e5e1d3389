/*
 * Prints tournament addition receipts and table break-up slips on printers chosen in the user
 * settings. Each public method checks its required arguments, then rereads the settings file,
 * finds the configured printer by name and queues a print task on the SWT display thread with
 * asyncExec. Any failed step logs at most a message and returns without printing. Both methods are
 * synchronized on the same instance, so their checks and job queueing never overlap. The print
 * itself runs later, so callers never learn whether it succeeded.
 */
package it.ralnelio.cm.launcher;

import com.google.common.base.Strings;

import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.PrintAdditionTask;
import it.ralnelio.cm.platform.PrintRegistrationTask;
import it.ralnelio.cm.platform.PrintService;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrintServiceProvider implements PrintService {

    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Builds a PrintAdditionTask for an addition or, when isRemove is true, a removal. Only the
     * checked arguments must be present; dayName, the three labels, table, seat and footer may be
     * null and are passed through unchanged.
     */
    @Override
    public synchronized void printAddition(String clubName, String clubLogo,
            String tournamentName, String dayName, String firstName, String lastName, Long regId,
            String additionType, Integer number, String dcLabel, String rbLabel, String aoLabel,
            Integer table, Integer seat, String cardNumber, String buyIn, String chips,
            String footer, boolean printCopy, boolean isRemove) {
        // Check input
        if (clubName == null || clubName.length() <= 0 ||
            tournamentName == null || tournamentName.length() <= 0 ||
            firstName == null || firstName.length() <= 0 ||
            lastName == null || lastName.length() <= 0 ||
            regId == null ||
            additionType == null ||
            number == null ||
            buyIn == null ||
            chips == null ||
            cardNumber == null || cardNumber.length() <= 0) {
            // Invalid input returns silently with no log entry, unlike the later failure paths.
            return;
        }
        // Load application settings
        Settings settings;
        try {
            // Settings are parsed from disk on every call, so a printer changed in the settings
            // file applies to the next job without a restart.
            settings = new Settings();
        } catch (Exception ex) {
            logger.error("Error loading settings.", ex);
            return;
        }
        // Skip printing if the user chose to
        if (Strings.isNullOrEmpty(settings.getPurchasesPrinter())) {
            // A null or empty printer name means the user turned purchase printing off, so it is
            // logged at debug level only.
            logger.debug("Skipping printing of {} {} {}.",
                    cardNumber,
                    additionType,
                    isRemove ? "deletion" : "addition");
            return;
        }
        // Select printer by name
        PrinterData printerData = null;
        // The first installed printer whose name matches, ignoring case, wins; a setting of
        // "receipt" selects a printer named "RECEIPT".
        for (PrinterData data : Printer.getPrinterList()) {
            if (data.name.equalsIgnoreCase(settings.getPurchasesPrinter())) {
                printerData = data;
                break;
            }
        }
        // Check printer data
        if (printerData == null) {
            // A configured printer that is not installed is logged as a warning, and the job is
            // dropped.
            logger.warn("No suitable printer found for printing {} {}{} #{}.",
                    cardNumber,
                    additionType,
                    isRemove ? " [DEL]" : "",
                    number);
            return;
        }
        // Validate club logo path
        URL url = null;
        if (clubLogo != null && !clubLogo.isEmpty()) {
            String clubLogoUrl = "http://" + PlatformUtil.getIpAddress() + ":" + App.getPortNumber() + "/" + clubLogo;
            try {
                url = new URL(clubLogoUrl);
            } catch (MalformedURLException ex) {
                logger.warn("Malformed logo URL " + clubLogoUrl, ex);
            }
        }
        // Cache references for further access from lambda expressions
        final PrinterData pd = printerData;
        final URL u = url;
        // The type is resolved here, on the calling thread, before the job is queued.
        final PrintAdditionTask.Type type = PrintAdditionTask.Type.fromName(additionType);
        // Dispatch print job to UI thread
        Display.getDefault().asyncExec(() -> {
            // Run print task
            try {
                // The constructor takes isRemove before printCopy, the reverse of this method's
                // parameter order.
                PrintAdditionTask task = new PrintAdditionTask(
                        pd,
                        clubName,
                        u,
                        tournamentName,
                        dayName,
                        firstName,
                        lastName,
                        regId,
                        type,
                        number,
                        dcLabel,
                        rbLabel,
                        aoLabel,
                        table,
                        seat,
                        cardNumber,
                        buyIn,
                        chips,
                        footer,
                        isRemove,
                        printCopy);
                task.run();
            } catch (Exception ex) {
                // Exceptions from the task are logged and swallowed so they do not reach the
                // display thread's event loop.
                logger.info("Unexpected error", ex);
            }
        });
    }

    /**
     * Prints a break-up slip for a player moved from sourceTable/sourceSeat to table/seat. Here
     * table and seat are required, while the source position may be null and is only passed on and
     * logged.
     */
    @Override
    public synchronized void printTableBreakUp(String clubName, String clubCode,
            String tournamentName, String dayName, String firstName, String lastName,
            String reLabel, String rbLabel, Integer table, Integer seat, String cardNumber,
            Integer sourceTable, Integer sourceSeat) {
        // Check input
        if (clubName == null || clubName.length() <= 0 ||
            clubCode == null || clubCode.length() <= 0 ||
            tournamentName == null || tournamentName.length() <= 0 ||
            firstName == null || firstName.length() <= 0 ||
            lastName == null || lastName.length() <= 0 ||
            table == null ||
            seat == null ||
            cardNumber == null || cardNumber.length() <= 0) {
            return;
        }
        // Load application settings
        Settings settings;
        try {
            settings = new Settings();
        } catch (Exception ex) {
            logger.error("Error loading settings.", ex);
            return;
        }
        // Skip printing if the user chose to
        if (Strings.isNullOrEmpty(settings.getTableBreakUpsPrinter())) {
            // The source seat appears in the logs because it identifies the table that was broken
            // up.
            logger.debug("Skipping printing of the seat {}-{} break up.", sourceTable, sourceSeat);
            return;
        }
        // Select printer by name
        PrinterData printerData = null;
        for (PrinterData data : Printer.getPrinterList()) {
            if (data.name.equalsIgnoreCase(settings.getTableBreakUpsPrinter())) {
                printerData = data;
                break;
            }
        }
        // Check printer data
        if (printerData == null) {
            logger.warn("No suitable printer found for printing seat {}-{} break up.", sourceTable, sourceSeat);
            return;
        }
        // Cache references for further access from lambda expressions
        final PrinterData pd = printerData;
        // Dispatch print job to UI thread
        Display.getDefault().asyncExec(() -> {
            // Run print task
            try {
                // A break-up slip is printed with the same task type used for registrations.
                PrintRegistrationTask task = new PrintRegistrationTask(
                        pd,
                        clubName,
                        clubCode,
                        tournamentName,
                        dayName,
                        firstName,
                        lastName,
                        reLabel,
                        rbLabel,
                        table,
                        seat,
                        cardNumber,
                        sourceTable,
                        sourceSeat);
                task.run();
            } catch (Exception ex) {
                logger.info("Unexpected error", ex);
            }
        });
        try {
            // The method still holds the instance lock during this 20 ms pause, so consecutive
            // print calls on this instance are spaced at least that far apart. An interrupt just
            // ends the pause early.
            Thread.sleep(20L);
        } catch (InterruptedException ex) {
            // Ignored
        }
    }
}
