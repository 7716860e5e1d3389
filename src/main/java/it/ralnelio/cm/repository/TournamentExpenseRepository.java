/*
 * Spring Data repository giving paging and sorting access to TournamentExpense entities, whose ids
 * are TournamentExpensePK objects rather than plain numbers.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.TournamentExpense;
import it.ralnelio.cm.data.TournamentExpensePK;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface TournamentExpenseRepository extends PagingAndSortingRepository<TournamentExpense, TournamentExpensePK> {
}
