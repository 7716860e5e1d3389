/*
 * Adds a nullable destination column to day that refers to another day row; deleting the
 * referenced day sets the column to NULL instead of blocking the delete.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_6_0__Day_destination implements SpringJdbcMigration {

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {

        jdbcTemplate.execute("ALTER TABLE day ADD COLUMN destination BIGINT");
        // The constraint can only be added after the column exists, so the two statements must run
        // in this order.
        jdbcTemplate.execute("ALTER TABLE day ADD CONSTRAINT day_destination_fk "
                + "FOREIGN KEY (destination) REFERENCES day(id) ON DELETE SET NULL");
    }
}
