/*
 * Read-only repository for tournament statistics, computed for a whole tournament, for one day at
 * a given level and elimination state, or for the prize pool. None of its methods carries a
 * @Query, so Spring Data must resolve each one from its method name.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.TournamentStats;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface TournamentStatsRepository extends PagingAndSortingRepository<TournamentStats, Long> {

  @Transactional(readOnly = true)
  TournamentStats viewFindByDay(long tournamentId, long dayId, int level, boolean eliminated);

  @Transactional(readOnly = true)
  TournamentStats calcByDay(long tournamentId, long dayId, int level, boolean eliminated);

  @Transactional(readOnly = true)
  TournamentStats viewFindById(long tournamentId);

  @Transactional(readOnly = true)
  TournamentStats calcById(long tournamentId);

  @Transactional(readOnly = true)
  TournamentStats viewForPrizePoolById(long tournamentId);

  @Transactional(readOnly = true)
  TournamentStats calcForPrizePoolById(long tournamentId);

}
