/*
 * Reshapes tournament_stats_record: it adds is_day and separate day and tournament expense
 * columns, carries the old data into them, then drops prize_pool and expenses.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_7_2__Update_tournament_stats_record implements SpringJdbcMigration {

	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("ALTER TABLE tournament_stats_record ADD COLUMN is_day BOOLEAN");
		jdbcTemplate.execute("ALTER TABLE tournament_stats_record ADD COLUMN d_expense NUMERIC(10,2)");
		jdbcTemplate.execute("ALTER TABLE tournament_stats_record ADD COLUMN t_expense NUMERIC(10,2)");
		// Existing rows are marked as not per-day and keep their whole expenses total as
		// tournament expense; this must run before expenses is dropped.
		jdbcTemplate.execute("UPDATE tournament_stats_record SET is_day = false, d_expense = 0, t_expense = expenses");
		jdbcTemplate.execute("ALTER TABLE tournament_stats_record DROP COLUMN prize_pool");
		jdbcTemplate.execute("ALTER TABLE tournament_stats_record DROP COLUMN expenses");
	}

}
