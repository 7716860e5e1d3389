package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Sposta la colonna dei points iniziali dalla tabella performance alla tabella registration
 * (senza copiarne i valori) ed elimina la view day_stats, ricreata nella migrazione successiva
 */
public class V2_0_15__Init_point_to_reg_a implements SpringJdbcMigration {

	private static final Logger logger = LoggerFactory.getLogger(V2_0_15__Init_point_to_reg_a.class);
	
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// The view is rebuilt in the next migration, on top of registration.points.
		jdbcTemplate.execute("DROP VIEW IF EXISTS day_stats");
		jdbcTemplate.execute("ALTER TABLE registration ADD points INT DEFAULT 0 NOT NULL");
		jdbcTemplate.execute("ALTER TABLE registration ADD CHECK (points >= 0)");
		// Old initial point values are not carried over. Every registration starts at 0.
		jdbcTemplate.execute("ALTER TABLE performance DROP COLUMN initial_points");
	}
}
