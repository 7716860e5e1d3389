/*
 * Drops the payment_log table if it exists and creates the notification table. The table's id is
 * generated, its creation time defaults to the current timestamp, and its status defaults to 0.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_2_0__Notifications implements SpringJdbcMigration {
    private static final Logger logger = LoggerFactory.getLogger(V2_2_0__Notifications.class);

    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        jdbcTemplate.execute("DROP TABLE IF EXISTS payment_log");

        // IF NOT EXISTS leaves an existing notification table untouched, so its columns are not
        // checked against this definition.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS notification (\n" +
                "    id BIGINT AUTO_INCREMENT NOT NULL,\n" +
                "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL,\n" +
                "    type VARCHAR(16) NOT NULL,\n" +
                "    message VARCHAR(512) NOT NULL,\n" +
                "    url VARCHAR(255),\n" +
                "    status INT DEFAULT 0 NOT NULL,\n" +
                "    CONSTRAINT notification_pk PRIMARY KEY (id)\n" +
                ")");
    }
}
