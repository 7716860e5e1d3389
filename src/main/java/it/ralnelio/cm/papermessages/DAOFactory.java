package it.ralnelio.cm.papermessages;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import it.ralnelio.cm.platform.PreferenceService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides the connections to the PaperMessages SQL Server database.
 */
@Service("paperMessagesDAOFactory")
public class DAOFactory {
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(DAOFactory.class);

    /** Prefix added to the player id stored in the database */
    static final String ID_PREFIX = "CM-";
    /** 1900-01-01 */
    static final LocalDate DEFAULT_DATE = new LocalDate(1900, 1, 1);
    /** Maximum number of attempts when computing the next id */
    static final int NEXT_ID_MAX_ATTEMPTS = 10;
    /** Pause between two attempts when computing the next id */
    static final long NEXT_ID_SLEEP_MILLIS = 50;

    /**
     * Values are in seconds and are put into the URL as text. loginTimeout limits opening the
     * connection, and queryTimeout limits each statement.
     */
    private static final String LOGIN_TIMEOUT_SECS = "5";
    private static final String QUERY_TIMEOUT_SECS = "10";

    private static final String CHECK_SQL = "SELECT 1 AS Scalar";

    /**
     * The placeholders {0} to {3} are filled with String.replace in getConnection, not with
     * MessageFormat.
     */
    private static final String SQLSERVER_URL =
            "jdbc:sqlserver://{0};databaseName={1};loginTimeout={2};queryTimeout={3};" +
            "transparentNetworkIPResolution=true;";

    @Autowired
    private PreferenceService preferenceService;

    /**
     * Get a new connection to the given database.
     * @return the database connection
     * @throws SQLException
     */
    public Connection getConnection(String host, String dbName, String user,
            String password) throws SQLException {
        // host and dbName must be non-empty. user and password are passed to the data source as
        // given.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(host));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dbName));

        // build the connection string
        String url = SQLSERVER_URL
                .replace("{0}", host)
                .replace("{1}", dbName)
                .replace("{2}", LOGIN_TIMEOUT_SECS)
                .replace("{3}", QUERY_TIMEOUT_SECS);
        // create a new SQlServer datasource
        SQLServerDataSource ds = new SQLServerDataSource();
        // Each call builds a new data source and opens a new connection, with auto-commit forced
        // on below. Each statement therefore commits on its own, so in create a failed insert
        // attempt leaves nothing to roll back.
        ds.setURL(url);
        ds.setUser(user);
        ds.setPassword(password);

        // get a new connection from the datasource and check the
        // transaction level
        Connection con = ds.getConnection();
        // enforce an isolation level of READ_COMMITTED
        if (con.getTransactionIsolation() !=
                Connection.TRANSACTION_READ_COMMITTED) {
            // Changed only when needed, so every returned connection is READ_COMMITTED.
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }
        // enforce an auto-commit mode
        if (!con.getAutoCommit()) con.setAutoCommit(true);

        // The caller owns the connection and must close it.
        return con;
    }

    /**
     * Get a new connection using the preferences to retrieve the datasource
     * parameters.
     * @return the database connection
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException {
        // The four paperMessages.* preferences are read again on every call, so a changed setting
        // applies to the next connection.
        return getConnection(
                preferenceService.getValue("paperMessages.hostName"),
                preferenceService.getValue("paperMessages.dbName"),
                preferenceService.getValue("paperMessages.user"),
                preferenceService.getValue("paperMessages.password"));
    }

    /**
     * Check the datasource connection to see if it is active and valid.
     * @return true if the select statement is valid, i.e. the database is
     *      reacheable
     * @throws SQLException
     */
    public boolean checkConnection(String host, String dbName, String user,
            String password) throws SQLException {
        // If the connection cannot be opened, the SQLException propagates and no false is
        // returned.
        Connection con = getConnection(host, dbName, user, password);
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // execute a simple statement to see if the connection is valid
            stmt = con.createStatement();
            rs = stmt.executeQuery(CHECK_SQL);
            if (rs.next()) {
                int val = rs.getInt("Scalar");
                // The check query selects the constant 1, so any other value counts as an invalid
                // connection.
                return val == 1;
            }

            // Reached only when the check query returns no row.
            return false;
        } finally {
            // close ResultSet
            if (rs != null) try {
                rs.close();
            } catch (Exception ex) {
                // ignore
            }

            // close Statement
            if (stmt != null) try {
                    stmt.close();
            } catch (Exception ex) {
                // ignore
            }

            if (con != null) try {
                con.close();
            } catch (Exception ex) {
                // ignore
            }   
        }
    }

    /**
     * Check the datasource connection to see if it is active and valid using
     * the preferences to retrieve the datasource parameters.
     * @see DAOFactory#checkConnection(java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String)
     * @return true if the select statement is valid, i.e. the database is
     *      reacheable
     * @throws SQLException
     */
    public boolean checkConnection() throws SQLException {
        return checkConnection(
                preferenceService.getValue("paperMessages.hostName"),
                preferenceService.getValue("paperMessages.dbName"),
                preferenceService.getValue("paperMessages.user"),
                preferenceService.getValue("paperMessages.password"));
    }

}
