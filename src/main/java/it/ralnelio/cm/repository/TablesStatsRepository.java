/*
 * Repository for TablesStats entities keyed by Long, with one read-only lookup that returns the
 * stats entity for a day id.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.TablesStats;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for table stats entities.
 * 
 */
public interface TablesStatsRepository extends PagingAndSortingRepository<TablesStats, Long> {

	@Transactional(readOnly = true)
	TablesStats getByDayId(long id);
}
