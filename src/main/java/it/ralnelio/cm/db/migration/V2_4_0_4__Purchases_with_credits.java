/*
 * Adds the registration.item column as nullable. V2_4_0_5 and V2_4_0_6 fill it, and V2_4_0_7 makes
 * it NOT NULL.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_0_4__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("ALTER TABLE registration ADD item BIGINT");
	}

}
