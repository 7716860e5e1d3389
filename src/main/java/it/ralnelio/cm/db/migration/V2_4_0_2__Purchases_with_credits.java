/*
 * Adds a nullable last_update timestamp to registration, and every existing row starts with NULL.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_0_2__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("ALTER TABLE registration ADD last_update TIMESTAMP");
	}

}
