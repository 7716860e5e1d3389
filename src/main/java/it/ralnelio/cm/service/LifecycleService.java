/*
 * Sets up the application in the background once the Spring context starts, and records state on
 * shutdown. start hands init to the task executor. init makes sure a club exists, sets the default
 * locale from it, reconciles the club code and dongle history with the attached key, and refreshes
 * network cards. It then schedules a one-off database cleanup and a one-off backup. close, reached
 * through destroy, pauses day timers and advances the club's last update time under the same trial
 * conditions that LevelService checks when saving levels.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Strings;

import it.ralnelio.cm.config.CmHealthCheckContextListener;
import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Currency;
import it.ralnelio.cm.data.DongleHistory;
import it.ralnelio.cm.data.Language;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.DongleHistoryRepository;
import it.ralnelio.cm.repository.LeagueRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.SeatRepository;
import it.ralnelio.cm.repository.StandingsRowRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.util.MRUFileComparator;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;

@Service
public class LifecycleService implements SmartLifecycle, DisposableBean {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	private boolean running = false;

	@Value("${services.initDelay}")
	private long initDelay;

	@Value("${lifecycleService.backupDelay}")
	private long backupDelay;

	@Value("${lifecycleService.storeBackupNum}")
	private int storeBackupNum;

	@Value("${app.logoFileName}")
	private String clubLogoFileName;

	@Resource(name="messageSource")
	private MessageSource messageSource;

	@Autowired
	private ClubRepository clubRepository;

	@Autowired
	private DayRepository dayRepository;

	@Autowired
	private DongleHistoryRepository dongleHistoryRepository;

	@Autowired
	private DayTimerService dayTimerService;

	@Autowired
	private PlayerRepository playerRepository;

	@Autowired
	private LeagueRepository leagueRepository;

	@Autowired
	private TournamentRepository tournamentRepository;

	@Autowired
	private PerformanceRepository performanceRepository;

	@Autowired
	private StandingsRowRepository perfRankRepository;

	@Autowired
	private SeatRepository seatRepository;

	@Autowired
	private TaskExecutor taskExecutor;

	@Autowired
	private TaskScheduler taskScheduler;

	@Autowired
	private WebApplicationContext webApplicationContext;

	/**
	 * Integer.MIN_VALUE is the lowest phase, so Spring starts this bean before other
	 * SmartLifecycle beans and stops it after them.
	 */
	@Override
	public int getPhase() {
		return Integer.MIN_VALUE;
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * init runs asynchronously, so running becomes true before initialisation has finished.
	 */
	@Override
	public void start() {
		taskExecutor.execute(this::init);
		this.running = true;
	}

	@Override
	public void stop() {
		this.running = false;
	}

	/**
	 * Spring waits for the callback, so it must be run here even though only the flag changes.
	 */
	@Override
	public void stop(Runnable callback) {
		this.running = false;
		callback.run();
	}

	@Override
	public void destroy() {
		close();
	}

	public void init() {
		//Register the health check registry
		webApplicationContext.getServletContext().setAttribute("com.codahale.metrics.servlets.HealthCheckServlet.registry", CmHealthCheckContextListener.HEALTH_CHECK_REGISTRY);
		//Register the metrics registry
		webApplicationContext.getServletContext().setAttribute("com.codahale.metrics.servlets.MetricsServlet.registry", AppContext.getMetricRegistry());
		//Club
		Iterator<Club> clubIter = clubRepository.findAll().iterator();
		Club club = null;
		// A missing or null first club makes populate create the default one; only the first club
		// returned is used.
		if(!clubIter.hasNext() || (club=clubIter.next()) == null) {
			club = populate();
		}
		Locale.setDefault(club.getLanguage().toLocale());
		// With a key present, the club code becomes the key's uid when the code is empty or no
		// history exists. A history row is added whenever the newest row's code differs from the
		// uid.
		if(DongleHelper.getDongleHid() != null) {
			final String uid = DongleHelper.getUidAsString();
			List<DongleHistory> list = dongleHistoryRepository.findAll(DongleHistoryRepository.OrderBy.timeDesc());
			if(Strings.isNullOrEmpty(club.getCode())) {
				updateClubCode(club, uid);
				traceDongle(uid);
			}
			else if(list == null || list.isEmpty()) {
				updateClubCode(club, uid);
				traceDongle(uid);
				// Reloaded so that the check below sees the row just traced.
				list = dongleHistoryRepository.findAll(DongleHistoryRepository.OrderBy.timeDesc());
			}

			if(list == null || list.isEmpty() || !uid.equals(list.get(0).getCode())) {
				traceDongle(uid);
			}
			// After a network change the remote data is cleared and cards are rebuilt whenever a
			// format is known; otherwise cards are rebuilt only when the key's format differs from
			// the club's stored one.
			if(DongleHelper.isNetworkChangeNeeded()) {
				resetNetworkData();
				DongleHelper.networkChangeDone();
				final String cardFmt = DongleHelper.getCardFormat();
				if(!Strings.isNullOrEmpty(cardFmt)) {//update network cards
					updateNetworkCards(club, cardFmt);
				}
			}
			else {
				final String cardFmt = DongleHelper.getCardFormat();
				if(!Strings.isNullOrEmpty(cardFmt) && (club.getNetworkCardFormat() == null || !cardFmt.equals(club.getNetworkCardFormat()))) {//update network cards
					updateNetworkCards(club, cardFmt);
				}
			}
		}
		else if(Strings.isNullOrEmpty(club.getCode())) {
			updateClubCode(club, System.currentTimeMillis() + "");
		}
		// initDelay is added in milliseconds; the cleanup runs once, wrapped in CatcherTask.
		taskScheduler.schedule(new CatcherTask(this::cleanDatabase), new DateTime().plus(initDelay).toDate());
		backup();
	}

	/**
	 * Reads the first club without checking that one exists. The last update is moved to now only
	 * with a key present, or inside the trial window: creation and last update in the past, and
	 * creation less than 28 days ago.
	 */
	public void close() {
		dayTimerService.pauseAll();
		Club club = clubRepository.findAll().iterator().next();
		LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
		if(DongleHelper.getDongleHid() != null || (club.getTimeUtc().isBefore(now) && club.getLastUpdateUtc().isBefore(now) && club.getTimeUtc().plusDays(28).isAfter(now))) {
			club.setLastUpdateUtc(now);
			clubRepository.save(club);
		}
	}

	/**
	 * Creates and saves the first club, with language and currency derived from the system
	 * language and a localised default name. The JVM default locale is switched and PlatformUtil
	 * reloaded before the name is read.
	 */
	public Club populate() {
		logger.info("Populating database");
		Language lang = Language.fromSystemLanguage();
		Locale locale = lang.toLocale();
		Locale.setDefault(locale);
		PlatformUtil.reloadLocale();
		Club club = new Club();
		// Without a key the code is made from the current time in milliseconds (the column is NOT NULL).
		club.setCode(DongleHelper.getUidAsString() != null ? DongleHelper.getUidAsString() : System.currentTimeMillis() + "");
		club.setLanguage(lang);
		club.setCurrency(Currency.fromLanguage(lang));
		club.setName(messageSource.getMessage("ui.defaultClubName", null, locale));
		club.setLogo(clubLogoFileName);
		return clubRepository.save(club);
	}

	void updateClubCode(Club club, String uid) {
		logger.info("Saving club code {}", uid);
		club.setCode(uid);
		clubRepository.save(club);
	}

	/**
	 * Appends one history row per call; no duplicate check is made here.
	 */
	void traceDongle(String uid) {
		logger.info("Tracing dongle {}", uid);
		DongleHistory dongleHistory = new DongleHistory(uid);
		dongleHistoryRepository.save(dongleHistory);
	}

	/**
	 * Clears remote data on the club and six other repositories.
	 */
	public void resetNetworkData() {
		logger.info("Resetting network data.");
		clubRepository.resetRemoteData();
		playerRepository.resetRemoteData();
		leagueRepository.resetRemoteData();
		tournamentRepository.resetRemoteData();
		dayRepository.resetRemoteData();
		performanceRepository.resetRemoteData();
		perfRankRepository.resetRemoteData();
	}

	/**
	 * Runs on the task executor. The first page of 100 only gives the totals, each page is then
	 * passed to updateNetworkCardsInTransaction, and finally the club's stored format is set to
	 * fmt.
	 */
	private void updateNetworkCards(Club club, String fmt) {
		taskExecutor.execute(new CatcherTask(() -> {
			Sort sort = PlayerRepository.OrderBy.idAsc();
			Page<Player> tmp = playerRepository.findAllWithoutNetworkCard(new PageRequest(0, 100, sort));
			if(tmp.getTotalElements() > 0) {
				logger.info("Updating {} network card(s).", tmp.getTotalElements());
			}
			// If updated players drop out of this query, only the rows after them shift, so the
			// earlier pages still to be read keep their content; with 250 players, pages 2, 1 and
			// 0 are visited in that order.
			for(int i=tmp.getTotalPages() - 1; i >= 0; i--) {//Pages are processed from the last one
				int updatedCount = updateNetworkCardsInTransaction(fmt, new PageRequest(i, 100, sort));
				logger.debug("Updated {} network cards", updatedCount);
			}
			updateNetworkCardInClub(club, fmt);
			logger.info("Done network cards update.");
		}));
	}

	/**
	 * Runs once, initDelay milliseconds after init.
	 */
	public void cleanDatabase() {
		logger.info("Cleaning database");
		seatRepository.removeUnusableSeats();
		performanceRepository.resetPointsForEliminated();
		perfRankRepository.resetPointsForEliminated();
	}

	/**
	 * Scheduled once, backupDelay milliseconds after init; it is skipped when no key is present or
	 * the store file does not exist.
	 */
	private void backup() {
		taskScheduler.schedule(new CatcherTask(() -> {
			if(DongleHelper.getDongleHid() == null) {
				return;
			}
			String storeFilePath = System.getProperty("cm_store_file");
			File storeFile = new File(storeFilePath);
			if(storeFile.exists()) {
				File backupFile = new File(storeFilePath + "." + ServiceUtil.BACKUP_FILE_EXT);
				//Skip if the backup is younger than 4 hours
				if(backupFile.exists() && (System.currentTimeMillis() - backupFile.lastModified()) <= ServiceUtil.BACKUP_MIN_INTERVAL_MILLIS) {
					return;
				}
				logger.debug("Backing up database to {}", backupFile.getAbsolutePath());
				// The previous backup is first copied to a name holding its modification day of
				// year, once per name. Rotated copies past storeBackupNum in the comparator's
				// order are then deleted: with storeBackupNum 5 and 7 files, positions 5 and 6 go.
				if(backupFile.exists()) {
					// Copy to [store file].[day of year].bak
					logger.debug("Rotating backup files");
					String doy = ServiceUtil.DAY_OF_YEAR_FORMATTER.print(backupFile.lastModified());
					File backupFileCopy = new File(storeFilePath + "." + doy + "." + ServiceUtil.BACKUP_FILE_EXT);
					if(!backupFileCopy.exists()) {
						if(!PlatformUtil.copyFile(backupFile, backupFileCopy)) {
							logger.warn("Failed to move file {} to {}.",  backupFile.getAbsolutePath(), backupFileCopy.getAbsoluteFile());
						}
					}
					Path dir = Paths.get(System.getProperty("cm_data_dir"), PlatformUtil.getString("app.storeDirName"));
					List<File> files = PlatformUtil.listFiles(dir,  PlatformUtil.getString("app.storeFileName") + ".h2.db" + ".*." + ServiceUtil.BACKUP_FILE_EXT, new MRUFileComparator());
					if(files.size() > storeBackupNum) {
						for(int f=storeBackupNum; f<files.size(); f++) {
							File toRemove = files.get(f);
							if(toRemove != null && toRemove.exists() && !toRemove.delete()) {
								logger.warn("Failed to delete file {}", toRemove.getAbsolutePath());
							}
						}
					}
				}
				clubRepository.backupDatabaseTo(backupFile.getAbsolutePath());
			}
		}), new DateTime().plus(backupDelay).toDate());
	}

	/**
	 * Gives each player on the page a card built from fmt and their club card. A null result, or a
	 * card another player already holds, is skipped. Returns how many cards were written.
	 */
	public int updateNetworkCardsInTransaction(String fmt, Pageable pageable) {
		int count = 0;
		Page<Player> page = playerRepository.findAllWithoutNetworkCard(pageable);
		for(Player player : page.getContent()) {
			String netCard = ServiceUtil.networkCard(fmt, player.getClubCard());
			if(netCard != null && playerRepository.findByNetworkCard(netCard) == null) {
				playerRepository.updateNetworkCard(player.getId(), netCard);
				count++;
			}
		}
		return count;
	}

	/**
	 * Stores fmt as the club's network card format.
	 */
	public void updateNetworkCardInClub(Club club, String fmt) {
		clubRepository.updateNetworkCard(club.getId(), fmt);
	}
}
