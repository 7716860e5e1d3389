/*
 * Finds pages of visible performances for one day or one whole tournament. Results can be filtered
 * by player gender, payment method, whether play has ended, a performance flag and a free-text
 * search, and sorted by chips, seat, name or time. Each public finder first builds native SQL from
 * the string templates below, formatting in the select list, extra joins, optional search clause,
 * ORDER BY and OFFSET/LIMIT, and binds positional parameters. If that throws, it logs the error
 * and reruns the same filters through the JPA Criteria API. Both paths run a row query and a count
 * query with matching filters and wrap the rows and total in a PageImpl.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.DataUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.Team;
import it.ralnelio.cm.to.GameStatus;
import it.ralnelio.cm.to.PerformanceFlag;
import it.ralnelio.cm.to.StandingsOrder;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.eclipse.persistence.jpa.JpaCriteriaBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository implementation for Performance entity
 */
@Transactional
public class PerformanceRepositoryImpl implements PerformanceRepositoryCustom {
    /**
     * Written to the logger named "CLUBMANAGER"; used here only to record a native-query failure
     * before the Criteria fallback runs.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Native template for one day. The first %s takes the select list and the second takes extra
     * joins placed after the player join. A performance belongs to the day when it has a seat on
     * that day or its end_day is that day. Each optional filter is written as "?n IS NULL OR ...",
     * so all five parameters are always bound and a null turns its filter off. The text ends
     * inside WHERE so more "AND" clauses can follow. With a payment, a row passes if its
     * registration used it or the performance has a purchase on that day with it.
     */
    private static final String FIND_BY_DAY =
	"SELECT %s FROM performance u " +
	    "JOIN registration r ON r.performance = u.id " +
	    "JOIN player y ON y.id = r.player %s " +
	    "WHERE u.id IN (" +
	    "     (SELECT f.id FROM seat s JOIN performance f ON f.id = s.performance WHERE s.day = ?1)" +
	    "     UNION (SELECT f.id FROM performance f WHERE f.end_day = ?1)" +
	    "   ) AND NOT u.hidden AND (?2 IS NULL OR y.gender = ?2) " +
	    "  AND (?3 IS NULL OR r.payment = ?3 " +
	    "    OR u.id IN (SELECT performance FROM purchase WHERE day = ?1 AND payment = ?3)) " +
	    "  AND (?4 IS NULL " +
	    "    OR (?4 = 'playing' AND u.end_time IS NULL) OR (?4 = 'eliminated' AND u.end_time IS NOT NULL)) " +
	    "  AND (?5 IS NULL OR (?5 = 'timeliness' AND u.timeliness) OR (?5 = 'reentry' AND u.reentry)) ";

    /**
     * Tournament template with the same placeholders and filter layout as FIND_BY_DAY. It starts
     * from registrations whose day belongs to tournament ?1. The payment subquery accepts
     * purchases made on any day of that tournament.
     */
    private static final String FIND_BY_TOURNAMENT =
	"SELECT %s FROM registration r " +
	    "JOIN day rd ON rd.id = r.day " +
	    "JOIN performance u ON u.id = r.performance " +
	    "JOIN player y ON y.id = r.player %s " +
	    "WHERE rd.tournament = ?1 AND NOT u.hidden AND (?2 IS NULL OR y.gender = ?2) " +
	    "    AND (?3 IS NULL OR r.payment = ?3 OR u.id IN (" +
	    "       SELECT h.performance FROM purchase h JOIN day hd ON hd.id = h.day " +
	    "      WHERE hd.tournament = ?1 AND h.payment = ?3)) " +
	    "    AND (?4 IS NULL " +
	    "        OR (?4 = 'playing' AND u.end_time IS NULL) OR (?4 = 'eliminated' AND u.end_time IS NOT NULL)) " +
	    "    AND (?5 IS NULL OR (?5 = 'timeliness' AND u.timeliness) OR (?5 = 'reentry' AND u.reentry)) ";

    /**
     * Every performance column, so the native row query can be mapped onto the Performance entity.
     */
    private static final String SELECT_PERFORMANCE = "u.*";

    /**
     * Count variant of the select list; the count query keeps the same joins and search clause so
     * its total covers the same rows as the paged query.
     */
    private static final String SELECT_COUNT = "COUNT(u.id)";

    /**
     * Added only for the seat sort, providing the aliases s and d that SEAT_ASC_ORDER and
     * SEAT_DESC_ORDER refer to. Left joins keep performances that have no seat, with null seat
     * columns placed by the NULLS clauses. The s inside FIND_BY_DAY's subquery is a separate
     * scope.
     */
    private static final String JOIN_SEAT_WITH_DAY =
	"LEFT JOIN seat s ON s.performance = u.id LEFT JOIN day d ON d.id = s.day";

    /**
     * Added together with WHERE_NAME_LIKE, which refers to alias m; the left join keeps players
     * that have no team.
     */
    private static final String JOIN_TEAM =
	"LEFT JOIN team m ON m.name = y.team";

    /**
     * Appended right after the template's WHERE text, hence the leading AND. ?6 holds the
     * upper-cased search wrapped in %, and every column is upper-cased too, giving a
     * case-insensitive substring match on "first last", nickname, tax code, both cards or team
     * name. For example, "ross" is bound as "%ROSS%".
     */
    private static final String WHERE_NAME_LIKE =
	"AND (" +
	    "     UPPER(CONCAT(y.first_name, CONCAT(' ', y.last_name))) LIKE ?6" +
	    "     OR UPPER(y.nickname) LIKE ?6 OR UPPER(y.tax_code) LIKE ?6" +
	    "     OR UPPER(y.club_card) LIKE ?6 OR UPPER(y.network_card) LIKE ?6" +
	    "     OR UPPER(m.name) LIKE ?6" +
	    "   )";

    private static final String ORDER_BY = "ORDER BY %s";

    /**
     * Offset and size are formatted into the SQL as numbers; a Pageable with offset 40 and size 20
     * yields "OFFSET 40 LIMIT 20".
     */
    private static final String OFFSET_AND_SIZE = "OFFSET %d LIMIT %d";

    /**
     * Used when the Pageable's sort names none of the chips, seat or name properties: newest
     * performances first.
     */
    private static final String DEFAULT_ORDER = "u.perf_time DESC";

    /**
     * Case-insensitive last name, then first name, with earlier performance time breaking ties.
     */
    private static final String NAME_ASC_ORDER =
	"UPPER(y.last_name) ASC, UPPER(y.first_name) ASC, u.perf_time ASC";

    private static final String NAME_DESC_ORDER =
	"UPPER(y.last_name) DESC, UPPER(y.first_name) DESC, u.perf_time DESC";

    /**
     * Performances with no end_time, still in play, come last; ended ones sort by end time, end
     * level, seconds into that level, then points, and a later perf_time wins ties.
     */
    private static final String POINTS_ASC_ORDER =
	"u.end_time ASC NULLS LAST, u.end_level ASC NULLS LAST, u.end_level_seconds ASC NULLS LAST, u.points ASC, u.perf_time DESC";

    /**
     * Full reverse of POINTS_ASC_ORDER, so performances still in play come first.
     */
    private static final String POINTS_DESC_ORDER =
	"u.end_time DESC NULLS FIRST, u.end_level DESC NULLS FIRST, u.end_level_seconds DESC NULLS FIRST, u.points DESC, u.perf_time ASC";

    /**
     * Orders by the seat's day major and minor numbers, then table and position; performances
     * without a seat go last here and first in SEAT_DESC_ORDER.
     */
    private static final String SEAT_ASC_ORDER =
	"d.major ASC NULLS LAST, d.minor ASC NULLS LAST, s.seat_table ASC NULLS LAST, s.seat_pos ASC NULLS LAST, u.perf_time ASC";

    private static final String SEAT_DESC_ORDER =
	"d.major DESC NULLS FIRST, d.minor DESC NULLS FIRST, s.seat_table DESC NULLS FIRST, s.seat_pos DESC NULLS FIRST, u.perf_time DESC";

    /**
     * Container-injected persistence context used by both query paths; the Criteria path casts its
     * builder to EclipseLink's JpaCriteriaBuilder.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Transactional(readOnly = true)
    @Override
    public Page<Performance> findByDay(Long day, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike, Pageable pageable) {
	// These checks sit outside the try, so a non-positive day, a null day (unboxing throws) or a
	// null pageable fails at once instead of triggering the fallback.
	Preconditions.checkArgument(day > 0);
	Preconditions.checkNotNull(pageable);

	// Any exception from the native path, including from its count query, is logged and the whole
	// request reruns through the Criteria API with the same arguments.
	try {
	    return findByDayWithNativeQuery(day, gender, payment, status, flag, nameLike, pageable);
	}
	catch (final Exception e) {
	    logger.error("Failed to get all performances of day " + day + ", trying in another way.", e);
	    return findByDayWithCriteriaQuery(day, gender, payment, status, flag, nameLike, pageable);
	}
    }

    @Transactional(readOnly = true)
    @Override
    public Page<Performance> findByTournament(Long tournament, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike, Pageable pageable) {
	// Same argument checks as findByDay, also outside the fallback.
	Preconditions.checkArgument(tournament > 0);
	Preconditions.checkNotNull(pageable);

	// Native SQL first; on any exception, logs and rebuilds the query with the Criteria API.
	try {
	    return findByTournamentWithNativeQuery(tournament, gender, payment, status, flag, nameLike, pageable);
	}
	catch (final Exception e) {
	    logger.error("Failed to get all performances of tournament " + tournament + ", trying in another way.", e);
	    return findByTournamentWithCriteriaQuery(tournament, gender, payment, status, flag, nameLike, pageable);
	}
    }

    private Page<Performance> findByDayWithNativeQuery(Long day, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike, Pageable pageable) {
	String orderPattern = DEFAULT_ORDER;
	String nameLikePattern = "";
	String additionalJoins = "";

	// Chips is checked before seat and seat before name; only the first one present in the Sort
	// decides the order and the others are ignored.
	Sort sort = pageable.getSort();
	if (sort != null) {
	    Sort.Order order;
	    if ((order = sort.getOrderFor(StandingsOrder.chips.name())) != null) {
		orderPattern = order.isAscending() ? POINTS_ASC_ORDER : POINTS_DESC_ORDER;
	    }
	    else if ((order = sort.getOrderFor(StandingsOrder.seat.name())) != null) {
		// The seat order columns need the seat and day aliases, so the joins are added here,
		// before the templates are formatted.
		additionalJoins += " " + JOIN_SEAT_WITH_DAY;
		orderPattern = order.isAscending() ? SEAT_ASC_ORDER : SEAT_DESC_ORDER;
	    }
	    else if ((order = sort.getOrderFor(StandingsOrder.name.name())) != null) {
		orderPattern = order.isAscending() ? NAME_ASC_ORDER : NAME_DESC_ORDER;
	    }
	}

	// A search needs both the clause and the team join it refers to; the count query below reuses
	// both strings.
	if (!Strings.isNullOrEmpty(nameLike)) {
	    nameLikePattern = WHERE_NAME_LIKE;
	    additionalJoins += " " + JOIN_TEAM;
	}

	// Final SQL is the template with select list and joins, then the search clause, ORDER BY and
	// OFFSET/LIMIT, in that order, because the clause must extend WHERE before ordering starts.
	final Query query = entityManager.createNativeQuery(
		String.format(FIND_BY_DAY, SELECT_PERFORMANCE, additionalJoins) + nameLikePattern + " " +
		String.format(ORDER_BY, orderPattern) + " " +
		String.format(OFFSET_AND_SIZE, pageable.getOffset(), pageable.getPageSize()),
		Performance.class);

	// Enums are bound by name() so they compare against stored text; a null filter binds SQL NULL,
	// which makes its "IS NULL" test true.
	query.setParameter(1, day)
		.setParameter(2, gender != null ? gender.name() : null)
		.setParameter(3, payment != null ? payment.name() : null)
		.setParameter(4, status != null ? status.name() : null)
		.setParameter(5, flag != null ? flag.name() : null);

	// ?6 is bound only when WHERE_NAME_LIKE was appended, since otherwise the SQL has no sixth
	// parameter.
	if (!Strings.isNullOrEmpty(nameLike)) {
	    query.setParameter(6, "%" + nameLike.toUpperCase() + "%");
	}

	// The same three timeout hints are set on the row query and the count query.
	query.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
		.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
		.setHint(DataUtil.JP_QUERY_TIMEOUT, 30000);

	@SuppressWarnings("unchecked")
	final List<Performance> resultList = query.getResultList();

	// Reuses the template with COUNT and the same joins and search clause but no ORDER BY or
	// paging, so the total spans every page.
	final Query optimizedCountQuery =
		entityManager.createNativeQuery(
			String.format(FIND_BY_DAY, SELECT_COUNT, additionalJoins) + nameLikePattern);

	// Bindings must match the row query's exactly, or the total would describe different rows.
	optimizedCountQuery.setParameter(1, day)
		.setParameter(2, gender != null ? gender.name() : null)
		.setParameter(3, payment != null ? payment.name() : null)
		.setParameter(4, status != null ? status.name() : null)
		.setParameter(5, flag != null ? flag.name() : null);

	if (!Strings.isNullOrEmpty(nameLike)) {
	    optimizedCountQuery.setParameter(6, "%" + nameLike.toUpperCase() + "%");
	}

	optimizedCountQuery.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
		.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
		.setHint(DataUtil.JP_QUERY_TIMEOUT, 30000);

	Long totalCount;
	try {
	    totalCount = (Long) optimizedCountQuery.getSingleResult();
	}
	catch (final NoResultException ex) {
	    totalCount = 0L;
	}

	// The page holds only this slice of rows, while totalCount lets callers compute the number of
	// pages.
	return new PageImpl<>(resultList, pageable, totalCount);
    }

    /**
     * Mirrors findByDayWithNativeQuery step by step; only the template differs, and ?1 is the
     * tournament id.
     */
    private Page<Performance> findByTournamentWithNativeQuery(Long tournament, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike, Pageable pageable) {
	String orderPattern = DEFAULT_ORDER;
	String nameLikePattern = "";
	String additionalJoins = "";

	Sort sort = pageable.getSort();
	if (sort != null) {
	    Sort.Order order;
	    if ((order = sort.getOrderFor(StandingsOrder.chips.name())) != null) {
		orderPattern = order.isAscending() ? POINTS_ASC_ORDER : POINTS_DESC_ORDER;
	    }
	    else if ((order = sort.getOrderFor(StandingsOrder.seat.name())) != null) {
		additionalJoins += " " + JOIN_SEAT_WITH_DAY;
		orderPattern = order.isAscending() ? SEAT_ASC_ORDER : SEAT_DESC_ORDER;
	    }
	    else if ((order = sort.getOrderFor(StandingsOrder.name.name())) != null) {
		orderPattern = order.isAscending() ? NAME_ASC_ORDER : NAME_DESC_ORDER;
	    }
	}

	if (!Strings.isNullOrEmpty(nameLike)) {
	    nameLikePattern = WHERE_NAME_LIKE;
	    additionalJoins += " " + JOIN_TEAM;
	}

	final Query query =
		entityManager.createNativeQuery(
			String.format(FIND_BY_TOURNAMENT, SELECT_PERFORMANCE, additionalJoins) + nameLikePattern + " " +
			String.format(ORDER_BY, orderPattern) + " " +
			String.format(OFFSET_AND_SIZE, pageable.getOffset(), pageable.getPageSize()),
			Performance.class);

	query.setParameter(1, tournament)
		.setParameter(2, gender != null ? gender.name() : null)
		.setParameter(3, payment != null ? payment.name() : null)
		.setParameter(4, status != null ? status.name() : null)
		.setParameter(5, flag != null ? flag.name() : null);

	if (!Strings.isNullOrEmpty(nameLike)) {
	    query.setParameter(6, "%" + nameLike.toUpperCase() + "%");
	}

	query.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
		.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
		.setHint(DataUtil.JP_QUERY_TIMEOUT, 30000);

	@SuppressWarnings("unchecked")
	final List<Performance> resultList = query.getResultList();

	final Query optimizedCountQuery =
		entityManager.createNativeQuery(
			String.format(FIND_BY_TOURNAMENT, SELECT_COUNT, additionalJoins) + nameLikePattern);

	optimizedCountQuery.setParameter(1, tournament)
		.setParameter(2, gender != null ? gender.name() : null)
		.setParameter(3, payment != null ? payment.name() : null)
		.setParameter(4, status != null ? status.name() : null)
		.setParameter(5, flag != null ? flag.name() : null);

	if (!Strings.isNullOrEmpty(nameLike)) {
	    optimizedCountQuery.setParameter(6, "%" + nameLike.toUpperCase() + "%");
	}

	optimizedCountQuery.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
		.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
		.setHint(DataUtil.JP_QUERY_TIMEOUT, 30000);

	Long totalCount;
	try {
	    totalCount = (Long) optimizedCountQuery.getSingleResult();
	}
	catch (final NoResultException ex) {
	    totalCount = 0L;
	}

	return new PageImpl<>(resultList, pageable, totalCount);
    }

    /**
     * Criteria fallback: paging is applied through setFirstResult and setMaxResults instead of SQL
     * text, and the count comes from a separate query built with the same predicate method.
     */
    private Page<Performance> findByDayWithCriteriaQuery(Long day, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike, Pageable pageable) {
	final JpaCriteriaBuilder cb = (JpaCriteriaBuilder) entityManager.getCriteriaBuilder();

	final CriteriaQuery<Performance> query = buildDayQuery(cb, day, gender, payment, status, flag, nameLike, pageable);

	final List<Performance> resultList = entityManager.createQuery(query)
		.setFirstResult(pageable.getOffset())
		.setMaxResults(pageable.getPageSize())
		.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
		.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
		.setHint(DataUtil.JP_QUERY_TIMEOUT, 30000)
		.getResultList();

	final CriteriaQuery<Long> countQuery = buildDayCountQuery(cb, day, gender, payment, status, flag, nameLike);

	Long totalCount;
	try {
	    totalCount = entityManager.createQuery(countQuery).getSingleResult();
	}
	catch (final NoResultException ex) {
	    totalCount = 0L;
	}

	return new PageImpl<>(resultList, pageable, totalCount);
    }

    /**
     * Tournament counterpart of findByDayWithCriteriaQuery, with the same paging, hints and
     * zero-on-no-result count.
     */
    private Page<Performance> findByTournamentWithCriteriaQuery(Long tournament, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike, Pageable pageable) {
	final JpaCriteriaBuilder cb = (JpaCriteriaBuilder) entityManager.getCriteriaBuilder();

	final CriteriaQuery<Performance> query = buildTournamentQuery(cb, tournament, gender, payment, status, flag, nameLike, pageable);

	final List<Performance> resultList = entityManager.createQuery(query)
		.setFirstResult(pageable.getOffset())
		.setMaxResults(pageable.getPageSize())
		.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
		.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
		.setHint(DataUtil.JP_QUERY_TIMEOUT, 30000)
		.getResultList();

	final CriteriaQuery<Long> countQuery = buildTournamentCountQuery(cb, tournament, gender, payment, status, flag, nameLike);

	Long totalCount;
	try {
	    totalCount = entityManager.createQuery(countQuery).getSingleResult();
	}
	catch (final NoResultException ex) {
	    totalCount = 0L;
	}

	return new PageImpl<>(resultList, pageable, totalCount);
    }

    /**
     * Uses the same root and joins as buildDayQuery, Performance to registrations to player, so
     * the shared predicate sees the same rows; it counts performance ids over them without
     * ordering.
     */
    @SuppressWarnings("unchecked")
    private CriteriaQuery<Long> buildDayCountQuery(JpaCriteriaBuilder cb, Long day, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike) {
	final CriteriaQuery<Long> query = cb.createQuery(Long.class);
	final Root<Performance> perf = query.from(Performance.class);
	final Join<Performance, Registration> reg = perf.join("registrations");
	final Join<Registration, Player> player = reg.join("player");

	final Predicate predicate =
		buildDayPredicate(cb, query, reg, perf, player, day, gender, payment, status, flag, nameLike);

	return
		query.select(cb.count(perf.get("id")))
			.where(predicate);

    }

    /**
     * Same joins and predicate as the count query, plus orders from buildOrderBy, which may add
     * seat joins to the Performance root.
     */
    @SuppressWarnings("unchecked")
    private CriteriaQuery<Performance> buildDayQuery(JpaCriteriaBuilder cb, Long day, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike, Pageable pageable) {
	final CriteriaQuery<Performance> query = cb.createQuery(Performance.class);
	final Root<Performance> perf = query.from(Performance.class);
	final Join<Performance, Registration> reg = perf.join("registrations");
	final Join<Registration, Player> player = reg.join("player");

	final Predicate predicate =
		buildDayPredicate(cb, query, reg, perf, player, day, gender, payment, status, flag, nameLike);

	final List<javax.persistence.criteria.Order> orders = buildOrderBy(cb, perf, player, pageable);

	return
		query.select(perf)
			.where(predicate)
			.orderBy(orders);

    }

    /**
     * Root is Registration, with performance and player joined from it, matching the native
     * tournament template that also starts from registration.
     */
    @SuppressWarnings("unchecked")
    private CriteriaQuery<Long> buildTournamentCountQuery(JpaCriteriaBuilder cb, Long tournament, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike) {
	final CriteriaQuery<Long> query = cb.createQuery(Long.class);
	final Root<Registration> reg = query.from(Registration.class);
	final Join<Registration, Performance> perf = reg.join("performance");
	final Join<Registration, Player> player = reg.join("player");

	final Predicate predicate =
		buildTournamentPredicate(cb, query, reg, perf, player, tournament, gender, payment, status, flag, nameLike);

	return
		query.select(cb.count(perf.get("id")))
			.where(predicate);

    }

    /**
     * Selects the joined performance rather than the Registration root, with the same predicate as
     * buildTournamentCountQuery.
     */
    @SuppressWarnings("unchecked")
    private CriteriaQuery<Performance> buildTournamentQuery(JpaCriteriaBuilder cb, Long tournament, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike, Pageable pageable) {
	final CriteriaQuery<Performance> query = cb.createQuery(Performance.class);
	final Root<Registration> reg = query.from(Registration.class);
	final Join<Registration, Performance> perf = reg.join("performance");
	final Join<Registration, Player> player = reg.join("player");

	final Predicate predicate =
		buildTournamentPredicate(cb, query, reg, perf, player, tournament, gender, payment, status, flag, nameLike);

	final List<javax.persistence.criteria.Order> orders = buildOrderBy(cb, perf, player, pageable);

	return
		query.select(perf)
			.where(predicate)
			.orderBy(orders);

    }

    /**
     * Builds the day filters as a list ANDed together; the day-membership and not-hidden tests are
     * always present, so the list is never empty.
     */
    private Predicate buildDayPredicate(JpaCriteriaBuilder cb, CriteriaQuery<?> query, From<?, Registration> reg, Path<Performance> perf, From<?, Player> player, Long day, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike) {
	// The team left join is created only for a search, so other queries gain no join, and players
	// without a team can still match on their own fields.
	Join<Player, Team> team = null;
	if (!Strings.isNullOrEmpty(nameLike)) {
	    team = player.join("team", JoinType.LEFT);
	}

	final List<Predicate> predicates = new ArrayList<>();
	// The Criteria API here has no UNION, so the two id sets (seated on the day, or ended on the
	// day) become two IN subqueries joined by OR, which selects the same performances.
	final Subquery<Long> union1 = query.subquery(Long.class);
	final Root<Seat> seat = union1.from(Seat.class);
	final Join<Seat, Performance> seatPerf = seat.join("performance");
	union1.select(seatPerf.get("id")).where(cb.equal(seat.get("day").get("id"), day));
	final Subquery<Long> union2 = query.subquery(Long.class);
	final Root<Performance> perf1 = union2.from(Performance.class);
	union2.select(perf1.get("id")).where(cb.equal(perf1.get("endDay").get("id"), day));
	predicates.add(
		cb.or(cb.in(perf.get("id")).value(union1),
			cb.in(perf.get("id")).value(union2)));

	predicates.add(cb.isFalse(perf.get("hidden")));

	if (gender != null) {
	    predicates.add(cb.equal(player.get("gender"), gender));
	}

	// Passes when the registration used this payment, or the performance has a purchase on this
	// same day with it.
	if (payment != null) {
	    final Subquery<Long> subQuery = query.subquery(Long.class);
	    final Root<Purchase> pur = subQuery.from(Purchase.class);

	    subQuery.select(pur.<Performance>get("performance").get("id"))
		    .where(
			    cb.and(
				    cb.equal(pur.get("day").get("id"), day),
				    cb.equal(pur.get("payment"), payment)));

	    predicates.add(
		    cb.or(
			    cb.equal(reg.get("payment"), payment),
			    cb.in(perf.get("id")).value(subQuery)));
	}

	// playing keeps performances with no endTime and eliminated keeps those with one; any other
	// status adds no predicate.
	if (status != null) {
	    if (Objects.equals(status, GameStatus.playing)) {
		predicates.add(cb.isNull(perf.get("endTime")));
	    }
	    else if (Objects.equals(status, GameStatus.eliminated)) {
		predicates.add(cb.isNotNull(perf.get("endTime")));
	    }
	}

	// timeliness and reentry each require the matching boolean property to be true; any other flag
	// adds no predicate.
	if (flag != null) {
	    if (Objects.equals(flag, PerformanceFlag.timeliness)) {
		predicates.add(cb.isTrue(perf.get("timeliness")));
	    }
	    else if (Objects.equals(flag, PerformanceFlag.reentry)) {
		predicates.add(cb.isTrue(perf.get("reEntry")));
	    }
	}

	// team is non-null exactly when nameLike is non-empty, so this doubles as the search test. It
	// matches the same six fields as WHERE_NAME_LIKE with the same upper-case "%...%" pattern.
	if (team != null) {
	    final Expression<String> playerNameExpr = cb.concat(player.get("firstName"), cb.concat(cb.literal(" "), player.get("lastName")));
	    predicates.add(
		    cb.or(
			    cb.like(cb.upper(playerNameExpr), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(player.<String>get("nickname")), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(player.<String>get("taxCode")), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(player.<String>get("clubCard")), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(player.<String>get("networkCard")), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(team.<String>get("name")), "%" + nameLike.toUpperCase() + "%")));
	}
	// An empty array literal only sets the element type; toArray sizes the result itself.
	return cb.and(predicates.toArray(new Predicate[]{}));
    }

    private Predicate buildTournamentPredicate(JpaCriteriaBuilder cb, CriteriaQuery<?> query, From<?, Registration> reg, Path<Performance> perf, From<?, Player> player, Long tournament, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String nameLike) {
	// Inner join from each registration to its day, whose tournament decides membership.
	final Join<Registration, Day> day = reg.join("day");
	Join<Player, Team> team = null;
	if (!Strings.isNullOrEmpty(nameLike)) {
	    team = player.join("team", JoinType.LEFT);
	}

	final List<Predicate> predicates = new ArrayList<>();
	predicates.add(cb.equal(day.get("tournament").get("id"), tournament));

	predicates.add(cb.isFalse(perf.get("hidden")));

	if (gender != null) {
	    predicates.add(cb.equal(player.get("gender"), gender));
	}

	// The purchase subquery joins each purchase to its day, so a purchase on any day of the
	// tournament satisfies the payment filter.
	if (payment != null) {
	    final Subquery<Long> subQuery = query.subquery(Long.class);
	    final Root<Purchase> pur = subQuery.from(Purchase.class);
	    final Join<Purchase, Day> purDay = pur.join("day");

	    subQuery.select(pur.<Performance>get("performance").get("id"))
		    .where(
			    cb.and(
				    cb.equal(purDay.get("tournament").get("id"), tournament),
				    cb.equal(pur.get("payment"), payment)));

	    predicates.add(
		    cb.or(
			    cb.equal(reg.get("payment"), payment),
			    cb.in(perf.get("id")).value(subQuery)));
	}

	if (status != null) {
	    if (Objects.equals(status, GameStatus.playing)) {
		predicates.add(cb.isNull(perf.get("endTime")));
	    }
	    else if (Objects.equals(status, GameStatus.eliminated)) {
		predicates.add(cb.isNotNull(perf.get("endTime")));
	    }
	}

	if (flag != null) {
	    if (Objects.equals(flag, PerformanceFlag.timeliness)) {
		predicates.add(cb.isTrue(perf.get("timeliness")));
	    }
	    else if (Objects.equals(flag, PerformanceFlag.reentry)) {
		predicates.add(cb.isTrue(perf.get("reEntry")));
	    }
	}

	// Same six-field search as in buildDayPredicate, applied only when the team join was made.
	if (team != null) {
	    final Expression<String> playerNameExpr = cb.concat(player.get("firstName"), cb.concat(cb.literal(" "), player.get("lastName")));
	    predicates.add(
		    cb.or(
			    cb.like(cb.upper(playerNameExpr), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(player.<String>get("nickname")), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(player.<String>get("taxCode")), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(player.<String>get("clubCard")), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(player.<String>get("networkCard")), "%" + nameLike.toUpperCase() + "%"),
			    cb.like(cb.upper(team.<String>get("name")), "%" + nameLike.toUpperCase() + "%")));
	}
	return cb.and(predicates.toArray(new Predicate[]{}));
    }

    /**
     * Translates the Sort into Criteria orders that follow the native ORDER BY strings, with the
     * same precedence: chips, then seat, then name.
     */
    private List<javax.persistence.criteria.Order> buildOrderBy(JpaCriteriaBuilder cb, From<?, Performance> perf, From<Registration, Player> player, Pageable pageable) {
	final List<javax.persistence.criteria.Order> orders = Lists.newArrayList();

	final Sort sort = pageable.getSort();
	if (sort != null) {
	    // The Criteria API here has no NULLS FIRST or LAST, so nulls are replaced by sentinels. In
	    // ascending order a missing end time becomes now and missing numbers become
	    // Integer.MAX_VALUE, so they sort last. In descending order they become now and
	    // Integer.MAX_VALUE, so they sort first.
	    final Timestamp maxDate = Timestamp.valueOf(LocalDateTime.now());

	    Sort.Order order;
	    if ((order = sort.getOrderFor(StandingsOrder.chips.name())) != null) {
		if (order.isAscending()) {
		    orders.add(cb.asc(cb.coalesce(perf.<Timestamp>get("endTime"), cb.literal(maxDate))));
		    orders.add(cb.asc(cb.coalesce(perf.<Integer>get("endLevel"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.asc(cb.coalesce(perf.<Integer>get("endLevelSeconds"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.asc(perf.<Double>get("points")));
		    // Ties go to the later performance time first, as in POINTS_ASC_ORDER.
		    orders.add(cb.desc(perf.<Timestamp>get("time")));
		}
		else {
		    orders.add(cb.desc(cb.coalesce(perf.<Timestamp>get("endTime"), cb.literal(maxDate))));
		    orders.add(cb.desc(cb.coalesce(perf.<Integer>get("endLevel"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.desc(cb.coalesce(perf.<Integer>get("endLevelSeconds"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.desc(perf.<Double>get("points")));
		    orders.add(cb.asc(perf.<Timestamp>get("time")));
		}
	    }
	    else if ((order = sort.getOrderFor(StandingsOrder.seat.name())) != null) {
		// Left joins from the performance to its seat and the seat's day are added to the caller's
		// query only for this sort; table and position live in the seat's composite key "pk".
		final Join<Performance, Seat> seat = perf.join("seat", JoinType.LEFT);
		final Join<Seat, Day> seatDay = seat.join("day", JoinType.LEFT);

		if (order.isAscending()) {
		    // Missing day numbers or seat coordinates become Integer.MAX_VALUE, so unseated
		    // performances sort last here and first in the descending branch.
		    orders.add(cb.asc(cb.coalesce(seatDay.<Integer>get("major"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.asc(cb.coalesce(seatDay.<Integer>get("minor"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.asc(cb.coalesce(seat.get("pk").<Integer>get("table"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.asc(cb.coalesce(seat.get("pk").<Integer>get("position"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.asc(perf.<Timestamp>get("time")));
		}
		else {
		    orders.add(cb.desc(cb.coalesce(seatDay.<Integer>get("major"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.desc(cb.coalesce(seatDay.<Integer>get("minor"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.desc(cb.coalesce(seat.get("pk").<Integer>get("table"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.desc(cb.coalesce(seat.get("pk").<Integer>get("position"), cb.literal(Integer.MAX_VALUE))));
		    orders.add(cb.desc(perf.<Timestamp>get("time")));
		}
	    }
	    else if ((order = sort.getOrderFor(StandingsOrder.name.name())) != null) {
		if (order.isAscending()) {
		    // Upper-casing makes the name order case-insensitive, matching NAME_ASC_ORDER.
		    orders.add(cb.asc(cb.upper(player.<String>get("lastName"))));
		    orders.add(cb.asc(cb.upper(player.<String>get("firstName"))));
		    orders.add(cb.asc(perf.<Timestamp>get("time")));
		}
		else {
		    orders.add(cb.desc(cb.upper(player.<String>get("lastName"))));
		    orders.add(cb.desc(cb.upper(player.<String>get("firstName"))));
		    orders.add(cb.desc(perf.<Timestamp>get("time")));
		}
	    }
	}

	// With no sort, or none of the three known properties, the result is newest performance first,
	// the same as DEFAULT_ORDER.
	if (orders.isEmpty()) {
	    orders.add(cb.desc(perf.<Timestamp>get("time")));
	}

	return orders;
    }
}
