/*
 * Spring Data repository for DongleHistory rows keyed by Long, with paging and sorting inherited;
 * callers pass a Sort such as OrderBy.timeDesc() to findAll.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.DongleHistory;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface DongleHistoryRepository extends PagingAndSortingRepository<DongleHistory, Long> {
    /**
     * The explicit JPQL selects every row, and Spring Data appends the given Sort as the ordering.
     */
    @Override
    @Query("SELECT h FROM DongleHistory h")
    List<DongleHistory> findAll(Sort sort);

    class OrderBy {
        /**
         * Sorts on the entity's time property, descending.
         */
        public static Sort timeDesc() {
            return new Sort(new Order(Direction.DESC, "time"));
        }
    }
}
