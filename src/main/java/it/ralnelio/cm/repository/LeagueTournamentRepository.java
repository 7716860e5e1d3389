/*
 * Lists one tournament's league links through Spring Data JPA, earliest start time first.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.LeagueTournamentPK;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface LeagueTournamentRepository extends PagingAndSortingRepository<LeagueTournament, LeagueTournamentPK> {
	/**
	 * Filters on the tournament part of the composite key; a tournament with no links gives an
	 * empty list.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT lt FROM LeagueTournament lt WHERE lt.pk.tournament = ?1 ORDER BY lt.startTime ASC")
	public List<LeagueTournament> findByTournamentId(long tournamentId);
}
