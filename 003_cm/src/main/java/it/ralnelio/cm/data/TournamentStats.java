/*
 * Loads per-tournament statistics through four named native SQL queries and derives two money
 * figures from them. Each query groups its rows by tournament and returns at most one row, keyed
 * by the tournament id. The tournamentStatsMapping result-set mapping copies that row's aliased
 * columns into the fields below. The ...ByDay queries cover one selected day plus earlier days,
 * while the ...ById queries cover the whole tournament. The view... variants read per-day rows
 * from stats_by_day, and the calc... variants build per-day rows with the same column names inline
 * from the base tables. getPrizePool and getBalance recompute their results from the loaded fields
 * on every call, so they only make sense after a query has filled the entity.
 */
package it.ralnelio.cm.data;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.FieldResult;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality, hash code and toString use only id, so two instances for the same tournament compare
 * equal whatever their figures. Lombok generates getters and setters for every field except where
 * a method with the same name is written below. The result-set mapping binds each SQL alias to a
 * field by name, and all four queries share it. Renaming an alias in any query, or renaming a
 * field, therefore needs the matching FieldResult changed as well.
 */
@EqualsAndHashCode(of = "id")
@Getter
@Setter
@ToString(of = "id")
@Entity
@Table(name = "TOURNAMENT_STATS_RECORD")
@XmlRootElement
@SqlResultSetMapping(name = "tournamentStatsMapping",
    entities = {
        @EntityResult(entityClass = TournamentStats.class,
            fields = {
                @FieldResult(name = "id", column = "id"),
                @FieldResult(name = "dayCount", column = "day_count"),
                @FieldResult(name = "playerCount", column = "player_count"),
                @FieldResult(name = "dayPerfCount", column = "daily_perf_count"),
                @FieldResult(name = "winnersCount", column = "qualified_count"),
                @FieldResult(name = "previousDaysWinnersCount", column = "prev_days_qualified_count"),
                @FieldResult(name = "perfCount", column = "perf_count"),
                @FieldResult(name = "endedPerfCount", column = "ended_count"),
                @FieldResult(name = "waitingCount", column = "waiting_count"),
                @FieldResult(name = "maleCount", column = "male_count"),
                @FieldResult(name = "femaleCount", column = "female_count"),
                @FieldResult(name = "wildcardCount", column = "wildcard_count"),
                @FieldResult(name = "timelinessCount", column = "timeliness_count"),
                @FieldResult(name = "numRebuy", column = "rebuy_num"),
                @FieldResult(name = "numDoubleChance", column = "double_chances_num"),
                @FieldResult(name = "numAddOn", column = "addon_num"),
                @FieldResult(name = "points", column = "points"),
                @FieldResult(name = "taxes", column = "taxes"),
                @FieldResult(name = "creditsAmount", column = "credits_amount"),
                @FieldResult(name = "paidAmount", column = "paid_amount"),
                @FieldResult(name = "unpaidAmount", column = "unpaid_amount"),
                @FieldResult(name = "dueAmount", column = "due_amount"),
                @FieldResult(name = "guaranteed", column = "guaranteed"),
                @FieldResult(name = "prizeBase", column = "prize_base"),
                @FieldResult(name = "prizePool", column = "prize_pool"),
                @FieldResult(name = "dayPrizes", column = "day_prizes"),
                @FieldResult(name = "paidPrizes", column = "paid_prizes"),
                @FieldResult(name = "expenses", column = "expenses"),
                @FieldResult(name = "provisionExpense", column = "provision_expense"),
                @FieldResult(name = "accruedProvisions", column = "accrued_provisions")
            }
        )
    }
)
@NamedNativeQueries({
    // In the ...ByDay queries, ?1 is the tournament id, ?2 the selected day id and ?3 a major
    // number. A row passes when it belongs to day ?2 or its major is below ?3. For ?3 = 3 that
    // keeps every day with major 1 or 2, plus day ?2. Here provision_expense is the literal 0.
    // expenses leaves out the tournament-level buffet and room rows that the ...ById queries add
    // from t_expense.
    @NamedNativeQuery(name = "TournamentStats.viewFindByDay",
        query = "SELECT st.tournament AS id, "
            + "    COUNT(DISTINCT st.id) AS day_count, re.player_count AS player_count, "
            + "    SUM(CASE WHEN st.id = ?2 THEN st.performances ELSE 0 END) AS daily_perf_count, "
            + "    re.qualified_count AS qualified_count, "
            + "    re.prev_qualified_count AS prev_days_qualified_count, "
            + "    re.perf_count AS perf_count, SUM(st.ended) AS ended_count, "
            + "    SUM(st.waiting) AS waiting_count, re.m_count AS male_count, "
            + "    re.f_count AS female_count, SUM(st.wildcards) AS wildcard_count, "
            + "    SUM(st.timeliness) AS timeliness_count, SUM(st.rebuys) AS rebuy_num, "
            + "    SUM(st.double_chances) AS double_chances_num, SUM(st.addons) AS addon_num, "
            + "    SUM(st.points) AS points, SUM(st.taxes) AS taxes, "
            + "    SUM(st.paid_with_credits) AS credits_amount, SUM(st.paid) AS paid_amount, "
            + "    SUM(st.unpaid) AS unpaid_amount, SUM(st.amount) + SUM(st.fee) AS due_amount, "
            + "    MAX(st.guaranteed) AS guaranteed, SUM(st.prizes) AS prize_base, "
            + "    SUM(st.prizes) - SUM(BANKERS_ROUND(st.prizes * st.expense_share)) AS prize_pool, "
            + "    SUM(COALESCE(dr.total, 0)) AS day_prizes, SUM(st.paid_prizes) AS paid_prizes, "
            + "    SUM(st.expense_amount) "
            + "        + SUM(BANKERS_ROUND(st.prizes * st.expense_share)) as expenses, "
            + "    0::BIGINT AS provision_expense, COALESCE(lt.provisions, 0) AS accrued_provisions "
            + "FROM stats_by_day st "
            + "LEFT JOIN ("
            + "    SELECT day, SUM(reward_value) AS total FROM day_reward GROUP BY day "
            + ") dr ON dr.day = st.id "
            + "LEFT JOIN ("
            + "    SELECT day.tournament, "
            + "        COUNT(DISTINCT performance.id) AS perf_count, "
            + "        COUNT(DISTINCT player.id) AS player_count, "
            + "        SUM(CASE WHEN day.major = (?3 - 1) AND performance_rank.end_time IS NULL "
            + "            THEN 1 ELSE 0 END) AS prev_qualified_count, "
            + "        SUM(CASE WHEN day.id = ?2 AND day.minor > 0 AND performance_rank.end_time IS NULL "
            + "            THEN 1 ELSE 0 END) AS qualified_count, "
            + "        COUNT(DISTINCT CASE WHEN performance.id IS NOT NULL AND player.gender = 'M' "
            + "            THEN player.id || player.gender ELSE null END) AS m_count, "
            + "        COUNT(DISTINCT CASE WHEN performance.id IS NOT NULL AND player.gender = 'F' "
            + "            THEN player.id || player.gender ELSE null END) AS f_count "
            + "    FROM day "
            + "    LEFT JOIN registration ON registration.day = day.id "
            + "    LEFT JOIN player ON player.id = registration.player "
            + "    LEFT JOIN performance ON performance.id = registration.performance "
            + "    LEFT JOIN performance_rank ON "
            + "        performance_rank.performance = performance.id AND performance_rank.day = day.id "
            + "    WHERE day.tournament = ?1 AND (day.id = ?2 OR day.major < ?3) "
            + "    GROUP BY day.tournament "
            + ") re ON re.tournament = st.tournament LEFT JOIN ("
            + "    SELECT league_tournament.tournament, "
            + "        SUM(league_tournament.provision) AS provisions "
            + "    FROM league_tournament "
            + "    WHERE league_tournament.tournament = ?1 "
            + "    GROUP BY league_tournament.tournament "
            + ") lt ON lt.tournament = st.tournament "
            + "WHERE st.tournament = ?1 AND (st.id = ?2 OR st.major < ?3) "
            + "GROUP BY st.tournament",
        resultSetMapping = "tournamentStatsMapping"
    ),
    @NamedNativeQuery(name = "TournamentStats.calcByDay",
        query = "SELECT st.tournament AS id, "
            + "    COUNT(DISTINCT st.id) AS day_count, re.player_count AS player_count, "
            + "    SUM(CASE WHEN st.id = ?2 THEN st.performances ELSE 0 END) AS daily_perf_count, "
            + "    re.qualified_count AS qualified_count, "
            + "    re.prev_qualified_count AS prev_days_qualified_count, "
            + "    re.perf_count AS perf_count, SUM(st.ended) AS ended_count, "
            + "    SUM(st.waiting) AS waiting_count, re.m_count AS male_count, "
            + "    re.f_count AS female_count, SUM(st.wildcards) AS wildcard_count, "
            + "    SUM(st.timeliness) AS timeliness_count, SUM(st.rebuys) AS rebuy_num, "
            + "    SUM(st.double_chances) AS double_chances_num, SUM(st.addons) AS addon_num, "
            + "    SUM(st.points) AS points, SUM(st.taxes) AS taxes, "
            + "    SUM(st.paid_with_credits) AS credits_amount, SUM(st.paid) AS paid_amount, "
            + "    SUM(st.unpaid) AS unpaid_amount, SUM(st.amount) + SUM(st.fee) AS due_amount, "
            + "    MAX(st.guaranteed) AS guaranteed, SUM(st.prizes) AS prize_base, "
            + "    SUM(st.prizes) - SUM(BANKERS_ROUND(st.prizes * st.expense_share)) AS prize_pool, "
            + "    SUM(COALESCE(dr.total, 0)) AS day_prizes, SUM(st.paid_prizes) AS paid_prizes, "
            + "    SUM(st.expense_amount) "
            + "        + SUM(BANKERS_ROUND(st.prizes * st.expense_share)) as expenses, "
            + "    0::BIGINT AS provision_expense, COALESCE(lt.provisions, 0) AS accrued_provisions "
            + "FROM ("
            + "    SELECT t.id AS tournament, d.id, d.major, d.minor, t.guaranteed, "
            + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
            + "                THEN CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END "
            + "                ELSE 0 END) "
            + "            + COALESCE(a.amount, 0) - SUM(COALESCE(b.bounty, 0)) AS prizes, "
            + "        SUM(r.prize + COALESCE(r.bounties, 0)) AS paid_prizes, "
            + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
            + "                THEN d.buffet + t.knockout_token "
            + "                    + CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END "
            + "                ELSE 0 END) + COALESCE(a.amount, 0) AS amount, "
            + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
            + "                THEN CASE WHEN t.type <> 'cash' THEN p.fee ELSE r.fee END "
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
            + "                        THEN p.amount + p.fee ELSE r.buyin + r.fee END "
            + "                ELSE 0 END) + COALESCE(a.paid_with_credits, 0) AS paid_with_credits, "
            + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment = 'not_paid' "
            + "                THEN d.buffet + t.knockout_token + CASE WHEN t.type <> 'cash' "
            + "                    THEN p.amount + p.fee ELSE r.buyin + r.fee END "
            + "                ELSE 0 END) + COALESCE(a.amount, 0) + COALESCE(a.fee, 0) "
            + "            - COALESCE(a.paid, 0) - COALESCE(a.paid_with_credits, 0) AS unpaid, "
            + "        COUNT(DISTINCT f.id) * t.tax_value AS taxes, "
            + "        SUM(CASE WHEN r.payment = 'wildcard' THEN 1 ELSE 0 END) AS wildcards, "
            + "        SUM(CASE WHEN f.id IS NOT NULL THEN f.points_delta "
            + "                + CASE WHEN (r.points IS NULL OR r.points = 0) THEN "
            + "                    p.points ELSE r.points END "
            + "            ELSE 0 END) + COALESCE(a.points, 0) AS points, "
            + "        COUNT(DISTINCT f.id) AS performances, "
            + "        SUM(CASE WHEN f.end_time IS NOT NULL THEN 1 ELSE 0 END) AS ended, "
            + "        SUM(CASE WHEN f.id IS NULL THEN 1 ELSE 0 END) AS waiting, "
            + "        SUM(CASE WHEN f.timeliness THEN 1 ELSE 0 END) AS timeliness, "
            + "        COALESCE(a.rb_num, 0) AS rebuys, "
            + "        COALESCE(a.dc_num, 0) AS double_chances, "
            + "        COALESCE(a.ao_num, 0) AS addons, "
            + "        COALESCE(e.share, 0) AS expense_share, "
            + "        COALESCE(e.amount, 0) AS expense_amount "
            + "    FROM tournament t "
            + "    JOIN day d ON t.id = d.tournament "
            + "    JOIN registration r ON d.id = r.day "
            + "    JOIN item p ON p.id = r.item "
            + "    LEFT JOIN performance f ON f.id = r.performance "
            + "    LEFT JOIN bounty b ON b.tournament = d.tournament AND b.number = f.bounty "
            + "    LEFT JOIN ("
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
            + "        WHERE tournament.id = ?1 "
            + "        GROUP BY purchase.day "
            + "    ) AS a ON a.day = d.id "
            + "    LEFT JOIN ("
            + "        SELECT de.day, "
            + "            SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room' "
            + "                THEN de.amount ELSE 0 END) AS amount, "
            + "            SUM(CASE WHEN de.type = 'staff_share' OR de.type = 'provision_share' "
            + "                THEN de.amount ELSE 0 END) AS share "
            + "        FROM ("
            + "            SELECT day.id AS day, t_expense.type, SUM(t_expense.amount) AS amount "
            + "            FROM t_expense "
            + "            JOIN day ON day.tournament = t_expense.tournament "
            + "            JOIN tournament ON tournament.id = day.tournament "
            + "            WHERE tournament.id = ?1 AND "
            + "                (t_expense.type = 'staff_share' OR t_expense.type = 'provision_share') "
            + "            GROUP BY day.id, t_expense.type "
            + "            UNION "
            + "            SELECT d_expense.day, d_expense.type, d_expense.amount "
            + "            FROM d_expense "
            + "            JOIN day ON day.id = d_expense.day "
            + "            JOIN tournament ON tournament.id = day.tournament "
            + "            WHERE tournament.id = ?1 "
            + "        ) de "
            + "        GROUP BY de.day "
            + "    ) e ON e.day = d.id "
            + "    WHERE t.id = ?1 "
            + "    GROUP BY d.id "
            + ") st LEFT JOIN ("
            + "    SELECT day, SUM(reward_value) AS total FROM day_reward GROUP BY day "
            + ") dr ON dr.day = st.id "
            + "LEFT JOIN ("
            + "    SELECT day.tournament, "
            + "        COUNT(DISTINCT performance.id) AS perf_count, "
            + "        COUNT(DISTINCT player.id) AS player_count, "
            + "        SUM(CASE WHEN day.major = (?3 - 1) AND performance_rank.end_time IS NULL "
            + "            THEN 1 ELSE 0 END) AS prev_qualified_count, "
            + "        SUM(CASE WHEN day.id = ?2 AND day.minor > 0 AND performance_rank.end_time IS NULL "
            + "            THEN 1 ELSE 0 END) AS qualified_count, "
            + "        COUNT(DISTINCT CASE WHEN performance.id IS NOT NULL AND player.gender = 'M' "
            + "            THEN player.id || player.gender ELSE null END) AS m_count, "
            + "        COUNT(DISTINCT CASE WHEN performance.id IS NOT NULL AND player.gender = 'F' "
            + "            THEN player.id || player.gender ELSE null END) AS f_count "
            + "    FROM day "
            + "    LEFT JOIN registration ON registration.day = day.id "
            + "    LEFT JOIN player ON player.id = registration.player "
            + "    LEFT JOIN performance ON performance.id = registration.performance "
            + "    LEFT JOIN performance_rank ON "
            + "        performance_rank.performance = performance.id AND performance_rank.day = day.id "
            + "    WHERE day.tournament = ?1 AND (day.id = ?2 OR day.major < ?3) "
            + "    GROUP BY day.tournament "
            + ") re ON re.tournament = st.tournament LEFT JOIN ("
            + "    SELECT league_tournament.tournament, "
            + "        SUM(league_tournament.provision) AS provisions "
            + "    FROM league_tournament "
            + "    WHERE league_tournament.tournament = ?1 "
            + "    GROUP BY league_tournament.tournament "
            + ") lt ON lt.tournament = st.tournament "
            + "WHERE st.tournament = ?1 AND (st.id = ?2 OR st.major < ?3) "
            + "GROUP BY st.tournament",
        resultSetMapping = "tournamentStatsMapping"
    ),
    @NamedNativeQuery(name = "TournamentStats.viewFindById",
        query = "SELECT st.tournament AS id, COUNT(DISTINCT st.id) AS day_count, "
            + "    re.player_count AS player_count, 0::INT AS daily_perf_count, "
            + "    0::INT AS qualified_count, 0::INT AS prev_days_qualified_count, "
            + "    re.perf_count AS perf_count, SUM(st.ended) AS ended_count, "
            + "    SUM(st.waiting) AS waiting_count, re.m_count AS male_count, "
            + "    re.f_count AS female_count, SUM(st.wildcards) AS wildcard_count, "
            + "    SUM(st.timeliness) AS timeliness_count, SUM(st.rebuys) AS rebuy_num, "
            + "    SUM(st.double_chances) AS double_chances_num, SUM(st.addons) AS addon_num, "
            + "    SUM(st.points) AS points, SUM(st.taxes) AS taxes, "
            + "    SUM(st.paid_with_credits) AS credits_amount, SUM(st.paid) AS paid_amount, "
            + "    SUM(st.unpaid) AS unpaid_amount, SUM(st.amount) + SUM(st.fee) AS due_amount, "
            + "    MAX(st.guaranteed) AS guaranteed, SUM(st.prizes) AS prize_base, "
            + "    SUM(st.prizes) - SUM(BANKERS_ROUND(st.prizes * st.expense_share)) AS prize_pool, "
            + "    SUM(COALESCE(dr.total, 0)) AS day_prizes, SUM(st.paid_prizes) AS paid_prizes, "
            + "    COALESCE(te.exp_val, 0) + SUM(st.expense_amount) "
            + "        + SUM(BANKERS_ROUND(st.prizes * st.expense_share)) as expenses, "
            + "    COALESCE(te.exp_provs, 0) AS provision_expense, "
            + "    COALESCE(lt.provisions, 0) AS accrued_provisions "
            + "FROM stats_by_day st "
            + "LEFT JOIN ("
            + "    SELECT day, SUM(reward_value) AS total FROM day_reward GROUP BY day "
            + ") dr ON dr.day = st.id "
            + "LEFT JOIN ("
            + "    SELECT day.tournament, "
            + "        COUNT(DISTINCT performance.id) AS perf_count, "
            + "        COUNT(DISTINCT player.id) AS player_count, "
            + "        COUNT(DISTINCT CASE WHEN performance.id IS NOT NULL AND player.gender = 'M' "
            + "            THEN player.id || player.gender ELSE null END) AS m_count, "
            + "        COUNT(DISTINCT CASE WHEN performance.id IS NOT NULL AND player.gender = 'F' "
            + "            THEN player.id || player.gender ELSE null END) AS f_count "
            + "    FROM day "
            + "    LEFT JOIN registration ON registration.day = day.id "
            + "    LEFT JOIN player ON player.id = registration.player "
            + "    LEFT JOIN performance ON performance.id = registration.performance "
            + "    LEFT JOIN performance_rank ON "
            + "        performance_rank.performance = performance.id AND performance_rank.day = day.id "
            + "    WHERE day.tournament = ?1 "
            + "    GROUP BY day.tournament "
            + ") re ON re.tournament = st.tournament "
            + "LEFT JOIN ("
            + "    SELECT e.tournament, "
            + "        SUM(COALESCE("
            + "            CASE WHEN e.type = 'provision_val' THEN e.amount ELSE 0 END, "
            + "            0)) AS exp_provs, "
            + "        ROUND(SUM(COALESCE("
            + "            CASE WHEN e.type = 'buffet' OR e.type = 'room' THEN e.amount ELSE 0 END, "
            + "            0)), 2) AS exp_val "
            + "    FROM t_expense e "
            + "    WHERE e.tournament = ?1 "
            + "    GROUP BY e.tournament "
            + ") te ON te.tournament = st.tournament "
            + "LEFT JOIN ("
            + "    SELECT league_tournament.tournament, "
            + "        SUM(league_tournament.provision) AS provisions "
            + "    FROM league_tournament "
            + "    WHERE league_tournament.tournament = ?1 "
            + "    GROUP BY league_tournament.tournament "
            + ") lt ON lt.tournament = st.tournament "
            + "WHERE st.tournament = ?1 "
            + "GROUP BY st.tournament",
        resultSetMapping = "tournamentStatsMapping"
    ),
    @NamedNativeQuery(name = "TournamentStats.calcById",
        query = "SELECT st.tournament AS id, COUNT(DISTINCT st.id) AS day_count, "
            + "    re.player_count AS player_count, 0::INT AS daily_perf_count, "
            + "    0::INT AS qualified_count, 0::INT AS prev_days_qualified_count, "
            + "    re.perf_count AS perf_count, SUM(st.ended) AS ended_count, "
            + "    SUM(st.waiting) AS waiting_count, re.m_count AS male_count, "
            + "    re.f_count AS female_count, SUM(st.wildcards) AS wildcard_count, "
            + "    SUM(st.timeliness) AS timeliness_count, SUM(st.rebuys) AS rebuy_num, "
            + "    SUM(st.double_chances) AS double_chances_num, SUM(st.addons) AS addon_num, "
            + "    SUM(st.points) AS points, SUM(st.taxes) AS taxes, "
            + "    SUM(st.paid_with_credits) AS credits_amount, SUM(st.paid) AS paid_amount, "
            + "    SUM(st.unpaid) AS unpaid_amount, SUM(st.amount) + SUM(st.fee) AS due_amount, "
            + "    MAX(st.guaranteed) AS guaranteed, SUM(st.prizes) AS prize_base, "
            + "    SUM(st.prizes) - SUM(BANKERS_ROUND(st.prizes * st.expense_share)) AS prize_pool, "
            + "    SUM(COALESCE(dr.total, 0)) AS day_prizes, SUM(st.paid_prizes) AS paid_prizes, "
            + "    COALESCE(te.exp_val, 0) + SUM(st.expense_amount) "
            + "        + SUM(BANKERS_ROUND(st.prizes * st.expense_share)) as expenses, "
            + "    COALESCE(te.exp_provs, 0) AS provision_expense, "
            + "    COALESCE(lt.provisions, 0) AS accrued_provisions "
            + "FROM ("
            + "    SELECT t.id AS tournament, d.id, d.major, d.minor, t.guaranteed, "
            + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
            + "                THEN CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END "
            + "                ELSE 0 END) "
            + "            + COALESCE(a.amount, 0) - SUM(COALESCE(b.bounty, 0)) AS prizes, "
            + "        SUM(r.prize + COALESCE(r.bounties, 0)) AS paid_prizes, "
            + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
            + "                THEN d.buffet + t.knockout_token "
            + "                    + CASE WHEN t.type <> 'cash' THEN p.amount ELSE r.buyin END "
            + "                ELSE 0 END) + COALESCE(a.amount, 0) AS amount, "
            + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
            + "                THEN CASE WHEN t.type <> 'cash' THEN p.fee ELSE r.fee END "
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
            + "                        THEN p.amount + p.fee ELSE r.buyin + r.fee END "
            + "                ELSE 0 END) + COALESCE(a.paid_with_credits, 0) AS paid_with_credits, "
            + "        SUM(CASE WHEN f.id IS NOT NULL AND r.payment = 'not_paid' "
            + "                THEN d.buffet + t.knockout_token + CASE WHEN t.type <> 'cash' "
            + "                    THEN p.amount + p.fee ELSE r.buyin + r.fee END "
            + "                ELSE 0 END) + COALESCE(a.amount, 0) + COALESCE(a.fee, 0) "
            + "            - COALESCE(a.paid, 0) - COALESCE(a.paid_with_credits, 0) AS unpaid, "
            + "        COUNT(DISTINCT f.id) * t.tax_value AS taxes, "
            + "        SUM(CASE WHEN r.payment = 'wildcard' THEN 1 ELSE 0 END) AS wildcards, "
            + "        SUM(CASE WHEN f.id IS NOT NULL THEN f.points_delta "
            + "                + CASE WHEN (r.points IS NULL OR r.points = 0) THEN "
            + "                    p.points ELSE r.points END "
            + "            ELSE 0 END) + COALESCE(a.points, 0) AS points, "
            + "        COUNT(DISTINCT f.id) AS performances, "
            + "        SUM(CASE WHEN f.end_time IS NOT NULL THEN 1 ELSE 0 END) AS ended, "
            + "        SUM(CASE WHEN f.id IS NULL THEN 1 ELSE 0 END) AS waiting, "
            + "        SUM(CASE WHEN f.timeliness THEN 1 ELSE 0 END) AS timeliness, "
            + "        COALESCE(a.rb_num, 0) AS rebuys, "
            + "        COALESCE(a.dc_num, 0) AS double_chances, "
            + "        COALESCE(a.ao_num, 0) AS addons, "
            + "        COALESCE(e.share, 0) AS expense_share, "
            + "        COALESCE(e.amount, 0) AS expense_amount "
            + "    FROM tournament t "
            + "    JOIN day d ON t.id = d.tournament "
            + "    JOIN registration r ON d.id = r.day "
            + "    JOIN item p ON p.id = r.item "
            + "    LEFT JOIN performance f ON f.id = r.performance "
            + "    LEFT JOIN bounty b ON b.tournament = d.tournament AND b.number = f.bounty "
            + "    LEFT JOIN ("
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
            + "        WHERE tournament.id = ?1 "
            + "        GROUP BY purchase.day "
            + "    ) AS a ON a.day = d.id "
            + "    LEFT JOIN ("
            + "        SELECT de.day, "
            + "            SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room' "
            + "                THEN de.amount ELSE 0 END) AS amount, "
            + "            SUM(CASE WHEN de.type = 'staff_share' OR de.type = 'provision_share' "
            + "                THEN de.amount ELSE 0 END) AS share "
            + "        FROM ("
            + "            SELECT day.id AS day, t_expense.type, SUM(t_expense.amount) AS amount "
            + "            FROM t_expense "
            + "            JOIN day ON day.tournament = t_expense.tournament "
            + "            JOIN tournament ON tournament.id = day.tournament "
            + "            WHERE tournament.id = ?1 AND "
            + "                (t_expense.type = 'staff_share' OR t_expense.type = 'provision_share') "
            + "            GROUP BY day.id, t_expense.type "
            + "            UNION "
            + "            SELECT d_expense.day, d_expense.type, d_expense.amount "
            + "            FROM d_expense "
            + "            JOIN day ON day.id = d_expense.day "
            + "            JOIN tournament ON tournament.id = day.tournament "
            + "            WHERE tournament.id = ?1 "
            + "        ) de "
            + "        GROUP BY de.day "
            + "    ) e ON e.day = d.id "
            + "    WHERE t.id = ?1 "
            + "    GROUP BY d.id "
            + ") st LEFT JOIN ("
            + "    SELECT day, SUM(reward_value) AS total FROM day_reward GROUP BY day "
            + ") dr ON dr.day = st.id "
            + "LEFT JOIN ("
            + "    SELECT day.tournament, "
            + "        COUNT(DISTINCT performance.id) AS perf_count, "
            + "        COUNT(DISTINCT player.id) AS player_count, "
            + "        COUNT(DISTINCT CASE WHEN performance.id IS NOT NULL AND player.gender = 'M' "
            + "            THEN player.id || player.gender ELSE null END) AS m_count, "
            + "        COUNT(DISTINCT CASE WHEN performance.id IS NOT NULL AND player.gender = 'F' "
            + "            THEN player.id || player.gender ELSE null END) AS f_count "
            + "    FROM day "
            + "    LEFT JOIN registration ON registration.day = day.id "
            + "    LEFT JOIN player ON player.id = registration.player "
            + "    LEFT JOIN performance ON performance.id = registration.performance "
            + "    LEFT JOIN performance_rank ON "
            + "        performance_rank.performance = performance.id AND performance_rank.day = day.id "
            + "    WHERE day.tournament = ?1 "
            + "    GROUP BY day.tournament "
            + ") re ON re.tournament = st.tournament "
            + "LEFT JOIN ("
            + "    SELECT e.tournament, "
            + "        SUM(COALESCE("
            + "            CASE WHEN e.type = 'provision_val' THEN e.amount ELSE 0 END, "
            + "            0)) AS exp_provs, "
            + "        ROUND(SUM(COALESCE("
            + "            CASE WHEN e.type = 'buffet' OR e.type = 'room' THEN e.amount ELSE 0 END, "
            + "            0)), 2) AS exp_val "
            + "    FROM t_expense e "
            + "    WHERE e.tournament = ?1 "
            + "    GROUP BY e.tournament "
            + ") te ON te.tournament = st.tournament "
            + "LEFT JOIN ("
            + "    SELECT league_tournament.tournament, "
            + "        SUM(league_tournament.provision) AS provisions "
            + "    FROM league_tournament "
            + "    WHERE league_tournament.tournament = ?1 "
            + "    GROUP BY league_tournament.tournament "
            + ") lt ON lt.tournament = st.tournament "
            + "GROUP BY st.tournament",
        resultSetMapping = "tournamentStatsMapping"
    )
})
@SuppressWarnings("checkstyle:MagicNumber")
public class TournamentStats {
    // Taken from st.tournament, which is also the GROUP BY key of every query. In calcById the
    // outer query has no WHERE clause; the inner per-day subquery's t.id = ?1 already limits the
    // rows to one tournament.
    @Id
    @Basic(optional = false)
    private Long id;
    // Number of distinct day ids aggregated. In the ...ByDay queries that means day ?2 plus the
    // days with major below ?3, not every day of the tournament. The calc queries inner-join
    // registration, so a day without registrations produces no per-day row and is not counted.
    @Column(name = "DAY_COUNT")
    private int dayCount;
    // Distinct players registered on the included days, counted in the re subquery; a player
    // registered on three days counts once.
    @Column(name = "PLAYER_COUNT")
    private int playerCount;
    // Performances of day ?2 only, picked out with a CASE inside the sum over per-day rows. The
    // ...ById queries always return the literal 0 here.
    @Column(name = "DAILY_PERF_COUNT")
    private int dayPerfCount;
    // Registrations on day ?2 whose day has minor above 0 and whose performance_rank row for that
    // day has no end_time. Because these are LEFT JOINs, a registration with no rank row also has
    // a null end_time and is counted. The ...ById queries return 0.
    @Column(name = "QUALIFIED_COUNT")
    private int winnersCount;
    // Same end_time rule as winnersCount, applied to rows whose major equals ?3 minus 1 whatever
    // their day id: major 2 when ?3 is 3. The ...ById queries return 0.
    @Column(name = "PREV_DAYS_QUALIFIED_COUNT")
    private int previousDaysWinnersCount;
    // Distinct performance ids across all included days' registrations, unlike dayPerfCount, which
    // looks at day ?2 alone.
    @Column(name = "PERF_COUNT")
    private int perfCount;
    // Performances with an end_time, summed per day and then across the included days.
    @Column(name = "ENDED_COUNT")
    private int endedPerfCount;
    // Registrations with no linked performance (f.id is null), counted per day and then summed.
    @Column(name = "WAITING_COUNT")
    private int waitingCount;
    // Distinct players with gender 'M' who have a performance. player.id || player.gender forms
    // the distinct key, and the ELSE null branch keeps every other row out of COUNT DISTINCT.
    @Column(name = "MALE_COUNT")
    private int maleCount;
    // Same count as maleCount for gender 'F'. Players with any other gender value fall into
    // neither count, so the two counts together can be below playerCount.
    @Column(name = "FEMALE_COUNT")
    private int femaleCount;
    // Registrations whose payment is 'wildcard'. The calc queries leave these registrations out of
    // prizes, amount and fee.
    @Column(name = "WILDCARD_COUNT")
    private int wildcardCount;
    // Registrations whose performance has the timeliness flag set. A false or null flag, or a
    // missing performance, falls to ELSE and adds 0.
    @Column(name = "TIMELINESS_COUNT")
    private int timelinessCount;
    // Purchases of item type 'rb' that are linked to a performance, counted per day in subquery a.
    // A day with no purchases adds 0 through COALESCE.
    @Column(name = "REBUY_NUM")
    private int numRebuy;
    // Same count as numRebuy for item type 'dc'.
    @Column(name = "DOUBLE_CHANCES_NUM")
    private int numDoubleChance;
    // Same count as numRebuy for item type 'ao'.
    @Column(name = "ADDON_NUM")
    private int numAddOn;
    // There is no @Column here, so the column name defaults to the field name. In the calc
    // queries, each registration with a performance adds f.points_delta plus r.points, or plus the
    // item's points when r.points is null or 0. Purchases add points by the same fallback.
    // Example: points_delta 5, r.points 0 and item points 100 give 105.
    private long points;
    // Per day, distinct performances times the tournament's tax_value, then summed over days. For
    // example, 12 performances at tax_value 2.50 give 30.00.
    @Column(precision = 10, scale = 2)
    private BigDecimal taxes;
    // Registrations and purchases with payment 'paid_with_credits'. A registration with a
    // performance adds buffet and knockout_token on top of amount plus fee; one without adds only
    // amount plus fee. Non-cash tournaments take amount and fee from the item, cash tournaments
    // from the registration's buyin and fee.
    @Column(name = "CREDITS_AMOUNT", precision = 10, scale = 2)
    private BigDecimal creditsAmount;
    // Same rule as creditsAmount, applied to payment 'paid'.
    @Column(name = "PAID_AMOUNT", precision = 10, scale = 2)
    private BigDecimal paidAmount;
    // Registrations with a performance and payment 'not_paid', summed as buffet, knockout_token,
    // amount and fee. Then all purchase amounts and fees are added, less the purchases paid or
    // paid with credits. For example, purchases totalling 60 with 40 paid and 10 paid with credits
    // add 10.
    @Column(name = "UNPAID_AMOUNT", precision = 10, scale = 2)
    private BigDecimal unpaidAmount;
    // SUM(amount) + SUM(fee). amount covers non-wildcard registrations with a performance at
    // buffet plus knockout_token plus stake, plus purchase amounts. fee covers those
    // registrations' fees and purchase fees, plus the tournament's fee_value once per day.
    @Column(name = "DUE_AMOUNT", precision = 10, scale = 2)
    private BigDecimal dueAmount;
    // MAX over the per-day rows gives one value per tournament. getPrizePool uses it as a floor
    // whenever it is not null.
    @Column(precision = 10, scale = 2)
    private BigDecimal guaranteed;
    // Per day: stakes of non-wildcard registrations with a performance, plus purchase amounts,
    // minus bounty values matched through the performance's bounty number. Unlike amount, it
    // leaves out buffet and knockout_token.
    @Column(name = "PRIZE_BASE", precision = 10, scale = 2)
    private BigDecimal prizeBase;
    // Raw query value: prizeBase minus the per-day sum of BANKERS_ROUND(prizes * expense_share).
    // expense_share adds up the 'staff_share' and 'provision_share' rows of t_expense and
    // d_expense. The public getter adjusts this value further before returning it.
    @Column(name = "PRIZE_POOL", precision = 10, scale = 2)
    private BigDecimal prizePool;
    // Sum of day_reward.reward_value for the included days. Rewards are totalled per day before
    // the join, so each per-day row meets at most one total; days without rewards add 0.
    @Column(name = "DAY_PRIZES", precision = 10, scale = 2)
    private BigDecimal dayPrizes;
    // Each registration's r.prize plus r.bounties, where a null bounties counts as 0.
    @Column(name = "PAID_PRIZES", precision = 10, scale = 2)
    private BigDecimal paidPrizes;
    // Per-day 'buffet' and 'room' rows of d_expense, plus the rounded shares deducted from the
    // prize pool, so those shares are counted here rather than in prizePool. The ...ById queries
    // also add tournament-level buffet and room rows from t_expense, rounded to 2 decimals.
    @Column(precision = 10, scale = 2)
    private BigDecimal expenses;
    // In the ...ById queries, the sum of t_expense rows of type 'provision_val'; in the ...ByDay
    // queries, 0. Both getPrizePool and getBalance subtract it.
    @Column(name = "PROVISION_EXPENSE", precision = 10, scale = 2)
    private BigDecimal provisionExpense;
    // Sum of league_tournament.provision for the tournament, or 0 when it has none. Like
    // provisionExpense, both derived getters subtract it.
    @Column(name = "ACCRUED_PROVISIONS", precision = 10, scale = 2)
    private BigDecimal accruedProvisions;

    // @Transient, so JPA neither stores nor loads this field.
    @Transient
    private BigDecimal balance;

    // Prize pool net of provisions, never below the guaranteed amount (or zero if none).
    public BigDecimal getPrizePool() {
        // Without a raw pool there is nothing to adjust, so the method returns null even when
        // guaranteed is set.
        if (prizePool != null) {
            // A null provision amount is skipped rather than treated as an error. Worked case: raw
            // 1000.00, provisionExpense 50.00 and accruedProvisions 30.00 leave 920.00.
            BigDecimal val = provisionExpense != null ? prizePool.subtract(provisionExpense) : prizePool;
            if (accruedProvisions != null) {
                val = val.subtract(accruedProvisions);
            }
            // With guaranteed 1000.00, the 920.00 above is raised to 1000.00; with guaranteed
            // 500.00, it stays 920.00.
            if (guaranteed != null) {
                return val.max(guaranteed);
            } else {
                // With no guarantee the floor is zero, so a result of -40.00 is returned as 0.00.
                return val.max(BigDecimal.ZERO);
            }
        } else {
            return null;
        }
    }

    // Stores the value as the raw pool. getPrizePool adjusts it on every read, so storing a value
    // taken from getPrizePool applies the provisions and the floor a second time.
    public void setPrizePool(BigDecimal prizePool) {
        this.prizePool = prizePool;
    }

    public BigDecimal getBalance() {
        // All six amounts must be present; if any one is null, the method returns null rather than
        // a partial sum.
        if (creditsAmount != null
            && paidAmount != null
            && taxes != null
            && provisionExpense != null
            && accruedProvisions != null
            && expenses != null
        ) {
            // Cash plus credits received, less taxes, both provision amounts and expenses;
            // prizePool plays no part. Example: 200.00 + 800.00 − 40.00 − 50.00 − 30.00 − 100.00 =
            // 780.00.
            return creditsAmount.add(paidAmount)
                .subtract(taxes)
                .subtract(provisionExpense)
                .subtract(accruedProvisions)
                .subtract(expenses);
        } else {
            return null;
        }
    }

    // Assigns the transient field, which is never persisted.
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
