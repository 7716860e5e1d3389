package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Clears buyin, fee and points on registrations of non-cash tournaments, at most 250 rows per
 * statement. Each cleared row no longer meets the WHERE clause, so the loop ends when an update
 * changes nothing. Cash registrations keep their values, which the statistics view later reads.
 */
public class V2_4_0_8__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		int rows;
		do {
			rows = jdbcTemplate.update("UPDATE registration SET buyin = NULL, fee = NULL, points = NULL WHERE id IN ( " +
					"    SELECT r.id FROM registration r " +
					"    JOIN day d ON d.id = r.day " +
					"    JOIN tournament t ON d.tournament = t.id " +
					"    WHERE t.type <> 'cash' AND (r.buyin IS NOT NULL " +
					"        OR r.fee IS NOT NULL OR r.points IS NOT NULL) " +
					"    LIMIT 250 " +
					")");
		} while (rows > 0);
	}

}
