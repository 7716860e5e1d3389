/*
 * Wraps Jersey resource-method dispatch with Dropwizard Metrics instrumentation. Jersey discovers
 * this provider and passes each dispatch provider through adapt, which delegates to an
 * instrumented adapter.
 */
package it.ralnelio.cm.api.config;

import com.codahale.metrics.jersey.InstrumentedResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;

import it.ralnelio.cm.platform.AppContext;

import javax.ws.rs.ext.Provider;

@Provider
public class InstrumentationAdapter implements ResourceMethodDispatchAdapter {

    private final InstrumentedResourceMethodDispatchAdapter adapter;

    public InstrumentationAdapter() {
        // The registry is fetched once, at construction, and used for every provider this instance
        // wraps.
        this.adapter = new InstrumentedResourceMethodDispatchAdapter(AppContext.getMetricRegistry());
    }

    @Override
    public ResourceMethodDispatchProvider adapt(ResourceMethodDispatchProvider provider) {
        return adapter.adapt(provider);
    }
}
