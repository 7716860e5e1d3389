/*
 * Manages the club record and background points work. save merges an incoming club onto the stored
 * one, or onto a freshly created row, then validates the credits and points formulas with exp4j
 * and caps the table count by the dongle limit before persisting. Points recalculation and
 * clearing run as CatcherTask instances on an executor. Each one is recorded in a shared static
 * list, which isPointsRecalculationDone reads and a scheduled TasksCleaner prunes of finished
 * tasks.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Notification;
import it.ralnelio.cm.exception.CreditsFormulaException;
import it.ralnelio.cm.exception.PointsFormulaException;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.CountryRepository;
import it.ralnelio.cm.repository.NotificationRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.StandingsLayoutRepository;
import it.ralnelio.cm.util.ExpUtil;
import it.ralnelio.cm.util.ServiceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("clubService")
public class ClubServiceImpl implements ClubService {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Resource(name = "messageSource")
	private MessageSource messageSource;

	/**
	 * Used both as the initial delay and as the fixed delay between cleaner runs;
	 * DateTime.plus(long) adds milliseconds, so the value is in milliseconds.
	 */
	@Value("${clubService.tasksCleanerDelay}")
	private long tasksCleanerDelay;

	@Autowired
	private ClubRepository clubRepository;

	@Autowired
	private CountryRepository countryRepository;

	@Autowired
	private NotificationRepository notificationRepository;

	@Autowired
	private PlayerRepository playerRepository;

	@Autowired
	private PerformanceService performanceService;

	@Autowired
	private PaperMessages paperMessages;

	@Autowired
	private TaskExecutor pointsCalcExecutor;

	@Autowired
	private StandingsLayoutRepository standingsLayoutRepository;

	@Autowired
	private TaskScheduler taskScheduler;

	/**
	 * Static, so it is shared with the static TasksCleaner; a synchronized list still requires
	 * callers to hold its lock while iterating.
	 */
	private static final List<CatcherTask> tasks = Collections.synchronizedList(new ArrayList<>());

	@PostConstruct
	public void init() {
		// The first cleaner run starts one delay from now, then repeats with that same delay after
		// each run finishes.
		taskScheduler.scheduleWithFixedDelay(new CatcherTask(new TasksCleaner()), DateTime.now().plus(tasksCleanerDelay).toDate(), tasksCleanerDelay);
	}

	/**
	 * Both time getters read the first club in name order, so they throw if no club exists.
	 */
	public LocalDateTime getTimeAtUTC() {
		return getAll().get(0).getTimeUtc();
	}

	public LocalDateTime getLastUpdateAtUTC() {
		return getAll().get(0).getLastUpdateUtc();
	}

	@Override
	public boolean checkDatabase() {
		Integer res = clubRepository.checkDatabase();
		// A null or non-positive result from the repository check is reported as false.
		return res != null && res > 0;
	}

	@Override
	public String checkSystem(String playerId, String tournamentId) {
		// The paper messages test result is returned only when that feature is enabled and the
		// result is non-empty; every other case yields "NA".
		if (DongleHelper.isPaperMessagesEnabled()) {
			String paperMessagesTest = paperMessages.test(playerId, tournamentId);
			if (!Strings.isNullOrEmpty(paperMessagesTest)) {
				return paperMessagesTest;
			}
		}
		return "NA";
	}

	@Override
	public List<Club> getAll() {
		return clubRepository.findAll(ClubRepository.OrderBy.nameAsc());
	}

	@Override
	public Club get() {
		return getAll().get(0);
	}

	@Override
	public Club get(long clubId) {
		// Non-positive ids are rejected with IllegalArgumentException before the lookup.
		Preconditions.checkArgument(clubId > 0);
		return clubRepository.findById(clubId);
	}

	@Override
	@Transactional
	public Club save(Club club) throws PointsFormulaException, CreditsFormulaException {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(club.getName()));

		Club oldClub = null;
		// A non-positive id, or an id with no stored row, creates a new club; the code is copied
		// only at this point, so later saves never change it.
		if (club.getId() > 0) {
			oldClub = clubRepository.findById(club.getId());
		}
		if (oldClub == null) {
			Club tmp = new Club();
			tmp.setCode(club.getCode()); // just for the first time
			tmp.setName(club.getName());
			oldClub = clubRepository.save(tmp);
		}

		oldClub.setLanguage(club.getLanguage());
		oldClub.setCurrency(club.getCurrency());
		oldClub.setName(club.getName());
		// Website, phone, email and manager phone are stored as null when given as null or empty.
		if (!Strings.isNullOrEmpty(club.getWebsite())) {
			oldClub.setWebsite(club.getWebsite());
		} else
			oldClub.setWebsite(null);
		oldClub.setLogo(club.getLogo());
		if (!Strings.isNullOrEmpty(club.getPhone())) {
			oldClub.setPhone(club.getPhone());
		} else
			oldClub.setPhone(null);
		if (!Strings.isNullOrEmpty(club.getEmail())) {
			oldClub.setEmail(club.getEmail());
		} else
			oldClub.setEmail(null);
		oldClub.setStreet(club.getStreet());
		oldClub.setPostalCode(club.getPostalCode());
		oldClub.setLocation(club.getLocation());
		oldClub.setProvince(club.getProvince());
		// The country is re-read by its un2 code, so the stored reference comes from the
		// repository rather than the passed object.
		if (club.getCountry() == null)
			oldClub.setCountry(null);
		else
			oldClub.setCountry(countryRepository.findByUn2(club.getCountry().getUn2()));
		oldClub.setManager(club.getManager());
		if (!Strings.isNullOrEmpty(club.getManagerPhone())) {
			oldClub.setManagerPhone(club.getManagerPhone());
		} else
			oldClub.setManagerPhone(null);
		// Checks the formula against the project's operators, functions and variables;
		// validate(false) does not require variable values to be set.
		Expression expr = new ExpressionBuilder(club.getCreditsFormula())
				.operator(ExpUtil.getOperators())
				.functions(ExpUtil.getFunctions())
				.variables(ExpUtil.getVariables())
				.build();
		ValidationResult validationResult = expr.validate(false);
		if (!validationResult.isValid()) {
			throw new CreditsFormulaException(validationResult.getErrors());
		}
		// The formula is stored in lower case only after it passes validation.
		oldClub.setCreditsFormula(
				club.getCreditsFormula() != null ? club.getCreditsFormula().toLowerCase() : null);
		expr = new ExpressionBuilder(club.getPointsFormula())
				.operator(ExpUtil.getOperators())
				.functions(ExpUtil.getFunctions())
				.variables(ExpUtil.getVariables())
				.build();
		validationResult = expr.validate(false);
		if (!validationResult.isValid()) {
			throw new PointsFormulaException(validationResult.getErrors());
		}
		oldClub.setPointsFormula(
				club.getPointsFormula() != null ? club.getPointsFormula().toLowerCase() : null);
		// Thresholds and max tables that are null or not positive are stored as null.
		oldClub.setPointsThreshold1(club.getPointsThreshold1() != null && club.getPointsThreshold1() > 0
				? club.getPointsThreshold1()
						: null);
		oldClub.setPointsThreshold2(club.getPointsThreshold2() != null && club.getPointsThreshold2() > 0
				? club.getPointsThreshold2()
						: null);
		oldClub.setMaxTables(
				club.getMaxTables() != null && club.getMaxTables() > 0 ? club.getMaxTables() : null);
		final int tableLimit = DongleHelper.getTableLimit();
		// With a positive dongle limit of 10, a request of 15 tables or null becomes 10, while a
		// request of 8 stays 8.
		if (tableLimit > 0
				&& (oldClub.getMaxTables() == null || oldClub.getMaxTables() > tableLimit)) {
			oldClub.setMaxTables(tableLimit);
		}
		oldClub.setReEntryLabel(club.getReEntryLabel());
		oldClub.setAddOnLabel(club.getAddOnLabel());
		oldClub.setRebuyLabel(club.getRebuyLabel());
		oldClub.setDoubleChanceLabel(club.getDoubleChanceLabel());
		oldClub.setMobileAddOn(club.isMobileAddOn());
		oldClub.setMobileRebuy(club.isMobileRebuy());
		oldClub.setMobileDoubleChance(club.isMobileDoubleChance());
		oldClub.setMobileKnockout(club.isMobileKnockout());
		oldClub.setPrintReceiptCopy(club.isPrintReceiptCopy());
		oldClub.setPrintBuffetReceipt(club.isPrintBuffetReceipt());
		// A missing tax value defaults to zero.
		oldClub.setTaxValue(club.getTaxValue() != null ? club.getTaxValue() : BigDecimal.ZERO);
		// Inside a network, the expiration date and pre-expiration days are not taken from the
		// input, so the stored values are kept.
		if (!DongleHelper.isInANetwork()) {
			oldClub.setExpirationDate(club.getExpirationDate());
			oldClub.setPreExpirationValidityDays(club.getPreExpirationValidityDays());
		}
		oldClub.setEarlyRenewalsDays(club.getEarlyRenewalsDays());
		oldClub.setTableBalancingLimit(club.getTableBalancingLimit());
		oldClub.setTicketFooter(club.getTicketFooter());
		final LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
		// The last-update stamp only moves forward; it is set when absent or earlier than the
		// current UTC time.
		if (oldClub.getLastUpdateUtc() == null || oldClub.getLastUpdateUtc().isBefore(now)) {
			oldClub.setLastUpdateUtc(now);
		}
		return clubRepository.save(oldClub);
	}

	@Override
	@Transactional
	public Club checkExpirationDateAndGet() {
		final Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
		// The club is saved only when the expiration date changed. A danger notification is added
		// only if none with that status appears among the first 100 by time, which avoids
		// duplicates.
		if (ServiceUtil.updateClubExpirationDate(club, LocalDate.now())) {
			final Page<Notification> notifications = notificationRepository.findByStatuses(
					Collections.singletonList(new Notification.Status(false, false)),
					new PageRequest(0, 100,
							NotificationRepository.OrderBy.timeAsc()));
			if (notifications.getContent().isEmpty()) {
				final Locale locale = LocaleContextHolder.getLocale();
				final Notification n = new Notification(Notification.Type.danger,
						messageSource.getMessage("ui.expirationDateChanged", null, locale));
				n.setUrl(messageSource.getMessage("app.club.editURL", null, locale));
				notificationRepository.save(n);
			}
			return clubRepository.save(club);
		} else {
			return club;
		}
	}

	@Override
	public void recalculatePoints(long clubId) {
		Preconditions.checkArgument(clubId > 0);
		logger.info("Starting the reset of the club points.");
		final Club club = clubRepository.findById(clubId);
		// The club is loaded on the calling thread, but its points formula is read only when the
		// task runs on the executor.
		final CatcherTask task = new CatcherTask(() -> {
			performanceService.resetPoints(club.getPointsFormula());
			logger.info("Reset of the club points done.");
		});
		pointsCalcExecutor.execute(task);
		// The task is recorded so that isPointsRecalculationDone reports false until the task
		// finishes and the cleaner removes it.
		tasks.add(task);
	}

	@Override
	public void clearStatusPoints() {
		logger.info("Starting the deletion of all club points.");
		final CatcherTask task = new CatcherTask(() -> playerRepository.clearStatusPoints());
		pointsCalcExecutor.execute(task);
		tasks.add(task);
	}

	@Override
	public boolean isPointsRecalculationDone() {
		// The lock is held for the whole iteration, as the synchronized list requires; an empty
		// list yields true.
		synchronized (tasks) {
			for (CatcherTask task : tasks) {
				if (!task.isDone()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Done tasks are collected while holding the lock and removed afterwards through the list's
	 * own synchronized removeAll. Tasks that finish in between are picked up on the next run.
	 */
	private static class TasksCleaner implements Runnable {
		@Override
		public void run() {
			logger.debug("Cleaning terminated points recalculation tasks");
			final List<CatcherTask> toRemove = new ArrayList<>();
			synchronized (tasks) {
				for (CatcherTask task : tasks) {
					if (task.isDone()) {
						toRemove.add(task);
					}
				}
			}
			tasks.removeAll(toRemove);
		}
	}
}
