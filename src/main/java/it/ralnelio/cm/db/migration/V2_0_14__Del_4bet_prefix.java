/*
 * Runs two updates on player, one per card column, and each changes only rows whose value starts
 * with the prefix.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Rimuove il prefisso 4BET da club card e network card
 */
public class V2_0_14__Del_4bet_prefix implements SpringJdbcMigration {

	private static final Logger logger = LoggerFactory.getLogger(V2_0_14__Del_4bet_prefix.class);
	
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// SUBSTRING counts from 1, so starting at 5 drops the four prefix characters, e.g.
		// 4BET0012 becomes 0012; last_update is refreshed only on rows that change.
		jdbcTemplate.execute("UPDATE player SET club_card = SUBSTRING(club_card, 5), last_update = NOW() WHERE club_card LIKE '4BET%'");
		jdbcTemplate.execute("UPDATE player SET network_card = SUBSTRING(network_card, 5), last_update = NOW() WHERE network_card LIKE '4BET%'");
	}
}
