/*
 * Spring Data repository for Timer entities with Long ids, plus a helper that builds a sort by
 * name.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Timer;

import org.springframework.data.domain.Sort;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface TimerRepository extends PagingAndSortingRepository<Timer, Long> {

  public class OrderBy {
    public static Sort nameAsc() {
      // Sorts ascending on the entity's "name" property, for example when passed to findAll(Sort).
      return new Sort(new Sort.Order(Sort.Direction.ASC, "name"));
    }
  }

}
