/*
 * Lists, saves, reads and deletes notifications through the repository. Lists come back as pages
 * sorted by time ascending and can be filtered by status. Saving copies the given object onto the
 * stored row, or onto a new entity, inside a transaction.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Notification;
import it.ralnelio.cm.repository.NotificationRepository;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NotificationService {

	@Autowired
	private NotificationRepository notificationRepository;

	public Page<Notification> getAll(Collection<Notification.Status> statuses, int pageNum, int pageSize) {
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);

		// The sort comes from the repository's timeAsc ordering, so each page comes out oldest
		// first.
		Pageable pageable = new PageRequest(pageNum, pageSize, NotificationRepository.OrderBy.timeAsc());

		// A null or empty status set means no filter, so every notification is paged.
		return statuses == null || statuses.isEmpty() ? notificationRepository.findAll(pageable)
				: notificationRepository.findByStatuses(statuses, pageable);
	}

	@Transactional
	public Notification save(Notification n) {
		Preconditions.checkNotNull(n);

		Notification old = null;
		// A null or non-positive id is treated as new, and no lookup is made.
		if ((n.getId() != null) && (n.getId() > 0)) {
			old = notificationRepository.findOne(n.getId());
		}

		if (old == null) {
			old = new Notification();
		}
		// Copies the fields of n onto the loaded or new entity, so the entity that gets saved is
		// this one and not the caller's object.
		old.update(n);

		return notificationRepository.save(old);
	}

	public void delete(long notificationId) {
		Preconditions.checkArgument(notificationId > 0);

		notificationRepository.delete(notificationId);
	}

	public Notification get(long notificationId) {
		Preconditions.checkArgument(notificationId > 0);

		return notificationRepository.findOne(notificationId);
	}
}
