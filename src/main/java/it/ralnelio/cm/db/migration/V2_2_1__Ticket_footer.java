/*
 * Adds a nullable tkt_footer column of up to 512 characters to club, and existing club rows get
 * NULL there.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_2_1__Ticket_footer implements SpringJdbcMigration {
    private static final Logger logger = LoggerFactory.getLogger(V2_2_1__Ticket_footer.class);

    @Override
    public void migrate(final JdbcTemplate jdbcTemplate) throws Exception {
        // Without IF NOT EXISTS this statement fails if the column is already present.
        jdbcTemplate.execute("ALTER TABLE club ADD tkt_footer VARCHAR(512)");
    }
}
