/*
 * Creates the jackpot table and a registration_jackpot link table that ties registrations to
 * jackpots, and skips either table if it already exists.
 */
package it.ralnelio.cm.db.migration;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;

public class V2_5_2__Jackpot implements SpringJdbcMigration {

    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // The CHECKs reject names shorter than three characters, so 'JP' fails, and they reject
        // negative current or paid amounts. NUMERIC(10,2) holds values up to 99999999.99.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS jackpot ("
                + "     id BIGINT AUTO_INCREMENT NOT NULL,"
                + "     last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL,"
                + "     name VARCHAR(255) NOT NULL,"
                + "     description VARCHAR(512),"
                + "     status VARCHAR(255) NOT NULL,"
                + "     start_date DATE,"
                + "     end_date DATE,"
                + "     start_value NUMERIC(10,2),"
                + "     curr_value NUMERIC(10,2) DEFAULT 0 NOT NULL,"
                + "     pay_value NUMERIC(10,2) DEFAULT 0 NOT NULL,"
                + "     CHECK (LENGTH(name) >= 3),"
                + "     CHECK (curr_value >= 0),"
                + "     CHECK (pay_value >= 0),"
                + "     CONSTRAINT jackpot_pk PRIMARY KEY (id)"
                + " )");

        // This must follow the jackpot table, which its foreign key references. The composite key
        // links a registration to a given jackpot only once. Deleting either side removes the link
        // rows through ON DELETE CASCADE.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS registration_jackpot ("
                + "     registration BIGINT NOT NULL,"
                + "     jackpot BIGINT NOT NULL,"
                + "     CONSTRAINT registration_jackpot_pk PRIMARY KEY (registration, jackpot),"
                + "     CONSTRAINT registration_jackpot_registration_fk"
                + "         FOREIGN KEY (registration) REFERENCES registration(id) ON DELETE CASCADE,"
                + "     CONSTRAINT registration_jackpot_jackpot_fk"
                + "         FOREIGN KEY (jackpot) REFERENCES jackpot(id) ON DELETE CASCADE"
                + " )");
    }

}
