/*
 * Flyway migration that removes the booking and booking_time columns from the seat table,
 * discarding whatever data they held.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_5_4__Remove_reserved_seats implements SpringJdbcMigration {

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // IF EXISTS lets each statement succeed even where that column is already gone.
        jdbcTemplate.execute("ALTER TABLE seat DROP COLUMN IF EXISTS booking");
        jdbcTemplate.execute("ALTER TABLE seat DROP COLUMN IF EXISTS booking_time");
    }
}
