/*
 * Creates, as Flyway schema version 2.4.3, a table that holds one stored statistics snapshot per
 * tournament. The snapshot has counts of days, players, performances and purchases, and money
 * totals such as the prize pool, payments and expenses. Its single statement runs inside migrate,
 * which Flyway calls when this version is pending.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_3__Stats_record implements SpringJdbcMigration {

    public void migrate( JdbcTemplate jdbcTemplate ) throws Exception {
        // IF NOT EXISTS leaves a table that already exists untouched. The id column is both the
        // primary key and a foreign key to tournament(id), so each tournament has at most one row,
        // and that row is deleted along with its tournament. NUMERIC(10,2) holds up to eight
        // integer digits and two decimals, for example 99999999.99. Every stat column accepts
        // NULL.
        jdbcTemplate.execute( "CREATE TABLE IF NOT EXISTS tournament_stats_record ( "
                + "    id BIGINT NOT NULL, "
                + "    day_count INT, "
                + "    player_count INT, "
                + "    daily_perf_count INT, "
                + "    qualified_count INT, "
                + "    prev_days_qualified_count INT, "
                + "    perf_count INT, "
                + "    ended_count INT, "
                + "    waiting_count INT, "
                + "    male_count INT, "
                + "    female_count INT, "
                + "    wildcard_count INT, "
                + "    timeliness_count INT, "
                + "    rebuy_num INT, "
                + "    double_chances_num INT, "
                + "    addon_num INT, "
                + "    points INT, "
                + "    taxes NUMERIC(10,2), "
                + "    credits_amount NUMERIC(10,2), "
                + "    paid_amount NUMERIC(10,2), "
                + "    unpaid_amount NUMERIC(10,2), "
                + "    due_amount NUMERIC(10,2), "
                + "    guaranteed NUMERIC(10,2), "
                + "    prize_base NUMERIC(10,2), "
                + "    prize_pool NUMERIC(10,2), "
                + "    day_prizes NUMERIC(10,2), "
                + "    paid_prizes NUMERIC(10,2), "
                + "    expenses NUMERIC(10,2), "
                + "    provision_expense NUMERIC(10,2), "
                + "    accrued_provisions NUMERIC(10,2), "
                + "    CONSTRAINT tournament_stats_record_pk PRIMARY KEY (id), "
                + "    CONSTRAINT tournament_stats_record_fk "
                + "        FOREIGN KEY (id) REFERENCES tournament(id) ON DELETE CASCADE "
                + ")" );
    }

}
