/*
 * Implements findByDay with native SQL assembled from a template. The two %s slots receive the
 * select list and an optional team join. After them come the optional text filter, an ORDER BY
 * chosen from the Pageable's sort, and OFFSET/LIMIT taken from the page. The same template,
 * without order or paging and selecting COUNT, runs a second time to give the total for the
 * returned PageImpl. Enum arguments are bound by name(), and null disables that clause.
 */
package it.ralnelio.cm.repository;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.to.GameStatus;
import it.ralnelio.cm.to.PerformanceFlag;
import it.ralnelio.cm.to.StandingsOrder;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class StandingsRowRepositoryImpl implements StandingsRowRepositoryCustom {
	/**
	 * Parameters ?1 to ?5 are positional. Status and flag are compared with the literals
	 * 'playing', 'eliminated', 'timeliness' and 'reentry', so a clause matches only when the bound
	 * enum name() equals one of them.
	 */
	private static final String FIND_BY_DAY =
			"SELECT %s FROM performance_rank k JOIN day d ON d.id = k.day JOIN performance u ON u.id = k.performance "
					+ "JOIN registration r ON r.performance = u.id JOIN player y ON y.id = r.player %s "
					+ "WHERE d.id = ?1 AND (?2 IS NULL OR y.gender = ?2) "
					+ "    AND (?3 IS NULL OR r.payment = ?3 "
					+ "        OR u.id IN (SELECT performance FROM purchase WHERE day = ?1 AND payment = ?3)) "
					+ "    AND (?4 IS NULL "
					+ "        OR (?4 = 'playing' AND k.end_time IS NULL) OR (?4 = 'eliminated' AND k.end_time IS NOT NULL)) "
					+ "    AND (?5 IS NULL OR (?5 = 'timeliness' AND k.timeliness) OR (?5 = 'reentry' AND k.reentry)) ";

	private static final String SELECT_STANDINGS_ROW = "k.*";

	private static final String SELECT_COUNT = "COUNT(k.performance)";

	private static final String JOIN_TEAM = "LEFT JOIN team m ON m.name = y.team";

	/**
	 * This clause uses ?6 and the team alias m, so it is only valid together with JOIN_TEAM and a
	 * bound parameter 6.
	 */
	private static final String WHERE_NAME_IN_DAY_LIKE =
			"AND (     UPPER(CONCAT(y.first_name, CONCAT(' ', y.last_name))) LIKE ?6 "
					+ "    OR UPPER(y.nickname) LIKE ?6 OR UPPER(y.tax_code) LIKE ?6 "
					+ "    OR UPPER(y.club_card) LIKE ?6 OR UPPER(y.network_card) LIKE ?6 "
					+ "    OR UPPER(m.name) LIKE ?6   )";

	private static final String ORDER_BY = "ORDER BY %s";

	/**
	 * The numbers are formatted straight into the SQL, not bound. For example, page 2 with size 20
	 * gives "OFFSET 40 LIMIT 20".
	 */
	private static final String OFFSET_AND_SIZE = "OFFSET %d LIMIT %d";

	/**
	 * These orderings are final but are assigned in the static block at the end of the class.
	 */
	private static final String DEFAULT_ORDER;

	private static final String NAME_ASC_ORDER;

	private static final String NAME_DESC_ORDER;

	private static final String POINTS_ASC_ORDER;

	private static final String POINTS_DESC_ORDER;

	private static final String SEAT_ASC_ORDER;

	private static final String SEAT_DESC_ORDER;

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	@Transactional(readOnly = true)
	public Page<StandingsRow> findByDay(Long dayID, Gender gender, Payment payment, GameStatus status,
			PerformanceFlag flag, String filter, Pageable pageable) {
		// The check needs a positive id. A null dayID throws NullPointerException while unboxing,
		// before the check runs.
		Preconditions.checkArgument(dayID > 0);
		Preconditions.checkNotNull(pageable);
		// The newest performance comes first when there is no sort or only unrecognized sort
		// properties.
		String order = DEFAULT_ORDER;
		String where = "";
		String join = "";
		Sort sort = pageable.getSort();
		if (sort != null) {
			Sort.Order so;
			// Only the first property found, checked in the order chips, seat, name, decides the
			// ORDER BY. Further sort properties are ignored.
			if ((so = sort.getOrderFor(StandingsOrder.chips.name())) != null) {
				order = so.isAscending() ? POINTS_ASC_ORDER : POINTS_DESC_ORDER;
			} else if ((so = sort.getOrderFor(StandingsOrder.seat.name())) != null) {
				order = so.isAscending() ? SEAT_ASC_ORDER : SEAT_DESC_ORDER;
			} else if ((so = sort.getOrderFor(StandingsOrder.name.name())) != null) {
				order = so.isAscending() ? NAME_ASC_ORDER : NAME_DESC_ORDER;
			}
		}
		// The leading space keeps the team join separate from the player join in the template.
		if (!Strings.isNullOrEmpty(filter)) {
			where = WHERE_NAME_IN_DAY_LIKE;
			join += " " + JOIN_TEAM;
		}
		// select and paginate results
		Query query = entityManager.createNativeQuery(String.format(
				FIND_BY_DAY + where + " " + String.format(ORDER_BY, order) + " "
						+ String.format(OFFSET_AND_SIZE, pageable.getOffset(), pageable.getPageSize()),
				SELECT_STANDINGS_ROW, join), StandingsRow.class);
		// The count query below binds identical values, so both queries see the same filter.
		// Parameter 6 must be set exactly when WHERE_NAME_IN_DAY_LIKE is appended.
		query.setParameter(1, dayID).setParameter(2, gender != null ? gender.name() : null)
				.setParameter(3, payment != null ? payment.name() : null).setParameter(4, status != null ? status.name() : null)
				.setParameter(5, flag != null ? flag.name() : null);
		if (!Strings.isNullOrEmpty(filter)) {
			// This is a case-insensitive substring match. For example, "ros" becomes "%ROS%" and
			// is compared with upper-cased columns. Any % or _ in the filter acts as a wildcard.
			query.setParameter(6, "%" + filter.toUpperCase() + "%");
		}
		@SuppressWarnings("unchecked") List<StandingsRow> content = query.getResultList();
		// count query, required for page reconstruction
		query = entityManager
				.createNativeQuery(String.format(FIND_BY_DAY + where, SELECT_COUNT, join));
		// Paging and ordering are left out here, so the count covers all matching rows, not just
		// the page.
		query.setParameter(1, dayID).setParameter(2, gender != null ? gender.name() : null)
				.setParameter(3, payment != null ? payment.name() : null).setParameter(4, status != null ? status.name() : null)
				.setParameter(5, flag != null ? flag.name() : null);
		if (!Strings.isNullOrEmpty(filter)) {
			query.setParameter(6, "%" + filter.toUpperCase() + "%");
		}
		Long count;
		try {
			// If no result comes back, the count falls back to 0, which gives an empty page with a
			// zero total.
			count = (Long) query.getSingleResult();
		} catch (NoResultException x) {
			count = 0L;
		}
		// PageImpl derives the number of pages and whether a next page exists from this total.
		return new PageImpl<>(content, pageable, count);
	}

	static {
		// With no sort, the most recent performance time comes first.
		DEFAULT_ORDER = "u.perf_time DESC";
		NAME_ASC_ORDER = "UPPER(y.last_name) ASC, UPPER(y.first_name) ASC, u.perf_time ASC";
		NAME_DESC_ORDER = "UPPER(y.last_name) DESC, UPPER(y.first_name) DESC, u.perf_time DESC";
		// The ascending variants mirror the descending ones, including the side where nulls are
		// placed. Performance time is reversed as the last tie-breaker.
		POINTS_ASC_ORDER = "k.end_time ASC NULLS LAST, k.end_level ASC NULLS LAST, k.end_level_seconds ASC NULLS LAST, "
				+ "k.points ASC, u.perf_time DESC";
		POINTS_DESC_ORDER = "k.end_time DESC NULLS FIRST, k.end_level DESC NULLS FIRST, k.end_level_seconds DESC NULLS FIRST, "
				+ "k.points DESC, u.perf_time ASC";
		// Seat order groups rows by the day's major and minor numbers first, then by table and
		// seat position.
		SEAT_ASC_ORDER = "d.major ASC NULLS LAST, d.minor ASC NULLS LAST, k.seat_table ASC NULLS LAST, "
				+ "k.seat_pos ASC NULLS LAST, u.perf_time ASC";
		SEAT_DESC_ORDER = "d.major DESC NULLS FIRST, d.minor DESC NULLS FIRST, k.seat_table DESC NULLS FIRST, "
				+ "k.seat_pos DESC NULLS FIRST, u.perf_time DESC";
	}
}
