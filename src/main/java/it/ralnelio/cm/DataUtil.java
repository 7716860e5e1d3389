/*
 * Holds shared constants: a logger name, EclipseLink and JPA property keys for JDBC and query
 * timeouts, and the timeout values in seconds.
 */
package it.ralnelio.cm;

public class DataUtil {

	public final static String LOGGER_NAME = "CLUBMANAGER";

	public final static String EL_JDBC_TIMEOUT = "eclipselink.jdbc.timeout";
	public final static String JP_QUERY_TIMEOUT = "javax.persistence.query.timeout";
	public final static String EL_QUERY_TIMEOUT = "eclipselink.query.timeout";
	
	/**
	 * Timeout for JDBC transactions
	 */
	public final static int JDBC_TIMEOUT_SECS = 120;

	/**
	 * Timeout for entity manager queries
	 */
	public final static int QUERY_TIMEOUT_SECS = 30;

}
