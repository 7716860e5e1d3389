/*
 * Adds a hide_buyin flag to viewer_layout.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_7_4__Add_hide_buyins_in_viewer_layout implements SpringJdbcMigration {

	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// The default lets NOT NULL apply to rows already in the table, which all get false.
		jdbcTemplate.execute("ALTER TABLE viewer_layout ADD hide_buyin BOOLEAN DEFAULT false NOT NULL");
	}

}
