/*
 * Adds four optional label columns of up to eight characters to club, one each for re, ao, rb and
 * dc.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_8_0__Update_club_settings implements SpringJdbcMigration {

	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// These columns have no default and no NOT NULL, so existing clubs get NULL labels.
		jdbcTemplate.execute("ALTER TABLE club ADD label_re VARCHAR(8)");
		jdbcTemplate.execute("ALTER TABLE club ADD label_ao VARCHAR(8)");
		jdbcTemplate.execute("ALTER TABLE club ADD label_rb VARCHAR(8)");
		jdbcTemplate.execute("ALTER TABLE club ADD label_dc VARCHAR(8)");
	}

}
