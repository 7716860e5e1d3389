/*
 * Connects local club data to the remote service. Most upload and delete calls only build a task,
 * wrap it in an Event and add it to the shared EventQueue. A single EventConsumerTask, started by
 * start on senderExecutor, takes events off that queue and runs their tasks one after another. The
 * two downloads and the two hide calls instead run their task at once on the caller's thread and
 * return its result. Every call returns early when DongleHelper reports no dongle id, except
 * uploadClub and the club part of uploadAll.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.util.ServiceUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.platform.AppException;
import it.ralnelio.cm.platform.DongleHelper;

import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("remoteService")
public class RemoteServiceImpl implements RemoteService {

    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Injected from remoteService.uploadPeriod; start adds it to a Joda DateTime, which treats it
     * as milliseconds.
     */
    @Value("${remoteService.uploadPeriod}") private long uploadPeriod;

    /**
     * The one consumer created by start; it stays null when no senderExecutor was injected, so
     * stop then does nothing.
     */
    private EventConsumerTask task;

    @Autowired private EventQueue queue;
    @Autowired private TaskExecutor senderExecutor;
    @Autowired private TaskScheduler taskScheduler;

    @PostConstruct
    public void start() {
        // Without an executor, no consumer is started and no first full upload is scheduled.
        if (senderExecutor != null) {
            task = new EventConsumerTask();
            senderExecutor.execute(task);

            // With debug logging on, the delay is a tenth of the configured period: 600000 becomes
            // 60000. The full upload then fires at twice that value from now, so after 1200000 ms
            // normally or 120000 ms in debug. TaskScheduler.schedule with a Date runs it a single
            // time.
            long uploadPeriodMs = !logger.isDebugEnabled() ? uploadPeriod : (uploadPeriod / 10);
            taskScheduler.schedule(this::uploadAll, new DateTime().plus(uploadPeriodMs * 2).toDate());
        }
    }

    @PreDestroy
    public void stop() {
        if (task != null) {
            // Only sets the volatile flag; the loop sees it after the current head() call returns
            // and any running task finishes.
            task.requestStop();
        }
    }

    @Override
    public void uploadAll() {
        logger.debug("upload all");
        // The club upload is queued before the dongle check, so it is still sent when no dongle is
        // present.
        queue.add(Event.of(UploadClubTask.of()));

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        // The window starts at midnight today minus ServiceUtil.DEFAULT_UPLOAD_DAYS, and the same
        // start date is shared by the players, tournaments and leagues tasks queued below.
        DateTime startDate = DateTime.now().withTimeAtStartOfDay().minusDays(ServiceUtil.DEFAULT_UPLOAD_DAYS);
        queue.add(Event.of(UploadPlayersTask.from(startDate)));
        queue.add(Event.of(UploadTournamentsTask.from(startDate)));

        queue.add(Event.of(UploadLeaguesTask.from(startDate)));
    }

    @Override
    @Scheduled(initialDelay=60000, fixedDelay=3600000)
    public void uploadClub() {
        logger.debug("upload club");
        queue.add(Event.of(UploadClubTask.of()));
    }

    @Override
    public Player downloadPlayer(long playerId) {
        // A non-positive id fails with IllegalArgumentException before the dongle check.
        Preconditions.checkArgument(playerId > 0);
        if (DongleHelper.getDongleHid() == null) {
            return null;
        }
        logger.debug("download player {}", playerId);

        try {
            // Runs the download synchronously, bypassing the queue; any exception is logged and
            // turns into null, so callers get null both without a dongle and on error.
            return DownloadPlayerTask.ofId(playerId).call();
        } catch (Exception ex) {
            logger.warn("Download player error", ex);
        }

        return null;
    }

    @Override
    public Player downloadPlayer(String networkCard) {
        // Null and empty card strings are both rejected.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(networkCard));
        if (DongleHelper.getDongleHid() == null) {
            return null;
        }
        logger.debug("download player for card {}", networkCard);

        try {
            return DownloadPlayerTask.ofNetworkCard(networkCard).call();
        } catch (Exception ex) {
            logger.warn("Download player error", ex);
        }

        return null;
    }

    @Override
    public void uploadPlayers() {
        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("upload players");
        queue.add(Event.of(UploadPlayersTask.of()));
    }

    @Override
    public void uploadPlayer(long playerId) {
        Preconditions.checkArgument(playerId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("upload player {}", playerId);
        queue.add(Event.of(UploadPlayerTask.of(playerId)));
    }

    @Override
    public void deletePlayer(long playerRemoteId) {
        Preconditions.checkArgument(playerRemoteId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("delete player {}", playerRemoteId);
        queue.add(Event.of(DeletePlayerTask.of(playerRemoteId)));
    }

    @Override
    public void uploadLeague(long leagueId, boolean uploadRanking) {
        Preconditions.checkArgument(leagueId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("upload league {}", leagueId);
        // With uploadRanking, the league's players are added to the queue first, then its
        // tournaments, then the league itself.
        if (uploadRanking) {
            queue.add(Event.of(UploadPlayersTask.ofLeague(leagueId)));
        }
        queue.add(Event.of(UploadTournamentsTask.ofLeague(leagueId)));
        queue.add(Event.of(UploadLeagueTask.of(leagueId, uploadRanking)));
    }

    @Override
    public void deleteLeague(long leagueRemoteId) {
        Preconditions.checkArgument(leagueRemoteId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("delete league {}", leagueRemoteId);
        queue.add(Event.of(DeleteLeagueTask.of(leagueRemoteId)));
    }

    @Override
    public Boolean hideLeague(long leagueRemoteId, boolean hide) {
        Preconditions.checkArgument(leagueRemoteId > 0);

        if (DongleHelper.getDongleHid() == null) {
            // Returns false without a dongle but null when the task throws, so the two cases
            // differ from a result the task itself returned.
            return false;
        }
        logger.debug("{} league {}", hide ? "hide" : "show", leagueRemoteId);

        try {
            return HideLeagueTask.of(leagueRemoteId, hide).call();
        } catch (Exception ex) {
            logger.warn("Hide league error", ex);
        }

        return null;
    }

    @Override
    public void uploadTournament(long tournamentId) {
        Preconditions.checkArgument(tournamentId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("upload tournament {}", tournamentId);
        queue.add(Event.of(UploadTournamentTask.of(tournamentId)));
    }

    @Override
    public void deleteTournament(long tournamentRemoteId) {
        Preconditions.checkArgument(tournamentRemoteId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("delete tournament {}", tournamentRemoteId);
        queue.add(Event.of(DeleteTournamentTask.of(tournamentRemoteId)));
    }

    @Override
    public Boolean hideTournament(long tournamentRemoteId, boolean hide) {
        Preconditions.checkArgument(tournamentRemoteId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return false;
        }
        logger.debug("{} tournament {}", hide ? "hide" : "show", tournamentRemoteId);

        try {
            return HideTournamentTask.of(tournamentRemoteId, hide).call();
        } catch (Exception ex) {
            logger.warn("Hide tournament error", ex);
        }

        return null;
    }

    @Override
    public void uploadDays() {
        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("upload days");
        queue.add(Event.of(UploadDaysTask.of()));
    }

    @Override
    public void uploadDay(long dayId, boolean uploadStandings) {
        Preconditions.checkArgument(dayId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("upload day {}", dayId);
        // With uploadStandings, the day's players are queued ahead of the day itself.
        if (uploadStandings) {
            queue.add(Event.of(UploadPlayersTask.ofDay(dayId)));
        }
        queue.add(Event.of(UploadDayTask.of(dayId, uploadStandings)));
    }

    @Override
    public void deleteDay(long dayRemoteId) {
        Preconditions.checkArgument(dayRemoteId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("delete day {}", dayRemoteId);
        queue.add(Event.of(DeleteDayTask.of(dayRemoteId)));
    }

    @Override
    public void uploadPerformances(long dayId, List<Performance> performances) {
        Preconditions.checkArgument(dayId > 0);
        // A null list is rejected, while an empty list is still queued.
        Preconditions.checkNotNull(performances);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("upload {} performances", performances.size());
        queue.add(Event.of(UploadPerformanceListTask.ofPerformances(dayId, performances)));
    }

    @Override
    public void uploadPerformancesById(long dayId, List<Long> performanceIds) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkNotNull(performanceIds);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("upload {} performances by IDs", performanceIds.size());
        queue.add(Event.of(UploadPerformanceListTask.ofIds(dayId, performanceIds)));
    }

    @Override
    public void deletePerformance(long performanceRemoteId) {
        Preconditions.checkArgument(performanceRemoteId > 0);

        if (DongleHelper.getDongleHid() == null) {
            return;
        }
        logger.debug("delete performance {}", performanceRemoteId);
        queue.add(Event.of(DeletePerformanceTask.of(performanceRemoteId)));
    }

    /**
     * Runs on senderExecutor for the life of the bean and drains the shared queue one event at a
     * time.
     */
    private class EventConsumerTask implements Runnable {
        /**
         * volatile so that a stop requested from the shutdown thread is seen by the consumer
         * thread.
         */
        private volatile boolean stop = false;

        @Override
        public void run() {
            if (queue == null) {
                logger.warn("Queue is null!");
                return;
            }
            logger.trace("Starting event consumer task");

            while (!stop) {
                logger.trace("Polling an event from the queue");
                Event e = null;
                try {
                    // An interrupt while waiting leaves e null, and the loop just checks stop
                    // again.
                    e = queue.head();
                } catch (InterruptedException ex) {
                }
                if (e != null) {
                    Callable<?> task = e.getTask();
                    // Events that carry no task are skipped.
                    if (task != null) {
                        try {
                            task.call();
                        } catch (Exception ex) {
                            logger.warn("Error consuming task", ex);
                            // An AppException is rethrown out of run, which ends this consumer;
                            // any other exception is only logged and the loop goes on to the next
                            // event.
                            if (ex instanceof AppException) {
                                throw (AppException)ex;
                            }
                        }
                    }
                }
            }
            logger.trace("Consumer task stopped");
        }

        void requestStop() {
            logger.trace("Event consumer task stop requested");
            stop = true;
        }
    }
}
