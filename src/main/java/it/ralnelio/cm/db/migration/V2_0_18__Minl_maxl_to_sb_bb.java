/*
 * Rewrites stored formula text in place with three UPDATE statements, one per formula column, each
 * without a WHERE clause, so every club and league row is processed.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**<p>Renames the <code>minl</code> and <code>maxl</code> variables to <code>sb</code> and <code>bb</code>
 * in the club and league formulas.</p>
 * 
 */
public class V2_0_18__Minl_maxl_to_sb_bb implements SpringJdbcMigration {

    private static final Logger logger = LoggerFactory.getLogger(V2_0_18__Minl_maxl_to_sb_bb.class);
    
    @Override
    public void migrate(JdbcTemplate jt) throws Exception {
        // The Java \\b reaches the database as the regex word boundary \b, so a name is replaced
        // only where it ends there. For example, 'maxl*2+minl' becomes 'bb*2+sb', while 'maxlevel'
        // stays as it is. The inner call handles minl and the outer one maxl, and a NULL formula
        // stays NULL.
        jt.execute("UPDATE club SET cr_formula = REGEXP_REPLACE(REGEXP_REPLACE(cr_formula, 'minl\\b', 'sb'), 'maxl\\b', 'bb')");
        jt.execute("UPDATE club SET pt_formula = REGEXP_REPLACE(REGEXP_REPLACE(pt_formula, 'minl\\b', 'sb'), 'maxl\\b', 'bb')");
        jt.execute("UPDATE league SET pt_formula = REGEXP_REPLACE(REGEXP_REPLACE(pt_formula, 'minl\\b', 'sb'), 'maxl\\b', 'bb')");
    }

}
