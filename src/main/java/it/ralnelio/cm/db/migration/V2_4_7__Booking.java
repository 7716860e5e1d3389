/*
 * Replaces the seat table's reserved column with a booking column that refers to a player row,
 * plus a booking_time timestamp.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_7__Booking implements SpringJdbcMigration {

    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        jdbcTemplate.execute("ALTER TABLE seat DROP COLUMN IF EXISTS reserved");
        jdbcTemplate.execute("ALTER TABLE seat ADD booking BIGINT");
        jdbcTemplate.execute("ALTER TABLE seat ADD booking_time TIMESTAMP");
        // This must come after the ADD booking step. Deleting a player nulls the seat's booking
        // but leaves booking_time set.
        jdbcTemplate.execute("ALTER TABLE seat ADD CONSTRAINT seat_booking_fk" +
                " FOREIGN KEY (booking) REFERENCES player(id) ON DELETE SET NULL");
    }
}
