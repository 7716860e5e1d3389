/*
 * Queues receipt and ticket print jobs for the configured ticket printer. Each public method
 * follows the same steps. It checks its required arguments and returns early if one is missing. It
 * reads a fresh Settings from disk and picks the system printer whose name matches the configured
 * ticket printer name. It turns an optional logo string into a URL. It then hands a platform print
 * task, wrapped in a CatcherTask, to the default SWT Display through asyncExec. The caller returns
 * right away, and the job runs later on the UI thread's event loop. The class holds no state
 * besides the logger.
 */
package it.ralnelio.cm.bw;

import it.ralnelio.cm.platform.PrintAdditionTask;
import it.ralnelio.cm.platform.PrintBoughtCreditsTask;
import it.ralnelio.cm.platform.PrintRegistrationTask;
import it.ralnelio.cm.platform.PrintTempCardTask;
import it.ralnelio.cm.platform.PrintTicketTask;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every public method is static synchronized, so calls from different threads queue up on the
 * Print.class lock. Validation, settings loading and printer lookup for one job therefore never
 * overlap with another job's.
 */
final class Print {

  /** The logger. */
  private static final Logger logger = LoggerFactory.getLogger(Print.class);

  /**
   * All five strings must be non-null and non-empty, and this is the only job here with no logo. A
   * failed check returns without logging anything, so a caller cannot tell that nothing was
   * printed.
   */
  public static synchronized void tempCard(final String clubName, final String clubCode,
      final String cardNumber, final String firstName, final String lastName) {

    // Checks the parameters
    if (clubName == null || clubName.length() == 0) {
      return;
    }
    if (clubCode == null || clubCode.length() == 0) {
      return;
    }
    if (cardNumber == null || cardNumber.length() == 0) {
      return;
    }
    if (firstName == null || firstName.length() == 0) {
      return;
    }
    if (lastName == null || lastName.length() == 0) {
      return;
    }

    // Gets all the printers in the system
    final Settings settings;
    // Settings is rebuilt on every call, so a printer name saved from the preferences dialog
    // applies to the next print without a restart. Catching Exception covers the parse and I/O
    // failures the constructor declares. It also covers the IllegalStateException it throws when
    // the bw_settings_file system property is unset.
    try {
      settings = new Settings();
    } catch (final Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }
    PrinterData printerData = null;
    // The comparison ignores case and stops at the first matching printer. If no printer matches,
    // the loop leaves printerData null, and the job ends below with only a warning in the log.
    for (final PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }
    if (printerData == null) {
      logger.warn("No suitable printer found for printing a temporary card.");
      return;
    }

    // Runs an asynchronous task via the display to print
    final Display display = Display.getDefault();
    // asyncExec only queues the runnable, so the method can finish before anything is sent to the
    // printer. Errors raised during printing happen on the display thread, not in this caller.
    display.asyncExec(new CatcherTask(
        new PrintTempCardTask(printerData, clubName, clubCode, cardNumber, firstName, lastName)));
  }

  /**
   * Only dayName, clubLogoUrl, isReEntry, isCash, isRemove, seq and footer may be null. Every
   * other argument is required, and the strings among them must also be non-empty where checked.
   * Note that buyIn and chips are only null-checked, so empty strings for them still print.
   */
  public static synchronized void registration(final String clubName, final String clubLogoUrl,
      final String clubCode, final String tournamentName, final String dayName,
      final String firstName, final String lastName, final Long regId, final String buyIn,
      final String chips, final Integer table, final Integer seat, final Boolean printBuffetTicket,
      final Integer points, final Double credits, final Boolean isReEntry, final Boolean isCash,
      final Boolean isRemove, final String cardNumber, final Integer seq, String footer) {

    // Checks the parameters
    if (clubName == null || clubName.length() == 0) {
      return;
    }
    if (clubCode == null || clubCode.length() == 0) {
      return;
    }
    if (tournamentName == null || tournamentName.length() == 0) {
      return;
    }
    if (firstName == null || firstName.length() == 0) {
      return;
    }
    if (lastName == null || lastName.length() == 0) {
      return;
    }
    if (regId == null) {
      return;
    }
    if (buyIn == null) {
      return;
    }
    if (chips == null) {
      return;
    }
    if (table == null) {
      return;
    }
    if (seat == null) {
      return;
    }
    if (printBuffetTicket == null) {
      return;
    }
    if (points == null) {
      return;
    }
    if (credits == null) {
      return;
    }
    if (cardNumber == null || cardNumber.length() == 0) {
      return;
    }
    // dayName can be null or empty

    // Gets the printer name from the settings
    final Settings settings;
    try {
      settings = new Settings();
    } catch (final Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    // Gets all the printers in the system
    PrinterData printerData = null;
    for (final PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }
    if (printerData == null) {
      logger.warn("No suitable printer found for printing a registration.");
      return;
    }

    // Converts the logo URL string in an URL
    URL url = null;
    // The logo is optional. A malformed string logs a warning but does not stop the job, which
    // goes on with a null url, just as when no logo string is given.
    if (clubLogoUrl != null && !clubLogoUrl.isEmpty()) {
      try {
        url = new URL(clubLogoUrl);
      } catch (final MalformedURLException ex) {
        logger.warn("Malformed logo URL " + clubLogoUrl, ex);
      }
    }

    // Runs an asynchronous task via the display to print
    final Display display = Display.getDefault();
    // The three nullable Boolean flags are turned into plain false when null. For example, isCash
    // == null reaches PrintRegistrationTask as false. The two literal nulls fill task arguments
    // that this method has no values for.
    display.asyncExec(new CatcherTask(
        new PrintRegistrationTask(printerData, clubName, url, clubCode, tournamentName, dayName,
            firstName, lastName, regId, buyIn, chips, table, seat, printBuffetTicket,
            points, credits, isReEntry != null ? isReEntry : false, isCash != null ? isCash : false,
            isRemove != null ? isRemove : false, cardNumber, seq, null, null, footer)));
  }

  /**
   * Unlike registration, this job needs no club code. It takes isRemove and printCopy as primitive
   * booleans, so they cannot be null and need no default. Both credit amounts are required but are
   * not range-checked, so zero or negative values pass through.
   */
  public static synchronized void boughtCredits(final String clubName, final String clubLogoUrl,
      final String cardNumber, final String firstName, final String lastName,
      final Double totalCredits, final Double changedCredits, boolean isRemove,
      boolean printCopy) {

    // Checks the parameters
    if (clubName == null || clubName.length() == 0) {
      return;
    }

    if (cardNumber == null || cardNumber.length() == 0) {
      return;
    }
    if (firstName == null || firstName.length() == 0) {
      return;
    }
    if (lastName == null || lastName.length() == 0) {
      return;
    }
    if (totalCredits == null) {
      return;
    }
    if (changedCredits == null) {
      return;
    }

    // Gets the printer name from the settings
    final Settings settings;
    try {
      settings = new Settings();
    } catch (final Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    // Gets all the printers in the system
    PrinterData printerData = null;
    for (final PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }
    if (printerData == null) {
      logger.warn("No suitable printer found for printing bought credits.");
      return;
    }

    // Converts the logo URL string in an URL
    URL url = null;
    if (clubLogoUrl != null && !clubLogoUrl.isEmpty()) {
      try {
        url = new URL(clubLogoUrl);
      } catch (final MalformedURLException ex) {
        logger.warn("Malformed logo URL " + clubLogoUrl, ex);
      }
    }

    // Runs an asynchronous task via the display to print
    final Display display = Display.getDefault();
    display.asyncExec(
        new CatcherTask(new PrintBoughtCreditsTask(printerData, clubName, url, cardNumber, firstName,
            lastName, totalCredits, changedCredits, isRemove, printCopy)));
  }

  /**
   * table and seat are not checked here, unlike in registration, so they may reach
   * PrintAdditionTask as null. dayName, clubLogoUrl and footer are optional too. type and number
   * are required.
   */
  public static synchronized void addition(final String clubName, final String clubLogoUrl,
      final String tournamentName, final String dayName, final String firstName,
      final String lastName, final Long regId, final PrintAdditionTask.Type type,
      final Integer number, final Integer table, final Integer seat, final String cardNumber,
      final String buyIn, final String chips, String footer, boolean isRemove, boolean printCopy) {
    // Checks the parameters
    if (clubName == null || clubName.length() == 0) {
      return;
    }
    if (tournamentName == null || tournamentName.length() == 0) {
      return;
    }
    if (firstName == null || firstName.length() == 0) {
      return;
    }
    if (lastName == null || lastName.length() == 0) {
      return;
    }
    if (regId == null) {
      return;
    }
    if (type == null) {
      return;
    }
    if (number == null) {
      return;
    }
    if (buyIn == null) {
      return;
    }
    if (chips == null) {
      return;
    }
    if (cardNumber == null || cardNumber.length() == 0) {
      return;
    }
    // dayName can be null or empty

    // Gets the printer name from the settings
    final Settings settings;
    try {
      settings = new Settings();
    } catch (final Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    // Gets all the printers in the system
    PrinterData printerData = null;
    for (final PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }
    // The lookup, logo handling and queueing match the other methods. The only difference is which
    // task gets built at the end.
    if (printerData == null) {
      logger.warn("No suitable printer found for printing a registration.");
      return;
    }

    // Converts the logo URL string in an URL
    URL url = null;
    if (clubLogoUrl != null && !clubLogoUrl.isEmpty()) {
      try {
        url = new URL(clubLogoUrl);
      } catch (final MalformedURLException ex) {
        logger.warn("Malformed logo URL " + clubLogoUrl, ex);
      }
    }

    // Runs an asynchronous task via the display to print
    final Display display = Display.getDefault();
    display
        .asyncExec(
            new CatcherTask(
                new PrintAdditionTask(
                    printerData, clubName, url, tournamentName, dayName, firstName, lastName, regId,
                    type, number, table, seat, cardNumber, buyIn, chips, footer, isRemove,
                    printCopy)));
  }

  /**
   * value is only null-checked, so an empty string still produces a ticket. All the other strings
   * except clubLogoUrl must be non-empty.
   */
  public static synchronized void ticket(final String clubName, final String clubLogoUrl,
      final String tournamentName, final String cardNumber, final String firstName,
      final String lastName, final String value) {

    // Checks the parameters
    if (clubName == null || clubName.length() == 0) {
      return;
    }
    if (tournamentName == null || tournamentName.length() == 0) {
      return;
    }
    if (cardNumber == null || cardNumber.length() == 0) {
      return;
    }
    if (firstName == null || firstName.length() == 0) {
      return;
    }
    if (lastName == null || lastName.length() == 0) {
      return;
    }
    if (value == null) {
      return;
    }

    // Gets the printer name from the settings
    final Settings settings;
    try {
      settings = new Settings();
    } catch (final Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    // Gets all the printers in the system
    PrinterData printerData = null;
    for (final PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }
    if (printerData == null) {
      logger.warn("No suitable printer found for printing a registration.");
      return;
    }

    // Converts the logo URL string in an URL
    URL url = null;
    // As in the other methods, a bad logo string is logged and replaced by a null url instead of
    // cancelling the ticket.
    if (clubLogoUrl != null && !clubLogoUrl.isEmpty()) {
      try {
        url = new URL(clubLogoUrl);
      } catch (final MalformedURLException ex) {
        logger.warn("Malformed logo URL " + clubLogoUrl, ex);
      }
    }

    // Runs an asynchronous task via the display to print
    final Display display = Display.getDefault();
    // The ticket task gets the resolved printer and the parsed logo URL instead of the raw string.
    // It is queued the same way as every other job in this class.
    display.asyncExec(new CatcherTask(new PrintTicketTask(printerData, clubName, url, tournamentName,
        cardNumber, firstName, lastName, value)));
  }
}
