/*
 * Declares filtered, paged Performance searches that share one set of filters: gender, payment,
 * game status, a flag and a free-text search. One scopes them to a day and one to a tournament.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.to.GameStatus;
import it.ralnelio.cm.to.PerformanceFlag;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Custom queries on {@link Performance}
 *
 */
public interface PerformanceRepositoryCustom {

	/**
	 * The boxed Long id, unlike the primitive ids in PerformanceRepository, lets a caller pass
	 * null.
	 */
	Page<Performance> findByDay(final Long dayId, final Gender gender, final Payment payment,
			final GameStatus gameStatus, final PerformanceFlag flag, final String search, final Pageable pageable);

	Page<Performance> findByTournament(final Long tournamentId, final Gender gender, final Payment payment,
			final GameStatus gameStatus, final PerformanceFlag flag, final String search, final Pageable pageable);
}
