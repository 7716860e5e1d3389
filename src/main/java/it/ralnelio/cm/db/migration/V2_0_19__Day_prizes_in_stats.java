/*
 * Replaces the day_stats definition so the day reward total becomes its own day_prizes column.
 * prize_pool now reduces to purchases plus gross prize minus the rounded staff and provision
 * shares. Two statements run in order: the old view is dropped, then the new one is created. The
 * BANKERS_ROUND alias the view calls is left untouched and must already exist from the alias
 * migration. Every other column is computed by the same subqueries and expressions as before, over
 * the same scheduled or active tournaments.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**<p>Recreates the day_stats view with the day prizes as a separate column,
 * no longer subtracted from the prize pool.</p>
 * 
 */
public class V2_0_19__Day_prizes_in_stats implements SpringJdbcMigration {

    private static final Logger logger = LoggerFactory.getLogger(V2_0_19__Day_prizes_in_stats.class);
    
    /**
     * Flyway runs this after V2_0_17 because it follows it in version order, so the view is built
     * on the alias registered there.
     */
    @Override
    public void migrate(JdbcTemplate jt) throws Exception {
        // The drop is needed because the CREATE VIEW IF NOT EXISTS below would otherwise leave the
        // previous definition in place.
        jt.execute("DROP VIEW IF EXISTS day_stats");
        // In s, ended_count counts performances with an end_day. paid_count and unpaid_count split
        // registrations with a positive buyin by their paid flag, and wc_count takes wildcards or
        // buyins of zero or less. income adds buyin, fee and the day's buffet for each paid
        // registration, plus knockout_token per performance, and taxes is tax_value per distinct
        // performance. Example: gross_prize 1000, a staff_share of 0.05, one day reward of 100 and
        // no purchases give day_prizes 100, expenses 50 and prize_pool 950, where the V2_0_17 view
        // gave 850.
        jt.execute("CREATE VIEW IF NOT EXISTS day_stats AS\n" + 
        		"    SELECT s.id, s.major, s.minor, s.tournament, s.guaranteed,\n" + 
        		"        s.ended_count, s.paid_count, s.unpaid_count, s.wc_count, s.tl_count, s.taxes, s.paid_prizes,\n" + 
        		"        SUM(COALESCE(ad.ao_num, 0)) AS ao_count, SUM(COALESCE(ad.rb_num, 0)) AS rb_count,\n" + 
        		"        SUM(COALESCE(ad.dc_num, 0)) AS dc_count, s.points + SUM(COALESCE(ad.points, 0)) AS points,\n" + 
        		"        s.income + SUM(COALESCE(ad.amount, 0)) + SUM(COALESCE(ad.fee, 0)) AS income,\n" + 
        		"        s.gross_prize + SUM(COALESCE(ad.amount, 0)) AS gross_prize, SUM(COALESCE(dr.reward_value, 0)) AS day_prizes,\n" + 
        		"        ROUND(\n" + 
        		"            SUM(COALESCE(CASE WHEN e.type = 'buffet' OR e.type = 'room' THEN e.amount ELSE 0 END, 0)) + BANKERS_ROUND(\n" + 
        		"                (SUM(COALESCE(ad.amount, 0)) + s.gross_prize) * SUM(\n" + 
        		"                    COALESCE(CASE WHEN e.type = 'staff_share' OR e.type = 'provision_share' THEN e.amount ELSE 0 END, 0)\n" + 
        		"                )\n" + 
        		"            ),\n" + 
        		"            2\n" + 
        		"        ) AS expenses,\n" + 
        		"        ROUND(\n" + 
        		"            SUM(COALESCE(ad.amount, 0)) + s.gross_prize - BANKERS_ROUND(\n" + 
        		"                (SUM(COALESCE(ad.amount, 0)) + s.gross_prize) * SUM(\n" + 
        		"                    COALESCE(CASE WHEN e.type = 'staff_share' OR e.type = 'provision_share' THEN e.amount ELSE 0 END, 0)\n" + 
        		"                )\n" + 
        		"            ),\n" + 
        		"            2\n" + 
        		"        ) AS prize_pool\n" + 
        		"    FROM (\n" + 
        		"        SELECT t.id AS tournament, d.id, d.major, d.minor, t.guaranteed,\n" + 
        		"            SUM(CASE WHEN p.end_day IS NOT NULL THEN 1 ELSE 0 END) AS ended_count,\n" + 
        		"            SUM(CASE WHEN r.buyin > 0 AND r.paid THEN 1 ELSE 0 END) AS paid_count,\n" + 
        		"            SUM(CASE WHEN r.buyin > 0 AND NOT r.paid THEN 1 ELSE 0 END) AS unpaid_count,\n" + 
        		"            SUM(CASE WHEN r.wildcard OR r.buyin <= 0 THEN 1 ELSE 0 END) AS wc_count,\n" + 
        		"            SUM(CASE WHEN p.timeliness THEN 1 ELSE 0 END) AS tl_count,\n" + 
        		"            SUM(COALESCE(r.points, 0) + p.points_delta) AS points,\n" + 
        		"            SUM(CASE WHEN r.paid THEN (r.buyin + r.fee + d.buffet) ELSE 0 END)\n" + 
        		"                + (COUNT(p.id) * t.knockout_token) AS income,\n" + 
        		"            SUM(CASE WHEN p.id IS NOT NULL THEN r.buyin ELSE 0 END) - SUM(COALESCE(b.bounty, 0)) AS gross_prize,\n" + 
        		"            SUM(COALESCE(r.prize, 0) + COALESCE(r.bounties, 0)) AS paid_prizes,\n" + 
        		"            COUNT(DISTINCT p.id) * t.tax_value AS taxes\n" + 
        		"        FROM day d\n" + 
        		"        JOIN tournament t ON t.id = d.tournament\n" + 
        		"        LEFT JOIN registration r ON r.day = d.id\n" + 
        		"        LEFT JOIN player y ON y.id = r.player\n" + 
        		"        LEFT JOIN performance p ON p.id = r.performance\n" + 
        		"        LEFT JOIN bounty b ON b.tournament = d.tournament AND b.number = p.bounty\n" + 
        		"        WHERE t.status IN ('scheduled', 'active')\n" + 
        		"        GROUP BY d.id\n" + 
        		"    ) s\n" + 
        		"    LEFT JOIN ( -- aggiunte cumulate per day\n" + 
        		"        SELECT d.id, SUM(a.amount) AS amount, SUM(a.fee) AS fee,\n" + 
        		"            SUM(CASE WHEN u.points IS NULL THEN a.points ELSE u.points END) AS points,\n" + 
        		"            SUM(CASE WHEN a.type = 'ao' AND u.performance IS NOT NULL THEN 1 ELSE 0 END) AS ao_num,\n" + 
        		"            SUM(CASE WHEN a.type = 'rb' AND u.performance IS NOT NULL THEN 1 ELSE 0 END) AS rb_num,\n" + 
        		"            SUM(CASE WHEN a.type = 'dc' AND u.performance IS NOT NULL THEN 1 ELSE 0 END) AS dc_num\n" + 
        		"        FROM purchase u\n" + 
        		"        JOIN purchasable a ON a.id = u.purchasable\n" + 
        		"        JOIN day d ON d.id = u.day\n" + 
        		"        JOIN tournament t ON t.id = d.tournament\n" + 
        		"        WHERE t.status IN ('scheduled', 'active')\n" + 
        		"        GROUP BY d.id\n" + 
        		"    ) ad ON ad.id = s.id\n" + 
        		"    LEFT JOIN ( -- spese del day cumulate con quelle del torneo (solo percentuali, non valori)\n" + 
        		"        SELECT day, type, SUM(amount) AS amount\n" + 
        		"        FROM (\n" + 
        		"            SELECT d.id AS day, te.type, SUM(te.amount) AS amount\n" + 
        		"            FROM t_expense te\n" + 
        		"            JOIN day d ON d.tournament = te.tournament\n" + 
        		"            WHERE te.type = 'staff_share' OR te.type = 'provision_share'\n" + 
        		"            GROUP BY d.id, te.type\n" + 
        		"            UNION\n" + 
        		"            SELECT de.day, de.type, de.amount\n" + 
        		"            FROM d_expense de\n" + 
        		"        )\n" + 
        		"        GROUP BY day, type\n" + 
        		"    ) e ON e.day = s.id\n" + 
        		"    LEFT JOIN day_reward dr ON dr.day = s.id\n" + 
        		"    GROUP BY s.id");
    }

}
