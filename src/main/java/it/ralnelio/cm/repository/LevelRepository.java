/*
 * Reads a tournament's levels, which are keyed by tournament and number, in the order of the Sort
 * the caller passes.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.LevelPK;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface LevelRepository extends PagingAndSortingRepository<Level, LevelPK> {
	/**
	 * The query sets no order of its own, so pass OrderBy.numberAsc() to get the levels in number
	 * order.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT l FROM Level l WHERE l.pk.tournament = ?1")
	public List<Level> findByTournament(long tournamentId, Sort sort);
	
	/**
	 * Sorts by the number part of the composite key.
	 */
	public static class OrderBy {
		public static Sort numberAsc() {
			return new Sort(new Order(Direction.ASC, "pk.number"));
		}
	}
}
