/*
 * Spring Data repository for users, with lookup by username and a reusable username ordering.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.User;

import org.springframework.data.domain.Sort;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface UserRepository extends PagingAndSortingRepository<User, Long> {

  /**
   * Username kept as a constant so other code can refer to the support account without repeating
   * the literal.
   */
  public static final String SUPPORT_USERNAME = "support";

  /**
   * Returns null when no user has that username.
   */
  @Transactional(readOnly = true)
  User findByUsername(String username);

  public static class OrderBy {

    /**
     * Ascending sort on the username property, for paged or sorted listings.
     */
    public static Sort usernameAsc() {
      return new Sort(new Sort.Order(Sort.Direction.ASC, "username"));
    }

  }

}
