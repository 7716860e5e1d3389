/*
 * Supplies one preconfigured Jackson ObjectMapper to the JAX-RS runtime for every requested type.
 * The mapper is built once in the constructor and then shared. It writes dates as strings rather
 * than numeric timestamps, leaves null properties out of the JSON, and can handle both java.time
 * and Joda-Time values.
 */
package it.ralnelio.cmweb.api.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import javax.ws.rs.ext.ContextResolver;

/**
 * Resolves ObjectMapper for the REST API client.
 *
 */
public class RestObjectMapperResolver implements ContextResolver<ObjectMapper> {
    // Thread safe
    private final ObjectMapper mapper;

    /**
     * Constructor.
     */
    public RestObjectMapperResolver() {
        this.mapper = this.createObjectMapper();
    }

    @Override
    public ObjectMapper getContext(final Class<?> type) {
        // The type argument is ignored, so every class receives this same instance.
        return this.mapper;
    }

    private ObjectMapper createObjectMapper() {
        // Turning off WRITE_DATES_AS_TIMESTAMPS makes date values serialize as text, and NON_NULL
        // drops null fields from outgoing JSON.
        return new ObjectMapper()
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .registerModule(new JavaTimeModule())
            .registerModule(new JodaModule());
    }
}
