package it.ralnelio.cm.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

public final class ConfigUtil {

	private ConfigUtil() {
	}

	/**
	 * The mapper of the REST API and of the event payloads. Joda dates are written as numbers, so a
	 * DateTime gives epoch milliseconds like the hand-written event payloads in JsonUtil. Unknown
	 * properties in a request body are ignored.
	 */
	public static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(new JodaModule());
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		return mapper;
	}
}
