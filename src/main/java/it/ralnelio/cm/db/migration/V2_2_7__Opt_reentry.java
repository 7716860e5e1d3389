/*
 * Adds a hide_re flag to viewer_layout and to standings_layout. The default false fills existing
 * rows, so the NOT NULL constraint holds.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_2_7__Opt_reentry implements SpringJdbcMigration {
    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        jdbcTemplate.execute("ALTER TABLE viewer_layout ADD hide_re BOOLEAN DEFAULT false NOT NULL");
        jdbcTemplate.execute("ALTER TABLE standings_layout ADD hide_re BOOLEAN DEFAULT false NOT NULL");
    }
}
