/*
 * Renders one addition receipt onto an SWT printer as a column of centred lines, with an optional
 * second page marked as a copy. The constructor trims, cuts and merges the incoming values into
 * final fields, so run only reads them. run opens the job, derives one spacing unit from the DPI
 * and trim, loads the logo once, then draws each page top-down by feeding the y returned from
 * drawCentered into the next call. Fonts, GC, logo and printer are released after the job ends.
 * drawCentered and loadLogo are package-visible and reused by PrintBoughtCreditsTask.
 */
package it.ralnelio.cm.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.imgscalr.Scalr;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints the receipt of a tournament addition (rebuy, add-on or double chance), or of its
 * deletion. With printCopy a second page, marked as a copy, follows.
 */
public final class PrintAdditionTask implements Runnable
{
    /**
     * The addition types, named as the purchasable types the server sends.
     */
    public enum Type
    {
        rb, ao, dc;

        /**
         * Lenient lookup: case and surrounding blanks are ignored; an unknown name gives null.
         */
        public static Type fromName(final String name)
        {
            // A null name falls through to the null return instead of failing.
            if (name != null)
            {
                for (final Type type : values())
                {
                    // The argument is trimmed and compared ignoring case, so " Rb " matches rb;
                    // the loop returns the first match.
                    if (type.name().equalsIgnoreCase(name.trim()))
                    {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Logs under the shared "CLUBMANAGER" name rather than the class name, as
     * PrintBoughtCreditsTask also does.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Applies to the club, tournament, first and last names.
     */
    private static final int MAX_TEXT_LENGTH = 20;

    /**
     * Footer lines are cut to this many characters at the small font.
     */
    private static final int MAX_FOOTER_LENGTH = 44;

    /**
     * Its orientation field is overwritten at the start of run.
     */
    private final PrinterData printerData;
    private final String      clubName;
    private final URL         clubLogoUrl;
    private final String      tournamentName;
    private final String      day;
    private final String      firstName;
    private final String      lastName;
    private final Long        regId;
    private final String      additionLabel;
    /**
     * Table and seat are printed only when both are non-null.
     */
    private final Integer     table;
    private final Integer     seat;
    private final String      cardNumber;
    private final String      buyIn;
    private final String      chips;
    /**
     * Null when no footer was given; otherwise one entry per line, printed on the first page only.
     */
    private final String[]    footerLines;
    private final boolean     isRemove;
    private final boolean     printCopy;

    public PrintAdditionTask(final PrinterData printerData, final String clubName, final URL clubLogoUrl, final String tournamentName,
            final String day, final String firstName, final String lastName, final Long regId, final Type type, final Integer number,
            final String dcLabel, final String rbLabel, final String aoLabel, final Integer table, final Integer seat,
            final String cardNumber, final String buyIn, final String chips, final String footer, final boolean isRemove,
            final boolean printCopy)
    {
        this.printerData = printerData;
        // cut reads the length of the value, so club, tournament and both names must be non-null.
        this.clubName = cut(clubName);
        this.clubLogoUrl = clubLogoUrl;
        this.tournamentName = cut(tournamentName);
        this.day = day;
        this.firstName = cut(firstName);
        this.lastName = cut(lastName);
        this.regId = regId;
        // The type picks the club's label for it; without one the type name is printed.
        String label = type == Type.dc ? dcLabel : type == Type.rb ? rbLabel : type == Type.ao ? aoLabel : null;
        // A blank label is treated like a missing one and falls back to the upper-cased type name;
        // with a null type the label stays null.
        if ((label == null || label.trim().isEmpty()) && type != null)
        {
            label = type.name().toUpperCase();
        }
        // Example: type rb with a blank rbLabel and number 2 gives "RB #2"; with a null type and
        // no label the trim removes the leading blank, leaving "#2".
        this.additionLabel = ((label != null ? label.trim() : "") + " #" + number).trim();
        this.table = table;
        this.seat = seat;
        this.cardNumber = cardNumber;
        // Trimming turns an all-blank amount into an empty string, which run then skips just as it
        // skips a null.
        this.buyIn = buyIn != null ? buyIn.trim() : null;
        this.chips = chips != null ? chips.trim() : null;
        // Splits on both \n and \r\n line endings; an empty footer gives null rather than a single
        // empty line.
        this.footerLines = footer != null && !footer.isEmpty() ? footer.split("\\r?\\n") : null;
        this.isRemove = isRemove;
        this.printCopy = printCopy;
    }

    @Override
    public void run()
    {
        // force portrait orientation
        printerData.orientation = PrinterData.PORTRAIT;
        final Printer printer = new Printer(printerData);
        // The job name shows the card number; when the job cannot start, the printer is released
        // and nothing is drawn.
        if (!printer.startJob("Print " + cardNumber + " addition"))
        {
            logger.warn("Print job failed to start on {}", printerData.name);
            printer.dispose();
            return;
        }
        final Rectangle trim = printer.computeTrim(0, 0, 0, 0);
        final Point dpi = printer.getDPI();
        // A tenth of an inch shifted by the trim offset, never negative (as on the registration).
        int verticalSpace = dpi.y / 10 + trim.y;
        // Example: at 300 DPI with trim.y of -20 the space is 30 - 20 = 10; with trim.y of -50 the
        // sum would be -20, so -trim.y, which is 50, is used instead.
        if (verticalSpace < 0)
        {
            verticalSpace = -trim.y;
        }
        // The date line and the footer placeholders are both computed before the page loop, so
        // every page of the job shows the same moment.
        final DateTime now = DateTime.now();
        final String dateLabel = new SimpleDateFormat(PlatformUtil.getString("print.dateFormat")).format(new Date());
        // Loaded before any page is drawn; a null result makes every page print the club name
        // instead.
        final Image logo = loadLogo(clubLogoUrl, dpi);

        final GC gc = new GC(printer);
        // The fonts live for the whole job; every block below that switches to another font
        // switches back to baseFont afterwards.
        final Font baseFont = new Font(printer, "Helvetica", 12, SWT.NORMAL);
        final Font smallFont = new Font(printer, "Helvetica", 8, SWT.NORMAL);
        final Font largeFont = new Font(printer, "Helvetica", 18, SWT.BOLD);
        final Font extraLargeFont = new Font(printer, "Helvetica", 36, SWT.BOLD);
        final Color printerForegroundColor = printer.getSystemColor(SWT.COLOR_BLACK);
        final Color printerBackgroundColor = printer.getSystemColor(SWT.COLOR_WHITE);
        gc.setFont(baseFont);
        gc.setBackground(printerBackgroundColor);
        gc.setForeground(printerForegroundColor);

        // The second pass differs only in dropping the logo, adding the copy label and leaving out
        // the footer.
        final int numPages = printCopy ? 2 : 1;
        for (int page = 0; page < numPages; ++page)
        {
            // A page the printer refuses is skipped, and the loop still tries the next one.
            if (!printer.startPage())
            {
                continue;
            }
            int y = verticalSpace;
            // x is the horizontal centre of the printable area, and every centred line is placed
            // around it.
            final int x = printer.getClientArea().width / 2;
            // The logo replaces the club name on the first page only.
            if (page == 0 && logo != null)
            {
                // Shifting left by half the logo's width centres it; y then moves down by its full
                // height.
                gc.drawImage(logo, x - logo.getBounds().width / 2, y);
                y += logo.getBounds().height;
            }
            else
            {
                y = drawCentered(gc, clubName.toUpperCase(), x, y);
            }
            y += verticalSpace;
            y = drawCentered(gc, lastName.toUpperCase(), x, y);
            y = drawCentered(gc, firstName.toUpperCase(), x, y);
            y += verticalSpace;
            y = drawCentered(gc, dateLabel, x, y);
            y += verticalSpace;

            gc.setFont(largeFont);
            y = drawCentered(gc, additionLabel.toUpperCase(), x, y);
            gc.setFont(baseFont);
            y += verticalSpace;

            if (buyIn != null && !buyIn.isEmpty())
            {
                y = drawCentered(gc, buyIn, x, y);
            }
            if (chips != null && !chips.isEmpty())
            {
                y = drawCentered(gc, chips, x, y);
            }
            y += verticalSpace;

            // A deletion adds the deleted label in the large font; the copy of a deletion shows
            // both the deleted and the copy labels.
            if (isRemove)
            {
                gc.setFont(largeFont);
                y = drawCentered(gc, PlatformUtil.getString("print.deletedLabel"), x, y);
                gc.setFont(baseFont);
            }
            if (page > 0)
            {
                y = drawCentered(gc, PlatformUtil.getString("print.copyLabel"), x, y);
                y += verticalSpace;
            }

            y = drawCentered(gc, tournamentName.toUpperCase(), x, y);
            if (day != null && !day.isEmpty())
            {
                gc.setFont(largeFont);
                y = drawCentered(gc, day.toUpperCase(), x, y);
                gc.setFont(baseFont);
            }
            y += verticalSpace;

            // Table and seat only when the player is seated: table at a quarter of the page, seat
            // at three quarters.
            if (table != null && seat != null)
            {
                final String tableLabel = PlatformUtil.getString("print.tableLabel");
                final String seatLabel = PlatformUtil.getString("print.seatLabel");
                // Example: with a client width of 800, x is 400, so the table column is centred at
                // 200 and the seat column at 600.
                gc.drawString(tableLabel, x - gc.stringExtent(tableLabel).x / 2 - x / 2, y);
                gc.drawString(seatLabel, x - gc.stringExtent(seatLabel).x / 2 + x / 2, y);
                // Both labels share one line, so y advances by the seat label's height only.
                y += gc.stringExtent(seatLabel).y;
                gc.setFont(extraLargeFont);
                gc.drawString(table.toString(), x - gc.stringExtent(table.toString()).x / 2 - x / 2, y);
                gc.drawString(seat.toString(), x - gc.stringExtent(seat.toString()).x / 2 + x / 2, y);
                y += gc.stringExtent(seat.toString()).y;
                gc.setFont(baseFont);
                y += verticalSpace;
            }

            gc.setFont(smallFont);
            // Example: card "ab12" with regId 7 prints "AB12 - 7"; without a regId only "AB12" is
            // printed.
            y = drawCentered(gc, cardNumber.toUpperCase() + (regId != null ? " - " + regId : ""), x, y);
            if (page == 0 && footerLines != null)
            {
                // The footer is set off from the card line by a double space.
                y += verticalSpace * 2;
                for (String line : footerLines)
                {
                    // [date] and [time] are replaced with the short date and time of now.
                    line = line.replaceAll("\\[date\\]", DateTimeFormat.shortDate().print(now))
                            .replaceAll("\\[time\\]", DateTimeFormat.shortTime().print(now));
                    // Lines of 44 characters or more are cut to their first 44; a 50-character
                    // line loses its last 6.
                    y = drawCentered(gc, line.length() < MAX_FOOTER_LENGTH ? line : line.substring(0, MAX_FOOTER_LENGTH), x, y);
                }
            }
            gc.setFont(baseFont);
            printer.endPage();
        }
        // Resources are released only after endJob: the fonts, then the GC, the logo and the
        // printer.
        printer.endJob();

        baseFont.dispose();
        smallFont.dispose();
        largeFont.dispose();
        extraLargeFont.dispose();
        gc.dispose();
        SWTGraphicUtil.safeDispose(logo);
        printer.dispose();
    }

    /**
     * Keeps at most 20 characters, so a 25-character name keeps its first 20; a null text cannot
     * be cut.
     */
    private static String cut(final String text)
    {
        return text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
    }

    /**
     * Draws the text centred on x and gives the y below it.
     */
    static int drawCentered(final GC gc, final String text, final int x, final int y)
    {
        // The extent is measured with the GC's current font, so callers set the font before
        // calling.
        final Point extent = gc.stringExtent(text);
        gc.drawString(text, x - extent.x / 2, y);
        // The returned y is the top of the next line, with no extra gap added.
        return y + extent.y;
    }

    /**
     * Loads the club logo fitted to 1.8 inches of width, or gives null when there is none or it
     * cannot be read (five-second limits, as on the registration).
     */
    static Image loadLogo(final URL logoUrl, final Point dpi)
    {
        if (logoUrl == null)
        {
            return null;
        }
        try
        {
            final URLConnection con = logoUrl.openConnection();
            // Both limits are in milliseconds; a slow or unreachable server raises an IOException,
            // which is logged and ends in the null return.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            BufferedImage tmpLogo;
            try (InputStream in = con.getInputStream())
            {
                // ImageIO.read gives null for data it has no reader for, and that case also ends
                // in null.
                tmpLogo = ImageIO.read(in);
            }
            if (tmpLogo != null)
            {
                // FIT_TO_WIDTH scales to the target width and keeps the aspect ratio. Example: at
                // 203 DPI the width is floor(365.4) = 365 pixels.
                tmpLogo = Scalr.resize(tmpLogo, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH, (int) Math.floor(dpi.x * 1.8), tmpLogo.getHeight());
                final ImageData logoData = SWTGraphicUtil.toImageData(tmpLogo);
                if (logoData != null)
                {
                    // The image is created on the default display; the caller must dispose it, as
                    // run does through safeDispose.
                    return new Image(Display.getDefault(), logoData);
                }
            }
        }
        catch (final IOException ex)
        {
            logger.warn("Error loading logo " + logoUrl, ex);
        }
        return null;
    }
}
