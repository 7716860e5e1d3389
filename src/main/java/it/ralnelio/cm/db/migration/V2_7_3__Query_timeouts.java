/*
 * Adds indexes on day status and on the points and end time of performance and performance_rank
 * rows.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_7_3__Query_timeouts implements SpringJdbcMigration {

	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS day_status_idx ON day(status)");
		// Both composite indexes lead with points, so they serve filters on points alone or on
		// points and end_time together.
		jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS performance_eliminated_idx ON performance(points, end_time)");
		jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS performance_rank_eliminated_idx ON performance_rank(points, end_time)");
	}

}
