/*
 * Thread-safe FIFO of sync events shared by producers and one or more consumers. add() checks each
 * new event against those already queued under a ReentrantLock and signals on append. head()
 * blocks until an event is present and removes it. Single-item uploads are dropped when a matching
 * bulk upload is queued. A tournament upload replaces a queued poster upload for the same
 * tournament. Otherwise an equal queued event absorbs the newcomer through merge.
 */
package it.ralnelio.cm.remote;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventQueue {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	/**
	 * All access happens under the lock. Waiting uses the Condition, not the queue's own blocking
	 * methods.
	 */
	private final Queue<Event> events;

	private final Lock lock = new ReentrantLock();

	private final Condition notEmpty = lock.newCondition();

	public EventQueue() {
		this.events = new LinkedBlockingQueue<>();
	}

	public void add(final Event e) {
		lock.lock();
		try {
			if (e != null) {
				logger.trace("Adding {}", e);
				// For each queued event the type rules run before the equality check, so the first
				// queued event that triggers any rule decides the outcome.
				for (Event queued : events) {
					if (e.getTask() instanceof UploadLeagueTask) {
						if (queued.getTask() instanceof UploadLeaguesTask) {
							return;
						}
					} else if (e.getTask() instanceof UploadDayTask) {
						if (queued.getTask() instanceof UploadDaysTask) {
							return;
						}
					} else if (e.getTask() instanceof UploadPlayerTask) {
						if (queued.getTask() instanceof UploadPlayersTask) {
							UploadPlayersTask task =(UploadPlayersTask) queued.getTask();
							// A single player upload is dropped only when the queued bulk player
							// task has no day and no league scope, meaning both ids are zero or
							// below.
							if (task.getDayId() <=0 && task.getLeagueId() <= 0) {
								return;
							}
						}
					} else if (e.getTask() instanceof UploadTournamentPosterTask) {
						if (queued.getTask() instanceof UploadTournamentTask) {
							if (((UploadTournamentTask) queued.getTask()).getTournamentId() == ((UploadTournamentPosterTask) e.getTask()).getTournamentId()) {
								return;
							}
						} else if (queued.getTask() instanceof UploadTournamentsTask) {
							return;
						}
					} else  if (e.getTask() instanceof UploadTournamentTask) {
						if (queued.getTask() instanceof UploadTournamentPosterTask) {
							if (((UploadTournamentPosterTask) queued.getTask()).getTournamentId() == ((UploadTournamentTask) e.getTask()).getTournamentId()) {
								// Replacing in place keeps the poster task's position in the
								// queue, and the full tournament upload takes over from it.
								queued.setTask(e.getTask());
								return;
							}
						} else if (queued.getTask() instanceof UploadTournamentsTask) {
							return;
						}
					}
					// Equality here is whatever Event.equals defines. The queued task's merge
					// receives the newcomer, which is then not added.
					if (queued.equals(e)) {
						logger.trace("Event {} already in queue", e);
						queued.getTask().merge(e.getTask());
						return;
					}
				}
				events.add(e);
				// Wakes one thread waiting in head().
				notEmpty.signal();
			}
		} finally {
			lock.unlock();
		}
	}

	public Event head() throws InterruptedException {
		lock.lock();
		try {
			// The loop re-checks after each wake-up, so a spurious or stolen signal goes back to
			// waiting.
			while (events.isEmpty()) {
				notEmpty.await();
			}
			final Event head = events.poll();
			if (head != null) {
				logger.trace("Removing {}", head);
			} else {
				logger.trace("Queue is empty");
			}
			return head;
		} finally {
			lock.unlock();
		}
	}

}
