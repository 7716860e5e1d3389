/*
 * Sets the day of every registration, overwriting existing values, to its tournament's major-1 day
 * with the lowest minor; where no such day exists the subquery yields null.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_3__Update_registrations implements SpringJdbcMigration {

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // registration
        jdbcTemplate.execute("UPDATE registration r SET r.day = ( "
                + "    SELECT d.id "
                + "    FROM day d "
                + "    WHERE d.tournament = r.tournament AND d.major = 1 "
                + "    ORDER BY d.major ASC, d.minor ASC "
                + "    LIMIT 1 "
                + ")");
    }
}
