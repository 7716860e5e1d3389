/*
 * Drives printing end to end: each test chooses printers through Settings, builds a started
 * tournament day with one seated player over the REST API, then captures what a request prints
 * through PrintedPdf.of and checks its page count and text. The purchases printer takes rebuy
 * receipts and the table break-ups printer the new-seat slips, while an empty name leaves a
 * printer out. The login token and a name counter are shared static state, and noPrinters empties
 * both printers once the class is done.
 */
package it.ralnelio.cm.launcher;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.ralnelio.cm.platform.PrintService;
import it.ralnelio.cm.platform.PrintedPdf;

/**
 * The server's printing: the desktop program's print service found through JNDI prints on the
 * printers chosen in the launcher's settings.
 */
public class PrintServiceProviderTest {

	private static final ObjectMapper mapper = new ObjectMapper();
	private static String token;
	/**
	 * Bumped on each seatedPlayer call so every tournament name differs, e.g. PSP Cup 1, then PSP
	 * Cup 2.
	 */
	private static int count;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		token = TestServer.login("admin");
	}

	@AfterClass
	public static void noPrinters() throws Exception {
		// Leaves both printers empty in the settings file, so other classes sharing this JVM's
		// home print nothing.
		choosePrinters("", "");
	}

	/**
	 * Writes both names to the settings file at once; an empty string means no printer for that
	 * kind of slip.
	 */
	private static void choosePrinters(String purchases, String tableBreakUps) throws Exception {
		Settings settings = new Settings();
		settings.setPurchasesPrinter(purchases);
		settings.setTableBreakUpsPrinter(tableBreakUps);
		settings.save();
	}

	private static JsonNode json(String s) {
		try {
			return mapper.readTree(s);
		} catch (Exception ex) {
			// The raw text goes into the exception, so an error page returned in place of JSON
			// shows in the failure.
			throw new IllegalStateException(s, ex);
		}
	}

	/** A started day of a new tournament with one player seated: day, performance and rebuy ids. */
	private static long[] seatedPlayer(String card) {
		// Id 0 with numDay1=1 creates a new tournament with one day, one buy-in of type bi worth
		// 10000 points and one addition of type rb worth 5000 points, at most 3.
		JsonNode t = json(call("/api/v2/tournaments/0?numDay1=1", token).put(String.class, "{\"id\":0,\"name\":\"PSP Cup "
				+ ++count + "\",\"game\":{\"id\":1},\"dailyLevels\":10,\"feePercent\":0,\"feeValue\":0,\"taxValue\":0,"
				+ "\"guaranteed\":0,\"knockoutToken\":0,\"knockoutPercent\":0,\"satellite\":0,\"minLevel\":0,\"maxLevel\":0,"
				+ "\"rebuyLevel\":0,\"buyIns\":[{\"type\":\"bi\",\"amount\":50,\"fee\":5,\"points\":10000,\"max\":1}],"
				+ "\"additions\":[{\"type\":\"rb\",\"amount\":20,\"fee\":2,\"points\":5000,\"max\":3}]}"));
		// The first day listed for the new tournament is the one numDay1 made.
		long day = json(call("/api/v2/days?tid=" + t.get("id"), token).get(String.class)).get(0).get("id").asLong();
		// The tournament gets its single level before the day is started.
		call("/api/v2/tournaments/" + t.get("id") + "/levels", token).put(String.class,
				"[{\"number\":1,\"smallBlind\":100,\"bigBlind\":200,\"minutes\":20}]");
		call("/api/v2/days/" + day + "/start", token).get(String.class);
		JsonNode p = json(call("/api/v2/players/0", token).put(String.class,
				"{\"firstName\":\"Ada\",\"lastName\":\"Svcprint\",\"clubCard\":\"" + card + "\"}"));
		// Registers the player, paid, with the tournament's only buy-in and 10000 points.
		JsonNode perf = json(call("/api/v2/days/" + day + "/performances/0?points=10000", token).put(String.class,
				"{\"id\":0,\"registration\":{\"id\":0,\"buyInId\":" + t.get("buyIns").get(0).get("id")
						+ ",\"payment\":\"paid\",\"player\":{\"id\":" + p.get("id") + "}}}"));
		// Returned in this fixed order: day id, performance id, rebuy addition id.
		return new long[] { day, perf.get("id").asLong(), t.get("additions").get(0).get("id").asLong() };
	}

	@Test
	public void aRebuyPrintsItsReceiptAndCopyAndItsDeletionTheDeletedOne() throws Exception {
		// Only the purchases printer is set, so only receipts print.
		choosePrinters(PrintedPdf.PRINTER, "");
		long[] s = seatedPlayer("PSPRB1");
		String perf = "/api/v2/days/" + s[0] + "/performances/" + s[1];
		// The addition's id is the POST body; PrintedPdf.of captures what the call prints.
		PrintedPdf added = PrintedPdf.of(() -> call(perf + "/purchases?payment=paid", token).post(String.class, "" + s[2]));
		// Two pages: the receipt and its marked copy.
		assertEquals(2, added.pages);
		// 5,000 is the rb addition's points as printed and PSPRB1 the player's club card.
		assertTrue(added.text, added.text.contains("RB #1") && added.text.contains("5,000") && added.text.contains("PSPRB1"));
		assertTrue(added.text, added.text.contains("*** COPY ***") && !added.text.contains("DELETED"));

		// del=true removes the rebuy, and the slip it prints is marked DELETED.
		PrintedPdf deleted = PrintedPdf.of(() -> call(perf + "/addition/" + s[2] + "?del=true", token).get(String.class));
		assertTrue(deleted.text, deleted.text.contains("RB #1") && deleted.text.contains("*** DELETED ***"));
	}

	@Test
	public void closingATablePrintsTheNewSeatOfEachPlayer() throws Exception {
		// Only the break-ups printer is set.
		choosePrinters("", PrintedPdf.PRINTER);
		long[] s = seatedPlayer("PSPBU1");
		call("/api/v2/days/" + s[0] + "/add_table", token).get(String.class);
		call("/api/v2/days/" + s[0] + "/tables/1/close_start", token).get(String.class);
		// Only what close_done prints is captured; add_table and close_start run before it.
		PrintedPdf p = PrintedPdf.of(() -> call("/api/v2/days/" + s[0] + "/tables/1/close_done", token).get(String.class));
		assertEquals(1, p.pages);
		// The last name Svcprint is expected upper-cased on the slip.
		assertTrue(p.text, p.text.contains("SVCPRINT") && p.text.contains("NEW SEAT") && p.text.contains("From table 1, seat"));
	}

	@Test
	public void anEmptyPrinterNamePrintsNothing() throws Exception {
		choosePrinters("", "");
		PrintService service = TestServer.bean("printService", PrintService.class);
		// The bean named printService must be the launcher's provider for this case to mean
		// anything.
		assertTrue(service instanceof PrintServiceProvider);
		// With both names empty the call prints nothing, so PrintedPdf.of returns null.
		assertNull(PrintedPdf.of(() -> service.printAddition("Club", null, "Cup", "Day 1", "Ada", "Svcprint", 1L, "rb", 1, null,
				null, null, 1, 2, "PSPNONE", "€ 22", "5,000", null, true, false)));
	}
}
