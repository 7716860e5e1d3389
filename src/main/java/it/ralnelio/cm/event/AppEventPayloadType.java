/*
 * Maps short payload-type codes to enum constants and back: Jackson reads and writes each constant
 * by its @JsonProperty name, of() turns a code into a constant, and getValue() returns the code
 * given to the constructor.
 */
package it.ralnelio.cm.event;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum AppEventPayloadType {

	@JsonProperty("day") DAY("day"),
	@JsonProperty("res")  RESULT("res"),
	@JsonProperty("reg") REGISTRATION("reg"),
	@JsonProperty("perf") PERFORMANCE("perf"),
	@JsonProperty("add") PURCHASE("add"),
	@JsonProperty("ranks") RANKS("ranks"),
	@JsonProperty("tbl") TABLE("tbl"),
	@JsonProperty("tbl_split") TABLE_SPLIT("tbl_split");

	/**
	 * Exact, case-sensitive match against the strings tested below; null or any other string
	 * returns null. A new constant needs its own branch here.
	 */
	public static AppEventPayloadType of(String s) {
		if ("day".equals(s))
			return AppEventPayloadType.DAY;
		else if ("res".equals(s))
			return AppEventPayloadType.RESULT;
		else if ("reg".equals(s))
			return AppEventPayloadType.REGISTRATION;
		else if ("perf".equals(s))
			return AppEventPayloadType.PERFORMANCE;
		else if ("add".equals(s))
			return AppEventPayloadType.PURCHASE;
		else if ("ranks".equals(s))
			return AppEventPayloadType.RANKS;
		else if ("tbl".equals(s))
			return AppEventPayloadType.TABLE;
		else if ("tbl_split".equals(s))
			return AppEventPayloadType.TABLE_SPLIT;

		return null;
	}

	private final String value;

	private AppEventPayloadType(String value) {
		this.value = value;
	}

	/**
	 * Returns the same code that of() accepts for this constant.
	 */
	public String getValue() {
		return value;
	}

}
