/*
 * Aggregates one tournament's registration, purchase, prize and expense figures, either for a
 * selection of its days or for the whole tournament, and derives prize pool, expenses, balance and
 * re-entry count from those figures. Six named native queries fill instances. The ByDay pair and
 * the ById pair each come as a view variant, which reads per-day figures from day_summary, and a
 * calc variant, which computes the same per-day columns inline from registrations, purchases,
 * rewards and expenses. The prize-pool pair fills only the columns the prize pool needs and
 * returns zero for the rest. Each result row is copied into fields through tournamentStatsMapping,
 * and the is_day column in the row decides whether the computed getters use day rules or
 * tournament rules. Those getters recalculate on every call and never read their transient backing
 * fields.
 */
package it.ralnelio.cm.data;

import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.FieldResult;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.QueryHint;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.transaction.annotation.Transactional;

/**
 * Maps to TOURNAMENT_STATS_RECORD, but the named queries below fill instances through
 * tournamentStatsMapping, which binds each field to a result column alias. Every query therefore
 * returns all thirty-one aliases, even as constant zeros, and renaming a field or an alias means
 * changing both the mapping and every query. Each query also carries a 30000 ms timeout hint.
 */
@Entity
@Table(name = "TOURNAMENT_STATS_RECORD")
@XmlRootElement
@Transactional(readOnly = true)
@SqlResultSetMapping(name = "tournamentStatsMapping", entities = {
    @EntityResult(entityClass = TournamentStats.class, fields = {
        @FieldResult(name = "id", column = "id"),
        @FieldResult(name = "isDay", column = "is_day"),
        @FieldResult(name = "dayCount", column = "day_count"),
        @FieldResult(name = "playerCount", column = "player_count"),
        @FieldResult(name = "dayPerfCount", column = "daily_perf_count"),
        @FieldResult(name = "winnersCount", column = "winners_count"),
        @FieldResult(name = "qualifiedCount", column = "qualified_count"),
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
        @FieldResult(name = "dayPrizes", column = "day_prizes"),
        @FieldResult(name = "paidPrizes", column = "paid_prizes"),
        @FieldResult(name = "dailyExpense", column = "d_expense"),
        @FieldResult(name = "tournamentExpense", column = "t_expense"),
        @FieldResult(name = "provisionExpense", column = "provision_expense"),
        @FieldResult(name = "accruedProvisions", column = "accrued_provisions") }) })
@NamedNativeQueries({
    // Day-scoped statistics. ?1 is the tournament id and ?2 the reference day. A day is selected
    // when it is ?2; or when ?3 > 2 and its major is below ?3; or when ?3 = 2 and either ?4 is
    // true and its destination is ?2, or ?4 is false and it has no destination and major 1.
    // Example: ?3 = 3 selects ?2 plus every day with major 1 or 2, while ?3 = 1 selects only ?2.
    // The same filter appears in the player subquery and, in calcByDay, in the per-day subquery,
    // and all copies must match.
    @NamedNativeQuery(name = "TournamentStats.viewFindByDay",
	            query = "SELECT s.id, COUNT(DISTINCT s.day) AS day_count, MAX(ys.num) AS player_count, "
	                    + "    SUM(CASE WHEN b.id = ?2 THEN b.enrolled ELSE 0 END) AS daily_perf_count, "
	                    + "    SUM(CASE WHEN b.id <> ?2 THEN s.left_ranks ELSE 0 END) AS qualified_count, "
	                    + "    SUM(s.day_left_ranks) AS winners_count, SUM(s.performances) AS perf_count, "
	                    + "    SUM(s.eliminated) AS ended_count, SUM(b.waiting) AS waiting_count, "
	                    + "    MAX(ys.males) AS male_count, MAX(ys.females) AS female_count, "
	                    + "    SUM(b.wildcards) AS wildcard_count, SUM(b.timeliness) AS timeliness_count, "
	                    + "    SUM(b.rebuys) AS rebuy_num, SUM(b.double_chances) AS double_chances_num, "
	                    + "    SUM(b.addons) AS addon_num, SUM(b.points) AS points, SUM(b.taxes) AS taxes, "
	                    + "    SUM(b.paid_with_credits) AS credits_amount, SUM(b.paid) AS paid_amount, "
	                    + "    SUM(b.unpaid) AS unpaid_amount, SUM(b.amount + b.fee) AS due_amount, "
	                    + "    MAX(s.guaranteed) AS guaranteed, SUM(b.prizes) AS prize_base, "
	                    + "    SUM(b.day_prizes) AS day_prizes, SUM(b.paid_prizes) AS paid_prizes, "
	                    + "    SUM(b.expense_amount) + SUM(BANKERS_ROUND(b.prizes * b.expense_share)) AS d_expense, "
	                    + "    COALESCE(e.amount, 0) AS t_expense, COALESCE(e.provisions, 0) AS provision_expense, "
	                    + "    COALESCE(v.provisions, 0) AS accrued_provisions, true AS is_day "
	                    + "FROM (SELECT t.id,  t.guaranteed, d.id AS day, "
	                    + "        COUNT(DISTINCT CASE WHEN f.end_time IS NOT NULL THEN f.id END) AS eliminated, "
	                    + "        COUNT(DISTINCT CASE WHEN k.day = d.id AND k.end_time IS NULL "
	                    + "            THEN f.id END) AS left_ranks, COUNT(DISTINCT f.id) AS performances, "
	                    + "        COUNT(DISTINCT CASE WHEN k.day = ?2 AND k.end_time IS NULL "
	                    + "            THEN f.id END) AS day_left_ranks "
	                    + "    FROM tournament t JOIN day d ON t.id = d.tournament "
	                    + "    LEFT JOIN registration r ON r.day = d.id "
	                    + "    LEFT JOIN performance f ON f.id = r.performance "
	                    + "    LEFT JOIN performance_rank k ON k.performance = f.id "
	                    + "    WHERE t.id = ?1 AND (d.id = ?2 OR (?3 > 2 AND d.major < ?3) "
	                    + "        OR (?3 = 2 AND ((?4 AND d.destination = ?2) "
	                    + "        OR (NOT ?4 AND d.destination IS NULL AND d.major = 1)))) "
	                    + "    GROUP BY d.id) s JOIN (SELECT COUNT(DISTINCT id) AS num, "
	                    + "        COUNT(CASE WHEN gender = 'M' THEN 1 END) AS males, "
	                    + "        COUNT(CASE WHEN gender = 'F' THEN 1 END) AS females "
	                    + "    FROM (SELECT p.id, p.gender FROM day d JOIN registration r ON r.day = d.id "
	                    + "        JOIN player p ON p.id = r.player JOIN performance f ON f.id = r.performance "
	                    + "        WHERE d.tournament = ?1 AND (d.id = ?2 OR (?3 > 2 AND d.major < ?3) "
	                    + "            OR (?3 = 2 AND ((?4 AND d.destination = ?2) "
	                    + "            OR (NOT ?4 AND d.destination IS NULL AND d.major = 1)))) "
	                    + "        GROUP BY p.id)) ys ON true JOIN day_summary b ON b.id = s.day "
	                    + "LEFT JOIN (SELECT tournament, ROUND(SUM(COALESCE( "
	                    + "            CASE WHEN type = 'provision_val' THEN amount ELSE 0 END, 0)), 2) AS provisions, "
	                    + "        ROUND(SUM(COALESCE(CASE WHEN type = 'room' THEN amount ELSE 0 END,0)), 2) AS amount "
	                    + "    FROM t_expense GROUP BY tournament) e ON e.tournament = s.id "
	                    + "LEFT JOIN (SELECT lt.tournament, SUM(lt.provision) AS provisions "
	                    + "    FROM league_tournament lt GROUP BY lt.tournament) v ON v.tournament = s.id "
	                    + "GROUP BY s.id", 
	                    hints = { @QueryHint(name = "javax.persistence.query.timeout", value = "30000") }, 
	                    resultSetMapping="tournamentStatsMapping"),
    @NamedNativeQuery(name = "TournamentStats.calcByDay",
                query = "SELECT s.id, COUNT(DISTINCT s.day) AS day_count, MAX(ys.num) AS player_count, "
                        + "    SUM(CASE WHEN b.id = ?2 THEN b.enrolled ELSE 0 END) AS daily_perf_count, "
                        + "    SUM(CASE WHEN b.id <> ?2 THEN s.left_ranks ELSE 0 END) AS qualified_count, "
                        + "    SUM(s.day_left_ranks) AS winners_count, SUM(s.performances) AS perf_count, "
                        + "    SUM(s.eliminated) AS ended_count, SUM(b.waiting) AS waiting_count, "
                        + "    MAX(ys.males) AS male_count, MAX(ys.females) AS female_count, "
                        + "    SUM(b.wildcards) AS wildcard_count, SUM(b.timeliness) AS timeliness_count, "
                        + "    SUM(b.rebuys) AS rebuy_num, SUM(b.double_chances) AS double_chances_num, "
                        + "    SUM(b.addons) AS addon_num, SUM(b.points) AS points, SUM(b.taxes) AS taxes, "
                        + "    SUM(b.paid_with_credits) AS credits_amount, SUM(b.paid) AS paid_amount, "
                        + "    SUM(b.unpaid) AS unpaid_amount, SUM(b.amount + b.fee) AS due_amount, "
                        + "    MAX(s.guaranteed) AS guaranteed, SUM(b.prizes) AS prize_base, "
                        + "    SUM(b.day_prizes) AS day_prizes, SUM(b.paid_prizes) AS paid_prizes, "
                        + "    SUM(b.expense_amount) + SUM(BANKERS_ROUND(b.prizes * b.expense_share)) AS d_expense, "
                        + "    COALESCE(e.amount, 0) AS t_expense, COALESCE(e.provisions, 0) AS provision_expense, "
                        + "    COALESCE(v.provisions, 0) AS accrued_provisions, true AS is_day "
                        + "FROM (SELECT t.id,  t.guaranteed, d.id AS day, "
                        + "        COUNT(DISTINCT CASE WHEN f.end_time IS NOT NULL THEN f.id END) AS eliminated, "
                        + "        COUNT(DISTINCT CASE WHEN k.day = d.id AND k.end_time IS NULL "
                        + "            THEN f.id END) AS left_ranks, COUNT(DISTINCT f.id) AS performances, "
                        + "        COUNT(DISTINCT CASE WHEN k.day = ?2 AND k.end_time IS NULL "
                        + "            THEN f.id END) AS day_left_ranks "
                        + "    FROM tournament t JOIN day d ON t.id = d.tournament "
                        + "    LEFT JOIN registration r ON r.day = d.id "
                        + "    LEFT JOIN performance f ON f.id = r.performance "
                        + "    LEFT JOIN performance_rank k ON k.performance = f.id "
                        + "    WHERE t.id = ?1 AND (d.id = ?2 OR (?3 > 2 AND d.major < ?3) "
                        + "        OR (?3 = 2 AND ((?4 AND d.destination = ?2) "
                        + "        OR (NOT ?4 AND d.destination IS NULL AND d.major = 1)))) "
                        + "    GROUP BY d.id) s JOIN (SELECT COUNT(DISTINCT id) AS num, "
                        + "        COUNT(CASE WHEN gender = 'M' THEN 1 END) AS males, "
                        + "        COUNT(CASE WHEN gender = 'F' THEN 1 END) AS females "
                        + "    FROM (SELECT p.id, p.gender FROM day d JOIN registration r ON r.day = d.id "
                        + "        JOIN player p ON p.id = r.player JOIN performance f ON f.id = r.performance "
                        + "        WHERE d.tournament = ?1 AND (d.id = ?2 OR (?3 > 2 AND d.major < ?3) "
                        + "            OR (?3 = 2 AND ((?4 AND d.destination = ?2) "
                        + "            OR (NOT ?4 AND d.destination IS NULL AND d.major = 1)))) "
                        + "        GROUP BY p.id)) ys ON true JOIN (SELECT d.tournament, d.id, d.major, d.minor, "
                        + "        COALESCE(r.amount , 0) + COALESCE(a.amount, 0) AS amount, "
                        + "        COALESCE(r.fee , 0) + COALESCE(a.fee, 0) AS fee, "
                        + "        COALESCE(r.paid, 0) + COALESCE(a.paid, 0) AS paid, "
                        + "        COALESCE(r.paid_with_credits, 0) "
                        + "            + COALESCE(a.paid_with_credits, 0) AS paid_with_credits, "
                        + "        COALESCE(r.unpaid, 0) + COALESCE(a.unpaid, 0) AS unpaid, "
                        + "        COALESCE(r.points, 0) + COALESCE(a.points, 0) AS points, "
                        + "        COALESCE(r.prizes, 0) + COALESCE(a.amount, 0) AS prizes, "
                        + "        COALESCE(w.total, 0) AS day_prizes, COALESCE(r.paid_prizes, 0) AS paid_prizes, "
                        + "        COALESCE(e.amount, 0) AS expense_amount, COALESCE(e.share, 0) AS expense_share, "
                        + "        COALESCE(a.rebuys, 0) AS rebuys, COALESCE(a.double_chances, 0) AS double_chances, "
                        + "        COALESCE(a.addons, 0) AS addons, COALESCE(r.enrolled, 0) AS enrolled, "
                        + "        COALESCE(r.taxes, 0) AS taxes, COALESCE(r.waiting, 0) AS waiting, "
                        + "        COALESCE(r.timeliness, 0) AS timeliness, COALESCE(r.wildcards, 0) AS wildcards "
                        + "    FROM tournament t JOIN day d ON d.tournament = t.id "
                        + "    LEFT JOIN (SELECT d.id, COUNT(DISTINCT r.performance) AS enrolled, "
                        + "            COUNT(DISTINCT r.performance) * t.tax_value AS taxes, "
                        + "            COUNT(CASE WHEN f.id IS NULL THEN 1 END) AS waiting, "
                        + "            COUNT(CASE WHEN f.timeliness THEN 1 END) AS timeliness, "
                        + "            COUNT(CASE WHEN r.payment = 'wildcard' THEN 1 END) AS wildcards, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL THEN ( "
                        + "                    CASE WHEN r.payment <> 'wildcard' AND t.type <> 'cash' "
                        + "                        THEN i.amount + d.buffet + t.knockout_token "
                        + "                    WHEN r.payment <> 'wildcard' AND t.type = 'cash' "
                        + "                        THEN r.buyin + d.buffet + t.knockout_token "
                        + "                    ELSE 0 END) ELSE 0 END) as amount, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL THEN ( "
                        + "                    CASE WHEN r.payment <> 'wildcard' AND t.type <> 'cash' THEN i.fee "
                        + "                    WHEN r.payment <> 'wildcard' AND t.type = 'cash' THEN r.fee "
                        + "                    ELSE 0 END) ELSE 0 END) + t.fee_value as fee, "
                        + "            SUM(CASE WHEN r.payment = 'paid' AND t.type <> 'cash' "
                        + "                    THEN i.amount + i.fee + d.buffet + t.knockout_token "
                        + "                WHEN r.payment = 'paid' AND t.type = 'cash' "
                        + "                    THEN r.buyin + r.fee + d.buffet + t.knockout_token "
                        + "                ELSE 0 END) AS paid, "
                        + "            SUM(CASE WHEN r.payment = 'paid_with_credits' AND t.type <> 'cash' "
                        + "                    THEN i.amount + i.fee + d.buffet + t.knockout_token "
                        + "                WHEN r.payment = 'paid_with_credits' AND t.type = 'cash' "
                        + "                    THEN r.buyin + r.fee + d.buffet + t.knockout_token "
                        + "                ELSE 0 END) AS paid_with_credits, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL THEN ( "
                        + "                    CASE WHEN r.payment = 'not_paid' AND t.type <> 'cash' "
                        + "                        THEN i.amount + i.fee + d.buffet + t.knockout_token "
                        + "                    WHEN r.payment = 'not_paid' AND t.type = 'cash' "
                        + "                        THEN r.buyin + r.fee + d.buffet + t.knockout_token "
                        + "                    ELSE 0 END) ELSE 0 END) as unpaid, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL THEN ( "
                        + "                    CASE WHEN (r.points IS NULL OR r.points = 0) "
                        + "                    THEN i.points ELSE COALESCE(r.points, 0) END) "
                        + "                ELSE 0 END + COALESCE(f.points_delta, 0)) as points, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
                        + "                    AND t.type <> 'cash' THEN i.amount "
                        + "                WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
                        + "                    AND t.type = 'cash' THEN r.buyin ELSE 0 END) "
                        + "            - SUM(COALESCE(b.bounty, 0)) AS prizes, "
                        + "            SUM(r.prize + COALESCE(r.bounties, 0)) AS paid_prizes "
                        + "        FROM day d JOIN tournament t ON t.id = d.tournament "
                        + "        JOIN registration r ON r.day = d.id JOIN item i ON i.id = r.item "
                        + "        LEFT JOIN performance f ON f.id = r.performance "
                        + "        LEFT JOIN bounty b ON b.tournament = t.id AND b.number = f.bounty "
                        + "        GROUP BY d.id) r ON r.id = d.id "
                        + "    LEFT JOIN (SELECT d.id, "
                        + "            SUM(CASE WHEN t.type <> 'cash' THEN i.amount ELSE u.amount END) AS amount, "
                        + "            SUM(CASE WHEN t.type <> 'cash' THEN i.fee ELSE u.fee END) AS fee, "
                        + "            SUM(CASE WHEN u.payment = 'paid' AND t.type <> 'cash' THEN i.amount + i.fee "
                        + "               WHEN u.payment = 'paid' AND t.type = 'cash' THEN u.amount + u.fee "
                        + "               ELSE 0 END) AS paid, "
                        + "            SUM(CASE WHEN u.payment = 'paid_with_credits' AND t.type <> 'cash' "
                        + "                    THEN i.amount + i.fee "
                        + "               WHEN u.payment = 'paid_with_credits' AND t.type = 'cash' "
                        + "               THEN u.amount + u.fee ELSE 0 END) AS paid_with_credits, "
                        + "            SUM(CASE WHEN u.payment = 'not_paid' AND t.type <> 'cash' THEN i.amount + i.fee "
                        + "               WHEN u.payment = 'not_paid' AND t.type = 'cash' THEN u.amount + u.fee "
                        + "               ELSE 0 END) AS unpaid, SUM(CASE WHEN u.points IS NULL OR u.points = 0 "
                        + "                THEN i.points ELSE u.points END) AS points, "
                        + "            COUNT(CASE WHEN i.type = 'rb' THEN u.performance END) AS rebuys, "
                        + "            COUNT(CASE WHEN i.type = 'dc' THEN u.performance END) AS double_chances, "
                        + "            COUNT(CASE WHEN i.type = 'ao' THEN u.performance END) AS addons "
                        + "        FROM day d JOIN tournament t ON t.id = d.tournament JOIN purchase u ON u.day = d.id "
                        + "        JOIN item i ON i.id = u.item GROUP BY d.id) a ON a.id = d.id "
                        + "    LEFT JOIN (SELECT day, SUM(reward_value) AS total "
                        + "        FROM day_reward GROUP BY day) w ON w.day = d.id "
                        + "    LEFT JOIN (SELECT d.id, SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room' "
                        + "            THEN de.amount ELSE 0 END) AS amount, SUM(CASE WHEN de.type = 'staff_share' "
                        + "            THEN de.amount WHEN de.type IS NULL AND te.type = 'staff_share' "
                        + "            THEN te.amount ELSE 0 END) AS share "
                        + "        FROM day d LEFT JOIN d_expense de ON de.day = d.id "
                        + "        LEFT JOIN t_expense te ON te.tournament = d.tournament AND te.type = 'staff_share' "
                        + "        GROUP BY d.id) e ON e.id = d.id "
                        + "    WHERE t.id = ?1 AND (d.id = ?2 OR (?3 > 2 AND d.major < ?3) "
                        + "        OR (?3 = 2 AND ((?4 AND d.destination = ?2) "
                        + "        OR (NOT ?4 AND d.destination IS NULL AND d.major = 1))))) b ON b.id = s.day "
                        + "LEFT JOIN (SELECT tournament, ROUND(SUM(COALESCE( "
                        + "            CASE WHEN type = 'provision_val' THEN amount ELSE 0 END, 0)), 2) AS provisions, "
                        + "        ROUND(SUM(COALESCE(CASE WHEN type = 'room' THEN amount ELSE 0 END,0)), 2) AS amount "
                        + "    FROM t_expense GROUP BY tournament) e ON e.tournament = s.id "
                        + "LEFT JOIN (SELECT lt.tournament, SUM(lt.provision) AS provisions "
                        + "    FROM league_tournament lt GROUP BY lt.tournament) v ON v.tournament = s.id "
                        + "GROUP BY s.id", 
                        hints = { @QueryHint(name = "javax.persistence.query.timeout", value = "30000") }, 
                        resultSetMapping="tournamentStatsMapping"),
    @NamedNativeQuery(name = "TournamentStats.viewFindById",
                query = "SELECT s.id, MAX(s.days) AS day_count, MAX(ys.num) AS player_count, "
                        + "    0::INT AS daily_perf_count, 0::INT AS qualified_count, "
                        + "    0::INT AS winners_count, MAX(s.performances) AS perf_count, "
                        + "    MAX(s.eliminated) AS ended_count, SUM(b.waiting) AS waiting_count, "
                        + "    MAX(ys.males) AS male_count, MAX(ys.females) AS female_count, "
                        + "    SUM(b.wildcards) AS wildcard_count, SUM(b.timeliness) AS timeliness_count, "
                        + "    SUM(b.rebuys) AS rebuy_num, SUM(b.double_chances) AS double_chances_num, "
                        + "    SUM(b.addons) AS addon_num, SUM(b.points) AS points, SUM(b.taxes) AS taxes, "
                        + "    SUM(b.paid_with_credits) AS credits_amount, SUM(b.paid) AS paid_amount, "
                        + "    SUM(b.unpaid) AS unpaid_amount, SUM(b.amount + b.fee) AS due_amount, "
                        + "    MAX(s.guaranteed) AS guaranteed, SUM(b.prizes) AS prize_base, "
                        + "    SUM(b.day_prizes) AS day_prizes, SUM(b.paid_prizes) AS paid_prizes, "
                        + "    SUM(b.expense_amount) + SUM(BANKERS_ROUND(b.prizes * b.expense_share)) AS d_expense, "
                        + "    COALESCE(e.amount, 0) AS t_expense, COALESCE(e.provisions, 0) AS provision_expense, "
                        + "    COALESCE(v.provisions, 0) AS accrued_provisions, false AS is_day "
                        + "FROM (SELECT t.id,  t.guaranteed, "
                        + "        COUNT(DISTINCT d.id) AS days, COUNT(DISTINCT f.id) AS performances, "
                        + "        COUNT(DISTINCT CASE WHEN f.end_day IS NOT NULL THEN f.id END) AS eliminated "
                        + "    FROM tournament t JOIN day d ON t.id = d.tournament "
                        + "    LEFT JOIN registration r ON r.day = d.id "
                        + "    LEFT JOIN performance f ON f.id = r.performance WHERE t.id = ?1 GROUP BY t.id) s "
                        + "JOIN (SELECT COUNT(DISTINCT id) AS num, "
                        + "        COUNT(CASE WHEN gender = 'M' THEN 1 END) AS males, "
                        + "        COUNT(CASE WHEN gender = 'F' THEN 1 END) AS females "
                        + "    FROM (SELECT p.id, p.gender FROM day d JOIN registration r ON r.day = d.id "
                        + "        JOIN player p ON p.id = r.player JOIN performance f ON f.id = r.performance "
                        + "        WHERE d.tournament = ?1 GROUP BY p.id)) ys ON true "
                        + "JOIN day_summary b ON b.tournament = s.id "
                        + "LEFT JOIN (SELECT tournament, ROUND(SUM(COALESCE( "
                        + "            CASE WHEN type = 'provision_val' THEN amount ELSE 0 END, 0)), 2) AS provisions, "
                        + "        ROUND(SUM(COALESCE(CASE WHEN type = 'room' THEN amount ELSE 0 END,0)), 2) AS amount "
                        + "    FROM t_expense GROUP BY tournament) e ON e.tournament = s.id "
                        + "LEFT JOIN (SELECT lt.tournament, SUM(lt.provision) AS provisions "
                        + "    FROM league_tournament lt GROUP BY lt.tournament) v ON v.tournament = s.id "
                        + "GROUP BY s.id", 
                        hints = { @QueryHint(name = "javax.persistence.query.timeout", value = "30000") }, 
                        resultSetMapping="tournamentStatsMapping"),
    @NamedNativeQuery(name = "TournamentStats.calcById",
                query = "SELECT s.id, MAX(s.days) AS day_count, MAX(ys.num) AS player_count, "
                        + "    0::INT AS daily_perf_count, 0::INT AS qualified_count, "
                        + "    0::INT AS winners_count, MAX(s.performances) AS perf_count, "
                        + "    MAX(s.eliminated) AS ended_count, SUM(b.waiting) AS waiting_count, "
                        + "    MAX(ys.males) AS male_count, MAX(ys.females) AS female_count, "
                        + "    SUM(b.wildcards) AS wildcard_count, SUM(b.timeliness) AS timeliness_count, "
                        + "    SUM(b.rebuys) AS rebuy_num, SUM(b.double_chances) AS double_chances_num, "
                        + "    SUM(b.addons) AS addon_num, SUM(b.points) AS points, SUM(b.taxes) AS taxes, "
                        + "    SUM(b.paid_with_credits) AS credits_amount, SUM(b.paid) AS paid_amount, "
                        + "    SUM(b.unpaid) AS unpaid_amount, SUM(b.amount + b.fee) AS due_amount, "
                        + "    MAX(s.guaranteed) AS guaranteed, SUM(b.prizes) AS prize_base, "
                        + "    SUM(b.day_prizes) AS day_prizes, SUM(b.paid_prizes) AS paid_prizes, "
                        + "    SUM(b.expense_amount) + SUM(BANKERS_ROUND(b.prizes * b.expense_share)) AS d_expense, "
                        + "    COALESCE(e.amount, 0) AS t_expense, COALESCE(e.provisions, 0) AS provision_expense, "
                        + "    COALESCE(v.provisions, 0) AS accrued_provisions, false AS is_day "
                        + "FROM (SELECT t.id,  t.guaranteed, "
                        + "        COUNT(DISTINCT d.id) AS days, COUNT(DISTINCT f.id) AS performances, "
                        + "        COUNT(DISTINCT CASE WHEN f.end_day IS NOT NULL THEN f.id END) AS eliminated "
                        + "    FROM tournament t JOIN day d ON t.id = d.tournament "
                        + "    LEFT JOIN registration r ON r.day = d.id "
                        + "    LEFT JOIN performance f ON f.id = r.performance WHERE t.id = ?1 GROUP BY t.id) s "
                        + "JOIN (SELECT COUNT(DISTINCT id) AS num, "
                        + "        COUNT(CASE WHEN gender = 'M' THEN 1 END) AS males, "
                        + "        COUNT(CASE WHEN gender = 'F' THEN 1 END) AS females "
                        + "    FROM (SELECT p.id, p.gender FROM day d JOIN registration r ON r.day = d.id "
                        + "        JOIN player p ON p.id = r.player JOIN performance f ON f.id = r.performance "
                        + "        WHERE d.tournament = ?1 GROUP BY p.id)) ys ON true "
                        + "JOIN (SELECT d.tournament, d.id, d.major, d.minor, "
                        + "        COALESCE(r.amount , 0) + COALESCE(a.amount, 0) AS amount, "
                        + "        COALESCE(r.fee , 0) + COALESCE(a.fee, 0) AS fee, "
                        + "        COALESCE(r.paid, 0) + COALESCE(a.paid, 0) AS paid, "
                        + "        COALESCE(r.paid_with_credits, 0) "
                        + "            + COALESCE(a.paid_with_credits, 0) AS paid_with_credits, "
                        + "        COALESCE(r.unpaid, 0) + COALESCE(a.unpaid, 0) AS unpaid, "
                        + "        COALESCE(r.points, 0) + COALESCE(a.points, 0) AS points, "
                        + "        COALESCE(r.prizes, 0) + COALESCE(a.amount, 0) AS prizes, "
                        + "        COALESCE(w.total, 0) AS day_prizes, COALESCE(r.paid_prizes, 0) AS paid_prizes, "
                        + "        COALESCE(e.amount, 0) AS expense_amount, COALESCE(e.share, 0) AS expense_share, "
                        + "        COALESCE(a.rebuys, 0) AS rebuys, COALESCE(a.double_chances, 0) AS double_chances, "
                        + "        COALESCE(a.addons, 0) AS addons, COALESCE(r.enrolled, 0) AS enrolled, "
                        + "        COALESCE(r.taxes, 0) AS taxes, COALESCE(r.waiting, 0) AS waiting, "
                        + "        COALESCE(r.timeliness, 0) AS timeliness, COALESCE(r.wildcards, 0) AS wildcards "
                        + "    FROM tournament t JOIN day d ON d.tournament = t.id "
                        + "    LEFT JOIN (SELECT d.id, COUNT(DISTINCT r.performance) AS enrolled, "
                        + "            COUNT(DISTINCT r.performance) * t.tax_value AS taxes, "
                        + "            COUNT(CASE WHEN f.id IS NULL THEN 1 END) AS waiting, "
                        + "            COUNT(CASE WHEN f.timeliness THEN 1 END) AS timeliness, "
                        + "            COUNT(CASE WHEN r.payment = 'wildcard' THEN 1 END) AS wildcards, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL THEN ( "
                        + "                    CASE WHEN r.payment <> 'wildcard' AND t.type <> 'cash' "
                        + "                        THEN i.amount + d.buffet + t.knockout_token "
                        + "                    WHEN r.payment <> 'wildcard' AND t.type = 'cash' "
                        + "                        THEN r.buyin + d.buffet + t.knockout_token "
                        + "                    ELSE 0 END) ELSE 0 END) as amount, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL THEN ( "
                        + "                    CASE WHEN r.payment <> 'wildcard' AND t.type <> 'cash' THEN i.fee "
                        + "                    WHEN r.payment <> 'wildcard' AND t.type = 'cash' THEN r.fee "
                        + "                    ELSE 0 END) ELSE 0 END) + t.fee_value as fee, "
                        + "            SUM(CASE WHEN r.payment = 'paid' AND t.type <> 'cash' "
                        + "                    THEN i.amount + i.fee + d.buffet + t.knockout_token "
                        + "                WHEN r.payment = 'paid' AND t.type = 'cash' "
                        + "                    THEN r.buyin + r.fee + d.buffet + t.knockout_token "
                        + "                ELSE 0 END) AS paid, "
                        + "            SUM(CASE WHEN r.payment = 'paid_with_credits' AND t.type <> 'cash' "
                        + "                    THEN i.amount + i.fee + d.buffet + t.knockout_token "
                        + "                WHEN r.payment = 'paid_with_credits' AND t.type = 'cash' "
                        + "                    THEN r.buyin + r.fee + d.buffet + t.knockout_token "
                        + "                ELSE 0 END) AS paid_with_credits, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL THEN ( "
                        + "                    CASE WHEN r.payment = 'not_paid' AND t.type <> 'cash' "
                        + "                        THEN i.amount + i.fee + d.buffet + t.knockout_token "
                        + "                    WHEN r.payment = 'not_paid' AND t.type = 'cash' "
                        + "                        THEN r.buyin + r.fee + d.buffet + t.knockout_token "
                        + "                    ELSE 0 END) ELSE 0 END) as unpaid, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL THEN ( "
                        + "                    CASE WHEN (r.points IS NULL OR r.points = 0) "
                        + "                    THEN i.points ELSE COALESCE(r.points, 0) END) "
                        + "                ELSE 0 END + COALESCE(f.points_delta, 0)) as points, "
                        + "            SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
                        + "                    AND t.type <> 'cash' THEN i.amount "
                        + "                WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
                        + "                    AND t.type = 'cash' THEN r.buyin ELSE 0 END) "
                        + "            - SUM(COALESCE(b.bounty, 0)) AS prizes, "
                        + "            SUM(r.prize + COALESCE(r.bounties, 0)) AS paid_prizes "
                        + "        FROM day d JOIN tournament t ON t.id = d.tournament "
                        + "        JOIN registration r ON r.day = d.id JOIN item i ON i.id = r.item "
                        + "        LEFT JOIN performance f ON f.id = r.performance "
                        + "        LEFT JOIN bounty b ON b.tournament = t.id AND b.number = f.bounty "
                        + "        GROUP BY d.id) r ON r.id = d.id "
                        + "    LEFT JOIN (SELECT d.id, "
                        + "            SUM(CASE WHEN t.type <> 'cash' THEN i.amount ELSE u.amount END) AS amount, "
                        + "            SUM(CASE WHEN t.type <> 'cash' THEN i.fee ELSE u.fee END) AS fee, "
                        + "            SUM(CASE WHEN u.payment = 'paid' AND t.type <> 'cash' THEN i.amount + i.fee "
                        + "               WHEN u.payment = 'paid' AND t.type = 'cash' THEN u.amount + u.fee "
                        + "               ELSE 0 END) AS paid, "
                        + "            SUM(CASE WHEN u.payment = 'paid_with_credits' AND t.type <> 'cash' "
                        + "                    THEN i.amount + i.fee "
                        + "               WHEN u.payment = 'paid_with_credits' AND t.type = 'cash' "
                        + "               THEN u.amount + u.fee ELSE 0 END) AS paid_with_credits, "
                        + "            SUM(CASE WHEN u.payment = 'not_paid' AND t.type <> 'cash' THEN i.amount + i.fee "
                        + "               WHEN u.payment = 'not_paid' AND t.type = 'cash' THEN u.amount + u.fee "
                        + "               ELSE 0 END) AS unpaid, SUM(CASE WHEN u.points IS NULL OR u.points = 0 "
                        + "                THEN i.points ELSE u.points END) AS points, "
                        + "            COUNT(CASE WHEN i.type = 'rb' THEN u.performance END) AS rebuys, "
                        + "            COUNT(CASE WHEN i.type = 'dc' THEN u.performance END) AS double_chances, "
                        + "            COUNT(CASE WHEN i.type = 'ao' THEN u.performance END) AS addons "
                        + "        FROM day d JOIN tournament t ON t.id = d.tournament JOIN purchase u ON u.day = d.id "
                        + "        JOIN item i ON i.id = u.item GROUP BY d.id) a ON a.id = d.id "
                        + "    LEFT JOIN (SELECT day, SUM(reward_value) AS total "
                        + "        FROM day_reward GROUP BY day) w ON w.day = d.id "
                        + "    LEFT JOIN (SELECT d.id, SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room' "
                        + "            THEN de.amount ELSE 0 END) AS amount, SUM(CASE WHEN de.type = 'staff_share' "
                        + "            THEN de.amount WHEN de.type IS NULL AND te.type = 'staff_share' "
                        + "            THEN te.amount ELSE 0 END) AS share "
                        + "        FROM day d LEFT JOIN d_expense de ON de.day = d.id "
                        + "        LEFT JOIN t_expense te ON te.tournament = d.tournament AND te.type = 'staff_share' "
                        + "        GROUP BY d.id) e ON e.id = d.id "
                        + "    WHERE t.id = ?1) b ON b.tournament = s.id "
                        + "LEFT JOIN (SELECT tournament, ROUND(SUM(COALESCE( "
                        + "            CASE WHEN type = 'provision_val' THEN amount ELSE 0 END, 0)), 2) AS provisions, "
                        + "        ROUND(SUM(COALESCE(CASE WHEN type = 'room' THEN amount ELSE 0 END,0)), 2) AS amount "
                        + "    FROM t_expense GROUP BY tournament) e ON e.tournament = s.id "
                        + "LEFT JOIN (SELECT lt.tournament, SUM(lt.provision) AS provisions "
                        + "    FROM league_tournament lt GROUP BY lt.tournament) v ON v.tournament = s.id "
                        + "GROUP BY s.id",
                        hints = { @QueryHint(name = "javax.persistence.query.timeout", value = "30000") }, 
                        resultSetMapping="tournamentStatsMapping"),
    @NamedNativeQuery(name = "TournamentStats.viewForPrizePoolById",
                query = "SELECT t.id, 0::INT AS day_count, 0::INT AS player_count, 0::INT AS daily_perf_count, "
                        + "    0::INT AS qualified_count, 0::INT AS winners_count, 0::INT AS perf_count, "
                        + "    0::INT AS ended_count, 0::INT AS waiting_count, 0::INT AS male_count, "
                        + "    0::INT AS female_count, 0::INT AS wildcard_count, 0::INT AS timeliness_count, "
                        + "    0::INT AS rebuy_num, 0::INT AS double_chances_num, 0::INT AS addon_num, "
                        + "    0::INT AS points, 0::BIGINT AS taxes, 0::BIGINT AS credits_amount, "
                        + "    0::BIGINT AS paid_amount, 0::BIGINT AS unpaid_amount, 0::BIGINT AS due_amount, "
                        + "    MAX(t.guaranteed) AS guaranteed, SUM(b.prizes) AS prize_base, 0::BIGINT AS day_prizes, "
                        + "    0::BIGINT AS paid_prizes, COALESCE(v.provisions, 0) AS accrued_provisions, "
                        + "    SUM(b.expense_amount) + SUM(BANKERS_ROUND(b.prizes * b.expense_share)) AS d_expense, "
                        + "    COALESCE(e.amount, 0) AS t_expense, COALESCE(e.provisions, 0) AS provision_expense, "
                        + "    false AS is_day "
                        + "FROM tournament t JOIN day_summary b ON b.tournament = t.id "
                        + "LEFT JOIN (SELECT tournament, ROUND(SUM(COALESCE( "
                        + "            CASE WHEN type = 'provision_val' THEN amount ELSE 0 END, 0)), 2) AS provisions, "
                        + "        ROUND(SUM(COALESCE(CASE WHEN type = 'room' THEN amount ELSE 0 END,0)), 2) AS amount "
                        + "    FROM t_expense GROUP BY tournament) e ON e.tournament = t.id "
                        + "LEFT JOIN (SELECT lt.tournament, SUM(lt.provision) AS provisions "
                        + "    FROM league_tournament lt GROUP BY lt.tournament) v ON v.tournament = t.id "
                        + "WHERE t.id = ?1 GROUP BY t.id", 
                        hints = { @QueryHint(name = "javax.persistence.query.timeout", value = "30000") }, 
                        resultSetMapping="tournamentStatsMapping"),
    @NamedNativeQuery(name = "TournamentStats.calcForPrizePoolById",
                query = "SELECT t.id, 0::INT AS day_count, 0::INT AS player_count, 0::INT AS daily_perf_count, "
                        + "    0::INT AS qualified_count, 0::INT AS winners_count, 0::INT AS perf_count, "
                        + "    0::INT AS ended_count, 0::INT AS waiting_count, 0::INT AS male_count, "
                        + "    0::INT AS female_count, 0::INT AS wildcard_count, 0::INT AS timeliness_count, "
                        + "    0::INT AS rebuy_num, 0::INT AS double_chances_num, 0::INT AS addon_num, "
                        + "    0::INT AS points, 0::BIGINT AS taxes, 0::BIGINT AS credits_amount, "
                        + "    0::BIGINT AS paid_amount, 0::BIGINT AS unpaid_amount, 0::BIGINT AS due_amount, "
                        + "    MAX(t.guaranteed) AS guaranteed, SUM(b.prizes) AS prize_base, 0::BIGINT AS day_prizes, "
                        + "    0::BIGINT AS paid_prizes, COALESCE(v.provisions, 0) AS accrued_provisions, "
                        + "    SUM(b.expense_amount) + SUM(BANKERS_ROUND(b.prizes * b.expense_share)) AS d_expense, "
                        + "    COALESCE(e.amount, 0) AS t_expense, COALESCE(e.provisions, 0) AS provision_expense, "
                        + "    false AS is_day "
                        + "FROM tournament t JOIN (SELECT d.tournament, COALESCE(r.prizes, 0) + COALESCE(a.amount, 0) AS prizes, "
                        + "        COALESCE(e.amount, 0) AS expense_amount, COALESCE(e.share, 0) AS expense_share "
                        + "    FROM tournament t JOIN day d ON d.tournament = t.id "
                        + "    LEFT JOIN (SELECT d.id, SUM(CASE WHEN f.id IS NOT NULL AND r.payment <> 'wildcard' "
                        + "                AND t.type <> 'cash' THEN i.amount WHEN f.id IS NOT NULL "
                        + "                AND r.payment <> 'wildcard' AND t.type = 'cash' THEN r.buyin "
                        + "            ELSE 0 END) - SUM(COALESCE(b.bounty, 0)) AS prizes "
                        + "        FROM day d JOIN tournament t ON t.id = d.tournament "
                        + "        JOIN registration r ON r.day = d.id JOIN item i ON i.id = r.item "
                        + "        LEFT JOIN performance f ON f.id = r.performance "
                        + "        LEFT JOIN bounty b ON b.tournament = t.id AND b.number = f.bounty "
                        + "        WHERE t.id = ?1 GROUP BY d.id) r ON r.id = d.id "
                        + "    LEFT JOIN (SELECT d.id, "
                        + "           SUM(CASE WHEN t.type <> 'cash' THEN i.amount ELSE u.amount END) AS amount "
                        + "        FROM day d JOIN tournament t ON t.id = d.tournament "
                        + "        JOIN purchase u ON u.day = d.id JOIN item i ON i.id = u.item "
                        + "        WHERE t.id = ?1 GROUP BY d.id) a ON a.id = d.id "
                        + "    LEFT JOIN (SELECT d.id, SUM(CASE WHEN de.type = 'buffet' OR de.type = 'room' "
                        + "                THEN de.amount ELSE 0 END) AS amount, "
                        + "            SUM(CASE WHEN de.type = 'staff_share' THEN de.amount "
                        + "                WHEN de.type IS NULL AND te.type = 'staff_share' THEN te.amount "
                        + "                ELSE 0 END) AS share "
                        + "        FROM day d LEFT JOIN d_expense de ON de.day = d.id "
                        + "        LEFT JOIN t_expense te ON te.tournament = d.tournament AND te.type = 'staff_share' "
                        + "        WHERE d.tournament = ?1 GROUP BY d.id) e ON e.id = d.id "
                        + "    WHERE t.id = ?1 ) b ON b.tournament = t.id "
                        + "LEFT JOIN (SELECT tournament, ROUND(SUM(COALESCE( "
                        + "            CASE WHEN type = 'provision_val' THEN amount ELSE 0 END, 0)), 2) AS provisions, "
                        + "        ROUND(SUM(COALESCE(CASE WHEN type = 'room' THEN amount ELSE 0 END,0)), 2) AS amount "
                        + "    FROM t_expense GROUP BY tournament) e ON e.tournament = t.id "
                        + "LEFT JOIN (SELECT lt.tournament, SUM(lt.provision) AS provisions "
                        + "    FROM league_tournament lt GROUP BY lt.tournament) v ON v.tournament = t.id "
                        + "WHERE t.id = ?1 GROUP BY t.id", 
                        hints = { @QueryHint(name = "javax.persistence.query.timeout", value = "30000") }, 
                        resultSetMapping="tournamentStatsMapping")
    })


 @Data
@EqualsAndHashCode(callSuper = false, of = { "id" })
@ToString(of = { "id" })
public class TournamentStats implements Cloneable {
	
	// Counts performances beyond one per player, floored at zero: 120 performances and 100
	// distinct players give 20. It is recomputed from perfCount and playerCount on every call, so
	// the reEntryCount field is never read here. The prize-pool queries return 0 for both counts,
	// which gives 0.
	public int getReEntryCount() {
		return Math.max(perfCount - playerCount, 0);
	}

	// Writes only the transient field. The value is neither persisted nor returned by
	// getReEntryCount.
	public void setReEntryCount(int reEntryCount) {
		this.reEntryCount = reEntryCount;
	}

	// Tournament id, taken from s.id or t.id in every query. It is the only property used by
	// equals, hashCode and toString, so a day-scoped instance and a whole-tournament instance for
	// the same tournament compare equal and print alike.
	@Id
	@Basic(optional = false)
	private Long id;	

	// True only for rows from the two ByDay queries, which select is_day as true; the ById and
	// prize-pool queries select false. It switches calcPrizePoolFrom, getExpenses and getBalance
	// between day rules and tournament rules.
	@Column(name = "IS_DAY")
	private boolean isDay;	
	
	// Derived from prizeBase on every call under this instance's own scope; the prizePool field is
	// never consulted. Returns ZERO when prizeBase is null, without applying any guarantee.
	public BigDecimal getPrizePool() {
		return calcPrizePoolFrom(prizeBase, isDay);
	}
	
	// Only fills the transient prizePool field. getPrizePool keeps recomputing from prizeBase, so
	// a value set here never comes back through the getter.
	public void setPrizePool(BigDecimal prizePool) {
		this.prizePool = prizePool;
	}

	// Applies the whole-tournament rules to a caller-supplied base, whatever isDay holds.
	// Provision, daily, tournament and accrued amounts are subtracted, and the guaranteed amount
	// is the floor when it is set. Example: base 900 with provision 0, daily 100, tournament 50,
	// accrued 0 and guaranteed 1000 gives max(750, 1000) = 1000.
	public BigDecimal calcPrizePoolForTimer(BigDecimal base) {
		return calcPrizePoolFrom(base, false);
	}

	// Subtracts each non-null expense field from base in a fixed order, then floors the result.
	// Tournament example with isDay false: base 1000, provision 50, daily 170, tournament 80,
	// accrued 30 and guaranteed 500 give 1000-50-170-80-30 = 670, and max(670, 500) = 670; with
	// guaranteed 800 the result is 800. With isDay true the same numbers give 1000-170-30 = 800,
	// floored at zero. The parameter shadows the field, so the caller picks the rules.
	private BigDecimal calcPrizePoolFrom(BigDecimal base, boolean isDay) {
		// A null base short-circuits to ZERO before any subtraction, so a set guaranteed amount is
		// not applied in this case.
		if (base == null) {
			return ZERO;
		}
		BigDecimal d;
		// provision expenses are only subtracted for the whole tournament, not for a single day
		if (!isDay && provisionExpense != null) { 
			d = base.subtract(provisionExpense);
		} else {
			// In day scope the base is used as is. BigDecimal is immutable, so each subtract below
			// yields a new value and the argument is never altered.
			d = base;
		}
		// Applied in both scopes. It already holds the buffet and room day expenses plus each
		// day's rounded staff share of that day's prizes.
		if (dailyExpense != null) {
			d = d.subtract(dailyExpense);
		}
		// The tournament-level room expense is charged only in tournament scope, so day figures
		// leave it out.
		if (!isDay && tournamentExpense != null) {
			d = d.subtract(tournamentExpense);
		}

		// Accrued league provisions are subtracted in both scopes, unlike provisionExpense, which
		// applies only to the whole tournament.
		if (accruedProvisions != null) {
			d = d.subtract(accruedProvisions);
		}
		// In tournament scope the guaranteed amount replaces zero as the floor. A remainder of -40
		// with guaranteed 0 yields 0, and with guaranteed 500 it yields 500.
		if (!isDay && guaranteed != null) {
			return d.max(guaranteed);
		}
		// Day figures, and tournaments with a null guarantee, never go below zero: a base of 100
		// with 170 of daily expense gives 0.
		return d.max(ZERO);
	}
	
	// Number of selected days, COUNT(DISTINCT s.day), in the ByDay queries; every day of the
	// tournament in the ById queries; 0 in the prize-pool queries.
	@Column(name = "DAY_COUNT")
	private int dayCount;

	// Distinct players with a registration linked to a performance on the selected days, or on all
	// days for ById. Registrations without a performance do not add a player. The subquery returns
	// a single row joined ON true, which is why the SQL reads it with MAX.
	@Column(name = "PLAYER_COUNT")
	private int playerCount;

	// Enrolled performances on the reference day ?2 only, taken from that day's distinct
	// registration performances. It is 0 outside the ByDay queries.
	@Column(name = "DAILY_PERF_COUNT")
	private int dayPerfCount;
	
	// Filled from winners_count: performances ranked on day ?2 whose rank has no end_time, added
	// up over the selected days. It is 0 outside the ByDay queries.
	@Column(name = "QUALIFIED_COUNT")
	private int winnersCount;

	// Filled from qualified_count: for each selected day other than ?2, the performances ranked on
	// that same day with a rank lacking end_time, added together. It is 0 outside the ByDay
	// queries.
	@Column(name = "PREV_DAYS_QUALIFIED_COUNT")
	private int qualifiedCount;
	
	// The ByDay queries sum each day's distinct performance count, so a performance registered on
	// two selected days adds 2. ById counts distinct performances across the whole tournament.
	// Feeds getReEntryCount.
	@Column(name = "PERF_COUNT")
	private int perfCount;
	
	// Neither mapped nor persisted. Only setReEntryCount writes it, and nothing in this class
	// reads it.
	@Transient
	private int reEntryCount;
	
	// Performances that have ended: those with an end_time, counted per day and summed, in the
	// ByDay queries; those with an end_day across the tournament in the ById queries.
	@Column(name = "ENDED_COUNT")
	private int endedPerfCount;
	
	// Registrations on the selected days that have no linked performance, counted per day and
	// summed.
	@Column(name = "WAITING_COUNT")
	private int waitingCount;
	
	// Distinct players with gender 'M', each counted once across the selected days.
	@Column(name = "MALE_COUNT")
	private int maleCount;
	
	// Distinct players with gender 'F'. Players with any other or a null gender count in
	// playerCount but in neither this count nor maleCount, so the two can add up to less than
	// playerCount.
	@Column(name = "FEMALE_COUNT")
	private int femaleCount;
	
	// Registrations whose payment is 'wildcard', counted whether or not a performance exists.
	// These add nothing to due amount or prize base.
	@Column(name = "WILDCARD_COUNT")
	private int wildcardCount;

	// Registrations whose linked performance has its timeliness flag set.
	@Column(name = "TIMELINESS_COUNT")
	private int timelinessCount;

	// Purchases of items with type 'rb' that reference a performance. Purchases with a null
	// performance are not counted.
	@Column(name = "REBUY_NUM")
	private int numRebuy;

	// Purchases of items with type 'dc' that reference a performance.
	@Column(name = "DOUBLE_CHANCES_NUM")
	private int numDoubleChance;

	// Purchases of items with type 'ao' that reference a performance.
	@Column(name = "ADDON_NUM")
	private int numAddOn;

	// For each registration with a performance, its own points when non-zero, otherwise the item's
	// points, plus the performance's points_delta. Each purchase adds its own points when
	// non-zero, otherwise the item's points. There is no @Column, so the default column name
	// applies.
	private long points;

	// Each day's distinct enrolled performances times the tournament's tax_value, summed over
	// days. Example: 40 performances at 2.50 give 100.00 for that day. Subtracted in getBalance.
	@Column(precision = 10, scale = 2)
	private BigDecimal taxes;
	
	// Full price of registrations and purchases paid with 'paid_with_credits'. Registrations add
	// buy-in, fee, buffet and knockout token; purchases add amount plus fee. Non-cash tournaments
	// take the price from the item, cash tournaments from the registration or purchase row.
	@Column(name = "CREDITS_AMOUNT", precision = 10, scale = 2)
	private BigDecimal creditsAmount;
	
	// Same sum as creditsAmount, for payment 'paid'. Registrations count here even without a
	// linked performance.
	@Column(name = "PAID_AMOUNT", precision = 10, scale = 2)
	private BigDecimal paidAmount;
	
	// Same sum for payment 'not_paid', except that a registration counts only when it is linked to
	// a performance. getBalance does not treat it as income.
	@Column(name = "UNPAID_AMOUNT", precision = 10, scale = 2)
	private BigDecimal unpaidAmount;
	
	// Per-day amount plus fee, summed: non-wildcard buy-ins of registrations with a performance,
	// with buffet and knockout token, their fees, purchase amounts and fees, and the tournament's
	// fee_value added once for each day that has registrations.
	@Column(name = "DUE_AMOUNT", precision = 10, scale = 2)
	private BigDecimal dueAmount;

	// The tournament's guaranteed amount, taken with MAX because it is constant across rows. When
	// non-null it is the floor of the tournament-scope prize pool.
	@Column(precision = 10, scale = 2)
	private BigDecimal guaranteed;

	// For each day, the buy-ins of non-wildcard registrations that have a performance, minus their
	// bounty amounts, plus purchase amounts, summed over the selected days. Example: 50 buy-ins of
	// 20, 100 in bounties and 300 in rebuys give 1000 - 100 + 300 = 1200. This is the input to
	// getPrizePool.
	@Column(name = "PRIZE_BASE", precision = 10, scale = 2)
	private BigDecimal prizeBase;

	// Sum of reward_value over the day_reward rows of the selected days; 0 in the prize-pool
	// queries.
	@Column(name = "DAY_PRIZES", precision = 10, scale = 2)
	private BigDecimal dayPrizes;

	// Sum of each registration's prize plus its bounties; 0 in the prize-pool queries.
	@Column(name = "PAID_PRIZES", precision = 10, scale = 2)
	private BigDecimal paidPrizes;
	
	// For each day, buffet and room day expenses plus BANKERS_ROUND(prizes × share). The share
	// comes from the day's own staff_share expense or, when the day has no d_expense row, from the
	// tournament's staff_share expense. Example: prizes 1000, share 0.05 and 120 of buffet and
	// room give 120 + 50 = 170.
	@Column(name = "D_EXPENSE", precision = 10, scale = 2)
	private BigDecimal dailyExpense;

	// Tournament-level 'room' expenses from t_expense, rounded to two decimals; 0 when there are
	// none. Used only in tournament scope.
	@Column(name = "T_EXPENSE", precision = 10, scale = 2)
	private BigDecimal tournamentExpense;
	
	// Tournament-level 'provision_val' expenses, rounded to two decimals; 0 when there are none.
	// Subtracted from the prize pool and the balance only in tournament scope.
	@Column(name = "PROVISION_EXPENSE", precision = 10, scale = 2)
	private BigDecimal provisionExpense;
	
	// Sum of provision over this tournament's league_tournament rows; 0 when there are none.
	// Subtracted in both scopes.
	@Column(name = "ACCRUED_PROVISIONS", precision = 10, scale = 2)
	private BigDecimal accruedProvisions;
	
	// Transient holder written only by setPrizePool; the getter derives the value instead.
	@Transient
	private BigDecimal prizePool;
	
	// Transient holder written only by setExpenses.
	@Transient
	private BigDecimal expenses;
	
	// Daily expense plus, in tournament scope only, the tournament room expense: 170 + 80 = 250
	// for a whole tournament and 170 for a day. It dereferences dailyExpense directly and adds
	// tournamentExpense in tournament scope, so both need values on instances read this way.
	public BigDecimal getExpenses() {
		return dailyExpense.add(isDay ? ZERO : tournamentExpense);
	}

	public void setExpenses(BigDecimal expenses) {
		// calculated property: the getter does not read the stored value
		this.expenses = expenses;
	}
	
	// Transient holder written only by setBalance.
	@Transient
	private BigDecimal balance;

	// Money received minus charges: credits plus paid, minus taxes, minus provisionExpense in
	// tournament scope only, minus accruedProvisions, minus getExpenses(). Unpaid and due amounts
	// play no part.
	public BigDecimal getBalance() {
		// A null in any of these five fields yields null rather than a partial balance.
		if (creditsAmount == null || paidAmount == null || taxes == null 
				|| provisionExpense == null || accruedProvisions == null) {
			return null;
		}
		// Tournament example: 200 + 1800 - 100 - 50 - 30 - 250 = 1570. In day scope the 50 of
		// provision is skipped and expenses exclude the room cost, giving 200 + 1800 - 100 - 30 -
		// 170 = 1700.
		return creditsAmount.add(paidAmount)
			.subtract(taxes)
			.subtract(isDay ? ZERO : provisionExpense)
			.subtract(accruedProvisions)
			.subtract(getExpenses());
	}

	public void setBalance(BigDecimal balance) {
		// calculated property: the getter does not read the stored value
		this.balance = balance;
	}
	
	static final long serialVersionUID = 3339612763745139319L;

	// Explicitly declared getters like this take precedence over @Data, which generates only
	// accessors not already declared; setters for the mapped fields still come from Lombok.
	public Long getId() {
		return id;
	}

	// Exposes the scope flag returned by the query; true means the computed getters use day rules.
	public boolean isDay() {
		return isDay;
	}

	public int getDayCount() {
		return dayCount;
	}

	// Also read by getReEntryCount; 0 in the prize-pool queries.
	public int getPlayerCount() {
		return playerCount;
	}

	public int getDayPerfCount() {
		return dayPerfCount;
	}

	// Returns the value filled from the winners_count alias.
	public int getWinnersCount() {
		return winnersCount;
	}

	// Returns the value filled from the qualified_count alias.
	public int getQualifiedCount() {
		return qualifiedCount;
	}

	// Also read by getReEntryCount, where it is compared with playerCount.
	public int getPerfCount() {
		return perfCount;
	}

	public int getEndedPerfCount() {
		return endedPerfCount;
	}

	public int getWaitingCount() {
		return waitingCount;
	}

	public int getMaleCount() {
		return maleCount;
	}

	public int getFemaleCount() {
		return femaleCount;
	}

	public int getWildcardCount() {
		return wildcardCount;
	}

	public int getTimelinessCount() {
		return timelinessCount;
	}

	public int getNumRebuy() {
		return numRebuy;
	}

	public int getNumDoubleChance() {
		return numDoubleChance;
	}

	public int getNumAddOn() {
		return numAddOn;
	}

	public long getPoints() {
		return points;
	}

	public BigDecimal getTaxes() {
		return taxes;
	}

	public BigDecimal getCreditsAmount() {
		return creditsAmount;
	}

	public BigDecimal getPaidAmount() {
		return paidAmount;
	}

	public BigDecimal getUnpaidAmount() {
		return unpaidAmount;
	}

	public BigDecimal getDueAmount() {
		return dueAmount;
	}

	public BigDecimal getGuaranteed() {
		return guaranteed;
	}

	// Gross base before any expense; getPrizePool returns the net, floored figure.
	public BigDecimal getPrizeBase() {
		return prizeBase;
	}

	public BigDecimal getDayPrizes() {
		return dayPrizes;
	}

	public BigDecimal getPaidPrizes() {
		return paidPrizes;
	}

	// Already includes each day's rounded staff share, so callers must not add it again.
	public BigDecimal getDailyExpense() {
		return dailyExpense;
	}

	public BigDecimal getTournamentExpense() {
		return tournamentExpense;
	}

	// Ignored by the prize pool and the balance when isDay is true.
	public BigDecimal getProvisionExpense() {
		return provisionExpense;
	}

	// Applied in both scopes by the prize pool and the balance.
	public BigDecimal getAccruedProvisions() {
		return accruedProvisions;
	}

	
}
