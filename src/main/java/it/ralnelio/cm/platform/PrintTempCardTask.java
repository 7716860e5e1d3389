/*
 * Prints one portrait page on the chosen printer with the head lines, the club name, the last and
 * first name, a barcode of the card number with the number under it, and, when a QR image could be
 * built, a QR code followed by a localized picture. run() starts the job, then builds every image
 * before drawing. Each item is centred horizontally while a running y offset moves down the page.
 * It then ends the job and disposes every SWT resource it created. A barcode or QR encoding error
 * cancels the started job and returns after freeing what had been made.
 */
package it.ralnelio.cm.platform;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.util.Locale;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints a temporary card.
 *
 */
public final class PrintTempCardTask implements Runnable
{
    private static final Logger       logger          = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Longest club name, first name or last name the constructor keeps; longer values are cut to
     * their first 20 chars, while card number and club code are kept whole.
     */
    private static final int          MAX_TEXT_LENGTH = 20;

    private final PrinterData         printerData;
    private final String              clubName;
    private final String              clubCode;
    private final String              cardNumber;
    private final String              firstName;
    private final String              lastName;

    public PrintTempCardTask(final PrinterData printerData, final String clubName, final String clubCode, final String cardNumber, final String firstName, final String lastName)
    {
        this.printerData = printerData;
        // A 25-char club name keeps chars 0 to 19; a null name throws NullPointerException at
        // length().
        this.clubName = (clubName.length() > MAX_TEXT_LENGTH) ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
        this.clubCode = clubCode;
        this.cardNumber = cardNumber;
        this.firstName = (firstName.length() > MAX_TEXT_LENGTH) ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
        this.lastName = (lastName.length() > MAX_TEXT_LENGTH) ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
    }

    @Override
    public void run()
    {
        // force portrait orientation
        printerData.orientation = PrinterData.PORTRAIT;
        // The orientation is written into the caller's PrinterData object before the Printer is
        // built from it.
        final Printer printer = new Printer(printerData);
        if (!printer.startJob("Print temporary card " + cardNumber))
        {
            logger.warn("Print job failed to start on {}", printerData.name);
            printer.dispose();
            return;
        }
        // computeTrim of an empty area gives the trim around the printable area, and trim.y is
        // folded into the gap below.
        final Rectangle trim = printer.computeTrim(0, 0, 0, 0);
        final Point dpi = printer.getDPI();
        // The gap between blocks is a tenth of an inch plus trim.y: at 300 dpi with trim.y -20 it
        // is 30 - 20 = 10 pixels. If the sum goes negative, e.g. trim.y -50 gives -20, the gap
        // becomes 50 instead.
        int verticalSpace = (dpi.y / 10) + trim.y;
        if (verticalSpace < 0)
        {
            verticalSpace = -trim.y;
        }
        // The QR content is a resource format string filled with club code, then card number.
        final String qrText = String.format(PlatformUtil.getString("qrcode.format"), clubCode, cardNumber);
        // Each semicolon-separated part of the resource text becomes one upper-cased, centred line
        // at the top.
        final String[] headLines = PlatformUtil.getString("print.tempCardText").split(";");
        // The QR side is limited to 1.2 inches, 360 pixels at 300 dpi.
        final int maxQrWidth = (int) Math.floor(dpi.y * 1.2d);
        BufferedImage qrTmp = null;
        try
        {
            qrTmp = PlatformUtil.generateQr(qrText, maxQrWidth);
        }
        catch (final WriterException ex)
        {
            logger.warn("Error generating QR", ex);
            // The job has already started, so it is cancelled rather than ended.
            printer.cancelJob();
            printer.dispose();
            return;
        }
        Image qr = null;
        // When conversion yields null, no QR is drawn and the localized picture is not even
        // loaded.
        ImageData qrData = SWTGraphicUtil.toImageData(qrTmp);
        if (qrData != null)
        {
            qr = new Image(Display.getDefault(), qrData);
        }
        Image getApp = null;
        if (qr != null)
        {
            // The picture fits in 2 inches wide by 0.4425 of that high: 600 by 265 pixels at 300
            // dpi after the int cast.
            final int maxGetAppWidth = (int) Math.floor(dpi.x * 2);
            final int maxGetAppHeight = (int) (maxGetAppWidth * 0.4425);
            // The Italian picture is chosen when the default locale language is Italian, the
            // English one otherwise.
            final String getAppRes = String.format("resources/getpokerplayers-%s.png", Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ? "it" : "en");
            getApp = SWTGraphicUtil.createScaledImageFromFile(getAppRes, maxGetAppWidth, maxGetAppHeight);
        }
        // The barcode fits in 2 by 0.4 inches, 600 by 120 pixels at 300 dpi.
        final int maxImgWidth = (int) Math.floor(dpi.x * 2);
        final int maxImgHeight = (int) Math.floor(dpi.y * 0.4);
        BufferedImage barcodeTmp = null;
        try
        {
            barcodeTmp = PlatformUtil.generateBarcode(cardNumber, maxImgWidth, maxImgHeight, false);
        }
        catch (final WriterException ex)
        {
            logger.warn("Error generating barcode", ex);
            if (getApp != null) getApp.dispose();
            if (qr != null) qr.dispose();
            printer.cancelJob();
            printer.dispose();
            return;
        }
        Image barcode = null;
        ImageData barcodeData = SWTGraphicUtil.toImageData(barcodeTmp);
        if (barcodeData != null)
        {
            barcode = new Image(Display.getDefault(), barcodeData);
        }
        // GC and fonts are made on the printer device because drawing goes straight to the page;
        // the system colours belong to the device and are not disposed below.
        final GC gc = new GC(printer);
        final Font baseFont = new Font(printer, "Helvetica", 12, SWT.NONE);
        final Font smallFont = new Font(printer, "Helvetica", 8, SWT.NONE);
        final Color printerForegroundColor = printer.getSystemColor(SWT.COLOR_BLACK);
        final Color printerBackgroundColor = printer.getSystemColor(SWT.COLOR_WHITE);
        gc.setFont(baseFont);
        gc.setBackground(printerBackgroundColor);
        gc.setForeground(printerForegroundColor);
        if (printer.startPage())
        {
            // Drawing starts one gap below the top; x is the centre of the client area, and each
            // item is drawn at x minus half its measured width.
            int y = verticalSpace;
            final int x = printer.getClientArea().width / 2;
            for (String line : headLines)
            {
                final Point lineExtent = gc.stringExtent(line.toUpperCase());
                gc.drawString(line.toUpperCase(), x - lineExtent.x / 2, y);
                y += lineExtent.y;
            }
            y += verticalSpace;
            final Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
            gc.drawString(clubName.toUpperCase(), x - clubNameExtent.x / 2, y);
            y += clubNameExtent.y;
            y += verticalSpace;
            final Point lastNameExtent = gc.stringExtent(lastName.toUpperCase());
            gc.drawString(lastName.toUpperCase(), x - lastNameExtent.x / 2, y);
            y += lastNameExtent.y;
            final Point firstNameExtent = gc.stringExtent(firstName.toUpperCase());
            gc.drawString(firstName.toUpperCase(), x - firstNameExtent.x / 2, y);
            y += firstNameExtent.y;
            y += verticalSpace;
            if (barcode != null)
            {
                gc.drawImage(barcode, x - (barcode.getBounds().width / 2), y);
                y += barcode.getBounds().height;
            }
            gc.setFont(smallFont);
            final Point cardNumberExtent = gc.stringExtent(cardNumber.toUpperCase());
            gc.drawString(cardNumber.toUpperCase(), x - cardNumberExtent.x / 2, y);
            y += cardNumberExtent.y;
            gc.setFont(baseFont);
            if (qr != null)
            {
                y += verticalSpace;
                gc.drawImage(qr, x - (qr.getBounds().width / 2), y);
                y += qr.getBounds().height + verticalSpace;
                if (getApp != null)
                {
                    gc.drawImage(getApp, x - (getApp.getBounds().width / 2), y);
                    y += getApp.getBounds().height;
                }
            }
            // endPage runs only when startPage succeeded, while endJob below runs either way.
            printer.endPage();
        }
        printer.endJob();
        // The printer is disposed last because the GC and fonts were created on it.
        baseFont.dispose();
        smallFont.dispose();
        gc.dispose();
        if (barcode != null) barcode.dispose();
        if (getApp != null) getApp.dispose();
        if (qr != null) qr.dispose();
        printer.dispose();
    }

}
