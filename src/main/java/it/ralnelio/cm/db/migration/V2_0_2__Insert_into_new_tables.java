/*
 * Moves per-tournament settings into the newer day, expense, buyin2 and addition tables, and
 * rewrites formula tokens to match the new club columns. Each tournament without a day gets one.
 * Registrations without a day are pointed at their tournament's first major-1 day. Every day then
 * takes its status, schedule, table and timeliness fields from its tournament. The day-level
 * copies (buffet expense, buy-ins, add-on, rebuy and dc additions) join tournament to day, so a
 * tournament with several days yields one row per day for each of them.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_2__Insert_into_new_tables implements SpringJdbcMigration {

    /**
     * The statements run in a fixed order. Statuses are folded to 'active' before the day update
     * maps them, so a 'closed' or 'started' tournament gets an 'active' day, an 'ended' or 'filed'
     * one gets 'ended', and anything else, null included, gets 'scheduled'. Days are created
     * before the registration lookup and the day-level copies, since each of those finds days by
     * tournament. The day's returns field takes reentry_count only when reentry_type is
     * 'eliminated', so a count of 2 with any other type becomes 0.
     */
    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // All three new club columns start from the single old mobile_add value, which V2_0_5
        // later drops.
        jdbcTemplate.execute("UPDATE club SET mao = mobile_add, mrb = mobile_add, mdc = mobile_add");
        // Every token ending in ao, aof, dc, dcf, rb or rbf at a word boundary gets an x prefix,
        // so 'rb+aof' becomes 'xrb+xaof'. The f forms survive the shorter patterns because 'ao\b'
        // cannot match inside 'aof', where no boundary follows the o. The patterns have no leading
        // boundary, so any word ending in these letters is also prefixed.
        jdbcTemplate.execute("UPDATE club SET cr_formula = REGEXP_REPLACE("
                + "REGEXP_REPLACE("
                + " REGEXP_REPLACE("
                + "REGEXP_REPLACE( "
                + "    REGEXP_REPLACE("
                + "REGEXP_REPLACE( "
                + "        cr_formula, "
                + "        'ao\\b', 'xao'), 'aof\\b', 'xaof'), "
                + "    'dc\\b', 'xdc'), 'dcf\\b', 'xdcf'), "
                + "'rb\\b', 'xrb'), 'rbf\\b', 'xrbf')");
        jdbcTemplate.execute("UPDATE club SET pt_formula = REGEXP_REPLACE("
                + "REGEXP_REPLACE("
                + " REGEXP_REPLACE("
                + "REGEXP_REPLACE( "
                + "    REGEXP_REPLACE("
                + "REGEXP_REPLACE( "
                + "        pt_formula, "
                + "        'ao\\b', 'xao'), 'aof\\b', 'xaof'), "
                + "    'dc\\b', 'xdc'), 'dcf\\b', 'xdcf'), "
                + "'rb\\b', 'xrb'), 'rbf\\b', 'xrbf')");
        jdbcTemplate.execute("UPDATE league SET pt_formula = REGEXP_REPLACE("
                + "REGEXP_REPLACE("
                + " REGEXP_REPLACE("
                + "REGEXP_REPLACE( "
                + "    REGEXP_REPLACE("
                + "REGEXP_REPLACE( "
                + "        pt_formula, "
                + "        'ao\\b', 'xao'), 'aof\\b', 'xaof'), "
                + "    'dc\\b', 'xdc'), 'dcf\\b', 'xdcf'), "
                + "'rb\\b', 'xrb'), 'rbf\\b', 'xrbf')");

        // tournament statuses
        jdbcTemplate.execute("UPDATE tournament SET status = 'active' WHERE status = 'started' OR status = 'closed' OR status = 'open'");

        // day
        jdbcTemplate.execute("INSERT INTO day (tournament, first_level, current_level) "
                + "SELECT t.id, 1, 1 FROM tournament t LEFT JOIN day d ON t.id = d.tournament "
                + "WHERE d.id IS NULL");

        // registration
        jdbcTemplate.execute("UPDATE registration r SET r.day = ( "
                + "    SELECT d.id "
                + "    FROM day d "
                + "    WHERE d.tournament = r.tournament AND d.major = 1 "
                + "    ORDER BY d.major ASC, d.minor ASC "
                + "    LIMIT 1 "
                + ") WHERE r.day IS NULL");

        // day
        jdbcTemplate.execute("UPDATE day d SET ("
                + "    d.status, d.sched_date, d.start_time, d.end_time, d.buffet, d.level_min, "
                + "    d.first_table, d.table_size, d.late, d.tl_points, d.tl_limit, d.returns "
                + ") = ( "
                + "    SELECT "
                + "        CASE WHEN t.status = 'open' OR t.status = 'active' "
                + "        THEN "
                + "            'active' "
                + "        ELSE "
                + "            CASE WHEN t.status = 'ended' OR t.status = 'filed' THEN 'ended' ELSE 'scheduled' END "
                + "        END, "
                + "        t.sched_date, t.start_date, t.end_date, t.buffet, t.level_minutes, "
                + "        t.first_table, t.table_size, t.register_until, t.timeliness_points, "
                + "        COALESCE(t.timeliness_limit, 0), "
                + "        CASE WHEN t.reentry_count IS NOT NULL AND t.reentry_type = 'eliminated' "
                + "            THEN t.reentry_count ELSE 0 END "
                + "    FROM tournament t WHERE t.id = d.tournament "
                + ")");

        // expense
        jdbcTemplate.execute("INSERT INTO t_expense (tournament, type, amount) "
                + "SELECT id, 'provision_val', paid_provision FROM tournament WHERE paid_provision > 0");
        // Like the provision insert above, each expense type gets a row only when its amount is
        // above zero, so zero or null amounts leave no row.
        jdbcTemplate.execute("INSERT INTO t_expense (tournament, type, amount) "
                + "SELECT id, 'room', room_expense FROM tournament WHERE room_expense > 0");
        jdbcTemplate.execute("INSERT INTO t_expense (tournament, type, amount) "
                + "SELECT id, 'staff_share', staff_share FROM tournament WHERE staff_share > 0");
        // The buffet expense is copied once per day of its tournament, so a tournament with a
        // buffet expense of 50 and two days gets two d_expense rows of 50.
        jdbcTemplate.execute("INSERT INTO d_expense (day, type, amount) "
                + "SELECT d.id, 'buffet', t.buffet_expense FROM tournament t "
                + "JOIN day d ON d.tournament = t.id "
                + "WHERE t.buffet_expense > 0");

        // buy-in
        jdbcTemplate.execute("INSERT into buyin2(day, amount, fee, points) "
                + "SELECT d.id, b.buyin, b.fee, b.initial_points FROM tournament t "
                + "JOIN buy_in b ON b.tournament = t.id "
                + "JOIN day d ON d.tournament = t.id");

        // addition
        jdbcTemplate.execute("INSERT INTO addition "
                + "    (day, type, amount, fee, points, n_max, start_lvl, end_lvl, alert) "
                + "SELECT d.id, 'ao', t.addon_price, t.addon_fee, t.addon_points, "
                + "    COALESCE(t.addon_max, 0), CASE WHEN t.addon_alert > 0 THEN t.addon_alert ELSE 1 END, "
                + "    t.addon_limit, COALESCE(t.addon_alert > 0, FALSE) "
                + "FROM tournament t JOIN day d ON d.tournament = t.id WHERE t.addon = TRUE");
        // The add-on copy above starts at addon_alert when it is positive and sets alert true, so
        // an alert of 3 gives start 3, while 0 or null gives start 1 and false. Rebuy and dc rows
        // always start at level 1 and leave alert unset. In all three copies a null max becomes 0
        // and the limit goes to end_lvl unchanged.
        jdbcTemplate.execute("INSERT INTO addition (day, type, amount, fee, points, n_max, start_lvl, end_lvl) "
                + "SELECT d.id, 'rb', t.rebuy_price, t.rebuy_fee, t.rebuy_points, "
                + "    COALESCE(t.rebuy_max, 0), 1, t.rebuy_limit "
                + "FROM tournament t JOIN day d ON d.tournament = t.id WHERE t.rebuy = TRUE");
        jdbcTemplate.execute("INSERT INTO addition (day, type, amount, fee, points, n_max, start_lvl, end_lvl) "
                + "SELECT d.id, 'dc', t.chance2_price, t.chance2_fee, t.chance2_points, "
                + "    COALESCE(t.chance2_max, 0), 1, t.chance2_limit "
                + "FROM tournament t JOIN day d ON d.tournament = t.id WHERE t.chance2 = TRUE");
    }

}
