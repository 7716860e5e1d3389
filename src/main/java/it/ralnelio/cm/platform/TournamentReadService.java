/*
 * Looks up the tournament that holds a given day through a read-only JPQL join on its days.
 */
package it.ralnelio.cm.platform;

import it.ralnelio.cm.data.Tournament;

import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tournament reads that TournamentRepository takes in.
 */
public interface TournamentReadService {

	/**
	 * ?1 binds dayId; when no day has that id, the join matches no row.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT t FROM Tournament t JOIN t.days d WHERE d.id = ?1")
	Tournament findByDayId(Long dayId);
}
