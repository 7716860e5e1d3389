/*
 * Spring Data repository for TeamRank entities keyed by TeamRankPK. It combines inherited paging,
 * a paged query of ranks changed after a date, a native bulk points reset per league, and the
 * custom findRanking from TeamRankRepositoryCustom. OrderBy supplies Sort objects for team
 * ascending and points descending.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.TeamRank;
import it.ralnelio.cm.data.TeamRankPK;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for getting TeamRank from team rank.
 * 
 */
public interface TeamRankRepository extends PagingAndSortingRepository<TeamRank, TeamRankPK>, TeamRankRepositoryCustom {

	/**
	 * The comparison is strict, so a rank updated exactly at fromDate is skipped.
	 * resetPointsByLeague stamps last_update with the current time, so reset rows are picked up
	 * here afterwards.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT r FROM TeamRank r WHERE r.pk.league = ?1 AND r.lastUpdate > ?2")
	Page<TeamRank> findUploadableByLeagueFromDate(long leagueId, DateTime fromDate, Pageable pagination);

	/**
	 * Resets team rank points of the given league.
	 * 
	 * @param leagueId the league id.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE team_rank2 SET points = 0, last_update = CURRENT_TIMESTAMP() WHERE league = ?1", nativeQuery = true)
	void resetPointsByLeague(long leagueId);

	class OrderBy {
		public static Sort teamAsc() {
			return new Sort(new Sort.Order(Sort.Direction.ASC, "pk.team"));
		}

		public static Sort pointsDesc() {
			return new Sort(new Sort.Order(Sort.Direction.DESC, "points"));
		}
	}
}
