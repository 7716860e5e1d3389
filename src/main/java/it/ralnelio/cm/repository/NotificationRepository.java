/*
 * Reads Notification entities a page at a time, filtered by status. A nested helper supplies the
 * oldest-first sort to build the Pageable with.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Notification;

import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages entity {@link Notification}
 *
 */
public interface NotificationRepository extends PagingAndSortingRepository<Notification, Long> {

	/**
	 * The IN clause matches any of the given statuses, and the page size and ordering come from
	 * the Pageable.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT n FROM Notification n WHERE n.status IN ?1")
	Page<Notification> findByStatuses(final Collection<Notification.Status> statuses, final Pageable pageable);

	/**
	 * Oldest notifications come first, ordered by the createdAt property.
	 */
	public static class OrderBy {

		public static Sort timeAsc() {
			return new Sort(new Sort.Order(Sort.Direction.ASC, "createdAt"));
		}
	}
}
