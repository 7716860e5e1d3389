/*
 * Declares the operations on per-day timers: nearly all are keyed by day id and return the
 * resulting DayTimerTO. It also covers bulk actions (pause all, update by tournament), cache
 * lookup and refresh, and next/previous variants that return a Long.
 */
package it.ralnelio.cm.service;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.to.DayTimerTO;

import java.util.List;
import java.util.Map;

public interface DayTimerService {

	Map<Long, Integer> getAllRemainingTimes();
	
	/**
	 * offset and limit page through the timers whose day has one of the given statuses.
	 */
	List<DayTimerTO> getByDayStatuses(List<Day.Status> dayStatuses, int offset, int limit);

	DayTimerTO broadcast(long dayId);
	
	DayTimerTO get(long dayId);
	
	DayTimerTO set(long dayId, int remainingSeconds);

	DayTimerTO play(long dayId);
	
	DayTimerTO pause(long dayId);

	DayTimerTO gotoNext(long dayId);
	
	DayTimerTO gotoPrevious(long dayId);

	DayTimerTO setMessage(long dayId, String text, boolean scrolling);
	
	DayTimerTO clearMessage(long dayId, boolean removeTextOnly);

	void pauseAll();
	
	void updateByTournament(long tournamentId);
	
	DayTimerTO getFromCacheOrLoad(long dayId);
	
	DayTimerTO updateCacheAndGet(long dayId);

	Long gotoNextInTransaction(long dayId);

	Long gotoPreviousInTransaction(long dayId);

}
