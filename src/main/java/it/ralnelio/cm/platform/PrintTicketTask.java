/*
 * Prints a ticket as one picture. It loads an optional club logo over the network, makes a barcode
 * of the card number turned upright, and draws the ticket sideways into an off-screen image on the
 * default Display, then rotates that image to the right and prints it at the page origin. The
 * ticket has the logo at left, the club name and current date centred, underlined fields for name,
 * value and tournament, two dashed blank lines, and the barcode at the right edge. A logo that
 * cannot be loaded or converted is simply left out, while a barcode encoding error cancels the job
 * and returns.
 */
package it.ralnelio.cm.platform;

import com.google.zxing.WriterException;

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
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints a ticket.
 *
 */
public final class PrintTicketTask implements Runnable
{
    private static final Logger logger          = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Cap on club name, tournament name and the joined name; card number and ticket value are not
     * cut.
     */
    private static final int    MAX_TEXT_LENGTH = 35;

    private final PrinterData   printerData;
    private final URL           clubLogoUrl;
    private final String        clubName;
    private final String        tournamentName;
    private final String        cardNumber;
    private final String        name;
    private final String        ticketValue;

    public PrintTicketTask(final PrinterData printerData, final String clubName, final URL clubLogoUrl, final String tournamentName, final String cardNumber, final String firstName, final String lastName, final String ticketValue)
    {
        this.printerData = printerData;
        this.clubName = (clubName.length() > MAX_TEXT_LENGTH) ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
        this.clubLogoUrl = clubLogoUrl;
        this.tournamentName = (tournamentName.length() > MAX_TEXT_LENGTH) ? tournamentName.substring(0, MAX_TEXT_LENGTH) : tournamentName;
        // The cut applies to the joined text: a 10-char last name, a space and a 30-char first
        // name give 41 chars, of which the first 35 are kept.
        final String tmpName = lastName + " " + firstName;
        this.name = (tmpName.length() > MAX_TEXT_LENGTH) ? tmpName.substring(0, MAX_TEXT_LENGTH) : tmpName;
        this.cardNumber = cardNumber;
        // A null value prints as empty text; otherwise surrounding whitespace is removed.
        this.ticketValue = (ticketValue != null) ? ticketValue.trim() : "";
    }

    @Override
    public void run()
    {
        // force portrait orientation
        printerData.orientation = PrinterData.PORTRAIT;
        final Printer printer = new Printer(printerData);
        if (!printer.startJob("Print ticket for " + cardNumber))
        {
            logger.warn("Print job failed to start on {}", printerData.name);
            printer.dispose();
            return;
        }
        final Rectangle trim = printer.computeTrim(0, 0, 0, 0);
        final Point dpi = printer.getDPI();
        // The date printed is the moment run() reaches this line, formatted with a pattern taken
        // from the resources.
        final String dateLabel = new SimpleDateFormat(PlatformUtil.getString("print.dateFormat")).format(new Date());
        final String nameLabel = PlatformUtil.getString("print.ticketHeadLabel");
        final String ticketLabel = PlatformUtil.getString("print.ticketValueLabel");
        final String tournamentLabel = PlatformUtil.getString("print.ticketTnmtLabel");
        // Vertical and horizontal gaps use the same rule: a tenth and a fifth of an inch plus
        // trim. At 300 dpi with zero trim they are 30 and 60; trim.x -80 gives -20, so the
        // horizontal gap becomes 80.
        int verticalSpace = (dpi.y / 10) + trim.y;
        if (verticalSpace < 0)
        {
            verticalSpace = -trim.y;
        }
        int horizontalSpace = (dpi.x / 5) + trim.x;
        if (horizontalSpace < 0)
        {
            horizontalSpace = -trim.x;
        }
        // Right end of every text row and underline, 6.3 inches or 1890 pixels at 300 dpi; it
        // stays fixed when the logo pushes x to the right.
        int maxLineLength = (int) (dpi.x * 6.3d);
        Image logo = null;
        if (clubLogoUrl != null)
        {
            try
            {
                // Both 5 s timeouts bound how long loading the logo can hold up printing; a
                // timeout arrives as IOException and the ticket prints without a logo.
                final URLConnection con = clubLogoUrl.openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                BufferedImage tmpLogo;
                try (InputStream in = con.getInputStream())
                {
                    // ImageIO.read returns null when no reader recognises the stream, which leaves
                    // logo null.
                    tmpLogo = ImageIO.read(in);
                }
                if (tmpLogo != null)
                {
                    final int maxImgWidth = (int) Math.floor(dpi.x * 1.18);
                    final int maxImgHeight = (int) Math.floor(dpi.x * 2.36);
                    // FIT_TO_WIDTH scales the logo to 1.18 inches wide, 354 pixels at 300 dpi,
                    // keeping its aspect ratio.
                    tmpLogo = Scalr.resize(tmpLogo, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH, maxImgWidth, maxImgHeight);
                    final ImageData logoData = SWTGraphicUtil.toImageData(tmpLogo);
                    if (logoData != null)
                    {
                        logo = new Image(Display.getDefault(), logoData);
                    }
                }
            }
            catch (final IOException ex)
            {
                logger.warn("Error loading logo " + clubLogoUrl, ex);
            }
        }
        final Display display = Display.getDefault();
        // The barcode is generated horizontally within 2.36 by 0.6 inches, 708 by 180 at 300 dpi,
        // and later turned 270 degrees clockwise so its width and height swap.
        final int maxImgWidth = (int) Math.floor(dpi.x * 2.36);
        final int maxImgHeight = (int) Math.floor(dpi.y * 0.6);
        BufferedImage barcodeTmp = null;
        try
        {
            barcodeTmp = PlatformUtil.generateBarcode(cardNumber, maxImgWidth, maxImgHeight, false);
        }
        catch (final WriterException ex)
        {
            logger.warn("Error generating barcode", ex);
            // The logo image already exists at this point, so it is freed along with the cancelled
            // job.
            printer.cancelJob();
            if (logo != null) logo.dispose();
            printer.dispose();
            return;
        }
        barcodeTmp = Scalr.rotate(barcodeTmp, Scalr.Rotation.CW_270);
        Image barcode = null;
        // If conversion fails the barcode is left out, and the ticket width below loses its width
        // and one gap.
        ImageData barcodeData = SWTGraphicUtil.toImageData(barcodeTmp);
        if (barcodeData != null)
        {
            barcode = new Image(Display.getDefault(), barcodeData);
        }
        // The ticket is laid out sideways and turned 90 degrees. The width ends one gap after the
        // barcode, which stands one gap after maxLineLength with or without a logo: at 300 dpi with
        // zero trim, this gives 2190 x 840.
        final int height = trim.x + (int) (dpi.x * 2.8d);
        final int width = maxLineLength + horizontalSpace + ((barcode != null) ? barcode.getBounds().width + horizontalSpace : 0);
        // create an image containing the ticket and then rotate it
        final Image img = new Image(display, width, height);
        final GC gc = new GC(img);
        final Font baseFont = new Font(display, "Helvetica", 12, SWT.NONE);
        final Font largeFont = new Font(display, "Helvetica", 18, SWT.BOLD);
        final Color foregroundColor = display.getSystemColor(SWT.COLOR_BLACK);
        final Color backgroundColor = display.getSystemColor(SWT.COLOR_WHITE);
        gc.setFont(baseFont);
        gc.setBackground(backgroundColor);
        gc.setForeground(foregroundColor);
        int y = verticalSpace;
        int x = horizontalSpace;
        gc.setFont(largeFont);
        final FontMetrics largeFontMetrics = gc.getFontMetrics();
        gc.setFont(baseFont);
        final FontMetrics baseFontMetrics = gc.getFontMetrics();
        // baselineDelta is how far the base-font label must drop so its baseline meets the large
        // value text on the same row; large ascent plus leading of 30 against 20 for the base font
        // gives 10.
        final int baselineDelta = largeFontMetrics.getAscent() + largeFontMetrics.getLeading() - baseFontMetrics.getAscent() - baseFontMetrics.getLeading();
        // The value underline sits a third of the large font's descent below its baseline; the
        // other underlines sit at the full bottom of the base font.
        final int largeUnderlineDelta = largeFontMetrics.getAscent() + largeFontMetrics.getLeading() + largeFontMetrics.getDescent() / 3;
        final int baseUnderlineDelta = baseFontMetrics.getAscent() + baseFontMetrics.getLeading() + baseFontMetrics.getDescent();
        if (logo != null)
        {
            // The logo is centred vertically in the ticket height, and all text then shifts right
            // by its width plus one gap.
            gc.drawImage(logo, x, (height / 2) - (logo.getBounds().height / 2));
            x += logo.getBounds().width + horizontalSpace;
        }
        // This extra gap makes the club name start two gaps from the top.
        y += verticalSpace;
        final Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
        // Centring uses the midpoint of x and maxLineLength: with x 60 and maxLineLength 1890, a
        // 400-pixel name starts at (60 + 1890 - 400) / 2 = 775.
        gc.drawString(clubName.toUpperCase(), (x + maxLineLength - clubNameExtent.x) / 2, y);
        // The compound assignment truncates the double sum to int: with a gap of 30 and a height
        // of 50, y grows by 50 + 45 = 95.
        y += clubNameExtent.y + (verticalSpace * 1.5);
        final Point dateLabelExtent = gc.stringExtent(dateLabel);
        gc.drawString(dateLabel, (x + maxLineLength - dateLabelExtent.x) / 2, y);
        y += dateLabelExtent.y + (verticalSpace * 1.5);
        final Point nameLabelExtent = gc.stringExtent(nameLabel.toUpperCase());
        gc.drawString(nameLabel.toUpperCase(), x, y);
        // Field text starts half a gap after its label, while its underline starts a third of a
        // gap after the label and runs to maxLineLength.
        gc.drawString(name.toUpperCase(), x + nameLabelExtent.x + (int)(horizontalSpace / 2d), y);
        gc.drawLine(x + nameLabelExtent.x + (int)(horizontalSpace / 3d), y + baseUnderlineDelta, maxLineLength, y + baseUnderlineDelta);
        y += nameLabelExtent.y + verticalSpace;
        final Point ticketLabelExtent = gc.stringExtent(ticketLabel.toUpperCase());
        // The label is pushed down by baselineDelta so its baseline lines up with the larger value
        // text drawn at y.
        gc.drawString(ticketLabel.toUpperCase(), x, y + baselineDelta);
        gc.setFont(largeFont);
        final Point valueExtent = gc.stringExtent(ticketValue);
        gc.drawString(ticketValue, x + ticketLabelExtent.x + (int)(horizontalSpace / 2d), y);
        gc.setFont(baseFont);
        gc.drawLine(x + ticketLabelExtent.x + (int)(horizontalSpace / 3d), y + largeUnderlineDelta, maxLineLength, y + largeUnderlineDelta);
        y += valueExtent.y + verticalSpace;
        final Point tournamentLabelExtent = gc.stringExtent(tournamentLabel.toUpperCase());
        gc.drawString(tournamentLabel.toUpperCase(), x, y);
        gc.drawString(tournamentName.toUpperCase(), x + tournamentLabelExtent.x + (int)(horizontalSpace / 2d), y);
        gc.drawLine(x + tournamentLabelExtent.x + (int)(horizontalSpace / 3d), y + baseUnderlineDelta, maxLineLength, y + baseUnderlineDelta);
        // Two dashed blank lines follow, each one label height plus 1.5 gaps lower; the solid
        // style is restored afterwards.
        gc.setLineStyle(SWT.LINE_DASH);
        y += tournamentLabelExtent.y + (verticalSpace * 1.5);
        gc.drawLine(x, y + baseUnderlineDelta, maxLineLength, y + baseUnderlineDelta);
        y += tournamentLabelExtent.y + (verticalSpace * 1.5);
        gc.drawLine(x, y + baseUnderlineDelta, maxLineLength, y + baseUnderlineDelta);
        gc.setLineStyle(SWT.LINE_SOLID);
        if (barcode != null)
        {
            // The barcode stands one gap after maxLineLength, centred vertically in the ticket
            // height.
            gc.drawImage(barcode, maxLineLength + horizontalSpace, (height / 2) - (barcode.getBounds().height / 2));
        }
        // rotate and print the image
        final ImageData tmpData = SWTGraphicUtil.rotate(img.getImageData(), SWT.RIGHT);
        final Image rotatedImg = new Image(display, tmpData);
        final GC printerGC = new GC(printer);
        if (printer.startPage())
        {
            printerGC.drawImage(rotatedImg, 0, 0);
            printer.endPage();
        }
        // endJob runs even when startPage fails, and the printer is disposed only after everything
        // drawn for it.
        printer.endJob();
        baseFont.dispose();
        largeFont.dispose();
        printerGC.dispose();
        rotatedImg.dispose();
        img.dispose();
        gc.dispose();
        if (barcode != null) barcode.dispose();
        if (logo != null) logo.dispose();
        printer.dispose();
    }

}
