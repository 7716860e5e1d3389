/*
 * Stores Preference entities keyed by String, using only the inherited paging and sorting
 * operations.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Preference;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface PreferenceRepository extends PagingAndSortingRepository<Preference, String> {

}
