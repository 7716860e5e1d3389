package it.ralnelio.cm.remote;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of the EventQueue, carrying the task to run. Equality is the task's, so the queue finds
 * an equal queued event and merges the new task into it; setTask lets a queued event take over a
 * task that covers its own.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor(staticName = "of", access = AccessLevel.PACKAGE)
final class Event {

	private AbstractTask<?> task;

}
