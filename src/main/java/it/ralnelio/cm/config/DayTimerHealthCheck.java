/*
 * Reports the remaining time of every day timer held by the dayTimerService bean, as health check
 * details.
 */
package it.ralnelio.cm.config;

import com.codahale.metrics.health.HealthCheck;

import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.service.DayTimerService;

import java.util.Map;

public class DayTimerHealthCheck extends HealthCheck {

	@SuppressWarnings("unchecked")
	@Override
	protected Result check() {
		DayTimerService dayTimerService = (DayTimerService)AppContext.getBean("dayTimerService");
		if (dayTimerService != null) {
			ResultBuilder builder = Result.builder();
			// Details are a count plus one entry per id, so a map of {3=120} gives count=1 and
			// day.3=120.
			Map<Long, Integer> clocks = dayTimerService.getAllRemainingTimes();
			builder.withDetail("count", clocks.size());
			for (Long id : clocks.keySet()) {
				int time = clocks.get(id).intValue();
				builder.withDetail("day." + id, time);
			}
			return builder.build();
		} else {
			// Without the bean there is nothing to report, so the check is marked unhealthy.
			return Result.unhealthy("Cannot obtain a service instance to perform the check.");
		}
	}

}
