/*
 * Creates the user and user_authorities tables and seeds four accounts, each with a fixed set of
 * authority strings. migrate runs both CREATE statements first, because every authority row
 * references user(id) through a foreign key. Each account is added by insertUser, which returns
 * the id the database generated. That id is then concatenated into a multi-row INSERT of authority
 * values. All four accounts get the same password hash, taken from a system property or the
 * built-in fallback.
 */
package it.ralnelio.cm.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class V2_5_0__Users implements SpringJdbcMigration {

    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {
        // Create user table
        jdbcTemplate.execute("CREATE TABLE user ("
                + "     id BIGINT AUTO_INCREMENT NOT NULL,"
                + "     username VARCHAR(254) NOT NULL,"
                + "     password VARCHAR(64) NOT NULL,"
                + "     user_time TIMESTAMP DEFAULT now() NOT NULL,"
                + "     last_update TIMESTAMP,"
                + "     enabled boolean DEFAULT true NOT NULL,"
                + "     expired boolean DEFAULT false NOT NULL,"
                + "     credentials_expired boolean DEFAULT false NOT NULL,"
                + "     locked boolean DEFAULT false NOT NULL,"
                + "     CONSTRAINT user_pk PRIMARY KEY (id),"
                + "     CONSTRAINT user_username_unique UNIQUE (username)"
                + " )");

        // The composite key (user_id, authority) lets a user hold each authority at most once, and
        // the foreign key rejects rows for ids not present in user.
        jdbcTemplate.execute("CREATE TABLE user_authorities ("
                + "     user_id BIGINT NOT NULL,"
                + "     authority VARCHAR(64) NOT NULL,"
                + "     CONSTRAINT authority_pk PRIMARY KEY (user_id, authority),"
                + "     CONSTRAINT authority_user_fk FOREIGN KEY (user_id) REFERENCES user(id)"
                + " )");

        long adminId = insertUser(jdbcTemplate, "admin");

        // adminId is a long, so concatenation yields a numeric literal: with id 1 the first row
        // reads (1, 'ADMIN'). This account receives all five authorities.
        jdbcTemplate.execute("INSERT INTO USER_AUTHORITIES(USER_ID, AUTHORITY) VALUES"
                + "     (" + adminId + ", 'ADMIN'),"
                + "     (" + adminId + ", 'CASHIER'),"
                + "     (" + adminId + ", 'DATA_PROCESSOR'),"
                + "     (" + adminId + ", 'FLOORMAN'),"
                + "     (" + adminId + ", 'USER')"
        );

        long pokerId = insertUser(jdbcTemplate, "poker");
        jdbcTemplate.execute("INSERT INTO USER_AUTHORITIES(USER_ID, AUTHORITY) VALUES"
                + "     (" + pokerId + ", 'CASHIER'),"
                + "     (" + pokerId + ", 'FLOORMAN'),"
                + "     (" + pokerId + ", 'USER')"
        );

        long deskId = insertUser(jdbcTemplate, "desk");
        jdbcTemplate.execute("INSERT INTO USER_AUTHORITIES(USER_ID, AUTHORITY) VALUES"
                + "     (" + deskId + ", 'CASHIER')"
        );

        long mobileId = insertUser(jdbcTemplate, "mobile");
        jdbcTemplate.execute("INSERT INTO USER_AUTHORITIES(USER_ID, AUTHORITY) VALUES"
                + "     (" + mobileId + ", 'FLOORMAN')"
        );
    }

    /**
     * Inserts only username and password, so the other columns take their defaults: enabled true,
     * the three flags false, and user_time the current time. A repeated username fails the unique
     * constraint.
     */
    private long insertUser(JdbcTemplate jdbcTemplate, String username) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update((Connection con) -> {
            PreparedStatement ps = con.prepareStatement("INSERT INTO USER(USERNAME, PASSWORD) VALUES (?, ?)");
            ps.setString(1, username);

            // default password hash (bcrypt); the cm_default_password_hash setting gives an install its own
            ps.setString(2, System.getProperty("cm_default_password_hash", "$2a$10$Wmi8QLIhgE03IHk.BNwpzeg1y6.0xI85uoruupadseifiLxwOZfia"));
            return ps;
        }, keyHolder);
        // The key holder collects the id generated for the one inserted row, and unboxing it to
        // long requires that key to be present.
        return (Long) keyHolder.getKey();
    }

}
