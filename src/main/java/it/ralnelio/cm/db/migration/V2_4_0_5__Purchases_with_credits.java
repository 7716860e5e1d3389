/*
 * Links every registration to the 'bi' item of its day's tournament whose amount, fee and points
 * equal its buyin, fee and points. LIMIT 1 keeps one item if several match. Rows without a match
 * get NULL.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_0_5__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("UPDATE registration r1 SET r1.item = ( " +
				"    SELECT i.id FROM item i " +
				"    JOIN day d ON d.id = r1.day " +
				"    WHERE i.tournament = d.tournament AND i.type = 'bi' " +
				"        AND i.amount = r1.buyin AND i.fee = r1.fee AND i.points = r1.points " +
				"    LIMIT 1)");
	}

}
