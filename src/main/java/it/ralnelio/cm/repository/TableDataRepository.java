/*
 * Repository for TableData entities keyed by Long, adding two read-only queries that list the
 * tables belonging to a given day id.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.TableData;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface TableDataRepository extends PagingAndSortingRepository<TableData, Long> {

	@Transactional(readOnly = true)
	List<TableData> getByDayId(long dayId);

	@Transactional(readOnly = true)
	List<TableData> getByDayIdOnlyWithEmptySeats(long dayId);
}
