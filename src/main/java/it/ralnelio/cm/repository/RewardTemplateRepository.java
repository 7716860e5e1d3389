package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.RewardTemplate;
import it.ralnelio.cm.data.RewardTemplatePK;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for reward templates.
 */
public interface RewardTemplateRepository extends PagingAndSortingRepository<RewardTemplate, RewardTemplatePK> {

    /**
     * Finds the reward template with the given name.
     *
     * @param name The name of the template.
     * @param sort The sort of the template entries.
     * @return The reward templates sorted.
     */
    @Query("SELECT t FROM RewardTemplate t WHERE t.pk.name = ?1")
    @Transactional(readOnly = true) 
    List<RewardTemplate> findByName(String name, Sort sort);
    
    /**
     * Pre-configured ordering.
     */
    public static class OrderBy {
        
        /**
         * @return The order by position: ascending.
         */
        public static Sort positionAsc() {
            // The sort path goes through the embedded key, matching t.pk.name in findByName, so
            // entries of one template come out in position order.
            return new Sort(new Sort.Order(Sort.Direction.ASC, "pk.position"));
        }
    }
}
