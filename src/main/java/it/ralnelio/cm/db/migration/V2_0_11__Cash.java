/*
 * Adds a rebuy purchasable, fee and prize-visibility columns on tournament, and a points change
 * column on performance. Statements run in order, so hide_prizes exists before the update that
 * clears it.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_11__Cash implements SpringJdbcMigration {

	private static final Logger logger = LoggerFactory.getLogger(V2_0_11__Cash.class);
	
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// Nuovo acquistabile: rebuy
		jdbcTemplate.execute("INSERT INTO purchasable (type) VALUES ('rb')");
		// Tournament: opzione fee
		jdbcTemplate.execute("ALTER TABLE tournament ADD take_fee BOOLEAN DEFAULT false NOT NULL");
		// NUMERIC(10,2) holds at most eight digits before the decimal point and two after.
		jdbcTemplate.execute("ALTER TABLE tournament ADD fee_value NUMERIC(10,2) DEFAULT 0 NOT NULL");
		// The check rejects negative fees; existing rows pass because the column added just before
		// fills them with 0.
		jdbcTemplate.execute("ALTER TABLE tournament ADD CHECK (fee_value >= 0)");
		jdbcTemplate.execute("ALTER TABLE tournament ADD hide_prizes BOOLEAN DEFAULT true NOT NULL");
		// Rende visibili le prize dei tornei già finiti o filed
		jdbcTemplate.execute("UPDATE tournament SET hide_prizes = false WHERE status = 'ended' OR status = 'filed'");
		// Variazione dei points per performance
		jdbcTemplate.execute("ALTER TABLE performance ADD points_delta INT DEFAULT 0 NOT NULL");
	}
}
