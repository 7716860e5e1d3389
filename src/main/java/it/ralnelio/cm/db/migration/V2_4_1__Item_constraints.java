/*
 * Adds a preset flag to item and creates two link tables. item_constraint pairs two items, and
 * item_day attaches items to days. Each pair can appear only once, because the pair is the primary
 * key. Deleting an item or a day removes its links through ON DELETE CASCADE.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_4_1__Item_constraints implements SpringJdbcMigration {
	@Override
	public void migrate(JdbcTemplate jdbcTemplate) throws Exception {

		jdbcTemplate.execute("ALTER TABLE item ADD preset BOOLEAN DEFAULT false NOT NULL");
		
		// constrainer and constrained both reference item(id), so one item can be linked to many
		// others and each link has a direction.
		jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS item_constraint ( " +
				"    constrainer BIGINT AUTO_INCREMENT NOT NULL, " +
				"    constrained BIGINT AUTO_INCREMENT NOT NULL, " +
				"    CONSTRAINT item_constraint_pk PRIMARY KEY (constrainer, constrained), " +
				"    CONSTRAINT item_constraint_binding_fk " +
				"        FOREIGN KEY (constrainer) REFERENCES item(id) ON DELETE CASCADE, " +
				"    CONSTRAINT item_constraint_constrained_fk " +
				"        FOREIGN KEY (constrained) REFERENCES item(id) ON DELETE CASCADE " +
				")");
		
		// Unlike V2_4_0_1, which derived items through day_purchasable, this table holds explicit
		// item-to-day links.
		jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS item_day ( " +
				"    item BIGINT AUTO_INCREMENT NOT NULL, " +
				"    day BIGINT AUTO_INCREMENT NOT NULL, " +
				"    CONSTRAINT item_day_pk PRIMARY KEY (item, day), " +
				"    CONSTRAINT item_day_item_fk FOREIGN KEY (item) REFERENCES item(id) ON DELETE CASCADE, " +
				"    CONSTRAINT item_day_day_fk FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE " +
				")");
	}

}
