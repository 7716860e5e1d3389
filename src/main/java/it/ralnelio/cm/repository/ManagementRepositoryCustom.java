/*
 * Holds the SQL text of three report queries and declares two operations that run raw native SQL:
 * exporting a query's result to a CSV file and running an update statement. Every literal inside
 * the query constants is written with doubled single quotes (''), so the text only parses once it
 * is embedded inside the single-quoted second argument of the CSVWRITE call that
 * ManagementRepositoryImpl builds. Each ? is a positional marker. callCsvWrite binds no
 * parameters, so the ids have to be put into the text before it is passed in.
 */
package it.ralnelio.cm.repository;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface ManagementRepositoryCustom {
	/**
	 * Lists one player's entries and purchases in non-cash tournaments. The first branch gives
	 * each registration as 'buyin' when the item type is 'bi' and as 're-entry' otherwise. The
	 * second branch gives purchases as rebuy, double chance or add-on. The player id appears
	 * twice, once per branch, and UNION drops rows that are identical in both. The day label is
	 * the day name when set, otherwise "Day " plus major plus the letter at position minor: major
	 * 2 and minor 3 give "Day 2C", and minor 0 gives "Day 2". Zero buffet or knockout token
	 * becomes NULL, and the payment flags become 'yes' or NULL.
	 */
	String ENTRIES_AND_PURCHASES_QUERY = "SELECT club_card, tax_code, "
			+ "    UPPER(last_name) as last_name, UPPER(first_name) as first_name, "
			+ "    date_time, tournament_id, tournament, "
			+ "    CASE WHEN day_name IS NOT NULL THEN day_name "
			+ "        ELSE CASE WHEN day_minor > 0 THEN CONCAT(''Day '', day_major, "
			+ "                SUBSTRING(''ABCDEFGHIJKLMNOPQRSTUVWXYZ'' FROM day_minor FOR 1)) "
			+ "            ELSE CONCAT(''Day '', day_major) END "
			+ "        END AS day, "
			+ "    type, amount, fee, buffet, ko_token, credits, wildcard "
			+ "FROM ( "
			+ "    SELECT y.club_card, y.tax_code, y.last_name, y.first_name, "
			+ "        r.reg_time AS date_time, t.id AS tournament_id, t.name AS tournament, "
			+ "        d.name AS day_name, d.major AS day_major, d.minor AS day_minor, "
			+ "        CASE WHEN i.type = ''bi'' THEN ''buyin'' ELSE ''re-entry'' END AS type, "
			+ "        i.amount, i.fee, "
			+ "        CASE WHEN d.buffet > 0 THEN d.buffet END AS buffet, "
			+ "        CASE WHEN t.knockout_token > 0 THEN t.knockout_token END AS ko_token, "
			+ "        CASE WHEN r.payment = ''paid_with_credits'' THEN ''yes'' END AS credits, "
			+ "        CASE WHEN r.payment = ''wildcard'' THEN ''yes'' END AS wildcard "
			+ "    FROM registration r "
			+ "    JOIN item i ON i.id = r.item "
			+ "    JOIN player y ON y.id = r.player "
			+ "    JOIN day d ON d.id = r.day "
			+ "    JOIN tournament t ON t.id = d.tournament "
			+ "    WHERE y.id = ? AND t.type <> ''cash'' "
			+ "    UNION "
			+ "    SELECT y.club_card, y.tax_code, y.last_name, y.first_name, "
			+ "        u.pc_time AS date_time, t.id AS tournament_id, t.name AS tournament, "
			+ "        d.name AS day_name, d.major AS day_major, d.minor AS day_minor, "
			+ "        CASE WHEN i.type = ''rb'' THEN ''rebuy'' "
			+ "            ELSE CASE WHEN i.type = ''dc'' THEN ''double chance'' ELSE ''add-on'' END "
			+ "            END AS type, "
			+ "        i.amount, i.fee, NULL AS buffet, NULL AS ko_token, "
			+ "        CASE WHEN u.payment = ''paid_with_credits'' THEN ''yes'' END AS credits, NULL AS wildcard "
			+ "    FROM purchase u "
			+ "    JOIN item i ON i.id = u.item "
			+ "    JOIN performance f ON f.id = u.performance "
			+ "    JOIN registration r ON r.performance = f.id "
			+ "    JOIN player y ON y.id = r.player "
			+ "    JOIN day d ON d.id = u.day "
			+ "    JOIN tournament t ON t.id = d.tournament "
			+ "    WHERE y.id = ? AND t.type <> ''cash'' "
			+ ") ORDER BY last_name, first_name, date_time ";

	/**
	 * Lists a tournament's registrations in registration-time order, with the name as upper-case
	 * "LAST FIRST". The day label has no "Day " prefix: major 1 and minor 2 give "1B". The stack
	 * falls back to the item's points when the registration's points are NULL or 0. The payment
	 * has underscores replaced by spaces, so paid_with_credits reads "paid with credits".
	 */
	String REGISTRATIONS_QUERY = "SELECT "
			+ "  UPPER(CONCAT(p.last_name, CONCAT('' '', p.first_name))) AS name, "
			+ "    CASE WHEN d.name IS NOT NULL THEN d.name ELSE CONCAT(d.major, "
			+ "      CASE WHEN d.minor > 0 THEN SUBSTR(''ABCDEFGHIJKLMNOPQRSTUVWXYZ'', d.minor, 1) ELSE '''' END "
			+ "    ) END AS day, r.reg_time, b.amount, b.fee, "
			+ "    CASE WHEN (r.points IS NULL OR r.points = 0) THEN b.points ELSE r.points END AS stack, "
			+ "    REPLACE(r.payment, ''_'', '' '') AS payment, f.reentry, f.end_level, f.end_time "
			+ "  FROM registration r "
			+ "  JOIN item b ON b.id = r.item "
			+ "  JOIN performance f ON f.id = r.performance "
			+ "  JOIN day d ON d.id = r.day "
			+ "  JOIN player p ON p.id = r.player "
			+ "  WHERE d.tournament = ? "
			+ "  ORDER BY r.reg_time ASC ";

	/**
	 * Merges a tournament's purchases and registrations into one timeline ordered by creation
	 * time, so the tournament id must be supplied twice. The stack uses the actually recorded
	 * points unless they are NULL or 0, in which case it uses the item's expected points.
	 */
	String PURCHASES_QUERY = "SELECT UPPER(CONCAT(last_name, CONCAT('' '', first_name))) AS name, "
			+ "  CASE WHEN name IS NOT NULL THEN name ELSE CONCAT(major, "
			+ "    CASE WHEN minor > 0 THEN SUBSTR(''ABCDEFGHIJKLMNOPQRSTUVWXYZ'', minor, 1) ELSE '''' END "
			+ "  ) END AS day, created AS purchase_time, type, amount, fee, "
			+ "    CASE WHEN (purchased_points IS NULL OR purchased_points = 0) "
			+ "        THEN expected_points ELSE purchased_points END AS stack, "
			+ "  REPLACE(payment, ''_'', '' '') AS payment FROM ( "
			+ "  SELECT p.last_name, p.first_name, d.name, d.major, d.minor, s.pc_time AS created, u.type, "
			+ "    u.amount, u.fee, u.points AS expected_points, s.points AS purchased_points, s.payment "
			+ "  FROM purchase s "
			+ "  JOIN item u ON u.id = s.item "
			+ "  JOIN performance f ON f.id = s.performance "
			+ "  JOIN registration r ON f.id = r.performance "
			+ "  JOIN player p ON p.id = r.player "
			+ "  JOIN day d ON d.id = s.day "
			+ "  WHERE d.tournament = ? "
			+ "  UNION "
			+ "  SELECT p.last_name, p.first_name, d.name, d.major, d.minor, r.reg_time AS created, b.type, "
			+ "    b.amount, b.fee, b.points AS expected_points, r.points AS purchased_points, r.payment "
			+ "  FROM registration r "
			+ "  JOIN item b ON b.id = r.item "
			+ "  JOIN performance f ON f.id = r.performance "
			+ "  JOIN day d ON d.id = r.day "
			+ "  JOIN player p ON p.id = r.player "
			+ "  WHERE d.tournament = ? ) "
			+ "ORDER BY created ASC";

	/**
	 * Runs a CSVWRITE
	 * 
	 * @param sql      query to run
	 * @param destFile file path to write into
	 * @return number of rows written
	 */
	Integer callCsvWrite(final String sql, final String destFile);

	/**
	 * Runs any native statement in a write transaction and returns the count reported by the JPA
	 * executeUpdate call.
	 */
	@Modifying
	@Transactional
	Integer executeUpdate(final String sql);

}
