package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_0_10__Re_language_ro implements SpringJdbcMigration {

	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
		// Aggiungere la currsym alla tabella club, e settarla a NONE per coloro che
		// avevano hide_currsym = true
		String res;
		// The query returns no row when club has no currsym column. That exception is mapped to
		// null below.
		try {			
			res = jdbcTemplate.queryForObject("SELECT type_name FROM information_schema.columns WHERE LOWER(table_name) = 'club' AND LOWER(column_name) = 'currsym'", String.class);
		} catch (EmptyResultDataAccessException e) {
			res = null;
		}
		// The column setup runs only while currsym is missing. On a rerun it is skipped, which
		// matters because hide_currsym would already be gone.
		if (res == null || res.isEmpty()) {
			// With NOT NULL and a default, existing clubs start at EUR before the language-based
			// updates.
			jdbcTemplate.execute("ALTER TABLE club ADD currsym VARCHAR(8) DEFAULT 'EUR' NOT NULL");
			// Setta le currency symbol in base alla lingua per quelli esistenti, gli altri restano a EUR
			jdbcTemplate.execute("UPDATE club SET currsym = 'EUR' WHERE lang = 'en_EU' OR lang = 'it_IT'");
			jdbcTemplate.execute("UPDATE club SET currsym = 'GBP' WHERE lang = 'en_GB'");
			jdbcTemplate.execute("UPDATE club SET currsym = 'CHF' WHERE lang = 'it_CH'");
			// This runs after the language updates, so a hidden symbol becomes NONE whatever the
			// language.
			jdbcTemplate.execute("UPDATE club SET currsym = 'NONE' WHERE hide_currsym = true");
			jdbcTemplate.execute("ALTER TABLE club DROP COLUMN IF EXISTS hide_currsym");
		}
		
		// Sposta i RO su lingua it_IT con valuta RON
		jdbcTemplate.execute("UPDATE club SET lang = 'it_IT', currsym = 'RON' WHERE lang = 'en_RO' OR lang = 'ro_RO'");
		// Sostituisce en_EU con en_GB e valuta EUR
		jdbcTemplate.execute("UPDATE club SET lang = 'en_GB', currsym = 'EUR' WHERE lang = 'en_EU'");
		// Nuovi default per lang e currsym
		jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN lang SET DEFAULT 'en_GB'");
		jdbcTemplate.execute("ALTER TABLE club ALTER COLUMN currsym SET DEFAULT 'EUR'");
	}
}
