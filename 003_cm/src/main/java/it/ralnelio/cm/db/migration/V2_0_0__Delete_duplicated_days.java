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
				+ "     SELECT day FROM ("
				+ "         SELECT ROWNUM() AS row, id as day FROM ("
				+ "             SELECT day.id "
				+ "             FROM day "
				+ "             JOIN ("
				+ "                 SELECT tournament, major, minor, COUNT(id) "
				+ "                 FROM day "
				+ "                 GROUP BY tournament, major, minor "
				+ "                 HAVING COUNT(id) > 1"
				+ "             ) AS counts ON day.tournament = counts.tournament "
				+ "                 AND day.major= counts.major AND day.minor = counts.minor "
				+ "             ORDER BY day.current_level DESC, day.last_level DESC NULLS LAST, day.id DESC"
				+ "         )"
				+ "     ) WHERE row > 1 "
				+ ")");
	}
}
