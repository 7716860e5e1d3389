/*
 * Moves player expiration dates that lie past a fixed cutoff back one year, but only when the
 * club's expiration_date is set.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_2_3__Expire_date_correction implements SpringJdbcMigration {
    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        // With no club row the condition is NULL and nothing updates, and several club rows make
        // the subquery raise an error.
        jdbcTemplate.execute("UPDATE player SET expiration_date = DATEADD('YEAR', -1, expiration_date)::DATE WHERE " +
                "expiration_date > '2020-12-31' AND (SELECT expiration_date IS NOT NULL FROM club)");
    }
}
