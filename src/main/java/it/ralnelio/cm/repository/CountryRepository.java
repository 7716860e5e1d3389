/*
 * Spring Data JPA repository for countries keyed by a String id, with one lookup on the un2 field.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Country;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface CountryRepository extends PagingAndSortingRepository<Country, String> {
	/**
	 * Returns null when no country has that un2 value.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT c FROM Country c WHERE c.un2 = ?1")
	public Country findByUn2(String un2);
}
