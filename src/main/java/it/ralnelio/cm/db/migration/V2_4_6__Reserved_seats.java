/*
 * A Flyway Java migration whose migrate body runs no SQL, so applying it only records its version
 * in the schema history.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_6__Reserved_seats implements SpringJdbcMigration {

    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
    }
}
