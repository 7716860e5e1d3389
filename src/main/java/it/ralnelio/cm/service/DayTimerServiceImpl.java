/*
 * Runs the countdown timers of tournament days. Each running day has a scheduled level task,
 * stored in a static map keyed by day id, and that task's remaining delay is the live count of
 * seconds. Play, pause, set, level changes and message edits cancel or read that task, fold its
 * delay into the persisted Day through setRemainingTime, and save the Day. They reschedule when
 * needed, then rebuild the cached DayTimerTO and broadcast it on DayChannel. The trigger reads the
 * saved Day to pick its firing time, so a day is always saved before scheduleTask runs, and
 * scheduleTask is only called for non-cash tournaments.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.stream.DayChannel;
import it.ralnelio.cm.to.DayTimerTO;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("dayTimerService")
public class DayTimerServiceImpl implements DayTimerService {
  private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

  @Resource(name = "messageSource")
  private MessageSource messageSource;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private DayRepository dayRepository;

  @Autowired
  private PerformanceService performanceService;

  @Autowired
  private RegistrationRepository registrationRepository;

  @Autowired
  private PurchaseRepository purchaseRepository;

  @Autowired
  private RewardService rewardService;

  @Autowired
  private TournamentRepository tournamentRepository;

  @Autowired
  private TournamentStatsRepository statsRepository;

  @Autowired
  private TaskExecutor taskExecutor;

  @Autowired
  private TaskScheduler taskScheduler;

  /**
   * Shared by every instance and thread, including the scheduler threads that run level tasks.
   * Iterating its key set needs the map's own lock, so the loops below hold it. Entries are
   * replaced but never removed, so a finished or canceled future can stay here; readers check
   * isDone.
   */
  private static final Map<Long, ScheduledFuture<?>> tasks = Collections.synchronizedMap(Maps.<Long, ScheduledFuture<?>>newHashMap());

  /**
   * Writes a live count of seconds into whichever phase is running: play time if any remains, else
   * pause time. Negative input is clamped to 0. The delta consumed since the last save is also
   * taken off nextPauseTime, floored at 0. Example: remainingTime 600, seconds 450, nextPauseTime
   * 1000 gives delta 150, so remainingTime becomes 450 and nextPauseTime 850. If neither phase has
   * time left, delta stays 0 and only nextPauseTime is touched, by 0.
   */
  private static void setRemainingTime(final Day day, int seconds) {
    int delta = 0;

    if (seconds <= 0) {
      seconds = 0;
    }

    if (day.getRemainingTime() > 0) {
      delta = day.getRemainingTime() - seconds;

      day.setRemainingTime(seconds);
    } else if (day.getRemainingPauseTime() > 0) {
      delta = day.getRemainingPauseTime() - seconds;

      day.setRemainingTime(0);
      day.setRemainingPauseTime(seconds);
    }

    if (day.getNextPauseTime() != null) {
      day.setNextPauseTime(Math.max(0, day.getNextPauseTime() - delta));
    }
  }

  /**
   * Same phase logic as the Day variant, applied to a transfer object for display. It also adds
   * the same delta to the elapsed-time counters, so the elapsed time shown keeps advancing between
   * saves.
   */
  private static void setRemainingTime(final DayTimerTO day, int seconds) {
    int delta = 0;

    if (seconds <= 0) {
      seconds = 0;
    }

    if (day.getRemainingTime() > 0) {
      delta = day.getRemainingTime() - seconds;

      day.setRemainingTime(seconds);
    } else if (day.getRemainingPauseTime() > 0) {
      delta = day.getRemainingPauseTime() - seconds;

      day.setRemainingTime(0);
      day.setRemainingPauseTime(seconds);
    }

    if (day.getNextPauseTime() != null) {
      day.setNextPauseTime(Math.max(0, day.getNextPauseTime() - delta));
    }

    day.setElapsedTime(day.getElapsedTime() + delta);
    day.setElapsedTimeInLevel(day.getElapsedTimeInLevel() + delta);
  }

  @Override
  public Map<Long, Integer> getAllRemainingTimes() {
    final Map<Long, Integer> timers = new HashMap<>();
    final Set<Long> dayIds = DayTimerServiceImpl.tasks.keySet();

    // Iterating a synchronized map's key set without holding its lock can fail on concurrent puts
    // from scheduleTask.
    synchronized (DayTimerServiceImpl.tasks) {
      for (final long id : dayIds) {
        final ScheduledFuture<?> scheduledFuture = DayTimerServiceImpl.tasks.get(id);

        if (scheduledFuture != null && !scheduledFuture.isDone()) {
          // getDelay truncates toward zero, so 2.9 seconds left reports as 2.
          timers.put(id, (int) scheduledFuture.getDelay(TimeUnit.SECONDS));
        }
      }
    }

    return timers;
  }

  @Override
  public List<DayTimerTO> getByDayStatuses(final List<Day.Status> statuses, final int pageNum, final int pageSize) {
    // An empty status list, a negative page number or a negative page size throws
    // IllegalArgumentException before the query runs.
    Preconditions.checkArgument(!statuses.isEmpty());
    Preconditions.checkArgument(pageNum >= 0);
    Preconditions.checkArgument(pageSize >= 0);

    final Page<Day> days = dayRepository.findByTypeAndStatuses(Tournament.Type.tournament, statuses, new PageRequest(pageNum, pageSize));
    final List<DayTimerTO> result = Lists.newArrayListWithExpectedSize(days.getNumberOfElements());

    for (final Day d : days) {
      if (d != null) {
        logger.debug("Getting time of day {} for batch", d);

        // The cached copy reflects the last saved state. The live task delay is layered on top, or
        // the day is shown as stopped when no live task exists.
        final DayTimerTO to = self().getFromCacheOrLoad(d.getId());

        if (to != null) {
          final int time = getTaskRemainingSeconds(d.getId());

          if (time >= 0) {
            setRemainingTime(to, time);
          } else {
            to.setRunning(false);
          }

          result.add(to);
        }
      }
    }

    return result;
  }

  @Override
  public DayTimerTO broadcast(final long dayId) {
    if (dayId <= 0) {
      return null;
    }

    logger.trace("Broadcasting time of day with id {}", dayId);

    // Goes through the proxy so that @CachePut reloads the day from the repository and refreshes
    // the cache before the live seconds are layered on.
    final DayTimerTO to = self().updateCacheAndGet(dayId);

    if (to != null) {
      final int time = getTaskRemainingSeconds(dayId);

      if (time >= 0) {
        setRemainingTime(to, time);
      } else {
        to.setRunning(false);
      }

      // Returns whatever DayChannel.broadcast returns for this transfer object.
      return DayChannel.broadcast(to);
    }

    return null;
  }

  @Override
  public DayTimerTO get(final long dayId) {
    if (dayId <= 0) {
      return null;
    }

    logger.trace("Getting time of day with id {}", dayId);

    final DayTimerTO to = self().getFromCacheOrLoad(dayId);

    if (to != null) {
      final int time = getTaskRemainingSeconds(dayId);

      if (time >= 0) {
        setRemainingTime(to, time);
      } else {
        to.setRunning(false);
      }

      return to;
    }

    return null;
  }

  @Override
  public DayTimerTO set(final long dayId, final int seconds) {
    Preconditions.checkArgument(dayId > 0);

    // The task is canceled before loading, so it cannot fire between the load and the save. A
    // result of 0 or more means the day was running, and it keeps that running state.
    final boolean canceled = cancelTask(dayId) >= 0;
    Day day = dayRepository.findById(dayId);

    if (day == null) {
      return null;
    }

    logger.debug("Setting time of day {} to {}s", day, seconds);

    final Tournament t = day.getTournament();

    // Only the active phase is overwritten. Passing a larger value than the stored one gives a
    // negative delta, which pushes nextPauseTime later.
    setRemainingTime(day, seconds);

    day.setRunning(canceled);
    day = dayRepository.save(day);

    // The trigger takes its delay from the saved remaining time, so the new task counts down from
    // the value just set.
    if (canceled && !t.getType().equals(Tournament.Type.cash)) {
      scheduleTask(dayId);

      logger.debug("Scheduled day{}", day);
    }

    return broadcast(dayId);
  }

  @Override
  public DayTimerTO play(final long dayId) {
    Preconditions.checkArgument(dayId > 0);

    Day day = dayRepository.findById(dayId);

    if (day == null) {
      return null;
    }

    logger.debug("Playing day {}", day);

    final Tournament t = day.getTournament();

    // A live task is kept rather than replaced. Only its current seconds are persisted, so calling
    // play twice does not restart the level.
    final int time = getTaskRemainingSeconds(dayId);

    if (time >= 0) {
      logger.debug("Day {} already scheduled", day);

      setRemainingTime(day, time);
    }

    day.setRunning(true);
    day = dayRepository.save(day);

    // Scheduled only after the save, because the trigger reads the stored remaining time to
    // compute the first firing.
    if (time < 0 && !t.getType().equals(Tournament.Type.cash)) {
      scheduleTask(dayId);

      logger.debug("Scheduled day {}", day);
    }

    return broadcast(dayId);
  }

  @Override
  public DayTimerTO pause(final long dayId) {
    Preconditions.checkArgument(dayId > 0);

    final Day day = dayRepository.findById(dayId);

    if (day == null) {
      return null;
    }

    logger.debug("Pausing day {}", day);

    // cancelTask returns -1 when nothing is running. In that case the stored times stay as they
    // were and the day is simply marked stopped.
    final int time = cancelTask(dayId);

    if (time >= 0) {
      setRemainingTime(day, time);
    }

    day.setRunning(false);

    dayRepository.save(day);

    return broadcast(dayId);
  }

  @Override
  public DayTimerTO gotoNext(final long dayId) {
    // The transactional step returns only the id. The broadcast runs after that proxied call has
    // returned, so the cache reload reads the saved state.
    final Long retId = self().gotoNextInTransaction(dayId);

    return retId != null ? broadcast(retId) : null;
  }

  @Override
  @Transactional
  public Long gotoNextInTransaction(final long dayId) {
    Preconditions.checkArgument(dayId > 0);

    final boolean canceled = cancelTask(dayId) >= 0;
    Day day = dayRepository.findById(dayId);

    if (day == null) {
      return null;
    }

    final Tournament t = day.getTournament();

    Level currLevel = null;
    Level nextLevel = null;

    // The current level is found by number in the tournament's level list, and the next level is
    // the entry that follows it. If no level matches, the checkNotNull below throws.
    for (int i = 0; i < t.getLevels().size(); i++) {
      final Level l = t.getLevels().get(i);

      if (l != null && l.getPk().getNumber() == day.getCurrentLevel()) {
        currLevel = l;

        if (i < t.getLevels().size() - 1) {
          nextLevel = t.getLevels().get(i + 1);
        }

        break;
      }
    }

    Preconditions.checkNotNull(currLevel);

    checkAlerts(day, currLevel);

    // Play time and pause time both left means the level has a break still to run. The day stays
    // on its level and switches to its pause timings instead of advancing.
    if (day.getRemainingTime() > 0 && day.getRemainingPauseTime() > 0) {

      logger.debug("Switching day {} to pause", day);

      day.updateTimings(t.getLevels(), true, false);

      day = dayRepository.save(day);

      if (canceled && !t.getType().equals(Tournament.Type.cash)) {
        scheduleTask(dayId);

        logger.debug("Scheduled pause for day {}", day);
      }

      return dayId;
    }

    // Leaving the last level stops the day and zeroes every counter.
    if (nextLevel == null) {
      day.setRunning(false);
      day.setRemainingTime(0);
      day.setRemainingPauseTime(0);
      day.setNextPauseTime(0);

      dayRepository.save(day);

      return dayId;
    }

    logger.debug("Forwarding day {}", day);

    day.setRunning(canceled);
    // The current level is advanced before the end-of-day checks. A day stopped there is saved
    // already on the next level, waiting to resume.
    day.setCurrentLevel(nextLevel.getPk().getNumber());
    day.updateTimings(t.getLevels(), false, false);

    final Locale locale = LocaleContextHolder.getLocale();

    final List<Day> days = dayRepository.findByTournamentIdAndMajor(t.getId(), day.getMajor(),
        DayRepository.OrderBy.minorAsc());

    // With several days sharing this major number, leaving a level that is a multiple of
    // dailyLevels ends the day once. Example: dailyLevels 6, leaving level 12 stops the day and
    // records lastLevel 12; a later pass with lastLevel set goes on. gotoPreviousInTransaction
    // clears lastLevel again.
    if (days.size() > 1 && currLevel.getPk().getNumber() % t.getDailyLevels() == 0 && day.getLastLevel() == null) {
      day.setRunning(false);
      day.setLastLevel(currLevel.getPk().getNumber());
      day.setMessage(messageSource.getMessage("ui.endOfDayMsg", null, locale));

      dayRepository.save(day);

      // Multi-room tournaments stop at each daily boundary before the fusion major and zero both
      // counters. There is no lastLevel guard here, so this stop applies on every such boundary.
      return dayId;
    } else if (t.getMultiRoomId() != null && t.getMultiRoomId() > 0 &&
        day.getMajor() < t.getFusionDayMajor() && currLevel.getPk().getNumber() % t.getDailyLevels() == 0) {

      day.setRunning(false);
      day.setRemainingTime(0);
      day.setRemainingPauseTime(0);
      day.setLastLevel(currLevel.getPk().getNumber());
      day.setMessage(messageSource.getMessage("ui.endOfDayMsg", null, locale));

      dayRepository.save(day);

      return dayId;
    } else {
      final Day nextDay = dayRepository.findUnique(t.getId(), day.getMajor(), day.getMinor() + 1);

      // When the first flight with no following flight leaves the last registration level, rewards
      // are recalculated on the executor, on a tournament read there, outside this transaction.
      if (nextDay == null && day.getMinor() <= 0 && day.getRegisterUntil() + 1 == nextLevel.getPk().getNumber()) {
        taskExecutor.execute(new CatcherTask(() -> filterReturnsAndUpdateRewards(tournamentRepository.findById(t.getId()))));
      }
    }

    final Day updated = dayRepository.save(day);

    // Rescheduling follows the save, so the new task's trigger sees the next level's timings.
    if (canceled && !t.getType().equals(Tournament.Type.cash)) {
      scheduleTask(dayId);

      logger.debug("Scheduled day {}", updated);
    }

    return dayId;
  }

  @Override
  public DayTimerTO gotoPrevious(final long dayId) {
    // Same split as gotoNext: the state change commits in the proxied call, and the broadcast
    // follows it.
    final Long retId = self().gotoPreviousInTransaction(dayId);

    return retId != null ? broadcast(retId) : null;
  }

  @Override
  @Transactional
  public Long gotoPreviousInTransaction(final long dayId) {
    Preconditions.checkArgument(dayId > 0);

    final boolean canceled = cancelTask(dayId) >= 0;
    final Day day = dayRepository.findById(dayId);

    if (day == null) {
      return null;
    }

    final Tournament t = day.getTournament();

    Level currLevel = null;
    Level prevLevel = null;

    for (int i = 0; i < t.getLevels().size(); i++) {
      final Level l = t.getLevels().get(i);

      if (l != null && l.getPk().getNumber() == day.getCurrentLevel()) {
        currLevel = l;

        // A previous level is chosen only while play time remains or the current level has no
        // break. A day sitting in its break stays on its level and only gets its play timings
        // reset.
        if (i > 0 && (day.getRemainingTime() > 0
            || currLevel.getBreakMinutes() <= 0)) {
          prevLevel = t.getLevels().get(i - 1);
        }

        break;
      }
    }

    Preconditions.checkNotNull(currLevel);

    logger.debug("Backwarding day {}", day);

    if (prevLevel != null) {
      day.setCurrentLevel(prevLevel.getPk().getNumber());
      // Clearing lastLevel re-arms the end-of-day stop in gotoNextInTransaction for the level
      // being returned to.
      day.setLastLevel(null);
    }

    // If the previous level has a break, the day lands in that level's pause phase rather than at
    // the start of its play time.
    if (prevLevel != null && prevLevel.getBreakMinutes() > 0) {
      logger.debug("Switching day {} to pause", day);

      day.updateTimings(t.getLevels(), true, false);
    } else {
      day.updateTimings(t.getLevels(), false, false);
    }

    day.setRunning(canceled);

    final Day updated = dayRepository.save(day);

    if (canceled && !t.getType().equals(Tournament.Type.cash)) {
      scheduleTask(dayId);

      logger.debug("Scheduled day {}", updated);
    }

    return dayId;
  }

  @Override
  public DayTimerTO setMessage(final long dayId, final String message, final boolean setTicker) {
    Preconditions.checkArgument(dayId > 0);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(message));

    final Day day = dayRepository.findById(dayId);

    if (day == null) {
      return null;
    }

    logger.debug("Setting {} '{}' for day {}", setTicker ? "ticker" : "message",
        message, day);

    if (setTicker) {
      day.setTicker(message);
    } else {
      day.setMessage(message);
    }

    // The live seconds are persisted alongside the text, so saving the edited day does not roll
    // the stored clock back to its last saved value. The task itself keeps running.
    final int time = getTaskRemainingSeconds(dayId);

    if (time >= 0) {
      setRemainingTime(day, time);
    } else {
      day.setRunning(false);
    }

    dayRepository.save(day);

    return broadcast(dayId);
  }

  @Override
  public DayTimerTO clearMessage(final long dayId, final boolean clearTicker) {
    Preconditions.checkArgument(dayId > 0);

    final Day day = dayRepository.findById(dayId);

    if (day == null) {
      return null;
    }

    logger.debug("Clearing {} for day {}", clearTicker ? "ticker" : "message", day);

    if (clearTicker) {
      day.setTicker(null);
    } else {
      day.setMessage(null);
    }

    // Same clock handling as setMessage, so clearing text leaves the running timer intact.
    final int time = getTaskRemainingSeconds(dayId);

    if (time >= 0) {
      setRemainingTime(day, time);
    } else {
      day.setRunning(false);
    }

    dayRepository.save(day);

    return broadcast(dayId);
  }

  @Override
  public void pauseAll() {
    final Set<Long> dayIds = DayTimerServiceImpl.tasks.keySet();

    // Holding the map lock during the loop also blocks scheduleTask from other threads until every
    // day is paused.
    synchronized (DayTimerServiceImpl.tasks) {
      for (final long id : dayIds) {
        final int time = cancelTask(id);

        if (time >= 0) {
          final Day day = dayRepository.findById(id);

          setRemainingTime(day, time);

          day.setRunning(false);

          dayRepository.save(day);
        }
      }
    }
  }

  @Override
  @Transactional
  public void updateByTournament(final long tournamentId) {
    Preconditions.checkArgument(tournamentId > 0);

    final List<Day> days = dayRepository.findByTournamentId(tournamentId, DayRepository.OrderBy.majorAscAndMinorAsc());
    final Tournament t = tournamentRepository.findById(tournamentId);

    if ((days == null) || (t == null)) {
      return;
    }

    for (Day day : days) {
      if ((day != null) && Objects.equal(day.getStatus(), Day.Status.active)) {
        // The running state is recorded before pause() cancels the task, so it can be restored
        // afterwards.
        final boolean canceled = getTaskRemainingSeconds(day.getId()) >= 0;

        logger.debug("Updating day {} after a tournament change.", day);

        final DayTimerTO timer = pause(day.getId());
        int time = 0;

        if (timer != null) {
          // The paused timer carries the live seconds of whichever phase was active. They are
          // reapplied after the timings are rebuilt from the changed levels.
          time = timer.getRemainingTime() > 0 ? timer.getRemainingTime() : timer.getRemainingPauseTime();
        }

        day.setRunning(canceled);
        // The day stays in pause mode only if its play time is over and pause time remains;
        // otherwise play timings are rebuilt.
        day.updateTimings(t.getLevels(), day.getRemainingTime() <= 0 && day.getRemainingPauseTime() > 0, true);
        setRemainingTime(day, time >= 0 ? time : day.getRemainingTime());

        day = dayRepository.save(day);

        if (canceled) {
          // play() reschedules from the newly saved timings and broadcasts the result.
          play(day.getId());
        }
      }
    }
  }

  @Override
  @Cacheable(value = "dayTimersCache", key = "#dayId", sync = true)
  public DayTimerTO getFromCacheOrLoad(final long dayId) {
    if (dayId <= 0) {
      return null;
    }

    final Day day = dayRepository.findById(dayId);

    if (day != null) {
      final DayTimerTO result = new DayTimerTO(day, statsRepository, registrationRepository, purchaseRepository);

      logger.trace("Loaded cached timer for day {}: play={}, time={}, pause_time={}, next_pause={}, elapsed={}",
          day, result.isRunning(), result.getRemainingTime(), result.getRemainingPauseTime(),
          result.getNextPauseTime(), result.getElapsedTime());

      return result;
    }

    return null;
  }

  @Override
  @CachePut(value = "dayTimersCache", key = "#dayId")
  public DayTimerTO updateCacheAndGet(final long dayId) {
    if (dayId <= 0) {
      return null;
    }

    final Day day = dayRepository.findById(dayId);

    if (day != null) {
      final DayTimerTO result = new DayTimerTO(day, statsRepository, registrationRepository, purchaseRepository);

      logger.trace("Updated cached timer for day {}: play={}, time={}, pause_time={}, next_pause={}, elapsed={}",
          day, result.isRunning(), result.getRemainingTime(), result.getRemainingPauseTime(),
          result.getNextPauseTime(), result.getElapsedTime());

      return result;
    }

    return null;
  }

  /**
   * An alert-flagged addition whose upper limit equals the current level sets a type-specific
   * message. This only happens when the level has no break or play time still remains, so it fires
   * once, when play ends. When several additions match, the last one in the list wins.
   */
  private void checkAlerts(final Day day, final Level currLevel) {
    final Tournament t = day.getTournament();

    for (final Purchasable add : t.getAdditions()) {
      if (add != null && add.isAlert() &&
          day.getCurrentLevel() == add.getUpperLimit() &&
          (currLevel.getBreakMinutes() <= 0 || day.getRemainingTime() > 0)) {
        final Locale locale = LocaleContextHolder.getLocale();
        String msgKey = null;

        switch (add.getType()) {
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

        day.setMessage(messageSource.getMessage(msgKey, null, locale));
      }
    }
  }

  /**
   * The order is fixed: returns and repeated entries are filtered first, then rewards are
   * recalculated, then eliminated players' rewards are updated from them.
   */
  private void filterReturnsAndUpdateRewards(final Tournament t) {
    performanceService.filterReturnsAndRepeatedEntries(t, null);
    rewardService.recalculateRewards(t);
    performanceService.updateRewardsForEliminated(t.getId());
  }

  /**
   * Returns -1 when no live task exists; 0 or more means the day is running.
   */
  int getTaskRemainingSeconds(final long dayId) {
    final ScheduledFuture<?> scheduledFuture = tasks.get(dayId);

    if (scheduledFuture != null && !scheduledFuture.isDone()) {
      return (int) scheduledFuture.getDelay(TimeUnit.SECONDS);
    } else {
      return -1;
    }
  }

  int cancelTask(final long dayId) {
    final ScheduledFuture<?> scheduledFuture = DayTimerServiceImpl.tasks.get(dayId);

    if (scheduledFuture != null && !scheduledFuture.isDone()) {
      // The delay is read after the cancel, so it gives the seconds that were left when the task
      // stopped. After the cancel, isDone is true and later lookups return -1.
      scheduledFuture.cancel(true);

      final int time = (int) scheduledFuture.getDelay(TimeUnit.SECONDS);

      logger.debug("Task for day {} canceled with {}s remaining", dayId, time);

      return time;
    } else {
      return -1;
    }
  }

  // Only the task stored last for a day stays live; a replaced live task is canceled without
  // interrupting it, since it may be the level task that is running this very change.
  private void scheduleTask(final long dayId) {
    // The trigger computes the first run from the saved day. If the scheduler returns null because
    // the trigger has no time, the map holds null, which the readers treat as no live task.
    final ScheduledFuture<?> previous = tasks.put(dayId, taskScheduler.schedule(new CatcherTask(new LevelTask(dayId)), new LevelTrigger(dayId)));

    if (previous != null && !previous.isDone()) {
      previous.cancel(false);
    }
  }

  // Proxied bean, so that the cache and transaction annotations apply to internal calls.
  private DayTimerService self() {
    return applicationContext.getBean(DayTimerService.class);
  }

  /**
   * When the delay expires this calls gotoNext, which advances or pauses the day, saves it,
   * reschedules it and broadcasts it.
   */
  private class LevelTask implements Runnable {
    private final Long dayId;

    LevelTask(Long dayId) {
      this.dayId = dayId;
    }

    @Override
    public void run() {
      logger.debug("Going to next level of the day.");

      gotoNext(dayId);
    }
  }

  /**
   * The scheduler consults this for the first run and for any later run. It reads the day fresh
   * from the repository each time.
   */
  private class LevelTrigger implements Trigger {
    private final Long dayId;

    LevelTrigger(Long dayId) {
      this.dayId = dayId;
    }

    @Override
    public Date nextExecutionTime(final TriggerContext triggerContext) {
      final Day day = dayRepository.findById(dayId);

      if (day == null) {
        return null;
      }

      // Remaining play time is used first, then pause time. Example: remainingTime 0 and
      // remainingPauseTime 300 fire five minutes from now.
      int duration = day.getRemainingTime();

      if (duration <= 0) {
        logger.debug("Scheduling a pause for day {}.", day);

        duration = day.getRemainingPauseTime();
      }

      if (duration > 0) {
        logger.debug("Scheduling {} seconds for day {}.", duration, day);

        return new DateTime().plusSeconds(duration).toDate();
      }

      // Returning null ends scheduling for this task, as happens when the day is gone or both
      // counters are zero.
      return null;
    }
  }
}
