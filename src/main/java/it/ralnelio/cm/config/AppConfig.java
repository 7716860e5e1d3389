/*
 * Spring configuration that scans the listed packages for components, turns on scheduled methods
 * and defines the shared infrastructure beans: property decryption, validation, a scheduler and
 * three executors, object mappers and a print service looked up through JNDI. The static encryptor
 * and placeholder configurer are built before the other beans. That lets the @Value fields here
 * and in scanned components resolve from a properties file picked by whether DongleHelper reports
 * a hardware id, with encrypted entries decrypted using the dongle's app code. The thread pool
 * sizes below therefore come from that file.
 */
package it.ralnelio.cm.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.PrintService;
import it.ralnelio.cm.util.ConfigUtil;

import javax.naming.NamingException;
import javax.validation.Validator;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.spring31.properties.EncryptablePropertyPlaceholderConfigurer;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.LifecycleProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.DefaultLifecycleProcessor;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jndi.JndiTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Configuration
@ComponentScan({"it.ralnelio.cm.api",
				"it.ralnelio.cm.component",
				"it.ralnelio.cm.event",
				"it.ralnelio.cm.papermessages",
				"it.ralnelio.cm.remote",
				"it.ralnelio.cm.report",
				"it.ralnelio.cm.service",
				"it.ralnelio.cm.stream"})
@EnableScheduling
public class AppConfig {

	// Logs under a fixed shared logger name rather than this class's name, so its output goes
	// wherever that name is routed.
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	// Filled from the properties file loaded by propertyConfigurer; a key missing there leaves the
	// placeholder unresolved and the context fails to start.
	@Value("${taskScheduler.poolSize}")
	private int taskSchedulerPoolSize;

	@Value("${taskExecutor.corePoolSize}")
	private int taskExecutorCorePoolSize;

	@Value("${taskExecutor.queueCapacity}")
	private int taskExecutorQueueCapacity;

	@Value("${pointsCalcExecutor.corePoolSize}")
	private int pointsCalcExecutorCorePoolSize;

	@Value("${senderExecutor.corePoolSize}")
	private int senderExecutorCorePoolSize;

	@Bean
	public ApplicationContextAware applicationContextProvider() {
		return new AppContextProvider();
	}

	@Bean
	public LifecycleProcessor lifecycleProcessor() {
		return new DefaultLifecycleProcessor();
	}

	// Static so it can be built before this class's instance exists, because the placeholder
	// configurer that needs it runs ahead of normal bean creation. Encrypted property values must
	// have been produced with this same algorithm and the app code from DongleHelper.
	@Bean
	public static StringEncryptor stringEncryptor() {
		final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();

		encryptor.setAlgorithm("PBEWithMD5AndDES");
		encryptor.setPassword(DongleHelper.getAppCode());

		return encryptor;
	}

	@Bean
	public static PropertyResourceConfigurer propertyConfigurer(StringEncryptor stringEncryptor) {
		final EncryptablePropertyPlaceholderConfigurer configurer = new EncryptablePropertyPlaceholderConfigurer(stringEncryptor);
		// A non-null dongle hardware id selects service.properties; without one the
		// demo.properties settings are loaded instead.
		final String resourceName = DongleHelper.getDongleHid() != null ? "service.properties" : "demo.properties";
		configurer.setLocation(new ClassPathResource(resourceName));

		return configurer;
	}

	// An empty destroyMethod stops Spring from inferring and calling a close or shutdown method on
	// this validator when the context closes.
	@Bean(destroyMethod="")
	public Validator validator(){
		return new LocalValidatorFactoryBean();
	}

	@Bean(destroyMethod="shutdown")
	public ThreadPoolTaskScheduler taskScheduler() {
		final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		scheduler.setPoolSize(taskSchedulerPoolSize);
		scheduler.setThreadNamePrefix("scheduler-");

		return scheduler;
	}

	@Bean(destroyMethod="shutdown")
	public ThreadPoolTaskExecutor taskExecutor() {
		final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(taskExecutorCorePoolSize);
		// The maximum pool size is left at its default, so threads above the core count are added
		// only once the queue is full; with core 4 and capacity 50, four threads run while up to
		// 50 tasks wait.
		executor.setQueueCapacity(taskExecutorQueueCapacity);
		executor.setThreadNamePrefix("executor-");

		return executor;
	}

	@Bean(destroyMethod="shutdown")
	public ThreadPoolTaskExecutor pointsCalcExecutor() {
		final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// No queue capacity is set, so tasks go to a queue of default capacity Integer.MAX_VALUE
		// and in practice this pool stays at its core size.
		executor.setCorePoolSize(pointsCalcExecutorCorePoolSize);
		executor.setThreadNamePrefix("points-calculator-");

		return executor;
	}

	@Bean(destroyMethod="shutdown")
	public ThreadPoolTaskExecutor senderExecutor() {
		final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(senderExecutorCorePoolSize);
		// On shutdown the pool is stopped with shutdownNow: running sends are interrupted and
		// queued ones are dropped rather than awaited.
		executor.setWaitForTasksToCompleteOnShutdown(false);
		executor.setThreadNamePrefix("sender-");

		return executor;
	}

	@Bean
	public ModelMapper modelMapper() {
		final ModelMapper modelMapper = new ModelMapper();

		return modelMapper;
	}

	@Bean
	public ObjectMapper objectMapper() {
		return ConfigUtil.createObjectMapper();
	}

	@Bean
	public PrintService printService() {
		PrintService printService = null;
		JndiTemplate jndi = new JndiTemplate();
		// A failed JNDI lookup is logged and the method returns null instead of throwing, so
		// startup continues and anything depending on this bean has to cope with no print service.
		try {
			printService = jndi.lookup("print/printService", PrintService.class);
		} catch (NamingException e) {
			logger.error("Cannot find the global printing service.", e);
		}
		return printService;
	}
}
