/*
 * Manages the days (sessions) of a tournament through Spring Data repositories: creating, copying,
 * renumbering and deleting days, opening them, drawing players to seats and closing them into
 * standings rows. Each day is identified within its tournament by a major number (the day) and a
 * minor number (its flights or re-entry days). Minor 0 marks a major with a single day, and
 * siblings are numbered from 1. Changes to days also stamp and save the owning tournament, and day
 * creation falls back to the layouts with id 1. Seat creation, seat drawing and end-of-day saving
 * work on seats and performances linked to the day ids.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import it.ralnelio.cm.component.SeatDrawer;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.DayExpense;
import it.ralnelio.cm.data.DayReward;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.data.ViewerLayout;
import it.ralnelio.cm.exception.BuyInNotFoundException;
import it.ralnelio.cm.exception.FewEmptySeatsException;
import it.ralnelio.cm.exception.NoMoreLevelsException;
import it.ralnelio.cm.exception.NoSeatAvailableException;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.LeagueRepository;
import it.ralnelio.cm.repository.LevelRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.SeatRepository;
import it.ralnelio.cm.repository.StandingsLayoutRepository;
import it.ralnelio.cm.repository.StandingsRowRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.repository.ViewerLayoutRepository;
import it.ralnelio.cm.to.DayMapTO;
import it.ralnelio.cm.to.StandingsOrder;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DayService {
	/**
	 * Shared named logger, used for debug traces of seat creation and an info line when seats are
	 * reassigned.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Autowired
	private DayRepository dayRepository;

	/**
	 * Used only to flush a newly saved day in save, so that its generated id exists before expense
	 * and reward keys are filled in.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private LeagueRepository leagueRepository;

	@Autowired
	private LevelRepository levelRepository;

	@Autowired
	private PerformanceRepository performanceRepository;

	@Autowired
	private PurchaseRepository purchaseRepository;

	@Autowired
	private RegistrationRepository registrationRepository;

	@Autowired
	private SeatRepository seatRepository;

	@Autowired
	private SeatDrawer seatDrawer;

	@Autowired
	private StandingsLayoutRepository standingsLayoutRepository;

	@Autowired
	private StandingsRowRepository standingsRowRepository;

	@Autowired
	private TournamentStatsRepository statsRepository;

	@Autowired
	private TournamentRepository tournamentRepository;

	@Autowired
	private ViewerLayoutRepository viewerLayoutRepository;

	public List<Day> getByTournament(final long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		
		// Results are ordered by major, then minor, both ascending, so day 1 flights come first.
		return dayRepository.findByTournamentId(tournamentId, DayRepository.OrderBy.majorAscAndMinorAsc());
	}
	
	public List<Day> getByStatuses(final List<Day.Status> statuses, final int pageNum, final int pageSize) {
		Preconditions.checkArgument(!statuses.isEmpty());
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);
		
		// Only days of tournaments of type tournament are returned; pageNum is zero-based and the
		// page's content is unwrapped.
		return dayRepository.findByTypeAndStatuses(Tournament.Type.tournament, statuses, new PageRequest(pageNum, pageSize)).getContent();
	}
	
	public Day get(final long dayId) {
		Preconditions.checkArgument(dayId > 0);
		
		return dayRepository.findById(dayId);
	}
	
	public Day get(final long tournamentId, final int major, final int minor) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(major > 0);
		Preconditions.checkArgument(minor >= 0);
		
		return dayRepository.findUnique(tournamentId, major, minor);
	}

	public TournamentTO getStats(final long tournamentId, final long dayId) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(dayId > 0);
		
		Day day = dayRepository.findById(dayId);
		Preconditions.checkNotNull(day);
		Tournament t = day.getTournament();
		
		Preconditions.checkNotNull(t);
		int major = day.getMajor();
		boolean hasSources = ServiceUtil.hasSources(day);
		
		// Finished or otherwise non-running tournaments get stats through calcByDay, while
		// scheduled or active ones go through viewFindByDay; both receive whether the day has
		// source days.
		TournamentStats tnmtStats = !Objects.equal(t.getStatus(), Tournament.Status.scheduled) &&
				!Objects.equal(t.getStatus(), Tournament.Status.active)
				? statsRepository.calcByDay(t.getId().longValue(), dayId, major, hasSources)
				: statsRepository.viewFindByDay(t.getId().longValue(), dayId, major, hasSources);
		return new TournamentTO(t, tnmtStats, null, day, registrationRepository, purchaseRepository);
	}
	
	public Day updateName(final Day day, final String name) {
		if (day == null) {
			return null;
		}
		
		// An empty name is stored as null, so blank and missing names read the same afterwards.
		day.setName(Strings.isNullOrEmpty(name) ? null : name);
		day.setLastUpdate(DateTime.now());
		return dayRepository.save(day);
	}
	
	/**
	 * Applies one table size and a fixed return count to every day of the tournament and saves
	 * each day separately inside one transaction.
	 */
	@Transactional
	public void initCashProperties(final long tournamentId, int tableSize) {
		Preconditions.checkArgument(tournamentId > 0);
		Preconditions.checkArgument(tableSize > 0);
		
		for (Day d : dayRepository.findByTournamentId(tournamentId, DayRepository.OrderBy.majorAscAndMinorAsc())) {
			d.setTableSize(tableSize);
			d.setReturnCount(100000);
			d.setLastUpdate(DateTime.now());
			dayRepository.save(d);
		}
	}

	/**
	 * Reconciles the major-1 days of a tournament with the expected count and renumbers minors so
	 * that a single day has minor 0 and several days have minors 1..n.
	 */
	@Transactional
	public Tournament checkNumDay1(Tournament t, final int expectedDay1Count) {
		Preconditions.checkNotNull(t);
		
		List<Day> days = dayRepository.findByTournamentIdAndMajor(t.getId(), 1, DayRepository.OrderBy.majorAscAndMinorAsc());
		List<Day> savedDays;
		// Nothing to do when the count already matches; the tournament is returned unsaved.
		if (days.size() == expectedDay1Count) {
			return t;
		}
	
		else if (expectedDay1Count == 0) {
			// A count of zero removes every day 1.
			dayRepository.delete(days);
			savedDays = Collections.emptyList();
		}
		
		else if (expectedDay1Count == 1) {
			if (days.isEmpty()) {
				Day day = new Day(1, 0);
				day.setStandingsLayout(standingsLayoutRepository.findById(1L));
				day.setViewerLayout(viewerLayoutRepository.findById(1L));
				day.setTournament(t);
				savedDays = Collections.singletonList(dayRepository.save(day));
			}
			else {
				// With several existing days, the first by minor is kept as the lone day (minor 0)
				// and the rest are deleted.
				Day first = days.get(0);
				first.setMinor(0);
				first.setLastUpdate(DateTime.now());
				savedDays = Collections.singletonList(dayRepository.save(first));
				
				for (int i = 1; i < days.size(); ++i) {
					dayRepository.delete(days.get(i));
				}
			}
		}

		else {
			savedDays = Lists.newArrayListWithExpectedSize(expectedDay1Count);
			Day d;
			
			// Example: expected 3 with none present creates days with minors 1, 2 and 3, each with
			// the layouts of id 1.
			if (days.isEmpty()) {
				for (int i = 1; i <= expectedDay1Count; ++i) {
					d = new Day(1, i);
					d.setStandingsLayout(standingsLayoutRepository.findById(1L));
					d.setViewerLayout(viewerLayoutRepository.findById(1L));
					d.setTournament(t);
					savedDays.add(dayRepository.save(d));
				}
			}

			else if (days.size() == 1) {
				Day first = days.get(0);
				first.setMinor(1);
				first.setLastUpdate(DateTime.now());
				savedDays.add(dayRepository.save(first));
				
				for (int i = 2; i <= expectedDay1Count; ++i) {
					d = new Day(1, i);
					d.setStandingsLayout(standingsLayoutRepository.findById(1L));
					d.setViewerLayout(viewerLayoutRepository.findById(1L));
					d.setTournament(t);
					savedDays.add(dayRepository.save(d));
				}
			}

			else if (expectedDay1Count < days.size()) {
				for (Day dd : days) {
					if (dd.getMinor() > expectedDay1Count) {
						dayRepository.delete(dd);
					}
				}
			}

			else {
				// Fewer days than expected: the new ones continue numbering after the current
				// count, e.g. 2 present and 4 expected creates minors 3 and 4.
				for (int i = days.size() + 1; i <= expectedDay1Count; ++i) {
					d = new Day(1, i);
					d.setStandingsLayout(standingsLayoutRepository.findById(1L));
					d.setViewerLayout(viewerLayoutRepository.findById(1L));
					d.setTournament(t);
					savedDays.add(dayRepository.save(d));
				}
			}
		}

		// The tournament's day list is replaced with savedDays before it is saved.
		t.setDays(savedDays);
		t.setLastUpdate(DateTime.now());
		return tournamentRepository.save(t);
	}
	
	/**
	 * Adds a day after the latest one (createNext) or as another flight of the same major,
	 * optionally copying settings, expenses and rewards from copyDay.
	 */
	public Day addDay(final long tournamentId, final Day copyDay, final boolean createNext) {
		Preconditions.checkArgument(tournamentId > 0);
		
		Tournament t = tournamentRepository.findById(tournamentId);
		Preconditions.checkNotNull(t);

		// Sorted descending, so the first element is the day with the highest major and minor.
		List<Day> days = dayRepository.findByTournamentId(tournamentId, DayRepository.OrderBy.majorDescAndMinorDesc());
		Day result = null;
		
		// all'inizio non esiste alcun giorno
		if (days.isEmpty()) {
			// The first day of a tournament is always major 1, minor 0, whatever copyDay or
			// createNext say.
			Day tmp = new Day(1, 0);
			tmp.setStandingsLayout(standingsLayoutRepository.findById(1L));
			tmp.setViewerLayout(viewerLayoutRepository.findById(1L));

			result = save(tmp, tournamentId);
		}
		
		else {
			int major;
			int minor;
			Day lastDay = days.get(0);
			
			// When copying into the same major, numbering continues after the highest minor of
			// copyDay's major; copyDay itself is the fallback when no stored day shares that
			// major.
			if (copyDay != null && !createNext) {
				lastDay = days.stream()
						.filter(d -> d.getMajor() == copyDay.getMajor())
						.max(Comparator.comparingInt(Day::getMinor))
						.orElse(copyDay);
			}
			
			if (createNext) {
				major = lastDay.getMajor() + 1;
				minor = 0;
			} else {
				major = lastDay.getMajor();
				minor = lastDay.getMinor() + 1;
				// se creo un re-entry day il giorno originale passa da minor 0 a minor 1
				if (lastDay.getMinor() == 0) {
					lastDay.setMinor(1);
					lastDay.setLastUpdate(DateTime.now());
					dayRepository.save(lastDay);
					minor = 2;
				}
			}

			// passo un giorno da copiare
			if (copyDay != null) {
				// The copy keeps copyDay's settings but not its name; expenses and rewards are
				// copied onto the saved copy afterwards.
				Day newDay = copy(t, copyDay, major, minor, false);

				if (newDay != null) {
					result = copyExpensesAndRewards(copyDay, newDay);
				}
			}

			else {
				Day tmp = new Day(major, minor);
				tmp.setStandingsLayout(standingsLayoutRepository.findById(1L));
				tmp.setViewerLayout(viewerLayoutRepository.findById(1L));

				result = save(tmp, tournamentId);
			}
		}

		t.setLastUpdate(DateTime.now());
		tournamentRepository.save(t);
		return result;
	}
	
	@Transactional
	public Tournament copyAllDay1s(final long sourceTournamentId, Tournament dest) {
		Preconditions.checkArgument(sourceTournamentId > 0);
		Preconditions.checkNotNull(dest);
		
		List<Day> sourceDays = dayRepository.findByTournamentIdAndMajor(sourceTournamentId, 1, DayRepository.OrderBy.minorAsc());
		// Each source day keeps its own major, minor and name; copy also appends it to dest's
		// in-memory day list before dest is saved.
		for (Day d : sourceDays) {
			copy(dest, d, null, null, true);
		}
		
		dest.setLastUpdate(DateTime.now());
		return tournamentRepository.save(dest);
	}
	
	@Transactional
	public List<DayMapTO> setDestinations(final List<DayMapTO> days) {
		Preconditions.checkNotNull(days);
		Preconditions.checkArgument(!days.isEmpty());
		
		List<Day> toSave = Lists.newArrayListWithExpectedSize(days.size());
		for (DayMapTO d : days) {
			Day day = dayRepository.findById(d.getId());
			Day dest = null;
			if (d.getDestinationId() != null) {
				dest = dayRepository.findById(d.getDestinationId());
			}
			// Unknown ids are skipped silently, and a destination is accepted only when it is
			// absent or belongs to the same tournament.
			if (day != null && (dest == null || Objects.equal(day.getTournament(), dest.getTournament()))) {
				day.moveDestination(dest);
				toSave.add(day);
			}
		}
		
		Iterable<Day> saved = dayRepository.save(toSave);
		return StreamSupport.stream(saved.spliterator(), false)
				.map(DayMapTO::new)
				.collect(Collectors.toList());
	}
	
	/**
	 * Merges the fields of a detached or new day into the stored one and saves it; expenses and
	 * rewards are synchronised with the incoming lists.
	 */
	@Transactional
	public Day save(final Day day, final long tournamentId) {
		Preconditions.checkNotNull(day);
		Preconditions.checkArgument(tournamentId > 0);
		
		Tournament t = tournamentRepository.findById(tournamentId);
		Preconditions.checkNotNull(t);
		
		Day old = null;
		// Ids of zero or less mean a new day, so no lookup is made.
		if (day.getId() > 0) {
			old = dayRepository.findById(day.getId());
		}

		if (old == null) {
			// The fifth argument is the first level of the major: with 8 daily levels, major 3
			// gives 1 + 8 * 2 = 17.
			old = new Day(day.getMajor(), day.getMinor(), day.getNumTables(), day.getTableSize(),
					1 + t.getDailyLevels() * (day.getMajor() - 1));
			old.setTournament(t);
		}
		
		// A stored day that belongs to a different tournament makes the whole save fail.
		Preconditions.checkArgument(old.getTournament().getId() == tournamentId);
		old.setMajor(day.getMajor());
		old.setMinor(day.getMinor());
		old.setName(Strings.isNullOrEmpty(day.getName()) ? null : day.getName());
		old.setScheduledTime(day.getScheduledTime());
		old.setNotificationTime(day.getNotificationTime());
		old.setBuffet(day.getBuffet());
		old.setRegisterUntil(day.getRegisterUntil());
		old.setReturnCount(day.getReturnCount());
		old.setLevelMinutes(day.getLevelMinutes());
		old.setNumTables(day.getNumTables());
		old.setFirstTable(day.getFirstTable());
		old.setTableSize(day.getTableSize());
		old.setTimelinessPoints(day.getTimelinessPoints());
		old.setTimelinessLimit(day.getTimelinessLimit());
		
		ViewerLayout vl = old.getViewerLayout();
		// The stored layout is reloaded only when the incoming one has a different id; with
		// neither present, the layout with id 1 is used.
		if (day.getViewerLayout() != null && (vl == null || !day.getViewerLayout().getId().equals(vl.getId()))) {
			vl = viewerLayoutRepository.findById(day.getViewerLayout().getId());
		}
		old.setViewerLayout(vl != null ? vl : viewerLayoutRepository.findById(1L));
		
		StandingsLayout sl = old.getStandingsLayout();
		if (day.getStandingsLayout() != null && (sl == null || !day.getStandingsLayout().getId().equals(sl.getId()))) {
			sl = standingsLayoutRepository.findById(day.getStandingsLayout().getId());
		}
		old.setStandingsLayout(sl != null ? sl : standingsLayoutRepository.findById(1L));
		// A new day with expenses or rewards is written first: they are keyed by its id.
		if ((old.getId() == null || old.getId() <= 0) && !(day.getExpenses().isEmpty() && day.getRewards().isEmpty())) {
			// A new day with expenses or rewards is written and flushed here, because each expense
			// and reward key takes the day id in the loops below.
			old = dayRepository.save(old);
			entityManager.flush();
		}

		int i;
		for (DayExpense e : day.getExpenses()) {
			if (e != null) {
				e.getPk().setDay(old.getId());
				e.setDay1(old);
				// Matching uses DayExpense.equals on the list, so an already stored expense only
				// gets its amount updated and no duplicate is added.
				i = old.getExpenses().indexOf(e);
				if (i >= 0) {
					DayExpense oldE = old.getExpenses().get(i);
					oldE.setAmount(e.getAmount());
				}
				else {
					old.addExpense(e);
				}
			}
		}

		// Expenses with a zero or negative amount, or missing from the incoming list, are removed
		// afterwards, so sending an amount of 0 deletes that expense.
		List<DayExpense> expensesToDelete = new ArrayList<DayExpense>();
		for (DayExpense e : old.getExpenses()) {
			if (e.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
				expensesToDelete.add(e);
			}

			else if (!day.getExpenses().contains(e)) {
				expensesToDelete.add(e);
			}
		}
		old.getExpenses().removeAll(expensesToDelete);

		for (DayReward r : day.getRewards()) {
			if (r != null) {
				r.getPk().setDay(old.getId());
				r.setDay1(old);
				i = old.getRewards().indexOf(r);
				if (i >= 0) {
					DayReward oldR = old.getRewards().get(i);
					oldR.setValue(r.getValue());
					// On an ended day, changing a reward also rewrites the day prize of the player
					// placed at that position.
					updatePerformanceDayPrize(old, oldR.getPk().getPosition(), r.getValue());
				}
				else {
					old.addReward(r);
				}
			}
		}

		List<DayReward> rewardsToDelete = new ArrayList<DayReward>();
		for (DayReward r : old.getRewards()) {
			if (r.getValue().compareTo(BigDecimal.ZERO) <= 0) {
				rewardsToDelete.add(r);
			}

			else if (!day.getRewards().contains(r)) {
				rewardsToDelete.add(r);
				// A removed reward clears the matching player's day prize to null; rewards removed
				// for a non-positive value do not reach this branch.
				updatePerformanceDayPrize(old, r.getPk().getPosition(), null);
			}
		}
		old.getRewards().removeAll(rewardsToDelete);

		old.setLastUpdate(DateTime.now());
		return dayRepository.save(old);
	}

	/**
	 * Deletes a day with its performances; returns false when no day has that id.
	 */
	@Transactional
	public boolean delete(final long dayId) {
		Preconditions.checkArgument(dayId > 0);
		
		Day existingDay = dayRepository.findById(dayId);

		if (existingDay != null) {
			performanceRepository.deleteByDayId(dayId);
			// The list is read before the delete, so it still contains the day being removed.
			List<Day> days = dayRepository.findByTournamentIdAndMajor(existingDay.getTournament().getId(),
					existingDay.getMajor(), DayRepository.OrderBy.minorAsc());

			// ho cancellato un giorno di re-entry
			if (days.size() == 2) {
				// With two days in the major, deleting one leaves a single day, which goes back to
				// minor 0.
				for (Day d : days) {
					if (!Objects.equal(d.getId(), existingDay.getId())) {
						d.setMinor(0);
						d.setLastUpdate(DateTime.now());
						dayRepository.save(d);
					}
				}
			}

			Tournament t = existingDay.getTournament();
			t.setLastUpdate(DateTime.now());
			tournamentRepository.save(t);
			dayRepository.delete(dayId);
			
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Caps the number of tables of each day so that the tables of all the given days together stay
	 * within maxTables, then creates the missing seats and saves the days.
	 */
	public List<Day> createSeatsForDays(final List<Day> days, final byte maxTables) {
		Preconditions.checkArgument(!days.isEmpty());
		logger.debug("Creating seats for {} days, max is {}", days.size(), maxTables);
		
		List<Long> dayIds = days.stream()
				.map(Day::getId)
				.collect(Collectors.toList());
		
		if (maxTables > -1) {
			int activeTables = seatRepository.countActiveTablesInDays(dayIds).intValue();
			for (Day d : days) {
				List<Integer> dayTables = seatRepository.findTablesByDay(d.getId(), SeatRepository.OrderBy.tableAsc());
				// Example: maxTables 10 and 7 active tables; a day holding 3 gets max(10 - 7 + 3,
				// 0) = 6 and the running count becomes 10, so the next day with none gets 0. A
				// negative maxTables skips the cap.
				int maxDayTables = Math.max(maxTables - activeTables + dayTables.size(), 0);
				d.setNumTables(maxDayTables);
				activeTables += maxDayTables - dayTables.size();
			}
		}
		
		createSeats(days);
		return saveAll(days);
	}
	
	/**
	 * Switches a scheduled day to active; any other status, or a tournament with no levels, is
	 * rejected.
	 */
	@Transactional
	public Day open(long dayId) throws BuyInNotFoundException, NoMoreLevelsException {
		Preconditions.checkArgument(dayId > 0);
		
		Day day = dayRepository.findById(dayId);
		Preconditions.checkArgument(Objects.equal(Day.Status.scheduled, day.getStatus()));
		Tournament t = day.getTournament();
		Preconditions.checkNotNull(t);

		List<Level> levels = levelRepository.findByTournament(t.getId(), LevelRepository.OrderBy.numberAsc());
		if (levels.isEmpty()) {
			throw new NoMoreLevelsException();
		}

		// acquisizione time stamps iniziali del torneo
		if (day.getMajor() <= 1) {
			// Checks for the first day only: a tournament of type tournament needs buy-ins,
			// leagues without a start date get today, and a scheduled tournament becomes active
			// with today's start date.
			if (Objects.equal(t.getType(), Tournament.Type.tournament) && !t.hasBuyIns()) {
				throw new BuyInNotFoundException();
			}
			
			for (LeagueTournament lt : t.getLeagueTournaments()) {
				if (lt != null) {
					League league = lt.getLeague1();
					if (league != null && league.getStartDate() == null) {
						league.setStartDate(LocalDate.now());
						leagueRepository.save(league);
					}	
				}
			}
			
			if (Objects.equal(t.getStatus(), Tournament.Status.scheduled)) {
				t.setStatus(Tournament.Status.active);
				t.setStartDate(LocalDate.now());
			}
		}

		t.setLastUpdate(DateTime.now());
		tournamentRepository.save(t);
		day.setStartTime(DateTime.now());
		day.setStatus(Day.Status.active);
		// The current level starts at the first level of this major, using the same formula as
		// when the day is created.
		day.setCurrentLevel(1 + t.getDailyLevels() * (day.getMajor() - 1));
		day.updateTimings(levels, false, true);
		day.setLastUpdate(DateTime.now());

		return dayRepository.save(day);
	}
	
	/**
	 * Redraws seats for days that start together and frees the seats of the days they follow.
	 */
	public List<Day> redraw(final List<Day> days) throws FewEmptySeatsException {
		Preconditions.checkArgument(!days.isEmpty());
		
		List<Long> dayIds = days.stream()
				.map(Day::getId)
				.collect(Collectors.toList());
		Day first = days.get(0);
		Tournament tournament = first.getTournament();
		Preconditions.checkNotNull(tournament);
		// Days that feed the given days, according to ServiceUtil and the tournament's day list.
		Set<Long> previousDayIds = days.stream()
				.flatMap(d -> ServiceUtil.previousDays(d, tournament.getDays()).stream())
				.map(Day::getId)
				.collect(Collectors.toSet());
		// Ids of the given days and of their subtrees; the active performances in all of them must
		// fit in the seats of the given days.
		Set<Long> allIds = days.stream()
				.flatMap(d -> ServiceUtil.idsOfDaySubtree(d, tournament.getDays()).stream())
				.collect(Collectors.toSet());
		
		// verifica prenotazioni tavoli, che non restino performance ATTIVE senza seat dopo l'estrazione
		long perfCount = performanceRepository.countActiveByDayIds(allIds);
		long seatCount = seatRepository.countSeatsByDayIds(dayIds);
		
		// Throws before any seat is touched, so a shortage leaves the current seating unchanged.
		if (perfCount > seatCount) {
			throw new FewEmptySeatsException();
		}
		
		reAssignSeatsInDays(days, previousDayIds);
		// tolgo i seat nei day precedenti
		if (first.getMajor() > 1) {
			// Only from major 2 onwards are seats of the preceding days removed, after the players
			// have been moved to the new seats.
			for (Long id : previousDayIds) {
				seatRepository.removeSeatsByDay(id);
			}
		}
		
		List<Day> result = Lists.newArrayListWithExpectedSize(days.size());
		for (Day d : days) {
			d.setLastUpdate(DateTime.now());
			result.add(dayRepository.save(d));
		}
		return result;
	}

	/**
	 * Freezes the ranking of a day into standings rows, assigns day prizes by position and marks
	 * the day ended.
	 */
	@Transactional
	public Day saveEndOfDaySituation(long dayId) throws NoSeatAvailableException {
		Preconditions.checkArgument(dayId > 0);
		
		Day day = dayRepository.findById(dayId);
		Preconditions.checkNotNull(day);
		Tournament t = day.getTournament();
		Preconditions.checkNotNull(t);
		List<DayReward> rewards = day.getRewards();
		
		List<Performance> perfs = performanceRepository.findByDay(day.getId(), null, null, null, null, null
				, new PageRequest(0, ServiceUtil.DEFAULT_MAX_COUNT, Sort.Direction.DESC, StandingsOrder.chips.name()))
				.getContent();
		
		// A day without performances is deleted and null is returned instead of an ended day.
		if (perfs == null || perfs.isEmpty()) {
			// nessuna performance: il giorno viene eliminato
			dayRepository.delete(day);
			t.setLastUpdate(DateTime.now());
			tournamentRepository.save(t);
			return null;
		}

		for (int i = 0; i < perfs.size(); ++i) {
			Performance p = perfs.get(i);

			// Performances are in chip order, so index i is finishing position i + 1; ids of zero
			// or less get no row and no prize.
			if (p.getId() > 0) {
				Seat s = p.getSeat();
				StandingsRow sr = new StandingsRow(day.getId(), p.getId());
				// The row's day and performance are read-only mappings of its key: set them for the cached copy
				sr.setDay(day);
				sr.setPerformance(p);
				
				if (s != null) {
					sr.setTable(s.getPk().getTable());
					sr.setPosition(s.getPk().getPosition());
				}
				sr.setRemoteId(p.getRemoteId());
				sr.setPoints(p.getPoints());
				sr.setLastPointsUpdate(p.getLastPointsUpdate());
				sr.setKnockoutToken(p.getKnockoutToken());
				sr.setKnockoutCount(p.getKnockoutCount());
				sr.setTimeliness(p.isTimeliness());
				sr.setReEntry(p.isReEntry());
				sr.setEndLevel(p.getEndLevel());
				sr.setEndLevelSeconds(p.getEndLevelSeconds());
				sr.setEndTime(p.getEndTime());
				// Add-ons, rebuys and double chances are counted from the performance's purchases
				// up to this day; other purchase types are ignored.
				for (Purchase add : purchaseRepository.findByPerfPlayersAndDayUntil(t.getId(), day.getId(), day.getMajor(),
						p.getId(), PurchaseRepository.OrderBy.timeDesc())) {
					switch (add.getPurchasable().getType()) {
					case ao:
						sr.setAddOnCount(sr.getAddOnCount() + 1);
						break;
					case rb:
						sr.setRebuyCount(sr.getRebuyCount() + 1);
						break;
					case dc:
						sr.setDoubleChanceCount(sr.getDoubleChanceCount() + 1);
						break;
					default:
						break;
					}
				}

				standingsRowRepository.save(sr);

				p.setDayPrize(BigDecimal.ZERO);
				// Rewards are matched by list index and checked against their position: with
				// rewards for positions 1 and 3 only, second place (i = 1) meets position 3 and
				// gets zero, and third place (i = 2) lies past the list and also gets zero.
				if (i < rewards.size()) {
					DayReward r = rewards.get(i);
					if (r != null && r.getPk().getPosition() == (i + 1)) {
						p.setDayPrize(r.getValue());
					}
				}
				p.setRemoteId(0L);
				performanceRepository.save(p);
			}
		}

		// The level reached when the day is closed is kept as its last level.
		day.setLastLevel(day.getCurrentLevel());
		day.setEndTime(DateTime.now());
		day.setStatus(Day.Status.ended);		
		day.setLastUpdate(DateTime.now());
		return dayRepository.save(day);
	}

	@Transactional
	public void updatePerformanceDayPrize(final Day d, final int endPos, final BigDecimal prize) {
		// se cambia un premio di posizione a giorno concluso aggiorno il day prize
		// dell'n-simo classificato
		if (d == null || d.getId() == null || !Objects.equal(d.getStatus(), Day.Status.ended)) {
			return;
		}
		else {
			// A page of size 1 at index endPos - 1 selects exactly the player in position endPos:
			// position 3 reads page 2 of chips-ordered performances.
			List<Performance> perfs = performanceRepository.findByDay(d.getId(), null, null, null, null, null,
					new PageRequest(endPos - 1, 1, Sort.Direction.DESC, StandingsOrder.chips.name())).getContent();

			if (!perfs.isEmpty()) {
				Performance f = perfs.get(0);
				if (f != null) {
					f.setDayPrize(prize);
					f.setRemoteId(0L);
					performanceRepository.save(f);
				}
			}
		}
	}
	
	@Transactional
	public Day moveSeats(final long sourceDayId, final long destDayId) {
		// Moves seats in the repository and returns the destination day reloaded.
		seatRepository.moveSeats(sourceDayId, destDayId);
		return dayRepository.findById(destDayId);
	}
	
	public Long getCountByStatuses(final List<Day.Status> statuses) {
		Preconditions.checkArgument(!statuses.isEmpty());
		
		return dayRepository.countByStatuses(statuses);
	}

	public long countUploadable(long dayId) {
		Preconditions.checkArgument(dayId > 0);
		
		return dayRepository.countUploadable(dayId);
	}
	
	@Transactional
	public List<Day> saveAll(final List<Day> days) {
		List<Day> result = Lists.newArrayListWithExpectedSize(days.size());
		for (Day d : days) {
			result.add(dayRepository.save(d));
		}
		return result;
	}
	
	@Transactional
	public void createSeats(final List<Day> nextDays) {
		for (Day d : nextDays) {
			logger.debug("Creating {} seats for {} days", d.getTableSize(), d);
			// Tables run from firstTable for numTables tables and positions from 1 to tableSize:
			// firstTable 5, 2 tables of 9 give tables 5 and 6 with 18 seats.
			for (int t = d.getFirstTable(); t < d.getFirstTable() + d.getNumTables(); ++t) {
				for (int s = 0; s < d.getTableSize(); ++s) {
					// Existing seats are kept, so calling this again only adds seats that are
					// missing.
					Seat seat = seatRepository.findByDayAndTableAndPosition(d.getId(), t, s + 1);
					if (seat == null) {
						seatRepository.save(new Seat(d.getId(), t, s + 1));
					}
				}
			}
		}
	}

	@Transactional
	public void reAssignSeatsInDays(final List<Day> days, final Collection<Long> previousDayIds) throws FewEmptySeatsException {
		Day first = days.get(0);
		// A lone day opened with minor above 0 while the tournament has only one day 1 is brought
		// back to minor 0, which also selects the tournament-wide performances below.
		if (days.size() == 1 && first.getMinor() > 0) {
			// caso particolare: open di un giorno con minor > 0
			// quando il torneo ha un solo day 1
			List<Day> checkDays = dayRepository.findByTournamentIdAndMajor(first.getTournament().getId(), 1
					, DayRepository.OrderBy.minorAsc());
			if (checkDays.size() == 1) {
				first.setMinor(0); // unico day 1: riporto il minor a 0
			}
		}
		
		List<Performance> perfs;
		// Several days, or a day that continues previous days, draw from performances registered
		// in those previous days; otherwise all active performances of the tournament are drawn,
		// strongest points first.
		if (days.size() > 1 || first.getMinor() > 0) {
			perfs = performanceRepository.findActiveByRegistrationDayIds(
					previousDayIds, PerformanceRepository.OrderBy.performancePointsDesc());
		}
		else {
			perfs = performanceRepository.findActiveByTournamentId(first.getTournament().getId()
					, PerformanceRepository.OrderBy.performancePointsDesc());
		}
		
		logger.info("Reassigning {} seats in {} day(s)", perfs.size(), days.size());

		// tolgo la performance a tutti i seat che la detengono
		for (Performance p : perfs) {
			// Every current seat is emptied first, so that the draw can place a player on a seat
			// that another player held before.
			Seat s = p.getSeat();
			if (s != null && s.getPk() != null) {
				s.setPerformance(null);
				seatRepository.save(s);
			}
		}

		// mischio le performance e assegno a ciascuna un seat nei giorni considerati
		for (Performance p : seatDrawer.shuffleAll(days, perfs)) {
			// The drawer returns each performance with its new seat; both sides of the link are
			// saved, and the last table and position are cleared.
			Seat s = p.getSeat();
			s.setPerformance(p);
			s = seatRepository.save(s);
			p.setSeat(s);
			p.setLastTable(null);
			p.setLastPosition(null);

			performanceRepository.save(p);
		}
	}

	@Transactional
	public Day copy(final Tournament t, final Day d, final Integer major, final Integer minor, final boolean copyName) {
		// Null major or minor keeps the source's values; the new day is scheduled, has id 0 and
		// its first level is computed from the chosen major.
		int m = major != null? major.intValue() : d.getMajor();
		Day nd = new Day(0L, m,
				minor != null? minor.intValue() : d.getMinor(),
				Day.Status.scheduled, d.getRegisterUntil(), d.getLevelMinutes(),
				d.getNumTables(), d.getTableSize(), 1 + t.getDailyLevels() * (m - 1), false);
		if (copyName) {
			nd.setName(d.getName());
		}
		nd.setBuffet(d.getBuffet());
		nd.setReturnCount(d.getReturnCount());
		nd.setTimelinessPoints(d.getTimelinessPoints());
		nd.setTimelinessLimit(d.getTimelinessLimit());
		nd.setStandingsLayout(d.getStandingsLayout());
		nd.setViewerLayout(d.getViewerLayout());
		nd.setTournament(t);

		Day saved = dayRepository.save(nd);
		// The saved copy is also appended to the tournament's in-memory day list, so a later save
		// of the tournament includes it.
		List<Day> days = t.getDays();
		if (saved != null) {
			days.add(saved);
		}
		
		return saved;
	}

	@Transactional
	public Day copyExpensesAndRewards(final Day source, final Day dest) {
		Preconditions.checkNotNull(source);
		Preconditions.checkNotNull(dest);
		
		// Destination expenses and rewards are replaced rather than merged; each copy is rebuilt
		// with dest as its day.
		dest.getExpenses().clear();
		for (DayExpense e : source.getExpenses()) {
			dest.addExpense(new DayExpense(dest, e.getPk().getType(), e.getAmount()));
		}

		dest.getRewards().clear();
		for (DayReward r : source.getRewards()) {
			dest.addReward(new DayReward(dest, r.getPk().getPosition(), r.getValue()));
		}

		dest.setLastUpdate(DateTime.now());
		return dayRepository.save(dest);
	}

	/**
	 * Extract a list of player ids, one for each registration of the given
	 * performance.
	 * 
	 * @param performance the performance being examined
	 * @return the list of player id.
	 */
	private List<Long> extractPlayerIds(final Performance performance) {
		// Players missing from a registration are skipped, so the list can be shorter than the
		// registrations.
		Preconditions.checkNotNull(performance.getRegistrations());
		List<Registration> regs = performance.getRegistrations();
		List<Long> playerIds = Lists.newArrayListWithExpectedSize(regs.size());
		for (Registration r : regs) {
			Player p = r.getPlayer();
			if (p != null) {
				playerIds.add(p.getId());
			}
		}
		return playerIds;
	}

}
