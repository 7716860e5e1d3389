/*
 * Adds nullable integer columns pt_th1 and pt_th2 to club, then requires each to be at least 1.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_5_1__Vip_system implements SpringJdbcMigration {

    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // Add thresholds for VIP system
        jdbcTemplate.execute("ALTER TABLE club ADD pt_th1 INT");
        jdbcTemplate.execute("ALTER TABLE club ADD pt_th2 INT");
        // The columns must exist before their CHECKs can be added. A NULL still passes, so either
        // threshold may stay unset.
        jdbcTemplate.execute("ALTER TABLE club ADD CHECK (pt_th1 >= 1)");
        jdbcTemplate.execute("ALTER TABLE club ADD CHECK (pt_th2 >= 1)");
    }

}
