/*
 * Adds a can_contact flag to player. DEFAULT true with NOT NULL gives every existing player true,
 * gives true to inserts that omit the column, and rejects null.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_1_4__Can_contact_player implements SpringJdbcMigration {

    private static final Logger logger = LoggerFactory.getLogger(V2_1_4__Can_contact_player.class);
    
    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        jdbcTemplate.execute("ALTER TABLE player ADD can_contact BOOLEAN DEFAULT true NOT NULL");
    }
}
