/*
 * Stores and pages tournament events in one database table per tournament, using a named data
 * source. Reads run a page query and a separate count query, then readPage turns the rows into
 * events through build and wraps them with the total. Writes go through createTableAndInsert. It
 * inserts directly and, on error code 42102, creates the table and its day index and schedules
 * further attempts on the task executor. Every connection comes from getConnection, which forces
 * read-committed isolation and auto-commit.
 */
package it.ralnelio.cm.event;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.util.JsonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.compress.utils.Lists;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component("aleTournamentRepository")
public class TournamentEventRepository {

    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    @Autowired
    @Qualifier("aleDataSource")
    private DataSource aleDataSource;

    @Autowired
    private TaskExecutor taskExecutor;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Offset and size come from the pageable, so page 2 of size 20 gives OFFSET 40 LIMIT 20,
     * newest event_time first. A non-positive tournament id makes checkArgument throw
     * IllegalArgumentException, and a null id fails on unboxing.
     */
    public Page<TournamentEvent> findAll(Long tournamentId, Pageable pageable) throws SQLException {
        Preconditions.checkArgument(tournamentId > 0);
        try (Connection conn = getConnection()) {
            String contentSql = String.format("SELECT * FROM %s ORDER BY event_time DESC " +
                                              "OFFSET %d LIMIT %d",
                                              tableName(tournamentId),
                                              pageable.getOffset(),
                                              pageable.getPageSize());
                                              
            String totalSql = String.format("SELECT COUNT(id) FROM %s", tableName(tournamentId));
                                              
            try (PreparedStatement contentStmt = conn.prepareStatement(contentSql);
                 PreparedStatement totalStmt = conn.prepareStatement(totalSql)) {
                return readPage(contentStmt, totalStmt, pageable);
            }
        }
    }

    public Page<TournamentEvent> findAllByDay(Long tournamentId, Long dayId, Pageable pageable)
            throws SQLException {
        Preconditions.checkArgument(tournamentId > 0);
        Preconditions.checkArgument(dayId > 0);
        try (Connection conn = getConnection()) {
            String contentSql = String.format("SELECT * FROM %s WHERE day_id = ? " +
                                              "ORDER BY event_time DESC " +
                                              "OFFSET %d LIMIT %d",
                                              tableName(tournamentId),
                                              pageable.getOffset(),
                                              pageable.getPageSize());

            String totalSql = String.format("SELECT COUNT(id) FROM %s WHERE day_id = ?", tableName(tournamentId));

            try (PreparedStatement contentStmt = conn.prepareStatement(contentSql);
                 PreparedStatement totalStmt = conn.prepareStatement(totalSql)) {
                // The same day id is bound as parameter 1 on both statements, so the page and its
                // total count the same rows.
                contentStmt.setLong(1, dayId);
                totalStmt.setLong(1, dayId);
                return readPage(contentStmt, totalStmt, pageable);
            }
        }
    }

    /**
     * Starts the insert path with attempt counter 0.
     */
    public void create(Long tournamentId, TournamentEvent data) throws SQLException {
        Preconditions.checkArgument(tournamentId > 0);
        createTableAndInsert(tournamentId, data, 0);
    }

    /**
     * The count argument numbers the background attempts. Each level schedules the next only while
     * count is below 3, so counts 1, 2 and 3 run at most once each: up to four inserts in all.
     */
    private void createTableAndInsert(Long tournamentId, TournamentEvent data, int count)
            throws SQLException {
        Preconditions.checkArgument(tournamentId > 0);
        String tableName = tableName(tournamentId);
        try (Connection conn = getConnection()) {
            try {
                insert(conn, tableName, data);
            } catch (SQLException ex) {
                // table not found: create it and retry the insert in the background
                if (ex.getErrorCode() == 42102) {
                    try {
                        // A failure here is only logged, so the rethrow below still reports the
                        // original insert error.
                        createTable(conn, tableName);
                    } catch (SQLException ex2) {
                        logger.warn("Table creation failed", ex2);
                    }
                    // Trace: a call with count 0 fails and schedules count 1; if that fails with
                    // the same code it schedules 2, then 3, and count 3 schedules nothing.
                    if (count < 3) {
                        // The scheduled work calls this method again with its own connection, so
                        // it doesn't rely on the connection closed when this call returns.
                        taskExecutor.execute(new CatcherTask(() -> {
                            try {
                                createTableAndInsert(tournamentId, data, (count + 1));
                            } catch (SQLException ex3) {
                                logger.warn("Execution failed", ex3);
                            }
                        }));
                    }
                }
                // Rethrown in every case, so the caller sees the failure even while a retry is
                // queued.
                throw ex;
            }
        }
    }

    /**
     * id and event_time are not sent, so their column defaults fill them. The event's own id and
     * time are ignored on insert.
     */
    private void insert(Connection conn, String tableName, TournamentEvent data)
            throws SQLException {
        String sql = String.format("INSERT INTO %s (principal, source, " +
                                   "event_type, payload_type, payload_data, day_id) " +
                                   "VALUES (?, ?, ?, ?, ?, ?)",
                                   tableName);

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, data.getPrincipal());
            stmt.setString(2, data.getSource());
            stmt.setString(3, data.getType() != null ? data.getType().getValue() : null);
            stmt.setString(4, data.getPayloadType() != null ? data.getPayloadType().getValue()
                                                          : null);
            stmt.setString(5, JsonUtil.write(objectMapper, data.getPayloadData()));
            // A null day is stored as 0.
            stmt.setLong(6, data.getDay() != null ? data.getDay() : 0);
            stmt.executeUpdate();
        }
    }

    /**
     * Names derive from the table name, so tournament_42 gets constraint tournament_42_pk and
     * index tournament_42_day_idx. IF NOT EXISTS lets concurrent or repeated attempts run without
     * failing on an existing table.
     */
    private void createTable(Connection conn, String tableName) throws SQLException {
        String tableSql = String.format("CREATE TABLE IF NOT EXISTS %s ( " +
                                        "    id BIGINT AUTO_INCREMENT NOT NULL, " +
                                        "    event_time TIMESTAMP DEFAULT now() NOT NULL, " +
                                        "    principal VARCHAR(254), " +
                                        "    source VARCHAR(254), " +
                                        "    event_type VARCHAR(64), " +
                                        "    payload_type VARCHAR(128), " +
                                        "    payload_data CLOB, " +
                                        "    day_id BIGINT, " +
                                        "    CONSTRAINT %s_pk PRIMARY KEY (id) " +
                                        ")",

                                        tableName, tableName);
        String indexSql = String.format("CREATE INDEX IF NOT EXISTS %s_day_idx ON %s(day_id)",
                                        tableName,
                                        tableName);
        try (PreparedStatement tableStmt = conn.prepareStatement(tableSql);
             Statement indexStmt = conn.createStatement()) {
            tableStmt.executeUpdate();
            logger.debug("Created table {}", tableName);
            // Runs after the table statement because the index needs the table to exist.
            indexStmt.executeUpdate(indexSql);
            logger.debug("Created index on table {}", tableName);
        }
    }

    /**
     * Runs the content query fully before the count query. Both reuse the caller's connection,
     * which auto-commit leaves as two separate reads.
     */
    private PageImpl<TournamentEvent> readPage(PreparedStatement contentStmt,
                                               PreparedStatement totalStmt,
                                               Pageable pageable) throws SQLException {
        List<TournamentEvent> content = Lists.newArrayList();
        try (ResultSet rs = contentStmt.executeQuery()) {
            while (rs.next()) {
                content.add(build(rs));
            }
        }
        // Stays 0 if the count query returns no row.
        long total = 0;
        try (ResultSet totalRs = totalStmt.executeQuery()) {
            if (totalRs.next()) {
                total = totalRs.getLong(1);
            }
        }
        return new PageImpl<>(content, pageable, total);
    }

    private TournamentEvent build(ResultSet rs) throws SQLException {
        TournamentEvent.TournamentEventBuilder builder = TournamentEvent.builder();
        builder.id(rs.getLong("id"));
        Timestamp ts = rs.getTimestamp("event_time");
        // A null timestamp maps to a null time instead of failing.
        builder.time(ts != null ? new LocalDateTime(ts.getTime()) : null);
        builder.principal(rs.getString("principal"));
        builder.source(rs.getString("source"));
        builder.type(AppEventType.of(rs.getString("event_type")));
        builder.payloadType(AppEventPayloadType.of(rs.getString("payload_type")));
        // The stored JSON text is parsed back into a tree with the same mapper used for writing.
        builder.payloadData(JsonUtil.read(objectMapper, rs.getString("payload_data")));
        // JDBC getLong returns 0 for SQL NULL, so a missing day reads back as 0, matching the
        // insert default.
        builder.day(rs.getLong("day_id"));
        return builder.build();
    }

    private String tableName(Long tournamentId) {
        // One table per tournament: id 42 maps to tournament_42.
        return "tournament_" + tournamentId;
    }

    /**
     * Isolation and auto-commit are set only when they differ from the wanted values, so each
     * statement commits on its own at read-committed level.
     */
    private Connection getConnection() throws SQLException {
        Connection conn = aleDataSource.getConnection();
        if (conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }
        if (!conn.getAutoCommit()) {
            conn.setAutoCommit(true);
        }

        return conn;
    }

}
