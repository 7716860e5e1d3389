/*
 * Adds a nullable notify_time timestamp column to the day table, applied by Flyway as schema
 * version 2.4.5.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_5__Day_notification_time implements SpringJdbcMigration {

    public void migrate( JdbcTemplate jdbcTemplate ) throws Exception {
        jdbcTemplate.execute( "ALTER TABLE day ADD notify_time TIMESTAMP" );
    }

}
