/*
 * Renders a credits receipt the way PrintAdditionTask renders an addition: a column of centred
 * lines, an optional copy page, and the same spacing, logo and release steps, reusing that class's
 * drawCentered and loadLogo. The constructor cuts the names and stores the values. run formats the
 * two credit amounts once, before the page loop, and draws them between the date and the card
 * number.
 */
package it.ralnelio.cm.platform;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints the receipt of credits bought by a player (or of their deletion): the credits of this
 * purchase and the player's new total. With printCopy a second page, marked as a copy, follows.
 */
public final class PrintBoughtCreditsTask implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Applies to the club, first and last names.
     */
    private static final int MAX_TEXT_LENGTH = 20;

    private final PrinterData printerData;
    private final String      clubName;
    private final URL         clubLogoUrl;
    private final String      cardNumber;
    private final String      firstName;
    private final String      lastName;
    /**
     * Both credit values are formatted in run with no null check, so both must be set.
     */
    private final Double      totalCredits;
    private final Double      changedCredits;
    private final boolean     isRemove;
    private final boolean     printCopy;

    public PrintBoughtCreditsTask(final PrinterData printerData, final String clubName, final URL clubLogoUrl, final String cardNumber,
            final String firstName, final String lastName, final Double totalCredits, final Double changedCredits, final boolean isRemove,
            final boolean printCopy)
    {
        this.printerData = printerData;
        // Club, first and last names must be non-null, since their length is read; a name longer
        // than 20 characters keeps only its first 20.
        this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
        this.clubLogoUrl = clubLogoUrl;
        this.cardNumber = cardNumber;
        this.firstName = firstName.length() > MAX_TEXT_LENGTH ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
        this.lastName = lastName.length() > MAX_TEXT_LENGTH ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
        this.totalCredits = totalCredits;
        this.changedCredits = changedCredits;
        this.isRemove = isRemove;
        this.printCopy = printCopy;
    }

    @Override
    public void run()
    {
        // force portrait orientation
        printerData.orientation = PrinterData.PORTRAIT;
        final Printer printer = new Printer(printerData);
        if (!printer.startJob("Print " + cardNumber + " credits"))
        {
            logger.warn("Print job failed to start on {}", printerData.name);
            printer.dispose();
            return;
        }
        final Rectangle trim = printer.computeTrim(0, 0, 0, 0);
        final Point dpi = printer.getDPI();
        // Uses the same spacing rule as the addition receipt: a tenth of an inch plus trim.y,
        // falling back to -trim.y when that sum is negative.
        int verticalSpace = dpi.y / 10 + trim.y;
        if (verticalSpace < 0)
        {
            verticalSpace = -trim.y;
        }
        final String dateLabel = new SimpleDateFormat(PlatformUtil.getString("print.dateFormat")).format(new Date());
        // Always two decimals and at least one integer digit: 12.5 prints as "12.50" and 0.5 as
        // "0.50".
        final DecimalFormat creditsFormat = new DecimalFormat("#0.00");
        // The formatted amounts are passed to the message lookup along with their keys, so the
        // text around each amount comes from the resources.
        final String boughtLabel = PlatformUtil.getString("print.boughtCreditsLabel", creditsFormat.format(changedCredits));
        final String totalLabel = PlatformUtil.getString("print.totalCreditsLabel", creditsFormat.format(totalCredits));
        // Fetched before drawing; a null result means the club name is printed on every page.
        final Image logo = PrintAdditionTask.loadLogo(clubLogoUrl, dpi);

        final GC gc = new GC(printer);
        final Font baseFont = new Font(printer, "Helvetica", 12, SWT.NORMAL);
        final Font smallFont = new Font(printer, "Helvetica", 8, SWT.NORMAL);
        final Font largeFont = new Font(printer, "Helvetica", 18, SWT.BOLD);
        final Color printerForegroundColor = printer.getSystemColor(SWT.COLOR_BLACK);
        final Color printerBackgroundColor = printer.getSystemColor(SWT.COLOR_WHITE);
        gc.setFont(baseFont);
        gc.setBackground(printerBackgroundColor);
        gc.setForeground(printerForegroundColor);

        final int numPages = printCopy ? 2 : 1;
        for (int page = 0; page < numPages; ++page)
        {
            // A refused page is skipped without stopping the job.
            if (!printer.startPage())
            {
                continue;
            }
            int y = verticalSpace;
            final int x = printer.getClientArea().width / 2;
            // The logo replaces the club name on the first page only.
            if (page == 0 && logo != null)
            {
                gc.drawImage(logo, x - logo.getBounds().width / 2, y);
                y += logo.getBounds().height;
            }
            else
            {
                y = PrintAdditionTask.drawCentered(gc, clubName.toUpperCase(), x, y);
            }
            y += verticalSpace;
            y = PrintAdditionTask.drawCentered(gc, lastName.toUpperCase(), x, y);
            y = PrintAdditionTask.drawCentered(gc, firstName.toUpperCase(), x, y);
            y += verticalSpace;
            y = PrintAdditionTask.drawCentered(gc, dateLabel, x, y);
            y += verticalSpace;

            // The credits of this purchase stand out in the large font, and the new total follows
            // in the base font.
            gc.setFont(largeFont);
            y = PrintAdditionTask.drawCentered(gc, boughtLabel, x, y);
            gc.setFont(baseFont);
            y = PrintAdditionTask.drawCentered(gc, totalLabel, x, y);
            y += verticalSpace;

            // There is no tournament, table or footer block here, so the card number closes the
            // page.
            if (isRemove)
            {
                gc.setFont(largeFont);
                y = PrintAdditionTask.drawCentered(gc, PlatformUtil.getString("print.deletedLabel"), x, y);
                gc.setFont(baseFont);
            }
            if (page > 0)
            {
                y = PrintAdditionTask.drawCentered(gc, PlatformUtil.getString("print.copyLabel"), x, y);
                y += verticalSpace;
            }

            gc.setFont(smallFont);
            // The returned y is not needed, because nothing is drawn below the card number.
            PrintAdditionTask.drawCentered(gc, cardNumber.toUpperCase(), x, y);
            gc.setFont(baseFont);
            printer.endPage();
        }
        printer.endJob();

        // Everything is released after endJob; safeDispose lets a null logo pass.
        baseFont.dispose();
        smallFont.dispose();
        largeFont.dispose();
        gc.dispose();
        SWTGraphicUtil.safeDispose(logo);
        printer.dispose();
    }
}
