/*
 * Adds a poster reference and an uploaded flag to league.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_3_8__League_poster implements SpringJdbcMigration
{
  public void migrate(final JdbcTemplate jdbcTemplate) throws Exception
  {
    jdbcTemplate.execute("ALTER TABLE league ADD poster VARCHAR(255)");
    // Existing leagues get false through the default, so the NOT NULL holds without a backfill.
    jdbcTemplate.execute("ALTER TABLE league ADD poster_uploaded BOOLEAN DEFAULT false NOT NULL");
  }
}
