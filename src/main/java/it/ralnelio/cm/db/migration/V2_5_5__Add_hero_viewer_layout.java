/*
 * Flyway migration that adds one viewer layout row, of type 3 and named Hero, with editing
 * disabled and every hide flag off.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_5_5__Add_hero_viewer_layout implements SpringJdbcMigration {

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {

        // Values match the column list by position, so a change to either list has to keep the
        // other in the same order. The right header and footer backgrounds stay NULL. Nothing
        // checks for an existing Hero row, so repeating this insert outside Flyway's run-once
        // handling would add a second one.
        jdbcTemplate.execute("INSERT INTO VIEWER_LAYOUT ( "
                + "    TYPE, NAME, "
                + "    EDITABLE, HIDE_PRIZE_POOL, HIDE_ADDON, HIDE_BORDER, HIDE_ENTRIES, HIDE_LATE, SEPARATE_RE, "
                + "    BG_COLOR, LABEL_COLOR, TEXT_COLOR, CLOCK_COLOR, PAUSE_COLOR, TICKER_COLOR, BORDER_COLOR, "
                + "    HEADER_LEFT_BG_FILE, HEADER_RIGHT_BG_FILE, FOOTER_BG_FILE, MAIN_BG_FILE, "
                + "    LEVEL_AUDIO_FILE "
                + ") VALUES ( "
                + "    3, 'Hero', "
                + "    false, false, false, false, false, false, false, "
                + "    '#000000', '#ffffff', '#ffffff', '#ffffff', '#ffffff', '#ffffff', '#ffffff', "
                + "    'bg-head-ct-white.png', NULL, NULL, 'bg-chips-bottom.png', "
                + "    'viewer-level.wav' )");

    }
}
