/*
 * Adds button_ante, prize_pool_type defaulting to 'auto' and prize_pool_gtd defaulting to 0 to
 * timer, and adds button_ante to tournament. Existing rows take the defaults.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_3_1__Button_ante implements SpringJdbcMigration {
    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        jdbcTemplate.execute("ALTER TABLE timer ADD button_ante BOOLEAN DEFAULT false NOT NULL");
        jdbcTemplate.execute("ALTER TABLE timer ADD prize_pool_type VARCHAR(12) DEFAULT 'auto' NOT NULL");
        jdbcTemplate.execute("ALTER TABLE timer ADD prize_pool_gtd NUMERIC(10,2) DEFAULT 0 NOT NULL");
        // The check is added after the column exists, and existing rows hold the default 0, so
        // they pass it.
        jdbcTemplate.execute("ALTER TABLE timer ADD CHECK (prize_pool_gtd >= 0)");
        jdbcTemplate.execute("ALTER TABLE tournament ADD button_ante BOOLEAN DEFAULT false NOT NULL");
    }
}
