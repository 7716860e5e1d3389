/*
 * Makes every viewer layout except Base and Classic editable, and changes standings layouts of
 * type 0 to type 1.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_2_4__Layout_editing implements SpringJdbcMigration {
    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        // A layout with a NULL name fails both comparisons and stays unchanged.
        jdbcTemplate.execute("UPDATE viewer_layout SET editable = TRUE WHERE name <> 'Base' AND name <> 'Classic'");
        jdbcTemplate.execute("UPDATE standings_layout SET type = 1 WHERE type = 0");
    }
}
