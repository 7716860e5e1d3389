/*
 * Adds an imported flag to player; the NOT NULL default of false fills every existing row, so
 * current players read as not imported.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_12__Player_import implements SpringJdbcMigration {

	private static final Logger logger = LoggerFactory.getLogger(V2_0_12__Player_import.class);
	
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("ALTER TABLE player ADD imported BOOLEAN DEFAULT false NOT NULL");
	}
}
