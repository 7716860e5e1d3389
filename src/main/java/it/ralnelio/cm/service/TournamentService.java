/*
 * Spring service that reads, lists, saves and changes the state of tournaments and cash games.
 * Queries map each entity to a TournamentTO built from its stats, its first scheduled date and the
 * registration and purchase repositories. save merges an edited Tournament into the stored one,
 * including purchasables, bounties, expenses and levels, and updatePurchasablesConstraints then
 * links purchasables to days and to each other. terminate ends a tournament, fixes its stats and
 * queues points, credits and league ranks on a task executor. file archives an ended tournament by
 * clearing its seats.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Bounty;
import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Game;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableConstraint;
import it.ralnelio.cm.data.PurchasableDay;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.Tournament.Status;
import it.ralnelio.cm.data.Tournament.Type;
import it.ralnelio.cm.data.TournamentExpense;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.exception.BusySeatDeleteException;
import it.ralnelio.cm.exception.CreditsFormulaException;
import it.ralnelio.cm.exception.NullLimitException;
import it.ralnelio.cm.exception.PointsFormulaException;
import it.ralnelio.cm.exception.TournamentIsOverException;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.ClubRepository.OrderBy;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.GameRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.SeatRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.to.DayNameTO;
import it.ralnelio.cm.to.LeagueProvisionTO;
import it.ralnelio.cm.to.PurchasableTO;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TournamentService {

	/**
	 * Only addPointsAndCreditsInBackground writes to this logger, when a background points or
	 * credits job fails.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	@Autowired
	private ClubRepository clubRepository;

	@Autowired
	private DayService dayService;

	@Autowired
	private TournamentRepository tournamentRepository;

	@Autowired
	private TournamentStatsRepository statsRepository;

	@Autowired
	private DayTimerService dayTimerService;

	@Autowired
	private GameRepository gameRepository;

	@Autowired
	private LeagueRankService leagueRankService;

	@Autowired
	private DayRepository dayRepository;

	@Autowired
	private SeatRepository seatRepository;

	@Autowired
	private PerformanceService performanceService;

	@Autowired
	private RegistrationRepository registrationRepository;
	
	@Autowired
	private PurchaseRepository purchaseRepository;

	@Autowired
	private RewardService rewardService;

	/**
	 * Runs the points and credits jobs that terminate queues, so terminate returns without waiting
	 * for them.
	 */
	@Autowired
	private TaskExecutor pointsCalcExecutor;
	
	/**
	 * Rejects ids below 1 with IllegalArgumentException and returns whatever the repository finds,
	 * which may be null.
	 */
	public Tournament get(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		return tournamentRepository.findById(tournamentId);
	}

	/**
	 * Returns null rather than throwing when the id matches no tournament.
	 */
	public TournamentTO getTO(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament tournament = tournamentRepository.findById(tournamentId);
		if (tournament == null) {
			return null;
		}
		LocalDate schedDate = tournamentRepository.findFirstScheduledDate(tournament.getId());
		TournamentStats tnmtStats = ServiceUtil.getTournamentStats(statsRepository, tournament);
		return new TournamentTO(tournament, tnmtStats, schedDate, registrationRepository, purchaseRepository);
	}

	/**
	 * Returns null when the day is missing or has no tournament; otherwise it resolves the
	 * transfer object through getTO.
	 */
	public TournamentTO getByDay(long dayId) {
		Preconditions.checkArgument(dayId > 0);
		Day day = dayRepository.findById(dayId);
		if (day != null && day.getTournament() != null) {
			return getTO(day.getTournament().getId());
		}
		return null;
	}

	/**
	 * Lists only entries of Type.tournament, newest start first. An empty or null text disables
	 * the text filter. Other text is upper-cased and wrapped for a LIKE match, so "cup" becomes
	 * "%CUP%".
	 */
	public Page<TournamentTO> getAll(LocalDate start, LocalDate end, Status status, long gameId, String text, int pageNum, int pageSize) {
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);
		String queryText = Strings.isNullOrEmpty(text) ? null : "%" + text.toUpperCase() + "%";
		Page<Tournament> tournaments = tournamentRepository.findAllSortedByStartDateDesc(Type.tournament, start, end, status, gameId, queryText, new PageRequest(pageNum, pageSize));
		return tournaments.map(t -> {
			LocalDate schedDate = null;
			// The first scheduled date is queried only for rows without a start date, which costs
			// one extra query per such row.
			if (t.getStartDate() == null) {
				schedDate = tournamentRepository.findFirstScheduledDate(t.getId());
			}
			TournamentStats stats = ServiceUtil.getTournamentStats(statsRepository, t);
			return new TournamentTO(t, stats, schedDate, registrationRepository, purchaseRepository);
		});
	}

	/**
	 * A null list fails with NullPointerException and an empty one with IllegalArgumentException.
	 * Only the page content is returned, so the caller loses the total count.
	 */
	public List<TournamentTO> getByDayStatuses(List<Day.Status> statuses, int pageNum, int pageSize) {
		Preconditions.checkArgument(!statuses.isEmpty());
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);
		List<Tournament> tournaments = tournamentRepository.findByDayStatusesSortedByStartDateDesc(Type.tournament, statuses, new PageRequest(pageNum, pageSize)).getContent();
		return tournaments.stream()
			.map(t -> {
				LocalDate schedDate = null;
				if (t.getStartDate() == null) {
					schedDate = tournamentRepository.findFirstScheduledDate(t.getId());
				}
				TournamentStats stats = ServiceUtil.getTournamentStats(statsRepository, t);
				return new TournamentTO(t, stats, schedDate, registrationRepository, purchaseRepository);
			})
			.collect(Collectors.toList());
	}

	/**
	 * Works like getAll, but drops tournaments tied to the given league and has no status, game or
	 * text filter.
	 */
	public Page<TournamentTO> getAllExcludingLeague(long excludedLeagueId, LocalDate start, LocalDate end, int pageNum, int pageSize) {
		Preconditions.checkArgument(pageNum >= 0);
		Preconditions.checkArgument(pageSize >= 0);
		Page<Tournament> tournaments = tournamentRepository.findExcludingLeagueSortedByStartDateDesc(Type.tournament, excludedLeagueId, start, end, new PageRequest(pageNum, pageSize));
		return tournaments
			.map(t -> {
				LocalDate schedDate = null;
				if (t.getStartDate() == null) {
					schedDate = tournamentRepository.findFirstScheduledDate(t.getId());
				}
				TournamentStats stats = ServiceUtil.getTournamentStats(statsRepository, t);
				return new TournamentTO(t, stats, schedDate, registrationRepository, purchaseRepository);
			});
	}

	/**
	 * Copies the editable fields of t onto the stored tournament, or onto a new one when t has no
	 * positive id or its id is not found, and saves it. Start date and status change only when
	 * updateStatus is true. t must carry a game with a positive id and a non-null tax value.
	 */
	@Transactional
	public Tournament save(Tournament t, boolean updateStatus) throws BusySeatDeleteException, NullLimitException {
		Preconditions.checkArgument(t.getGame().getId() > 0);
		Tournament old = null;
		if (t.getId() > 0)
			old = tournamentRepository.findById(t.getId());
		Game game = gameRepository.findById(t.getGame().getId());
		if (old == null) {
			old = new Tournament(0l, t.getName(), t.getType(), game, Status.scheduled, t.getDailyLevels());
			// A new tournament cannot have a tax below the first club by name. For example, a club
			// tax of 5 and a requested 3 give 5. This needs at least one club, or get(0) throws.
			Club club = clubRepository.findAll(OrderBy.nameAsc()).get(0);
			old.setTaxValue(t.getTaxValue().compareTo(club.getTaxValue()) < 0 ? club.getTaxValue() : t.getTaxValue());
		} else
			old.setTaxValue(t.getTaxValue());
		if (old.getGame() == null || !Objects.equal(old.getGame().getId(), game.getId()))
			old.setGame(game);
		old.setName(t.getName());
		if (updateStatus) {
			old.setStartDate(t.getStartDate());
			old.setStatus(t.getStatus());
		}
		old.setDailyLevels(t.getDailyLevels());
		old.setGuaranteed(t.getGuaranteed());
		old.setKnockoutToken(t.getKnockoutToken());
		old.setKnockoutPercent(t.getKnockoutPercent());
		old.setSatellite(t.getSatellite());
		old.setHideNames(t.isHideNames());
		// Prizes stay hidden only when the satellite value is null or not positive; any positive
		// satellite forces them visible.
		old.setHidePrizes(((t.getSatellite() == null || t.getSatellite().compareTo(BigDecimal.ZERO) <= 0)) && t.isHidePrizes());
		old.setButtonAnte(t.isButtonAnte());
		// Non-cash tournaments clear the re-entry count when no re-entry type is set.
		if (!t.getType().equals(Type.cash)) {
			old.setReEntryType(t.getReEntryType());
			old.setReEntryCount(t.getReEntryType() != null ? t.getReEntryCount() : null);
			old.setMultiRoomId(t.getMultiRoomId());
		} else {
			// Level and fee settings of a cash game can change only while it is scheduled. The max
			// level is raised to at least the min, so min 5 and max 2 store max 5. A null or
			// negative fee percent is stored as zero.
			if (old.getStatus().equals(Status.scheduled)) {
				old.setMinLevel(t.getMinLevel());
				old.setMaxLevel(t.getMaxLevel());
				if (t.getMaxLevel() != null && t.getMinLevel() != null)
					old.setMaxLevel(t.getMaxLevel().max(t.getMinLevel()));
				old.setRebuyLevel(t.getRebuyLevel());
				old.setFeePercent(t.getFeePercent() != null && t.getFeePercent().compareTo(BigDecimal.ZERO) > 0 ?
							t.getFeePercent()
							: BigDecimal.ZERO
						);
				old.setTakeFee(t.isTakeFee());
			}
			// The incoming takeFee flag decides this even after the status has left scheduled,
			// when the stored flag was not updated.
			old.setFeeValue(t.isTakeFee() ? BigDecimal.ZERO : t.getFeeValue());
			old.setReEntryType(Tournament.ReEntryType.eliminated);
			old.setReEntryCount(100000);
		}
		// An incoming purchasable that equals a stored one and has a positive id updates that
		// stored object in place. Any other is treated as new, so its id is reset to 0 and it is
		// attached to this tournament.
		List<Purchasable> purchasables = new ArrayList<>();
		for (Purchasable p: t.getPurchasables()) {
			if (p != null) {
				Purchasable tmp;
				int i = old.getPurchasables().indexOf(p);
				if (i >= 0 && p.getId() > 0) {
					tmp = old.getPurchasables().get(i);
					tmp.setType(p.getType());
					tmp.setAmount(p.getAmount());
					tmp.setFee(p.getFee());
					tmp.setPoints(p.getPoints());
					tmp.setMax(p.getMax());
					tmp.setLowerLimit(p.getLowerLimit());
					tmp.setUpperLimit(p.getUpperLimit());
					tmp.setAlert(p.isAlert());
					// For buy-ins and re-entries that do not use an average, existing
					// registrations receive the new points value directly.
					if (!p.useAverage()
							&& (Objects.equal(p.getType(), PurchasableType.bi) || Objects.equal(p.getType(), PurchasableType.re)))
						registrationRepository.setPointsByPurchasableId(tmp.getId(), tmp.getPoints());
				} else {
					tmp = p;
					tmp.setId(0l);
					tmp.setTournament(old);
				}
				// Outside cash games, a purchasable with zero amount, fee, points and max and no
				// limits counts as an empty row and is dropped.
				if (t.getType().equals(Type.cash) || tmp.getAmount().compareTo(BigDecimal.ZERO) > 0
						|| tmp.getFee().compareTo(BigDecimal.ZERO) > 0
						|| tmp.getPoints() > 0
						|| tmp.getMax() > 0
						|| tmp.getLowerLimit() != null
						|| tmp.getUpperLimit() != null) {
					purchasables.add(tmp);
				}
			}
		}
		// A stored purchasable missing from the edit is kept if any purchase references it, so
		// bought items are never removed by an edit.
		for (Purchasable oldP: old.getPurchasables()) {
			if (oldP != null && !purchasables.contains(oldP)) {
				Long c = purchaseRepository.countByPurchasable(oldP.getId());
				if (c != null && c > 0) {
					purchasables.add(oldP);
				}
			}
		}
		old.setPurchasables(purchasables);
		// Bounties are matched by their key, which carries the tournament id. For a new tournament
		// that id is still 0 at this point.
		for (Bounty b: t.getBounties()) {
			if (b != null) {
				b.getPk().setTournament(old.getId());
				b.setTournament1(old);
				int i = old.getBounties().indexOf(b);
				if (i >= 0) {
					Bounty oldB = old.getBounties().get(i);
					oldB.setBounty(b.getBounty());
				}
				else
					old.addBounty(b);
			}
		}
		// Bounties are collected first and removed afterwards, because removing them inside the
		// loop over the same list would throw ConcurrentModificationException. A zero or negative
		// bounty, or one absent from the edit, is removed.
		List<Bounty> bountiesToDelete = new ArrayList<>();
		for (Bounty b: old.getBounties()) {
			if (b.getBounty().compareTo(BigDecimal.ZERO) <= 0) {
				bountiesToDelete.add(b);
			} else if (!t.getBounties().contains(b)) {
				bountiesToDelete.add(b);
			}
		}
		old.getBounties().removeAll(bountiesToDelete);
		// Expenses follow the same rules as bounties: update on a key match, add otherwise, then
		// drop non-positive or missing ones.
		for (TournamentExpense e: t.getExpenses()) {
			if (e != null) {
				e.getPk().setTournament(old.getId());
				e.setTournament1(old);
				int i = old.getExpenses().indexOf(e);
				if (i >= 0) {
					TournamentExpense oldE = old.getExpenses().get(i);
					oldE.setAmount(e.getAmount());
				}
				else
					old.addExpense(e);
			}
		}
		List<TournamentExpense> expensesToDelete = new ArrayList<>();
		for (TournamentExpense e: old.getExpenses()) {
			if (e.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
				expensesToDelete.add(e);
			} else if (!t.getExpenses().contains(e)) {
				expensesToDelete.add(e);
			}
		}
		old.getExpenses().removeAll(expensesToDelete);
		// Levels are updated in place or added. Any stored level absent from the edit is deleted,
		// with no check on its values.
		for (Level l: t.getLevels()) {
			if (l != null) {
				l.getPk().setTournament(old.getId());
				l.setTournament1(old);
				int i = old.getLevels().indexOf(l);
				if (i >= 0) {
					Level oldL = old.getLevels().get(i);
					oldL.setAnte(l.getAnte());
					oldL.setSmallBlind(l.getSmallBlind());
					oldL.setBigBlind(l.getBigBlind());
					oldL.setMinutes(l.getMinutes());
					oldL.setBreakMinutes(l.getBreakMinutes());
				}
				else
					old.addLevel(l);
			}
		}
		List<Level> levelsToDelete = new ArrayList<>();
		for (Level level: old.getLevels()) {
			if (!t.getLevels().contains(level)) {
				levelsToDelete.add(level);
			}
		}
		old.getLevels().removeAll(levelsToDelete);
		old.setLastUpdate(DateTime.now());
		return tournamentRepository.save(old);
	}

	/**
	 * For each buy-in and addition TO, finds the tournament purchasable by id. For an unsaved TO,
	 * with an id below 1, it matches on equal type, amount, fee, points, max, limits and alert
	 * flag instead, and the first match wins. The purchasable's day and precondition lists are
	 * then rebuilt from the TO, so any day or precondition not listed is removed.
	 */
	@Transactional
	public Tournament updatePurchasablesConstraints(Tournament tournament, List<PurchasableTO> buyIns, List<PurchasableTO> additions) {
		Preconditions.checkNotNull(tournament);
		List<PurchasableTO> purchasables = new ArrayList<>();
		if (buyIns != null) {
			purchasables.addAll(buyIns);
		}
		if (additions != null) {
			purchasables.addAll(additions);
		}
		for (PurchasableTO p: purchasables) {
			if (p == null) {
				continue;
			}
			Purchasable purchasableToUpdate;
			if (p.getId() > 0) {
				purchasableToUpdate = tournament.getPurchasables().stream()
					.filter(u -> u != null && u.getId().equals(p.getId()))
					.findFirst().orElse(null);
			} else {
				purchasableToUpdate = tournament.getPurchasables().stream()
					.filter(u -> u != null &&
						Objects.equal(u.getType().name(), p.getType()) &&
						u.getAmount().compareTo(p.getAmount()) == 0 &&
						u.getFee().compareTo(p.getFee()) == 0 &&
						u.getPoints() == p.getPoints() &&
						u.getMax() == p.getMax() &&
						Objects.equal(u.getLowerLimit(), p.getLowerLimit()) &&
						Objects.equal(u.getUpperLimit(), p.getUpperLimit()) &&
						u.isAlert() == p.isAlert())
					.findFirst().orElse(null);
			}
			// TOs that match no purchasable are skipped silently.
			if (purchasableToUpdate == null) {
				continue;
			}
			List<PurchasableDay> updatedPurchasableDays = Lists.newArrayList();
			for (DayNameTO pd: p.getDays()) {
				if (pd == null) {
					continue;
				}
				// An existing day link is reused. Otherwise a tournament day is found by id, or by
				// major and minor number when the TO has no id. A TO that matches no day adds
				// nothing.
				PurchasableDay purchasableDayToUpdate = purchasableToUpdate.getDays().stream()
					.filter(d -> d != null && d.getPk().getDay() == pd.getId())
					.findFirst().orElse(null);
				if (purchasableDayToUpdate != null) {
					updatedPurchasableDays.add(purchasableDayToUpdate);
					continue;
				}
				Stream<Day> s = tournament.getDays().stream();
				if (pd.getId() > 0) {
					s = s.filter(d -> d != null && d.getId().equals(pd.getId()));
				} else {
					s = s.filter(d -> d != null && d.getMajor() == pd.getMajor() && d.getMinor() == pd.getMinor());
				}
				s.findFirst()
					.ifPresent(d -> updatedPurchasableDays.add(new PurchasableDay(purchasableToUpdate, d)));
			}
			purchasableToUpdate.setDays(updatedPurchasableDays);
			List<PurchasableConstraint> updatedPurchasableConstraints = Lists.newArrayList();
			// Preconditions are rebuilt the same way, finding the constraining purchasable by id
			// or by equal field values. A new PurchasableConstraint is built from the found
			// purchasable and the purchasable being updated.
			for (PurchasableTO pc: p.getPreconditions()) {
				if (pc == null) {
					continue;
				}
				PurchasableConstraint purchasableConstraintToUpdate = purchasableToUpdate.getPreconditions().stream()
					.filter(c -> c != null && c.getPk().getConstrainer() == pc.getId())
					.findFirst().orElse(null);
				if (purchasableConstraintToUpdate != null) {
					updatedPurchasableConstraints.add(purchasableConstraintToUpdate);
					continue;
				}
				Stream<Purchasable> s = tournament.getPurchasables().stream();
				if (pc.getId() > 0) {
					s = s.filter(u -> u != null && u.getId().equals(pc.getId()));
				} else {
					s = s.filter(u -> u != null && 
						Objects.equal(u.getType().name(), pc.getType()) &&
						u.getAmount().compareTo(pc.getAmount()) == 0 &&
						u.getFee().compareTo(pc.getFee()) == 0 &&
						u.getPoints() == pc.getPoints() &&
						u.getMax() == pc.getMax() &&
						Objects.equal(u.getLowerLimit(), pc.getLowerLimit()) &&
						Objects.equal(u.getUpperLimit(), pc.getUpperLimit()) &&
						u.isAlert() == pc.isAlert());
				}
				s.findFirst()
					.ifPresent(u -> updatedPurchasableConstraints.add(new PurchasableConstraint(u, purchasableToUpdate)));
			}
			purchasableToUpdate.setPreconditions(updatedPurchasableConstraints);
		}
		tournament.setLastUpdate(DateTime.now());
		return tournamentRepository.save(tournament);
	}

	/**
	 * Performances are force-deleted before the tournament row. Returns false when the id matches
	 * nothing.
	 */
	@Transactional
	public boolean delete(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament existingTournament = tournamentRepository.findById(tournamentId);
		if (existingTournament != null) {
			performanceService.forceDeleteAll(existingTournament.getId());
			tournamentRepository.deleteById(existingTournament.getId());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns one entry per league link that has a league, with that league's provision. A missing
	 * tournament gives an empty immutable list.
	 */
	public List<LeagueProvisionTO> getLeagueProvisions(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament tournament = tournamentRepository.findById(tournamentId);
		if (tournament != null) {
			List<LeagueProvisionTO> result = new ArrayList<>(tournament.getLeagueTournaments().size() + 1);
			List<LeagueTournament> list = tournament.getLeagueTournaments();
			for (LeagueTournament lt: list) {
				if (lt != null) {
					League league = lt.getLeague1();
					if (league != null) {
						result.add(new LeagueProvisionTO(league.getId(), league.getName(), league.isTeamEnabled(), lt.getProvision()));
					}
				}
			}
			return result;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * An already ended tournament is not changed: the stored stats, or freshly calculated ones if
	 * none are stored, are returned. Otherwise the tournament is ended, its stats saved, its end
	 * date set to today, and points and credits queued. A missing tournament fails with
	 * NullPointerException.
	 */
	@Transactional
	public TournamentTO terminate(long tournamentId) throws TournamentIsOverException {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament tournament = tournamentRepository.findById(tournamentId);
		Preconditions.checkNotNull(tournament);
		LocalDate schedDate = tournamentRepository.findFirstScheduledDate(tournament.getId());
		TournamentStats tnmtStats;
		if (!Objects.equal(tournament.getStatus(), Status.ended)) {
			int dayMajor = dayRepository.findLastMajorByTournamentId(tournamentId);
			List<Day> currentDays = dayRepository.findByTournamentIdAndMajor(tournament.getId(), dayMajor, DayRepository.OrderBy.majorDescAndMinorDesc());
			// A single-room tournament ending with one day still in registration gets its rewards
			// recalculated before the stats are taken, once it is ended (no prizes are set while a
			// day of an active tournament registers).
			tournament.setStatus(Status.ended);
			// Applies only when there is no positive multi-room id and the last major day number
			// has exactly one day. The current level must not exceed the registration limit, so
			// level 3 with registration until 4 triggers recalculation.
			if ((tournament.getMultiRoomId() == null || tournament.getMultiRoomId() <= 0) && currentDays.size() == 1) {
				Day d = currentDays.get(0);
				if (d.getCurrentLevel() <= d.getRegisterUntil()) {
					rewardService.recalculateRewards(tournament);
					performanceService.updateRewardsForEliminated(tournament.getId());
				}
			}
			// Stats come from the view when present and are calculated otherwise. They are then
			// saved as a stored row, which is the row later read on the ended branch.
			tnmtStats = statsRepository.viewFindById(tournament.getId());
			if (tnmtStats == null) {
				tnmtStats = statsRepository.calcById(tournament.getId());
			}
			tnmtStats = statsRepository.save(tnmtStats);
			tournament.setEndDate(LocalDate.now());
			tournament = tournamentRepository.save(tournament);
			// The TO is built after the save so the background job sees the ended status and end
			// date.
			addPointsAndCreditsInBackground(new TournamentTO(tournament, tnmtStats, schedDate, registrationRepository, purchaseRepository));
		} else {
			tnmtStats = statsRepository.findOne(tournament.getId());
			if (tnmtStats == null) {
				tnmtStats = statsRepository.calcById(tournament.getId());
			}
		}
		return new TournamentTO(tournament, tnmtStats, schedDate, registrationRepository, purchaseRepository);
	}

	/**
	 * The first call sets the status to filed, deletes the seats of every day and updates rewards
	 * for eliminated players. Later calls only rebuild the transfer object.
	 */
	@Transactional
	public TournamentTO file(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament tournament = tournamentRepository.findById(tournamentId);
		Preconditions.checkNotNull(tournament);
		if (!Objects.equal(tournament.getStatus(), Status.filed)) {
			tournament.setStatus(Status.filed);
			tournament.setLastUpdate(DateTime.now());
			tournament = tournamentRepository.save(tournament);
			for (Day d: dayRepository.findByTournamentId(tournamentId, DayRepository.OrderBy.majorAscAndMinorAsc())) {
				seatRepository.delete(seatRepository.findByDay(d.getId(), SeatRepository.OrderBy.positionAsc()));
			}
			performanceService.updateRewardsForEliminated(tournament.getId());
		}
		LocalDate schedDate = tournamentRepository.findFirstScheduledDate(tournament.getId());
		TournamentStats tnmtStats = ServiceUtil.getTournamentStats(statsRepository, tournament);
		return new TournamentTO(tournament, tnmtStats, schedDate, registrationRepository, purchaseRepository);
	}

	/**
	 * The job runs asynchronously inside a CatcherTask. League ranks are updated only for non-cash
	 * competitions. Points and credits formula errors are logged with their response entity text,
	 * and any other exception with a fixed message, so no failure reaches the caller.
	 */
	public void addPointsAndCreditsInBackground(TournamentTO result) {
		pointsCalcExecutor.execute(new CatcherTask(() -> {
			try {
				performanceService.addPointsAndCredits(result);
				if (!Objects.equal(result.getCompetitionType(), Tournament.Type.cash)) {
					leagueRankService.updateAllLeaguesInBackground(result.getId());
				}
			} catch (PointsFormulaException|CreditsFormulaException ex) {
				logger.error(ex.getResponse().getEntity().toString(), ex);
			} catch (Exception ex) {
				logger.error("Failed to add points and credits for tournament", ex);
			}
		}));
	}

	public long countUploadable(long tournamentId) {
		Preconditions.checkArgument(tournamentId > 0);
		return tournamentRepository.countUploadable(tournamentId);
	}

	/**
	 * Returns the hidden flag as saved. It also returns false when the tournament is missing,
	 * which the caller cannot tell from "not hidden".
	 */
	public boolean setNetworkHidden(long tournamentId, boolean hidden) {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament t = tournamentRepository.findById(tournamentId);
		if (t != null) {
			t.setRemoteHidden(hidden);
			t.setLastUpdate(DateTime.now());
			t = tournamentRepository.save(t);
			return t.isRemoteHidden();
		}
		return false;
	}

	/**
	 * Setting a new file name marks the poster as not uploaded.
	 */
	public boolean setPoster(long tournamentId, String fileName) {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament t = tournamentRepository.findById(tournamentId);
		if (t != null) {
			t.setPoster(fileName);
			t.setPosterUploaded(false);
			t.setLastUpdate(DateTime.now());
			tournamentRepository.save(t);
			return true;
		}
		return false;
	}

	/**
	 * Sets hidePrizes directly to the inverse of enable, without the satellite check that save
	 * applies. It returns false when the tournament is missing.
	 */
	public boolean enablePrizes(long tournamentId, boolean enable) {
		Preconditions.checkArgument(tournamentId > 0);
		Tournament t = tournamentRepository.findById(tournamentId);
		if (t != null) {
			t.setHidePrizes(!enable);
			t.setLastUpdate(DateTime.now());
			t = tournamentRepository.save(t);
			return !t.isHidePrizes();
		}
		return false;
	}
}
