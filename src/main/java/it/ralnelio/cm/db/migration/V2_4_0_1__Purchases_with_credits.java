/*
 * Moves purchase options from the purchasable tables into per-tournament item rows, which the
 * later migrations in this package build on. Timer entries are copied into a new timer_item table
 * and the old join table is dropped. The item table is then filled in a fixed order: buy-ins from
 * buyin2, buy-ins from registration that have no item yet, purchasable options reached through
 * day_purchasable, one return item per tournament with returns, and a buy-in and a rebuy item for
 * each cash tournament.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_0_1__Purchases_with_credits implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// The day_stats view is dropped before its source tables change, and no later step here
		// recreates it.
		jdbcTemplate.execute("DROP VIEW IF EXISTS day_stats");
		// timer_item stores its own copy of the option's values rather than a reference to
		// purchasable, so each timer row stays correct after the purchasable link is removed.
		jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS timer_item ( " +
				"    id BIGINT AUTO_INCREMENT NOT NULL, " +
				"    timer BIGINT NOT NULL, " +
				"    type VARCHAR(2) NOT NULL, " +
				"    amount NUMERIC(10,2) DEFAULT 0 NOT NULL, " +
				"    fee NUMERIC(10,2) DEFAULT 0 NOT NULL, " +
				"    points INT DEFAULT 0 NOT NULL, " +
				"    start_lvl INT, " +
				"    end_lvl INT, " +
				"    alert BOOLEAN DEFAULT false NOT NULL, " +
				"    num INT DEFAULT 0 NOT NULL, " +
				"    CHECK (amount >= 0), " +
				"    CHECK (fee >= 0), " +
				"    CHECK (points >= 0), " +
				"    CHECK (start_lvl >= 1), " +
				"    CHECK (end_lvl >= 1), " +
				"    CHECK (num >= 0), " +
				"    CONSTRAINT timer_item_pk PRIMARY KEY (id), " +
				"    CONSTRAINT timer_item_timer_fk FOREIGN KEY (timer) " +
				"        REFERENCES timer(id) ON DELETE CASCADE " +
				")");
		// The copy must run before timer_purchasable is dropped on the next line. An inner JOIN
		// skips any timer_purchasable row whose purchasable no longer exists.
		jdbcTemplate.execute("INSERT INTO timer_item " +
				"    (timer, type, amount, fee, points, start_lvl, end_lvl, alert, num) " +
				"SELECT tp.timer, p.type, p.amount, p.fee, p.points, " +
				"    p.start_lvl, p.end_lvl, p.alert, tp.num " +
				"FROM timer_purchasable tp " +
				"JOIN purchasable p ON p.id = tp.purchasable");
		// After this drop, the timer data exists only in timer_item.
		jdbcTemplate.execute("DROP TABLE timer_purchasable");
		
		// Buy-in items come from buyin2 and registration, and only for tournaments of type
		// 'tournament'. GROUP BY makes one item per distinct amount, fee and points. The
		// registration insert runs second, and its anti-join (LEFT JOIN item, i.id IS NULL) skips
		// values buyin2 already produced. For example, if buyin2 has (20, 5, 100) twice and
		// registration has (20, 5, 100) and (0, 0, 0), the tournament gets two items. Purchasable
		// items store MIN(p.id) in add_id so purchases can be mapped later, and their points
		// become 0 when use_avg is set.
		jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS item ( " +
				"    id BIGINT AUTO_INCREMENT NOT NULL, " +
				"    tournament BIGINT NOT NULL, " +
				"    type VARCHAR(2) NOT NULL, " +
				"    amount NUMERIC(10,2) DEFAULT 0 NOT NULL, " +
				"    fee NUMERIC(10,2) DEFAULT 0 NOT NULL, " +
				"    points INT DEFAULT 0 NOT NULL, " +
				"    n_max INT DEFAULT 0 NOT NULL, " +
				"    start_lvl INT, " +
				"    end_lvl INT, " +
				"    alert BOOLEAN DEFAULT false NOT NULL, " +
				"    add_id BIGINT, " +
				"    CHECK (amount >= 0), " +
				"    CHECK (fee >= 0), " +
				"    CHECK (points >= 0), " +
				"    CHECK (n_max >= 0), " +
				"    CHECK (start_lvl >= 1), " +
				"    CHECK (end_lvl >= 1), " +
				"    CONSTRAINT item_pk PRIMARY KEY (id), " +
				"    CONSTRAINT item_tournament_fk FOREIGN KEY (tournament) " +
				"        REFERENCES tournament(id) ON DELETE CASCADE " +
				")");
		
		// Items from buyin2
		jdbcTemplate.execute("INSERT INTO item " +
				"    (tournament, type, amount, fee, points, n_max, start_lvl, end_lvl, alert) " +
				"SELECT d.tournament, 'bi', b.amount, b.fee, b.points, 0, NULL, NULL, FALSE " +
				"FROM buyin2 b " +
				"JOIN day d ON d.id = b.day " +
				"JOIN tournament t ON t.id = d.tournament " +
				"WHERE t.type = 'tournament' " +
				"GROUP BY d.tournament, b.amount, b.fee, b.points " +
				"ORDER BY d.tournament ASC, b.amount DESC, b.fee DESC, b.points DESC");
		
		// Items from registration
		jdbcTemplate.execute("INSERT INTO item " +
				"    (tournament, type, amount, fee, points, n_max, start_lvl, end_lvl, alert) " +
				"SELECT d.tournament, 'bi', r.buyin, r.fee, r.points, 0, NULL, NULL, FALSE " +
				"FROM registration r " +
				"JOIN day d ON d.id = r.day " +
				"JOIN tournament t ON t.id = d.tournament " +
				"LEFT JOIN item i ON i.type = 'bi' AND i.tournament = d.tournament " +
				"    AND i.amount = r.buyin AND i.fee = r.fee AND i.points = r.points " +
				"WHERE t.type = 'tournament' AND i.id IS NULL " +
				"GROUP BY d.tournament, r.buyin, r.fee, r.points " +
				"ORDER BY d.tournament ASC, r.buyin DESC, r.fee DESC, r.points DESC");
		
		// Items from purchasable
		jdbcTemplate.execute("INSERT INTO item (tournament, type, amount, fee, points, " +
				"    n_max, start_lvl, end_lvl, alert, add_id) " +
				"SELECT d.tournament, p.type, p.amount, p.fee, " +
				"    CASE WHEN p.use_avg = TRUE THEN 0 ELSE p.points END, " +
				"    p.n_max, p.start_lvl, p.end_lvl, p.alert, MIN(p.id) " +
				"FROM purchasable p " +
				"JOIN day_purchasable dp ON dp.purchasable = p.id " +
				"JOIN day d ON d.id = dp.day " +
				"GROUP BY d.tournament, p.type, p.amount, p.fee, p.points, p.use_avg, " +
				"    p.n_max, p.start_lvl, p.end_lvl, p.alert " +
				"ORDER BY d.tournament ASC, p.type ASC, p.amount DESC, p.fee DESC, " +
				"    p.points DESC, p.start_lvl ASC, p.end_lvl ASC");
		
		// Items for returns
		jdbcTemplate.execute("INSERT INTO item (tournament, type) " +
				"SELECT DISTINCT d.tournament, 're' FROM day d " +
				"WHERE d.return_count > 0");
		
		// Items for buyin and rebuy  (cash)
		jdbcTemplate.execute("INSERT INTO item (tournament, type) " +
				"SELECT t.id, 'bi' FROM tournament t " +
				"WHERE t.type = 'cash'");
		// Cash tournaments get one 'bi' and one 'rb' item that keep the column defaults of zero.
		// Later migrations look these up by their zero values.
		jdbcTemplate.execute("INSERT INTO item (tournament, type) " +
				"SELECT t.id, 'rb' FROM tournament t " +
				"WHERE t.type = 'cash'");
	}

}
