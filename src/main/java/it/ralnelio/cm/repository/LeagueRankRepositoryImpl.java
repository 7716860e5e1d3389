/*
 * Builds one page of a league ranking with the JPA Criteria API. The pageable's sort becomes
 * column orders, one page of ranks with positive points is fetched, and a separate count with the
 * same filter gives the total. Timeout hints from DataUtil go on the page query only.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.DataUtil;
import com.google.common.collect.Lists;

import it.ralnelio.cm.data.LeagueRank;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.to.StandingsOrder;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;

import org.eclipse.persistence.jpa.JpaCriteriaBuilder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class LeagueRankRepositoryImpl implements LeagueRankRepositoryCustom {
	@PersistenceContext private EntityManager entityManager;
	
	@Override
	public Page<LeagueRank> findRanking(long leagueId, Pageable pageable) {
		// The cast requires the EclipseLink JPA provider; with any other provider it throws
		// ClassCastException.
		JpaCriteriaBuilder cb = (JpaCriteriaBuilder) entityManager.getCriteriaBuilder();
		CriteriaQuery<LeagueRank> query = cb.createQuery(LeagueRank.class);
		Root<LeagueRank> rank = query.from(LeagueRank.class);
		// The join lets the orders use the player's last and first names.
		Join<LeagueRank, Player> player = rank.join("player");
		List<Order> orders = Lists.newArrayList();
		Sort.Order order;
		Sort sort = pageable.getSort();
		if (sort != null) {
			// Only one of the two known sort keys is used, and chips wins over name; any other
			// property leaves the order list empty. Chips sorts on points in the requested
			// direction, with names ascending as tie-breakers either way.
			if ((order = sort.getOrderFor(StandingsOrder.chips.name())) != null) {
				if (order.isAscending()) {
					orders.add(cb.asc(rank.get("points")));
					orders.add(cb.asc(player.get("lastName")));
					orders.add(cb.asc(player.get("firstName")));
				} else {
					orders.add(cb.desc(rank.get("points")));
					orders.add(cb.asc(player.get("lastName")));
					orders.add(cb.asc(player.get("firstName")));
				}
			} else if ((order = sort.getOrderFor(StandingsOrder.name.name())) != null) {
				if (order.isAscending()) {
					orders.add(cb.asc(player.get("lastName")));
					orders.add(cb.asc(player.get("firstName")));
					orders.add(cb.desc(rank.get("points")));
				} else {
					orders.add(cb.desc(player.get("lastName")));
					orders.add(cb.desc(player.get("firstName")));
					orders.add(cb.desc(rank.get("points")));
				}
			}
		}
		// Only ranks with points above zero are listed, so a league just reset by resetPoints has
		// an empty ranking.
		query = query.select(rank).where(
				cb.and(
						cb.equal(rank.get("pk").get("league"), leagueId),
						cb.greaterThan(rank.<Integer>get("points"), 0)
				));
		// Without a known order the query has no ORDER BY, and the row order across pages is up to
		// the database.
		if (!orders.isEmpty()) {
			query = query.orderBy(orders);
		}
		// Offset and size come from the pageable; for example, page 2 with size 20 starts at row
		// 40.
		List<LeagueRank> resultList = entityManager.createQuery(query)
				.setFirstResult(pageable.getOffset()).setMaxResults(pageable.getPageSize())
				.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
				.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
				.setHint(DataUtil.JP_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS * 1000)
				.getResultList();
		// A fresh root is needed because a criteria root belongs to a single query. The where
		// clause repeats the page filter so the total counts the same rows.
		CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
		Root<LeagueRank> countRank = countQuery.from(LeagueRank.class);
		Long totalCount;
		try {
			totalCount = entityManager.createQuery(countQuery.select(cb.count(countRank.get("pk")))
				.where(cb.and(
						cb.equal(countRank.get("pk").get("league"), leagueId),
						cb.greaterThan(countRank.<Integer>get("points"), 0)
				))).getSingleResult();
		} catch (NoResultException ex) {
			// A missing count is treated as an empty ranking.
			totalCount = 0L;
		}
		// Spring derives the page count from this total; for example, 45 ranks at size 20 give 3
		// pages.
		return new PageImpl<LeagueRank>(resultList, pageable, totalCount);
	}
}
