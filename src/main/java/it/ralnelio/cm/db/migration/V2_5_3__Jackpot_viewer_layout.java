/*
 * Adds a non-editable standings layout of type 3 named Jackpot. It then stores preferences that
 * point the cash and jackpot views at default layouts and that turn on notes.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_5_3__Jackpot_viewer_layout implements SpringJdbcMigration {

    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // Insert Jackpot layout (type 3)
        jdbcTemplate.execute("INSERT INTO STANDINGS_LAYOUT ("
                + "     TYPE, NAME, EDITABLE, HIDE_NICKNAME, HIDE_COUNTRY, HIDE_SEAT,"
                + "     BG_COLOR, LABEL_COLOR, TEXT_COLOR, TICKER_COLOR,"
                + "     HEADER_LEFT_BG_FILE, HEADER_RIGHT_BG_FILE, FOOTER_BG_FILE ) VALUES ("
                + "     3, 'Jackpot', false, false, false, false,"
                + "     '#000000', '#ff0000', '#ffffff', '#e36c09',"
                + "     NULL, NULL, 'viewer1-main-3.png' )");

        // Default layouts: first non-editable layout of each type
        jdbcTemplate.execute("INSERT INTO PREFERENCE (PARAM_KEY, PARAM_VAL) VALUES ('club.layout.cash',"
                + "     SELECT id::VARCHAR FROM STANDINGS_LAYOUT"
                + "     WHERE type = 2 AND editable = FALSE ORDER BY ID ASC LIMIT 1 )");
        // This runs after the layout insert, so a type-3 row exists. The lowest-id non-editable
        // row is chosen and its id cast to VARCHAR, since PARAM_VAL holds text. If no row matches,
        // the subquery yields NULL.
        jdbcTemplate.execute("INSERT INTO PREFERENCE (PARAM_KEY, PARAM_VAL) VALUES ('club.layout.jackpot',"
                + "     SELECT id::VARCHAR FROM STANDINGS_LAYOUT"
                + "     WHERE type = 3 AND editable = FALSE ORDER BY ID ASC LIMIT 1 )");

        // The flag is stored as the string 'true', not as a boolean.
        jdbcTemplate.execute("INSERT INTO PREFERENCE (PARAM_KEY, PARAM_VAL) VALUES ('app.notes.show', 'true')");
    }

}
