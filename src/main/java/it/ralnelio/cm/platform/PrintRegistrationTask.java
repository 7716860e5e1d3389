/*
 * Prints a registration receipt, and optionally a buffet ticket, on a local printer through SWT.
 * One of two constructors captures the receipt data and cuts long names; run() then does all the
 * work on whichever thread executes it. It opens a print job, loads or builds the images (club
 * logo from a URL, QR code, app badge, barcode), draws one or two receipt pages plus an optional
 * buffet page, and finally disposes the fonts, GC, images and printer it created. Layout keeps one
 * running y coordinate that each drawn element advances, and each text line or image is centred on
 * half the client width, apart from the table and seat columns.
 */
package it.ralnelio.cm.platform;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
 * Print registration on a local printer
 */
public final class PrintRegistrationTask implements Runnable
{

    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
    
    /**
     * Upper bound on the characters kept for club, tournament, first and last names; both
     * constructors cut longer values, e.g. a 25-character last name keeps only its first 20.
     */
    private static final int MAX_TEXT_LENGTH = 20;
    

    //
    // Fields
    //
    private final PrinterData printerData;
    
    /**
     * Location of the club logo; the break-up constructor leaves it null, so page one then prints
     * the club name as text instead.
     */
    private final URL clubLogoUrl;
    
    private final String clubName;

    private final String clubCode;

    private final String tournamentName;

    private final String day;

    private final String cardNumber;

    private final String firstName;

    private final String lastName;
    
    /**
     * Club wording that replaces the default re-entry label; a null or empty value falls back to
     * the resource string.
     */
    private final String reEntryText;
    
    /**
     * Club wording that replaces the default cash rebuy label; a null or empty value falls back to
     * the resource string.
     */
    private final String cashRebuyText;
    
    /**
     * Jackpot texts, each printed as "*** text ***" on its own line; empty entries are skipped.
     */
    private final String[] jackpots;
    
    private final String buyIn;
    
    private final String chips;

    private final Integer table;

    private final Integer seat;
    
    /**
     * Adds a separate buffet page, with a barcode of the card number, after the receipt pages.
     */
    private final boolean printBuffetTicket;
    
    private final Integer points;
    
    private final Double credits;
    
    private final boolean isReEntry;
    
    /**
     * Cash receipt: two pages with the second marked as a copy, no table, points or chips, the
     * rebuy label instead of the re-entry one, and the day line omitted.
     */
    private final boolean isCash;
    
    private final boolean isRemove;
    
    /**
     * Printed as a sequence line only when above zero.
     */
    private final Integer seq;
    
    /**
     * Previous table for a break-up; together with sourceSeat it triggers the new-assignment block
     * and suppresses the QR code, but only when both are above zero.
     */
    private final Integer sourceTable;
    
    private final Integer sourceSeat;
    
    /**
     * Footer split into lines, printed on the first page only, with [date] and [time] placeholders
     * filled at print time.
     */
    private final String[] footerLines;

    

    //
    // Constructors
    //
    /**
     * Constructor for tournament table break up
     */
    public PrintRegistrationTask(PrinterData printerData, String clubName, String clubCode, String tournamentName, 
            String day, String firstName, String lastName, String reLabel, String rbLabel, Integer table, Integer seat, 
            String cardNumber, Integer sourceTable, Integer sourceSeat)
    {
        // Break-up receipts leave every unused field null or false, so run() skips logo, jackpots,
        // buy-in, chips, points, credits, sequence, buffet ticket and footer. clubName,
        // tournamentName, firstName and lastName must be non-null, since length() is called on
        // each.
        this.printerData = printerData;
        this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
        this.clubCode = clubCode;
        this.clubLogoUrl = null;
        this.tournamentName = tournamentName.length() > MAX_TEXT_LENGTH ? tournamentName.substring(0, MAX_TEXT_LENGTH) : tournamentName;
        this.day = day;
        this.cardNumber = cardNumber;
        this.firstName = firstName.length() > MAX_TEXT_LENGTH ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
        this.lastName = lastName.length() > MAX_TEXT_LENGTH ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
        this.reEntryText = reLabel;
        this.cashRebuyText = rbLabel;
        this.jackpots = null;
        this.buyIn = null;
        this.chips = null;
        this.table = table;
        this.seat = seat;
        this.printBuffetTicket = false;
        this.points = null;
        this.credits = null;
        this.isReEntry = false;
        this.isCash = false;
        this.isRemove = false;
        this.seq = null;
        this.sourceTable = sourceTable;
        this.sourceSeat = sourceSeat;
        this.footerLines = null;
    }
    /**
     * Full version
     */
    public PrintRegistrationTask(PrinterData printerData, String clubName, URL clubLogoUrl, String clubCode, 
            String tournamentName, String day, String firstName, String lastName, String reLabel, String rbLabel, String buyIn, 
            String chips, Integer table, Integer seat, boolean printBuffetTicket, Integer points, Double credits, 
            boolean isReEntry, boolean isCash, boolean isRemove, 
            String cardNumber, Integer seq, Integer sourceTable, Integer sourceSeat, String footer, String[] jackpots)
    {
        this.printerData = printerData;
        this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
        this.clubCode = clubCode;
        this.clubLogoUrl = clubLogoUrl;
        this.tournamentName = tournamentName.length() > MAX_TEXT_LENGTH ? tournamentName.substring(0, MAX_TEXT_LENGTH) : tournamentName;
        this.day = day;
        this.cardNumber = cardNumber;
        this.firstName = firstName.length() > MAX_TEXT_LENGTH ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
        this.lastName = lastName.length() > MAX_TEXT_LENGTH ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
        this.reEntryText = reLabel;
        this.cashRebuyText = rbLabel;
        this.jackpots = jackpots;
        // Surrounding whitespace is trimmed so an all-blank value becomes empty and is then
        // skipped by the length checks in run().
        this.buyIn = buyIn != null ? buyIn.trim() : null;
        this.chips = chips != null ? chips.trim() : null;
        this.table = table;
        this.seat = seat;
        this.printBuffetTicket = printBuffetTicket;
        this.points = points;
        this.credits = credits;
        this.isReEntry = isReEntry;
        this.isCash = isCash;
        this.isRemove = isRemove;
        this.seq = seq;
        this.sourceTable = sourceTable;
        this.sourceSeat = sourceSeat;
        // A footer such as "A\r\nB" becomes ["A", "B"]; both Windows and Unix line ends split. A
        // null or empty footer gives no footer at all.
        this.footerLines = footer != null && !footer.isEmpty() ? footer.split("\\r?\\n") : null;
    }



    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // Sets portrait on the caller's own PrinterData object, before the Printer is built from
        // it.
        printerData.orientation = PrinterData.PORTRAIT;
        Printer printer = new Printer(printerData);
        // Job name, e.g. "Print table 5 break up" when a source table is set; otherwise the card
        // number directly followed by "registration".
        if(!printer.startJob("Print " + (sourceTable != null ? "table " + sourceTable + " break up" : cardNumber + "registration")))
        {
            // A job that fails to start prints nothing; the printer is released before returning.
            logger.warn("Print job failed to start on {}", printerData.name);
            printer.dispose();
            return;
        }
        
        // Trimming a zero-sized area yields the margins the printer adds around it; its y offset
        // is folded into the top gap below.
        Rectangle trim = printer.computeTrim(0, 0, 0, 0);
        Point dpi = printer.getDPI();

        // Base gap is a tenth of an inch plus the trim offset, e.g. 300 dpi and trim.y of -20 give
        // 30 - 20 = 10 pixels; if the offset makes it negative, e.g. trim.y of -50, the gap
        // becomes 50.
        int verticalSpace = dpi.y / 10 + trim.y;
        if(verticalSpace < 0)
            verticalSpace = -trim.y;
        
        // Used only for the footer placeholders; the date line printed on every page comes from
        // the separate Date below.
        DateTime now = DateTime.now();
        
        String dateLabel = new SimpleDateFormat(PlatformUtil.getString("print.dateFormat")).format(new Date());
        
        String jackpotLabel = "*** %s ***";
        
        String tableLabel = PlatformUtil.getString("print.tableLabel");
        String seatLabel = PlatformUtil.getString("print.seatLabel");
        String buffetLabel = PlatformUtil.getString("print.buffetLabel");
        
        String pointsLabel = null;
        // Formatted with two decimals, e.g. 7 points prints "7.00"; zero, negative or null prints
        // no points line.
        if(points != null && points > 0)
            pointsLabel = PlatformUtil.getString("print.pointsLabel", new DecimalFormat("#0.00").format(points));
        
        String creditsLabel = null;
        // Same rule as points, e.g. 12.5 credits prints "12.50".
        if(credits != null && credits > 0)
            creditsLabel = PlatformUtil.getString("print.totalCreditsLabel", new DecimalFormat("#0.00").format(credits));
        
        // The same flag chooses the label text: a cash rebuy or a tournament re-entry. The club's own
        // label, when given, replaces the default one.
        String reEntryLabel = isCash
                ? (cashRebuyText != null && !cashRebuyText.isEmpty() ? cashRebuyText : PlatformUtil.getString("print.cashRebuyLabel"))
                : (reEntryText != null && !reEntryText.isEmpty() ? reEntryText : PlatformUtil.getString("print.reEntryLabel"));
        
        String deletedLabel = PlatformUtil.getString("print.deletedLabel");
        
        String copyLabel = PlatformUtil.getString("print.copyLabel");
        
        String seqLabel = null;
        if(seq != null && seq > 0)
            seqLabel = PlatformUtil.getString("print.seqLabel", seq);
        
        String newAssignmentLabel = null;
        String sourceTableLabel = null;
        // Both the heading and the "from" line exist only when both source values are above zero;
        // their presence later hides the QR code.
        if(sourceTable != null && sourceTable > 0 && sourceSeat != null && sourceSeat > 0)
        {
            newAssignmentLabel = PlatformUtil.getString("print.newAssignmentLabel");
            sourceTableLabel = PlatformUtil.getString("print.sourceTableLabel", sourceTable, sourceSeat);
        }
        
        // QR payload built from a format string in the resources, filled with club code and card
        // number.
        String qrText = String.format(PlatformUtil.getString("qrcode.format"), clubCode, cardNumber);
        
        Image logo = null;
        if(clubLogoUrl != null)
        {
            try
            {
                URLConnection con = clubLogoUrl.openConnection();
                // Limits the wait for connecting and for each read to five seconds so a slow logo
                // host cannot stall printing indefinitely.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);

                BufferedImage tmpLogo;
                try (InputStream in = con.getInputStream())
                {
                    // ImageIO.read returns null when no reader recognises the data; the logo is
                    // then just left out.
                    tmpLogo = ImageIO.read(in);
                }
                if(tmpLogo != null)
                {
                    // Logo is scaled to 1.8 inches wide, height following the aspect ratio, e.g.
                    // 540 pixels at 300 dpi.
                    int maxImgWidth = (int) Math.floor(dpi.x * 1.8);
                    tmpLogo = Scalr.resize(tmpLogo, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH, maxImgWidth, tmpLogo.getHeight());
                    
                    ImageData logoData = SWTGraphicUtil.toImageData(tmpLogo);
                    if(logoData != null)
                        logo = new Image(Display.getDefault(), logoData);
                }
            }
            catch(IOException ex)
            {
                // An IOException keeps logo null, so page one shows the club name text instead.
                logger.warn("Error loading logo " + clubLogoUrl, ex);
            }
        }
        
        // QR side of about 1.2 inches from the vertical resolution, e.g. 360 pixels at 300 dpi.
        int maxQrWidth = (int) Math.floor(dpi.y * 1.2);
        BufferedImage qrTmp;
        try
        {
            qrTmp = PlatformUtil.generateQr(qrText, maxQrWidth);
        }
        catch(WriterException ex)
        {
            // A QR failure aborts the whole job before anything is drawn: the job is cancelled and
            // the logo and printer released.
            logger.warn("Error generating QR", ex);
            printer.cancelJob();
            if(logo != null)
                logo.dispose();
            printer.dispose();
            return;
        }
        
        Image qr = null;
        ImageData qrData = SWTGraphicUtil.toImageData(qrTmp);
        if(qrData != null)
            qr = new Image(Display.getDefault(), qrData);
        
        Image getApp = null;
        // The app badge only accompanies the QR code, so no QR means no badge.
        if(qr != null)
        {
            int maxGetAppWidth = (int) Math.floor(dpi.x * 2);
            // Badge box two inches wide with height 0.4425 of that, e.g. at 300 dpi 600 by 265
            // pixels.
            int maxGetAppHeight = (int) (maxGetAppWidth * 0.4425);
            // Italian default locale picks the "it" resource; any other language picks "en".
            String getAppRes = String.format("resources/getpokerplayers-%s.png", Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ? "it" : "en");
            getApp = SWTGraphicUtil.createScaledImageFromFile(getAppRes, maxGetAppWidth, maxGetAppHeight);
        }
        
        // Barcode box two inches wide and half an inch high, e.g. 600 by 150 pixels at 300 dpi.
        int maxImgWidth = (int) Math.floor(dpi.x * 2);
        int maxImgHeight = (int) Math.floor(dpi.y * .5);

        BufferedImage barcodeTmp;
        try
        {
            barcodeTmp = PlatformUtil.generateBarcode(cardNumber, maxImgWidth, maxImgHeight, false);
        }
        catch(WriterException ex)
        {
            // A barcode failure aborts the job the same way, also releasing the QR and badge
            // images made so far.
            logger.warn("Error generating barcode", ex);
            printer.cancelJob();
            if(getApp != null)
                getApp.dispose();
            if(qr != null)
                qr.dispose();
            if(logo != null)
                logo.dispose();
            printer.dispose();
            return;
        }
        
        Image barcode = null;
        ImageData barcodeData = SWTGraphicUtil.toImageData(barcodeTmp);
        if(barcodeData != null)
            barcode = new Image(Display.getDefault(), barcodeData);
        
        // GC and fonts are created on the printer device so sizes scale to its resolution; all are
        // disposed after the job ends.
        GC gc = new GC(printer);
        Font baseFont = new Font(printer, "Helvetica", 12, SWT.NORMAL);
        Font boldFont = new Font(printer, "Helvetica", 12, SWT.BOLD);
        Font smallFont = new Font(printer, "Helvetica", 8, SWT.NORMAL);
        Font largeFont = new Font(printer, "Helvetica", 18, SWT.BOLD);
        Font extraLargeFont = new Font(printer, "Helvetica", 36, SWT.BOLD);
        
        Color printerForegroundColor = printer.getSystemColor(SWT.COLOR_BLACK);
        Color printerBackgroundColor = printer.getSystemColor(SWT.COLOR_WHITE);
        
        gc.setFont(baseFont);
        gc.setBackground(printerBackgroundColor);
        gc.setForeground(printerForegroundColor);
        
        // Cash receipts print twice; page index 1 is the copy.
        int numPages = isCash ? 2 : 1;
        for(int page = 0; page < numPages; ++page)
        {
            if(printer.startPage())
            {
                // Each page restarts the running y at the top gap; every element below adds its
                // own height to it.
                int y = verticalSpace;
    
                // Horizontal centre of the printable area; each string is drawn at x minus half
                // its measured width.
                int x = printer.getClientArea().width / 2;
                // Only the first page uses the logo; the copy page, or any page without a logo,
                // shows the club name in capitals.
                if(page <= 0 && logo != null)
                {
                    gc.drawImage(logo, x - logo.getBounds().width / 2, y);
                    y += logo.getBounds().height;
                }
                else
                {
                    Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
                    gc.drawString(clubName.toUpperCase(), x - clubNameExtent.x / 2, y);
                    y += clubNameExtent.y;
                }
                                            
                y += verticalSpace;

                Point lastNameExtent = gc.stringExtent(lastName.toUpperCase());
                gc.drawString(lastName.toUpperCase(), x - lastNameExtent.x / 2, y);
                y += lastNameExtent.y;
                
                Point firstNameExtent = gc.stringExtent(firstName.toUpperCase());
                gc.drawString(firstName.toUpperCase(), x - firstNameExtent.x / 2, y);
                y += firstNameExtent.y;
                
                y += verticalSpace;

                Point dateLabelExtent = gc.stringExtent(dateLabel);
                gc.drawString(dateLabel, x - dateLabelExtent.x / 2, y);
                y += dateLabelExtent.y;

                if(seqLabel != null)
                {
                    Point seqLabelExtent = gc.stringExtent(seqLabel);
                    gc.drawString(seqLabel, x - seqLabelExtent.x / 2, y);
                    y += seqLabelExtent.y;
                }
                
                if(creditsLabel != null)
                {
                    Point creditsLabelExtent = gc.stringExtent(creditsLabel);
                    gc.drawString(creditsLabel, x - creditsLabelExtent.x / 2, y);
                    y += creditsLabelExtent.y;
                }
                
                // Points are left off cash receipts even when set.
                if(!isCash && pointsLabel != null)
                {
                    Point pointsLabelExtent = gc.stringExtent(pointsLabel);
                    gc.drawString(pointsLabel, x - pointsLabelExtent.x / 2, y);
                    y += pointsLabelExtent.y;
                }
                                            
                y += verticalSpace;
                
                // Empty jackpot strings are skipped, but one gap still follows the block whenever
                // the array has entries.
                if(jackpots != null && jackpots.length > 0)
                {
                    for(String jpt : jackpots)
                    {
                        if(!jpt.isEmpty())
                        {
                            String jptString = String.format(jackpotLabel, jpt);
                            Point jptExtent = gc.stringExtent(jptString);
                            gc.drawString(jptString, x - jptExtent.x / 2, y);
                            y += jptExtent.y;
                        }
                    }
                    y += verticalSpace;
                }
                
                if(buyIn != null && buyIn.length() > 0)
                {
                    Point buyInExtent = gc.stringExtent(buyIn);
                    gc.drawString(buyIn, x - buyInExtent.x / 2, y);
                    y += buyInExtent.y;
                }
    
                if(!isCash && chips != null && chips.length() > 0)
                {
                    Point chipsExtent = gc.stringExtent(chips);
                    gc.drawString(chips, x - chipsExtent.x / 2, y);
                    y += chipsExtent.y;
                }
                
                // Gap is added when either value is non-empty, even on cash pages where chips are
                // not drawn.
                if((buyIn != null && buyIn.length() > 0) || (chips != null && chips.length() > 0))
                    y += verticalSpace;
                
                if(isReEntry)
                {
                    Point reEntryExtent = gc.stringExtent(reEntryLabel);
                    gc.drawString(reEntryLabel, x - reEntryExtent.x / 2, y);
                    y += reEntryExtent.y;
                    
                    y += verticalSpace;
                }
    
                if(isRemove)
                {
                    gc.setFont(largeFont);
                    
                    Point deletedLabelExtent = gc.stringExtent(deletedLabel);
                    gc.drawString(deletedLabel, x - deletedLabelExtent.x / 2, y);
                    y += deletedLabelExtent.y;
                    
                    gc.setFont(baseFont);
                }
                
                // Marks the second cash page as the copy.
                if(page > 0)
                {
                    Point copyLabelExtent = gc.stringExtent(copyLabel);
                    gc.drawString(copyLabel, x - copyLabelExtent.x / 2, y);
                    y += copyLabelExtent.y;
                    
                    y += verticalSpace;
                }
                
                // With a day, the tournament name is in base font and the day in large font (cash
                // omits the day); without a day, the name itself is printed large.
                if(day != null && day.length() > 0)
                {
                    Point tournamentNameExtent = gc.stringExtent(tournamentName.toUpperCase());
                    gc.drawString(tournamentName.toUpperCase(), x - tournamentNameExtent.x / 2, y);
                    y += tournamentNameExtent.y;
                    
                    if(!isCash)
                    {
                        gc.setFont(largeFont);
                        
                        Point dayNameExtent = gc.stringExtent(day.toUpperCase());
                        gc.drawString(day.toUpperCase(), x - dayNameExtent.x / 2, y);
                        y += dayNameExtent.y;
         
                        gc.setFont(baseFont);
                    }
                }
                else
                {
                    gc.setFont(largeFont);

                    Point tournamentNameExtent = gc.stringExtent(tournamentName.toUpperCase());
                    gc.drawString(tournamentName.toUpperCase(), x - tournamentNameExtent.x / 2, y);
                    y += tournamentNameExtent.y;
    
                    gc.setFont(baseFont);
                }
    
                y += verticalSpace;
                // Break-up block: bold heading, then the previous table and seat in base font.
                if(sourceTableLabel != null)
                {
                    gc.setFont(boldFont);
                    
                    Point newAssignmentLabelExtent = gc.stringExtent(newAssignmentLabel);
                    gc.drawString(newAssignmentLabel, x - newAssignmentLabelExtent.x / 2, y);
                    y += newAssignmentLabelExtent.y;
                    
                    gc.setFont(baseFont);
                    
                    Point sourceTableLabelExtent = gc.stringExtent(sourceTableLabel);
                    gc.drawString(sourceTableLabel, x - sourceTableLabelExtent.x / 2, y);
                    y += sourceTableLabelExtent.y;
                
                    y += verticalSpace;
                }
                
                // Non-cash pages show two columns centred at one quarter and three quarters of the
                // width, e.g. width 600 gives x 300, table at 150 and seat at 450; cash centres
                // the seat alone.
                if(!isCash)
                {
                    Point tableLabelExtent = gc.stringExtent(tableLabel);
                    gc.drawString(tableLabel, x - tableLabelExtent.x / 2 - x / 2, y);
                }
                
                Point seatLabelExtent = gc.stringExtent(seatLabel);
                gc.drawString(seatLabel, x - seatLabelExtent.x / 2 + (isCash ? 0 : x / 2), y);
                y += seatLabelExtent.y;
            
                gc.setFont(extraLargeFont);
                
                // table must be non-null on non-cash receipts and seat on every receipt, since
                // toString() is called on them.
                if(!isCash)
                {
                    Point tableExtent = gc.stringExtent(table.toString());
                    gc.drawString(table.toString(), x - tableExtent.x / 2 - x / 2, y);
                }
                
                Point seatExtent = gc.stringExtent(seat.toString());
                gc.drawString(seat.toString(), x - seatExtent.x / 2 + (isCash ? 0 : x / 2), y);
                y += seatExtent.y;
            
                gc.setFont(baseFont);
    
                // QR code and app badge are printed only when this is not a break-up receipt.
                if(sourceTableLabel == null && qr != null)
                {
                    y += verticalSpace;
                    
                    gc.drawImage(qr, x - qr.getBounds().width / 2, y);
                    y += qr.getBounds().height;
                    
                    if(getApp != null)
                    {
                        gc.drawImage(getApp, x - getApp.getBounds().width / 2, y);
                        y += getApp.getBounds().height;
                    }
                }
                
                // Footer appears on the first page only, in small font after a double gap.
                if(page <= 0 && footerLines != null)
                {
                    gc.setFont(smallFont);
     
                    y += verticalSpace * 2;

                    for(String line : footerLines)
                    {
                        if(line != null)
                        {
                            // Placeholders are filled with the current date and time in the
                            // default locale's short formats.
                            line = 
                                line.replaceAll("\\[date\\]", DateTimeFormat.shortDate().print(now)).
                                replaceAll("\\[time\\]", DateTimeFormat.shortTime().print(now));
                            // Lines longer than 44 characters are cut to their first 44.
                            line = line.length() < 44 ? line : line.substring(0, 44);
                            Point lineExtent = gc.stringExtent(line);
                            gc.drawString(line, x - lineExtent.x / 2, y);
                            y += lineExtent.y;
                        }
                    }
                    gc.setFont(baseFont);
                }
                
                // terminate the page
                printer.endPage();
            }
        }
        
        // The buffet page is printed only if requested and the printer accepts a new page.
        if(printBuffetTicket && printer.startPage())
        {
            int y = verticalSpace;
            
            int x = printer.getClientArea().width / 2;

            Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
            gc.drawString(clubName.toUpperCase(), x - clubNameExtent.x / 2, y);
            y += clubNameExtent.y;
            y += verticalSpace;

            Point lastNameExtent = gc.stringExtent(lastName.toUpperCase());
            gc.drawString(lastName.toUpperCase(), x - lastNameExtent.x / 2, y);
            y += lastNameExtent.y;
            
            Point firstNameExtent = gc.stringExtent(firstName.toUpperCase());
            gc.drawString(firstName.toUpperCase(), x - firstNameExtent.x / 2, y);
            y += firstNameExtent.y;
            
            y += verticalSpace;

            Point dateLabelExtent = gc.stringExtent(dateLabel);
            gc.drawString(dateLabel, x - dateLabelExtent.x / 2, y);
            y += dateLabelExtent.y;
            
            y += verticalSpace;

            gc.setFont(largeFont);
            
            Point ticketBuffetExtent = gc.stringExtent(buffetLabel);
            gc.drawString(buffetLabel, x - ticketBuffetExtent.x / 2, y);
            y += ticketBuffetExtent.y;

            gc.setFont(baseFont);

            y += verticalSpace;
            
            Point tournamentNameExtent = gc.stringExtent(tournamentName.toUpperCase());
            gc.drawString(tournamentName.toUpperCase(), x - tournamentNameExtent.x / 2, y);
            y += tournamentNameExtent.y;
            
            if(day != null && day.length() > 0)
            {
                Point dayNameExtent = gc.stringExtent(day.toUpperCase());
                gc.drawString(day.toUpperCase(), x - dayNameExtent.x / 2, y);
                y += dayNameExtent.y;
            }

            y += verticalSpace;

            // The barcode is drawn only if its conversion produced image data; the card number
            // text below is printed either way.
            if(barcode != null)
            {
                gc.drawImage(barcode, x - barcode.getBounds().width / 2, y);
                y += barcode.getBounds().height;
            }

            gc.setFont(smallFont);

            // cardNumber must be non-null here, since it is upper-cased.
            Point cardNumberExtent = gc.stringExtent(cardNumber.toUpperCase());
            gc.drawString(cardNumber.toUpperCase(), x - cardNumberExtent.x / 2, y);
            
            gc.setFont(baseFont);
            printer.endPage();
        }
        // Ends the job after every page, sending the accumulated pages to the printer.
        printer.endJob();

        // Fonts and GC belong to the printer device, so they are released before the printer
        // itself, which is disposed last.
        baseFont.dispose();
        boldFont.dispose();
        largeFont.dispose();
        extraLargeFont.dispose();
        smallFont.dispose();
        gc.dispose();

        if(barcode != null)
            barcode.dispose();
        
        if(getApp != null)
            getApp.dispose();
        
        if(qr != null)
            qr.dispose();
        
        if(logo != null)
            logo.dispose();
        
        printer.dispose();
    }



}
