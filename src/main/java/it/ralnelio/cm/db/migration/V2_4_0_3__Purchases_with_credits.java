/*
 * Adds the payment state column to registration. Existing rows take 'not_paid' until the
 * flag-based updates in V2_4_0_7 overwrite it.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_0_3__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("ALTER TABLE registration ADD payment VARCHAR(32) DEFAULT 'not_paid' NOT NULL");
	}

}
