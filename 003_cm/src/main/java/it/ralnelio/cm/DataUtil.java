/*
 * Holds one public static constant, a fixed string that names a logger.
 */
package it.ralnelio.cm;

public class DataUtil {
    public static final String LOGGER_NAME = "CLUBMANAGER";
}
