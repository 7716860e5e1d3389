/*
 * Opens the 2.0 schema series. It drops two stats views, registers the BANKERS_ROUND function,
 * adds columns and CHECK constraints to existing tables, and creates six tables for expenses, day
 * rewards, buyins, additions and the link between performances and additions. Every NOT NULL
 * column added here has a default, which fills existing rows so the CHECKs added afterwards hold
 * on them. Statements run in source order, so each CHECK follows its column and each new table
 * follows any new table its foreign key references.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

/**<p>First migration of the 2.0 series.</p>
 * 
 * <p>Creates missing tables and table changes needed for version 2.0.</p>
 * 
 */
public class V2_0_1__Create_and_alter_tables implements SpringJdbcMigration {

	/**
	 * Only the view drops and the CREATE TABLE statements are guarded with IF EXISTS or IF NOT
	 * EXISTS. The alias and column additions throw if their object already exists, which stops the
	 * migration.
	 */
	@Override
	public void migrate(JdbcTemplate jt) throws Exception {
	    // Both views are dropped ahead of the table changes and are not recreated in this
	    // migration.
	    jt.execute("DROP VIEW IF EXISTS curr_day_stats");
	    jt.execute("DROP VIEW IF EXISTS tournament_stats");
        // day_stats calls this function, and the V2_0_17 migration later drops and re-creates this
        // same alias without IF EXISTS, so it relies on this step having run.
        jt.execute("CREATE ALIAS BANKERS_ROUND FOR \"it.ralnelio.cm.db.DbFunction.bankersRound\"");
		
		jt.execute("ALTER TABLE standings_layout ADD hide_rewards BOOLEAN DEFAULT false NOT NULL");

		jt.execute("ALTER TABLE club ADD manager VARCHAR(255)");
		jt.execute("ALTER TABLE club ADD manager_phone VARCHAR(255)");
		jt.execute("ALTER TABLE club ADD mao BOOLEAN DEFAULT true NOT NULL");
		jt.execute("ALTER TABLE club ADD mrb BOOLEAN DEFAULT true NOT NULL");
		jt.execute("ALTER TABLE club ADD mdc BOOLEAN DEFAULT true NOT NULL");
		jt.execute("ALTER TABLE club ADD mko BOOLEAN DEFAULT true NOT NULL");
		jt.execute("ALTER TABLE club ADD print_buffet BOOLEAN DEFAULT true NOT NULL");

		// This column is nullable, unlike the other booleans here, but its default still gives
		// existing tournaments false.
		jt.execute("ALTER TABLE tournament ADD multi_room_final BOOLEAN DEFAULT false");
		// NUMERIC(5,4) holds values such as 0.2500. The CHECK below keeps knockout_percent between
		// 0 and 1 inclusive, and the default 0 lets existing rows pass.
		jt.execute("ALTER TABLE tournament ADD knockout_percent NUMERIC(5,4) DEFAULT 0 NOT NULL");
		jt.execute("ALTER TABLE tournament ADD CHECK (knockout_percent >= 0 AND knockout_percent <= 1)");
		
		jt.execute("ALTER TABLE reward ADD fixed BOOLEAN DEFAULT false NOT NULL");

		// status and the three timestamps have no default, so existing days get NULL in them.
		jt.execute("ALTER TABLE day ADD status VARCHAR(255)");
		jt.execute("ALTER TABLE day ADD sched_date TIMESTAMP");
		jt.execute("ALTER TABLE day ADD start_time TIMESTAMP");
		jt.execute("ALTER TABLE day ADD end_time TIMESTAMP");

		// The defaults meet the checks added below: buffet 0, late 1 (> 0), first_table 1 (>= 1),
		// table_size 2 (>= 2), and the rest 0.
		jt.execute("ALTER TABLE day ADD buffet NUMERIC(10,2) DEFAULT 0 NOT NULL");
		jt.execute("ALTER TABLE day ADD late INT DEFAULT 1 NOT NULL");
		jt.execute("ALTER TABLE day ADD returns INT DEFAULT 0 NOT NULL");
		jt.execute("ALTER TABLE day ADD level_min INT DEFAULT 0 NOT NULL");
		jt.execute("ALTER TABLE day ADD first_table INT DEFAULT 1 NOT NULL");
		jt.execute("ALTER TABLE day ADD table_size INT DEFAULT 2 NOT NULL");
		jt.execute("ALTER TABLE day ADD tl_points INT DEFAULT 0 NOT NULL");
		jt.execute("ALTER TABLE day ADD tl_limit INT DEFAULT 0 NOT NULL");

		jt.execute("ALTER TABLE day ADD CHECK (buffet >= 0)");
		jt.execute("ALTER TABLE day ADD CHECK (late > 0)");
		jt.execute("ALTER TABLE day ADD CHECK (returns >= 0)");
		jt.execute("ALTER TABLE day ADD CHECK (level_min >= 0)");
		jt.execute("ALTER TABLE day ADD CHECK (first_table >= 1)");
		jt.execute("ALTER TABLE day ADD CHECK (table_size >= 2)");
		jt.execute("ALTER TABLE day ADD CHECK (tl_points >= 0)");
		jt.execute("ALTER TABLE day ADD CHECK (tl_limit >= 0)");

		// day_prize may be NULL, while ko_token defaults to 0 so existing performances satisfy its
		// CHECK.
		jt.execute("ALTER TABLE performance ADD day_prize NUMERIC(10,2)");
		jt.execute("ALTER TABLE performance ADD ko_token NUMERIC(10,2) DEFAULT 0 NOT NULL");
		jt.execute("ALTER TABLE performance ADD CHECK (ko_token >= 0)");

		jt.execute("ALTER TABLE performance_rank ADD ko_token NUMERIC(10,2) DEFAULT 0 NOT NULL");
		jt.execute("ALTER TABLE performance_rank ADD CHECK (ko_token >= 0)");
		
		// This column is nullable and has no foreign key here. day_stats joins registrations to
		// days on it, so a registration left NULL is counted for no day.
		jt.execute("ALTER TABLE registration ADD day BIGINT");
		
		// The primary key allows one row per tournament and expense type, and rows are deleted
		// with their tournament. The four decimals let amount hold fractions such as 0.0500, which
		// day_stats multiplies by the prize.
		jt.execute("CREATE TABLE IF NOT EXISTS t_expense ( "
				+ "    tournament BIGINT NOT NULL, "
				+ "    type VARCHAR(16) NOT NULL, "
				+ "    amount NUMERIC(12,4) DEFAULT 0 NOT NULL, "
				+ "    CHECK (amount >= 0), "
				+ "    CONSTRAINT t_expense_pk PRIMARY KEY (tournament, type), "
				+ "    CONSTRAINT t_expense_tournament_fk "
				+ "        FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE "
				+ ")");
		// Same layout as t_expense but keyed per day. day_stats adds these rows to the
		// tournament's shares for each day and sums buffet and room amounts as plain values.
		jt.execute("CREATE TABLE IF NOT EXISTS d_expense ( "
				+ "    day BIGINT NOT NULL, "
				+ "    type VARCHAR(16) NOT NULL, "
				+ "    amount NUMERIC(12,4) DEFAULT 0 NOT NULL, "
				+ "    CHECK (amount >= 0), "
				+ "    CONSTRAINT d_expense_pk PRIMARY KEY (day, type), "
				+ "    CONSTRAINT d_expense_tournament_fk "
				+ "        FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE "
				+ ")");
		
		// Positions start at 1 and a day holds at most one value per position. day_stats sums
		// reward_value per day.
		jt.execute("CREATE TABLE IF NOT EXISTS day_reward ( "
				+ "    day BIGINT NOT NULL, "
				+ "    reward_pos INT NOT NULL, "
				+ "    reward_value NUMERIC(10,2) DEFAULT 0 NOT NULL, "
				+ "    CHECK (reward_pos >= 1), "
				+ "    CHECK (reward_value >= 0), "
				+ "    CONSTRAINT day_reward_pk PRIMARY KEY (day, reward_pos), "
				+ "    CONSTRAINT day_reward_day_fk FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE "
				+ ")");
		
		// The unique key rejects a second buyin with the same day, amount, fee and points.
		jt.execute("CREATE TABLE IF NOT EXISTS buyin2 ( "
				+ "    id BIGINT AUTO_INCREMENT NOT NULL, "
				+ "    remote_id BIGINT DEFAULT 0 NOT NULL, "
				+ "    day BIGINT NOT NULL, "
				+ "    amount NUMERIC(10,2) DEFAULT 0 NOT NULL, "
				+ "    fee NUMERIC(10,2) DEFAULT 0 NOT NULL, "
				+ "    points INT DEFAULT 0 NOT NULL, "
				+ "    CHECK (remote_id >= 0), "
				+ "    CHECK (amount >= 0), "
				+ "    CHECK (fee >= 0), "
				+ "    CHECK (points >= 0), "
                + "    CONSTRAINT buyin2_pk PRIMARY KEY (id), "
                + "    CONSTRAINT buyin2_day_fk FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE, "
                + "    CONSTRAINT buyin2_sk_unique UNIQUE (day, amount, fee, points) "
		+ ")");
		
		// start_lvl and end_lvl may be NULL, and a CHECK on NULL passes, so only levels that are
		// actually set must be at least 1.
		jt.execute("CREATE TABLE IF NOT EXISTS addition ( "
				+ "    id BIGINT AUTO_INCREMENT NOT NULL, "
				+ "    remote_id BIGINT DEFAULT 0 NOT NULL, "
				+ "    day BIGINT NOT NULL, "
				+ "    type VARCHAR(2) NOT NULL, "
				+ "    amount NUMERIC(10,2) DEFAULT 0 NOT NULL, "
				+ "    fee NUMERIC(10,2) DEFAULT 0 NOT NULL, "
				+ "    points INT DEFAULT 0 NOT NULL, "
				+ "    n_max INT DEFAULT 0 NOT NULL, "
				+ "    start_lvl INT, "
				+ "    end_lvl INT, "
				+ "    alert BOOLEAN DEFAULT false NOT NULL, "
				+ "    use_avg BOOLEAN DEFAULT false NOT NULL, "
				+ "    CHECK (remote_id >= 0), "
				+ "    CHECK (amount >= 0), "
				+ "    CHECK (fee >= 0), "
				+ "    CHECK (points >= 0), "
				+ "    CHECK (n_max >= 0), "
				+ "    CHECK (start_lvl >= 1), "
				+ "    CHECK (end_lvl >= 1), "
                + "    CONSTRAINT addition_pk PRIMARY KEY (id), "
                + "    CONSTRAINT addition_day_fk FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE, "
                + "    CONSTRAINT addition_sk_unique "
                + "        UNIQUE (day, type, amount, fee, points, n_max, start_lvl, end_lvl) "
		+ ")");
		
		// pa_time is part of the primary key, so the same addition can be recorded several times
		// for one performance as long as each row has a different timestamp. Deleting either side
		// removes the row.
		jt.execute("CREATE TABLE IF NOT EXISTS performance_addition ( "
				+ "    performance BIGINT NOT NULL, "
				+ "    addition BIGINT NOT NULL, "
				+ "    pa_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL, "
				+ "    points INT, "
				+ "    CHECK (points >= 0), "
                + "    CONSTRAINT performance_addition_pk PRIMARY KEY (performance, addition, pa_time), "
                + "    CONSTRAINT performance_addition_performance_fk "
                + "        FOREIGN KEY (performance) REFERENCES performance(id) ON DELETE CASCADE, "
                + "    CONSTRAINT performance_addition_addition_fk FOREIGN KEY (addition) REFERENCES addition(id) ON DELETE CASCADE "
		+ ")");
	}

}
