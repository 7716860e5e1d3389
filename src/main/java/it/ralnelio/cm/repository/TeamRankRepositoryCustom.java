/*
 * Declares findRanking, the paged league ranking that TeamRankRepositoryImpl builds with the
 * Criteria API.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.TeamRank;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Custom query methods for TeamRank repository.
 * 
 */
public interface TeamRankRepositoryCustom {

	Page<TeamRank> findRanking(long leagueId, Pageable pagination);
}
