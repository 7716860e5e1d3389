/*
 * Creates the timer, timer_purchasable, structure and level3 tables, renames columns across club,
 * day, player, league, performance, performance_rank and tournament, and adds hide_players to
 * viewer_layout. The table statements run in dependency order, so timer and structure exist before
 * the tables whose foreign keys point at them. A column rename whose source column is missing
 * raises an error and stops the migration. Queries that still use the old names fail once this has
 * run.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_3_0__Timer_entity implements SpringJdbcMigration {
    /**
     * Runs every statement on one JdbcTemplate, and a failure in any of them throws out of
     * migrate.
     */
    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        // CHECK constraints keep timer's counts, times and amounts non-negative, and name and
        // event_name need at least 3 characters. viewer_layout defaults to 1, and ON DELETE SET
        // DEFAULT points a timer back at layout 1 when its layout is deleted, so that delete only
        // succeeds while a layout with id 1 exists. register_until must be above 0 and defaults to
        // 1. description, next_pause_time, message and ticker are the only nullable columns.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS timer (\n" +
                "    id BIGINT AUTO_INCREMENT NOT NULL,\n" +
                "    name VARCHAR(255) NOT NULL,\n" +
                "    description VARCHAR(512),\n" +
                "    event_name VARCHAR(64) NOT NULL,\n" +
                "    viewer_layout BIGINT DEFAULT 1 NOT NULL,\n" +
                "    current_level INT DEFAULT 0 NOT NULL,\n" +
                "    remaining_time INT DEFAULT 0 NOT NULL,\n" +
                "    elapsed_time INT DEFAULT 0 NOT NULL,\n" +
                "    next_pause_time INT,\n" +
                "    register_until INT DEFAULT 1 NOT NULL,\n" +
                "    active_entries INT DEFAULT 0 NOT NULL,\n" +
                "    total_entries INT DEFAULT 0 NOT NULL,\n" +
                "    reentry INT DEFAULT 0 NOT NULL,\n" +
                "    total_chips INT DEFAULT 0 NOT NULL,\n" +
                "    average INT DEFAULT 0 NOT NULL,\n" +
                "    prize_pool NUMERIC(10,2) DEFAULT 0 NOT NULL,\n" +
                "    message VARCHAR(255),\n" +
                "    ticker VARCHAR(255),\n" +
                "    running BOOLEAN DEFAULT false NOT NULL,\n" +
                "    CHECK (LENGTH(name) >= 3),\n" +
                "    CHECK (LENGTH(event_name) >= 3),\n" +
                "    CHECK (current_level >= 0),\n" +
                "    CHECK (remaining_time >= 0),\n" +
                "    CHECK (elapsed_time >= 0),\n" +
                "    CHECK (register_until > 0),\n" +
                "    CHECK (active_entries >= 0),\n" +
                "    CHECK (total_entries >= 0),\n" +
                "    CHECK (reentry >= 0),\n" +
                "    CHECK (total_chips >= 0),\n" +
                "    CHECK (average >= 0),\n" +
                "    CHECK (prize_pool >= 0),\n" +
                "    CONSTRAINT timer_pk PRIMARY KEY (id),\n" +
                "    CONSTRAINT timer_viewer_layout_fk\n" +
                "        FOREIGN KEY (viewer_layout) REFERENCES viewer_layout(id) ON DELETE SET DEFAULT\n" +
                ")");
        // The composite primary key allows one num per timer and purchasable pair, and deleting
        // either the timer or the purchasable deletes the row.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS timer_purchasable (\n" +
                "    timer BIGINT NOT NULL,\n" +
                "    purchasable BIGINT NOT NULL,\n" +
                "    num INT DEFAULT 0 NOT NULL,\n" +
                "    CHECK (num >= 0),\n" +
                "    CONSTRAINT timer_purchasable_pk PRIMARY KEY (timer, purchasable),\n" +
                "    CONSTRAINT timer_purchasable_timer_fk\n" +
                "        FOREIGN KEY (timer) REFERENCES timer(id) ON DELETE CASCADE,\n" +
                "    CONSTRAINT timer_purchasable_purchasable_fk\n" +
                "        FOREIGN KEY (purchasable) REFERENCES purchasable(id) ON DELETE CASCADE\n" +
                ")");
        // structure is created before level3 because level3's structure foreign key needs it.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS structure (\n" +
                "    id BIGINT AUTO_INCREMENT NOT NULL,\n" +
                "    name VARCHAR(255) NOT NULL,\n" +
                "    CONSTRAINT structure_pk PRIMARY KEY (id)\n" +
                ")");
        // Each level row may reference a structure, a tournament and a timer, all nullable, and ON
        // DELETE CASCADE deletes it with any of them. big_blind must be at least small_blind, so a
        // level with small_blind 100 and big_blind 50 is rejected. number, ante, the blinds and
        // minutes cannot be negative.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS level3 (\n" +
                "    id BIGINT AUTO_INCREMENT NOT NULL,\n" +
                "    number INT NOT NULL,\n" +
                "    ante INT DEFAULT 0 NOT NULL,\n" +
                "    small_blind INT DEFAULT 0 NOT NULL,\n" +
                "    big_blind INT DEFAULT 0 NOT NULL,\n" +
                "    minutes INT DEFAULT 0 NOT NULL,\n" +
                "    pause BOOLEAN DEFAULT false NOT NULL,\n" +
                "    type VARCHAR(5) NOT NULL,\n" +
                "    structure BIGINT,\n" +
                "    tournament BIGINT,\n" +
                "    timer BIGINT,\n" +
                "    CHECK (number >= 0),\n" +
                "    CHECK (ante >= 0),\n" +
                "    CHECK (small_blind >= 0),\n" +
                "    CHECK (big_blind >= small_blind),\n" +
                "    CHECK (minutes >= 0),\n" +
                "    CONSTRAINT level3_pk PRIMARY KEY (id),\n" +
                "    CONSTRAINT level3_structure_fk\n" +
                "        FOREIGN KEY (structure) REFERENCES structure(id) ON DELETE CASCADE,\n" +
                "    CONSTRAINT level3_tournament_fk\n" +
                "        FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE,\n" +
                "    CONSTRAINT level3_timer_fk FOREIGN KEY (timer) REFERENCES timer(id) ON DELETE CASCADE\n" +
                ")");
        // Each rename runs as its own statement in this order, and queries on these tables must
        // use the new names afterward.
        jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN lang RENAME TO language");
        jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN currsym RENAME TO currency");
        jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN location2 RENAME TO location");
        jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN mao RENAME TO mobile_ao");
        jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN mrb RENAME TO mobile_rb");
        jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN mdc RENAME TO mobile_dc");
        jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN mko RENAME TO mobile_ko");
        // In day, late becomes register_until and playing becomes running, the same names the
        // timer table uses.
        jdbcTemplate.execute("ALTER TABLE day ALTER COLUMN late RENAME TO register_until");
        jdbcTemplate.execute("ALTER TABLE day ALTER COLUMN playing RENAME TO running");
        jdbcTemplate.execute("ALTER TABLE player ALTER COLUMN location2 RENAME TO location");
        jdbcTemplate.execute("ALTER TABLE day ALTER COLUMN returns RENAME TO return_count");
        jdbcTemplate.execute("ALTER TABLE league ALTER COLUMN prov_ao RENAME TO provision_ao");
        jdbcTemplate.execute("ALTER TABLE league ALTER COLUMN prov_rb RENAME TO provision_rb");
        jdbcTemplate.execute("ALTER TABLE league ALTER COLUMN prov_dc RENAME TO provision_dc");
        // team becomes team_en, which changes only the name and not the column's values.
        jdbcTemplate.execute("ALTER TABLE league ALTER COLUMN team RENAME TO team_en");
        jdbcTemplate.execute("ALTER TABLE performance ALTER COLUMN ko_tokens RENAME TO ko_count");
        jdbcTemplate.execute("ALTER TABLE performance_rank ALTER COLUMN addon RENAME TO ao_count");
        jdbcTemplate.execute("ALTER TABLE performance_rank ALTER COLUMN rebuy RENAME TO rb_count");
        jdbcTemplate.execute("ALTER TABLE performance_rank ALTER COLUMN chance2i RENAME TO dc_count");
        jdbcTemplate.execute("ALTER TABLE performance_rank ALTER COLUMN ko_tokens RENAME TO ko_count");
        jdbcTemplate.execute("ALTER TABLE tournament ALTER COLUMN comp_type RENAME TO type");
        // Existing viewer_layout rows receive false for hide_players through the column default.
        jdbcTemplate.execute("ALTER TABLE viewer_layout ADD hide_players BOOLEAN DEFAULT false NOT NULL");
    }
}
