/*
 * Spring service for leagues: creating, updating and deleting them, attaching and detaching
 * tournaments, setting per-tournament multipliers, changing status and paging player and team
 * standings. Lookups go through leagueRepository by id, and results are usually wrapped in a
 * LeagueTO together with the provision amount the repository computes for that league. getTO first
 * runs a hardware-dongle check under DongleHelper's lock, with a time-limited demo check against
 * the first club when no dongle answers. Most mutating methods stamp lastUpdate before saving.
 * removeTournament hands a tournament's accrued provision back to both the league and the
 * tournament's provision expense.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.LeagueRank;
import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.LeagueTournamentPK;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.TeamRank;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentExpense;
import it.ralnelio.cm.data.TournamentExpensePK;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.exception.CashTournamentException;
import it.ralnelio.cm.exception.PointsFormulaException;
import it.ralnelio.cm.exception.RegistrationsAreOpenException;
import it.ralnelio.cm.platform.DemoExpiredException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCheckException;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleOperationException;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.LeagueRankRepository;
import it.ralnelio.cm.repository.LeagueRepository;
import it.ralnelio.cm.repository.LeagueTournamentRepository;
import it.ralnelio.cm.repository.PlayerRankRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.StandingsLayoutRepository;
import it.ralnelio.cm.repository.TeamRankRepository;
import it.ralnelio.cm.repository.TournamentExpenseRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.to.LeagueRankTO;
import it.ralnelio.cm.to.LeagueTO;
import it.ralnelio.cm.to.StandingsOrder;
import it.ralnelio.cm.to.TeamRankTO;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.util.ExpUtil;
import it.ralnelio.cm.util.ServiceUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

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
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LeagueService {

  private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

  @Autowired
  private ClubRepository clubRepository;

  @Autowired
  private DayRepository dayRepository;

  @Autowired
  private LeagueRepository leagueRepository;

  @Autowired
  private LeagueTournamentRepository leagueTournamentRepository;

  @Autowired
  private LeagueRankRepository leagueRankRepository;

  @Autowired
  private PlayerRepository playerRepository;

  @Autowired
  private PlayerRankRepository playerRankRepository;

  @Autowired
  private TeamRankRepository teamRankRepository;

  @Autowired
  private TournamentRepository tournamentRepository;

  @Autowired
  private TournamentExpenseRepository expenseRepository;

  @Autowired
  private TournamentStatsRepository statsRepository;

  @Autowired
  private PurchaseRepository purchaseRepository;

  @Autowired
  private RegistrationRepository registrationRepository;

  @Autowired
  private DayTimerService dayTimerService;

  @Autowired
  private StandingsLayoutRepository standingsLayoutRepository;

  /**
   * Non-positive ids fail fast with IllegalArgumentException from Preconditions; the repository
   * result is returned unchanged.
   */
  public League get(long leagueId) {
    Preconditions.checkArgument(leagueId > 0);

    return leagueRepository.findById(leagueId);
  }

  public List<League> getByTournament(long tournamentId) {
    Preconditions.checkArgument(tournamentId > 0);

    return leagueRepository.findByTournamentId(tournamentId);
  }

  /**
   * Runs the dongle or demo licence check, then loads the league; an unknown id yields null rather
   * than an exception.
   */
  public LeagueTO getTO(long leagueId) {
    Preconditions.checkArgument(leagueId > 0);
    // The lock is taken before any device call and released in the finally block, so it is freed
    // even when a step throws.
    DongleHelper.lock();
    try {
      // Device access is by reflection: every call passes the same nine arguments, the leading
      // short picks the operation and the arrays carry values in and out.
      Dongle helper = new Dongle();
      Object rockeyObj = helper.newInstance();
      Method rockeyMethod = helper.getMethod();

      short retVal;
      short[] handle = new short[1];
      int[] hid = new int[1];
      int[] key = new int[2];
      short[] check1 = new short[1];
      short[] check2 = new short[1];
      short[] check3 = new short[1];
      short[] check4 = new short[1];
      byte[] buffer = new byte[1024];
      check1[0] = (short) 0xF610;
      check2[0] = (short) 0x3509;

      // A zero return means a device answered and the dongle branch runs; any other value goes to
      // the demo branch.
      retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, hid, key, check1, check2, check3, check4, buffer);
      if (retVal != 0) {
        // When a dongle HID is already known, a failed first call is reported as a missing dongle
        // instead of falling back to demo mode.
        if (DongleHelper.getDongleHid() != null)
          throw new DongleNotFoundException(retVal);
        // no dongle: demo mode, limited in time
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        LocalDateTime now = LocalDateTime.now(DateTimeZone.UTC);
        // Demo expires when the club's time or last update lies in the future, or when more than
        // 28 days have passed since the club's time, e.g. club time at day 0 and now at day 29
        // makes day 28 before now, so it is expired.
        if (club.getTimeUtc().isAfter(now) ||
            club.getLastUpdateUtc().isAfter(now) ||
            club.getTimeUtc().plusDays(28).isBefore(now))
          throw new DemoExpiredException();
      } else {
        // device found
        hid[0] = DongleHelper.getDongleHid();
        // open dongle
        retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, hid, key, check1, check2, check3, check4, buffer);
        if (retVal != 0) {
          throw new DongleOpenException(retVal);
        }
        key[0] = 577852808;
        retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 8, handle, hid, key, check1, check2, check3, check4, buffer);
        if (retVal != 0) {
          throw new DongleOperationException(retVal);
        }
        // All four check values written by the device must equal the expected constants; a single
        // mismatch raises DongleCheckException.
        if (check1[0] != (short) 0x9AB2 || check2[0] != (short) 0x78ba || check3[0] != (short) 0x1042 || check4[0] != (short) 0x9468)
          throw new DongleCheckException();
        // close dongle
        retVal = (Short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, hid, key, check1, check2, check3, check4, buffer);
        if (retVal != 0) {
          throw new DongleCloseException(retVal);
        }
      }
    } catch (Exception ex) {
      // Every failure, whether reflection, device or demo expiry, goes to DongleHelper's error
      // handler; if that handler returns normally, the league lookup below still runs.
      DongleHelper.getErrorHandler().handleException(ex);
    } finally {
      DongleHelper.unlock();
    }

    League l = leagueRepository.findById(leagueId);
    return l != null
        ?
        new LeagueTO(l, leagueRepository.provisionAmount(leagueId))
        :
        null;
  }

  /**
   * Pages leagues with the given status; provisionAmount runs once per league on the page, so a
   * page of N leagues costs N extra queries.
   */
  public Page<LeagueTO> getAll(League.Status status, int pageNum, int pageSize) {
    Preconditions.checkArgument(pageNum >= 0);
    Preconditions.checkArgument(pageSize >= 0);

    Pageable pageable = new PageRequest(pageNum, pageSize);
    Page<League> leagues = leagueRepository.findAll(status, pageable);

    return leagues.map(l -> {
        BigDecimal provisions = leagueRepository.provisionAmount(l.getId());
        return new LeagueTO(l, provisions);
      });
  }

  /**
   * Does not save changes to tournaments list and to standings.
   *
   * @throws PointsFormulaException
   */
  @Transactional
  public League save(LeagueTO l) throws PointsFormulaException {
    // A null points formula throws NullPointerException before any field is touched.
    Preconditions.checkNotNull(l.getPointsFormula());

    // update
    League old = null;
    // A positive id that matches a row updates it; id 0 or an unknown id builds a new League from
    // the name instead.
    if (l.getId() > 0L)
      old = leagueRepository.findById(l.getId());
    // create
    if (old == null) {
      old = new League(l.getName());
    }
    // Standings layout 1 is used whenever no positive layout id is given.
    long sl = 1;
    if (l.getStandingsLayoutId() > 0L) {
      sl = l.getStandingsLayoutId();
    }
    old.setStandingsLayout(
        standingsLayoutRepository.findById(sl));

    old.setName(l.getName());
    old.setProvision(l.getProvision());
    // A positive fixed value wins over a percent, e.g. value 5 with percent 10 stores value 5 and
    // percent 0; if neither is positive, provisioning is switched off and every provision flag and
    // amount is reset.
    if (l.getProvision() != null && l.getProvision()) {
      old.setProvisionFromAddOn(l.getProvisionFromAddOn());
      old.setProvisionFromDoubleChance(l.getProvisionFromDoubleChance());
      old.setProvisionFromRebuy(l.getProvisionFromRebuy());
      if (l.getProvisionValue() != null && l.getProvisionValue().compareTo(BigDecimal.ZERO) > 0) {
        old.setProvisionValue(l.getProvisionValue());
        old.setProvisionPercent(BigDecimal.ZERO);
      } else if (l.getProvisionPercent() != null && l.getProvisionPercent().compareTo(BigDecimal.ZERO) > 0) {
        old.setProvisionValue(BigDecimal.ZERO);
        old.setProvisionPercent(l.getProvisionPercent());
      } else {
        old.setProvision(false);
        old.setProvisionFromAddOn(false);
        old.setProvisionFromDoubleChance(false);
        old.setProvisionFromRebuy(false);
        old.setProvisionValue(BigDecimal.ZERO);
        old.setProvisionPercent(BigDecimal.ZERO);
      }
    } else {
      // With provision not true, the flag is copied as given while source flags and amounts are
      // zeroed.
      old.setProvisionFromAddOn(false);
      old.setProvisionFromDoubleChance(false);
      old.setProvisionFromRebuy(false);
      old.setProvisionValue(BigDecimal.ZERO);
      old.setProvisionPercent(BigDecimal.ZERO);
    }

    // Build an expression object to validate the points formula.
    net.objecthunter.exp4j.Expression expr = new ExpressionBuilder(l.getPointsFormula())
        .operator(ExpUtil.getOperators())
        .functions(ExpUtil.getFunctions())
        .variables(ExpUtil.getVariables()).build();
    ValidationResult validationResult = expr.validate(false);
    // An invalid formula throws PointsFormulaException carrying the parser's errors, and the save
    // below is skipped.
    if (!validationResult.isValid()) {
      throw new PointsFormulaException(validationResult.getErrors());
    }
    old.setPointsFormula(l.getPointsFormula());

    old.setHideNames(l.isHideNames());
    old.setTopResults(l.getTopResults());
    old.setTeamEnabled(l.isTeamEnabled());
    old.setTeamMinSize(l.getTeamMinSize());

    old.setLastUpdate(DateTime.now());

    return leagueRepository.save(old);
  }

  /**
   * Returns false when no league has the id, true after deleting it.
   */
  @Transactional
  public boolean delete(long leagueId) {
    Preconditions.checkArgument(leagueId > 0);

    League existingLeague = leagueRepository.findById(leagueId);

    if (existingLeague != null) {
      leagueRepository.delete(existingLeague);
      return true;
    }

    return false;
  }

  /**
   * Each new poster name resets posterUploaded to false; returns false for an unknown league.
   */
  public boolean setPoster(long leagueId, String fileName) {
    Preconditions.checkArgument(leagueId > 0);

    League l = leagueRepository.findById(leagueId);
    if (l != null) {
      l.setPoster(fileName);
      l.setPosterUploaded(false);
      l.setLastUpdate(DateTime.now());
      leagueRepository.save(l);
      return true;
    }
    return false;
  }

  /**
   * An unknown league gives an empty list rather than null.
   */
  public List<TournamentTO> getTournaments(long leagueId) {
    Preconditions.checkArgument(leagueId > 0);

    League league = leagueRepository.findById(leagueId);
    if (league != null) {
      return toTournamentTOList(league.getLeagueTournaments());
    }
    return Collections.emptyList();
  }

  public int getTournamentCount(long leagueId) {
    Preconditions.checkArgument(leagueId > 0);

    League league = leagueRepository.findById(leagueId);
    if (league != null) {
      return league.getLeagueTournaments().size();
    }
    return 0;
  }

  public BigDecimal getTotalProvisionForNotEnded() {
    return leagueRepository.totalProvisionForNotEnded();
  }

  /**
   * Returns null when the league or tournament is missing; cash tournaments are refused with
   * CashTournamentException.
   */
  @Transactional
  public LeagueTO addTournament(long leagueId, long tournamentId) throws RegistrationsAreOpenException {
    Preconditions.checkArgument(leagueId > 0);
    Preconditions.checkArgument(tournamentId > 0);

    League league = leagueRepository.findById(leagueId);
    Tournament tournament = tournamentRepository.findById(tournamentId);

    if (league != null && tournament != null) {
      if (tournament.getType().equals(Tournament.Type.cash)) {
        throw new CashTournamentException();
      }
      // Only leagues with provisioning refuse a tournament that still has an active day, throwing
      // RegistrationsAreOpenException.
      if (league.getProvision() != null && league.getProvision()) {
        List<Day> tournamentDays = dayRepository.findByTournamentId(tournamentId, DayRepository.OrderBy.majorAscAndMinorAsc());
        for (Day d : tournamentDays) {
          if (d != null && Objects.equal(d.getStatus(), Day.Status.active)) {
            throw new RegistrationsAreOpenException();
          }
        }
      }

      // The link is keyed by both ids and carries the tournament object, which toTournamentTOList
      // later reads through getTournament1.
      LeagueTournament tmp = new LeagueTournament(league.getId(), tournament.getId());
      tmp.setTournament1(tournament);

      league.addLeagueTournament(tmp);

      // The start date is set only the first time a tournament is attached, never overwritten.
      if (league.getStartDate() == null) {
        league.setStartDate(LocalDate.now());
      }
      league.setLastUpdate(DateTime.now());
      league = leagueRepository.save(league);

      return (league != null
          ?
          new LeagueTO(league, leagueRepository.provisionAmount(leagueId))
          :
          null);
    }
    return null;
  }

  /**
   * Finds the first link whose tournament equals the given one; with no match the league is left
   * unchanged but still returned as a LeagueTO.
   */
  @Transactional
  public LeagueTO removeTournament(long leagueId, long tournamentId) throws RegistrationsAreOpenException {
    Preconditions.checkArgument(leagueId > 0);
    Preconditions.checkArgument(tournamentId > 0);

    League league = leagueRepository.findById(leagueId);
    Tournament tournament = tournamentRepository.findById(tournamentId);

    if (league != null && tournament != null) {

      int firstOccurrence = -1;
      for (int i = 0; i < league.getLeagueTournaments().size(); i++) {
        LeagueTournament lt = league.getLeagueTournaments().get(i);
        if (tournament.equals(lt.getTournament1())) {
          firstOccurrence = i;
          break;
        }
      }

      if (firstOccurrence > -1) {
        // The tournament's provision expense is looked up by tournament id and the provision_val
        // type.
        TournamentExpense expense = expenseRepository.findOne(
            new TournamentExpensePK(tournamentId, TournamentExpense.Type.provision_val));

        // The link's accrued provision is added back to both sides, nulls counting as zero, e.g.
        // residual 100, expense 20 and link provision 15 become residual 115 and expense 35.
        if (expense != null) {
          BigDecimal leagueProv = (league.getResidualProvision() != null ? league.getResidualProvision() : BigDecimal.ZERO);
          BigDecimal tnmtProv = (expense.getAmount() != null ? expense.getAmount() : BigDecimal.ZERO);
          BigDecimal prov = league.getLeagueTournaments().get(firstOccurrence).getProvision();
          if (prov == null)
            prov = BigDecimal.ZERO;

          league.setResidualProvision(leagueProv.add(prov));
          expense.setAmount(tnmtProv.add(prov));

          expenseRepository.save(expense);

          tournament.setLastUpdate(DateTime.now());
          tournamentRepository.save(tournament);
        }

        // Removes by index so only the first matching link goes.
        league.getLeagueTournaments().remove(firstOccurrence);

        if (league.getStartDate() == null) {
          league.setStartDate(LocalDate.now());
        }
        league.setLastUpdate(DateTime.now());
        league = leagueRepository.save(league);
      }

      return league != null ?
          new LeagueTO(league, leagueRepository.provisionAmount(leagueId))
          :
          null;
    }

    return null;
  }

  /**
   * Multiplier must be at least 1; returns the saved multiplier, or 1 when the league or the link
   * does not exist.
   */
  @Transactional
  public int setTournamentMultiplier(long leagueId, long tournamentId, int multiplier) {
    Preconditions.checkArgument(leagueId > 0);
    Preconditions.checkArgument(tournamentId > 0);
    Preconditions.checkArgument(multiplier > 0);

    League league = leagueRepository.findById(leagueId);
    LeagueTournament lt = leagueTournamentRepository.findOne(
        new LeagueTournamentPK(leagueId, tournamentId));

    if (league != null && lt != null) {
      lt.setMultiplier(multiplier);

      lt = leagueTournamentRepository.save(lt);

      league.setLastUpdate(DateTime.now());
      leagueRepository.save(league);

      return lt.getMultiplier();
    }
    return 1;
  }

  /**
   * An unknown league fails at checkNotNull with NullPointerException; the ended status sets
   * today's end date and any other status clears it.
   */
  public LeagueTO changeStatus(long leagueId, League.Status status) {
    Preconditions.checkArgument(leagueId > 0);
    Preconditions.checkNotNull(status);

    League league = leagueRepository.findById(leagueId);
    Preconditions.checkNotNull(league);

    league.setStatus(status);
    league.setEndDate(status.equals(League.Status.ended) ? LocalDate.now() : null);
    league.setLastUpdate(DateTime.now());
    league = leagueRepository.save(league);

    return (league != null
        ?
        new LeagueTO(league, leagueRepository.provisionAmount(leagueId))
        :
        null);
  }

  public List<Day> getDays(long leagueId) {
    Preconditions.checkArgument(leagueId > 0L);

    return dayRepository.findByLeagueId(leagueId);
  }

  /**
   * Order name sorts ascending by name; any other order, null included, sorts descending by chips.
   */
  public Page<LeagueRankTO> getRanking(long leagueId, StandingsOrder order, int pageNum, int pageSize) {
    Preconditions.checkArgument(leagueId > 0);
    Preconditions.checkArgument(pageNum >= 0);
    Preconditions.checkArgument(pageSize >= 0);

    Pageable pageable;
    if (Objects.equal(order, StandingsOrder.name))
      pageable = new PageRequest(pageNum, pageSize, Sort.Direction.ASC, StandingsOrder.name.name());
    else
      pageable = new PageRequest(pageNum, pageSize, Sort.Direction.DESC, StandingsOrder.chips.name());


    // Each row's tournament count comes from a separate count query for that player in this
    // league; rows without a player get 0.
    Page<LeagueRank> result = leagueRankRepository.findRanking(leagueId, pageable);
    return new PageImpl<>(
        result.getContent().stream()
            .map(r -> {
              Player p = r.getPlayer();
              long tournamentsCount = p != null
                  ?
                  playerRankRepository.countTournaments(leagueId, p.getId()).intValue()
                  :
                  0;

              return new LeagueRankTO(r, tournamentsCount);
            })
            .collect(Collectors.toList()),
        pageable,
        result.getTotalElements());
  }

  /**
   * Same sorting rule as getRanking; each team's player count is queried by the team name held in
   * the rank's key.
   */
  public Page<TeamRankTO> getTeamRanking(long leagueId, StandingsOrder order, int pageNum, int pageSize) {
    Preconditions.checkArgument(leagueId > 0);
    Preconditions.checkArgument(pageNum >= 0);
    Preconditions.checkArgument(pageSize >= 0);

    Pageable pageable;
    if (Objects.equal(order, StandingsOrder.name))
      pageable = new PageRequest(pageNum, pageSize, Sort.Direction.ASC, StandingsOrder.name.name());
    else
      pageable = new PageRequest(pageNum, pageSize, Sort.Direction.DESC, StandingsOrder.chips.name());


    Page<TeamRank> result = teamRankRepository.findRanking(leagueId, pageable);
    return new PageImpl<>(
        result.getContent().stream()
            .map(r -> {
              long players = playerRepository.countByTeamName(r.getPk().getTeam());

              return new TeamRankTO(r, (int)players);
            })
            .collect(Collectors.toList()),
        pageable,
        result.getTotalElements());
  }

  /**
   * Returns the stored flag after saving, and false when the league does not exist, which reads
   * the same as a league that is not hidden.
   */
  public boolean setNetworkHidden(long leagueId, boolean hidden) {
    Preconditions.checkArgument(leagueId > 0);

    League l = leagueRepository.findById(leagueId);
    if (l != null) {
      l.setRemoteHidden(hidden);
      l.setLastUpdate(DateTime.now());
      l = leagueRepository.save(l);

      return l.isRemoteHidden();
    }
    return false;
  }

  /**
   * A null list gives an empty list and null entries are skipped; each remaining link costs a
   * scheduled-date query and a stats lookup.
   */
  List<TournamentTO> toTournamentTOList(List<LeagueTournament> leagueTournamentList) {
    if (leagueTournamentList == null) {
      return Collections.emptyList();
    }

    List<TournamentTO> result = new ArrayList<>(leagueTournamentList.size() + 1);
    for (LeagueTournament lt : leagueTournamentList) {
      if (lt != null) {
        Tournament t = lt.getTournament1();
        LocalDate schedDate = tournamentRepository.findFirstScheduledDate(t.getId());
        TournamentStats tnmtStats = ServiceUtil.getTournamentStats(statsRepository, t);

        TournamentTO to = new TournamentTO(t, tnmtStats, schedDate,
            registrationRepository, purchaseRepository);
        // Accrued provision always comes from the link, but the multiplier is copied only when
        // positive, otherwise the TournamentTO keeps its own value.
        to.setAccruedProvisions(lt.getProvision());
        if (lt.getMultiplier() > 0)
          to.setMultiplier(lt.getMultiplier());
        result.add(to);
      }
    }

    return result;
  }

}
