/*
 * Adds a non-negative remote_id to day, defaulting to 0 so existing rows pass NOT NULL and the
 * check, and makes (tournament, major, minor) unique, which fails if duplicate days already exist.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_7__Alter_day implements SpringJdbcMigration {

    private static final Logger logger = LoggerFactory.getLogger(V2_0_7__Alter_day.class);

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {

        jdbcTemplate.execute("ALTER TABLE day ADD remote_id BIGINT DEFAULT 0 NOT NULL");
        jdbcTemplate.execute("ALTER TABLE day ADD CHECK (remote_id >= 0)");
        jdbcTemplate.execute("ALTER TABLE day ADD CONSTRAINT day_unique UNIQUE (tournament, major, minor)");
    }

}
