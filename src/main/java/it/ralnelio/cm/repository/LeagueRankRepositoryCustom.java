/*
 * Declares the ranking query that LeagueRankRepositoryImpl builds with the Criteria API.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.LeagueRank;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface LeagueRankRepositoryCustom {
	public Page<LeagueRank> findRanking(long leagueId, Pageable pageable);
}
