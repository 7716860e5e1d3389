/*
 * Creates an index on day(tournament) unless information_schema already lists an index on table
 * DAY whose name contains DAY_TOURNAMENT_FK.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_9__Indexes implements SpringJdbcMigration {

    private static final Logger logger = LoggerFactory.getLogger(V2_0_9__Indexes.class);
    
    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        String res;
        try {
            // queryForObject throws EmptyResultDataAccessException when no index matches, and the
            // catch maps that to null. LIMIT 1 keeps the query to at most one row.
            res = jdbcTemplate.queryForObject(
                "SELECT index_name FROM information_schema.indexes "
                    + "WHERE table_name = 'DAY' AND index_name LIKE '%DAY_TOURNAMENT_FK%' LIMIT 1",
                String.class
            );
            
        } catch (EmptyResultDataAccessException e) {
            res = null;
        }
        // Only create the index when no tournament foreign key index exists on day
        if (res == null || res.isEmpty()) {
            // IF NOT EXISTS also skips the statement when day_tournament_fk_index_1 is already
            // there.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS day_tournament_fk_index_1 ON day(tournament)");
        }
    }
}
