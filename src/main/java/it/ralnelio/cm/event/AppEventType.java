/*
 * Enumerates the kinds of application event. Each constant has two codes: the @JsonProperty name
 * that Jackson writes and reads when the enum is serialized, and a shorter value returned by
 * getValue and parsed back by of. The two codes differ for most constants, so they are not
 * interchangeable.
 */
package it.ralnelio.cm.event;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * All AppEvent types available in the application.
 */
public enum AppEventType {

	// player
	@JsonProperty("perf_new") NEW_PERFORMANCE("perf_new"),
	/**
	 * From here the JSON name and the short value diverge: this constant is perf_updated in JSON
	 * but perf_upd as a value, and of("perf_updated") returns null.
	 */
	@JsonProperty("perf_updated") UPDATED_PERFORMANCE("perf_upd"),
	@JsonProperty("perf_moved") MOVED_PERFORMANCE("perf_mv"),
	@JsonProperty("perf_back") BACK_IN_PLAY_PERFORMANCE("perf_back"),
	@JsonProperty("perf_eliminated") ELIMINATED_PERFORMANCE("perf_elm"),
	@JsonProperty("perf_deleted") REMOVED_PERFORMANCE("perf_del"),
	@JsonProperty("reg_new") NEW_REGISTRATION("reg_new"),
	@JsonProperty("reg_updated") UPDATED_REGISTRATION("reg_upd"),
	@JsonProperty("reg_deleted") REMOVED_REGISTRATION("reg_del"),
	@JsonProperty("reg_rewarded") REWARDED_REGISTRATION("reg_reward"),

	// purchase/addon
	@JsonProperty("addon_new") NEW_PURCHASE("addon_new"),
	@JsonProperty("addon_updated") UPDATED_PURCHASE("addon_upd"),
	@JsonProperty("addon_deleted") REMOVED_PURCHASE("addon_del"),

	// table
	@JsonProperty("table_new") NEW_TABLE("tbl_new"),
	/**
	 * Table constants use a table_ prefix in JSON but tbl_ in their short values.
	 */
	@JsonProperty("table_split") SPLITTED_TABLE("tbl_split"),
	@JsonProperty("table_split_start") STARTED_TABLE_SPLIT("tbl_split_start"),
	@JsonProperty("table_split_cancel") CANCELED_TABLE_SPLIT("tbl_split_canc"),
	@JsonProperty("table_split_done") COMPLETED_TABLE_SPLIT("tbl_split_done"),

	// seat
	@JsonProperty("seat_updated") UPDATED_SEATS("seat_upd"),
	@JsonProperty("seat_removed") REMOVED_SEATS("seat_rm"),
	@JsonProperty("seat_reprinted") REPRINTED_SEAT("seat_prn"),

	@JsonProperty("player_deleted") REMOVED_PLAYER("ply_del"),

	@JsonProperty("rank_swapped") SWAPPED_RANK("rank_swap"),

	// day
	@JsonProperty("day_new") NEW_DAY("day_new"),
	@JsonProperty("day_deleted") REMOVED_DAY("day_del"),
	@JsonProperty("day_started") STARTED_DAY("day_start"),
	@JsonProperty("day_stopped") STOPPED_DAY("day_stop"),
	@JsonProperty("day_renamed") RENAMED_DAY("day_name"),
	@JsonProperty("day_board_updated") UPDATED_DAY_BOARD("day_board"),

	// tournament
	@JsonProperty("prizes_recalc") RECALCULATED_PRIZES("prizes_recalc"),
	@JsonProperty("prizes_en") ENABLED_PRIZES("prizes_en"),
	@JsonProperty("tnmt_ended") ENDED_TOURNAMENT("tnmt_end"),

	// redraw
	@JsonProperty("redraw") REDRAW("redraw");

	/**
	 * Maps a short value, not a JSON name or a constant name, back to its constant by comparing
	 * against each literal in turn; because equals is called on the literal, a null argument falls
	 * through to the end. For example, of("seat_rm") returns REMOVED_SEATS. Each new constant
	 * needs its own branch here.
	 */
	public static AppEventType of(String s) {
		if ("perf_new".equals(s))
			return AppEventType.NEW_PERFORMANCE;
		else if ("perf_upd".equals(s))
			return AppEventType.UPDATED_PERFORMANCE;
		else if ("perf_mv".equals(s))
			return AppEventType.MOVED_PERFORMANCE;
		else if ("perf_back".equals(s))
			return AppEventType.BACK_IN_PLAY_PERFORMANCE;
		else if ("perf_elm".equals(s))
			return AppEventType.ELIMINATED_PERFORMANCE;
		else if ("perf_del".equals(s))
			return AppEventType.REMOVED_PERFORMANCE;
		else if ("reg_new".equals(s))
			return AppEventType.NEW_REGISTRATION;
		else if ("reg_upd".equals(s))
			return AppEventType.UPDATED_REGISTRATION;
		else if ("reg_del".equals(s))
			return AppEventType.REMOVED_REGISTRATION;
		else if ("reg_reward".equals(s))
			return AppEventType.REWARDED_REGISTRATION;
		else if ("addon_new".equals(s))
			return AppEventType.NEW_PURCHASE;
		else if ("addon_upd".equals(s))
			return AppEventType.UPDATED_PURCHASE;
		else if ("addon_del".equals(s))
			return AppEventType.REMOVED_PURCHASE;
		else if ("tbl_new".equals(s))
			return AppEventType.NEW_TABLE;
		else if ("tbl_split".equals(s))
			return AppEventType.SPLITTED_TABLE;
		else if ("tbl_split_start".equals(s))
			return AppEventType.STARTED_TABLE_SPLIT;
		else if ("tbl_split_canc".equals(s))
			return AppEventType.CANCELED_TABLE_SPLIT;
		else if ("tbl_split_done".equals(s))
			return AppEventType.COMPLETED_TABLE_SPLIT;
		else if ("seat_upd".equals(s))
			return AppEventType.UPDATED_SEATS;
		else if ("seat_rm".equals(s))
			return AppEventType.REMOVED_SEATS;
		else if ("seat_prn".equals(s))
			return AppEventType.REPRINTED_SEAT;
		else if ("ply_del".equals(s))
			return AppEventType.REMOVED_PLAYER;
		else if ("rank_swap".equals(s))
			return AppEventType.SWAPPED_RANK;
		else if ("day_new".equals(s))
			return AppEventType.NEW_DAY;
		else if ("day_del".equals(s))
			return AppEventType.REMOVED_DAY;
		else if ("day_start".equals(s))
			return AppEventType.STARTED_DAY;
		else if ("day_stop".equals(s))
			return AppEventType.STOPPED_DAY;
		else if ("day_name".equals(s))
			return AppEventType.RENAMED_DAY;
		else if ("day_board".equals(s))
			return AppEventType.UPDATED_DAY_BOARD;
		else if ("prizes_recalc".equals(s))
			return AppEventType.RECALCULATED_PRIZES;
		else if ("prizes_en".equals(s))
			return AppEventType.ENABLED_PRIZES;
		else if ("tnmt_end".equals(s))
			return AppEventType.ENDED_TOURNAMENT;
		else if ("redraw".equals(s))
			return AppEventType.REDRAW;

		// Unknown or null input yields null rather than an exception, so callers must check the
		// result.
		return null;
	}

	/**
	 * The short code given in each constant's declaration, kept apart from its JSON name.
	 */
	private final String value;

	private AppEventType(String value) {
		this.value = value;
	}

	/**
	 * Inverse of of: for every constant, of(getValue()) returns that same constant.
	 */
	public String getValue() {
		return value;
	}

}
