/*
 * Pages through jackpots, optionally filtered by status.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Jackpot;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface JackpotRepository extends PagingAndSortingRepository<Jackpot, Long> {
	/**
	 * A null status turns the filter off through the ?1 IS NULL test. Jackpots without a start
	 * date come first, then the newest start date, then name.
	 */
	@Query("SELECT j FROM Jackpot j "
			+ "WHERE (?1 IS NULL OR j.status = ?1) "
			+ "ORDER BY j.startDate DESC NULLS FIRST, j.name ASC")
	public Page<Jackpot> findAll(Jackpot.Status status, Pageable pageRequest);
}
