/*
 * Queues one upload task per uploadable day, up to 100 per run ordered by start time descending,
 * and queues a new copy of itself while more days remain.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.DayRepository;

import lombok.EqualsAndHashCode;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

@EqualsAndHashCode(callSuper = true, exclude = {"dayRepository"})
final class UploadDaysTask extends AbstractTask<Void> {

	private final DayRepository dayRepository;
	
	private UploadDaysTask() {
		super();
		dayRepository = (DayRepository) AppContext.getBean("dayRepository");
	}
	
	public static UploadDaysTask of() {
		return new UploadDaysTask();
	}

	@Override
	public Void execute() {
		// Each run asks for page 0, and the follow-up task queued below also asks for page 0.
		Page<Day> page = dayRepository.findUploadable(new PageRequest(0, 100, DayRepository.OrderBy.startTimeDesc()));
		for (Day day : page.getContent()) {
			// The uploads themselves run later as separate queued events.
			getEventQueue().add(Event.of(UploadDayTask.of(day.getId(), true)));
		}
		if (page.hasNext()) {
			// This is reached only when more than 100 uploadable days matched.
			getEventQueue().add(Event.of(new UploadDaysTask()));
		}
		return null;
	}
}
