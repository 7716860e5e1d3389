package it.ralnelio.cm.api.config;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Adds ";charset=UTF-8" to text and JSON responses that name no charset, so clients do not fall
 * back to ISO-8859-1 for text.
 */
public class CharsetResponseFilter implements ContainerResponseFilter {

	@Override
	public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
		MediaType type = response.getMediaType();
		if (type != null && !type.getParameters().containsKey("charset")
				&& ("text".equals(type.getType()) || type.getSubtype().endsWith("json"))) {
			response.getHttpHeaders().putSingle(HttpHeaders.CONTENT_TYPE, type.toString() + ";charset=UTF-8");
		}
		return response;
	}
}
