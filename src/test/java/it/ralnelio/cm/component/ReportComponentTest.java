/*
 * Builds data once through the v2 REST API with an admin token, then calls the exporters of the
 * reportComponent bean directly. Each export is written to a temporary folder and read back with
 * Apache POI or as CSV lines. Setup makes four players, a two-day tournament with a rebuy and two
 * eliminations that is ended and has its rewards recalculated, a team of two, a league over the
 * tournament whose ranking is rebuilt in the background and polled, and a cash table. The tests
 * share these ids through static fields, and only the redraw test adds data of its own; the last
 * test checks that the export refused over HTTP leaves no file.
 */
package it.ralnelio.cm.component;

import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.ralnelio.cm.data.SearchField;
import it.ralnelio.cm.data.SearchOptions;
import it.ralnelio.cm.launcher.TestServer;
import it.ralnelio.cm.platform.PreferenceService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.ClientResponse;

/**
 * The exports of the reportComponent bean, on data made over the REST API as the web pages make it: four
 * players (two in a team), a tournament of two days played to its end, a league over it and a cash table.
 * The demo licence refuses the exports over HTTP, so the files are written from behind that check.
 */
public class ReportComponentTest {

	/**
	 * As a class rule the folder exists before the BeforeClass method runs and is removed after
	 * all tests.
	 */
	@ClassRule
	public static final TemporaryFolder DIR = new TemporaryFolder();
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * The admin token from setup, used by rest and by the licence test.
	 */
	private static String token;
	private static ReportComponent reports;
	private static Path dir;
	/**
	 * Player ids in the order of names; index 3 is Dario, whose purchases the CSV test exports.
	 */
	private static long[] players = new long[4];
	private static long tournament, day1, day2, league;

	@BeforeClass
	public static void playATournament() throws Exception {
		TestServer.start();
		token = TestServer.login("admin");
		reports = TestServer.bean("reportComponent", ReportComponent.class);
		dir = DIR.getRoot().toPath();
		String[][] names = { { "Anna", "Zeta", "F" }, { "Bruno", "Alfa", "M" }, { "Carla", "Mori", "F" }, { "Dario", "Bianchi", "M" } };
		// Id 0 in the path creates a new player; the club cards RPTA to RPTD come from 'A' + i and
		// identify the players in the sheets.
		for (int i = 0; i < 4; i++)
			players[i] = rest("PUT", "/api/v2/players/0", "{\"firstName\":\"" + names[i][0] + "\",\"lastName\":\"" + names[i][1]
					+ "\",\"gender\":\"" + names[i][2] + "\",\"clubCard\":\"RPT" + (char) ('A' + i) + "\"}").get("id").asLong();
		JsonNode t = newTournament("RPT Cup");
		tournament = t.get("id").asLong();
		// Shares 0.7 and 0.3 with value 0; the recalculation after the end fills in the values
		// that the prize test compares.
		rest("PUT", "/api/v2/tournaments/" + tournament + "/rewards",
				"[{\"position\":1,\"share\":0.7,\"value\":0,\"fixed\":false},{\"position\":2,\"share\":0.3,\"value\":0,\"fixed\":false}]");
		// newTournament asks for one first day, read here as day1; add?next=true adds day2 after
		// it.
		day1 = rest("GET", "/api/v2/days?tid=" + tournament, null).get(0).get("id").asLong();
		day2 = rest("GET", "/api/v2/days/add?next=true&tid=" + tournament, null).get("id").asLong();
		rest("GET", "/api/v2/days/" + day1 + "/start", null);
		long[] perfs = new long[4];
		for (int i = 0; i < 4; i++)
			perfs[i] = register(day1, t, players[i]);
		// Dario is out and buys back in
		rest("GET", "/api/v2/days/" + day1 + "/performances/" + perfs[3] + "/eliminate?by=" + perfs[0], null);
		// The body is the rebuy's id as plain text, so Dario has a buy-in and one paid rebuy.
		rest("POST", "/api/v2/days/" + day1 + "/performances/" + perfs[3] + "/purchases?payment=paid", t.get("additions").get(0).get("id").asText());
		// Day 1 chips rank Anna 20000, Carla 11000, Bruno 9000 and Dario 5000, the order the day
		// standings test expects.
		int[] chips = { 20000, 9000, 11000, 5000 };
		for (int i = 0; i < 4; i++)
			setChips(day1, perfs[i], chips[i]);
		rest("GET", "/api/v2/days/" + day1 + "/end_day", null);
		rest("GET", "/api/v2/days/" + day2 + "/start", null);
		// Day 2 chips, after which Bruno is eliminated by Anna.
		int[] chips2 = { 22000, 5000, 13000, 8000 };
		for (int i = 0; i < 4; i++)
			setChips(day2, perfs[i], chips2[i]);
		rest("GET", "/api/v2/days/" + day2 + "/performances/" + perfs[1] + "/eliminate?by=" + perfs[0], null);
		rest("GET", "/api/v2/days/" + day2 + "/end_day", null);
		rest("GET", "/api/v2/tournaments/" + tournament + "/end", null);
		rest("GET", "/api/v2/tournaments/" + tournament + "/rewards/recalc", null);
		// A registration without a team takes the player out of his team: the team is formed afterwards
		rest("GET", "/api/v2/teams/create?name=RPTReds", null);
		rest("GET", "/api/v2/teams/RPTReds/edit?pids=" + players[0] + "&pids=" + players[2], null);
		// The formula 100/pos gives 100, 50, 33 and 25 for positions 1 to 4, as the ranking test
		// reads them, and the team holds 100 + 50 = 150.
		league = rest("PUT", "/api/v2/leagues/0", "{\"id\":0,\"name\":\"RPT League\",\"status\":\"active\",\"pointsFormula\":\"100/pos\","
				+ "\"teamEnabled\":true,\"standingsLayoutId\":1,\"provision\":false}").get("id").asLong();
		rest("GET", "/api/v2/leagues/" + league + "/add?tournament=" + tournament, null);
		rest("GET", "/api/v2/leagues/" + league + "/recalculate_ranking", null);
		// Polls every 100 ms and stops after 100 tries (10 seconds) or once the server reports the
		// recalculation done.
		for (int i = 0; i < 100 && !rest("GET", "/api/v2/leagues/" + league + "/ranking_recalculation_done", null).asBoolean(); i++)
			Thread.sleep(100);
		// The cash stats test reads these blinds as 1.00/2.00, along with minLevel 50, maxLevel
		// 500 and feePercent 0.05.
		rest("PUT", "/api/v2/cash/0?sb=100&bb=200&ts=9", "{\"id\":0,\"name\":\"RPT Cash\",\"status\":\"scheduled\",\"game\":{\"id\":1},"
				+ "\"dailyLevels\":1,\"taxValue\":0,\"feeValue\":0,\"minLevel\":50,\"maxLevel\":500,\"rebuyLevel\":100,\"feePercent\":0.05}");
	}

	@Test
	public void playersToExcelFollowTheSearchAndTheOrder() throws Exception {
		// Searching "rpt" in the club card field alone matches only these four players.
		SearchOptions options = new SearchOptions();
		options.setFileUri(uri("players.xlsx"));
		options.setText("rpt");
		options.setSearchFields(Collections.singletonList(SearchField.CLUBCARD));
		// The expected rows run by last name from A to Z.
		assertTrue(reports.savePlayersToExcel(options, "lastName", true, 0, 100));
		Workbook book = read("players.xlsx");
		assertTrue(book instanceof XSSFWorkbook);
		assertEquals("[[CLUB CARD, LAST NAME, FIRST NAME], [RPTB, ALFA, BRUNO], [RPTD, BIANCHI, DARIO], [RPTC, MORI, CARLA], [RPTA, ZETA, ANNA]]",
				cells(book.getSheetAt(0), 0, 3).toString());
	}

	@Test
	public void tournamentStatsCountEntriesAndRebuys() throws Exception {
		// Filtering on the name "RPT Cup" keeps only this tournament: a header and one data row.
		assertTrue(reports.saveTournamentsStatsToExcel(uri("stats.xls"), null, null, null, 0, "RPT Cup", 0, 100));
		Sheet sheet = read("stats.xls").getSheetAt(0);
		assertEquals(2, sheet.getPhysicalNumberOfRows());
		Row row = sheet.getRow(1);
		assertEquals("RPT Cup", row.getCell(0).getStringCellValue());
		assertEquals("ENTRIES", sheet.getRow(0).getCell(3).getStringCellValue());
		// Four entries, and the one rebuy bought by Dario.
		assertEquals(4, row.getCell(3).getNumericCellValue(), 0);
		assertEquals("REBUY", sheet.getRow(0).getCell(13).getStringCellValue());
		assertEquals(1, row.getCell(13).getNumericCellValue(), 0);
	}

	@Test
	public void cashTableStatsShowBlindsAndLimits() throws Exception {
		assertTrue(reports.saveCashTableStatsToExcel(uri("cash.xls"), null, null, null, 0, "RPT Cash", 0, 100));
		Workbook book = read("cash.xls");
		assertTrue(book instanceof HSSFWorkbook);
		Row row = book.getSheetAt(0).getRow(1);
		assertEquals("RPT Cash", row.getCell(0).getStringCellValue());
		// The pattern lets any non-digit characters, such as a currency sign, stand before each
		// amount.
		assertTrue(row.getCell(1).getStringCellValue(), row.getCell(1).getStringCellValue().matches("\\D*1\\.00/\\D*2\\.00"));
		assertEquals(50, row.getCell(2).getNumericCellValue(), 0);
		assertEquals(500, row.getCell(3).getNumericCellValue(), 0);
		assertEquals(0.05, row.getCell(5).getNumericCellValue(), 1e-9);
	}

	@Test
	public void prizesListThePoolShares() throws Exception {
		// A header row, then one row per rewarded position.
		assertTrue(reports.savePrizesToExcel(uri("prizes.xls"), tournament));
		JsonNode rewards = rest("GET", "/api/v2/tournaments/" + tournament + "/rewards", null);
		Sheet sheet = read("prizes.xls").getSheetAt(0);
		assertEquals(3, sheet.getPhysicalNumberOfRows());
		for (int i = 1; i <= 2; i++) {
			assertEquals(i, sheet.getRow(i).getCell(1).getNumericCellValue(), 0);
			// Each value must equal the one the REST API reports after the recalculation.
			assertEquals(rewards.get(i - 1).get("value").asDouble(), sheet.getRow(i).getCell(2).getNumericCellValue(), 0.001);
		}
		assertTrue(sheet.getRow(1).getCell(2).getNumericCellValue() > 0);
	}

	@Test
	public void rewardedPlayersAreTheWinners() throws Exception {
		assertTrue(reports.saveRewardedToExcel(uri("rewarded.xls"), tournament));
		Sheet sheet = read("rewarded.xls").getSheetAt(0);
		// Position numbers print as 1.0 and 2.0 because Cell.toString writes numeric cells as
		// doubles.
		assertEquals("[[1.0, RPTA, ZETA], [2.0, RPTC, MORI]]", cells(sheet, 1, 3).subList(1, 3).toString());
		// The winner's amount in column 5 exceeds the runner-up's.
		assertTrue(sheet.getRow(1).getCell(5).getNumericCellValue() > sheet.getRow(2).getCell(5).getNumericCellValue());
	}

	@Test
	public void standingsOfTheEndedDayFollowTheChips() throws Exception {
		// true exports the day; the same method with false below exports the tournament.
		assertTrue(reports.saveStandingsToExcel(uri("day.xls"), day1, true));
		Sheet sheet = read("day.xls").getSheetAt(0);
		assertEquals("[[CLUB CARD, LAST NAME], [RPTA, ZETA], [RPTC, MORI], [RPTB, ALFA], [RPTD, BIANCHI]]", cells(sheet, 0, 2).toString());
		// Dario's rebuy
		assertEquals(1, sheet.getRow(4).getCell(7).getNumericCellValue(), 0);
	}

	@Test
	public void standingsOfTheTournamentHoldEveryEntryAndThePrizes() throws Exception {
		assertTrue(reports.saveStandingsToExcel(uri("tournament.xls"), tournament, false));
		Sheet sheet = read("tournament.xls").getSheetAt(0);
		// A header plus one row for each of the four entries.
		assertEquals(5, sheet.getPhysicalNumberOfRows());
		double prizes = 0;
		List<String> cards = new ArrayList<>();
		for (int i = 1; i <= 4; i++) {
			cards.add(sheet.getRow(i).getCell(0).getStringCellValue());
			// Column 11 is summed over every entry to compare with the tournament's prize pool.
			prizes += sheet.getRow(i).getCell(11).getNumericCellValue();
		}
		Collections.sort(cards);
		assertEquals("[RPTA, RPTB, RPTC, RPTD]", cards.toString());
		assertEquals(rest("GET", "/api/v2/tournaments/" + tournament, null).get("prizePool").asDouble(), prizes, 0.001);
	}

	@Test
	public void leagueAndTeamRankingsFollowThePoints() throws Exception {
		assertTrue(reports.saveRankingToExcel(uri("ranking.xls"), league));
		// Dario and Bruno have no team, so their team cell is empty.
		assertEquals("[[RPTA, ZETA, ANNA, RPTReds, 1.0, 100.0], [RPTC, MORI, CARLA, RPTReds, 1.0, 50.0], "
				+ "[RPTD, BIANCHI, DARIO, , 1.0, 33.0], [RPTB, ALFA, BRUNO, , 1.0, 25.0]]",
				cells(read("ranking.xls").getSheetAt(0), 0, 6).subList(1, 5).toString());
		assertTrue(reports.saveTeamRankingToExcel(uri("teams.xls"), league));
		// The team's points are the sum of its members': 100 + 50.
		assertEquals("[[TEAM, POINTS], [RPTReds, 150.0]]", cells(read("teams.xls").getSheetAt(0), 0, 2).toString());
	}

	@Test
	public void csvExportsListPurchasesAndRegistrations() throws Exception {
		// Dario's purchases: a header, the 100 buy-in and the 50 rebuy, three lines.
		assertTrue(reports.saveAllPlayerPurchasesToCSV(uri("dario.csv"), players[3]));
		List<String> lines = Files.readAllLines(dir.resolve("dario.csv"), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		assertTrue(lines.get(1), lines.get(1).matches("\"RPTD\";.*\"BIANCHI\";\"DARIO\";.*\"RPT Cup\";\"Day 1\";\"buyin\";\"100.*"));
		assertTrue(lines.get(2), lines.get(2).matches(".*\"Day 1\";\"rebuy\";\"50.*"));
		assertTrue(reports.saveRegistrationsToCSV(uri("registrations.csv"), tournament));
		lines = Files.readAllLines(dir.resolve("registrations.csv"), StandardCharsets.UTF_8);
		// A header plus the four registrations.
		assertEquals(5, lines.size());
		assertTrue(lines.get(1), lines.get(1).startsWith("\"ZETA ANNA\";\"1\";"));
		assertTrue(reports.savePurchasesToCSV(uri("purchases.csv"), tournament));
		lines = Files.readAllLines(dir.resolve("purchases.csv"), StandardCharsets.UTF_8);
		// A header, four buy-ins and one rebuy make six lines; the last is Dario's rebuy of 50.
		assertEquals(6, lines.size());
		assertTrue(lines.get(5), lines.get(5).matches("\"BIANCHI DARIO\";\"1\";.*\"rb\";\"50.*"));
	}

	@Test
	public void redrawWritesThreeDocumentsInTheirOrders() throws Exception {
		// A fresh tournament, so its day can be started and played without touching the ended one.
		JsonNode t = newTournament("RPT Redraw");
		long day = rest("GET", "/api/v2/days?tid=" + t.get("id").asLong(), null).get(0).get("id").asLong();
		rest("GET", "/api/v2/days/" + day + "/start", null);
		// Chips of 12000, 3000 and 7000 order the players by points as Zeta, Mori, Alfa.
		int[] chips = { 12000, 3000, 7000 };
		for (int i = 0; i < 3; i++)
			setChips(day, register(day, t, players[i]), chips[i]);
		// One call writes three documents named after redraw.docx, one each by name, by points and
		// by seat, read back below.
		assertTrue(reports.saveRedrawToWord(uri("redraw.docx"), day));
		assertEquals("[Name, ALFA Bruno, MORI Carla, ZETA Anna]", redrawColumn("redraw by name.docx", 1).toString());
		assertEquals("[Name, ZETA Anna, MORI Carla, ALFA Bruno]", redrawColumn("redraw by points.docx", 1).toString());
		List<String> seats = redrawColumn("redraw by seat.docx", 2).subList(1, 4);
		List<String> sorted = new ArrayList<>(seats);
		// Seats are compared by the number from their third character on; sorting a copy and
		// comparing proves the document is in seat order.
		sorted.sort((a, b) -> Integer.parseInt(a.substring(2)) - Integer.parseInt(b.substring(2)));
		assertEquals(sorted, seats);
	}

	@Test
	public void exportsAreRefusedOnTheDemoLicence() throws Exception {
		// Both kinds of export are off; setting exports.players turns on only the players export.
		assertEquals("{\"players\":false,\"everythingElse\":false}", call("/api/v2/reports/enabled", token).get(String.class));
		TestServer.bean("preferenceService", PreferenceService.class).setValue("exports.players", "true");
		assertEquals("{\"players\":true,\"everythingElse\":false}", call("/api/v2/reports/enabled", token).get(String.class));
		// The body is the target file URI; the refusal comes back as 500 naming
		// IllegalStateException.
		ClientResponse refused = call("/api/v2/reports/prizes_xls?tournament=" + tournament, token).put(ClientResponse.class, uri("refused.xls"));
		assertEquals(500, refused.getStatus());
		assertTrue(refused.getEntity(String.class).contains("IllegalStateException"));
		assertFalse(new File(dir.toFile(), "refused.xls").exists());
	}

	private static JsonNode rest(String method, String path, String body) throws Exception {
		// Asking for a String makes a status of 300 or more throw instead of being parsed.
		return JSON.readTree(body == null ? call(path, token).method(method, String.class) : call(path, token).method(method, String.class, body));
	}

	private static JsonNode newTournament(String name) throws Exception {
		// One buy-in (100 plus a 10 fee, 10000 points) and a rebuy (50 plus 5, 5000 points, at
		// most 2); numDay1=1 makes the single first day that callers read.
		JsonNode t = rest("PUT", "/api/v2/tournaments/0?numDay1=1", "{\"id\":0,\"name\":\"" + name + "\",\"status\":\"scheduled\",\"game\":{\"id\":1},"
				+ "\"dailyLevels\":10,\"taxValue\":0,\"feePercent\":0,\"feeValue\":0,"
				+ "\"buyIns\":[{\"id\":0,\"type\":\"bi\",\"amount\":100,\"fee\":10,\"points\":10000}],"
				+ "\"additions\":[{\"id\":0,\"type\":\"rb\",\"amount\":50,\"fee\":5,\"points\":5000,\"max\":2}]}");
		// Two blind levels of 20 minutes each.
		rest("PUT", "/api/v2/tournaments/" + t.get("id").asLong() + "/levels",
				"[{\"number\":1,\"smallBlind\":50,\"bigBlind\":100,\"minutes\":20},{\"number\":2,\"smallBlind\":100,\"bigBlind\":200,\"minutes\":20}]");
		return t;
	}

	private static long register(long day, JsonNode t, long player) throws Exception {
		// Id 0 creates a performance with a paid registration on the tournament's first buy-in;
		// the returned id is used for chips and eliminations.
		return rest("PUT", "/api/v2/days/" + day + "/performances/0", "{\"id\":0,\"registration\":{\"id\":0,\"buyInId\":"
				+ t.get("buyIns").get(0).get("id").asLong() + ",\"payment\":\"paid\",\"player\":{\"id\":" + player + "}}}").get("id").asLong();
	}

	private static void setChips(long day, long perf, int chips) throws Exception {
		// Reads the whole performance and writes it back with only points changed.
		ObjectNode p = (ObjectNode) rest("GET", "/api/v2/days/" + day + "/performances/" + perf, null);
		rest("PUT", "/api/v2/days/" + day + "/performances/" + perf, p.put("points", chips).toString());
	}

	private static String uri(String name) {
		// The exporters take the target as a file URI string.
		return dir.resolve(name).toUri().toString();
	}

	private static Workbook read(String name) throws Exception {
		try (FileInputStream in = new FileInputStream(dir.resolve(name).toFile())) {
			// WorkbookFactory opens both .xls and .xlsx files, so the tests can check which
			// workbook type each export produced.
			return WorkbookFactory.create(in);
		}
	}

	/** The first n cells of each row, as text. */
	private static List<List<String>> cells(Sheet sheet, int from, int n) {
		// Every row, header included, is listed; from is the first column read, so from 1 skips
		// column 0, and a missing cell is kept as null.
		List<List<String>> rows = new ArrayList<>();
		for (Row row : sheet) {
			List<String> texts = new ArrayList<>();
			for (int c = from; c < from + n; c++) {
				Cell cell = row.getCell(c);
				texts.add(cell == null ? null : cell.toString());
			}
			rows.add(texts);
		}
		return rows;
	}

	private static List<String> redrawColumn(String file, int column) throws Exception {
		// The given column of every row of the first table, header included.
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(dir.resolve(file).toFile()))) {
			List<String> texts = new ArrayList<>();
			for (XWPFTableRow row : doc.getTables().get(0).getRows())
				texts.add(row.getCell(column).getText());
			return texts;
		}
	}
}
