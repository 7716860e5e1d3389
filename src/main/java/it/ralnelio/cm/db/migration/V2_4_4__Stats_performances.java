/*
 * Rebuilds the stats_by_day view and adds an index on tournament status. For each day of a
 * scheduled or active tournament, the view aggregates entry money, fees, payments, taxes, points,
 * counts of performances and purchases, and expenses. Flyway runs migrate once as version 2.4.4.
 * The old view is dropped before the create statement, so that the conditional create installs the
 * new definition instead of keeping the earlier one.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A registration counts toward the money columns only when it has a performance (f.id not null)
 * and its payment is not a wildcard. Registrations without a performance are counted as waiting.
 * For non-cash tournaments, amounts and fees come from the item's price. For cash tournaments,
 * they come from the registration's own buyin and fee.
 */
public class V2_4_4__Stats_performances implements SpringJdbcMigration {

    /**
     * The view starts from registrations: each one joins its day, tournament and item, plus its
     * performance and the bounty numbered by that performance when these exist. A day with no
     * registrations therefore gets no row. Purchases (subquery a) and expenses (subquery e) are
     * first grouped into one row per day and then added outside the SUMs, so each day counts them
     * once and the registration rows do not multiply them. Tournament-level expenses of the two
     * share types are copied onto every day of their tournament before being merged with day
     * expenses.
     */
    public void migrate( JdbcTemplate jdbcTemplate ) throws Exception {
        // The drop has to come first, because the later CREATE VIEW IF NOT EXISTS would otherwise
        // leave an earlier stats_by_day definition in place.
        jdbcTemplate.execute( "DROP VIEW IF EXISTS stats_by_day" );
        // The view and both of its subqueries restrict tournaments with status IN ('scheduled',
        // 'active'), and this index on tournament(status) covers that column. Unlike the other
        // statements it has no IF NOT EXISTS, so the index must not exist yet.
        jdbcTemplate.execute( "CREATE INDEX tournament_status_idx ON tournament(status)" );
        // line breaks are required: the SQL contains "--" line comments
        jdbcTemplate.execute( "CREATE VIEW IF NOT EXISTS stats_by_day AS\n"
                + "    SELECT t.id AS tournament, d.id, d.major, d.minor, t.guaranteed,\n"
                + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard'\n"
                + "                THEN CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END\n"
                + "                ELSE 0 END)\n"
                + "            + COALESCE(a.amount, 0) - SUM(COALESCE(b.bounty, 0)) AS prizes,\n"
                + "        SUM(r.prize + COALESCE(r.bounties, 0)) AS paid_prizes,\n"
                + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard'\n"
                + "                THEN d.buffet + t.knockout_token\n"
                + "                    + CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END\n"
                + "                ELSE 0 END) + COALESCE(a.amount, 0) AS amount,\n"
                + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard'\n"
                + "                THEN CASE WHEN t.type <> 'cash' THEN p.fee ELSE r.fee END\n"
                + "                ELSE 0 END) + COALESCE(a.fee, 0) + t.fee_value AS fee,\n"
                + "        SUM(CASE WHEN r.payment = 'paid'\n"
                + "                THEN CASE WHEN f.id IS NOT NULL\n"
                + "                    THEN d.buffet + t.knockout_token ELSE 0 END\n"
                + "                    + CASE WHEN t.type <> 'cash'\n"
                + "                        THEN p.amount + p.fee ELSE r.buyin + r.fee END\n"
                + "                ELSE 0 END) + COALESCE(a.paid, 0) AS paid,\n"
                + "        SUM(CASE WHEN r.payment = 'paid_with_credits'\n"
                + "                THEN CASE WHEN f.id IS NOT NULL\n"
                + "                    THEN d.buffet + t.knockout_token ELSE 0 END\n"
                + "                    + CASE WHEN t.type <> 'cash'\n"
                + "                        THEN p.amount + p.fee ELSE r.buyin + r.fee END\n"
                + "                ELSE 0 END) + COALESCE(a.paid_with_credits, 0) AS paid_with_credits,\n"
                + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment = 'not_paid'\n"
                + "                THEN d.buffet + t.knockout_token + CASE WHEN t.type <> 'cash'\n"
                + "                    THEN p.amount + p.fee ELSE r.buyin + r.fee END\n"
                + "                ELSE 0 END) + COALESCE(a.amount, 0) + COALESCE(a.fee, 0)\n"
                + "            - COALESCE(a.paid, 0) - COALESCE(a.paid_with_credits, 0) AS unpaid,\n"
                + "        COUNT(DISTINCT f.id) * t.tax_value AS taxes,\n"
                + "        SUM(CASE WHEN r.payment = 'wildcard' THEN 1 ELSE 0 END) AS wildcards,\n"
                + "        SUM(CASE WHEN f.id IS NOT NULL THEN f.points_delta\n"
                + "                + CASE WHEN (r.points IS NULL OR r.points = 0) THEN\n"
                + "                    p.points ELSE r.points END\n"
                + "            ELSE 0 END) + COALESCE(a.points, 0) AS points,\n"
                + "        COUNT(DISTINCT f.id) AS performances,\n"
                + "        SUM(CASE WHEN f.end_time IS NOT NULL THEN 1 ELSE 0 END) AS ended,\n"
                + "        SUM(CASE WHEN f.id IS NULL THEN 1 ELSE 0 END) AS waiting,\n"
                + "        SUM(CASE WHEN f.timeliness THEN 1 ELSE 0 END) AS timeliness,\n"
                + "        COALESCE(a.rb_num, 0) AS rebuys,\n"
                + "        COALESCE(a.dc_num, 0) AS double_chances,\n"
                + "        COALESCE(a.ao_num, 0) AS addons,\n"
                + "        COALESCE(e.share, 0) AS expense_share,\n"
                + "        COALESCE(e.amount, 0) AS expense_amount\n"
                + "    FROM tournament t\n"
                + "    JOIN day d ON t.id = d.tournament\n"
                + "    JOIN registration r ON d.id = r.day\n"
                + "    JOIN item p ON p.id = r.item\n"
                + "    LEFT JOIN performance f ON f.id = r.performance\n"
                + "    LEFT JOIN bounty b ON b.tournament = d.tournament AND b.number = f.bounty\n"
                + "    LEFT JOIN ( -- additions_by_day\n"
                + "        SELECT purchase.day,\n"
                + "            SUM(CASE WHEN tournament.type <> 'cash'\n"
                + "                THEN item.amount ELSE purchase.amount END) AS amount,\n"
                + "            SUM(CASE WHEN tournament.type <> 'cash'\n"
                + "                THEN item.fee ELSE purchase.fee END) AS fee,\n"
                + "            SUM(CASE WHEN purchase.payment = 'paid'\n"
                + "                THEN CASE WHEN tournament.type <> 'cash'\n"
                + "                    THEN item.amount + item.fee\n"
                + "                    ELSE purchase.amount + purchase.fee END\n"
                + "                ELSE 0 END) AS paid,\n"
                + "            SUM(CASE WHEN purchase.payment = 'paid_with_credits'\n"
                + "                THEN CASE WHEN tournament.type <> 'cash'\n"
                + "                    THEN item.amount + item.fee\n"
                + "                    ELSE purchase.amount + purchase.fee END\n"
                + "                ELSE 0 END) AS paid_with_credits,\n"
                + "            SUM(CASE WHEN (purchase.points IS NULL OR purchase.points = 0)\n"
                + "                THEN item.points ELSE purchase.points END) AS points,\n"
                + "            SUM(CASE WHEN item.type = 'rb' AND purchase.performance IS NOT NULL\n"
                + "                THEN 1 ELSE 0 END) AS rb_num,\n"
                + "            SUM(CASE WHEN item.type = 'dc' AND purchase.performance IS NOT NULL\n"
                + "                THEN 1 ELSE 0 END) AS dc_num,\n"
                + "            SUM(CASE WHEN item.type = 'ao' AND purchase.performance IS NOT NULL\n"
                + "                THEN 1 ELSE 0 END) AS ao_num\n"
                + "        FROM purchase\n"
                + "        JOIN item ON item.id = purchase.item\n"
                + "        JOIN day ON day.id = purchase.day\n"
                + "        JOIN tournament ON tournament.id = day.tournament\n"
                + "        WHERE tournament.status IN ('scheduled', 'active')\n"
                + "        GROUP BY purchase.day\n"
                + "    ) AS a ON a.day = d.id\n"
                + "    LEFT JOIN ( -- expenses_by_day\n"
                + "        SELECT de.day,\n"
                + "            SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room'\n"
                + "                THEN de.amount ELSE 0 END) AS amount,\n"
                + "            SUM(CASE WHEN de.type = 'staff_share' OR de.type = 'provision_share'\n"
                + "                THEN de.amount ELSE 0 END) AS share\n"
                + "        FROM ( -- NB: per i tornei solo spese percentuali, non valori\n"
                + "            SELECT day.id AS day, t_expense.type, SUM(t_expense.amount) AS amount\n"
                + "            FROM t_expense\n"
                + "            JOIN day ON day.tournament = t_expense.tournament\n"
                + "            JOIN tournament ON tournament.id = day.tournament\n"
                + "            WHERE tournament.status IN ('scheduled', 'active') AND\n"
                + "                (t_expense.type = 'staff_share' OR t_expense.type = 'provision_share')\n"
                + "            GROUP BY day.id, t_expense.type\n"
                + "            UNION\n"
                + "            SELECT d_expense.day, d_expense.type, d_expense.amount\n"
                + "            FROM d_expense\n"
                + "            JOIN day ON day.id = d_expense.day\n"
                + "            JOIN tournament ON tournament.id = day.tournament\n"
                + "            WHERE tournament.status IN ('scheduled', 'active')\n"
                + "        ) de\n"
                + "        GROUP BY de.day\n"
                + "    ) e ON e.day = d.id\n"
                + "    WHERE t.status IN ('scheduled', 'active')\n"
                + "    GROUP BY d.id" );
    }

}
