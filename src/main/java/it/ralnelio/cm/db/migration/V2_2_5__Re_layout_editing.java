/*
 * Sets editable on viewer layouts other than Base and Classic, and moves standings layouts of type
 * 0 to type 1.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_2_5__Re_layout_editing implements SpringJdbcMigration {
    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        // Rows already updated stay as they are, since both statements only set fixed values.
        jdbcTemplate.execute("UPDATE viewer_layout SET editable = TRUE WHERE name <> 'Base' AND name <> 'Classic'");
        jdbcTemplate.execute("UPDATE standings_layout SET type = 1 WHERE type = 0");
    }
}
