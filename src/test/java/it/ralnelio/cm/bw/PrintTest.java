/*
 * Calls the print functions of BrowserFunctions with positional Object arrays shaped like those
 * the pages pass. Each print is captured by PrintedPdf.of, and its page count, text and image
 * count are checked. The ticket printer is chosen once for the class in a settings file at a
 * temporary path, named through the bw_settings_file system property.
 */
package it.ralnelio.cm.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import it.ralnelio.cm.platform.PrintedPdf;

/**
 * The browser window's print functions, called with the arguments its pages pass (numbers come as
 * doubles), on the ticket printer chosen in its settings.
 */
public class PrintTest {

	/**
	 * Writes a minimal settings document, sets bw_settings_file to it, then builds the Settings
	 * object and saves the printer name.
	 */
	@BeforeClass
	public static void chooseTicketPrinter() throws Exception {
		Path file = Files.createTempFile("bw-settings", ".xml");
		Files.write(file, "<settings/>".getBytes());
		System.setProperty("bw_settings_file", file.toString());
		Settings settings = new Settings();
		settings.setTicketPrinterName(PrintedPdf.PRINTER);
		settings.save();
	}

	@Test
	public void registrationTicketsForATournamentWithBuffetAndForCash() throws Exception {
		// Numbers are passed as doubles (3d, 7d, 12d); the last argument holds two lines split by
		// a backspace character, each printed as its own starred line.
		PrintedPdf t = PrintedPdf.of(() -> BrowserFunctions.printRegistration(new Object[] { "Club Prt", null, "CPT",
				"Spring Cup", "Day 1A", "Ada", "Byron", "Again", "Rebuy", "€ 50.00", "10,000", 3d, 7d, true, 12d, 0d, true,
				false, "PRTREG1", "Thanks [date]", 4d, false, "Bounty JP\bHigh hand" }));
		// The ticket takes two pages, and the checks below find text from across both, such as the
		// buffet line before the tournament name.
		assertEquals(2, t.pages);
		for (String s : new String[] { "BYRON", "No. 4", "*** Bounty JP ***", "*** High hand ***", "10,000", "Again",
				"DAY 1A", "TABLE", "Thanks", "BUFFET\nSPRING CUP" })
			assertTrue(s + " in " + t.text, t.text.contains(s));

		// The cash ticket passes an empty day and stack, and null in the last slot.
		PrintedPdf cash = PrintedPdf.of(() -> BrowserFunctions.printRegistration(new Object[] { "Club Prt", null, "CPT",
				"Cash 1/2", "", "Ada", "Byron", "Again", "Rebuy", "€ 100.00", "", 0d, 5d, false, 0d, 20d, true, true,
				"PRTREG1", null }));
		assertEquals(2, cash.pages);
		// For cash the text names the rebuy rather than the re-entry and prints no table.
		assertTrue(cash.text, cash.text.contains("Rebuy") && !cash.text.contains("Again") && !cash.text.contains("TABLE"));
		assertTrue(cash.text, cash.text.contains("Total credits: 20") && cash.text.contains("*** COPY ***"));
	}

	@Test
	public void boughtCreditsReceiptWithItsCopy() throws Exception {
		// A total of 125 credits with 25 bought; the flags give a second page, which carries the
		// copy mark.
		PrintedPdf p = PrintedPdf.of(() -> BrowserFunctions.printBoughtCredits(
				new Object[] { "Club Prt", null, "PRTCRED", "Ada", "Byron", 125d, 25d, false, true }));
		assertEquals(2, p.pages);
		assertTrue(p.text, p.text.contains("Credits bought: 25") && p.text.contains("Total credits: 125"));
		assertTrue(p.text, p.text.contains("*** COPY ***") && p.text.contains("PRTCRED"));
	}

	@Test
	public void temporaryCardWithBarcodeAndQrCode() throws Exception {
		// A single page, with the text in upper case.
		PrintedPdf p = PrintedPdf.of(() -> BrowserFunctions.printCard(new Object[] { "Club Prt", "CPT", "PRTCARD", "Ada", "Byron" }));
		assertEquals(1, p.pages);
		assertTrue(p.text, p.text.contains("TEMPORARY CARD") && p.text.contains("CLUB PRT") && p.text.contains("PRTCARD"));
		// the barcode, the QR code and the app badge under it
		assertEquals(3, p.images);
	}

	@Test
	public void voucherTicketIsOnePicture() throws Exception {
		// The voucher passes null in the second slot, like the registration ticket.
		PrintedPdf p = PrintedPdf.of(() -> BrowserFunctions.printTicket(
				new Object[] { "Club Prt", null, "Spring Cup", "PRTTICK", "Ada", "Byron", "€ 200" }));
		// drawn as one turned picture, so the PDF holds no text
		assertEquals(1, p.pages);
		assertEquals(1, p.images);
	}
}
