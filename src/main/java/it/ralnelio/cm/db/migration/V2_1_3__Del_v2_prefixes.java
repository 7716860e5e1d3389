/*
 * Strips a club-derived prefix from player club_card and network_card values and sets last_update
 * to NOW() on each changed row. Each UPDATE has its own try block. A DataAccessException from one
 * is logged and the other still runs, and the migration completes either way.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_1_3__Del_v2_prefixes implements SpringJdbcMigration {

    private static final Logger logger = LoggerFactory.getLogger(V2_1_3__Del_v2_prefixes.class);
    
    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // Strip the four-character prefix built from the club code
        try {
            // The LIKE pattern is four characters, each built from a two-character slice of code
            // in the first row LIMIT 1 returns from CLUB, followed by '%'. Only cards starting
            // with those four characters change. SUBSTRING(club_card, 5) keeps everything from the
            // fifth character, so a matching card ABCD123 becomes 123. With no club row, the
            // subquery yields null and no player matches.
            jdbcTemplate.execute(
                "UPDATE player SET club_card = SUBSTRING(club_card, 5), last_update = NOW() WHERE club_card LIKE ("
                +  "     SELECT UPPER(CHAR(CAST(CAST(SUBSTR(code, 1, 2) AS BINARY) AS INT))) "
                + "        || UPPER(CHAR(CAST(CAST(SUBSTR(code, 3, 2) AS BINARY) AS INT))) "
                + "        ||  UPPER(CHAR(CAST(CAST(SUBSTR(code, 5, 2) AS BINARY) AS INT))) "
                + "        || UPPER(CHAR(CAST(CAST(SUBSTR(code, 7, 2) AS BINARY) AS INT))) "
                + "        || '%' AS uid "
                + "    FROM CLUB LIMIT 1 )"
            );
            
        } catch (DataAccessException ex) {
            logger.error("Cannot remove club card prefixes", ex);
        }
        
        try {
            // Applies the same pattern and cut to network_card, independently of whether the
            // club_card update succeeded.
            jdbcTemplate.execute(
                    "UPDATE player SET network_card = SUBSTRING(network_card, 5), last_update = NOW() WHERE network_card LIKE ("
                    +  "     SELECT UPPER(CHAR(CAST(CAST(SUBSTR(code, 1, 2) AS BINARY) AS INT))) "
                    + "        || UPPER(CHAR(CAST(CAST(SUBSTR(code, 3, 2) AS BINARY) AS INT))) "
                    + "        ||  UPPER(CHAR(CAST(CAST(SUBSTR(code, 5, 2) AS BINARY) AS INT))) "
                    + "        || UPPER(CHAR(CAST(CAST(SUBSTR(code, 7, 2) AS BINARY) AS INT))) "
                    + "        || '%' AS uid "
                    + "    FROM CLUB LIMIT 1 )"
            );
            
        } catch (DataAccessException ex) {
            logger.error("Cannot remove club card prefixes", ex);
        }
    }
}
