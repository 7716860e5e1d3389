/*
 * Spring Data JPA repository for league ranks keyed by league and player. It pages the ranks
 * changed after a given time and zeroes a league's points. findRanking comes from
 * LeagueRankRepositoryCustom and is built in LeagueRankRepositoryImpl.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.LeagueRank;
import it.ralnelio.cm.data.LeagueRankPK;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface LeagueRankRepository extends PagingAndSortingRepository<LeagueRank, LeagueRankPK>, LeagueRankRepositoryCustom {
	/**
	 * The test is strictly later, so a rank updated exactly at the given time is left out.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT r FROM LeagueRank r "
			+ "WHERE r.pk.league = ?1 AND r.lastUpdate > ?2")
	public Page<LeagueRank> findUploadableByLeagueFromDate(
			long leagueId, DateTime date, Pageable pageable);
	
	/**
	 * This native bulk update zeroes every rank of the league and stamps last_update, which makes
	 * those ranks newer than any earlier date passed to findUploadableByLeagueFromDate. Entities
	 * already loaded are not refreshed.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE league_rank "
			+ "SET points = 0, last_update = CURRENT_TIMESTAMP() "
			+ "WHERE league = ?1",
			nativeQuery = true)
	public void resetPoints(long leagueId);
	
	/**
	 * Sorts by the player part of the composite key.
	 */
	public static class OrderBy {
		public static Sort playerAsc() {
			return new Sort(new Order(Direction.ASC, "pk.player"));
		}
	}
}
