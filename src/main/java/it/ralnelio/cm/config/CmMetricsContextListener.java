/*
 * Gives static access to metrics in the registry held by AppContext, and exposes that same
 * registry to the metrics servlet so any metric made here shows in its output.
 */
package it.ralnelio.cm.config;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.servlets.MetricsServlet;

import it.ralnelio.cm.platform.AppContext;

public class CmMetricsContextListener extends MetricsServlet.ContextListener {

	/**
	 * MetricRegistry.name joins the parts with dots, so counter("club", "save") uses "club.save";
	 * the registry returns the existing metric of that name or creates it, so repeated calls share
	 * one instance.
	 */
	public static Counter counter(String first, String... more) {
		return AppContext.getMetricRegistry().counter(MetricRegistry.name(first, more));
	}
	
	public static Meter meter(String first, String... more) {
		return AppContext.getMetricRegistry().meter(MetricRegistry.name(first, more));
	}
	
	public static Timer timer(String first, String... more) {
		return AppContext.getMetricRegistry().timer(MetricRegistry.name(first, more));
	}
	
    @Override
    protected MetricRegistry getMetricRegistry() {
        return AppContext.getMetricRegistry();
    }

}
