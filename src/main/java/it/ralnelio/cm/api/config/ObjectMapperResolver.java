/*
 * Hands JAX-RS one ObjectMapper, created once by ConfigUtil when the provider is constructed;
 * getContext returns that same instance whatever type is asked for, so all types share its
 * configuration.
 */
package it.ralnelio.cm.api.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import it.ralnelio.cm.util.ConfigUtil;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
	  private final ObjectMapper mapper;

	  public ObjectMapperResolver() {
	    mapper = ConfigUtil.createObjectMapper();
	  }

	  /** Default Unmarshaller/Marshaller behaviour. */
	  @Override
	  public ObjectMapper getContext(final Class<?> type) {
	    return mapper;
	  } 
}
