/*
 * Spring Data repository for viewer layouts, with a default layout id, id lookup and counts of how
 * many other layouts use a given image or audio file. Those counts let callers check whether a
 * file is still referenced before changing it.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.ViewerLayout;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ViewerLayoutRepository extends PagingAndSortingRepository<ViewerLayout, Long> {

  /**
   * Id of the layout used as the default.
   */
  public static final long DEFAULT_LAYOUT_ID = 1l;

  /**
   * Overrides findAll with an explicit query, so the given Sort is applied to a plain selection of
   * every layout.
   */
  @Override
  @Transactional(readOnly = true)
  @Query("SELECT l FROM ViewerLayout l")
  List<ViewerLayout> findAll(Sort sort);

  @Transactional(readOnly = true)
  @Query("SELECT l FROM ViewerLayout l WHERE l.id = ?1")
  ViewerLayout findById(long id);

  /**
   * Counts other layouts, excluding layoutId, that use the image in any of the four background
   * fields; 0 means no other layout references it.
   */
  @Transactional(readOnly = true)
  @Query("SELECT COALESCE(COUNT(DISTINCT l.id), 0) FROM ViewerLayout l "
          + "WHERE l.id <> ?1 AND (l.leftHeaderBg = ?2 OR l.rightHeaderBg = ?2 OR l.footerBg = ?2 OR l.mainBg = ?2)")
  Long countWithImageExcludingId(long layoutId, String image);

  /**
   * Same check as countWithImageExcludingId, for the levelAudio field.
   */
  @Transactional(readOnly = true)
  @Query("SELECT COALESCE(COUNT(DISTINCT l.id), 0) FROM ViewerLayout l "
          + "WHERE l.id <> ?1 AND l.levelAudio = ?2")
  Long countWithAudioExcludingId(long layoutId, String audio);

  public static class OrderBy {

    /**
     * Orders first by the editable flag, then by name within each group.
     */
    public static Sort nameAsc() {
      return new Sort(new Sort.Order(Sort.Direction.ASC, "editable"), new Sort.Order(Sort.Direction.ASC, "name"));
    }

  }

}
