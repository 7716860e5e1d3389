/*
 * Declares the extra player operations that PlayerRepository inherits: a SearchOptions-driven
 * paged search and bulk clearing of status points and credits.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.SearchOptions;
import it.ralnelio.cm.data.SearchResult;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PlayerRepositoryCustom {
	Page<SearchResult> search(SearchOptions searchOptions, Pageable pageable);
	
	Integer clearStatusPoints();
	Integer clearCredits();
}
