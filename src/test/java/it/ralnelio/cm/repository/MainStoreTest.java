/*
 * Builds the JpaConfig context on an H2 store in a temporary folder, with placeholders taken from
 * demo.properties. It checks what the wiring gives a new install: the Flyway version reached, the
 * seeded users' password hash, a tournament graph saved and read back through the repositories,
 * and some custom queries. One context is shared by all tests, so rows written by one test stay in
 * the store for the others. The upgrade test uses its own in-memory database and migrates it in
 * two steps.
 */
package it.ralnelio.cm.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.ralnelio.cm.config.JpaConfig;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Game;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.Tournament;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationVersion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The main store wiring of JpaConfig on a fresh store: migrations, entities and repositories.
 */
public class MainStoreTest {

	/**
	 * The folder lasts for the whole class and is removed after it.
	 */
	@ClassRule
	public static final TemporaryFolder STORE_DIR = new TemporaryFolder();

	private static AnnotationConfigApplicationContext context;

	/**
	 * Only supplies property placeholders from demo.properties on the classpath, for the values
	 * JpaConfig needs.
	 */
	@Configuration
	static class Settings {
		@Bean
		static PropertySourcesPlaceholderConfigurer placeholders() {
			PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
			configurer.setLocation(new ClassPathResource("demo.properties"));
			return configurer;
		}
	}

	@BeforeClass
	public static void start() {
		// Set before the context is created, so the store is made in the temporary folder and the
		// seeded users get this hash, which the first test checks.
		System.setProperty("cm_store_dir", STORE_DIR.getRoot().getAbsolutePath());
		System.setProperty("cm_default_password_hash", "$2a$10$MainStoreTestOwnHash");
		context = new AnnotationConfigApplicationContext(Settings.class, JpaConfig.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
		System.clearProperty("cm_default_password_hash");
	}

	private static <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	@Test
	public void freshStoreIsMigratedAndATournamentIsSavedAndReadBack() {
		// A new store must be migrated to exactly 2.8.0.
		assertEquals("2.8.0", bean(Flyway.class).info().current().getVersion().getVersion());
		assertTrue(new File(STORE_DIR.getRoot(), "cm.h2.db").exists());
		// The seeded users get the install's own password hash
		assertEquals(Arrays.asList("$2a$10$MainStoreTestOwnHash"), new JdbcTemplate(bean(DataSource.class)).queryForList("SELECT DISTINCT password FROM user WHERE username <> 'support'", String.class));

		// The tournament is saved before its levels, buy-in and day are attached, then saved again
		// with them. The day is taken from the returned tournament to get its id.
		Tournament t = new Tournament(0L, "Sunday", Tournament.Type.tournament,
				bean(GameRepository.class).findByName(Game.Name.holdem), Tournament.Status.scheduled, 10);
		t = bean(TournamentRepository.class).save(t);
		t.addLevel(new Level(t, 1, 0, 100, 200, 20, 5));
		t.addLevel(new Level(t, 2, 0, 200, 400, 20, 0));
		t.getPurchasables().add(new Purchasable(t, PurchasableType.bi, BigDecimal.TEN, BigDecimal.ONE, 10000));
		Day day = new Day(1, 0);
		// Layouts with id 1 come with the seeded store.
		day.setStandingsLayout(bean(StandingsLayoutRepository.class).findById(1L));
		day.setViewerLayout(bean(ViewerLayoutRepository.class).findById(1L));
		day.setTournament(t);
		t.getDays().add(day);
		t = bean(TournamentRepository.class).save(t);
		day = t.getDays().get(0);

		Player player = new Player(0L, null, "C1", null, "Ann", "Lee");
		player.setLocation("Roma");
		player.setStreet("Via di Roma");
		player = bean(PlayerRepository.class).save(player);
		// The performance is saved first, so the registration and the seat can refer to it.
		Performance perf = bean(PerformanceRepository.class).save(new Performance());
		Registration reg = new Registration(day, t.getPurchasables().get(0), perf, null, Payment.not_paid);
		reg.setPlayer(player);
		reg = bean(RegistrationRepository.class).save(reg);
		// The seat is table 1, position 1 of the saved day.
		Seat seat = new Seat(day.getId(), 1, 1);
		seat.setPerformance(perf);
		bean(SeatRepository.class).save(seat);

		// Clearing the shared cache makes the reads below go to the database instead of returning
		// the objects just saved.
		bean(EntityManagerFactory.class).getCache().evictAll();
		Tournament read = bean(TournamentRepository.class).findByDayId(day.getId());
		assertEquals("Sunday", read.getName());
		assertEquals(Game.Name.holdem, read.getGame().getName());
		assertEquals(2, read.getLevels().size());
		assertEquals(1, read.getDays().size());
		Registration readReg = bean(RegistrationRepository.class).findOne(reg.getId());
		assertEquals("Ann", readReg.getPlayer().getFirstName());
		assertEquals(PurchasableType.bi, readReg.getPurchasable().getType());
		assertEquals(perf.getId(), bean(SeatRepository.class).findByDayAndTableAndPosition(day.getId(), 1, 1).getPerformance().getId());
		// A single seat at table 1 gives one active table.
		assertEquals(Long.valueOf(1), bean(SeatRepository.class).countActiveTablesInDays(Arrays.asList(day.getId())));
		// Words of one or two letters do not count when streets are compared.
		assertEquals(Arrays.asList(1), bean(SeatRepository.class).findDayTablesWithPlayerRelatedTo(day.getId(), "Zed", "Roma", "Via Roma"));
	}

	@Test
	public void aLeagueResidualProvisionCountsOnceInTheTotal() {
		JdbcTemplate jdbc = new JdbcTemplate(bean(DataSource.class));
		Game game = bean(GameRepository.class).findByName(Game.Name.holdem);
		long t1 = bean(TournamentRepository.class).save(new Tournament(0L, "Pro1", Tournament.Type.tournament, game, Tournament.Status.scheduled, 10)).getId();
		long t2 = bean(TournamentRepository.class).save(new Tournament(0L, "Pro2", Tournament.Type.tournament, game, Tournament.Status.scheduled, 10)).getId();
		// The residual provision of 2 sits on the league itself.
		jdbc.update("INSERT INTO league (name, status, residual_provision) VALUES ('P', 'active', 2)");
		long league = jdbc.queryForObject("SELECT id FROM league WHERE name = 'P'", Long.class);
		// The two tournaments add 10 and 5.5.
		jdbc.update("INSERT INTO league_tournament (league, tournament, provision) VALUES (?, ?, 10), (?, ?, 5.5)", league, t1, league, t2);
		// 10 plus 5.5 plus the residual 2 gives 17.5; the residual added once per tournament would
		// give 19.5. compareTo ignores scale, so 17.50 would also pass.
		assertEquals(0, new BigDecimal("17.5").compareTo(bean(LeagueRepository.class).totalProvisionForNotEnded()));
	}

	@Test
	public void playerFieldUpdateIsWritten() {
		final PlayerRepository players = bean(PlayerRepository.class);
		final long id = players.save(new Player(0L, null, "C2", null, "Bob", "Ray")).getId();
		// The loaded player is changed inside one transaction. Reading it back with plain SQL
		// afterwards shows the change reached the table.
		new TransactionTemplate(bean(PlatformTransactionManager.class)).execute(status -> {
			Player p = players.findById(id);
			p.setFirstName("Rob");
			p.setStatusPoints(7);
			return players.save(p);
		});
		assertEquals("Rob 7", new JdbcTemplate(bean(DataSource.class)).queryForObject(
				"SELECT first_name || ' ' || status_points FROM player WHERE id = ?", String.class, id));
	}

	@Test
	public void upgradeFrom1KeepsOneDayPerKeyAndItsSettings() {
		// A separate in-memory database that DB_CLOSE_DELAY=-1 keeps open, so both migrate calls
		// and the JdbcTemplate see the same data.
		Flyway flyway = new Flyway();
		flyway.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1"));
		flyway.setLocations("classpath:db/migration", "classpath:it/ralnelio/cm/db/migration");
		// Stops at 1.1 so rows can be inserted in the old layout.
		flyway.setTarget(MigrationVersion.fromVersion("1.1"));
		flyway.migrate();
		JdbcTemplate jdbc = new JdbcTemplate(flyway.getDataSource());
		jdbc.update("INSERT INTO tournament (id, name, status, knockout_token, timeliness_points) VALUES (1, 'A', 'open', 5, 100), (2, 'B', 'open', 5, 100)");
		// Two days for each tournament.
		jdbc.update("INSERT INTO day (tournament, current_level) VALUES (1, 3), (1, 5), (2, 1), (2, 2)");
		flyway.setTarget(MigrationVersion.fromVersion("2.0.2"));
		flyway.migrate();
		// After 2.0.2 one day is left per tournament: tournament 1 keeps level 5 out of 3 and 5,
		// and tournament 2 keeps level 2 out of 1 and 2.
		assertEquals(Arrays.asList(5, 2), jdbc.queryForList("SELECT current_level FROM day ORDER BY tournament", Integer.class));
		// The tournament's timeliness_points of 100 ends up as tl_points on each remaining day.
		assertEquals(Arrays.asList(100, 100), jdbc.queryForList("SELECT tl_points FROM day ORDER BY tournament", Integer.class));
	}
}
