/*
 * Gives each registration still lacking an item the zero-valued 'bi' item of its tournament, such
 * as the default cash buy-in item. A registration whose tournament has no such item stays NULL.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_0_6__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		jdbcTemplate.execute("UPDATE registration r1 SET r1.item = ( " +
				"    SELECT i.id FROM item i " +
				"    JOIN day d ON d.id = r1.day " +
				"    WHERE i.tournament = d.tournament AND i.type = 'bi' " +
				"        AND i.amount = 0 AND i.fee = 0 AND i.points = 0 " +
				"    LIMIT 1) WHERE r1.item IS NULL");
	}

}
