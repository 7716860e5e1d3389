package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Only rows of day whose (tournament, major, minor) key occurs more than once are deleted. Days
 * with a unique key are never touched.
 */
public class V2_0_0__Delete_duplicated_days implements SpringJdbcMigration {

	private final static Logger logger = LoggerFactory.getLogger(V2_0_0__Delete_duplicated_days.class);
	
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// Drop views, se presenti
		jdbcTemplate.execute("DROP VIEW IF EXISTS curr_day_stats");
		// Both views are dropped before rows are deleted, and this migration does not recreate
		// them.
		jdbcTemplate.execute("DROP VIEW IF EXISTS tournament_stats");
		// Prende solo i days duplicati in senso stretto (tournament, major, minor)
		// e li cancella tutti tranne il primo in ordine decrescente di
		// current/last level e id
		jdbcTemplate.execute("DELETE FROM day WHERE id IN ("
				+ "     SELECT dup.id "
				+ "     FROM day AS dup "
				+ "     JOIN ("
				+ "         SELECT tournament, major, minor, COUNT(id) "
				+ "         FROM day "
				+ "         GROUP BY tournament, major, minor "
				+ "         HAVING COUNT(id) > 1"
				+ "     ) AS counts ON dup.tournament = counts.tournament "
				+ "         AND dup.major= counts.major AND dup.minor = counts.minor "
				+ "     WHERE dup.id <> ("
				+ "         SELECT best.id FROM day AS best "
				+ "         WHERE best.tournament = dup.tournament "
				+ "             AND best.major = dup.major AND best.minor = dup.minor "
				+ "         ORDER BY best.current_level DESC, best.last_level DESC NULLS LAST, best.id DESC "
				+ "         LIMIT 1"
				+ "     )"
				+ ")");
	}
}
