/*
 * Reports the remaining time of every clock held by the timerService bean, as health check
 * details.
 */
package it.ralnelio.cm.config;

import com.codahale.metrics.health.HealthCheck;

import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.service.TimerService;

import java.util.Map;

public class TimerHealthCheck extends HealthCheck {

	@SuppressWarnings("unchecked")
	@Override
	protected Result check() {
		TimerService timerService = (TimerService)AppContext.getBean("timerService");
		if (timerService != null) {
			ResultBuilder builder = Result.builder();
			// Details are a count plus one entry per id, so a map of {7=45} gives count=1 and
			// clock.7=45.
			Map<Long, Integer> clocks = timerService.getAllRemainingTimes();
			builder.withDetail("count", clocks.size());
			for (Long id : clocks.keySet()) {
				int time = clocks.get(id).intValue();
				builder.withDetail("clock." + id, time);
			}
			return builder.build();
		} else {
			// Without the bean there is nothing to report, so the check is marked unhealthy.
			return Result.unhealthy("Cannot obtain a service instance to perform the check.");
		}
	}

}
