/*
 * Builds a league's team ranking with the JPA Criteria API. It selects the league's ranks with
 * positive points, orders them from the Pageable's chips or name sort, and fetches one page with
 * EclipseLink timeout hints. A separate count query with the same predicate supplies the total for
 * the PageImpl. The two predicates must stay identical, or the page count will not match the
 * content.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.DataUtil;
import com.google.common.collect.Lists;

import it.ralnelio.cm.data.TeamRank;
import it.ralnelio.cm.to.StandingsOrder;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;

import org.eclipse.persistence.jpa.JpaCriteriaBuilder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of custom TeamRank repository methods.
 * 
 */
@Transactional
public class TeamRankRepositoryImpl implements TeamRankRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Page<TeamRank> findRanking(long leagueId, Pageable pagination) {
		// The cast requires EclipseLink as the JPA provider, and it fails with ClassCastException
		// under any other provider.
		JpaCriteriaBuilder cb = (JpaCriteriaBuilder) entityManager.getCriteriaBuilder();
		CriteriaQuery<TeamRank> query = cb.createQuery(TeamRank.class);
		Root<TeamRank> rank = query.from(TeamRank.class);
		List<Order> orders = Lists.newArrayList();
		Sort sort = pagination.getSort();
		// The chips sort has priority over the name sort. Points ties are broken by team
		// ascending, and team ties are broken by points descending.
		if (sort != null) {
			Sort.Order so;
			if ((so = sort.getOrderFor(StandingsOrder.chips.name())) != null) {
				if (so.isAscending()) {
					orders.add(cb.asc(rank.get("points")));
					orders.add(cb.asc(rank.get("pk").get("team")));
				} else {
					orders.add(cb.desc(rank.get("points")));
					orders.add(cb.asc(rank.get("pk").get("team")));
				}
			} else if ((so = sort.getOrderFor(StandingsOrder.name.name())) != null) {
				if (so.isAscending()) {
					orders.add(cb.asc(rank.get("pk").get("team")));
					orders.add(cb.desc(rank.get("points")));
				} else {
					orders.add(cb.desc(rank.get("pk").get("team")));
					orders.add(cb.desc(rank.get("points")));
				}
			}
		}
		// Teams with zero or negative points are excluded, so right after resetPointsByLeague the
		// ranking is empty.
		query = query.select(rank).where(cb.and(
				cb.equal(rank.get("pk").get("league"), leagueId), cb.greaterThan(rank.<Integer>get("points"), 0)));
		// With no recognized sort, no ORDER BY is added and the row order is whatever the database
		// returns.
		if (!orders.isEmpty()) {
			query = query.orderBy(orders);
		}
		// The offset and page size come from the Pageable. For example, page 3 with size 10 starts
		// at row 30.
		List<TeamRank> content = entityManager.createQuery(query)
				.setFirstResult(pagination.getOffset()).setMaxResults(pagination.getPageSize())
				.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
				.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
				.setHint(DataUtil.JP_QUERY_TIMEOUT, 30000)
				.getResultList();
		// count query, required for page reconstruction
		CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
		// The count needs its own root because it is a separate CriteriaQuery.
		Root<TeamRank> countRank = countQuery.from(TeamRank.class);
		Long count;
		try {
			count = entityManager.createQuery(countQuery.select(cb.count(countRank.get("pk"))).where(cb
					.and(cb.equal(countRank.get("pk").get("league"), leagueId),
							cb.greaterThan(countRank.<Integer>get("points"), 0)))).getSingleResult();
		} catch (NoResultException x) {
			count = 0L;
		}
		return new PageImpl<>(content, pagination, count);
	}
}
