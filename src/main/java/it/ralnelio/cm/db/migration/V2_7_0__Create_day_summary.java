/*
 * Rebuilds the per-day statistics as a database view. migrate drops the stats_by_day view and
 * creates day_summary, which returns one row per day of each tournament whose status is scheduled
 * or active. Each row joins four per-day aggregates by day id: registration totals, purchase
 * totals, the sum of day rewards, and day expenses. Every aggregate is LEFT JOINed and wrapped in
 * COALESCE, so a day with no registrations, purchases, rewards or expenses still appears, with
 * zeros instead of NULLs. Flyway runs the single migrate call once, in the order set by the
 * version in the class name.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Flyway reads the version and description from the class name, so renaming the class changes
 * where this migration sits in the migration order.
 */
public class V2_7_0__Create_day_summary implements SpringJdbcMigration {

	/**
	 * In the registration aggregate, only registrations with a matching performance row and a
	 * payment other than wildcard add to amount, fee and unpaid, while paid and paid_with_credits
	 * count every registration with that payment. Cash tournaments take the buy-in and fee stored
	 * on the registration, and other types take them from the linked item. For example, a non-cash
	 * entry with item amount 20, day buffet 5 and knockout token 10 adds 35 to amount, and if paid
	 * with item fee 3 it adds 38 to paid.
	 */
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// Removes the stats_by_day view before day_summary is created; IF EXISTS keeps this step
		// from failing on a database that never had that view.
		jdbcTemplate.execute("DROP VIEW IF EXISTS stats_by_day");
		// The fee column adds the tournament's fee_value once per day on top of the summed entry
		// fees, and taxes multiply the distinct performances by tax_value, so 8 players at tax 2
		// give 16. Points use the registration's points unless they are null or zero, then the
		// item's, plus any performance points_delta. The outer prizes column adds the whole
		// purchase amount to the registration buy-ins minus bounties: buy-ins 100, bounties 30 and
		// purchases 40 give 110. Expense share takes day staff_share rows, or the tournament's
		// staff_share when the day has no expense row.
		jdbcTemplate.execute("" +
			"CREATE VIEW IF NOT EXISTS day_summary AS " +
			"	SELECT " +
			"		d.tournament, d.id, d.major, d.minor, " +
			"		COALESCE(r.amount , 0) + COALESCE(a.amount, 0) AS amount, " +
			"		COALESCE(r.fee , 0) + COALESCE(a.fee, 0) AS fee, " +
			"		COALESCE(r.paid, 0) + COALESCE(a.paid, 0) AS paid, " +
			"		COALESCE(r.paid_with_credits, 0) + COALESCE(a.paid_with_credits, 0) AS paid_with_credits, " +
			"		COALESCE(r.unpaid, 0) + COALESCE(a.unpaid, 0) AS unpaid, " +
			"		COALESCE(r.points, 0) + COALESCE(a.points, 0) AS points, " +
			"		COALESCE(r.prizes, 0) + COALESCE(a.amount, 0) AS prizes, " +
			"		COALESCE(w.total, 0) AS day_prizes, " +
			"		COALESCE(r.paid_prizes, 0) AS paid_prizes, " +
			"		COALESCE(e.amount, 0) AS expense_amount, " +
			"		COALESCE(e.share, 0) AS expense_share, " +
			"		COALESCE(a.rebuys, 0) AS rebuys, " +
			"		COALESCE(a.double_chances, 0) AS double_chances, " +
			"		COALESCE(a.addons, 0) AS addons, " +
			"		COALESCE(r.enrolled, 0) AS enrolled, " +
			"		COALESCE(r.taxes, 0) AS taxes, " +
			"		COALESCE(r.waiting, 0) AS waiting, " +
			"		COALESCE(r.timeliness, 0) AS timeliness, " +
			"		COALESCE(r.wildcards, 0) AS wildcards " +
			"	FROM tournament t " +
			"	JOIN day d ON d.tournament = t.id " +
			"	LEFT JOIN ( " +
			"		SELECT " +
			"			d.id, " +
			"			COUNT(DISTINCT r.performance) AS enrolled, " +
			"			COUNT(DISTINCT r.performance) * t.tax_value AS taxes, " +
			"			SUM(CASE WHEN f.id IS NULL THEN 1 ELSE 0 END) AS waiting, " +
			"			SUM(CASE WHEN f.timeliness THEN 1 ELSE 0 END) AS timeliness, " +
			"			SUM(CASE WHEN r.payment = 'wildcard' THEN 1 ELSE 0 END) AS wildcards, " +
			"			SUM(CASE " +
			"				WHEN f.id IS NOT NULL " +
			"				THEN ( " +
			"					CASE " +
			"					WHEN r.payment <> 'wildcard' AND t.type <> 'cash' " +
			"						THEN i.amount + d.buffet + t.knockout_token " +
			"					WHEN r.payment <> 'wildcard' AND t.type = 'cash' " +
			"						THEN r.buyin + d.buffet + t.knockout_token " +
			"					ELSE 0 " +
			"					END) " +
			"				ELSE 0 " +
			"				END) as amount, " +
			"			SUM(CASE " +
			"				WHEN f.id IS NOT NULL " +
			"				THEN ( " +
			"					CASE " +
			"					WHEN r.payment <> 'wildcard' AND t.type <> 'cash' THEN i.fee" +
			"					WHEN r.payment <> 'wildcard' AND t.type = 'cash' THEN r.fee" +
			"					ELSE 0 " +
			"					END) " +
			"				ELSE 0 " +
			"				END) + t.fee_value as fee, " +
			"			SUM(CASE " +
			"				WHEN r.payment = 'paid' AND t.type <> 'cash' " +
			"					THEN i.amount + i.fee + d.buffet + t.knockout_token " +
			"				WHEN r.payment = 'paid' AND t.type = 'cash' " +
			"					THEN r.buyin + r.fee + d.buffet + t.knockout_token " +
			"				ELSE 0 " +
			"				END) AS paid, " +
			"			SUM(CASE " +
			"				WHEN r.payment = 'paid_with_credits' AND t.type <> 'cash' " +
			"					THEN i.amount + i.fee + d.buffet + t.knockout_token " +
			"				WHEN r.payment = 'paid_with_credits' AND t.type = 'cash' " +
			"					THEN r.buyin + r.fee + d.buffet + t.knockout_token " +
			"				ELSE 0 " +
			"				END) AS paid_with_credits, " +
			"			SUM(CASE " +
			"				WHEN f.id IS NOT NULL " +
			"				THEN ( " +
			"					CASE " +
			"					WHEN r.payment = 'not_paid' AND t.type <> 'cash' " +
			"						THEN i.amount + i.fee + d.buffet + t.knockout_token " +
			"					WHEN r.payment = 'not_paid' AND t.type = 'cash' " +
			"						THEN r.buyin + r.fee + d.buffet + t.knockout_token " +
			"					ELSE 0 " +
			"					END) " +
			"				ELSE 0 " +
			"				END) as unpaid, " +
			"			SUM(CASE " +
			"				WHEN f.id IS NOT NULL " +
			"				THEN ( " +
			"					CASE " +
			"					WHEN (r.points IS NULL OR r.points = 0) " +
			"					THEN i.points " +
			"					ELSE COALESCE(r.points, 0) " +
			"					END) " +
			"				ELSE 0 " +
			"				END + COALESCE(f.points_delta, 0)) as points, " +
			"			SUM(CASE " +
			"				WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' AND t.type <> 'cash' THEN i.amount " +
			"				WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' AND t.type = 'cash' THEN r.buyin " +
			"				ELSE 0 " +
			"				END) - SUM(COALESCE(b.bounty, 0)) AS prizes, " +
			"			SUM(r.prize + COALESCE(r.bounties, 0)) AS paid_prizes " +
			"		FROM day d " +
			"		JOIN tournament t ON t.id = d.tournament " +
			"		JOIN registration r ON r.day = d.id " +
			"		JOIN item i ON i.id = r.item " +
			"		LEFT JOIN performance f ON f.id = r.performance " +
			"		LEFT JOIN bounty b ON b.tournament = t.id AND b.number = f.bounty " +
			"		GROUP BY d.id " +
			"	) r ON r.id = d.id " +
			"	LEFT JOIN ( " +
			"		SELECT " +
			"		   d.id, " +
			"		   SUM(CASE WHEN t.type <> 'cash' THEN i.amount ELSE u.amount END) AS amount, " +
			"		   SUM(CASE WHEN t.type <> 'cash' THEN i.fee ELSE u.fee END) AS fee, " +
			"		   SUM(CASE " +
			"			   WHEN u.payment = 'paid' AND t.type <> 'cash' THEN i.amount + i.fee " +
			"			   WHEN u.payment = 'paid' AND t.type = 'cash' THEN u.amount + u.fee " +
			"			   ELSE 0 " +
			"			   END) AS paid, " +
			"		   SUM(CASE " +
			"			   WHEN u.payment = 'paid_with_credits' AND t.type <> 'cash' THEN i.amount + i.fee " +
			"			   WHEN u.payment = 'paid_with_credits' AND t.type = 'cash' THEN u.amount + u.fee " +
			"			   ELSE 0 " +
			"			   END) AS paid_with_credits, " +
			"		   SUM(CASE " +
			"			   WHEN u.payment = 'not_paid' AND t.type <> 'cash' THEN i.amount + i.fee " +
			"			   WHEN u.payment = 'not_paid' AND t.type = 'cash' THEN u.amount + u.fee " +
			"			   ELSE 0 " +
			"			   END) AS unpaid, " +
			"		   SUM(CASE WHEN u.points IS NULL OR u.points = 0 THEN i.points ELSE u.points END) AS points, " +
			"		   COUNT(CASE WHEN i.type = 'rb' THEN u.performance END) AS rebuys, " +
			"		   COUNT(CASE WHEN i.type = 'dc' THEN u.performance END) AS double_chances, " +
			"		   COUNT(CASE WHEN i.type = 'ao' THEN u.performance END) AS addons " +
			"		FROM day d " +
			"		JOIN tournament t ON t.id = d.tournament " +
			"		JOIN purchase u ON u.day = d.id " +
			"		JOIN item i ON i.id = u.item " +
			"		GROUP BY d.id " +
			"	) a ON a.id = d.id " +
			"	LEFT JOIN ( " +
			"		SELECT " +
			"			day, " +
			"			SUM(reward_value) AS total " +
			"		FROM day_reward " +
			"		GROUP BY day " +
			"	) w ON w.day = d.id " +
			"	LEFT JOIN ( " +
			"		SELECT d.id, " +
			"			   SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room' " +
			"			   		THEN de.amount ELSE 0 END) AS amount, " +
			"			   SUM(CASE " +
			"			   		WHEN de.type = 'staff_share' THEN de.amount " +
			"			   		WHEN de.type IS NULL AND te.type = 'staff_share' THEN te.amount " +
			"			   		ELSE 0 " +
			"			   		END) AS share " +
			"			FROM day d " +
			"			LEFT JOIN d_expense de ON de.day = d.id " +
			"			LEFT JOIN t_expense te ON te.tournament = d.tournament AND te.type = 'staff_share' " +
			"			GROUP BY d.id " +
			"	) e ON e.id = d.id " +
			"	WHERE t.status IN ('scheduled', 'active')");
	}

}
