/*
 * Removes the tournament, day and performance columns whose data V2_0_2 copied into the newer
 * tables, drops buy_in, and makes day the required link of each registration. Column drops use IF
 * EXISTS, so a missing column does not stop the run, and they must come after V2_0_2, which reads
 * many of them. The registration steps run in a fixed order: rows without a day are deleted, the
 * column is made NOT NULL, the cascading foreign key is added, and only then is the tournament
 * column removed.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_5__Drop_columns implements SpringJdbcMigration {

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        jdbcTemplate.execute("ALTER TABLE club DROP COLUMN IF EXISTS mobile_add");
        // Guarded with IF EXISTS like the column drops, so a database without this constraint
        // passes.
        jdbcTemplate.execute("ALTER TABLE tournament DROP CONSTRAINT IF EXISTS tournament_day_fk");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS sched_date");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS buffet_en");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS buffet");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS freeroll");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS level_minutes");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS num_day1");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS num_tables");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS first_table");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS table_size");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS register_until");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS game_alternative");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS win_button");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS gender_wildcard");
        // room_expense, buffet_expense and staff_share were copied into t_expense and d_expense by
        // V2_0_2 and are only dropped here.
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS room_expense");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS buffet_expense");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS staff_share");
        // The addon, rebuy and chance2 groups were copied into addition rows of types 'ao', 'rb'
        // and 'dc' per day by V2_0_2.
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS addon");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS addon_price");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS addon_fee");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS addon_points");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS addon_max");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS addon_limit");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS addon_alert");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS rebuy");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS rebuy_price");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS rebuy_fee");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS rebuy_points");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS rebuy_max");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS rebuy_limit");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS rebuy_short_only");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS chance2");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS chance2_price");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS chance2_fee");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS chance2_points");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS chance2_max");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS chance2_limit");
        // The timeliness values already live in day as tl_points and tl_limit, with a null limit
        // turned into 0.
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS timeliness_points");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS timeliness_limit");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS return_count");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS source_id");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS current_day");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN IF EXISTS paid_provision");
        // Its rows were copied into buyin2 once per day of each tournament by V2_0_2.
        jdbcTemplate.execute("DROP TABLE IF EXISTS buy_in");
        jdbcTemplate.execute("ALTER TABLE day DROP COLUMN IF EXISTS first_level");
        jdbcTemplate.execute("ALTER TABLE day DROP COLUMN IF EXISTS next_level");
        jdbcTemplate.execute("ALTER TABLE day DROP COLUMN IF EXISTS addon");
        jdbcTemplate.execute("ALTER TABLE day DROP COLUMN IF EXISTS rebuy");
        jdbcTemplate.execute("ALTER TABLE day DROP COLUMN IF EXISTS chance2");
        jdbcTemplate.execute("ALTER TABLE day DROP COLUMN IF EXISTS timeliness");
        // Succeeds only if no day has a null status. The CASE in V2_0_2 always yields one of three
        // strings for each day whose tournament row exists.
        jdbcTemplate.execute("ALTER TABLE day ALTER COLUMN status SET NOT NULL");
        // Must come before the NOT NULL change, which would fail on any remaining null. A
        // registration whose tournament had no major-1 day got a null day in V2_0_3 and is removed
        // here.
        jdbcTemplate.execute("DELETE FROM registration WHERE day IS NULL");
        jdbcTemplate.execute("ALTER TABLE registration ALTER COLUMN day SET NOT NULL");
        // ON DELETE CASCADE makes deleting a day also delete its registrations.
        jdbcTemplate.execute("ALTER TABLE registration ADD CONSTRAINT registration_day_fk"
                + " FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE");
        // Unlike the other drops this one has no IF EXISTS, so the migration fails if the column
        // is already gone. It runs only after day has become the required link.
        jdbcTemplate.execute("ALTER TABLE registration DROP COLUMN tournament");
        jdbcTemplate.execute("ALTER TABLE performance DROP COLUMN IF EXISTS addon");
        jdbcTemplate.execute("ALTER TABLE performance DROP COLUMN IF EXISTS rebuy");
        jdbcTemplate.execute("ALTER TABLE performance DROP COLUMN IF EXISTS chance2i");
        jdbcTemplate.execute("ALTER TABLE performance DROP COLUMN IF EXISTS add_req");
        jdbcTemplate.execute("ALTER TABLE performance DROP COLUMN IF EXISTS repeat_req");
    }

}
