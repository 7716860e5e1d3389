/*
 * Looks up a single bounty through Spring Data JPA by resolving the owning tournament from a day
 * id and then matching the bounty number within that tournament.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Bounty;
import it.ralnelio.cm.data.BountyPK;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface BountyRepository extends PagingAndSortingRepository<Bounty, BountyPK> {
	/**
	 * The subquery maps the day to its tournament id because bounties are keyed by tournament and
	 * number. An unknown day id matches nothing, so the method returns null.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT b FROM Bounty b "
			+ "WHERE b.pk.tournament = ("
			+ "    SELECT t.id FROM Day d JOIN d.tournament t WHERE d.id = ?1"
			+ ") AND b.pk.number = ?2")
	public Bounty findByDayAndNumber(long dayId, int number);
}
