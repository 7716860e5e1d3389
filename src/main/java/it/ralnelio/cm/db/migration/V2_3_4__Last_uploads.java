/*
 * Adds nullable last_upload timestamps to four tables and a required last_update to day, filled
 * from each day's tournament.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_3_4__Last_uploads implements SpringJdbcMigration
{
  public void migrate(final JdbcTemplate jdbcTemplate) throws Exception
  {
    jdbcTemplate.execute("ALTER TABLE player ADD last_upload TIMESTAMP");
    jdbcTemplate.execute("ALTER TABLE league ADD last_upload TIMESTAMP");
    jdbcTemplate.execute("ALTER TABLE tournament ADD last_upload TIMESTAMP");
    jdbcTemplate.execute("ALTER TABLE day ADD last_upload TIMESTAMP");
    // With NOT NULL and a default, existing day rows get the current timestamp when the column is
    // added.
    jdbcTemplate.execute("ALTER TABLE day ADD last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL");
    // This then copies each day's tournament's last_update over that default, so a day starts with
    // its tournament's value.
    jdbcTemplate.execute("UPDATE day d SET d.last_update = ("
            + "   SELECT t.last_update FROM tournament t WHERE t.id = d.tournament"
            + " )");
  }
}
