/*
 * Spring Data JPA repository for games, with lookups by id and by Game.Name value and a Sort
 * factory that orders by name ascending.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Game;

import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface GameRepository extends PagingAndSortingRepository<Game, Long> {
	/**
	 * Overridden with an explicit query so that the given Sort applies to the full game list.
	 */
	@Override
	@Query("SELECT g FROM Game g")
	public Iterable<Game> findAll(Sort sort);
	
	@Transactional(readOnly = true)
	@Query("SELECT g FROM Game g WHERE g.id = ?1")
	public Game findById(long id);
	
	/**
	 * Matches on the Game.Name value and returns null when no game has it.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT g FROM Game g WHERE g.name = ?1")
	public Game findByName(Game.Name name);
	
	public static class OrderBy {
		public static Sort nameAsc() {
			return new Sort(new Order(Direction.ASC, "name"));
		}
	}
}
