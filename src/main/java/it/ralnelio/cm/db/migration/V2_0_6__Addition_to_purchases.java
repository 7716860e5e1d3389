/*
 * Replaces the per-day addition rows with a shared catalogue. purchasable holds each distinct set
 * of addition values once, day_purchasable links days to those entries, and purchase records each
 * buy made by a performance. Existing data flows from addition and performance_addition into the
 * three tables by matching every value column, after which both old tables are dropped. The tables
 * are created with IF NOT EXISTS, but the final drops have no such guard.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_6__Addition_to_purchases implements SpringJdbcMigration {
    
    private static final Logger logger = LoggerFactory.getLogger(V2_0_6__Addition_to_purchases.class);

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {

        // The unique constraint over all value columns mirrors the DISTINCT copy below, so
        // identical additions on different days share one row. remote_id defaults to 0 and is not
        // filled here. Start and end levels, when set, must be at least 1, which the add-on copy
        // in V2_0_2 keeps by falling back to 1.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS purchasable ( "
                + "    id BIGINT AUTO_INCREMENT NOT NULL, "
                + "    remote_id BIGINT DEFAULT 0 NOT NULL, "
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
                + "    CONSTRAINT purchasable_pk PRIMARY KEY (id), "
                + "    CONSTRAINT purchasable_unique "
                + "        UNIQUE (type, amount, fee, points, n_max, start_lvl, end_lvl, alert, use_avg) "
                + ")");

        // The composite key lets a day list a purchasable only once, and deleting either side
        // cascades to the link.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS day_purchasable ( "
                + "    day BIGINT NOT NULL, "
                + "    purchasable BIGINT NOT NULL, "
                + "    CONSTRAINT day_purchasable_pk PRIMARY KEY (day, purchasable), "
                + "    CONSTRAINT day_purchasable_day_fk FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE, "
                + "    CONSTRAINT day_purchasable_purchasable_fk "
                + "        FOREIGN KEY (purchasable) REFERENCES purchasable(id) ON DELETE CASCADE "
                + ")");

        // pc_time is part of the key, so the same performance can buy the same entry on the same
        // day more than once as long as the times differ.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS purchase ( "
                + "    day BIGINT NOT NULL, "
                + "    purchasable BIGINT NOT NULL, "
                + "    performance BIGINT NOT NULL, "
                + "    pc_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL, "
                + "    points INT, "
                + "    CHECK (points >= 0), "
                + "    CONSTRAINT purchase_pk PRIMARY KEY (day, performance, purchasable, pc_time), "
                + "    CONSTRAINT purchase_day_fk FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE, "
                + "    CONSTRAINT purchase_purchasable_fk "
                + "        FOREIGN KEY (purchasable) REFERENCES purchasable(id) ON DELETE CASCADE, "
                + "    CONSTRAINT purchase_performance_fk "
                + "        FOREIGN KEY (performance) REFERENCES performance(id) ON DELETE CASCADE "
                + ")");

        // For example, two days that each have an 'rb' addition with equal values produce a single
        // purchasable row here.
        jdbcTemplate.execute("INSERT INTO "
                + "    purchasable (type, amount, fee, points, n_max, start_lvl, end_lvl, alert, use_avg) "
                + "SELECT DISTINCT type, amount, fee, points, n_max, start_lvl, end_lvl, alert, use_avg "
                + "FROM addition");

        // Matching uses '=' on every column, and NULL = NULL is not true in SQL. An addition with
        // a null start_lvl or end_lvl therefore finds no purchasable and gets no link, and the
        // purchase copy below has the same limit.
        jdbcTemplate.execute("INSERT INTO day_purchasable (day, purchasable) "
                + "SELECT a.day, e.id FROM purchasable e JOIN addition a "
                + "ON a.type = e.type AND a.amount = e.amount AND a.fee = e.fee "
                + "    AND a.points = e.points AND a.n_max= e.n_max AND a.start_lvl= e.start_lvl "
                + "    AND a.end_lvl = e.end_lvl AND a.alert = e.alert AND a.use_avg = e.use_avg");

        // Each performance_addition row becomes a purchase on its addition's day, keeping its time
        // as pc_time and its points.
        jdbcTemplate.execute("INSERT INTO purchase (day, purchasable, performance, pc_time, points) "
                + "SELECT a.day, e.id, pa.performance, pa.pa_time, pa.points FROM purchasable e JOIN addition a "
                + "ON a.type = e.type AND a.amount = e.amount AND a.fee = e.fee "
                + "    AND a.points = e.points AND a.n_max= e.n_max AND a.start_lvl= e.start_lvl "
                + "    AND a.end_lvl = e.end_lvl AND a.alert = e.alert AND a.use_avg = e.use_avg "
                + "JOIN performance_addition pa ON pa.addition = a.id");

        jdbcTemplate.execute("DROP TABLE addition");
        jdbcTemplate.execute("DROP TABLE performance_addition");
    }


}
