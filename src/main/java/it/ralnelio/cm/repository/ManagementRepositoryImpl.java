/*
 * Carries out the management operations through the injected JPA EntityManager by building native
 * queries as plain text. callCsvWrite URL-decodes the target path and doubles its quotes, then
 * puts the path and the caller's SQL into a CSVWRITE call. The output is UTF-8 with ';' as the
 * field separator, and the single result comes back as the row count. executeUpdate passes its
 * statement straight to the database.
 */
package it.ralnelio.cm.repository;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link ManagementRepositoryCustom}
 *
 */
@Transactional
public class ManagementRepositoryImpl implements ManagementRepositoryCustom {

	/**
	 * Uses a shared named logger rather than one per class.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	/**
	 * {0} and {1} are replaced with String.replace, not MessageFormat: {0} takes the file path and
	 * {1} the query, each inside single quotes.
	 */
	private static final String CALL_CSVWRITE = "CALL CSVWRITE('{0}', '{1}', 'charset=UTF-8 fieldSeparator=;');";

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Integer callCsvWrite(final String sql, final String destFile) {
		// A null or empty query fails fast with IllegalArgumentException before anything reaches
		// the database.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(sql));
		String dataFile = destFile;
		try {
			// Turns %XX escapes and '+' into characters, so "my%20file.csv" becomes "my file.csv".
			// A malformed escape throws IllegalArgumentException, which is logged, and the
			// undecoded path is used instead.
			dataFile = URLDecoder.decode(destFile, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			logger.warn("Cannot decode file URI {}: {}", destFile, e.getMessage());
		}
		// Doubles quotes so a path such as O'Neil.csv stays inside the quoted literal as
		// 'O''Neil.csv'. The sql argument gets no such treatment, so its quotes must already be
		// doubled.
		dataFile = dataFile.replace("'", "''");
		// The cast assumes the database returns the CSVWRITE row count as an Integer.
		return (Integer) entityManager
				.createNativeQuery(CALL_CSVWRITE.replace("{0}", dataFile).replace("{1}", sql)).getSingleResult();
	}

	@Override
	public Integer executeUpdate(final String sql) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(sql));
		// The statement is run as given, and the number of affected rows is returned.
		return entityManager.createNativeQuery(sql).executeUpdate();
	}

}
