/*
 * Manages level-based countdown timers: it stores timers with their levels and purchasables, and
 * drives each running countdown with one scheduled task per timer id, kept in a static map.
 * Operations that change time or level first cancel any live task, take its result as whether the
 * timer was running, save the new state, and reschedule only in that case. The trigger computes
 * each fire time from the stored remaining seconds; when the task fires it advances to the next
 * level and restarts the countdown unless an alert message was raised.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import it.ralnelio.cm.data.Timer;
import it.ralnelio.cm.data.TimerLevel;
import it.ralnelio.cm.data.TimerPurchasable;
import it.ralnelio.cm.data.ViewerLayout;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.repository.TimerRepository;
import it.ralnelio.cm.repository.ViewerLayoutRepository;
import it.ralnelio.cm.stream.TimerChannel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TimerService {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Resource(name = "messageSource")
	private MessageSource messageSource;
	
	@Autowired
	private TimerRepository timerRepository;
	@Autowired
	private TaskScheduler taskScheduler;
	@Autowired
	private ViewerLayoutRepository viewerLayoutRepository;
	
	/**
	 * Keys are timer ids; an entry counts as running only while its future is not done. The map is
	 * synchronized because scheduler threads running LevelTask and request threads both read and
	 * write it.
	 */
	private static final Map<Long, ScheduledFuture<?>> tasks = Collections.synchronizedMap(Maps.newHashMap());
	
	public Map<Long, Integer> getAllRemainingTimes() {
		Map<Long, Integer> timers = new HashMap<Long, Integer>();
		Set<Long> dayIds = tasks.keySet(); 
		// Iterating the key set view must hold the map's own lock, as Collections.synchronizedMap
		// requires.
		synchronized (tasks) {
			for(long id : dayIds) {
				ScheduledFuture<?> scheduledFuture = tasks.get(id);
				if (scheduledFuture != null && !scheduledFuture.isDone()) {
					timers.put(id, (int) scheduledFuture.getDelay(TimeUnit.SECONDS));
				}
			}
		}
		return timers;
	}
	
	@Transactional
	public Timer create(Timer t) {
		Preconditions.checkNotNull(t);
		t.setId(0L);
		t.sortLevels();
		// Falls back to the layout with id 1 when none is given or the given id is not found.
		ViewerLayout vl = t.getViewerLayout() != null ? viewerLayoutRepository.findById(t.getViewerLayout().getId()) : null;
		if (vl == null) {
			vl = viewerLayoutRepository.findById(1L);
		}
		t.setViewerLayout(vl);
		// Purchasables and levels are detached before the first save and re-added to the saved
		// instance afterwards, which is then saved again with its children.
		List<TimerPurchasable> purchasables = t.getPurchasables();
		t.setPurchasables(Collections.emptyList());
		List<TimerLevel> levels = t.getLevels();
		t.setLevels(Collections.emptyList());
		Timer neww = insert(t);
		Preconditions.checkNotNull(neww);
		for (TimerPurchasable p : purchasables){
			if (p != null){
				p.setId(0L);
				neww.addPurchasable(p);
			}
		}
		// Holds the first non-null level's minutes converted to seconds; it stays -1 when there
		// are no levels.
		int firstLevelMinutes = -1;
		for (TimerLevel l : levels){
			if (l != null){
				l.checkPause();
				neww.addLevel(l);
				if (firstLevelMinutes < 0) {
					firstLevelMinutes = l.getMinutes()*60;
				}
			}
		}
		// A positive remaining time from the input wins; otherwise the first level's length is
		// used, so a first level of 15 minutes gives 900.
		neww.setRemainingTime(t.getRemainingTime() > 0 ? t.getRemainingTime() : firstLevelMinutes);
		return timerRepository.save(neww);
	}
	
	@Transactional
	public Timer update(Timer t) {
		Preconditions.checkNotNull(t);
		Timer old = null;
		if (t.getId() != null && t.getId() > 0){
			old = timerRepository.findOne(t.getId());
		}
		Preconditions.checkNotNull(old);
		t.sortLevels();
		old.update(t);
		if (t.getViewerLayout() != null && !t.getViewerLayout().getId().equals(old.getViewerLayout().getId())){
			old.setViewerLayout(viewerLayoutRepository.findById(t.getViewerLayout().getId()));
		}
		if (old.getViewerLayout() == null) {
			old.setViewerLayout(viewerLayoutRepository.findById(1L));
		}

		List<TimerPurchasable> purchasables = new ArrayList<TimerPurchasable>();
		// Incoming purchasables are matched to stored ones with indexOf, that is by equals; a
		// match with a positive id is updated field by field, and anything else is treated as new,
		// with id 0 and linked to the stored timer.
		for (TimerPurchasable p : t.getPurchasables()) {
			if (p != null) {
				int i = old.getPurchasables().indexOf(p);
				TimerPurchasable tmp;
				if (i >= 0 && p.getId() > 0){
					tmp = old.getPurchasables().get(i);
					tmp.setType(p.getType());
					tmp.setAmount(p.getAmount());
					tmp.setFee(p.getFee());
					tmp.setPoints(p.getPoints());
					tmp.setLowerLimit(p.getLowerLimit());
					tmp.setUpperLimit(p.getUpperLimit());
					tmp.setAlert(p.isAlert());
					tmp.setNum(p.getNum());
				} else {
					tmp = p;
					tmp.setId(0L);
					tmp.setTimer(old);
				}
				// An entry with no positive amount, fee, points or count and no limits is left out
				// of the list, so it is dropped from the timer.
				if (tmp.getAmount().compareTo(BigDecimal.ZERO) > 0 || tmp.getFee().compareTo(BigDecimal.ZERO) > 0 || tmp.getPoints() > 0 || tmp.getNum() > 0 
						|| tmp.getLowerLimit() != null || tmp.getUpperLimit() != null) {
					purchasables.add(tmp);
				}
			}
		}
		old.setPurchasables(purchasables);
		// Levels follow the same match-or-add rule, and stored levels absent from the input are
		// then removed.
		for (TimerLevel l : t.getLevels()){
			if (l != null){
				l.checkPause();
				int i = old.getLevels().indexOf(l);
				if (i >= 0){
					TimerLevel oldL = old.getLevels().get(i);
					oldL.setNumber(l.getNumber());
					oldL.setAnte(l.getAnte());
					oldL.setSmallBlind(l.getSmallBlind());
					oldL.setBigBlind(l.getBigBlind());
					oldL.setMinutes(l.getMinutes());
					oldL.setPause(l.isPause());
				} else {
					l.setId(0L);
					old.addLevel(l);
				}
			}
		}
		List<TimerLevel> levelsToDelete = new ArrayList<TimerLevel>(); 
		for (TimerLevel l : old.getLevels()){
			if (!t.getLevels().contains(l)){
				levelsToDelete.add(l);
			}
		}
		old.removeLevels(levelsToDelete);
		old.sortLevels();
		// Renumbers after sorting: regular levels count up from 1 and a pause repeats the number
		// of the level before it, so level, level, pause, level become 1, 2, 2, 3; a leading pause
		// gets 0.
		int n = 0, i;
		for (TimerLevel l : old.getLevels()){
			l.setNumber(i = l.isPause() ? n : ++n);
		}
		// Unlike create, the input's remaining time is copied as is, even when it is zero.
		old.setRemainingTime(t.getRemainingTime());
		return timerRepository.save(old);
	}

	public void delete(long timerId) {
		Preconditions.checkArgument(timerId > 0);
		timerRepository.delete(timerId);
	}

	public long getCount() {
		return timerRepository.count();
	}

	public Page<Timer> getAll(int pageNum, int pageSize) {
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);
		return timerRepository.findAll(new PageRequest(pageNum, pageSize, TimerRepository.OrderBy.nameAsc()));
	}

	public Timer get(long timerId) {
		Preconditions.checkArgument(timerId > 0);
		Timer timer =  timerRepository.findOne(timerId);
		if (timer == null) {
			return null;
		}
		logger.debug("Getting timer {}", timer);
		// A live task's delay overrides the stored remaining time; without one, the returned timer
		// is marked not running, and this change is not saved.
		int time = getTaskRemainingSeconds(timerId);
		if (time >= 0) {
			timer.setRemainingTime(time);
		} else {
			timer.setRunning(false);
		}
		logger.trace("Remaining of timer {}: {}s", timer, time);
		return timer;
	}
	
	public Timer setTime(long timerId, int seconds) {
		Preconditions.checkArgument(timerId > 0);
		// Cancelling reveals whether the timer was running; in that case it is rescheduled so the
		// countdown continues from the new value.
		boolean canceled = cancelTask(timerId) >= 0;
		Timer timer =  timerRepository.findOne(timerId);
		if (timer == null) {
			return null;
		}
		logger.debug("Setting timer {} to {}s", timer, seconds);
		timer.setRunning(canceled);
		timer.setRemainingTime(seconds);
		timer = timerRepository.save(timer);
		if (canceled) {
			schedule(timer);
		}
		return timer;
	}
	
	public Timer play(long timerId) {
		Preconditions.checkArgument(timerId > 0);
		Timer timer =  timerRepository.findOne(timerId);
		if (timer == null) {
			return null;
		}
		logger.debug("Playing timer {}", timer);
		int time = getTaskRemainingSeconds(timerId);
		// An already scheduled timer is returned with its live remaining time, and nothing is
		// saved or rescheduled.
		if (time >= 0) {
			logger.debug("Timer {} already scheduled", timer);
			timer.setRemainingTime(time);
			return timer;
		} 
		timer.setRunning(true);
		timer = timerRepository.save(timer);
		schedule(timer);
		return timer;
	}
	
	public Timer pause(long timerId) {
		Preconditions.checkArgument(timerId > 0);
		Timer timer =  timerRepository.findOne(timerId);
		if (timer == null) {
			return null;
		}
		logger.debug("Pausing timer {}", timer);
		// The delay left on the cancelled task becomes the stored time, so a later play resumes
		// from there; without a live task the stored time is kept.
		int time = cancelTask(timerId);
		if (time >= 0){
			timer.setRemainingTime(time);
		}
		timer.setRunning(false);
		return timerRepository.save(timer);
	}
	
	@Transactional
	public Timer setLevel(long timerId, long levelId) {
		Preconditions.checkArgument(timerId > 0);
		Preconditions.checkArgument(levelId > 0);
		boolean canceled = cancelTask(timerId) >= 0;
		Timer timer =  timerRepository.findOne(timerId);
		if (timer == null) {
			return null;
		}
		
		int nextLevelIndex = -1;
		// levelId is an entity id, while the timer stores the list index of the found level as its
		// current level.
		for (int i = 0; i < timer.getLevels().size(); i++) {
			TimerLevel curr = timer.getLevels().get(i);
			if (Objects.equals(curr.getId(), levelId)) {
				nextLevelIndex = i;
				break;
			}
		}
		TimerLevel nextLevel = nextLevelIndex >= 0 ? timer.getLevels().get(nextLevelIndex) : null;
		if (nextLevel == null) { // level not found: stop the timer
			timer.setRunning(false);
			timer.setRemainingTime(0);
			return timerRepository.save(timer);
		}
		logger.debug("Changing timer {} level to {}", timer, nextLevel);
		timer.setRunning(canceled);
		timer.setCurrentLevel(nextLevelIndex);
		// The chosen level starts from its full length; the timer stays running only if a task was
		// cancelled above.
		timer.setRemainingTime(nextLevel.getMinutes()*60);
		timer = timerRepository.save(timer);
		if (canceled) {
			schedule(timer);
		}
		return timer;
	}
	
	@Transactional
	public Timer gotoNext(long timerId) {
		Preconditions.checkArgument(timerId > 0);
		boolean canceled = cancelTask(timerId) >= 0;
		Timer timer =  timerRepository.findOne(timerId);
		if (timer == null) {
			return null;
		}
		
		int currLevelIndex = -1, nextLevelIndex = -1;
		// An out-of-range current level counts as none, so the next level becomes index 0. With 3
		// levels and current index 2 there is no next level, and the timer stops at zero.
		if (timer.getCurrentLevel() >= 0 && timer.getCurrentLevel() < timer.getLevels().size()){
			currLevelIndex = timer.getCurrentLevel();
		}
		if (currLevelIndex < (timer.getLevels().size() - 1)) {
			nextLevelIndex = currLevelIndex + 1; 
		}
		
		if (currLevelIndex >= 0) {
			TimerLevel currLevel = timer.getLevels().get(currLevelIndex);
			Preconditions.checkNotNull(currLevel);
			checkAlerts(timer, currLevel);
		}
		
		TimerLevel nextLevel = nextLevelIndex >= 0 ? timer.getLevels().get(nextLevelIndex) : null;
		if (nextLevel == null) { // levels are finished: stop the timer
			timer.setRunning(false);
			timer.setRemainingTime(0);
			return timerRepository.save(timer);
		}
		logger.debug("Forwarding timer {}", timer);
		timer.setRunning(canceled);
		timer.setCurrentLevel(nextLevelIndex);
		timer.setRemainingTime(nextLevel.getMinutes()*60);
		timer = timerRepository.save(timer);
		if (canceled) {
			schedule(timer);
		}
		return timer;
	}
	
	@Transactional
	public Timer gotoPrevious(long timerId) {
		Preconditions.checkArgument(timerId > 0);
		boolean canceled = cancelTask(timerId) >= 0;
		Timer timer =  timerRepository.findOne(timerId);
		if (timer == null) {
			return null;
		}
		
		int currLevelIndex = -1, prevLevelIndex = -1;
		if (timer.getCurrentLevel() >= 0 && timer.getCurrentLevel() < timer.getLevels().size()){
			currLevelIndex = timer.getCurrentLevel();
		}
		// Index 0 has no previous level, so moving back from the first level stops the timer.
		if (currLevelIndex > 0) {
			prevLevelIndex = currLevelIndex - 1; 
		}
		
		if (currLevelIndex >= 0) {
			TimerLevel currLevel = timer.getLevels().get(currLevelIndex);
			Preconditions.checkNotNull(currLevel);
			checkAlerts(timer, currLevel);
		}
		
		TimerLevel prevLevel = prevLevelIndex >= 0 ? timer.getLevels().get(prevLevelIndex) : null;
		if (prevLevel == null) { // no previous level: stop the timer
			timer.setRunning(false);
			timer.setRemainingTime(0);
			return timerRepository.save(timer);
		}
		logger.debug("Backwarding timer {}", timer);
		timer.setRunning(canceled);
		timer.setCurrentLevel(prevLevelIndex);
		timer.setRemainingTime(prevLevel.getMinutes()*60);
		timer = timerRepository.save(timer);
		if (canceled) {
			schedule(timer);
		}
		return timer;
	}
	
	/**
	 * Sets the timer's message when a purchasable is flagged for alert, its upper limit equals the
	 * number of the level being left, and that level is not a pause. Types ao, rb and dc select
	 * message keys resolved in the current request locale; a later match overwrites an earlier
	 * one.
	 */
	private void checkAlerts(Timer timer, TimerLevel currLevel) {
		for (TimerPurchasable p : timer.getPurchasables()) {
			if (p != null && p.isAlert() && p.getUpperLimit() != null && p.getUpperLimit().intValue() == currLevel.getNumber() && !currLevel.isPause()){
				Locale locale = LocaleContextHolder.getLocale();
				String msgKey = null;
				switch (p.getType()) {
					case ao:
						msgKey = "ui.addOnMsg";
						break;
					case rb:
						msgKey = "ui.rebuyMsg";
						break;
					case dc:
						msgKey = "ui.doubleChanceMsg";
						break;
					default:
						break;
				}
				timer.setMessage(messageSource.getMessage(msgKey, null, locale));
			}
		}
	}
	
	/**
	 * Returns the live task's delay in seconds, or -1 when no task exists or it is done; callers
	 * read -1 as not running.
	 */
	int getTaskRemainingSeconds(long timerId) {
		ScheduledFuture<?> scheduledFuture = tasks.get(timerId);
		if (scheduledFuture != null && !scheduledFuture.isDone()) {
			return (int) scheduledFuture.getDelay(TimeUnit.SECONDS);
		}
		return -1;
	}
	
	/**
	 * Nothing is scheduled when DongleHelper.getDongleHid() returns null, yet callers have already
	 * saved the timer as running. A new future replaces any earlier map entry for the same id.
	 */
	void schedule(Timer t) {
		if (DongleHelper.getDongleHid() != null) {
			tasks.put(t.getId(), taskScheduler.schedule(new CatcherTask(new LevelTask(t.getId())), new LevelTrigger(t.getId())));
			logger.debug("Scheduled timer {}", t);
		}
	}
	
	/**
	 * Cancels a live task and returns the delay it had left, in seconds, or -1 if none was live;
	 * the future stays in the map but counts as done afterwards.
	 */
	int cancelTask(long timerId) {
		ScheduledFuture<?> scheduledFuture = tasks.get(timerId);
		if (scheduledFuture != null && !scheduledFuture.isDone()) {
			scheduledFuture.cancel(true);
			int time = (int) scheduledFuture.getDelay(TimeUnit.SECONDS); 
			logger.debug("Task for timer {} canceled with {}s remaining", timerId, time);
			return time;
		}
		return -1;
	}
	
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	Timer insert(Timer t) {
		return timerRepository.save(t);
	}
	
	private class LevelTrigger implements Trigger {
		
		private final Long timerId;

		LevelTrigger(Long timerId) {
			this.timerId = timerId;
		}

		/**
		 * Reads the stored remaining time on each call. A missing timer or a non-positive time
		 * returns null, which ends the schedule; otherwise the next run is that many seconds from
		 * now.
		 */
		@Override
		public Date nextExecutionTime(TriggerContext triggerContext) {
			Timer timer = timerRepository.findOne(timerId);
			if (timer == null) {
				return null;
			}
			int duration = timer.getRemainingTime();
			if (duration > 0) {
				logger.debug("Scheduling {} seconds for timer {}.", duration, timer);
				return new DateTime().plusSeconds(duration).toDate();
			}
			return null;
		}
	}

	private class LevelTask implements Runnable {

		private final Long timerId;
		
		LevelTask(Long timerId) {
			this.timerId = timerId;
		}

		@Override
		public void run() {
			logger.debug("Going to next level of the timer.");
			Timer timer = gotoNext(timerId);
			if (timer != null && Strings.isNullOrEmpty(timer.getMessage())) {
				logger.debug("Playing next level of the timer.");
				timer = play(timerId);
				if (timer != null) {
					TimerChannel.broadcast(timer);
				}
			}
		}
		
	}
}
