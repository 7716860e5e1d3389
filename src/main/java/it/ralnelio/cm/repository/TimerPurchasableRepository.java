/*
 * Spring Data repository giving paging, sorting and CRUD access to TimerPurchasable entities with
 * Long ids.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.TimerPurchasable;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface TimerPurchasableRepository extends PagingAndSortingRepository<TimerPurchasable, Long> {
}
