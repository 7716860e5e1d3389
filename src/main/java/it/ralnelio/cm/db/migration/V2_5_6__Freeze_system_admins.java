/*
 * Flyway migration that adds a system flag to users, makes the user with id 1 an enabled system
 * user holding ADMIN, and creates a system user named support with five authorities. insertUser
 * returns the generated id that the support authority rows need.
 */
package it.ralnelio.cm.db.migration;

import java.sql.PreparedStatement;

import org.flywaydb.core.api.migration.spring.SpringJdbcMigration;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class V2_5_6__Freeze_system_admins implements SpringJdbcMigration {

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) throws Exception {

        // The column has to exist before the UPDATE and insertUser set it; existing rows take
        // false from the default.
        jdbcTemplate.execute("ALTER TABLE user ADD COLUMN system boolean DEFAULT false NOT NULL");

        long adminId = 1L;

        Long adminAuthoritiesCount;
        try {
            // COUNT(*) always returns a row, so the catch is only a fallback to zero. A zero count
            // adds the ADMIN grant, and a positive count skips it to avoid a duplicate.
            adminAuthoritiesCount = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM user_authorities WHERE user_id = 1 AND authority = 'ADMIN'", Long.class);
        } catch (EmptyResultDataAccessException e) {
            adminAuthoritiesCount = 0L;
        }
        if (adminAuthoritiesCount <= 0) {
            jdbcTemplate.execute("INSERT INTO USER_AUTHORITIES(USER_ID, AUTHORITY) VALUES (" + adminId + ", 'ADMIN')");
        }
        // Sets both flags on id 1 whatever its earlier state; with no such user it changes
        // nothing.
        jdbcTemplate.execute("UPDATE user SET enabled = true, system = TRUE WHERE id = " + adminId);

        long supportId = insertUser(jdbcTemplate, "support", "<SUPPORT_PASSWORD_BCRYPT_HASH>", true);
        jdbcTemplate.execute("INSERT INTO USER_AUTHORITIES(USER_ID, AUTHORITY) VALUES "
                + "    (" + supportId + ", 'ADMIN'), "
                + "    (" + supportId + ", 'CASHIER'), "
                + "    (" + supportId + ", 'DATA_PROCESSOR'), "
                + "    (" + supportId + ", 'FLOORMAN'), "
                + "    (" + supportId + ", 'USER')");
    }

    // Inserts the user and returns its generated id
    private long insertUser(JdbcTemplate jdbcTemplate, final String username, final String password, final boolean system) {
        // The holder receives the key the database generates for the new row; the cast assumes the
        // driver reports it as a Long.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement("INSERT INTO USER(USERNAME, PASSWORD, SYSTEM) VALUES (?, ?, ?)");
            ps.setString(1, username);
            ps.setString(2, password);
            ps.setBoolean(3, system);
            return ps;
        }, keyHolder);
        return (Long) keyHolder.getKey();
    }
}
