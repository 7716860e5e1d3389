/*
 * Flyway migration that rebuilds the stats_by_day view so it also returns each day's destination.
 * The view yields one row per day of a tournament whose status is scheduled or active.
 * Registrations, with their item, performance and bounty, are joined and summed per day. Per-day
 * totals from purchases (subquery a) and from expenses (subquery e) are then added once. Columns
 * cover prize money, takings, fees, payments, taxes, points and entry counts.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The LEFT JOINs keep a day that has no registrations, so it still gets a row. A registration
 * without a performance counts as waiting and adds only its entry price to paid or
 * paid_with_credits, with no buffet or knockout token. A registration with a performance also
 * counts as a performance and adds its bounty, points delta and timeliness. Wildcard registrations
 * are left out of prizes, amount and fee and are only counted in wildcards.
 */
public class V2_6_2__Fix_destination_day_stats implements SpringJdbcMigration {

    /**
     * For non-cash tournaments prices come from the registration's item; for type cash they come
     * from the registration's own buyin and fee. prizes is entry prices plus purchase amounts
     * minus bounties. amount also adds the day's buffet and the knockout token for each performing
     * entry. fee adds t.fee_value once per day, because it sits outside SUM. unpaid is not_paid
     * entries plus purchase amount and fee, minus purchases paid or paid with credits. points uses
     * the item's points when the registration's points are null or zero.
     */
    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {

        // Dropping first is needed because CREATE VIEW IF NOT EXISTS leaves an existing view
        // untouched, so the new definition would never replace the old one.
        jdbcTemplate.execute(
                "DROP VIEW IF EXISTS stats_by_day");
        // Subquery e copies each tournament-level staff_share and provision_share total onto every
        // day of that tournament and merges in day-level expenses. It then splits them into
        // expense_share (the two share types) and expense_amount (buffet and room); other expense
        // types are ignored. Rebuy, double chance and addon counts include only purchases tied to
        // a performance. Example: a non-cash day with two paid, performing registrations on an
        // item of amount 100 and fee 10, buffet 5, knockout token 0 and no purchases or bounties
        // gives prizes 200, amount 210, fee 20 plus fee_value, paid 230 and taxes of twice
        // tax_value.
        jdbcTemplate.execute(
                "CREATE VIEW IF NOT EXISTS stats_by_day AS "
                + "    SELECT t.id AS tournament, d.id, d.major, d.minor, t.guaranteed, d.destination, "
                + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
                + "                THEN CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END "
                + "                ELSE 0 END) "
                + "            + COALESCE(a.amount, 0) - SUM(COALESCE(b.bounty, 0)) AS prizes, "
                + "        SUM(COALESCE(r.prize, 0) + COALESCE(r.bounties, 0)) AS paid_prizes, "
                + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
                + "                THEN d.buffet + t.knockout_token "
                + "                    + CASE WHEN t.type <> 'cash' THEN p.amount ELSE COALESCE(r.buyin, 0) END "
                + "                ELSE 0 END) + COALESCE(a.amount, 0) AS amount, "
                + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
                + "                THEN CASE WHEN t.type <> 'cash' THEN p.fee ELSE COALESCE(r.fee, 0) END "
                + "                ELSE 0 END) + COALESCE(a.fee, 0) + t.fee_value AS fee, "
                + "        SUM(CASE WHEN r.payment = 'paid' "
                + "                THEN CASE WHEN f.id IS NOT NULL "
                + "                    THEN d.buffet + t.knockout_token ELSE 0 END "
                + "                    + CASE WHEN t.type <> 'cash' "
                + "                        THEN p.amount + p.fee ELSE r.buyin + r.fee END "
                + "                ELSE 0 END) + COALESCE(a.paid, 0) AS paid, "
                + "        SUM(CASE WHEN r.payment = 'paid_with_credits' "
                + "                THEN CASE WHEN f.id IS NOT NULL "
                + "                    THEN d.buffet + t.knockout_token ELSE 0 END "
                + "                    + CASE WHEN t.type <> 'cash' "
                + "                        THEN p.amount + p.fee ELSE COALESCE(r.buyin + r.fee, 0) END "
                + "                ELSE 0 END) + COALESCE(a.paid_with_credits, 0) AS paid_with_credits, "
                + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment = 'not_paid' "
                + "                THEN d.buffet + t.knockout_token + CASE WHEN t.type <> 'cash' "
                + "                    THEN p.amount + p.fee ELSE COALESCE(r.buyin + r.fee, 0) END "
                + "                ELSE 0 END) + COALESCE(a.amount, 0) + COALESCE(a.fee, 0) "
                + "            - COALESCE(a.paid, 0) - COALESCE(a.paid_with_credits, 0) AS unpaid, "
                + "        COUNT(DISTINCT f.id) * t.tax_value AS taxes, "
                + "        SUM(CASE WHEN r.payment = 'wildcard' THEN 1 ELSE 0 END) AS wildcards, "
                + "        SUM(CASE WHEN f.id IS NOT NULL THEN f.points_delta "
                + "                + CASE WHEN (r.points IS NULL OR r.points = 0) THEN "
                + "                    p.points ELSE COALESCE(r.points, 0) END "
                + "            ELSE 0 END) + COALESCE(a.points, 0) AS points, "
                + "        COUNT(DISTINCT f.id) AS performances, "
                + "        SUM(CASE WHEN f.end_time IS NOT NULL THEN 1 ELSE 0 END) AS ended, "
                + "        SUM(CASE WHEN r.id IS NOT NULL AND f.id IS NULL THEN 1 ELSE 0 END) AS waiting, "
                + "        SUM(CASE WHEN f.timeliness THEN 1 ELSE 0 END) AS timeliness, "
                + "        COALESCE(a.rb_num, 0) AS rebuys, "
                + "        COALESCE(a.dc_num, 0) AS double_chances, "
                + "        COALESCE(a.ao_num, 0) AS addons, "
                + "        COALESCE(e.share, 0) AS expense_share, "
                + "        COALESCE(e.amount, 0) AS expense_amount "
                + "    FROM tournament t "
                + "    JOIN day d ON t.id = d.tournament "
                + "    LEFT JOIN registration r ON d.id = r.day "
                + "    LEFT JOIN item p ON p.id = r.item "
                + "    LEFT JOIN performance f ON f.id = r.performance "
                + "    LEFT JOIN bounty b ON b.tournament = d.tournament AND b.number = f.bounty "
                + "    LEFT JOIN ( "
                + "        SELECT purchase.day, "
                + "            SUM(CASE WHEN tournament.type <> 'cash' "
                + "                THEN item.amount ELSE purchase.amount END) AS amount, "
                + "            SUM(CASE WHEN tournament.type <> 'cash' "
                + "                THEN item.fee ELSE purchase.fee END) AS fee, "
                + "            SUM(CASE WHEN purchase.payment = 'paid' "
                + "                THEN CASE WHEN tournament.type <> 'cash' "
                + "                    THEN item.amount + item.fee "
                + "                    ELSE purchase.amount + purchase.fee END "
                + "                ELSE 0 END) AS paid, "
                + "            SUM(CASE WHEN purchase.payment = 'paid_with_credits' "
                + "                THEN CASE WHEN tournament.type <> 'cash' "
                + "                    THEN item.amount + item.fee "
                + "                    ELSE purchase.amount + purchase.fee END "
                + "                ELSE 0 END) AS paid_with_credits, "
                + "            SUM(CASE WHEN (purchase.points IS NULL OR purchase.points = 0) "
                + "                THEN item.points ELSE purchase.points END) AS points, "
                + "            SUM(CASE WHEN item.type = 'rb' AND purchase.performance IS NOT NULL "
                + "                THEN 1 ELSE 0 END) AS rb_num, "
                + "            SUM(CASE WHEN item.type = 'dc' AND purchase.performance IS NOT NULL "
                + "                THEN 1 ELSE 0 END) AS dc_num, "
                + "            SUM(CASE WHEN item.type = 'ao' AND purchase.performance IS NOT NULL "
                + "                THEN 1 ELSE 0 END) AS ao_num "
                + "        FROM purchase "
                + "        JOIN item ON item.id = purchase.item "
                + "        JOIN day ON day.id = purchase.day "
                + "        JOIN tournament ON tournament.id = day.tournament "
                + "        WHERE tournament.status IN ('scheduled', 'active') "
                + "        GROUP BY purchase.day "
                + "    ) AS a ON a.day = d.id "
                + "    LEFT JOIN ( "
                + "        SELECT de.day, "
                + "            SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room' "
                + "                THEN de.amount ELSE 0 END) AS amount, "
                + "            SUM(CASE WHEN de.type = 'staff_share' OR de.type = 'provision_share' "
                + "                THEN de.amount ELSE 0 END) AS share "
                + "        FROM ( "
                + "            SELECT day.id AS day, t_expense.type, SUM(t_expense.amount) AS amount "
                + "            FROM t_expense "
                + "            JOIN day ON day.tournament = t_expense.tournament "
                + "            JOIN tournament ON tournament.id = day.tournament "
                + "            WHERE tournament.status IN ('scheduled', 'active') AND "
                + "                (t_expense.type = 'staff_share' OR t_expense.type = 'provision_share') "
                + "            GROUP BY day.id, t_expense.type "
                + "            UNION "
                + "            SELECT d_expense.day, d_expense.type, d_expense.amount "
                + "            FROM d_expense "
                + "            JOIN day ON day.id = d_expense.day "
                + "            JOIN tournament ON tournament.id = day.tournament "
                + "            WHERE tournament.status IN ('scheduled', 'active') "
                + "        ) de "
                + "        GROUP BY de.day "
                + "    ) e ON e.day = d.id "
                + "    WHERE t.status IN ('scheduled', 'active') "
                + "    GROUP BY d.id");

    }
}
