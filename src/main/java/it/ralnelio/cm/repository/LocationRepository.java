/*
 * Finds a location by code and pages through name matches for search.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Location;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface LocationRepository extends PagingAndSortingRepository<Location, String> {
	/**
	 * Returns null when no location has the code.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT l FROM Location l WHERE l.code = ?1")
	public Location findByCode(String code);
	
	/**
	 * The caller supplies the full LIKE pattern, wildcards included. Shorter names come first, so
	 * a 4-letter match ranks before a 7-letter one, and equal lengths fall back to alphabetical
	 * order.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT l FROM Location l WHERE l.name LIKE ?1 "
			+ "ORDER BY LENGTH(l.name) ASC, l.name ASC")
	public Page<Location> searchByNameSortedByLength(String name, Pageable pageRequest);
}
