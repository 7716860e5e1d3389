/*
 * Tests the paper messages sync with the external tables kept in an in-memory H2 database in
 * MSSQLServer mode. setUp saves connection preferences, builds an H2DAOFactory that gets the
 * program's PreferenceService by reflection, puts it into the factory field of each of the four
 * DAO beans and creates the tables; tearDown puts the SQL Server factory back. Tests either call
 * the DAOs directly or run PaperMessagesImpl's inner save tasks through run, which builds them by
 * reflection with the bean as their outer instance. Rows are read back through pm, which opens the
 * same named H2 database the DAOs reach.
 */
package it.ralnelio.cm.papermessages;

import static it.ralnelio.cm.launcher.TestServer.bean;
import static it.ralnelio.cm.launcher.TestServer.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.ralnelio.cm.component.PaperMessagesImpl;
import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.launcher.TestServer;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.service.PerformanceService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.ClientResponse;

/**
 * Paper messages, from behind the licence check (without a key PaperMessagesImpl returns early): the
 * work its save tasks and the DAOs do, on the program's beans. The room's SQL Server database is stood in
 * for by H2 in MSSQLServer mode holding the external tables; DAOFactory keeps reading its settings from the
 * preferences and only its SQL Server data source is replaced by H2's.
 */
public class PaperMessagesTest {

	/**
	 * The DAO beans whose factory field is swapped for the class and restored in tearDown.
	 */
	private static final String[] DAOS = { "paperMessagesCustomerDAO", "paperMessagesPhotoDAO", "paperMessagesTournamentDAO",
			"paperMessagesRegistrationDAO" };
	/**
	 * Audit columns every external table ends with; Cancellato is the soft-delete flag the tests
	 * read.
	 */
	private static final String TIMES = "DataTimeInserimento DATETIME, DataTimeModifica DATETIME, DataTimeCancellazione DATETIME, "
			+ "Cancellato BIT NOT NULL";
	/**
	 * sqlServer holds the bean's own factory for tearDown; h2 is the one swapped in.
	 */
	private static DAOFactory sqlServer, h2;
	/**
	 * Opens the same in-memory database as the H2 factory, to create the tables and read rows
	 * back.
	 */
	private static JdbcTemplate pm;
	private static PaperMessagesImpl paperMessages;
	private static Path pictureDir;
	private static String token;

	/** The room's database as H2 in MSSQLServer mode, named by the saved database name. */
	static class H2DAOFactory extends DAOFactory {
		@Override
		public Connection getConnection(String host, String dbName, String user, String password) throws SQLException {
			// The host is ignored and the saved database name picks the database, so pmdb matches
			// pm's URL. DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections;
			// without it the tables would vanish once the last connection closed.
			return DriverManager.getConnection("jdbc:h2:mem:" + dbName + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", user, password);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.start();
		token = TestServer.login("admin");
		PreferenceService prefs = bean("preferenceService", PreferenceService.class);
		// What the preferences dialog's Save writes; nothing listens at that host
		prefs.setValue("paperMessages.hostName", "127.0.0.1:1");
		// Must match the name in pm's URL below, since H2DAOFactory opens the database by this
		// name.
		prefs.setValue("paperMessages.dbName", "pmdb");
		prefs.setValue("paperMessages.user", "sa");
		prefs.setValue("paperMessages.password", "pmpw");
		h2 = new H2DAOFactory();
		// The private field is set as Spring would inject it, so the new factory reads the saved
		// values.
		field(DAOFactory.class, "preferenceService").set(h2, prefs);
		// Kept so tearDown can restore it.
		sqlServer = bean("paperMessagesDAOFactory", DAOFactory.class);
		for (String dao : DAOS)
			field(bean(dao, Object.class).getClass(), "paperMessagesDAOFactory").set(bean(dao, Object.class), h2);
		// Same URL and credentials that H2DAOFactory builds from the saved preferences, so both
		// reach one database.
		pm = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:pmdb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "pmpw"));
		// The tables are created once for the class and never emptied, so rows outlive each test;
		// ids in the 912000s keep the tests' rows apart.
		pm.execute("CREATE TABLE CLIENTI (IDCliente INT PRIMARY KEY, PlayerID VARCHAR(50), SerialeBadge VARCHAR(50), Cognome VARCHAR(100), "
				+ "Nome VARCHAR(100), Sesso VARCHAR(1), DataNascita DATETIME, CodComuneNascita VARCHAR(16), CodiceFiscale VARCHAR(16), "
				+ "Cellulare VARCHAR(50), EMail VARCHAR(100), CodComuneResidenza VARCHAR(16), Indirizzo VARCHAR(255), CAP VARCHAR(10), "
				+ "NoteCliente VARCHAR(1000), IDFoto INT, DataInserimento DATETIME, " + TIMES + ")");
		pm.execute("CREATE TABLE FOTO (IDFoto INT PRIMARY KEY, Descrizione VARCHAR(255), Foto VARBINARY, " + TIMES + ")");
		pm.execute("CREATE TABLE TORNEO (IDTorneo INT PRIMARY KEY, TournamentID VARCHAR(50), Code INT, Description VARCHAR(255), "
				+ "StartDate DATETIME, Buyin FLOAT, Fee FLOAT, RebuyAmount FLOAT, RebuyFee FLOAT, " + TIMES + ")");
		pm.execute("CREATE TABLE TORNEO_GIOCATORI (IDTorneoGiocatore INT PRIMARY KEY, TournamentPlayerID VARCHAR(50), "
				+ "TournamentID VARCHAR(50), PlayerID VARCHAR(50), ReEntry BIT, " + TIMES + ")");
		paperMessages = bean("paperMessages", PaperMessagesImpl.class);
		// Player pictures are resolved under this folder; p/pm.png is what the player test sets.
		pictureDir = Files.createTempDirectory("pm-pictures");
		Files.createDirectories(pictureDir.resolve("p"));
		// An 8 by 8 all-black PNG, enough for ImageIO.read to decode it back out of FOTO.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pictureDir.resolve("p/pm.png").toFile());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Puts each bean's own factory back, so later classes in the JVM reach the configured
		// server again.
		for (String dao : DAOS)
			field(bean(dao, Object.class).getClass(), "paperMessagesDAOFactory").set(bean(dao, Object.class), sqlServer);
	}

	/**
	 * getDeclaredField does not search superclasses, so the name must be declared on type itself.
	 */
	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Runs one of PaperMessagesImpl's save tasks, the work its public methods hand to the executor once licensed. */
	private static void run(String task, Object... args) throws Exception {
		// The task is an inner class found by name; its first declared constructor takes the outer
		// instance, then the task's own arguments in order.
		Constructor<?> c = Class.forName(PaperMessagesImpl.class.getName() + "$" + task).getDeclaredConstructors()[0];
		c.setAccessible(true);
		// E.g. run("SaveTournamentTask", t) builds {paperMessages, t} and calls run on this
		// thread.
		Object[] all = new Object[args.length + 1];
		all[0] = paperMessages;
		System.arraycopy(args, 0, all, 1, args.length);
		((Runnable) c.newInstance(all)).run();
	}

	/**
	 * Table and column are pasted into the SQL, so only literal names from this class are passed;
	 * more than one match fails, none returns null.
	 */
	private static Map<String, Object> row(String table, String column, Object id) {
		List<Map<String, Object>> rows = pm.queryForList("SELECT * FROM " + table + " WHERE " + column + " = ?", id);
		assertTrue(table + " " + id + ": " + rows, rows.size() <= 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Single quotes become double quotes so JSON can be written inline, a null body sends no
	 * entity, and any status other than 200 fails with the response text.
	 */
	private static JsonNode send(String method, String path, String body) throws Exception {
		ClientResponse r = body == null ? call("/api/v2" + path, token).method(method, ClientResponse.class)
				: call("/api/v2" + path, token).method(method, ClientResponse.class, body.replace('\'', '"'));
		String text = r.getEntity(String.class);
		assertEquals(method + " " + path + ": " + text, 200, r.getStatus());
		return new ObjectMapper().readTree(text);
	}

	/**
	 * Two buy-ins, 100 plus 10 and 150 plus 15, with re-entry after elimination; returns the new
	 * tournament's id.
	 */
	private static long tournament(String name) throws Exception {
		return send("PUT", "/tournaments/0", "{'id':0,'name':'" + name + "','game':{'id':1},'taxValue':0,'dailyLevels':4,"
				+ "'reEntryType':'eliminated','buyIns':[{'type':'bi','amount':100,'fee':10,'points':10000},"
				+ "{'type':'bi','amount':150,'fee':15,'points':15000}],'additions':[]}").get("id").asLong();
	}

	@Test
	public void theSavedPreferencesNameTheDatabaseAndTheCheckAnswersQuickly() throws Exception {
		// The DAOs reach the database the saved preferences name
		assertTrue(h2.checkConnection());
		// Both refused checks below must finish within 5 seconds together.
		long start = System.currentTimeMillis();
		// The Check button and the synchronization dialog's status, with the SQL Server driver: nothing listens
		assertFalse(paperMessages.checkConnection("127.0.0.1:1", "pmdb", "sa", "pmpw"));
		// The no-argument check uses the saved preferences, hence the same unreachable host.
		assertFalse(paperMessages.checkConnection());
		assertTrue(System.currentTimeMillis() - start < 5000);
		// An empty host is a configuration error, not reachable either
		assertFalse(paperMessages.checkConnection("", "pmdb", "sa", "pmpw"));
	}

	@Test
	public void aPlayerIsSavedWithItsPhotoUpdatedAndSoftDeleted() throws Exception {
		// MERGE keeps the location row from failing on a rerun; the player's lowercase pm milano
		// is expected to map to code PMM.
		new JdbcTemplate(bean("dataSource", DataSource.class)).update("MERGE INTO location (code, name) VALUES ('PMM', 'PM MILANO')");
		Player p = new Player(912001L, null, "PMC1", null, "Ada", "Paper");
		p.setGender(Gender.F);
		p.setBirthday(new LocalDate(1990, 5, 17));
		p.setLocation("pm milano");
		p.setPhone("555");
		p.setPicture("p/pm.png");
		run("SavePlayerTask", p, pictureDir.toString());
		// External ids are the local id prefixed with CM-, e.g. 912001 becomes CM-912001.
		Map<String, Object> c = row("CLIENTI", "PlayerID", "CM-912001");
		assertEquals("PMC1|Paper|Ada|F|555|PMM", c.get("SerialeBadge") + "|" + c.get("Cognome") + "|" + c.get("Nome") + "|"
				+ c.get("Sesso") + "|" + c.get("Cellulare") + "|" + c.get("CodComuneResidenza"));
		// Compared as epoch millis, since the column comes back as a java.util.Date.
		assertEquals(new LocalDate(1990, 5, 17).toDate().getTime(), ((Date) c.get("DataNascita")).getTime());
		Map<String, Object> photo = row("FOTO", "IDFoto", c.get("IDFoto"));
		assertEquals("Ada Paper", photo.get("Descrizione"));
		assertNotNull(ImageIO.read(new ByteArrayInputStream((byte[]) photo.get("Foto"))));
		// Saved again without a picture: the same row is updated and its photo soft-deleted
		p.setLastName("Paperedit");
		p.setPicture(null);
		run("SavePlayerTask", p, pictureDir.toString());
		c = row("CLIENTI", "PlayerID", "CM-912001");
		assertEquals("Paperedit", c.get("Cognome"));
		// IDFoto 0 means the player has no photo.
		assertEquals(0, c.get("IDFoto"));
		// The old photo row remains, only flagged.
		assertEquals(true, row("FOTO", "IDFoto", photo.get("IDFoto")).get("Cancellato"));
		assertEquals(false, c.get("Cancellato"));
		// deletePlayer's work
		bean("paperMessagesCustomerDAO", CustomerDAO.class).delete("912001");
		c = row("CLIENTI", "PlayerID", "CM-912001");
		assertEquals(true, c.get("Cancellato"));
		assertNotNull(c.get("DataTimeCancellazione"));
	}

	@Test
	public void aTournamentIsSavedUpdatedAndSoftDeletedWithItsRegistrations() throws Exception {
		// Made over REST so the task reads it from the local store.
		long t = tournament("PM Paper");
		run("SaveTournamentTask", t);
		Map<String, Object> row = row("TORNEO", "TournamentID", "CM-" + t);
		// The highest buy-in, repeated as re-entry since the tournament allows re-entries
		assertEquals("PM Paper|" + t + "|150.0|15.0|150.0|15.0", row.get("Description") + "|" + row.get("Code") + "|" + row.get("Buyin")
				+ "|" + row.get("Fee") + "|" + row.get("RebuyAmount") + "|" + row.get("RebuyFee"));
		// Renaming through a GET and PUT of the same JSON and saving again must update the
		// existing TORNEO row; row() would fail on a second one.
		JsonNode to = send("GET", "/tournaments/" + t, null);
		((ObjectNode) to).put("name", "PM Paper main");
		send("PUT", "/tournaments/" + t, to.toString());
		run("SaveTournamentTask", t);
		assertEquals("PM Paper main", row("TORNEO", "TournamentID", "CM-" + t).get("Description"));
		// deleteTournament's work: the tournament and its registrations are flagged
		RegistrationTO r = new RegistrationTO();
		r.setRegistrationId("912101");
		r.setTournamentId(Long.toString(t));
		r.setPlayerId("912001");
		bean("paperMessagesRegistrationDAO", RegistrationDAO.class).create(r);
		bean("paperMessagesTournamentDAO", TournamentDAO.class).delete(Long.toString(t));
		bean("paperMessagesRegistrationDAO", RegistrationDAO.class).deleteByTournamentId(Long.toString(t), false);
		assertEquals(true, row("TORNEO", "TournamentID", "CM-" + t).get("Cancellato"));
		// read skips flagged rows, so the deleted tournament reads as null.
		assertNull(bean("paperMessagesTournamentDAO", TournamentDAO.class).read(Long.toString(t)));
		assertEquals(true, row("TORNEO_GIOCATORI", "TournamentPlayerID", "CM-912101").get("Cancellato"));
	}

	@Test
	public void aRegistrationIsSavedUnderASavedTournamentUpdatedAndSoftDeleted() throws Exception {
		Player p = new Player(912002L, null, "PMC2", null, "Bea", "Paper");
		// One registration, 912201, in tournament 912301, not a re-entry.
		Supplier<List<RegisteredPlayerTO>> loader = () -> Collections.singletonList(new RegisteredPlayerTO(912201L, 912301L, p, false));
		// Not written while the tournament is missing there
		run("SavePerformanceTOTask", loader, pictureDir.toString());
		assertNull(row("TORNEO_GIOCATORI", "TournamentPlayerID", "CM-912201"));
		TournamentTO t = new TournamentTO();
		t.setTournamentId("912301");
		// Only the tournament id is set; a positive result means the row was written.
		assertTrue(bean("paperMessagesTournamentDAO", TournamentDAO.class).create(t) > 0);
		run("SavePerformanceTOTask", loader, pictureDir.toString());
		Map<String, Object> r = row("TORNEO_GIOCATORI", "TournamentPlayerID", "CM-912201");
		// Tournament and player ids carry the CM- prefix as well.
		assertEquals("CM-912301|CM-912002|false", r.get("TournamentID") + "|" + r.get("PlayerID") + "|" + r.get("ReEntry"));
		// Saving the registration also wrote its player to CLIENTI.
		assertEquals("Bea", row("CLIENTI", "PlayerID", "CM-912002").get("Nome"));
		// Saved again as a re-entry: the same row changes
		run("SavePerformanceTOTask", (Supplier<List<RegisteredPlayerTO>>) () -> Collections.singletonList(
				new RegisteredPlayerTO(912201L, 912301L, p, true)), pictureDir.toString());
		assertEquals(true, row("TORNEO_GIOCATORI", "TournamentPlayerID", "CM-912201").get("ReEntry"));
		// deleteRegistration's work
		bean("paperMessagesRegistrationDAO", RegistrationDAO.class).delete("912201");
		assertEquals(true, row("TORNEO_GIOCATORI", "TournamentPlayerID", "CM-912201").get("Cancellato"));
	}

	@Test
	public void theSynchronizationListsBothCountsAndPushesTheChosenTournament() throws Exception {
		// A day is added and started and two players seated, giving two local registrations.
		long t = tournament("PM Sync");
		send("PUT", "/tournaments/" + t + "/levels", "[{'number':1,'ante':0,'smallBlind':25,'bigBlind':50,'minutes':20,'breakMinutes':0}]");
		long day = send("GET", "/days/add?tid=" + t, null).get("id").asLong();
		send("GET", "/days/" + day + "/start", null);
		for (int i = 0; i < 2; i++) {
			long player = send("PUT", "/players/0", "{'firstName':'S" + i + "','lastName':'Paper','clubCard':'PMS" + i + "','gender':'M'}")
					.get("id").asLong();
			send("PUT", "/days/" + day + "/performances/0", "{'id':0,'registration':{'id':0,'amount':100,'fee':10,'points':10000,"
					+ "'payment':'paid','player':{'id':" + player + "},'jackpots':[]}}");
		}
		// The dialog's rows: the tournament with its local count, and the count there
		List<Tournament> listed = bean("tournamentRepository", TournamentRepository.class).findAllSortedByStartDateDesc(
				Tournament.Type.tournament, null, null, null, 0L, "PM SYNC", new PageRequest(0, 20)).getContent();
		// The name filter PM SYNC matches the tournament named PM Sync, and it must be the first
		// row.
		assertEquals(t, (long) listed.get(0).getId());
		assertEquals(2L, (long) bean("registrationRepository", RegistrationRepository.class).countByTournamentId(t));
		RegistrationDAO registrations = bean("paperMessagesRegistrationDAO", RegistrationDAO.class);
		// Nothing has been pushed yet, so the external count is zero.
		assertEquals(0L, (long) registrations.count(Long.toString(t)));
		// Synch: the loader the dialog hands to saveAllRegistrations
		PerformanceService performances = bean("performanceService", PerformanceService.class);
		// The loader pages through the tournament's performances and flattens each into its
		// registrations, one RegisteredPlayerTO each with its re-entry flag.
		run("SaveTournamentAndPerformancesTask", t, new PaperMessages.MultipleRegistrationsLoader() {
			@Override
			public int numPages(int pageSize) {
				// Page count for the given size, from the same query load pages through.
				return performances.getAllByTournament(t, true, true, 0, pageSize).getTotalPages();
			}

			@Override
			public List<RegisteredPlayerTO> load(int pageNum, int pageSize) {
				return performances.getAllByTournament(t, true, true, pageNum, pageSize).getContent().stream()
						.flatMap(f -> f.getRegistrations().stream())
						.map(r -> new RegisteredPlayerTO(r.getId(), t, r.getPlayer(), r.getPerformance().isReEntry()))
						.collect(Collectors.toList());
			}
		}, pictureDir.toString());
		assertNotNull(row("TORNEO", "TournamentID", "CM-" + t));
		assertEquals(2L, (long) registrations.count(Long.toString(t)));
		// Both club cards come back through the PlayerID join, so each registration points at a
		// CLIENTI row the same task wrote.
		assertArrayEquals(new Object[] { "PMS0", "PMS1" }, pm.queryForList("SELECT c.SerialeBadge FROM TORNEO_GIOCATORI g JOIN CLIENTI c "
				+ "ON c.PlayerID = g.PlayerID WHERE g.TournamentID = ? ORDER BY 1", String.class, "CM-" + t).toArray());
		// With more there than here, the dialog first removes them all
		registrations.deleteByTournamentId(Long.toString(t), true);
		assertEquals(0L, (long) registrations.count(Long.toString(t)));
	}
}
