/*
 * Reports database health by fetching the clubService bean and asking it to check the database;
 * only a true answer counts as healthy.
 */
package it.ralnelio.cm.config;

import com.codahale.metrics.health.HealthCheck;

import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.ClubService;

public class DatabaseHealthCheck extends HealthCheck {

	@Override
	protected Result check() {
		ClubService clubService = (ClubService)AppContext.getBean("clubService");
		if (clubService != null) {
			// An exception from the check is caught and returned as an unhealthy result that
			// carries it, rather than propagating.
			try {
				if (clubService.checkDatabase()) {
					return Result.healthy();
				} else {
					return Result.unhealthy("Check failure");
				}
			} catch (Exception e) {
				return Result.unhealthy(e);
			}
		} else {
			return Result.unhealthy("Cannot obtain a service instance to perform the check.");
		}
	}

}
