package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Adds the item foreign key and converts the old boolean flags into payment states. V2_4_0_5 and
 * V2_4_0_6 must have run first, because the NOT NULL step fails if any registration still has no
 * item.
 */
public class V2_4_0_7__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("ALTER TABLE registration ADD CONSTRAINT registration_item_fk " +
				"    FOREIGN KEY (item) REFERENCES item(id) ON DELETE CASCADE");
		
		// The three updates run in order, and a later one overwrites an earlier one. A row with
		// both paid and wildcard set ends as 'wildcard', and a row with no flags set stays
		// 'not_paid'.
		jdbcTemplate.execute("UPDATE registration SET payment = 'paid' WHERE paid = TRUE");
		jdbcTemplate.execute("UPDATE registration SET payment = 'paid_with_credits' WHERE paid_cr = TRUE");
		jdbcTemplate.execute("UPDATE registration SET payment = 'wildcard' WHERE wildcard = TRUE");
		
		jdbcTemplate.execute("ALTER TABLE registration ALTER COLUMN item SET NOT NULL");
		// points, buyin and fee become nullable so V2_4_0_8 can clear them for tournaments whose
		// values now live in the item.
		jdbcTemplate.execute("ALTER TABLE registration ALTER COLUMN points SET NULL");
		jdbcTemplate.execute("ALTER TABLE registration ALTER COLUMN buyin SET NULL");
		jdbcTemplate.execute("ALTER TABLE registration ALTER COLUMN fee SET NULL");
	}

}
