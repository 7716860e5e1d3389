package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.StandingsLayout;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for standings layout settings.
 */
public interface StandingsLayoutRepository extends PagingAndSortingRepository<StandingsLayout, Long> {
    
    /** The default layout id. */
    long DEFAULT_LAYOUT_ID = 1;
    
    /**
     * Find all the standings layout.
     *
     * @param sort The sorting.
     * @return All the available layouts.
     */
    @Query("SELECT l FROM StandingsLayout l")
    List<StandingsLayout> findAll(Sort sort);
    
    /**
     * Find all the standings layout by their type.
     *
     * @param type The type of the layout to query.
     * @param sort The sorting.
     * @return All the available layouts of the given type.
     */
    @Query("SELECT l FROM StandingsLayout l WHERE l.type = ?1")
    @Transactional(readOnly = true)
    List<StandingsLayout> findAllByType(StandingsLayout.Type type, Sort sort);
    
    /**
     * Find a standings layout by id.
     * @param id The id of the layout to lookup.
     * @return The layout, if exists, or null otherwise.
     */
    @Transactional(readOnly = true)
    @Query("SELECT l FROM StandingsLayout l WHERE l.id = ?1")
    StandingsLayout findById(long id);
    
    /**
     * Count the layouts using the given image except the specified one.
     * @param id The id of the layout to exclude.
     * @param image The image to search.
     * @return Greater than zero if other layouts use the image.
     */
    @Transactional(readOnly = true)
    @Query(
        "SELECT"
        + " COALESCE(COUNT(DISTINCT l.id), 0) "
        + "FROM StandingsLayout l "
        + "WHERE l.id <> ?1 AND (l.leftHeaderBg = ?2 OR l.rightHeaderBg = ?2 OR l.footerBg = ?2)")
    Long countWithImageExcludingId(long id, String image);
    
    
    /**
     * Pre-configured sorting options.
     *
     */
    public static class OrderBy {
        
        /**
         * @return Orders the layouts by id ascending.
         */
        public static Sort idAsc() {
            // With positive ids, ascending order puts DEFAULT_LAYOUT_ID (1) first when that layout
            // exists.
            return new Sort(Sort.Direction.ASC, "id");
        }
        
        /**
         * @return Orders by editable flag and then by name, both ascending.
         */
        public static Sort nameAsc() {
            // Booleans sort false before true, so layouts that are not editable come first. The
            // name then orders the layouts within each group.
            return new Sort(
                new Sort.Order(Sort.Direction.ASC, "editable"),
                new Sort.Order(Sort.Direction.ASC, "name"));
        }
    }
}
