/*
 * Seeds the preference table with the key exports.players set to the text 'false'.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Provide the option to enable or disable exports
 */
public class V2_3_3__No_export implements SpringJdbcMigration
{
  public void migrate(final JdbcTemplate jdbcTemplate) throws Exception
  {
    // This is a plain INSERT with no existence check, so it relies on Flyway running it only once.
    jdbcTemplate.execute("INSERT INTO PREFERENCE(PARAM_KEY, PARAM_VAL) VALUES ('exports.players', 'false')");
  }
}
