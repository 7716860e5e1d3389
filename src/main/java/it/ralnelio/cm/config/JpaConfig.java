package it.ralnelio.cm.config;

import it.ralnelio.cm.platform.PlatformUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The main store: JPA entities of it.ralnelio.cm.data, the repositories of it.ralnelio.cm.repository
 * and the Flyway migrations, which bring the schema up to date before JPA starts. The
 * transactionManager bean backs every @Transactional method.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = "it.ralnelio.cm.repository")
public class JpaConfig {

	@Value("${dataSource.user}")
	private String dataSourceUser;

	@Value("${dataSource.password}")
	private String dataSourcePassword;

	/**
	 * Exactly one dataSourceUrl bean is active, as for the ALE store in JpaALEConfig.
	 */
	@Profile("!dbserver")
	@Bean(name = "dataSourceUrl")
	public String embeddedDataSourceUrl() {
		final Path dbAbsoluteFileName = Paths.get(System.getProperty("cm_store_dir"), PlatformUtil.getString("app.storeFileName"));
		return dbAbsoluteFileName.toAbsolutePath().toString();
	}

	@Profile("dbserver")
	@Bean(name = "dataSourceUrl")
	public String serverDataSourceUrl() {
		return "tcp://localhost:{0}/{1}".replace("{0}", System.getProperty("cm_db_port")).replace("{1}", Paths.get(System.getProperty("cm_store_dir"), PlatformUtil.getString("app.storeFileName")).toAbsolutePath().toString()); //$NON-NLS-1$
	}

	/**
	 * MV_STORE=FALSE keeps the store in the page store file <app.storeFileName>.h2.db, the file that
	 * cm_store_file names and LifecycleService backs up. Primary, since aleDataSource is a DataSource too.
	 */
	@Primary
	@Bean(name = "dataSource", destroyMethod = "close")
	public BasicDataSource dataSource(@Qualifier("dataSourceUrl") String dataSourceUrl) {
		final BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName("org.h2.Driver");
		dataSource.setUrl("jdbc:h2:{0};MV_STORE=FALSE;LOCK_TIMEOUT=30000".replace("{0}", dataSourceUrl)); //$NON-NLS-1$
		dataSource.setUsername(dataSourceUser);
		dataSource.setPassword(dataSourcePassword);
		return dataSource;
	}

	/**
	 * The SQL base schema (db/migration) comes first, then the Java migrations from 2.0.0 on.
	 */
	@Bean(initMethod = "migrate")
	public Flyway flyway(@Qualifier("dataSource") DataSource dataSource) {
		final Flyway flyway = new Flyway();
		flyway.setDataSource(dataSource);
		flyway.setLocations("classpath:db/migration", "classpath:it/ralnelio/cm/db/migration");
		return flyway;
	}

	/**
	 * Without a load-time weaver nothing is woven; the schema comes from the migrations alone.
	 */
	@Bean
	@DependsOn("flyway")
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(@Qualifier("dataSource") DataSource dataSource) {
		final LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
		emf.setDataSource(dataSource);
		emf.setPackagesToScan("it.ralnelio.cm.data");
		final EclipseLinkJpaVendorAdapter vendorAdapter = new EclipseLinkJpaVendorAdapter();
		vendorAdapter.setDatabase(Database.H2);
		emf.setJpaVendorAdapter(vendorAdapter);
		final Map<String, Object> properties = new HashMap<>();
		properties.put("eclipselink.weaving", "false");
		// The repositories change rows with bulk and native updates, which a shared cache would not see
		properties.put("eclipselink.cache.shared.default", "false");
		emf.setJpaPropertyMap(properties);
		return emf;
	}

	@Bean(name = "transactionManager")
	public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
		return new JpaTransactionManager(entityManagerFactory);
	}

}
