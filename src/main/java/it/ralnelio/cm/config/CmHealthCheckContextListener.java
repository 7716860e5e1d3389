/*
 * Builds one shared health check registry with four checks when the class loads, then exposes it
 * through the context listener hook so the health check servlet runs these checks.
 */
package it.ralnelio.cm.config;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.health.jvm.ThreadDeadlockHealthCheck;
import com.codahale.metrics.servlets.HealthCheckServlet;

public class CmHealthCheckContextListener extends HealthCheckServlet.ContextListener {

	public static final HealthCheckRegistry HEALTH_CHECK_REGISTRY;
	
	static {
		HEALTH_CHECK_REGISTRY = new HealthCheckRegistry();
		
		// These names become the keys in the health report, so renaming one changes what
		// monitoring sees.
		HEALTH_CHECK_REGISTRY.register("thread.deadlock", new ThreadDeadlockHealthCheck());
		HEALTH_CHECK_REGISTRY.register("database", new DatabaseHealthCheck());
		HEALTH_CHECK_REGISTRY.register("day", new DayTimerHealthCheck());
		HEALTH_CHECK_REGISTRY.register("clock", new TimerHealthCheck());
	}

    @Override
    protected HealthCheckRegistry getHealthCheckRegistry() {
        return HEALTH_CHECK_REGISTRY;
    }

}
