/*
 * Finishes the move from purchasable to item, first for registration and then for purchase.
 * Registration drops its old flag columns, and purchase gains amount, fee, last_update, payment
 * and item. Each purchase is mapped to an item through add_id, and zero-valued rebuys are mapped
 * to the zero 'rb' item. Items are created for purchases that have no item, and the two mapping
 * updates run again. The item column becomes NOT NULL, and the purchasable column is dropped.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_0_9__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// The flag columns can be dropped now, because V2_4_0_7 already copied their meaning into
		// registration.payment.
		jdbcTemplate.execute("ALTER TABLE registration DROP paid, paid_cr, wildcard, favorite_teammate");
		
		jdbcTemplate.execute("ALTER TABLE purchase ADD amount NUMERIC(10,2)");
		jdbcTemplate.execute("ALTER TABLE purchase ADD fee NUMERIC(10,2)");
		jdbcTemplate.execute("ALTER TABLE purchase ADD last_update TIMESTAMP");
		// Existing purchases first take 'not_paid' from the default, then all of them are set to
		// 'paid' below.
		jdbcTemplate.execute("ALTER TABLE purchase ADD payment VARCHAR(32) DEFAULT 'not_paid' NOT NULL");
		jdbcTemplate.execute("ALTER TABLE purchase ADD item BIGINT");
		
		// The foreign key is added while item is still nullable, so it accepts the rows that are
		// not yet mapped.
		jdbcTemplate.execute("ALTER TABLE purchase ADD CONSTRAINT purchase_item_fk " +
				"    FOREIGN KEY (item) REFERENCES item(id) ON DELETE CASCADE");
		
		jdbcTemplate.execute("UPDATE purchase SET payment = 'paid'");
		// This update has no WHERE clause, so it rewrites every purchase. A purchase whose
		// purchasable matches no item's add_id in its tournament gets NULL.
		jdbcTemplate.execute("UPDATE purchase u1 SET u1.item = ( " +
				"    SELECT i.id FROM item i " +
				"    JOIN day d ON d.id = u1.day " +
				"    WHERE i.tournament = d.tournament AND i.add_id = u1.purchasable " +
				"    LIMIT 1)");
		// This runs after the add_id pass and overrides it for purchases of the all-zero 'rb'
		// purchasable. Those rows are set to amount 0, fee 0 and the tournament's zero 'rb' item.
		// Each scalar subquery must return at most one row, or the statement fails.
		jdbcTemplate.execute("UPDATE purchase u1 SET u1.amount = 0, u1.fee = 0, u1.item = ( " +
				"    SELECT i.id FROM item i " +
				"    JOIN day d ON d.id = u1.day " +
				"    WHERE i.tournament = d.tournament AND i.type = 'rb' AND i.amount = 0 " +
				"        AND i.fee = 0 AND i.points = 0 AND i.n_max = 0 AND i.start_lvl IS NULL " +
				"        AND i.end_lvl IS NULL AND i.alert = FALSE " +
				") WHERE u1.purchasable = ( " +
				"    SELECT id FROM purchasable " +
				"    WHERE type = 'rb' AND amount = 0 AND fee = 0 AND points = 0 AND n_max = 0 " +
				"        AND start_lvl IS NULL AND end_lvl IS NULL AND alert = FALSE AND use_avg = FALSE )");
		
		// Items from purchasable
		jdbcTemplate.execute("INSERT INTO item (tournament, type, amount, fee, points, " +
				"    n_max, start_lvl, end_lvl, alert, add_id) " +
				"SELECT d.tournament, p.type, p.amount, p.fee, " +
				"    CASE WHEN p.use_avg = TRUE THEN 0 ELSE p.points END, " +
				"    p.n_max, p.start_lvl, p.end_lvl, p.alert, MIN(p.id) " +
				"FROM purchase u " +
				"JOIN purchasable p ON p.id = purchasable " +
				"JOIN day d ON d.id = u.day " +
				"LEFT JOIN item i ON i.amount = p.amount AND i.fee = p.fee " +
				"    AND i.points = p.points AND i.n_max = p.amount " +
				"    AND i.start_lvl = p.start_lvl AND i.end_lvl = p.end_lvl " +
				"    AND i.alert = p.alert " +
				"WHERE u.item IS NULL " +
				"GROUP BY d.tournament, p.type, p.amount, p.fee, p.points, " +
				"    p.n_max, p.start_lvl, p.end_lvl, p.alert " +
				"ORDER BY d.tournament ASC, p.type ASC, p.amount DESC, p.fee DESC, " +
				"    p.points DESC, p.start_lvl ASC, p.end_lvl ASC");
		// The add_id mapping is repeated so that purchases can pick up the items just inserted. It
		// again overwrites every row, so the zero-rebuy update on the next statement has to follow
		// it.
		jdbcTemplate.execute("UPDATE purchase u1 SET u1.item = ( " +
				"    SELECT i.id FROM item i " +
				"    JOIN day d ON d.id = u1.day " +
				"    WHERE i.tournament = d.tournament AND i.add_id = u1.purchasable " +
				"    LIMIT 1)");
		jdbcTemplate.execute("UPDATE purchase u1 SET u1.amount = 0, u1.fee = 0, u1.item = ( " +
				"    SELECT i.id FROM item i " +
				"    JOIN day d ON d.id = u1.day " +
				"    WHERE i.tournament = d.tournament AND i.type = 'rb' AND i.amount = 0 " +
				"        AND i.fee = 0 AND i.points = 0 AND i.n_max = 0 AND i.start_lvl IS NULL " +
				"        AND i.end_lvl IS NULL AND i.alert = FALSE " +
				") WHERE u1.purchasable = ( " +
				"    SELECT id FROM purchasable " +
				"    WHERE type = 'rb' AND amount = 0 AND fee = 0 AND points = 0 AND n_max = 0 " +
				"        AND start_lvl IS NULL AND end_lvl IS NULL AND alert = FALSE AND use_avg = FALSE )");
		
		// Fails if any purchase still has no item after both passes.
		jdbcTemplate.execute("ALTER TABLE purchase ALTER COLUMN item SET NOT NULL");
		// The drop must come last, because both mapping passes read purchase.purchasable.
		jdbcTemplate.execute("ALTER TABLE purchase DROP purchasable");
	}

}
