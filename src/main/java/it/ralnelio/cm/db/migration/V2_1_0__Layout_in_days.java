/*
 * Moves viewer_layout and standings_layout from tournament to day. Both columns are added to day,
 * each day copies its tournament's values, and the tournament columns are dropped last so the copy
 * can still read them.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_1_0__Layout_in_days implements SpringJdbcMigration {
    
    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // DEFAULT 1 NOT NULL fills every existing day with 1, so a layout row with id 1 must exist
        // in both layout tables before the foreign keys below are added.
        jdbcTemplate.execute("ALTER TABLE day ADD viewer_layout BIGINT DEFAULT 1 NOT NULL");
        jdbcTemplate.execute("ALTER TABLE day ADD standings_layout BIGINT DEFAULT 1 NOT NULL");
        // ON DELETE SET DEFAULT sends a day back to layout 1 when the layout it points to is
        // deleted.
        jdbcTemplate.execute("ALTER TABLE day ADD CONSTRAINT day_viewer_layout_fk FOREIGN KEY (viewer_layout) "
            + "REFERENCES viewer_layout(id) ON DELETE SET DEFAULT");
        jdbcTemplate.execute("ALTER TABLE day ADD CONSTRAINT day_standings_layout_fk FOREIGN KEY "
            + "(standings_layout) REFERENCES standings_layout(id) ON DELETE SET DEFAULT");
        // This is a correlated subquery, so a day in a tournament whose viewer_layout is 3 gets 3.
        // It must run before the DROP COLUMN statements below.
        jdbcTemplate.execute("UPDATE day d SET d.viewer_layout = ("
            + "   SELECT t.viewer_layout FROM tournament t WHERE t.id = d.tournament "
            + ")");
        jdbcTemplate.execute("UPDATE day d SET d.standings_layout = ("
            + "   SELECT t.standings_layout FROM tournament t WHERE t.id = d.tournament "
            + ")");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN viewer_layout");
        jdbcTemplate.execute("ALTER TABLE tournament DROP COLUMN standings_layout");
    }
}
