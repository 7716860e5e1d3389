/*
 * Each public method prints one kind of ticket in the same sequence: it returns silently if a
 * required argument is missing, loads a new Settings, looks up the installed printer named by the
 * ticket-printer setting, turns an optional logo string into a URL, and queues a print task,
 * wrapped in a CatcherTask, on the SWT display. All methods are static and synchronized, so
 * concurrent callers run this sequence one at a time on the class lock. No method reports success
 * or failure to its caller; problems are only logged.
 */
package it.ralnelio.cm.bw;

import it.ralnelio.cm.platform.CatcherTask;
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

final class Print {
  private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

  /**
   * Needs all five strings non-null and non-empty, otherwise nothing is printed or logged; unlike
   * the other methods it takes no logo.
   */
  public static synchronized void tempCard(String clubName, String clubCode, String cardNumber, String firstName,
      String lastName) {
    if (clubName == null || clubName.length() == 0) return;
    if (clubCode == null || clubCode.length() == 0) return;
    if (cardNumber == null || cardNumber.length() == 0) return;
    if (firstName == null || firstName.length() == 0) return;
    if (lastName == null || lastName.length() == 0) return;

    Settings settings;
    // Settings are rebuilt on every call, so a printer name changed since the last print is used
    // at once; any exception while loading is logged and cancels the print.
    try {
      settings = new Settings();
    }
    catch (Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    PrinterData printerData = null;
    // The first installed printer whose name equals the configured name, ignoring case, is chosen;
    // for example a setting of "ticket-80" matches a printer named "TICKET-80", while a null
    // setting never matches because equalsIgnoreCase(null) is false.
    for (PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }

    //if no or none suitable printer available we don't print
    if (printerData == null) {
      logger.warn("No suitable printer found for printing a temporary card.");
      return;
    }

    // asyncExec returns immediately, so the task runs later on the UI thread after the lock is
    // released; the synchronized modifier covers only validation and printer lookup, not the
    // printing itself.
    Display.getDefault().asyncExec(new CatcherTask(new PrintTempCardTask(printerData, clubName, clubCode, cardNumber,
        firstName, lastName)));
  }

  /**
   * Text fields are rejected when null or empty, boxed numbers and flags only when null; dayName,
   * clubLogoUrl, reLabel, rbLabel, seq, footer and jackpots are not checked and may reach the task
   * as null, as may isReEntry, isCash and isRemove before defaulting.
   */
  public static synchronized void registration(String clubName, String clubLogoUrl, String clubCode, String
      tournamentName, String dayName, String firstName, String lastName, String reLabel, String rbLabel,
      String buyIn, String chips, Integer table, Integer seat, Boolean printBuffetTicket, Integer points, Double
          credits, Boolean isReEntry, Boolean isCash, Boolean isRemove, String cardNumber, Integer seq, String
          footer, String[] jackpots) {
    if (clubName == null || clubName.length() == 0) return;
    if (clubCode == null || clubCode.length() == 0) return;
    if (tournamentName == null || tournamentName.length() == 0) return;
    if (firstName == null || firstName.length() == 0) return;
    if (lastName == null || lastName.length() == 0) return;
    if (buyIn == null) return;
    if (chips == null) return;
    if (table == null) return;
    if (seat == null) return;
    if (printBuffetTicket == null) return;
    if (points == null) return;
    if (credits == null) return;
    if (cardNumber == null || cardNumber.length() == 0) return;

    Settings settings;
    try {
      settings = new Settings();
    }
    catch (Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    PrinterData printerData = null;
    for (PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }

    //if no or none suitable printer available we don't print
    if (printerData == null) {
      logger.warn("No suitable printer found for printing a registration.");
      return;
    }

    //Get logo
    URL logoUrl = null;
    // A null or empty logo string leaves logoUrl null; a malformed one is logged and also leaves
    // it null, and printing still goes ahead without a logo URL.
    if (clubLogoUrl != null && !clubLogoUrl.isEmpty()) {
      try {
        logoUrl = new URL(clubLogoUrl);
      }
      catch (MalformedURLException ex) {
        logger.warn("Malformed logo URL " + clubLogoUrl, ex);
      }
    }

    // The three nullable Boolean flags are unboxed with a false default, so a null isReEntry,
    // isCash or isRemove prints as a normal entry rather than failing.
    Display.getDefault().asyncExec(new CatcherTask(new PrintRegistrationTask(printerData, clubName, logoUrl, clubCode,
        tournamentName, dayName, firstName, lastName, reLabel, rbLabel, buyIn, chips, table, seat,
        printBuffetTicket, points, credits, (isReEntry != null) ? isReEntry : false, (isCash != null) ? isCash : false,
        (isRemove != null) ? isRemove : false, cardNumber,
            seq, null, null, footer, jackpots)));
  }

  /**
   * Both credit amounts are required as non-null Double values, while isRemove and printCopy are
   * primitives and so always have a value.
   */
  public static synchronized void boughtCredits(String clubName, String clubLogoUrl, String cardNumber, String
      firstName, String lastName, Double totalCredits, Double changedCredits, boolean
      isRemove, boolean printCopy) {

    if (clubName == null || clubName.length() == 0) return;
    if (cardNumber == null || cardNumber.length() == 0) return;
    if (firstName == null || firstName.length() == 0) return;
    if (lastName == null || lastName.length() == 0) return;
    if (totalCredits == null || changedCredits == null) return;

    Settings settings;
    try {
      settings = new Settings();
    }
    catch (Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    PrinterData printerData = null;
    for (PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }

    //if no or none suitable printer available we don't print
    if (printerData == null) {
      logger.warn("No suitable printer found for printing bought credits.");
      return;
    }

    //Get logo
    URL logoUrl = null;
    // Same logo handling as for registrations: a bad URL string only costs the logo, not the
    // print.
    if (clubLogoUrl != null && !clubLogoUrl.isEmpty()) {
      try {
        logoUrl = new URL(clubLogoUrl);
      }
      catch (MalformedURLException ex) {
        logger.warn("Malformed logo URL " + clubLogoUrl, ex);
      }
    }

    Display.getDefault().asyncExec(new CatcherTask(new PrintBoughtCreditsTask(printerData, clubName, logoUrl,
        cardNumber, firstName, lastName, totalCredits, changedCredits, isRemove, printCopy)));
  }

  /**
   * Requires regId, type, number, buyIn and chips to be non-null and the four text fields plus
   * cardNumber to be non-empty; table, seat, the three labels, dayName and footer are passed
   * through unchecked.
   */
  public static synchronized void addition(String clubName, String clubLogoUrl, String tournamentName, String
      dayName, String firstName, String lastName, Long regId, PrintAdditionTask.Type type, Integer
          number, String dcLabel, String rbLabel, String aoLabel, Integer table, Integer
          seat, String cardNumber, String buyIn, String chips, String footer, boolean isRemove, boolean
          printCopy) {

    if (clubName == null || clubName.length() == 0) return;
    if (tournamentName == null || tournamentName.length() == 0) return;
    if (firstName == null || firstName.length() == 0) return;
    if (lastName == null || lastName.length() == 0) return;
    if (regId == null) return;
    if (type == null) return;
    if (number == null) return;
    if (buyIn == null) return;
    if (chips == null) return;
    if (cardNumber == null || cardNumber.length() == 0) return;

    Settings settings;
    try {
      settings = new Settings();
    }
    catch (Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    PrinterData printerData = null;
    for (PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }

    //if no or none suitable printer available we don't print
    if (printerData == null) {
      logger.warn("No suitable printer found for printing a registration.");
      return;
    }

    //Get logo
    URL logoUrl = null;
    // Same logo handling as for registrations: a null, empty or malformed string gives a null logo
    // URL.
    if (clubLogoUrl != null && !clubLogoUrl.isEmpty()) {
      try {
        logoUrl = new URL(clubLogoUrl);
      }
      catch (MalformedURLException ex) {
        logger.warn("Malformed logo URL " + clubLogoUrl, ex);
      }
    }

    Display.getDefault().asyncExec(new CatcherTask(new PrintAdditionTask(printerData, clubName, logoUrl, tournamentName,
        dayName, firstName, lastName, regId, type, number, dcLabel,
            rbLabel, aoLabel, table, seat, cardNumber, buyIn,
            chips, footer, isRemove, printCopy)));
  }

  /**
   * The value must be non-null but, unlike the name fields, may be an empty string.
   */
  public static synchronized void ticket(String clubName, String clubLogoUrl, String tournamentName, String
      cardNumber, String firstName, String lastName, String value) {
    if (clubName == null || clubName.length() == 0) return;
    if (tournamentName == null || tournamentName.length() == 0) return;
    if (cardNumber == null || cardNumber.length() == 0) return;
    if (firstName == null || firstName.length() == 0) return;
    if (lastName == null || lastName.length() == 0) return;
    if (value == null) return;

    Settings settings;
    try {
      settings = new Settings();
    }
    catch (Exception ex) {
      logger.error("Error loading settings.", ex);
      return;
    }

    PrinterData printerData = null;
    for (PrinterData data : Printer.getPrinterList()) {
      if (data.name.equalsIgnoreCase(settings.getTicketPrinterName())) {
        printerData = data;
        break;
      }
    }

    //if no or none suitable printer available we don't print
    if (printerData == null) {
      logger.warn("No suitable printer found for printing a registration.");
      return;
    }

    //Get logo
    URL logoUrl = null;
    // Same logo handling as for registrations: a null, empty or malformed string gives a null logo
    // URL.
    if (clubLogoUrl != null && !clubLogoUrl.isEmpty()) {
      try {
        logoUrl = new URL(clubLogoUrl);
      }
      catch (MalformedURLException ex) {
        logger.warn("Malformed logo URL " + clubLogoUrl, ex);
      }
    }

    Display.getDefault().asyncExec(new CatcherTask(new PrintTicketTask(printerData, clubName, logoUrl, tournamentName,
        cardNumber, firstName, lastName, value)));
  }
}
