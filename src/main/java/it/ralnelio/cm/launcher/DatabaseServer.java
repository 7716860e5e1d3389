package it.ralnelio.cm.launcher;

import java.sql.SQLException;

import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H2 TCP server over the stores, for the "dbserver" Spring profile (JpaALEConfig then connects to
 * tcp://localhost:${cm_db_port}). H2 refuses connections from other machines unless told otherwise.
 */
final class DatabaseServer {

    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    private final Server server;

    DatabaseServer(int port) throws SQLException {
        server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
        logger.info("Database server started on port {}", port);
    }

    void stop() throws Exception {
        server.stop();
        logger.info("Database server stopped");
    }
}
