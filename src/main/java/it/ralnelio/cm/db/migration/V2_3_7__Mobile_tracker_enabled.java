/*
 * Adds three boolean flags, one on club and one each on league and tournament.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_3_7__Mobile_tracker_enabled implements SpringJdbcMigration
{
  public void migrate(final JdbcTemplate jdbcTemplate) throws Exception
  {
    // DEFAULT false with NOT NULL gives every existing row false without a separate update.
    jdbcTemplate.execute("ALTER TABLE club ADD mt_en BOOLEAN DEFAULT false NOT NULL");
    jdbcTemplate.execute("ALTER TABLE league ADD remote_hidden BOOLEAN DEFAULT false NOT NULL");
    jdbcTemplate.execute("ALTER TABLE tournament ADD remote_hidden BOOLEAN DEFAULT false NOT NULL");
  }
}
