/*
 * Defines the H2 connection pool. Exactly one of the two aleDataSourceUrl beans exists, chosen by
 * whether the dbserver profile is active. aleDataSource receives that bean as a parameter: either
 * an absolute file path for an embedded database or a tcp URL to a local H2 server on the same
 * file.
 */
package it.ralnelio.cm.config;

import it.ralnelio.cm.platform.PlatformUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class JpaALEConfig {

	@Value("${dataSource.user}")
	private String dataSourceUser;

	@Value("${dataSource.password}")
	private String dataSourcePassword;

	@Profile("!dbserver")
	@Bean(name = "aleDataSourceUrl")
	public String embeddedAleDataSourceUrl() {
		// Needs the cm_store_dir system property; if it is missing, Paths.get receives null and
		// throws a NullPointerException at startup.
		final Path emDbAbsoluteFileName = Paths.get(System.getProperty("cm_store_dir"), PlatformUtil.getString("app.aleStoreFileName"));
		return emDbAbsoluteFileName.toAbsolutePath().toString();
	}

	@Profile("dbserver")
	@Bean(name = "aleDataSourceUrl")
	public String serverAleDataSourceUrl() {
		final Path emDbAbsoluteFileName = Paths.get(System.getProperty("cm_store_dir"), PlatformUtil.getString("app.aleStoreFileName"));
		final String emDbAbsoluteFileNamePath = emDbAbsoluteFileName.toAbsolutePath().toString();
		return "tcp://localhost:{0}/{1}".replace("{0}", System.getProperty("cm_db_port")).replace("{1}", emDbAbsoluteFileNamePath); //$NON-NLS-1$
	}

	@Bean(name = "aleDataSource", destroyMethod = "close")
	public BasicDataSource aleDataSource(String aleDataSourceUrl) {
		final BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName("org.h2.Driver");
		// The {0} placeholder is replaced as plain text, so the embedded case yields e.g.
		// jdbc:h2:/data/ale;MV_STORE=true;LOCK_TIMEOUT=30000, which waits up to 30 seconds for a
		// lock.
		dataSource.setUrl("jdbc:h2:{0};MV_STORE=true;LOCK_TIMEOUT=30000".replace("{0}", aleDataSourceUrl)); //$NON-NLS-1$
		dataSource.setUsername(dataSourceUser);
		dataSource.setPassword(dataSourcePassword);
		// The pool opens one connection at start, keeps between one and two idle, and allows at
		// most four in use at once.
		dataSource.setInitialSize(1);
		dataSource.setMinIdle(1);
		dataSource.setMaxIdle(2);
		dataSource.setMaxActive(4);
		return dataSource;
	}

}
