/*
 * Drops tables and a column tied to purchasable items, then creates the stats_by_day view. The
 * view has one row per day of a scheduled or active tournament that has at least one registration.
 * Each registration is joined to its item, day, tournament, optional performance and matched
 * bounty. Subquery a totals that day's purchases and subquery e its expenses, each as one row per
 * day. Amounts come from the item for non-cash tournaments and from the registration or purchase
 * for cash ones. Payment state is read from the payment column values paid, paid_with_credits,
 * not_paid and wildcard.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Flyway takes a four-part version from this class name and runs the migration once, after all
 * lower versions.
 */
public class V2_4_0_10__Purchases_with_credits implements SpringJdbcMigration
{
  /**
   * Runs the table drops, a column drop and the view creation in sequence. The column drop has no
   * IF EXISTS guard, so it throws if add_id is already gone, and then the view is not created.
   */
  public void migrate(final JdbcTemplate jdbcTemplate) throws Exception
  {
    // IF EXISTS makes each of these table drops a no-op on a database that lacks the table.
    jdbcTemplate.execute("DROP TABLE IF EXISTS buy_in");

    // The view created below reads neither buy_in nor buyin2.
    jdbcTemplate.execute("DROP TABLE IF EXISTS buyin2");
    // The view reads purchases through purchase.item joined to item, so it needs neither
    // day_purchasable nor purchasable.
    jdbcTemplate.execute("DROP TABLE IF EXISTS day_purchasable");
    jdbcTemplate.execute("DROP TABLE IF EXISTS purchasable");
    // This removes add_id from item and, unlike the drops above, fails if the column does not
    // exist.
    jdbcTemplate.execute("ALTER TABLE item DROP add_id");

    // Take a non-cash tournament with item amount 20, fee 5, buffet 10, knockout_token 2, no
    // purchases or bounties, and two registrations with performances, one paid and one not_paid.
    // Prizes come to 40, amount to 2*(10+2+20) = 64, fee to 10 plus fee_value, and paid and unpaid
    // to 37 each. A registration without a performance counts only as waiting, and if paid it adds
    // item amount and fee but no buffet or token. Values from a and e are added once per day,
    // outside the SUMs. IF NOT EXISTS keeps any existing stats_by_day view.
    jdbcTemplate.execute("CREATE VIEW IF NOT EXISTS stats_by_day AS " +
            "    SELECT t.id AS tournament, d.id, d.major, d.minor, t.guaranteed, " +
            "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' " +
            "                THEN CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END " +
            "                ELSE 0 END) " +
            "            + COALESCE(a.amount, 0) - SUM(COALESCE(b.bounty, 0)) AS prizes, " +
            "        SUM(r.prize + COALESCE(r.bounties, 0)) AS paid_prizes, " +
            "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' " +
            "                THEN d.buffet + t.knockout_token " +
            "                    + CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END " +
            "                ELSE 0 END) + COALESCE(a.amount, 0) AS amount, " +
            "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' " +
            "                THEN CASE WHEN t.type <> 'cash' THEN p.fee ELSE r.fee END " +
            "                ELSE 0 END) + COALESCE(a.fee, 0) + t.fee_value AS fee, " +
            "        SUM(CASE WHEN r.payment = 'paid' " +
            "                THEN CASE WHEN f.id IS NOT NULL " +
            "                    THEN d.buffet + t.knockout_token ELSE 0 END " +
            "                    + CASE WHEN t.type <> 'cash' " +
            "                        THEN p.amount + p.fee ELSE r.buyin + r.fee END " +
            "                ELSE 0 END) + COALESCE(a.paid, 0) AS paid, " +
            "        SUM(CASE WHEN r.payment = 'paid_with_credits' " +
            "                THEN CASE WHEN f.id IS NOT NULL " +
            "                    THEN d.buffet + t.knockout_token ELSE 0 END " +
            "                    + CASE WHEN t.type <> 'cash' " +
            "                        THEN p.amount + p.fee ELSE r.buyin + r.fee END " +
            "                ELSE 0 END) + COALESCE(a.paid_with_credits, 0) AS paid_with_credits, " +
            "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment = 'not_paid' " +
            "                THEN d.buffet + t.knockout_token + CASE WHEN t.type <> 'cash' " +
            "                    THEN p.amount + p.fee ELSE r.buyin + r.fee END " +
            "                ELSE 0 END) + COALESCE(a.amount, 0) + COALESCE(a.fee, 0) " +
            "            - COALESCE(a.paid, 0) - COALESCE(a.paid_with_credits, 0) AS unpaid, " +
            "        COUNT(DISTINCT f.id) * t.tax_value AS taxes, " +
            "        SUM(CASE WHEN r.payment = 'wildcard' THEN 1 ELSE 0 END) AS wildcards, " +
            "        SUM(CASE WHEN f.id IS NOT NULL THEN f.points_delta " +
            "                + CASE WHEN r.points IS NULL THEN p.points ELSE r.points END " +
            "            ELSE 0 END) + COALESCE(a.points, 0) AS points, " +
            "        COUNT(DISTINCT f.id) AS performances, " +
            "        SUM(CASE WHEN f.end_time IS NOT NULL THEN 1 ELSE 0 END) AS ended, " +
            "        SUM(CASE WHEN f.id IS NULL THEN 1 ELSE 0 END) AS waiting, " +
            "        SUM(CASE WHEN f.timeliness THEN 1 ELSE 0 END) AS timeliness, " +
            "        COALESCE(a.rb_num, 0) AS rebuys, " +
            "        COALESCE(a.dc_num, 0) AS double_chances, " +
            "        COALESCE(a.ao_num, 0) AS addons, " +
            "        COALESCE(e.share, 0) AS expense_share, " +
            "        COALESCE(e.amount, 0) AS expense_amount " +
            "    FROM registration r " +
            "    JOIN item p ON p.id = r.item " +
            "    JOIN day d ON d.id = r.day " +
            "    JOIN tournament t ON t.id = d.tournament " +
            "    LEFT JOIN performance f ON f.id = r.performance " +
            "    LEFT JOIN bounty b ON b.tournament = d.tournament AND b.number = f.bounty " +
            "    LEFT JOIN ( " +
            "        SELECT purchase.day, " +
            "            SUM(CASE WHEN tournament.type <> 'cash' " +
            "                THEN item.amount ELSE purchase.amount END) AS amount, " +
            "            SUM(CASE WHEN tournament.type <> 'cash' " +
            "                THEN item.fee ELSE purchase.fee END) AS fee, " +
            "            SUM(CASE WHEN purchase.payment = 'paid' " +
            "                THEN CASE WHEN tournament.type <> 'cash' " +
            "                    THEN item.amount + item.fee " +
            "                    ELSE purchase.amount + purchase.fee END " +
            "                ELSE 0 END) AS paid, " +
            "            SUM(CASE WHEN purchase.payment = 'paid_with_credits' " +
            "                THEN CASE WHEN tournament.type <> 'cash' " +
            "                    THEN item.amount + item.fee " +
            "                    ELSE purchase.amount + purchase.fee END " +
            "                ELSE 0 END) AS paid_with_credits, " +
            "            SUM(CASE WHEN purchase.points IS NULL " +
            "                THEN item.points ELSE purchase.points END) AS points, " +
            "            SUM(CASE WHEN item.type = 'rb' AND purchase.performance IS NOT NULL " +
            "                THEN 1 ELSE 0 END) AS rb_num, " +
            "            SUM(CASE WHEN item.type = 'dc' AND purchase.performance IS NOT NULL " +
            "                THEN 1 ELSE 0 END) AS dc_num, " +
            "            SUM(CASE WHEN item.type = 'ao' AND purchase.performance IS NOT NULL " +
            "                THEN 1 ELSE 0 END) AS ao_num " +
            "        FROM purchase " +
            "        JOIN item ON item.id = purchase.item " +
            "        JOIN day ON day.id = purchase.day " +
            "        JOIN tournament ON tournament.id = day.tournament " +
            "        WHERE tournament.status IN ('scheduled', 'active') " +
            "        GROUP BY purchase.day " +
            "    ) AS a ON a.day = d.id " +
            "    LEFT JOIN ( " +
            "        SELECT de.day, " +
            "            SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room' " +
            "                THEN de.amount ELSE 0 END) AS amount, " +
            "            SUM(CASE WHEN de.type = 'staff_share' OR de.type = 'provision_share' " +
            "                THEN de.amount ELSE 0 END) AS share " +
            "        FROM ( " +
            "            SELECT day.id AS day, t_expense.type, SUM(t_expense.amount) AS amount " +
            "            FROM t_expense " +
            "            JOIN day ON day.tournament = t_expense.tournament " +
            "            JOIN tournament ON tournament.id = day.tournament " +
            "            WHERE tournament.status IN ('scheduled', 'active') AND " +
            "                (t_expense.type = 'staff_share' OR t_expense.type = 'provision_share') " +
            "            GROUP BY day.id, t_expense.type " +
            "            UNION " +
            "            SELECT d_expense.day, d_expense.type, d_expense.amount " +
            "            FROM d_expense " +
            "            JOIN day ON day.id = d_expense.day " +
            "            JOIN tournament ON tournament.id = day.tournament " +
            "            WHERE tournament.status IN ('scheduled', 'active') " +
            "        ) de " +
            "        GROUP BY de.day " +
            "    ) e ON e.day = d.id " +
            "    WHERE t.status IN ('scheduled', 'active') " +
            "    GROUP BY d.id");
  }
}
