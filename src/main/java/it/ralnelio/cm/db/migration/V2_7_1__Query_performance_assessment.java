/*
 * Adds an index on tournament status, the column the day_summary view filters on.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_7_1__Query_performance_assessment implements SpringJdbcMigration {

	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// IF NOT EXISTS skips creation when the index is already there.
		jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS tournament_status_idx ON tournament(status)");
	}

}
