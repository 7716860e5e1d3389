/*
 * Implements custom player queries with the JPA Criteria API: a paged, filtered player search, a
 * paged search for players who share a name, and two bulk updates that zero every player's status
 * points or credits. search either hands off to searchNamesakes or builds a grouped result query
 * and a matching distinct-player count query, and both share getRestrictions so that a page and
 * its total agree. getRestrictions collects AND-ed predicates from SearchOptions, pulls OR-ed text
 * filters from getFilters and a day, month or recent-period predicate from
 * getExtendedIntervalPredicate; getOrders turns a Spring Data Sort into Criteria orders. Each
 * query is given the same timeout hints from DataUtil.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.DataUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Interval;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.SearchField;
import it.ralnelio.cm.data.SearchOptions;
import it.ralnelio.cm.data.SearchResult;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.util.ServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.eclipse.persistence.jpa.JpaCriteriaBuilder;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class PlayerRepositoryImpl implements PlayerRepositoryCustom {

  private static final Logger logger = LoggerFactory
      .getLogger("CLUBMANAGER");
	/**
	 * Shared by all instances because it is static; -1 means not yet computed, and getRestrictions
	 * fills it on first use with the length of a card number from ServiceUtil.generateCardNumber.
	 */
	private static int generatedCardLength = -1;

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * Returns one page of SearchResult rows plus the total number of distinct matching players, so
   * Spring Data can work out the page count.
   */
  @Override
  @Transactional(readOnly = true)
  public Page<SearchResult> search(SearchOptions options, Pageable pageable) {
  	// Both arguments are required; Preconditions throws NullPointerException before any query is
  	// built.
  	Preconditions.checkNotNull(options);
  	Preconditions.checkNotNull(pageable);
  	JpaCriteriaBuilder builder = (JpaCriteriaBuilder) entityManager.getCriteriaBuilder();
    
    // The namesakes flag takes priority: when it is TRUE every other option is ignored and only
    // duplicate-name players are returned.
    if (options.getNamesakes() != null && options.getNamesakes()) {
    	return searchNamesakes(builder, pageable);
    }
    
    CriteriaQuery<SearchResult> query = buildSearchQuery(builder, options, pageable.getSort());
    // Paging is pushed into the database through first-result and max-results, so only pageSize
    // rows are fetched; with offset 40 and page size 20 rows 41 to 60 come back.
    List<SearchResult> resultList = 
    		entityManager
    			.createQuery(query)
    			.setFirstResult(pageable.getOffset())
    			.setMaxResults(pageable.getPageSize())
          .setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
          .setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
          .setHint(DataUtil.JP_QUERY_TIMEOUT, 30000)
    			.getResultList();

    // The count query is built separately because the result query groups by player and is paged;
    // it reuses the same restrictions so the total matches the filtered rows.
    CriteriaQuery<Long> countQuery = buildSearchCountQuery(builder, options);
    Long totalCount;
    try {
      totalCount = entityManager.createQuery(countQuery).getSingleResult();
    } catch (NoResultException ex) {
      totalCount = 0L;
    }

    return new PageImpl<SearchResult>(resultList, pageable, totalCount);
  }

  /**
   * Bulk update of every Player row, with no WHERE clause, setting statusPoints to 0 and stamping
   * lastUpdate with the current time; returns the number of rows changed. As with any JPA bulk
   * update it runs directly in the database, so Player entities already loaded in the current
   * persistence context keep their old values.
   */
  @Override
  @Transactional
  public Integer clearStatusPoints() {
    JpaCriteriaBuilder builder = (JpaCriteriaBuilder) entityManager.getCriteriaBuilder();
    CriteriaUpdate<Player> update = builder.createCriteriaUpdate(Player.class);
    Root<Player> player = update.from(Player.class);
    update.set(player.get("statusPoints"), 0);
    update.set(player.get("lastUpdate"), DateTime.now());
    return entityManager.createQuery(update)
        .setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
        .setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
        .setHint(DataUtil.JP_QUERY_TIMEOUT, 30000)
        .executeUpdate();
  }

  /**
   * Same bulk pattern as clearStatusPoints but resets credits; every player is affected and the
   * affected-row count is returned.
   */
  @Override
  @Transactional
  public Integer clearCredits() {
    JpaCriteriaBuilder builder = (JpaCriteriaBuilder) entityManager.getCriteriaBuilder();
    CriteriaUpdate<Player> update = builder.createCriteriaUpdate(Player.class);
    Root<Player> player = update.from(Player.class);
    update.set(player.get("credits"), 0);
    update.set(player.get("lastUpdate"), DateTime.now());
    return entityManager.createQuery(update)
        .setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
        .setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
        .setHint(DataUtil.JP_QUERY_TIMEOUT, 30000)
        .executeUpdate();
  }

  /**
   * Paged counterpart of search for the namesakes case: the sort may still order rows, but the
   * count column is a constant so sorting by count has no effect here.
   */
  private Page<SearchResult> searchNamesakes(JpaCriteriaBuilder builder, Pageable pageable) {
  	CriteriaQuery<SearchResult> query = buildNamesakesSearchQuery(builder, pageable.getSort());
    List<SearchResult> resultList = 
    		entityManager
    			.createQuery(query)
    			.setFirstResult(pageable.getOffset())
    			.setMaxResults(pageable.getPageSize())
          .setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
          .setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
          .setHint(DataUtil.JP_QUERY_TIMEOUT, 30000)
    			.getResultList();

    CriteriaQuery<Long> countQuery = buildNamesakesCountQuery(builder);
    Long totalCount;
    try {
      totalCount = entityManager.createQuery(countQuery).getSingleResult();
    } catch (NoResultException ex) {
      totalCount = 0L;
    }

    return new PageImpl<SearchResult>(resultList, pageable, totalCount);
  }

  /**
   * Builds the grouped search query that yields one SearchResult per player, holding the player
   * and a numeric column whose meaning depends on the options.
   */
  private CriteriaQuery<SearchResult> buildSearchQuery(JpaCriteriaBuilder builder, SearchOptions options, Sort sort) {
    CriteriaQuery<SearchResult> query = builder.createQuery(SearchResult.class);
    Root<Player> player = query.from(Player.class);
    // When filtering on new, renewed or expired cards, the bounds apply to player date columns, so
    // no registration join is made and reg stays null; every registration-based predicate
    // downstream is then skipped.
    Join<Player, Registration> reg =
      (options.getNewCards() != null && options.getNewCards()) ||
        (options.getRenewedCards() != null && options.getRenewedCards()) ||
        (options.getExpiredCards() != null && options.getExpiredCards()) ? null : player.join("registrations", JoinType.LEFT);
    Join<Player, Registration> reg2 = null;
    Expression<Long> cnt;
    // Picks the second SearchResult value: days since the latest registration for the missing
    // option, the number of distinct registrations otherwise, or 1 per player when there is no
    // registration join, because rows are grouped by player id.
    if (reg != null) {
    	if (options.getMissing() != null && options.getMissing()) {
        // Self-join on registrations where reg2 is a later registration than reg; getRestrictions
        // then keeps only rows where reg2 found nothing, which leaves reg as the player's latest
        // registration.
        reg2 = player.join("registrations", JoinType.LEFT);
        reg2 = reg2.on(builder.lessThan(reg.get("time"), reg2.get("time")));
    		// Calls the database function datediff with a DAY unit, the latest registration time
    		// and the current date, so a player last registered 10 days ago gets 10.
    		cnt = builder.function("datediff", Long.class, builder.literal("DAY"), reg.get("time"), builder.currentDate());
    	} else {
    		// Distinct ids keep the count correct even when the play-level or played-game joins
    		// multiply rows.
    		cnt = builder.countDistinct(reg.get("id"));
      }
    } else {
      cnt = builder.countDistinct(player.get("id"));
    }
    Path<Tournament> tournament = null;
    // The tournament path is only joined when the tournament-name field is searched and a
    // registration join exists; otherwise getFilters gets null and skips that field.
    if (reg != null && options.getSearchFields() != null && options.getSearchFields().contains(SearchField.TNMT_NAME)) {
      tournament = reg.join("day", JoinType.LEFT).join("tournament", JoinType.LEFT);
    }
    // Grouping by player id collapses the rows produced by the registration and collection joins
    // into one result per player.
    return query
      .select(builder.construct(SearchResult.class, player, cnt))
      .where(getRestrictions(builder, player, tournament, reg, reg2, options))
      .groupBy(player.get("id"))
      .orderBy(getOrders(builder, player, cnt, sort));
  }

  /**
   * Mirrors the joins of buildSearchQuery, except it needs no count expression, so that
   * getRestrictions sees the same paths and filters the same players.
   */
  private CriteriaQuery<Long> buildSearchCountQuery(JpaCriteriaBuilder builder, SearchOptions options) {
    CriteriaQuery<Long> query = builder.createQuery(Long.class);
    Root<Player> player = query.from(Player.class);
    Join<Player, Registration> reg =
      (options.getNewCards() != null && options.getNewCards()) ||
      (options.getRenewedCards() != null && options.getRenewedCards()) ||
        (options.getExpiredCards() != null && options.getExpiredCards()) ? null : player.join("registrations", JoinType.LEFT);
    Path<Tournament> tournament = null;
    if (reg != null && options.getSearchFields() != null && options.getSearchFields().contains(SearchField.TNMT_NAME)) {
      tournament = reg.join("day", JoinType.LEFT).join("tournament", JoinType.LEFT);
    }
    Join<Player, Registration> reg2 = null;
    if (reg != null && options.getMissing() != null && options.getMissing()) {
      reg2 = player.join("registrations", JoinType.LEFT);
      reg2 = reg2.on(builder.lessThan(reg.get("time"), reg2.get("time")));
    }
    // Only distinct players are counted. reg2 mirrors the search query, so the latest-registration
    // predicates are added here too.
    return query
        .select(builder.countDistinct(player))
        .where(getRestrictions(builder, player, tournament, reg, reg2, options));
  }

  /**
   * Finds players whose lower-cased last name followed directly by first name occurs on more than
   * one player; for example, Rossi plus Mario and ROSSI plus mario both give rossimario, so both
   * players are listed.
   */
  private CriteriaQuery<SearchResult> buildNamesakesSearchQuery(JpaCriteriaBuilder builder, Sort sort) {
  	CriteriaQuery<SearchResult> query = builder.createQuery(SearchResult.class);
  	// The subquery groups by the joined lower-cased name and keeps only groups holding more than
  	// one player id.
  	Subquery<String> subquery = query.subquery(String.class);
  	Root<Player> player1 = subquery.from(Player.class);
    Expression<String> lowerPlayer1Name = builder.lower(builder.concat(player1.get("lastName"), player1.get("firstName")));
    subquery = subquery
  		.select(lowerPlayer1Name)
  		.groupBy(lowerPlayer1Name)
  		.having(
  				builder.greaterThan(
  						builder.count(player1.get("id")), 1L));
  	Root<Player> player = query.from(Player.class);
    return query
      .select(builder.construct(SearchResult.class, player))
      .where(builder.lower(builder.concat(player.get("lastName"), player.get("firstName")))
          .in(subquery))
      .groupBy(player.get("id"))
      .orderBy(getOrders(builder, player, builder.literal(0L), sort));
  }

  /**
   * Counts distinct players matched by the same duplicate-name subquery used in
   * buildNamesakesSearchQuery.
   */
  private CriteriaQuery<Long> buildNamesakesCountQuery(JpaCriteriaBuilder builder) {
  	CriteriaQuery<Long> query = builder.createQuery(Long.class);
  	Subquery<String> subquery = query.subquery(String.class);
  	Root<Player> player1 = subquery.from(Player.class);
    Expression<String> lowerPlayer1Name = builder.lower(builder.concat(player1.get("lastName"), player1.get("firstName")));
    subquery = subquery
  		.select(lowerPlayer1Name)
  		.groupBy(lowerPlayer1Name)
  		.having(
  				builder.greaterThan(
  						builder.count(player1.get("id")), 1L));
  	Root<Player> player = query.from(Player.class);
    return query
      .select(builder.countDistinct(player))
      .where(builder.lower(builder.concat(player.get("lastName"), player.get("firstName")))
          .in(subquery));
  }

  /**
   * Builds the WHERE clause: option-driven predicates are AND-ed, while the text filters from
   * getFilters are OR-ed into a single predicate. A single predicate is returned as is, otherwise
   * all are combined with and.
   */
  private static Predicate getRestrictions(CriteriaBuilder cb, Root<Player> player, Path<Tournament> tournament, 
  		Path<Registration> registration, Path<Registration> registration2, SearchOptions options) {
    List<Predicate> predicates = new ArrayList<Predicate>();
    // The pattern has no wildcards, so this drops only players whose club card is exactly "0".
    predicates.add(cb.notLike(player.<String>get("clubCard"), "0"));
    // Present only for the missing option: reg must exist and no later registration may match,
    // which keeps just the latest registration row for each player.
    if (registration != null && registration2 != null) {
    	predicates.add(cb.isNotNull(registration.get("id")));
    	predicates.add(cb.isNull(registration2.get("time")));
    }
		if (generatedCardLength < 0) {
			generatedCardLength = ServiceUtil.generateCardNumber().length();
		}
		// With the imported option a player matches when flagged imported or when the database
		// regexp_like finds 12 to 14 digits in the club card.
		if (options.getImported() != null && options.getImported()) {
			Expression<Boolean> matchExpr = cb.function("regexp_like", Boolean.class, player.get("clubCard"), cb.literal("[0-9]{12,14}"));
			predicates.add(
				cb.or(
					cb.isTrue(
						player.<Boolean>get("imported")), 
					cb.isTrue(
						matchExpr)));
		}
    // Only the first set flag among new, renewed and expired cards chooses the date column;
    // without any of them the bound goes on the registration time.
    if (options.getFromDate() != null) {
      if (options.getNewCards() != null && options.getNewCards()) {
  			// Solo nuove tessere
  			predicates.add(cb.greaterThanOrEqualTo(player.get("startDate"), options.getFromDate()));
  		} else if (options.getRenewedCards() != null && options.getRenewedCards()) {
        // Solo rinnovi tessere
        predicates.add(cb.greaterThanOrEqualTo(player.get("renewDate"), options.getFromDate()));
      } else if (options.getExpiredCards() != null && options.getExpiredCards()) {
        // Solo scadenze tessere
        predicates.add(cb.greaterThanOrEqualTo(player.get("expirationDate"), options.getFromDate()));
      } else if (registration != null) {
  			// The lower bound is midnight at the start of the first day; the upper bound covers
  			// the whole last day.
  			predicates.add(cb.greaterThanOrEqualTo(registration.<DateTime>get("time"), options.getFromDate().toDateTimeAtStartOfDay()));
      }
    }
    if (options.getToDate() != null) {
      if (options.getNewCards() != null && options.getNewCards()) {
        // Solo nuove tessere
        predicates.add(cb.lessThanOrEqualTo(player.get("startDate"), options.getToDate()));
      } else if (options.getRenewedCards() != null && options.getRenewedCards()) {
        // Solo rinnovi tessere
        predicates.add(cb.lessThanOrEqualTo(player.get("renewDate"), options.getToDate()));
      } else if (options.getExpiredCards() != null && options.getExpiredCards()) {
        // Solo scadenze tessere
        predicates.add(cb.lessThanOrEqualTo(player.get("expirationDate"), options.getToDate()));
      } else if (registration != null) {
        // Using the start of the next day with a strict less-than covers every time on the last
        // day; a last day D gives time before midnight at the start of D plus one day.
        predicates.add(cb.lessThan(registration.<DateTime>get("time"), options.getToDate().plusDays(1).toDateTimeAtStartOfDay()));
      }
    }
    // A minimum age of 18 keeps players born on or before the date 18 years before today.
    if (options.getMinAge() != null) {
    	LocalDate LD = new LocalDate().minusYears(options.getMinAge());
    	predicates.add(cb.lessThanOrEqualTo(player.<LocalDate>get("birthday"), LD));
    }
    // A maximum age of 30 keeps players born on or after the date 30 years before today, so a
    // player past the 30th birthday drops out.
    if (options.getMaxAge() != null) {
    	LocalDate LD = new LocalDate().minusYears(options.getMaxAge());
    	predicates.add(cb.greaterThanOrEqualTo(player.<LocalDate>get("birthday"), LD));
    }
    // Setting both the men and females flags adds both equality predicates, which are AND-ed
    // together.
    if (options.getMen() != null && options.getMen()) {
    	predicates.add(cb.equal(player.<Gender>get("gender"), Gender.M));
    }
    if (options.getFemales() != null && options.getFemales()) {
    	predicates.add(cb.equal(player.<Gender>get("gender"), Gender.F));
    }
    if (options.getMinPoints() != null) {
    	predicates.add(cb.greaterThanOrEqualTo(player.get("statusPoints"), options.getMinPoints()));
    }
    if (options.getMinCredits() != null) {
    	predicates.add(cb.greaterThanOrEqualTo(player.get("credits"), options.getMinCredits()));
    }
    // The upper credit bound applies only when it is not below the minimum. With min 10 and max
    // 10, only credits equal to 10 match.
    if (options.getMaxCredits() != null && (options.getMinCredits() == null || options.getMaxCredits().compareTo(options.getMinCredits()) >= 0)) {
    	predicates.add(cb.lessThanOrEqualTo(player.get("credits"), options.getMaxCredits()));
    }
    // Buy-in bounds read the amount of the registration's purchasable and need the registration
    // join.
    if (registration != null && options.getMinBuyIn() != null) {
    	predicates.add(cb.greaterThanOrEqualTo(registration.get("purchasable").get("amount"), options.getMinBuyIn()));
    }
    if (registration != null && options.getMaxBuyIn() != null) {
    	predicates.add(cb.lessThanOrEqualTo(registration.get("purchasable").get("amount"), options.getMaxBuyIn()));
    }
    if (registration != null) {
      // Adds nothing when no frequency is set or the value has no case in
      // getExtendedIntervalPredicate.
      Predicate freq = getExtendedIntervalPredicate(cb, registration.<Date>get("timeAsDate"), options.getFrequency());
      if (freq != null) {
      	predicates.add(freq);
      }
    }
    // Each collection filter adds its own LEFT join and keeps players holding at least one of the
    // listed values; extra rows it creates are folded by grouping and distinct counting.
    if (options.getPlayLevels() != null && !options.getPlayLevels().isEmpty()) {
      predicates.add(player.join("playLevels", JoinType.LEFT).in(options.getPlayLevels()));
    }
    if (options.getPlayedGames() != null && !options.getPlayedGames().isEmpty()) {
      predicates.add(player.join("playedGames", JoinType.LEFT).in(options.getPlayedGames()));
    }
    // Text filters are OR-ed, so a player matches if any selected field matches the text.
    List<Predicate> filters = getFilters(cb, player, tournament, options);
    if (!filters.isEmpty()) {
    	if (filters.size() == 1) {
    		predicates.add(filters.get(0));
    	} else {
	      predicates.add(cb.or(filters.toArray(new Predicate[filters.size()])));
    	}
    }
    if (predicates.size() == 1) {
    	return predicates.get(0);
    }
    return cb.and(predicates.toArray(new Predicate[predicates.size()]));
  }

  /**
   * Turns an Interval into a predicate on the registration date, or returns null when the interval
   * is null or not handled.
   */
  private static Predicate getExtendedIntervalPredicate(CriteriaBuilder cb, Expression<Date> date, Interval interval) {
    if (interval != null) {
      switch (interval) {
      // Day-of-week cases map sun to 1 through sat to 7 and are compared with the result of the
      // database function dayOfWeek.
      case sun:
        return cb.equal(cb.function("dayOfWeek", Integer.class, date), 1);
      case mon:
        return cb.equal(cb.function("dayOfWeek", Integer.class, date), 2);
      case tue:
        return cb.equal(cb.function("dayOfWeek", Integer.class, date), 3);
      case wed:
        return cb.equal(cb.function("dayOfWeek", Integer.class, date), 4);
      case thus:
        return cb.equal(cb.function("dayOfWeek", Integer.class, date), 5);
      case fri:
        return cb.equal(cb.function("dayOfWeek", Integer.class, date), 6);
      case sat:
        return cb.equal(cb.function("dayOfWeek", Integer.class, date), 7);
      // Month cases map jan to 1 through dec to 12, compared with the database function month.
      case jan:
        return cb.equal(cb.function("month", Integer.class, date), 1);
      case feb:
        return cb.equal(cb.function("month", Integer.class, date), 2);
      case mar:
        return cb.equal(cb.function("month", Integer.class, date), 3);
      case apr:
        return cb.equal(cb.function("month", Integer.class, date), 4);
      case may:
        return cb.equal(cb.function("month", Integer.class, date), 5);
      case june:
        return cb.equal(cb.function("month", Integer.class, date), 6);
      case july:
        return cb.equal(cb.function("month", Integer.class, date), 7);
      case aug:
        return cb.equal(cb.function("month", Integer.class, date), 8);
      case sept:
        return cb.equal(cb.function("month", Integer.class, date), 9);
      case oct:
        return cb.equal(cb.function("month", Integer.class, date), 10);
      case nov:
        return cb.equal(cb.function("month", Integer.class, date), 11);
      case dec:
        return cb.equal(cb.function("month", Integer.class, date), 12);
      // Recent-period cases span from midnight at the start of the day 7 days, 1 month, 3 months
      // or 1 year back, in the default time zone, up to the current moment.
      case last7d:
        LocalDate now = LocalDate.now();
      	return cb.and(cb.greaterThanOrEqualTo(date, now.minusDays(7).toDate()),
      			cb.lessThanOrEqualTo(date, now.toDateTimeAtCurrentTime().toDate()));
      case last1m:
        now = LocalDate.now();
      	return cb.and(cb.greaterThanOrEqualTo(date, now.minusMonths(1).toDate()),
      			cb.lessThanOrEqualTo(date, now.toDateTimeAtCurrentTime().toDate()));
      case last3m:
        now = LocalDate.now();
      	return cb.and(cb.greaterThanOrEqualTo(date, now.minusMonths(3).toDate()),
      			cb.lessThanOrEqualTo(date, now.toDateTimeAtCurrentTime().toDate()));
      case last1y:
        now = LocalDate.now();
        return cb.and(cb.greaterThanOrEqualTo(date, now.minusYears(1).toDate()),
      			cb.lessThanOrEqualTo(date, now.toDateTimeAtCurrentTime().toDate()));
      // Compares against the day holding epoch millisecond 0; any row whose date is null fails the
      // comparison, including players left without a registration by the LEFT join.
      case always:
      	return cb.greaterThanOrEqualTo(date, new LocalDate(0).toDate());
    	default:
      }
    }
    return null;
  }

  /**
   * Returns one predicate per selected search field, and the caller OR-s them. The text is
   * lower-cased and wrapped in % wildcards, and each column is lower-cased too, so matching is a
   * case-insensitive substring test.
   */
  private static List<Predicate> getFilters(CriteriaBuilder cb, Path<Player> player, Path<Tournament> tournament, SearchOptions options) {
  	List<Predicate> filters = new ArrayList<>();
    // A null or empty text yields null, which makes most fields fall back to requiring a non-null
    // column.
    String likeExpr = Strings.isNullOrEmpty(options.getText()) ? null : "%" + options.getText().toLowerCase() + "%";
    if (options.getSearchFields() != null) {
      for (SearchField field : options.getSearchFields()) {
        switch (field) {
        // Club card, last name, first name and tournament name add nothing when there is no text,
        // unlike the fields that fall back to a non-null check.
        case CLUBCARD:
        	if (likeExpr != null) {
	          filters.add(cb.like(cb.lower(player.<String>get("clubCard")), likeExpr));
        	}
          break;
        case NETCARD:
          filters.add(likeExpr != null ? 
          		cb.like(cb.lower(player.<String>get("networkCard")), likeExpr) :
          		cb.isNotNull(player.<String>get("networkCard")));
        	break;
        case LAST_NAME:
        	if (likeExpr != null) {
	          filters.add(cb.like(cb.lower(player.<String>get("lastName")), likeExpr));
        	}
          break;
        case FIRST_NAME:
        	if (likeExpr != null) {
	          filters.add(cb.like(cb.lower(player.<String>get("firstName")), likeExpr));
        	}
          break;
        case NICKNAME:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("nickname")), likeExpr) :
        			cb.isNotNull(player.<String>get("nickname")));
          break;
        case TAXCODE:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("taxCode")), likeExpr) :
      			cb.isNotNull(player.<String>get("taxCode")));
          break;
        case STREET:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("street")), likeExpr) :
        			cb.isNotNull(player.<String>get("street")));
          break;
        case ZIP_CODE:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("postalCode")), likeExpr) :
        			cb.isNotNull(player.<String>get("postalCode")));
          break;
        case LOCATION:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("location")), likeExpr) :
        			cb.isNotNull(player.<String>get("location")));
          break;
        case PROVINCE:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("province")), likeExpr) :
        			cb.isNotNull(player.<String>get("province")));
          break;
        case COUNTRY:
        	// Country and nationality compare the un2 value from ServiceUtil.getUn2 rather than
        	// the raw text; when it gives null or empty the field adds no filter.
        	String un2Country = ServiceUtil.getUn2(options.getText());
        	if (!Strings.isNullOrEmpty(un2Country)) {
	          // The LIKE pattern has no wildcards, so the un2 column must equal the converted
	          // value.
	          filters.add(!Strings.isNullOrEmpty(options.getText()) ? 
	        		cb.like(player.get("country").<String>get("un2"), un2Country) :
	  	      			cb.isNotNull(player.<String>get("country")));
        	}
	        break;
        case NATIONALITY:
        	String un2Nation = ServiceUtil.getUn2(options.getText());
        	if (!Strings.isNullOrEmpty(un2Nation)) {
		        filters.add(!Strings.isNullOrEmpty(options.getText()) ? 
		        		cb.like(player.get("nation").<String>get("un2"), un2Nation) :
			      			cb.isNotNull(player.<String>get("nation")));
        	}
          break;
        case EMAIL:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("email")), likeExpr) :
        			cb.isNotNull(player.<String>get("email")));
          break;
        case PHONE:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("phone")), likeExpr) :
        			cb.isNotNull(player.<String>get("phone")));
          break;
        case NOTES:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("notes")), likeExpr) :
        			cb.isNotNull(player.<String>get("notes")));
          break;
        case TEAM:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.get("team").<String>get("name")), likeExpr) :
        			cb.isNotNull(player.<String>get("team")));
        	break;
        case PROMOTER:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("promoter")), likeExpr) :
        			cb.isNotNull(player.<String>get("promoter")));
          break;
        case PROFESSION:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("profession")), likeExpr) :
        			cb.isNotNull(player.<String>get("profession")));
        	break;
        case ONLINE:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("online")), likeExpr) :
        			cb.isNotNull(player.<String>get("online")));
          break;
        case FACEBOOK:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("facebook")), likeExpr) :
        			cb.isNotNull(player.<String>get("facebook")));
          break;
        case TWITTER:
        	filters.add(likeExpr != null ? 
        			cb.like(cb.lower(player.<String>get("twitter")), likeExpr) :
        			cb.isNotNull(player.<String>get("twitter")));
          break;
        // Ban and suspension add a non-null check on the end date and, with text, a second filter
        // on the notes; because filters are OR-ed, either one is enough to match.
        case BAN:
        	filters.add(cb.isNotNull(player.<DateTime>get("banUntil")));
        	if (likeExpr != null) {
	          filters.add(cb.like(cb.lower(player.<String>get("banNotes")), likeExpr));
        	}
        	break;
        case SUSP:
        	filters.add(cb.isNotNull(player.<DateTime>get("suspendUntil")));
        	if (likeExpr != null) {
	          filters.add(cb.like(cb.lower(player.<String>get("suspendNotes")), likeExpr));
        	}
        	break;
        // Only works when buildSearchQuery or buildSearchCountQuery joined the tournament path,
        // which they do just for this field when a registration join exists.
        case TNMT_NAME:
        	if (tournament != null && likeExpr != null) {
	          filters.add(cb.like(cb.lower(tournament.<String>get("name")), likeExpr));
        	}
        	break;
        }
      }
    }
    return filters;
  }

  /**
   * Maps each Spring Data sort order to a Criteria order; a null sort returns null so no ORDER BY
   * is set.
   */
  private static List<Order> getOrders(CriteriaBuilder cb, Path<Player> player, Expression<Long> count, Sort sort) {
    if (sort == null) {
      return null;
    }

    List<Order> orders = Lists.newArrayList();
    for (Sort.Order order: sort) {
      String property = order.getProperty();
      // The property name "count" selects the computed count column; any other name is read as a
      // Player attribute path.
      Expression<?> expression = property.equals("count") ? count : player.get(property);
      // Case-insensitive ordering only applies to String expressions, sorting on their lower-cased
      // values; other types sort as they are.
      if (order.isIgnoreCase() && String.class.equals(expression.getJavaType())) {
        @SuppressWarnings("unchecked")
        Expression<String> stringProperty = (Expression<String>)expression;
        Expression<String> lower = cb.lower(stringProperty);
        orders.add(
            order.isAscending() ?
                cb.asc(lower) :
                cb.desc(lower));
      } else {
        orders.add(
            order.isAscending() ?
                cb.asc(expression) :
                cb.desc(expression));
      }
    }

    return orders;
  }

}
