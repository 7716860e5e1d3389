/*
 * Renames the purchasable type code 'in' to 'bi' in every matching row.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_3_9__Buyin_purchase_as_bi implements SpringJdbcMigration
{
  public void migrate(final JdbcTemplate jdbcTemplate) throws Exception
  {
    // Rows with any other type are left unchanged.
    jdbcTemplate.execute("UPDATE purchasable SET type = 'bi' WHERE type = 'in'");
  }
}
