/*
 * Spring service that moves a player's entries (performances) through tournament days: registering
 * them with a buy-in, a drawn seat and a registration, changing chip counts, moving, swapping and
 * eliminating them, and charging or refunding club credits for buy-ins and purchases. Registration
 * runs putInDay → save → handleReturnAndReEntry, elimination runs eliminate →
 * assignBountiesAndKoTokens, and checkElimination closes out the remaining players once its end
 * condition holds. filterReturnsAndRepeatedEntries merges each player's repeated performances into
 * one visible entry, spreadsheet imports replay the registration path row by row, and formula
 * methods turn finished tournaments into status points and credits. The static excludedSeatPKs set
 * is shared between table-feed updates and the TV-table query. Most write methods end by stamping
 * and saving the tournament's lastUpdate.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.ralnelio.cm.component.SeatDrawer;
import it.ralnelio.cm.config.CmMetricsContextListener;
import it.ralnelio.cm.data.Bounty;
import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Country;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Game;
import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.PlayLevel;
import it.ralnelio.cm.data.PlayedGame;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Reward;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.SeatPK;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.data.StandingsRowPK;
import it.ralnelio.cm.data.TablesStats;
import it.ralnelio.cm.data.Team;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.db.DbFunction;
import it.ralnelio.cm.event.AppEventService;
import it.ralnelio.cm.exception.BusySeatException;
import it.ralnelio.cm.exception.BuyInNotFoundException;
import it.ralnelio.cm.exception.CashTournamentException;
import it.ralnelio.cm.exception.CreditsFormulaException;
import it.ralnelio.cm.exception.NoSeatAvailableException;
import it.ralnelio.cm.exception.PointsFormulaException;
import it.ralnelio.cm.exception.PurchaseNotAllowedException;
import it.ralnelio.cm.exception.RebuyException;
import it.ralnelio.cm.exception.RegistrationNotAllowedException;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.papermessages.RegisteredPlayerTO;
import it.ralnelio.cm.platform.CatcherTask;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.platform.PrintService;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.CountryRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.LeagueTournamentRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.SeatRepository;
import it.ralnelio.cm.repository.StandingsRowRepository;
import it.ralnelio.cm.repository.TablesStatsRepository;
import it.ralnelio.cm.repository.TeamRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.to.DayTimerTO;
import it.ralnelio.cm.to.GameStatus;
import it.ralnelio.cm.to.LevelTO;
import it.ralnelio.cm.to.PerformanceFlag;
import it.ralnelio.cm.to.PerformanceTO;
import it.ralnelio.cm.to.PlayerTO;
import it.ralnelio.cm.to.PurchasableTO;
import it.ralnelio.cm.to.RegistrationTO;
import it.ralnelio.cm.to.StandingsOrder;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.to.VptPerformanceListTO;
import it.ralnelio.cm.to.VptSeatTO;
import it.ralnelio.cm.util.ExpUtil;
import it.ralnelio.cm.util.ServiceUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PerformanceService {
    
    /**
     * Logs go under the fixed name CLUBMANAGER rather than this class's name, so the log
     * configuration for that name governs every message written here.
     */
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
    
    /**
     * Seat keys whose table-feed updates are being ignored for a while. addToExcludedSeatPKs adds
     * a key and schedules its removal, getByDayTvTable leaves those seats out, and
     * updateByVptTableInDay omits them from its result. The set is static and synchronized because
     * the scheduler thread removes keys while request threads read and add them.
     */
    private static final Set<SeatPK> excludedSeatPKs = Collections.synchronizedSet(Sets.<SeatPK>newHashSet());
    
    /**
     * Number of seconds a seat key stays in excludedSeatPKs after addToExcludedSeatPKs. With 30, a
     * seat whose feed post was dropped is left out of TV-table results for 30 seconds.
     */
    @Value("${performanceService.tvTableSkipSeconds}")
    private int tvTableSkipSeconds;
    /**
     * Directory handed to PaperMessages when imported players and registrations are written out.
     * It comes from the cm_picture_dir system property.
     */
    @Value("#{systemProperties.cm_picture_dir}")
    private String pictureDirPath;
    
    @Resource(name="messageSource")
    private MessageSource messageSource;
    @Autowired
    private AppEventService appEventService;
    @Autowired
    private PerformanceRepository performanceRepository;
    @Autowired
    private PurchaseRepository purchaseRepository;
    @Autowired
    private SeatRepository seatRepository;
    @Autowired
    private DayRepository dayRepository;
    @Autowired
    private TournamentRepository tournamentRepository;
    @Autowired
    private TournamentStatsRepository statsRepository;
    @Autowired
    private LeagueTournamentRepository leagueTournamentRepository;
    @Autowired
    private RegistrationRepository registrationRepository;
    @Autowired
    private TablesStatsRepository tablesStatsRepository;
    @Autowired
    private DayTimerService dayTimerService;
    @Autowired
    private PlayerRepository playerRepository;
    @Autowired
    private TeamRepository teamRepository;
    @Autowired
    private CountryRepository countryRepository;
    @Autowired
    private ClubRepository clubRepository;
    @Autowired
    private StandingsRowRepository standingsRowRepository;
    @Autowired
    private SeatService seatService;
    @Autowired
    private LevelService levelService;
    @Autowired
    private RewardService rewardService;
    @Autowired
    private SeatDrawer seatDrawer;
    @Autowired
    private PaperMessages paperMessages;
    @Autowired
    private PreferenceService preferenceService;
    @Autowired
    private RemoteService remoteService;
    @Autowired
    private TaskScheduler taskScheduler;
    @Autowired
    private PrintService printService;
    
    public Performance get(long performanceId) {
        // An id of zero or below fails with Guava's IllegalArgumentException before any query
        // runs. The same kind of guard opens most methods below.
        Preconditions.checkArgument(performanceId > 0);
        
        return performanceRepository.findById(performanceId);
    }
    
    public Performance getByRegistrationId(long registrationId) {
        Preconditions.checkArgument(registrationId > 0);
        
        return performanceRepository.findByRegistrationId(registrationId);
    }
    
    /**
     * Converts a stored performance using the day's current timer. The day must exist or
     * checkNotNull throws. A performance id that finds nothing yields null, because
     * toTransferObject returns null for a null performance.
     */
    public PerformanceTO get(long dayId, long performanceId) {
        Preconditions.checkArgument(performanceId > 0);
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        return toTransferObject(performanceRepository.findById(performanceId), day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Builds a transfer object from Performance.ofPlayer(playerId) instead of a stored row, using
     * the same day and timer context as the stored-performance variant.
     */
    public PerformanceTO getSample(long dayId, long playerId) {
        Preconditions.checkArgument(playerId > 0);
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        return toTransferObject(Performance.ofPlayer(playerId), day, dayTimerService.get(day.getId()));
    }
    
    public List<PerformanceTO> getByPlayerId(long dayId, long playerId) {
        Preconditions.checkArgument(playerId > 0);
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        List<Performance> result = performanceRepository.findByDayIdAndPlayerIdExcludingUnknown(dayId, playerId, PerformanceRepository.OrderBy.timeDesc());
        return toTransferObjectList(result, day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Collects the player's performances in one day: those seated there, those eliminated there
     * and, when addNotSeated is set, those of the tournament that hold no seat. The three queries
     * can return the same performance, so they are merged in a HashSet, which relies on
     * Performance equality, and then sorted again.
     */
    public List<PerformanceTO> getByDayAndPlayer(long dayId, long playerId, boolean addNotSeated) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(playerId > 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        Set<Performance> resultSet = Sets.newHashSet(performanceRepository.findSeatedByDayIdAndPlayerId(dayId, playerId, PerformanceRepository.OrderBy.timeDesc()));
        
        List<Performance> eliminated = performanceRepository.findEliminatedInDayByPlayerId(dayId, playerId, PerformanceRepository.OrderBy.timeDesc());
        if (eliminated != null) {
            resultSet.addAll(eliminated);
        }
        if (addNotSeated) {
            List<Performance> notSeated = performanceRepository.findNotSeatedByTournamentIdAndPlayerId(tournament.getId(), playerId);
            if (notSeated != null) {
                resultSet.addAll(notSeated);
            }
        }
        
        // A HashSet has no stable order, so the merged result is sorted again with b compared to
        // a. A later getTime therefore comes before an earlier one.
        List<Performance> result = resultSet.stream().sorted((a, b) -> b.getTime().compareTo(a.getTime())).collect(Collectors.toList());
        
        return toTransferObjectList(result, day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Unlike the day variant, not-seated performances are appended after the time-ordered list
     * without merging or sorting again. The tournament-id converter is used, so the transfer
     * objects carry no day or timer.
     */
    public List<PerformanceTO> getByTournamentAndPlayer(long tournamentId, long playerId, boolean addNotSeated) {
        Preconditions.checkArgument(tournamentId > 0);
        Preconditions.checkArgument(playerId > 0);
        
        List<Performance> result = performanceRepository.findByTournamentIdAndPlayerId(tournamentId, playerId, PerformanceRepository.OrderBy.performanceTimeDesc());
        if (addNotSeated) {
            List<Performance> notSeated = performanceRepository.findNotSeatedByTournamentIdAndPlayerId(tournamentId, playerId);
            if (notSeated != null) {
                result.addAll(notSeated);
            }
        }
        
        return toTransferObjectList(result, tournamentId);
    }
    
    public Page<Performance> getAllByTournament(long tournamentId, boolean showHidden, boolean showEliminated, int pageNum, int pageSize) {
        Preconditions.checkArgument(tournamentId > 0);
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        
        return performanceRepository.findByTournamentId(tournamentId, showHidden, showEliminated, new PageRequest(pageNum, pageSize, PerformanceRepository.OrderBy.performanceTimeDesc()));
    }
    
    public Page<PerformanceTO> getByTournament(long tournamentId, StandingsOrder order, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(tournamentId > 0);
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        
        Pageable pageable;
        Page<Performance> result;
        // With search text the page has no sort and the text first goes through
        // preferenceService.filterCard. The order argument is ignored in that case.
        if (!Strings.isNullOrEmpty(text)) {
            pageable = new PageRequest(pageNum, pageSize);
            result = performanceRepository.findByTournament(tournamentId, gender, payment, status, flag, preferenceService.filterCard(text), pageable);
        } else {
            // Without text the sort follows order: seat ascending, chips descending, and name
            // ascending for any other value, null included. So order chips with page 0 and size 20
            // returns the 20 largest stacks.
            if (Objects.equal(order, StandingsOrder.seat)) {
                pageable = new PageRequest(pageNum, pageSize, Sort.Direction.ASC, StandingsOrder.seat.name());
            } else if (Objects.equal(order, StandingsOrder.chips)){
                pageable = new PageRequest(pageNum, pageSize, Sort.Direction.DESC, StandingsOrder.chips.name());
            } else {
                pageable = new PageRequest(pageNum, pageSize, Sort.Direction.ASC, StandingsOrder.name.name());
            }
            result = performanceRepository.findByTournament(tournamentId, gender, payment, status, flag, null, pageable);
        }
        
        return new PageImpl<>(toTransferObjectList(result.getContent(), tournamentId), pageable, result.getTotalElements());
    }
    
    /**
     * Same seat, chips and name sort choice as getByTournament, but scoped to one day. Here the
     * sort also applies when text is given, and the text is passed to the repository unchanged.
     */
    public Page<PerformanceTO> getByDay(long dayId, StandingsOrder order, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Pageable pageable;
        if (Objects.equal(order, StandingsOrder.seat)) {
            pageable = new PageRequest(pageNum, pageSize, Sort.Direction.ASC, StandingsOrder.seat.name());
        } else if (Objects.equal(order, StandingsOrder.chips)){
            pageable = new PageRequest(pageNum, pageSize, Sort.Direction.DESC, StandingsOrder.chips.name());
        } else {
            pageable = new PageRequest(pageNum, pageSize, Sort.Direction.ASC, StandingsOrder.name.name());
        }
        Page<Performance> result = performanceRepository.findByDay(dayId, gender, payment, status, flag, text, pageable);
        
        return new PageImpl<>(toTransferObjectList(result.getContent(), day, dayTimerService.get(day.getId())), pageable, result.getTotalElements());
    }
    
    public Page<StandingsRow> getStandingsRowPage(long dayId, int pageNum, int pageSize) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        
        // Standings rows for the day, always biggest stack first, with every filter left null.
        Pageable pageable = new PageRequest(pageNum, pageSize, Sort.Direction.DESC, StandingsOrder.chips.name());
        return standingsRowRepository.findByDay(dayId, null, null, null, null, null, pageable);
    }
    
    /**
     * Reads the precomputed StandingsRow records rather than performances, with the same seat,
     * chips and name sort choice as getByDay. They are converted with purchases counted up to this
     * day.
     */
    public Page<PerformanceTO> getStandings(long dayId, StandingsOrder order, Gender gender, Payment payment, GameStatus status, PerformanceFlag flag, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Pageable pageable;
        if (Objects.equal(order, StandingsOrder.seat)) {
            pageable = new PageRequest(pageNum, pageSize, Sort.Direction.ASC, StandingsOrder.seat.name());
        } else if (Objects.equal(order, StandingsOrder.chips)){
            pageable = new PageRequest(pageNum, pageSize, Sort.Direction.DESC, StandingsOrder.chips.name());
        } else {
            pageable = new PageRequest(pageNum, pageSize, Sort.Direction.ASC, StandingsOrder.name.name());
        }
        Page<StandingsRow> result = standingsRowRepository.findByDay(dayId, gender, payment, status, flag, text, pageable);
        
        return new PageImpl<>(standingsRowToTransferObjectList(result.getContent(), day), pageable, result.getTotalElements());
    }
    
    public Page<PerformanceTO> getLiveStandings(long dayId, boolean playing, int pageNum, int pageSize) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament t = day.getTournament();
        Preconditions.checkNotNull(t);
        
        Page<Performance> standings;
        // A day whose minor is above zero is ranked on its own; otherwise the whole tournament's
        // performances are ranked. playing selects either the players still in or the eliminated
        // ones, always biggest stack first.
        if (day.getMinor() > 0) {
            standings = performanceRepository.findByDay(day.getId(), null, null, 
                    playing ? GameStatus.playing : GameStatus.eliminated, null, null, 
                    new PageRequest(pageNum, pageSize, Sort.Direction.DESC, StandingsOrder.chips.name()));
        } else {
            standings = performanceRepository.findByTournament(t.getId(), null, null, 
                    playing ? GameStatus.playing : GameStatus.eliminated, null, null, 
                    new PageRequest(pageNum, pageSize, Sort.Direction.DESC, StandingsOrder.chips.name()));
        }
        
        // The timer is read once and reused for every row of the page.
        DayTimerTO dayTimer = dayTimerService.get(day.getId());
        return standings.map(p -> toTransferObject(p, day, dayTimer));
    }
    
    public List<PerformanceTO> getLatestByDay(long dayId, int pageNum, int pageSize) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        // Newest performance time first, among performances tied to the day through a seat or a
        // registration.
        Page<Performance> page = performanceRepository.findBySeatOrRegistrationDayId(dayId, new PageRequest(pageNum, pageSize, PerformanceRepository.OrderBy.performanceTimeDesc()));
        
        return toTransferObjectList(page.getContent(), day, dayTimerService.get(day.getId()));
    }
    
    public List<PerformanceTO> search(long dayId, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(dayId > 0);
        // Blank text is rejected here. Non-blank text is normalised by filterCard and the page is
        // left unsorted.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(text));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        String queryText = preferenceService.filterCard(text);
        Page<Performance> page = performanceRepository.findByDay(dayId, null, null, null, null, queryText, new PageRequest(pageNum, pageSize));
        
        return toTransferObjectList(page.getContent(), day, dayTimerService.get(day.getId()));
    }
    
    public List<PerformanceTO> getBySeat(long dayId, int tableNum, int positionNum) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(tableNum > 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        List<Performance> result = null;
        // A positive position asks for one seat. If that seat is empty, result stays null and
        // toTransferObjectList turns it into an empty list. A position of zero or below returns
        // everyone at the table.
        if (positionNum > 0) {
            Performance p = performanceRepository.findByDayIdAndTableAndPosition(dayId, tableNum, positionNum);
            if (p != null) {
                result = Collections.singletonList(p);
            }
        } else {
            result = performanceRepository.findByDayIdAndTable(dayId, tableNum);
        }
        
        return toTransferObjectList(result, day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Table performances for the TV view, leaving out any whose seat key is in excludedSeatPKs. A
     * seat whose feed post was just dropped therefore disappears from this list for
     * tvTableSkipSeconds.
     */
    public List<Performance> getByDayTvTable(long dayId, int tableNum) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(tableNum > 0);
        
        List<Performance> perfs = performanceRepository.findByDayIdAndTable(dayId, tableNum);
        List<Performance> result = new ArrayList<>(perfs.size() + 1);
        for (Performance p : perfs) {
            if (!excludedSeatPKs.contains(p.getSeat().getPk())) {
                result.add(p);
            }
        }
        
        return result;
    }
    
    /**
     * Edits an existing performance through save with all three flags false: timeliness is not
     * forced, ban and self-exclusion are checked, and other active entries are not ignored. Any
     * exception rolls back the whole edit.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO update(PerformanceTO perf, long dayId, int avgPoints) {
        Preconditions.checkArgument(perf.getId() > 0);
        Preconditions.checkArgument(dayId > 0);
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Performance result = save(perf, dayId, avgPoints, false, false, false);
        return toTransferObject(result, day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Creates or edits one performance together with its seat and registration. An id above zero
     * loads the existing row. Otherwise, or when that id finds nothing, a new row is made once the
     * return and re-entry rules pass. This method has no transaction of its own and runs inside
     * its caller's. The transfer object must carry a registration, or BuyInNotFoundException is
     * thrown.
     */
    Performance save(PerformanceTO perf, long dayId, int avgPoints, boolean forceTimeliness, boolean forceBannedAndSuspended, boolean ignoreOthers) throws BuyInNotFoundException, RegistrationNotAllowedException, BusySeatException, CashTournamentException {
        Preconditions.checkArgument(dayId > 0);
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament t = day.getTournament();
        Preconditions.checkNotNull(t);
        
        // A cash tournament without DongleHelper.isCashEnabled() accepts only one registration: a
        // new entry is refused once the tournament already counts one. Edits of existing entries
        // are not limited.
        boolean isCash = Objects.equal(t.getType(), Tournament.Type.cash);
        if (isCash && !DongleHelper.isCashEnabled() && perf.getId() <= 0 && registrationRepository.countByTournamentId(t.getId()) >= 1) {
            throw new RegistrationNotAllowedException("License limit exceeded");
        }
        
        Performance oldPerformance = null;
        if (perf.getId() > 0) {
            oldPerformance = performanceRepository.findById(perf.getId());
        }
        
        Purchasable buyIn = null;
        // A buy-in id above zero selects that buy-in; otherwise one is matched by amount, fee and
        // points. With no registration or no match, buyIn stays null and the call stops just
        // below.
        RegistrationTO reg = perf.getRegistration();
        if (reg != null) {
            buyIn = reg.getBuyInId() != null && reg.getBuyInId() > 0 ? t.searchBuyIn(reg.getBuyInId()) : t.searchBuyIn(reg.getAmount(), reg.getFee(), reg.getPoints());
        }
        
        if (buyIn == null) {
            throw new BuyInNotFoundException();
        }
        
        // Non-cash buy-ins flagged useAverage start with the caller's avgPoints instead of fixed
        // points. Cash buy-ins take their own points here and get further chips from getCashValues
        // later.
        int buyInPoints = !isCash && buyIn.useAverage() ? avgPoints : buyIn.getPoints();
        if (oldPerformance == null) {
            // Runs before the sequence is bumped, so a refused registration leaves perfSeq
            // untouched. It also sets perf's reEntry flag, which is copied onto the new row below.
            handleReturnAndReEntry(t, day, perf, ignoreOthers);
            
            // if new perf, i.e. not editing already existing one
            t.setPerfSeq(t.getPerfSeq() + 1);
            Performance tmp = new Performance(new DateTime(), t.getPerfSeq(), buyInPoints);
            
            DayTimerTO timer = dayTimerService.get(dayId);
            // A timeliness limit above zero grants the bonus up to and including that level. With
            // no limit, the bonus applies only while the timer's elapsed time is zero or below.
            // forceTimeliness grants it regardless, but only when the day awards timeliness points
            // at all. Example: limit 3, current level 3, 500 timeliness points and a 10000-point
            // buy-in start the entry at 10500.
            int limit = day.getTimelinessLimit() > 0 ? day.getTimelinessLimit() : 0;
            if (day.getTimelinessPoints() > 0 && (forceTimeliness || (limit > 0 && day.getCurrentLevel() <= limit) || (limit == 0 && timer.getElapsedTime() <= 0))) {
                buyInPoints += day.getTimelinessPoints();
                tmp.setPoints(buyInPoints);
                tmp.setTimeliness(true);
            }
            // Saved right away, and the returned instance is used from here on, so the seat and
            // registration below link to the persisted row.
            oldPerformance = performanceRepository.save(tmp);
            oldPerformance.setReEntry(perf.isReEntry());
        } else {
            // For an edit, the previous table, position and chips are kept in the last* fields
            // before the new chip count, clamped at zero, replaces them. putBack and the
            // table-feed update read these fields.
            oldPerformance.setLastTable(oldPerformance.getSeat() != null ? oldPerformance.getSeat().getPk().getTable() : null);
            oldPerformance.setLastPosition(oldPerformance.getSeat() != null ? oldPerformance.getSeat().getPk().getPosition() : null);
            oldPerformance.setLastPoints(oldPerformance.getPoints());
            oldPerformance.setPoints(Math.max(perf.getPoints(), 0));
            oldPerformance.setLastPointsUpdate(DateTime.now());
        }
        oldPerformance.setBounty(perf.getBounty());
        // The tournament's knockout token is given only when the tournament uses one and the
        // performance holds none or a non-positive one. Tokens already gained through eliminations
        // therefore survive later edits.
        if (t.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0 && (oldPerformance.getKnockoutToken() == null || oldPerformance.getKnockoutToken().compareTo(BigDecimal.ZERO) <= 0)) {
            oldPerformance.setKnockoutToken(t.getKnockoutToken());
        }
        
        // A seat change needs both table and position. A seat held by another performance raises
        // BusySeatException. A seat that does not exist in the day is ignored, and the old seat
        // stays.
        if (perf.getSeatTable() != null && perf.getSeatPosition() != null) {
            Seat seat = seatRepository.findByDayAndTableAndPosition(day.getId(), perf.getSeatTable(), perf.getSeatPosition());
            
            if (seat != null && seat.getPerformance() != null && !seat.getPerformance().equals(oldPerformance)) {
                throw new BusySeatException();
            }
            
            Seat oldSeat = oldPerformance.getSeat();
            // The old seat is released before the new one is linked, so no seat keeps pointing at
            // a performance that has moved. Choosing the same seat again changes nothing.
            if (seat != null && !Objects.equal(oldSeat, seat)) {
                if (oldSeat != null) {
                    // clear old seat
                    oldSeat.setPerformance(null);
                    seatRepository.save(oldSeat);
                }
                oldPerformance.setSeat(seat);
                seat.setPerformance(oldPerformance);
                seatRepository.save(seat);
            }
        }
        
        List<Registration> newRegistrations = new ArrayList<>();
        
        // If the player id finds no player, no registration is saved and newRegistrations stays
        // empty. The cleanup loop below then deletes every registration the performance had.
        Player player = playerRepository.findOne(reg.getPlayer().getId());
        if (player != null) {
            if (!forceBannedAndSuspended) {
                // isAfter(today) means a ban or self-exclusion ending today no longer blocks.
                // forceBannedAndSuspended skips both checks; the spreadsheet import uses it.
                if (player.getBanUntil() != null && player.getBanUntil().isAfter(LocalDate.now())) {
                    throw new RegistrationNotAllowedException("Banned player");
                } else if (player.getSuspendUntil() != null && player.getSuspendUntil().isAfter(LocalDate.now())) {
                    throw new RegistrationNotAllowedException("Self-excluded player");
                }
            }
            
            Registration toAdd = null;
            if (reg.getId() > 0) {
                toAdd = registrationRepository.findById(reg.getId());
            }
            
            // A registration id of zero or below, or one that is not found, makes a new
            // registration for this day. For cash tournaments, getCashValues turns the requested
            // amount into amount, fee and chips, and those chips are added to the performance's
            // current points.
            if (toAdd == null) {
                // new registration
                toAdd = new Registration(day, buyIn, reg.getPayment());
                toAdd.setPoints(buyInPoints);
                if (isCash) {
                    buyIn = ServiceUtil.getCashValues(t, reg.getAmount());
                    toAdd.setAmount(buyIn.getAmount());
                    toAdd.setFee(buyIn.getFee());
                    toAdd.setPoints(buyIn.getPoints());
                    oldPerformance.setPoints(oldPerformance.getPoints() + buyIn.getPoints());
                }
            } else if (!isCash) {
                // Editing an existing non-cash registration points it at the matched buy-in and
                // refreshes its points. Existing cash registrations keep their stored amount, fee
                // and points.
                if (!Objects.equal(toAdd.getPurchasable(), buyIn)) {
                    toAdd.setPurchasable(buyIn);
                }
                toAdd.setPoints(buyInPoints);
            }
            toAdd.setPerformance(oldPerformance);
            Purchasable toAddBuyIn = toAdd.getPurchasable();
             
            // Players whose club card is "0" get none of the credit, preference, provision, team
            // or player-link updates below. Only the payment is recorded for them.
            if (!Objects.equal("0", player.getClubCard())) {
                // The stored payment is compared with the requested one before it is overwritten.
                // Moving away from credits refunds amount, fee, buffet and knockout token, with
                // negative extras counted as zero; moving to credits charges the same sum. The id
                // check makes a new registration paid with credits get charged even when its
                // stored payment already says credits. Example: amount 50, fee 5, buffet 10 and
                // token 20 charge 85 credits.
                if (!Objects.equal(reg.getPayment(), Payment.paid_with_credits) && Objects.equal(toAdd.getPayment(), Payment.paid_with_credits)) {
                    player.setCredits(player.getCredits()
                            .add(isCash ? toAdd.getAmount() : toAddBuyIn.getAmount())
                            .add(isCash ? toAdd.getFee() : toAddBuyIn.getFee())
                            .add(day.getBuffet().max(BigDecimal.ZERO))
                            .add(t.getKnockoutToken().max(BigDecimal.ZERO))
                           );
                } else if (Objects.equal(reg.getPayment(), Payment.paid_with_credits) && (!Objects.equal(toAdd.getPayment(), Payment.paid_with_credits) || toAdd.getId() <= 0)) {
                    player.setCredits(player.getCredits()
                            .subtract(isCash ? toAdd.getAmount() : buyIn.getAmount())
                            .subtract(isCash ? toAdd.getFee() : buyIn.getFee())
                            .subtract(day.getBuffet().max(BigDecimal.ZERO))
                            .subtract(t.getKnockoutToken().max(BigDecimal.ZERO))
                           );
                }
                
                // Records the game and the play level implied by the buy-in's amount plus fee;
                // amount 50 with fee 5 is rated as 55.
                updatePlayerPreferences(player, t.getGame(), buyIn.getAmount().add(buyIn.getFee()));
                
                // Only a registration without an id yet reduces the league provisions, so editing
                // a registration does not subtract the same buy-in twice.
                if (toAdd.getId() <= 0) {
                    ServiceUtil.subtractProvisions(leagueTournamentRepository, t.getId(), buyIn.getAmount(), null);
                }
                
                // A team name on the request keeps the current team when the names match.
                // Otherwise it switches to the named team, creating that team if it is missing,
                // and clears captaincy. No team name removes the player from any team.
                if (reg.getPlayer().getTeam() != null) {
                    if (player.getTeam() == null || !Objects.equal(reg.getPlayer().getTeam(), player.getTeam().getName())) {
                        Team team = teamRepository.findOne(reg.getPlayer().getTeam());
                        if (team == null) {
                            team = teamRepository.save(new Team(reg.getPlayer().getTeam()));
                        }
                        player.setTeam(team);
                        player.setTeamCaptain(false);
                    }
                } else {
                    player.setTeam(null);
                    player.setTeamCaptain(false);
                }
                player.setLastUpdate(DateTime.now());
                toAdd.setPlayer(playerRepository.save(player));
            }
            // Written after the credit comparison above, which needs the old stored payment.
            toAdd.setPayment(reg.getPayment());
            newRegistrations.add(registrationRepository.save(toAdd));
        }
        
        // Registrations attached to the performance but missing from the new list are deleted. The
        // new list holds at most one registration, so after save a performance has one
        // registration or none.
        if (oldPerformance.getRegistrations() != null) {
            for (Registration r : oldPerformance.getRegistrations()) {
                if (!newRegistrations.contains(r)) {
                    registrationRepository.delete(r);
                }
            }
        }
        oldPerformance.setRegistrations(newRegistrations);
        t.setLastUpdate(DateTime.now());
        tournamentRepository.save(t);
        
        return performanceRepository.save(oldPerformance);
    }
    
    /**
     * Registers a performance at a seat chosen by the SeatDrawer and stores it through save. The
     * first club by name supplies the table-balancing limit, and the day's TablesStats supplies
     * getHigh for the drawer. The drawn seat overwrites whatever table and position the request
     * carried, and the log line records both. The request needs a registration with a player id.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO putInDay(PerformanceTO performance, long dayId, int avgPoints, boolean forceTimeliness, boolean forceBannedAndSuspended, boolean ignoreOthers) throws NoSeatAvailableException {
        Preconditions.checkNotNull(performance.getRegistration());
        Preconditions.checkNotNull(performance.getRegistration().getPlayer());
        Preconditions.checkNotNull(performance.getRegistration().getPlayer().getId());
        
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        Day day = dayRepository.findById(dayId);
        Player player = playerRepository.findById(performance.getRegistration().getPlayer().getId());
        TablesStats ts = tablesStatsRepository.getByDayId(dayId);
        Seat seat = seatDrawer.getOne(day, player, performance.getSeatTable(), performance.getSeatPosition(), ts.getHigh(), club.getTableBalancingLimit());
        
        logger.info("Registering new performance with seat {}, requested {}-{}", seat.getPk(), (performance.getSeatTable() != null ? performance.getSeatTable() : "null"), (performance.getSeatPosition() != null ? performance.getSeatPosition() : "null"));
        performance.setSeatTable(seat.getPk().getTable());
        performance.setSeatPosition(seat.getPk().getPosition());
        Performance result = save(performance, dayId, avgPoints, forceTimeliness, forceBannedAndSuspended, ignoreOthers);
        
        // Once the current level is past registerUntil on a primary day (minor zero or below),
        // rewards are recalculated after each entry. During registration they are left alone.
        if (day.getCurrentLevel() > day.getRegisterUntil() && day.getMinor() <= 0) {
            rewardService.recalculateRewards(day.getTournament());
        }
        
        return toTransferObject(result, day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Bulk chip and bounty update for a list of transfer objects. Ids that find nothing are
     * skipped silently, and seats and registrations are untouched. Each changed row keeps its
     * previous seat and chips in the last* fields, as an edit through save does. The returned list
     * holds only the rows that were found.
     */
    @Transactional(rollbackFor = { Exception.class })
    public List<PerformanceTO> updateAll(long dayId, List<PerformanceTO> perfTOs) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkNotNull(perfTOs);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);

        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        List<Performance> updatedPerfs = new ArrayList<>(perfTOs.size() + 1);
        for (PerformanceTO perfTO : perfTOs) {
            Performance oldPerf = performanceRepository.findById(perfTO.getId());
            if (oldPerf != null) {
                oldPerf.setLastTable(oldPerf.getSeat() != null ? oldPerf.getSeat().getPk().getTable() : null);
                oldPerf.setLastPosition(oldPerf.getSeat() != null ? oldPerf.getSeat().getPk().getPosition() : null);
                oldPerf.setLastPoints(oldPerf.getPoints());
                oldPerf.setPoints(Math.max(perfTO.getPoints(), 0));
                oldPerf.setLastPointsUpdate(DateTime.now());
                oldPerf.setBounty(perfTO.getBounty());
                updatedPerfs.add(performanceRepository.save(oldPerf));
            }
        }
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);

        return toTransferObjectList(updatedPerfs, day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Applies chip counts posted for the seats of one table. Entries with a blank name are
     * ignored, and so are seats whose performance belongs to another day through its first
     * registration. The changed flag in the result reports whether any row was saved.
     */
    @Transactional(rollbackFor = { Exception.class })
    public VptPerformanceListTO updateByVptTableInDay(long dayId, int tableNum, List<VptSeatTO> seats) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(tableNum > 0);
        Preconditions.checkArgument(!seats.isEmpty());
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);

        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);

        VptPerformanceListTO result = new VptPerformanceListTO(seats.size());
        for (VptSeatTO s : seats) {
            if (!Strings.isNullOrEmpty(s.getName())) {
                Performance oldPerf = performanceRepository.findByDayIdAndTableAndPosition(dayId, tableNum, s.getNum());
                if (oldPerf != null && !oldPerf.getRegistrations().isEmpty() && oldPerf.getRegistrations().get(0).getDay().equals(day)) {
                    // Read before any change, so a seat excluded by this very post still appears
                    // in this result, while seats excluded by an earlier post do not.
                    boolean skip = excludedSeatPKs.contains(oldPerf.getSeat().getPk());
                    // A differing count is accepted only when lastPoints is null. save, updateAll,
                    // eliminate and the purchase methods all fill lastPoints, so the first post
                    // after such a change is dropped and the seat is excluded instead. lastPoints
                    // is cleared in both cases, so the next differing post is applied. Example:
                    // stored 1000 after a manual edit from 800; a post of 900 is dropped, and a
                    // second post of 900 sets the count to 900.
                    if (s.getChips() != oldPerf.getPoints()) {
                        logger.trace("PokerGFX POST for seat {} with {}", s.getNum(), s.getChips());
                        if (oldPerf.getLastPoints() == null) {
                            oldPerf.setPoints(Math.max(s.getChips(), 0));
                            oldPerf.setLastPointsUpdate(DateTime.now());
                        } else {
                            addToExcludedSeatPKs(oldPerf.getSeat().getPk());
                        }
                        oldPerf.setLastPoints(null);
                        oldPerf = performanceRepository.save(oldPerf);
                        result.setChanged(true);
                    }
                    if (!skip) {
                        result.getPerformances().add(oldPerf);
                    }
                }
            }
        }
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);

        return result;
    }
    
    /**
     * Deletes one performance, frees its seat, restores league provisions by the buy-in amount of
     * its first registration, and recalculates rewards after registration closes on a primary day.
     * Returns false when the id finds nothing. The performance must have a registration, since the
     * player and the amount are read from its first one.
     */
    @Transactional(rollbackFor = { Exception.class })
    public boolean delete(long dayId, long performanceId) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(performanceId > 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        Performance perf = performanceRepository.findOne(performanceId);
        if (perf == null) {
            return false;
        }
        // All of the player's performances in the tournament, this one included; the size test
        // below relies on that.
        List<Performance> allPerfs = performanceRepository.findByTournamentIdAndPlayerId(tournament.getId(), perf.getRegistrations().get(0).getPlayer().getId(), PerformanceRepository.OrderBy.performanceTimeDesc());
        if (allPerfs.size() == 2) {
            // if deleting a performance with only two in list (this and the other), un-hide the other one
            for (Performance p : allPerfs) {
                if (!Objects.equal(perf, p)) {
                    p.setHidden(false);
                    p.setReEntry(false);
                    performanceRepository.save(p);
                }
            }
        }
        Seat seat = perf.getSeat();
        if (seat != null) {
            seat.setPerformance(null);
            seatRepository.save(seat);
        }
        performanceRepository.delete(perf);
        // Uses the in-memory object after the delete, so the registration and amount read here are
        // the ones loaded before removal.
        ServiceUtil.restoreProvisions(leagueTournamentRepository, tournament.getLeagueTournaments(), perf.getRegistrations().get(0).getPurchasable().getAmount());
        if (day.getCurrentLevel() > day.getRegisterUntil() && day.getMinor() <= 0) {
            rewardService.recalculateRewards(tournament);
        }
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);
        return true;
    }
    
    /**
     * Knocks a performance out of the day. It frees the seat, records where the performance sat
     * and its last chips, sets points to zero, and stamps end day, level, seconds in level and
     * time. It awards a prize by finishing place when allowed and hands bounties and knockout
     * tokens to eliminatingPerformance. For cash tournaments, cashOut is written as the prize of
     * every registration.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO eliminate(long dayId, long performanceId, Performance eliminatingPerformance, BigDecimal cashOut) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(performanceId > 0);
        
        Performance performance = performanceRepository.findById(performanceId);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);

        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        TournamentStats stats = ServiceUtil.getTournamentStats(statsRepository, tournament);
        Preconditions.checkNotNull(stats);
        
        DayTimerTO dayTimer = dayTimerService.get(dayId);
        List<Reward> rewards = tournament.getRewards();
        
        // Only the seat's link is cleared here. The performance keeps its seat reference until the
        // last* fields below have read table and position, and drops it after that.
        Seat s = performance.getSeat();
        if (s != null) {
            s.setPerformance(null);
            seatRepository.save(s);
        }
        
        if (Objects.equal(tournament.getType(), Tournament.Type.cash)) {
            for (Registration r : performance.getRegistrations()) {
                r.setPrize(cashOut);
                registrationRepository.save(r);
            }
        }
        
        performance.setLastTable(performance.getSeat() != null ? performance.getSeat().getPk().getTable() : null);
        performance.setLastPosition(performance.getSeat() != null ? performance.getSeat().getPk().getPosition() : null);
        performance.setLastPoints(performance.getPoints());
        performance.setPoints(0);
        performance.setLastPointsUpdate(DateTime.now());
        performance.setSeat(null);
        performance.setEndDay(day);
        performance.setEndLevel(day.getCurrentLevel());
        performance.setEndLevelSeconds(dayTimer != null ? dayTimer.getElapsedTimeInLevel() : 0);
        performance.setEndTime(DateTime.now());
        // Prizes are set only when prizes are shown, on a primary day, after registration closes
        // and outside multi-room play. The stats were read before this elimination, so the place
        // is entries minus those already out. With 50 entries and 45 out, this one finishes 5th
        // and gets rewards.get(4). Places beyond the reward list get nothing.
        if (!tournament.isHidePrizes() && day.getMinor() == 0 && day.getCurrentLevel() > day.getRegisterUntil() && (tournament.getMultiRoomId() == null || tournament.getMultiRoomId() <= 0)) {
            int endPosition = stats.getPerfCount() - stats.getEndedPerfCount();
            if (rewards != null && endPosition > 0 && endPosition <= rewards.size()) {
                performance.setPrize(rewards.get(endPosition - 1).getValue());
            }
        }
        
        // Runs before the save, so the token and bounty changes made on this performance are
        // stored with the rest. A null eliminating performance skips it.
        assignBountiesAndKoTokens(eliminatingPerformance, performance, tournament);
        
        performance = performanceRepository.save(performance);
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);
        
        return toTransferObject(performance, day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Decides after an elimination whether the day's game is over and, if so, eliminates every
     * remaining player. Returns the active count taken at the start, before any closing
     * eliminations.
     */
    public int checkElimination(long dayId, long eliminatedPerformanceId) {
        Preconditions.checkArgument(eliminatedPerformanceId > 0);
        
        DayTimerTO dayTimer = dayTimerService.get(dayId);
        Preconditions.checkNotNull(dayTimer);
        
        int numActive = performanceRepository.countActiveByDayIds(Collections.singletonList(dayId)).intValue();
        
        // after registration closes on a primary day, end the game when one player is left or the remaining ones reach the satellite prize
        if (dayTimer.getMinor() <= 0 && dayTimer.getCurrentLevel() != null && dayTimer.getCurrentLevel().getNumber() > dayTimer.getRegisterUntil()) {
            boolean eliminateActivePerfs = false;
            if (numActive == 1) {
                eliminateActivePerfs = true;
            } else if (dayTimer.getSatellite().compareTo(BigDecimal.ZERO) > 0) {
                // Play also stops when the reward at the position equal to the active count has
                // exactly the satellite value. Satellite 500, 4 active players and a
                // rewards.get(3) worth 500 end the game.
                Tournament t = tournamentRepository.findById(dayTimer.getTournamentId());
                if (t != null) {
                    List<Reward> rewards = t.getRewards();
                    if (!rewards.isEmpty() && numActive > 0 && numActive <= rewards.size()) {
                        Reward r = rewards.get(numActive - 1);
                        if (r !=null && dayTimer.getSatellite().compareTo(r.getValue()) == 0) {
                            eliminateActivePerfs = true;
                        }
                    }
                }
            }

            if (eliminateActivePerfs) {
                // Actives come sorted by points descending and are eliminated from the end. The
                // smallest stack goes first and, through eliminate's place count, takes the worst
                // remaining place. Each passes itself as eliminator, so its own knockout token and
                // bounty are added to its own bounties.
                List<Performance> activePerfs = getActiveSortedByPoints(dayTimer.getTournamentId());
                for (int i = activePerfs.size() - 1; i >= 0; i--) {
                    Performance tmp = activePerfs.get(i);
                    if (tmp != null) {
                        eliminate(dayId, tmp.getId(), tmp, BigDecimal.ZERO);
                        // Each closed-out performance is uploaded to the remote service, and the
                        // room's performance counter is lowered by one.
                        remoteService.uploadPerformancesById(dayId, Collections.singletonList(tmp.getId()));
                        CmMetricsContextListener.counter("room", "performance", "count").dec();
                    }
                }
                dayTimerService.get(dayId);
            }
        }
        
        return numActive;
    }
    
    /**
     * Ends every active performance of the day at once, lowest stack first, without prizes or
     * bounties, and returns how many were ended.
     */
    @Transactional(rollbackFor = { Exception.class })
    public Integer eliminateActives(long dayId) {
        Preconditions.checkArgument(dayId > 0);
        
        Day day = dayRepository.findById(dayId);
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        DayTimerTO dayTimer = dayTimerService.get(dayId);
        int count = 0;
        
        DateTime now = DateTime.now();
        List<Performance> performances = performanceRepository.findActiveByDayId(dayId, PerformanceRepository.OrderBy.pointsDesc());
        for (int i = performances.size() - 1; i >= 0; i--) {
            Performance performance = performances.get(i);
            
            Seat s = performance.getSeat();
            if (s != null) {
                s.setPerformance(null);
                seatRepository.save(s);
            }
            if (Objects.equal(tournament.getType(), Tournament.Type.cash)) {
                // Cash tables pay out chips divided by 100 with integer division before the
                // BigDecimal is made. 12345 chips pay 123 and the remainder is dropped.
                BigDecimal cashOut = BigDecimal.valueOf(performance.getPoints() / 100);
                for (Registration r : performance.getRegistrations()) {
                    r.setPrize(cashOut);
                    registrationRepository.save(r);
                }
            }
            performance.setLastTable(performance.getSeat() != null ? performance.getSeat().getPk().getTable() : null);
            performance.setLastPosition(performance.getSeat() != null ? performance.getSeat().getPk().getPosition() : null);
            performance.setLastPoints(performance.getPoints());
            performance.setPoints(0);
            performance.setLastPointsUpdate(DateTime.now());
            performance.setSeat(null);
            performance.setEndDay(day);
            performance.setEndLevel(day.getCurrentLevel());
            performance.setEndLevelSeconds(dayTimer != null ? dayTimer.getElapsedTimeInLevel() : 0);
            performance.setEndTime(now);
            
            performanceRepository.save(performance);
            
            ++count;
            // Each later performance ends one millisecond after the previous one, so end times
            // stay distinct and larger stacks end later.
            now = now.plus(1);
        }
        
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);
        
        return count;
    }
    
    /**
     * Deletes every active performance of the tournament together with its registrations, freeing
     * their seats first. It then deletes the tournament's registrations left without a
     * performance.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void removeActivesByTournament(long tournamentId) {
        Preconditions.checkArgument(tournamentId > 0);
        
        Tournament tournament = tournamentRepository.findById(tournamentId);
        Preconditions.checkNotNull(tournament);
        
        List<Performance> performances = performanceRepository.findActiveByTournamentId(tournamentId, PerformanceRepository.OrderBy.timeDesc());
        for (Performance p : performances) {
            Seat s = p.getSeat();
            if (s != null) {
                s.setPerformance(null);
                seatRepository.save(s);
            }
            // The registration list is taken before the performance is deleted, so it can still be
            // passed to the registration delete.
            List<Registration> registrations = p.getRegistrations();
            performanceRepository.delete(p);
            registrationRepository.delete(registrations);
        }
        List<Registration> registrations = registrationRepository.findWithoutPerformance(tournamentId, RegistrationRepository.OrderBy.timeAsc());
        registrationRepository.delete(registrations);
        
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);
    }
    
    /**
     * An eliminated performance (endDay set) must have ended in this day and is brought back by
     * putBack. An active one is moved by move to a seat at another table. Either way, the
     * performance passed in is saved and returned.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO moveInDay(long dayId, Performance performance) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkNotNull(performance);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        if (performance.getEndDay() != null) {
            Preconditions.checkArgument(Objects.equal(day.getId(), performance.getEndDay().getId()));
            putBack(day, performance);
        } else {
            move(day, performance);
        }
        
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);
        
        return toTransferObject(performanceRepository.save(performance), day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Unlinks a performance from every seat that points at it, without eliminating it. The
     * performance must be seated in this day or have ended in it. Every seat findByPerformance
     * returns is cleared, not only the one the performance references.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO removeSeats(long dayId, Performance performance) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkNotNull(performance);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        Preconditions.checkArgument(
                (performance.getSeat() != null && performance.getSeat().getDay() != null && Objects.equal(day.getId(), performance.getSeat().getDay().getId())) ||
                (performance.getEndDay() != null && Objects.equal(day.getId(), performance.getEndDay().getId())));
        
        for (Seat s : seatRepository.findByPerformance(performance.getId())) {
            s.setPerformance(null);
            seatRepository.save(s);
        }
        performance.setSeat(null);
        
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);
        
        return toTransferObject(performanceRepository.save(performance), day, dayTimerService.get(day.getId()));
    }
    
    /**
     * Exchanges the results of two performances of one day: end day, level, seconds, time, prize,
     * chips and seats. The same fields, plus table and position, are then exchanged in their
     * StandingsRow records for the day. Both first registrations must belong to the day, and both
     * standings rows must exist. Returns the two ids, A first.
     */
    @Transactional(rollbackFor = { Exception.class })
    public List<Long> swap(long dayId, Performance perfA, Performance perfB) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(Objects.equal(dayId, perfA.getRegistrations().get(0).getDay().getId()));
        Preconditions.checkArgument(Objects.equal(dayId, perfB.getRegistrations().get(0).getDay().getId()));
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        // A's values are held in locals before A is overwritten with B's, so B can receive them
        // afterwards.
        Day dayA = perfA.getEndDay();
        Integer endLevelA = perfA.getEndLevel();
        int endLevelSecondsA = perfA.getEndLevelSeconds();
        DateTime endTimeA = perfA.getEndTime();
        BigDecimal prizeA = perfA.getPrize();
        int pointsA = perfA.getPoints();
        Seat seatA = perfA.getSeat();
        Seat seatB = perfB.getSeat();
        
        perfA.setEndDay(perfB.getEndDay());
        perfA.setEndLevel(perfB.getEndLevel());
        perfA.setEndLevelSeconds(perfB.getEndLevelSeconds());
        perfA.setEndTime(perfB.getEndTime());
        perfA.setPrize(perfB.getPrize());
        perfA.setPoints(perfB.getPoints());
        perfA.setLastPointsUpdate(DateTime.now());
        perfA.setSeat(perfB.getSeat());
        
        perfB.setEndDay(dayA);
        perfB.setEndLevel(endLevelA);
        perfB.setEndLevelSeconds(endLevelSecondsA);
        perfB.setEndTime(endTimeA);
        perfB.setPrize(prizeA);
        perfB.setPoints(pointsA);
        perfB.setLastPointsUpdate(DateTime.now());
        
        // Seats are cross-linked from the seat side and saved first. The performance side is then
        // set from the saved seats, so both directions agree.
        if (seatA != null) {
            seatA.setPerformance(perfB);
            seatA = seatRepository.save(seatA);
        }
        if (seatB != null) {
            seatB.setPerformance(perfA);
            seatB = seatRepository.save(seatB);
        }
        perfB.setSeat(seatA);
        perfA.setSeat(seatB);
        performanceRepository.save(perfA);
        performanceRepository.save(perfB);
        
        long idA = perfA.getId();
        long idB = perfB.getId();
        // Standings rows are keyed by day and performance id. The exchange is repeated there so
        // ranking views match the swapped performances.
        StandingsRow rowA = standingsRowRepository.findOne(new StandingsRowPK(dayId, idA));
        StandingsRow rowB = standingsRowRepository.findOne(new StandingsRowPK(dayId, idB));
        endLevelA = rowA.getEndLevel();
        endLevelSecondsA = rowA.getEndLevelSeconds();
        endTimeA = rowA.getEndTime();
        pointsA = rowA.getPoints();
        Integer tableA = rowA.getTable();
        Integer positionA = rowA.getPosition();
        
        rowA.setEndLevel(rowB.getEndLevel());
        rowA.setEndLevelSeconds(rowB.getEndLevelSeconds());
        rowA.setEndTime(rowB.getEndTime());
        rowA.setPoints(rowB.getPoints());
        rowA.setTable(rowB.getTable());
        rowA.setPosition(rowB.getPosition());
        rowA.setRemoteId(0L);
        
        rowB.setEndLevel(endLevelA);
        rowB.setEndLevelSeconds(endLevelSecondsA);
        rowB.setEndTime(endTimeA);
        rowB.setPoints(pointsA);
        rowB.setTable(tableA);
        rowB.setPosition(positionA);
        rowB.setRemoteId(0L);
        
        standingsRowRepository.save(rowA);
        standingsRowRepository.save(rowB);
        
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);
        
        return Lists.newArrayList(idA, idB);
    }
    
    /**
     * Changes how the buy-in of every registration of a performance is paid. A dayId of zero or
     * below takes the day of the first registration instead. Switching to credits charges amount,
     * fee, buffet and knockout token, each extra clamped at zero. Switching away from credits
     * refunds the same sum. Any other change only updates the payment.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO setBuyInPaymentMethod(long dayId, long performanceId, Payment payment) {
        Preconditions.checkArgument(performanceId > 0);
        Preconditions.checkNotNull(payment);
        
        Performance perf = performanceRepository.findById(performanceId);
        Preconditions.checkNotNull(perf);
        
        Day d;
        if (dayId > 0) {
            d = dayRepository.findById(dayId);
        } else {
            d = perf.getRegistrations().get(0).getDay();
        }
        Preconditions.checkNotNull(d);
        
        Tournament t = d.getTournament();
        Preconditions.checkNotNull(t);
        
        // Cash registrations carry their own amount and fee; other tournaments take them from the
        // buy-in purchasable. Amount 100, fee 10, buffet 15 and no token move 125 credits.
        boolean isCash = Objects.equal(t.getType(), Tournament.Type.cash);
        
        for (Registration r : perf.getRegistrations()) {
            Player player = r.getPlayer();
            boolean playerChanged = false;
            
            // Players with club card "0" keep their credits whatever the payment.
            if (!Objects.equal("0", player.getClubCard())) {
                if (Objects.equal(payment, Payment.paid_with_credits) && !Objects.equal(r.getPayment(), Payment.paid_with_credits)) {
                    player.setCredits(player.getCredits()
                            .subtract(isCash ? r.getAmount() : r.getPurchasable().getAmount())
                            .subtract(isCash ? r.getFee() : r.getPurchasable().getFee())
                            .subtract(d.getBuffet().max(BigDecimal.ZERO))
                            .subtract(t.getKnockoutToken().max(BigDecimal.ZERO))
                            );
                    playerChanged = true;
                } else if (!Objects.equal(payment, Payment.paid_with_credits) && Objects.equal(r.getPayment(), Payment.paid_with_credits)) {
                    player.setCredits(player.getCredits()
                            .add(isCash ? r.getAmount() : r.getPurchasable().getAmount())
                            .add(isCash ? r.getFee() : r.getPurchasable().getFee())
                            .add(d.getBuffet().max(BigDecimal.ZERO))
                            .add(t.getKnockoutToken().max(BigDecimal.ZERO))
                            );
                    playerChanged = true;
                }
            }
            
            if (playerChanged) {
                player.setLastUpdate(DateTime.now());
                r.setPlayer(playerRepository.save(player));
            }
            r.setPayment(payment);
            r.setLastUpdate(DateTime.now());
            registrationRepository.save(r);
        }
        
        t.setLastUpdate(DateTime.now());
        tournamentRepository.save(t);
        
        // The performance is read again, so the returned object reflects the saved registrations.
        return toTransferObject(performanceRepository.findById(performanceId), d, dayTimerService.get(d.getId()));
    }
    
    /**
     * Same credit switch as setBuyInPaymentMethod, applied to one purchase and charged or refunded
     * on each registration's player. The purchase's own amount and fee win over the purchasable's
     * when they are not null. No buffet or token is involved, so a purchase of 20 plus a fee of 2
     * moves 22 credits.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO setPurchasePaymentMethod(long dayId, Purchase purchase, Payment payment) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkNotNull(purchase);
        Preconditions.checkNotNull(payment);
        
        Day d = dayRepository.findById(dayId);
        Preconditions.checkNotNull(d);
        
        Tournament t = d.getTournament();
        Preconditions.checkNotNull(t);
        
        Purchasable a = purchase.getPurchasable();
        Preconditions.checkNotNull(a);
        
        Performance perf = purchase.getPerformance();
        
        for (Registration r : perf.getRegistrations()) {
            Player player = r.getPlayer();
            boolean playerChanged = false;
            if (!Objects.equal("0", player.getClubCard())) {
                if (Objects.equal(payment, Payment.paid_with_credits) && !Objects.equal(purchase.getPayment(), Payment.paid_with_credits)) {
                    player.setCredits(player.getCredits()
                            .subtract(purchase.getAmount() != null ? purchase.getAmount() : a.getAmount())
                            .subtract(purchase.getFee() != null ? purchase.getFee() : a.getFee())
                            );
                    playerChanged = true;
                } else if (!Objects.equal(payment, Payment.paid_with_credits) && Objects.equal(purchase.getPayment(), Payment.paid_with_credits)) {
                    player.setCredits(player.getCredits()
                            .add(purchase.getAmount() != null ? purchase.getAmount() : a.getAmount())
                            .add(purchase.getFee() != null ? purchase.getFee() : a.getFee())
                            );
                    playerChanged = true;
                }
            }
            if (playerChanged) {
                player.setLastUpdate(DateTime.now());
                r.setPlayer(playerRepository.save(player));
            }
        }
        
        t.setLastUpdate(DateTime.now());
        tournamentRepository.save(t);
        
        // The payment is replaced only after the loop, because the loop compares against the old
        // one.
        purchase.setPayment(payment);
        purchase.setLastUpdate(DateTime.now());
        purchaseRepository.save(purchase);
        
        return toTransferObject(perf, d, dayTimerService.get(d.getId()));
    }
    
    /**
     * Sells a purchasable to a performance seated in or eliminated from this day. An add-on for an
     * eliminated performance is ignored, and the unchanged performance is returned. Otherwise the
     * count and level window are checked and credits are charged if chosen. The purchase is then
     * stored, chips added, league provisions reduced, rewards recalculated after registration
     * closes, and a receipt printed.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO createPurchase(Day day, DayTimerTO dayTimer, long performanceId, Purchasable purchasable, Payment payment, int avgPoints) throws PurchaseNotAllowedException {
        Preconditions.checkNotNull(day);
        Preconditions.checkNotNull(dayTimer);
        Preconditions.checkArgument(performanceId > 0);
        Preconditions.checkNotNull(purchasable);
        
        Club club = clubRepository.findAll().iterator().next();
        Preconditions.checkNotNull(club);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        Performance performance = performanceRepository.findById(performanceId);
        // The performance must sit at a seat of this day or have ended in it; anything else fails
        // with IllegalArgumentException.
        Preconditions.checkArgument(
                (performance.getSeat() != null && Objects.equal(day.getId(), performance.getSeat().getDay().getId())) ||
                (performance.getEndDay() != null && Objects.equal(day.getId(), performance.getEndDay().getId())));
        if (!Objects.equal(purchasable.getType(), PurchasableType.ao) || performance.getEndDay() == null) {
            int count = purchaseRepository.countByDayAndPurchasableAndPerformance(day.getId(), purchasable.getId(), performanceId).intValue();
            
            int currLevel = dayTimer.getCurrentLevel().getNumber();
            boolean isPause = dayTimer.getRemainingTime() <= 0;
            // During a break (remaining time zero or below), the coming level counts for the lower
            // limit. A lower limit of 4 at level 3 in a break passes, since 3 + 1 >= 4.
            boolean lowerOk = purchasable.getLowerLimit() == null || currLevel + (isPause ? 1 : 0) >= purchasable.getLowerLimit();
            // Without the alert flag, the purchase is open up to and including the upper limit.
            // With it, the purchase is open only in the single level right after. An upper limit
            // of 6 allows levels up to 6 normally, but only level 7 when alerted.
            boolean upperOk = purchasable.getUpperLimit() == null || (purchasable.isAlert() && currLevel == purchasable.getUpperLimit() + 1) || (!purchasable.isAlert() && currLevel <= purchasable.getUpperLimit());
            // The count check runs first, so a maxed-out purchase reports the count even when the
            // level is also wrong.
            if (count >= purchasable.getMax()) {
                throw new PurchaseNotAllowedException("Count exceeded. There are " + count + " purchases of this type, maximum allowed is " + purchasable.getMax());
            } else if (!lowerOk) {
                throw new PurchaseNotAllowedException("Minimum level not reached for this type of purchase");
            } else if (!upperOk) {
                throw new PurchaseNotAllowedException("Maximum level already over for this type of purchase");
            }
            
            Purchase pa = new Purchase(day, purchasable, performance, payment);
            
            // Each registration's player with a club card other than "0" is charged the full
            // amount plus fee.
            if (Objects.equal(payment, Payment.paid_with_credits)) {
                for (Registration reg : performance.getRegistrations()) {
                    Player player = reg.getPlayer();
                    if (!Objects.equal("0", player.getClubCard())) {
                        player.setCredits(player.getCredits().subtract(purchasable.getAmount()).subtract(purchasable.getFee()));
                        updatePlayerPreferences(player, tournament.getGame(), purchasable.getAmount().add(purchasable.getFee()));
                        reg.setPlayer(playerRepository.save(player));
                        registrationRepository.save(reg);
                    }
                }
            }
            
            // The purchase records points only when they come from the average, so a removal can
            // subtract exactly what was added. Fixed points are read back from the purchasable.
            if (purchasable.useAverage()) {
                pa.setPoints(avgPoints);
            }
            int pointsToAdd = purchasable.useAverage() ? avgPoints : purchasable.getPoints();
            
            purchaseRepository.save(pa);
            
            // Buying anything other than an add-on after elimination brings the performance back
            // through putBack and zeroes its chips. It restarts with only the purchase's points: a
            // 5000-point rebuy leaves it at 5000, whatever it had before.
            if (!Objects.equal(purchasable.getType(), PurchasableType.ao) && performance.getEndDay() != null) {
                Preconditions.checkArgument(Objects.equal(day.getId(), performance.getEndDay().getId()));
                putBack(day, performance);
                performance.setLastPoints(0);
                performance.setPoints(0);
            }
            
            performance.setLastPoints(performance.getPoints());
            performance.setPoints(performance.getPoints() + pointsToAdd);
            performance.setLastPointsUpdate(DateTime.now());
            performance = performanceRepository.save(performance);
            
            ServiceUtil.subtractProvisions(leagueTournamentRepository, tournament.getId(), purchasable.getAmount(), purchasable.getType());
            
            if (currLevel > day.getRegisterUntil() && day.getMinor() <= 0) {
                rewardService.recalculateRewards(tournament);
            }
            
            tournament.setLastUpdate(DateTime.now());
            tournamentRepository.save(tournament);
            
            // The receipt shows the count of these purchases, this one included.
            printAddition(club, tournament, performance, purchasable, pointsToAdd, count + 1, false);
        }
        
        return toTransferObject(performance, day, dayTimer);
    }
    
    /**
     * Cancels one given purchase of a performance seated in or ended in this day. useCredits
     * decides whether amount and fee go back to players with a club card other than "0". Chips
     * drop by the purchase's points, or by the purchasable's when it has none.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO removePurchase(long dayId, long performanceId, Purchase purchase, boolean useCredits) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(performanceId > 0);
        Preconditions.checkNotNull(purchase);
        
        Club club = clubRepository.findAll().iterator().next();
        Preconditions.checkNotNull(club);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        Performance performance = performanceRepository.findById(performanceId);
        Preconditions.checkArgument(
                (performance.getSeat() != null && Objects.equal(day.getId(), performance.getSeat().getDay().getId())) ||
                (performance.getEndDay() != null && Objects.equal(day.getId(), performance.getEndDay().getId())));
        
        Purchasable purchasable = purchase.getPurchasable();
        Preconditions.checkNotNull(purchase);
        
        // Fetched before the delete, so the printed count includes the purchase being removed.
        List<Purchase> purchases = purchaseRepository.findByDayAndPurchasableAndPerformance(day.getId(), purchasable.getId(), performance.getId(), PurchaseRepository.OrderBy.timeDesc());
        
        if (useCredits) {
            for (Registration reg : performance.getRegistrations()) {
                Player player = reg.getPlayer();
                if (!Objects.equal("0", player.getClubCard())) {
                    player.setCredits(player.getCredits()
                            .add(purchase.getAmount() != null ? purchase.getAmount() : purchasable.getAmount())
                            .add(purchase.getFee() != null ? purchase.getFee() : purchasable.getFee())
                            );
                    reg.setPlayer(playerRepository.save(player));
                    registrationRepository.save(reg);
                }
            }
        }
        
        // Negative stored points count as zero, so a removal never adds chips, and the resulting
        // count is floored at zero too.
        int pointsToRemove = Math.max(purchase.getPoints() != null ? purchase.getPoints() : purchasable.getPoints(), 0);
        purchaseRepository.delete(purchase);
        
        performance.setLastPoints(performance.getPoints());
        performance.setPoints(Math.max(performance.getPoints() - pointsToRemove, 0));
        performance.setLastPointsUpdate(DateTime.now());
        performance = performanceRepository.save(performance);
        
        ServiceUtil.restoreProvisions(leagueTournamentRepository, tournament.getLeagueTournaments(), purchasable.getAmount(), purchasable.getType());
        
        if (day.getCurrentLevel() > day.getRegisterUntil() && day.getMinor() <= 0) {
            rewardService.recalculateRewards(day.getTournament());
        }
        
        tournament.setLastUpdate(DateTime.now());
        tournamentRepository.save(tournament);
        
        printAddition(club, tournament, performance, purchasable, pointsToRemove, purchases.size(), true);
        
        return toTransferObject(performance, day, dayTimerService.get(day.getId()));
    }
    
    public Purchase getPurchase(long purchaseId) {
        Preconditions.checkArgument(purchaseId > 0);
        
        return purchaseRepository.findOne(purchaseId);
    }
    
    /**
     * Removes the most recent purchase of the given addition for the performance; the addition is
     * found by id among the tournament's additions. If there is no such purchase, nothing happens.
     * A purchase paid with credits is refunded to every registration's player, and the performance
     * loses that purchase's points, floored at zero.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void removeAddition(long dayId, long performanceId, long purchasableId) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(performanceId > 0);
        
        Club club = clubRepository.findAll().iterator().next();
        Preconditions.checkNotNull(club);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        Purchasable purchasable = null;
        for (Purchasable p : tournament.getAdditions()) {
            if (p != null && Objects.equal(p.getId(), purchasableId)) {
                purchasable = p;
                break;
            }
        }
        Preconditions.checkNotNull(purchasable);
        
        Performance performance = performanceRepository.findById(performanceId);
        Preconditions.checkArgument(
                (performance.getSeat() != null && Objects.equal(day.getId(), performance.getSeat().getDay().getId())) ||
                (performance.getEndDay() != null && Objects.equal(day.getId(), performance.getEndDay().getId())));

        List<Purchase> purchases = purchaseRepository.findByDayAndPurchasableAndPerformance(day.getId(), purchasable.getId(), performance.getId(), PurchaseRepository.OrderBy.timeDesc()); 
        if (!purchases.isEmpty()) {
            Purchase pa = purchases.get(0);
            
            if (Objects.equal(pa.getPayment(), Payment.paid_with_credits)) {
                for (Registration reg : performance.getRegistrations()) {
                    Player player = reg.getPlayer();
                    player.setCredits(player.getCredits()
                            .add(pa.getAmount() != null ? pa.getAmount() : purchasable.getAmount())
                            .add(pa.getFee() != null ? pa.getFee() : purchasable.getFee())
                            );
                    reg.setPlayer(playerRepository.save(player));
                    registrationRepository.save(reg);
                }
            }
            
            int pointsToRemove = pa.getPoints() != null ? pa.getPoints() : purchasable.getPoints(); 
            purchaseRepository.delete(pa);
            
            performance.setLastPoints(performance.getPoints());
            performance.setPoints(Math.max(performance.getPoints() - pointsToRemove, 0));
            performance.setLastPointsUpdate(DateTime.now());
            performance = performanceRepository.save(performance);
            
            ServiceUtil.restoreProvisions(leagueTournamentRepository, tournament.getLeagueTournaments(), purchasable.getAmount(), purchasable.getType());
            
            if (day.getCurrentLevel() > day.getRegisterUntil() && day.getMinor() <= 0) {
                rewardService.recalculateRewards(day.getTournament());
            }
            tournament.setLastUpdate(DateTime.now());
            tournamentRepository.save(tournament);
            
            printAddition(club, tournament, performance, purchasable, pointsToRemove, purchases.size(), true);
        }
    }
    
    /**
     * Adds chips for money at a cash table. value must be positive. The tournament must be cash or
     * CashTournamentException is thrown, and the performance must still be active or
     * RebuyException is thrown. Outside an active day nothing is stored, and the unchanged
     * performance is returned.
     */
    @Transactional(rollbackFor = { Exception.class })
    public PerformanceTO cashRebuy(long dayId, long performanceId, BigDecimal value, Payment payment) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(performanceId > 0);
        Preconditions.checkNotNull(value);
        Preconditions.checkArgument(value.compareTo(BigDecimal.ZERO) > 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        Purchasable purchasable = tournament.getCashRebuy();
        Preconditions.checkNotNull(purchasable);
        
        Performance performance = performanceRepository.findById(performanceId);
        Preconditions.checkArgument(
                (performance.getSeat() != null && Objects.equal(day.getId(), performance.getSeat().getDay().getId())) ||
                (performance.getEndDay() != null && Objects.equal(day.getId(), performance.getEndDay().getId())));

        if (!tournament.getType().equals(Tournament.Type.cash)) {
            throw new CashTournamentException();
        }
        if (performance.getEndDay() != null) {
            throw new RebuyException();
        }
        
        if (value.compareTo(BigDecimal.ZERO) > 0 && Objects.equal(day.getStatus(), Day.Status.active)) {
            // getCashValues turns the money value into amount, fee and chips. The purchase stores
            // all three, so removing it can reverse them exactly.
            Purchasable cashValues = ServiceUtil.getCashValues(tournament, value);
            List<Registration> regs = performance.getRegistrations();
            
            for (Registration reg : regs) {
                if (Objects.equal(payment, Payment.paid_with_credits)) {
                    Player player = reg.getPlayer();
                    if (!Objects.equal("0", player.getClubCard())) {
                        player.setCredits(player.getCredits()
                                .subtract(cashValues.getAmount())
                                .subtract(cashValues.getFee())
                                );
                        updatePlayerPreferences(player, tournament.getGame(), cashValues.getAmount().add(cashValues.getFee()));
                        reg.setPlayer(playerRepository.save(player));
                    }
                }
            }
            Purchase pa = new Purchase(day, purchasable, performance, payment);
            pa.setAmount(cashValues.getAmount());
            pa.setFee(cashValues.getFee());
            pa.setPoints(cashValues.getPoints());
            purchaseRepository.save(pa);
            
            if (performance.getEndDay() != null) {
                Preconditions.checkArgument(Objects.equal(day.getId(), performance.getEndDay().getId()));
                putBack(day, performance);
                performance.setLastPoints(0);
                performance.setPoints(0);
            }
            
            performance.setLastPoints(performance.getPoints());
            performance.setPoints(performance.getPoints() + cashValues.getPoints());
            performance.setLastPointsUpdate(DateTime.now());
            performance = performanceRepository.save(performance);
            
            tournament.setLastUpdate(DateTime.now());
            tournamentRepository.save(tournament);
        }
        
        return toTransferObject(performance, day, dayTimerService.get(day.getId()));
    }
    
    public List<Performance> getActiveSortedByPoints(long tournamentId) {
        Preconditions.checkArgument(tournamentId > 0);
        
        return performanceRepository.findActiveByTournamentId(tournamentId, PerformanceRepository.OrderBy.performancePointsDesc());
    }
    
    /**
     * Bulk delete by tournament, with no transaction of its own and no seat, registration or
     * provision handling.
     */
    public void forceDeleteAll(long tournamentId) {
        Preconditions.checkArgument(tournamentId > 0);
        
        performanceRepository.deleteByTournamentId(tournamentId);
    }
    
    /**
     * Recomputes prizes of eliminated performances from the tournament's reward list. All prizes
     * are cleared first. The early returns for hidden prizes, multi-room play, or an active
     * tournament with a day still in registration therefore leave no prizes at all. The
     * recalculation event fires only when the method runs to the end.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateRewardsForEliminated(long tournamentId) {
        Preconditions.checkArgument(tournamentId > 0);
        
        Tournament t = tournamentRepository.findById(tournamentId);
        Preconditions.checkNotNull(t);
        
        performanceRepository.removeAllPrizes(tournamentId);
        if (t.isHidePrizes() || (t.getMultiRoomId() != null && t.getMultiRoomId() > 0)) {
            return;
        }
        
        if (Objects.equal(t.getStatus(), Tournament.Status.active)) {
            for (Day d : t.getDays()) {
                if (d != null && d.getCurrentLevel() <= d.getRegisterUntil()) {
                    return;
                }
            }
        }
        
        List<Reward> rewards = t.getRewards();
        if (rewards != null) {
            int numActive = performanceRepository.countByTournamentId(tournamentId, true).intValue();
            // Reward places 1 to numActive stay reserved for the count held in numActive, and the
            // rest of the list goes to eliminated performances. With 10 rewards and numActive 3,
            // seven eliminated performances are read, and the first one returned gets
            // rewards.get(3). If numActive fills the list, nothing is paid.
            int numRewards = rewards.size() - numActive;
            
            if (numRewards <= 0) {
                return;
            }

            List<Performance> perfList = performanceRepository.findEliminatedByTournamentId(tournamentId, new PageRequest(0, numRewards)).getContent();
            for (int i = 0; i < perfList.size(); i++) {
                Performance perf = perfList.get(i);
                perf.setPrize(rewards.get(i + numActive).getValue());
                performanceRepository.save(perf);
            }
        }
        
        appEventService.recalculatedRewards(tournamentId);
    }
    
    /**
     * For each primary day (minor zero or below), marks multiple registrations as re-entries and
     * merges each player's repeated performances within that day's subtree. Secondary days are
     * skipped.
     */
    public void fixStandings(List<Day> days) {
        for (Day d : days) {
            if (d.getMinor() <= 0) {
                Tournament t = d.getTournament();
                markMultipleRegistrationsAsReEntries(t);
                filterReturnsAndRepeatedEntries(t, d);
            }
        }
    }
    
    public void markMultipleRegistrationsAsReEntries(Tournament tournament) {
        performanceRepository.markMultipleRegistrationsAsReEntries(tournament.getId());
    }
    
    /**
     * Groups re-entry performances by the player of their first registration and collapses every
     * group of two or more according to the tournament's re-entry type. The eliminated type keeps
     * one and hides the rest, accumulator sums active chips into one, and any other type, or none,
     * keeps the biggest active stack.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void filterReturnsAndRepeatedEntries(Tournament tournament, Day day) {
        Preconditions.checkNotNull(tournament);
        
        List<Performance> orderedPerfs;
        if (day != null) {
            // With a day, only performances of that day and its subtree of days are considered;
            // with no day, the whole tournament is.
            List<Long> prevDayIds = ServiceUtil.idsOfDaySubtree(day, tournament.getDays());
            orderedPerfs = performanceRepository.findReEntryByDayIds(prevDayIds, PerformanceRepository.OrderBy.performancePointsDesc());
        } else {
            orderedPerfs = performanceRepository.findReEntryByTournamentId(tournament.getId(), PerformanceRepository.OrderBy.performancePointsDesc());
        }
        
        // ArrayListMultimap keeps insertion order per key, so each player's list stays sorted by
        // points descending. The merge methods rely on that order when they fall back to the first
        // element.
        ListMultimap<Long, Performance> multimap = ArrayListMultimap.create(orderedPerfs.size(), 2);
        for (Performance p : orderedPerfs) {
            multimap.put(p.getRegistrations().get(0).getPlayer().getId(), p);
        }
        
        for (Long pid : multimap.keySet()) {
            Collection<Performance> perfs = multimap.get(pid);
            if (perfs.size() > 1) {
                if (tournament.getReEntryType() != null) {
                    switch (tournament.getReEntryType()) {
                        case eliminated:
                            eliminateOtherPerformances(day, perfs);
                            break;
                        case accumulator:
                            accumulateInOnePerformance(day, perfs);
                            break;
                        default:
                            chooseBestPerformance(day, perfs);
                   }
                } else {
                    chooseBestPerformance(day, perfs);
                }
            }
        }
    }
    
    /**
     * Awards status points and club credits for a finished tournament. It evaluates the first
     * club's points and credits formulas for every ranked player whose club card is not "0". Both
     * formulas are compiled and validated before any player is touched, so an invalid one throws
     * PointsFormulaException or CreditsFormulaException without changing any player.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void addPointsAndCredits(TournamentTO t) {
        Preconditions.checkNotNull(t);
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        
        logger.debug("Adding points and credits for tournament '{}'", t.getName());
        Expression pointsExpr = new ExpressionBuilder(club.getPointsFormula())
                .operator(ExpUtil.getOperators())
                .functions(ExpUtil.getFunctions())
                .variables(ExpUtil.getVariables())
                .build();
        // validate(false) checks the syntax without requiring the variables to be set yet; their
        // values are supplied per player below.
        ValidationResult validationResult = pointsExpr.validate(false);
        if (!validationResult.isValid()) {
            throw new PointsFormulaException(validationResult.getErrors());
        }
        
        Expression creditsExpr = new ExpressionBuilder(club.getCreditsFormula())
                .operator(ExpUtil.getOperators())
                .functions(ExpUtil.getFunctions())
                .variables(ExpUtil.getVariables())
                .build();
        validationResult = creditsExpr.validate(false);
        if (!validationResult.isValid()) {
            throw new CreditsFormulaException(validationResult.getErrors());
        }
        
        // In team games, prizes, day prizes and bounties are split by team size at two decimals,
        // half up. A prize of 100.01 for a team of 2 counts as 50.01 per player.
        BigDecimal teamSize = t.getGame() != null ? BigDecimal.valueOf(t.getGame().getTeamSize()) : BigDecimal.ONE;
        boolean mustDivide = t.getGame() != null && t.getGame().getTeamSize() > 1;
        
        // The x* variables describe the most expensive buy-in and the most expensive addition of
        // each type, compared by amount. On a tie the first one found is kept.
        PurchasableTO maxBuyIn = null;
        for (PurchasableTO p : t.getBuyIns()) {
            if (p != null && (maxBuyIn == null || p.getAmount().compareTo(maxBuyIn.getAmount()) > 0)) {
                maxBuyIn = p;
            }
        }
        PurchasableTO aoMax = null;
        PurchasableTO dcMax = null;
        PurchasableTO rbMax = null;
        // The transfer object carries purchasable types as strings, hence the comparison with the
        // enum names.
        for (PurchasableTO a : t.getAdditions()) {
            if (Objects.equal(a.getType(), PurchasableType.ao.name()) && (aoMax == null || a.getAmount().compareTo(aoMax.getAmount()) > 0)) {
                aoMax = a;
            }
            if (Objects.equal(a.getType(), PurchasableType.dc.name()) && (dcMax == null || a.getAmount().compareTo(dcMax.getAmount()) > 0)) {
                dcMax = a;
            }
            if (Objects.equal(a.getType(), PurchasableType.rb.name()) && (rbMax == null || a.getAmount().compareTo(rbMax.getAmount()) > 0)) {
                rbMax = a;
            }
        }
        
        Map<String, Double> variables = Maps.newHashMap();
        // A cash tournament sets cash to 1, takes sb and bb from its first level divided by 100,
        // and zeroes every x* variable. A cash tournament with no levels leaves sb and bb unset in
        // the map.
        boolean isCash = Objects.equal(t.getCompetitionType(), Tournament.Type.cash);
        variables.put("cash", isCash ? 1d : 0d);
        if (isCash) {
            List<LevelTO> levels = levelService.getByTournamentId(t.getId());
            if (!levels.isEmpty()) {
                LevelTO lvl = levels.get(0);
                variables.put("sb", lvl.getSmallBlind() / 100d);
                variables.put("bb", lvl.getBigBlind() / 100d);
            }
        } else {
            variables.put("sb", 0d);
            variables.put("bb", 0d);
        }
        variables.put("multi", t.getDayCount() > 1 ? 1d : 0d);
        variables.put("num", (double) t.getPlayers());
        variables.put("re", (double) t.getReEntry());
        variables.put("xbuy", !isCash && maxBuyIn != null ? maxBuyIn.getAmount().doubleValue() : 0d);
        variables.put("xfee", !isCash && maxBuyIn != null ? maxBuyIn.getFee().doubleValue() : 0d);
        variables.put("xpt", !isCash && maxBuyIn != null ? (double) maxBuyIn.getPoints() : 0d);
        variables.put("xao", !isCash && aoMax != null ? aoMax.getAmount().doubleValue() : 0d);
        variables.put("xaof", !isCash && aoMax != null ? aoMax.getFee().doubleValue() : 0d);
        variables.put("xaop", !isCash && aoMax != null ? (double) aoMax.getPoints() : 0d);
        variables.put("xdc", !isCash && dcMax != null ? dcMax.getAmount().doubleValue() : 0d);
        variables.put("xdcf", !isCash && dcMax != null ? dcMax.getFee().doubleValue() : 0d);
        variables.put("xdcp", !isCash && dcMax != null ? (double) dcMax.getPoints() : 0d);
        variables.put("xrb", !isCash && rbMax != null ? rbMax.getAmount().doubleValue() : 0d);
        variables.put("xrbf", !isCash && rbMax != null ? rbMax.getFee().doubleValue() : 0d);
        variables.put("xrbp", !isCash && rbMax != null ? (double) rbMax.getPoints() : 0d);

        // Players are read 100 per page in points order. endPos counts every player returned,
        // including those skipped for card "0" or for having no registrations, so pos is the
        // player's overall rank.
        int totalPages = playerRepository.findAllByTournamentIdSortedByPoints(t.getId(), new PageRequest(0, 100)).getTotalPages();
        int endPos = 0;
        for (int page = 0; page < totalPages; page++) {
            Page<Player> players = playerRepository.findAllByTournamentIdSortedByPoints(t.getId(), new PageRequest(page, 100));
            for (Player p : players) {
                ++endPos;
                if (p != null && !Objects.equal(p.getClubCard(), "0")) {
                    List<Registration> regs = registrationRepository.findByTournamentIdAndPlayerId(t.getId(), p.getId());
                    if (regs.isEmpty()) {
                        continue;
                    }
                    logger.debug("Calculating points in tournament '{}' for card '{}', {} registrations", t.getName(), p.getClubCard(), regs.size());

                    BigDecimal buyIn = BigDecimal.ZERO;
                    BigDecimal fee = BigDecimal.ZERO;
                    BigDecimal prize = BigDecimal.ZERO;
                    BigDecimal dayPrize = BigDecimal.ZERO;
                    BigDecimal bounties = BigDecimal.ZERO;
                    BigDecimal aoAmount = BigDecimal.ZERO;
                    BigDecimal aoFee = BigDecimal.ZERO;
                    BigDecimal dcAmount = BigDecimal.ZERO;
                    BigDecimal dcFee = BigDecimal.ZERO;
                    BigDecimal rbAmount = BigDecimal.ZERO;
                    BigDecimal rbFee = BigDecimal.ZERO;
                    double ao = 0d;
                    double dc = 0d;
                    double rb = 0d;
                    double tl = 0d;
                    double minutes = 0d;
                    // Each registration with a performance adds its buy-in, fee, prizes, bounties
                    // and purchases. A player's several entries therefore sum into one evaluation.
                    for (Registration r : regs) {
                        Performance f = r.getPerformance();
                        if (f == null) {
                            continue;
                        }
                        buyIn = buyIn.add(r.getPurchasable().getAmount());
                        fee = fee.add(r.getPurchasable().getFee());
                        if (f.getPrize() != null) {
                            prize = prize.add(mustDivide ? f.getPrize().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getPrize());
                        }
                        if (f.getDayPrize() != null) {
                            dayPrize = dayPrize.add(mustDivide ? f.getDayPrize().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getDayPrize());
                        }
                        if (f.getBounties() != null) {
                            bounties = bounties.add(mustDivide ? f.getBounties().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getBounties());
                        }
                        
                        // Only add-on, double-chance and rebuy purchases are counted; purchases of
                        // any other type add nothing.
                        for (Purchase add : purchaseRepository.findByTournamentAndPerformance(t.getId(), f.getId(), PurchaseRepository.OrderBy.timeDesc())) {
                            switch (add.getPurchasable().getType()) {
                                case ao:
                                    ao += 1;
                                    aoAmount = aoAmount.add(add.getPurchasable().getAmount());
                                    aoFee = aoFee.add(add.getPurchasable().getFee());
                                    break;
                                case dc:
                                    dc += 1;
                                    dcAmount = dcAmount.add(add.getPurchasable().getAmount());
                                    dcFee = dcFee.add(add.getPurchasable().getFee());
                                    break;
                                case rb:
                                    rb += 1;
                                    rbAmount = rbAmount.add(add.getPurchasable().getAmount());
                                    rbFee = rbFee.add(add.getPurchasable().getFee());
                                    break;
                            }
                        }
                        tl += f.isTimeliness() ? 1 : 0;
                        if (f.getEndTime() != null) {
                            // time is the total of whole minutes between each performance's start
                            // and end. Performances without an end time add nothing.
                            minutes += (double) Minutes.minutesBetween(f.getTime(), f.getEndTime()).getMinutes();
                        }
                    }
                    
                    // One map serves every player. Each per-player key is overwritten before each
                    // evaluation, so nothing carries over from the previous player.
                    variables.put("cpt", p.isTeamCaptain() ? 1d : 0d);
                    variables.put("pos", (double) endPos);
                    variables.put("top", endPos <= ServiceUtil.TOP_PLAYERS_COUNT ? 1d : 0d);
                    variables.put("ent", (double) regs.size());
                    variables.put("time", minutes);
                    variables.put("buy", buyIn.doubleValue());
                    variables.put("fee", fee.doubleValue());
                    variables.put("ao", aoAmount.doubleValue());
                    variables.put("aof", aoFee.doubleValue());
                    variables.put("aon", ao);
                    variables.put("dc", dcAmount.doubleValue());
                    variables.put("dcf", dcFee.doubleValue());
                    variables.put("dcn", dc);
                    variables.put("rb", rbAmount.doubleValue());
                    variables.put("rbf", rbFee.doubleValue());
                    variables.put("rbn", rb);
                    variables.put("tln", tl);
                    variables.put("pt", (double) p.getStatusPoints());
                    variables.put("prz", prize.add(dayPrize).doubleValue());
                    variables.put("itm", prize.compareTo(BigDecimal.ZERO) > 0 ? 1d : 0d);
                    variables.put("bnt", bounties.doubleValue());
                    
                    pointsExpr.setVariables(variables);
                    creditsExpr.setVariables(variables);
                    
                    // Points are rounded half up to a whole number and credits to three decimals,
                    // both floored at zero. A formula result of 12.5 adds 13 points, and a
                    // negative result adds nothing. Both are added to the player's existing
                    // totals.
                    int statusPoints = BigDecimal.valueOf(pointsExpr.evaluate()).setScale(0, RoundingMode.HALF_UP).max(BigDecimal.ZERO).intValue();
                    p.setStatusPoints(p.getStatusPoints() + statusPoints);
                    BigDecimal credits = BigDecimal.valueOf(creditsExpr.evaluate()).setScale(3, RoundingMode.HALF_UP).max(BigDecimal.ZERO);
                    p.setCredits(p.getCredits().add(credits));
                    p.setLastUpdate(DateTime.now());
                    
                    playerRepository.save(p);
                }
            }
        }
    }
    
    /**
     * Recomputes every player's status points from scratch. It clears them, validates the given
     * formula, then replays the formula over ended and filed tournaments from one year back to
     * today. Only status points are touched; credits stay as they are.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void resetPoints(String formula) {
        logger.debug("Clearing all status points");
        playerRepository.clearStatusPoints();
        
        Expression expr = new ExpressionBuilder(formula)
                .operator(ExpUtil.getOperators())
                .functions(ExpUtil.getFunctions())
                .variables(ExpUtil.getVariables())
                .build();
        ValidationResult validationResult = expr.validate(false);
        if (!validationResult.isValid()) {
            throw new PointsFormulaException(validationResult.getErrors());
        }
        
        Page<Tournament> tournaments;
        List<Tournament.Status> statuses = Arrays.asList(Tournament.Status.ended, Tournament.Status.filed);
        LocalDate from = LocalDate.now().minusYears(1);

        Page<Tournament> tmp = tournamentRepository.findByStatusesSortedByStartDateDescFrom(statuses, from, new PageRequest(0, 100));
        // Pages are read from the last to the first. With start dates sorted descending, older
        // pages are visited before newer ones. This matters because pt feeds each player's running
        // total into the formula.
        for (int i = tmp.getTotalPages() - 1; i >= 0; i--) {
            tournaments = tournamentRepository.findByStatusesSortedByStartDateDescFrom(statuses, from, new PageRequest(i, 100));
            for (Tournament t : tournaments) {
                TournamentStats stats = ServiceUtil.getTournamentStats(statsRepository, t);
                if (stats == null) {
                    continue;
                }
                
                BigDecimal teamSize = t.getGame() != null ? BigDecimal.valueOf(t.getGame().getTeamSize()) : BigDecimal.ONE;
                boolean mustDivide = t.getGame() != null && t.getGame().getTeamSize() > 1;
                
                Purchasable maxBuyIn = null;
                for (Purchasable p : t.getBuyIns()) {
                    if (p != null && (maxBuyIn == null || p.getAmount().compareTo(maxBuyIn.getAmount()) > 0)) {
                        maxBuyIn = p;
                    }
                }
                Purchasable aoMax = null;
                Purchasable dcMax = null;
                Purchasable rbMax = null;
                for (Purchasable a : t.getAdditions()) {
                    if (Objects.equal(a.getType(), PurchasableType.ao) && (aoMax == null || a.getAmount().compareTo(aoMax.getAmount()) > 0)) {
                        aoMax = a;
                    }
                    if (Objects.equal(a.getType(), PurchasableType.dc) && (dcMax == null || a.getAmount().compareTo(dcMax.getAmount()) > 0)) {
                        dcMax = a;
                    }
                    if (Objects.equal(a.getType(), PurchasableType.rb) && (rbMax == null || a.getAmount().compareTo(rbMax.getAmount()) > 0)) {
                        rbMax = a;
                    }
                }
                
                boolean isCash = Objects.equal(t.getType(), Tournament.Type.cash);
                expr.setVariable("cash", isCash ? 1d : 0d);
                if (isCash && !t.getLevels().isEmpty()) {
                    Level lvl = t.getLevels().get(0);
                    expr.setVariable("sb", lvl.getSmallBlind() / 100d);
                    expr.setVariable("bb", lvl.getBigBlind() / 100d);
                } else {
                    expr.setVariable("sb", 0d);
                    expr.setVariable("bb", 0d);
                }

                expr.setVariable("multi", stats.getDayCount() > 1 ? 1d : 0d);
                expr.setVariable("num", stats.getPlayerCount());
                // re is the number of extra entries: 120 performances by 100 players gives 20.
                expr.setVariable("re", stats.getPerfCount() - stats.getPlayerCount());
                expr.setVariable("xbuy", !isCash && maxBuyIn != null ? maxBuyIn.getAmount().doubleValue() : 0d);
                expr.setVariable("xfee", !isCash && maxBuyIn != null ? maxBuyIn.getFee().doubleValue() : 0d);
                expr.setVariable("xpt", !isCash && maxBuyIn != null ? maxBuyIn.getPoints() : 0d);
                expr.setVariable("xao", !isCash && aoMax != null ? aoMax.getAmount().doubleValue() : 0d);
                expr.setVariable("xaof", !isCash && aoMax != null ? aoMax.getFee().doubleValue() : 0d);
                expr.setVariable("xaop", !isCash && aoMax != null ? aoMax.getPoints() : 0d);
                expr.setVariable("xdc", !isCash && dcMax != null ? dcMax.getAmount().doubleValue() : 0d);
                expr.setVariable("xdcf", !isCash && dcMax != null ? dcMax.getFee().doubleValue() : 0d);
                expr.setVariable("xdcp", !isCash && dcMax != null ? dcMax.getPoints() : 0d);
                expr.setVariable("xrb", !isCash && rbMax != null ? rbMax.getAmount().doubleValue() : 0d);
                expr.setVariable("xrbf", !isCash && rbMax != null ? rbMax.getFee().doubleValue() : 0d);
                expr.setVariable("xrbp", !isCash && rbMax != null ? rbMax.getPoints() : 0d);

                // Ranking and per-player sums follow the same rules as addPointsAndCredits, but
                // they run on the stored tournament entity, with num and re taken from its stats.
                int totalPages = playerRepository.findAllByTournamentIdSortedByPoints(t.getId(), new PageRequest(0, 100)).getTotalPages();
                int endPos = 0;
                for (int page = 0; page < totalPages; page++) {
                    Page<Player> players = playerRepository.findAllByTournamentIdSortedByPoints(t.getId(), new PageRequest(page, 100));
                    for (Player p : players) {
                        ++endPos;
                        if (p != null && !Objects.equal(p.getClubCard(), "0")) {
                            List<Registration> regs = registrationRepository.findByTournamentIdAndPlayerId(t.getId(), p.getId());
                            if (regs.isEmpty()) {
                                continue;
                            }
                            logger.debug("Calculating status points in tournament '{}' for card '{}', {} registrations", t.getName(), p.getClubCard(), regs.size());

                            BigDecimal buyIn = BigDecimal.ZERO;
                            BigDecimal fee = BigDecimal.ZERO;
                            BigDecimal prize = BigDecimal.ZERO;
                            BigDecimal dayPrize = BigDecimal.ZERO;
                            BigDecimal bounties = BigDecimal.ZERO;
                            BigDecimal aoAmount = BigDecimal.ZERO;
                            BigDecimal aoFee = BigDecimal.ZERO;
                            BigDecimal dcAmount = BigDecimal.ZERO;
                            BigDecimal dcFee = BigDecimal.ZERO;
                            BigDecimal rbAmount = BigDecimal.ZERO;
                            BigDecimal rbFee = BigDecimal.ZERO;
                            double ao = 0d;
                            double dc = 0d;
                            double rb = 0d;
                            double tl = 0d;
                            double minutes = 0d;
                            for (Registration r : regs) {
                                Performance f = r.getPerformance();
                                if (f == null) {
                                    continue;
                                }
                                buyIn = buyIn.add(r.getPurchasable().getAmount());
                                fee = fee.add(r.getPurchasable().getFee());
                                if (f.getPrize() != null) {
                                    prize = prize.add(mustDivide ? f.getPrize().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getPrize());
                                }
                                if (f.getDayPrize() != null) {
                                    dayPrize = dayPrize.add(mustDivide ? f.getDayPrize().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getDayPrize());
                                }
                                if (f.getBounties() != null) {
                                    bounties = bounties.add(mustDivide ? f.getBounties().divide(teamSize, 2, RoundingMode.HALF_UP) : f.getBounties());
                                }

                                for (Purchase add : purchaseRepository.findByTournamentAndPerformance(t.getId(), f.getId(), PurchaseRepository.OrderBy.timeDesc())) {
                                    switch (add.getPurchasable().getType()) {
                                        case ao:
                                            ao += 1;
                                            aoAmount = aoAmount.add(add.getPurchasable().getAmount());
                                            aoFee = aoFee.add(add.getPurchasable().getFee());
                                            break;
                                        case dc:
                                            dc += 1;
                                            dcAmount = dcAmount.add(add.getPurchasable().getAmount());
                                            dcFee = dcFee.add(add.getPurchasable().getFee());
                                            break;
                                        case rb:
                                            rb += 1;
                                            rbAmount = rbAmount.add(add.getPurchasable().getAmount());
                                            rbFee = rbFee.add(add.getPurchasable().getFee());
                                            break;
                                    }
                                }
                                tl += f.isTimeliness() ? 1 : 0;
                                if (f.getEndTime() != null) {
                                    minutes += (double) Minutes.minutesBetween(f.getTime(), f.getEndTime()).getMinutes();
                                }
                            }
                            
                            expr.setVariable("cpt", p.isTeamCaptain() ? 1d : 0d);
                            expr.setVariable("pos", endPos);
                            expr.setVariable("top", endPos <= ServiceUtil.TOP_PLAYERS_COUNT ? 1d : 0d);
                            expr.setVariable("ent", regs.size());
                            expr.setVariable("time", minutes);
                            expr.setVariable("buy", buyIn.doubleValue());
                            expr.setVariable("fee", fee.doubleValue());
                            expr.setVariable("ao", aoAmount.doubleValue());
                            expr.setVariable("aof", aoFee.doubleValue());
                            expr.setVariable("aon", ao);
                            expr.setVariable("dc", dcAmount.doubleValue());
                            expr.setVariable("dcf", dcFee.doubleValue());
                            expr.setVariable("dcn", dc);
                            expr.setVariable("rb", rbAmount.doubleValue());
                            expr.setVariable("rbf", rbFee.doubleValue());
                            expr.setVariable("rbn", rb);
                            expr.setVariable("tln", tl);
                            expr.setVariable("pt", p.getStatusPoints());
                            expr.setVariable("prz", prize.add(dayPrize).doubleValue());
                            expr.setVariable("itm", prize.compareTo(BigDecimal.ZERO) > 0 ? 1d : 0d);
                            expr.setVariable("bnt", bounties.doubleValue());

                            // Only status points are added here. pt reads the total built so far,
                            // including tournaments already replayed in this run.
                            int statusPoints = BigDecimal.valueOf(expr.evaluate()).setScale(0, RoundingMode.HALF_UP).max(BigDecimal.ZERO).intValue();
                            p.setStatusPoints(p.getStatusPoints() + statusPoints);

                            playerRepository.save(p);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * At least one day status is required; the count comes from the repository as given.
     */
    public Long getActiveCountByDayStatuses(List<Day.Status> statuses) {
        Preconditions.checkArgument(!statuses.isEmpty());
        
        return performanceRepository.countActiveByDayStatuses(statuses);
    }
    
    /**
     * Eliminates every performance of the day whose chips are zero or below and counts those
     * already ended. Up to DEFAULT_MAX_COUNT performances are read by last points ascending and
     * walked from the end, so the highest last points are handled first. Each elimination is
     * followed by checkElimination, which may close the game.
     */
    public int simulateStandings(long dayId) {
        Preconditions.checkArgument(dayId > 0);
        
        Pageable pageable = new PageRequest(0, ServiceUtil.DEFAULT_MAX_COUNT, PerformanceRepository.OrderBy.performanceLastPointsAsc());
        List<Performance> perfs = performanceRepository.findByRegistrationDayId(dayId, pageable).getContent();
        int count = 0;
        for (int i = perfs.size() - 1; i >= 0; i--) {
            logger.debug("Elaborating performance number {}", i);
            Performance p = perfs.get(i);
            if (p.getId() > 0) {
                if (p.getEndLevel() != null) {
                    ++count;
                } else if (p.getPoints() <= 0) {
                    // The 10 ms pause keeps successive end times apart. An interruption is
                    // swallowed, and the loop goes on.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {}
                    
                    PerformanceTO eliminated = eliminate(dayId, p.getId(), null, BigDecimal.ZERO);
                    if (eliminated != null) {
                        checkElimination(dayId, eliminated.getId());
                        ++count;
                    }
                }
            }
        }
        
        return count;
    }
    
    public Long getSeatsCountByDayAndPlayer(long dayId, long playerId) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkArgument(playerId > 0);
        
        return performanceRepository.countSeatsByDayIdAndPlayerId(dayId, playerId);
    }
    
    /**
     * Imports players and their entries from a sheet whose header row names the columns with the
     * current locale's report labels. Rows are read from the last one down to row 1; each creates
     * or matches a player, saves it, and registers a performance through importPerformance.
     * Returns the number of rows that produced a performance. Without first-name and last-name
     * columns, nothing is imported and 0 is returned.
     */
    public int importFromExcel(Sheet sheet, long dayId) throws BuyInNotFoundException, RegistrationNotAllowedException, BusySeatException, CashTournamentException, NoSeatAvailableException {
        Preconditions.checkNotNull(sheet);
        Preconditions.checkArgument(dayId > 0);
        
        Day day = dayRepository.findById(dayId);
        Preconditions.checkNotNull(day);
        
        Tournament tournament = day.getTournament();
        Preconditions.checkNotNull(tournament);
        
        Locale locale = LocaleContextHolder.getLocale();
        // Maps header text to column index. Every lookup below goes through messageSource with the
        // current locale, so the sheet's headers must match the active language.
        Map<String, Integer> colMap = ServiceUtil.decodeColumns(sheet);
        
        Set<String> keys = colMap.keySet();
        if (keys.isEmpty() || !keys.contains(messageSource.getMessage("report.headerFirstName", null, locale)) || !keys.contains(messageSource.getMessage("report.headerLastName", null, locale))) {
            return 0;
        }
        
        Row r;
        Player p;
        String firstName;
        String lastName;
        String clubCard;
        String netCard;
        Integer colIndex;
        int count = 0;
        // Row 0 is the header, so the loop stops before it. Walking bottom-up decides which row
        // meets an existing player first.
        for (int i = sheet.getLastRowNum(); i > 0; i--) {
            r = sheet.getRow(i);
            if (r != null) {
                // A 10 ms pause between rows. On interruption the flag is restored and the import
                // stops, returning what it has counted so far.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                
                logger.debug("Elaborating row {}", r.getRowNum() + 1);
                
                p = null;
                firstName = ServiceUtil.extractNotNullString(r.getCell(colMap.get(messageSource.getMessage("report.headerFirstName", null, locale))));
                lastName = ServiceUtil.extractNotNullString(r.getCell(colMap.get(messageSource.getMessage("report.headerLastName", null, locale))));
                // When only one name column is filled and it contains a space, it is split at the
                // last space. A last name "A B C" with no first name becomes last name "A B" and
                // first name "C".
                if (Strings.isNullOrEmpty(firstName) && !Strings.isNullOrEmpty(lastName)) {
                    int sp = lastName.lastIndexOf(" ");
                    if (sp > -1 && lastName.length() > (sp + 1)) {
                        firstName = lastName.substring(sp + 1);
                        lastName = lastName.substring(0, sp);
                    }
                } else if (!Strings.isNullOrEmpty(firstName) && Strings.isNullOrEmpty(lastName)) {
                    int sp = firstName.lastIndexOf(" ");
                    if (sp > -1 && firstName.length() > (sp + 1)) {
                        lastName = firstName.substring(sp + 1);
                        firstName = firstName.substring(0, sp);
                    }
                }
                
                // No name, or nn in both fields ignoring case, maps the row to the player with
                // club card "0". This branch skips the save and PaperMessages.savePlayer.
                if ((Strings.isNullOrEmpty(firstName) && Strings.isNullOrEmpty(lastName)) || ("nn".equalsIgnoreCase(firstName) && "nn".equalsIgnoreCase(lastName))) {
                    logger.debug("Using unknown player");
                    p = playerRepository.findByClubCard("0");
                } else {
                    clubCard = null;
                    colIndex = colMap.get(messageSource.getMessage("report.headerClubCard", null, locale));
                    if (colIndex != null) {
                        clubCard = ServiceUtil.extractCard(r.getCell(colIndex));
                    }
                    // A blank card gets a generated number. A card already used by a player with a
                    // different name also gets a fresh number, so the row becomes a new player
                    // instead of taking over the other one. A match on card and both names,
                    // ignoring case, reuses the existing player.
                    if (Strings.isNullOrEmpty(clubCard)) {
                        clubCard = ServiceUtil.generateCardNumber();
                    } else {
                        Player existing = playerRepository.findByClubCard(clubCard);
                        if (existing != null) {
                            if (lastName.equalsIgnoreCase(existing.getLastName()) && firstName.equalsIgnoreCase(existing.getFirstName())) {
                                p = existing;
                            } else {
                                clubCard = ServiceUtil.generateCardNumber();
                            }
                        }
                    }
                    netCard = ServiceUtil.networkCard(clubCard);
                    if (p == null) {
                        LocalDate regDate = null;
                        colIndex = colMap.get(messageSource.getMessage("report.headerRegDate", null, locale));
                        if (colIndex != null) {
                            regDate = ServiceUtil.extractLocalDate(r.getCell(colIndex));
                        }
                        p = new Player(0L, netCard, clubCard, regDate, firstName, lastName);
                        colIndex = colMap.get(messageSource.getMessage("report.headerCardExpire", null, locale));
                        if (colIndex != null) {
                            p.setExpirationDate(ServiceUtil.extractLocalDate(r.getCell(colIndex)));
                        }
                        colIndex = colMap.get(messageSource.getMessage("report.headerCardRenew", null, locale));
                        if (colIndex != null) {
                            p.setRenewDate(ServiceUtil.extractLocalDate(r.getCell(colIndex)));
                            // A renewal date sets expiry to one year later, overriding the expiry
                            // column. With only an expiry date, renewal is set one year earlier.
                            if (p.getRenewDate() != null) {
                                p.setExpirationDate(p.getRenewDate().plusYears(1));
                            }
                        }
                        if (p.getRenewDate() == null && p.getExpirationDate() != null) {
                            p.setRenewDate(p.getExpirationDate().minusYears(1));
                        }
                    }
                    // These optional fields are applied to reused players too, replacing stored
                    // values whenever the column exists.
                    colIndex = colMap.get(messageSource.getMessage("report.headerBirthday", null, locale));
                    if (colIndex != null) {
                        p.setBirthday(ServiceUtil.extractLocalDate(r.getCell(colIndex)));
                    }
                    colIndex = colMap.get(messageSource.getMessage("report.headerGender", null, locale));
                    if (colIndex != null) {
                        p.setGender(ServiceUtil.extractGender(r.getCell(colIndex)));
                    }
                    colIndex = colMap.get(messageSource.getMessage("report.headerTaxCode", null, locale));
                    if (colIndex != null) {
                        p.setTaxCode(ServiceUtil.extractString(r.getCell(colIndex)));
                    }
                    colIndex = colMap.get(messageSource.getMessage("report.headerPhone", null, locale));
                    if (colIndex != null) {
                        p.setPhone(ServiceUtil.extractString(r.getCell(colIndex)));
                    }
                    colIndex = colMap.get(messageSource.getMessage("report.headerEmail", null, locale));
                    if (colIndex != null) {
                        String email = ServiceUtil.extractString(r.getCell(colIndex));
                        p.setEmail(email != null ? email.toLowerCase() : null);
                    }
                    colIndex = colMap.get(messageSource.getMessage("report.headerCountry", null, locale));
                    if (colIndex != null) {
                        Country c = countryRepository.findByUn2(ServiceUtil.extractString(r.getCell(colIndex)));
                        if (c != null) {
                            p.setNation(c);
                        }
                    }
                    
                    p.setImported(true);
                    
                    // The save is tried twice: first with every field, then with birthday, gender,
                    // tax code, phone and email cleared. If both attempts fail, the row falls back
                    // to the player with card "0".
                    try {
                        p = savePlayer(p);
                    } catch (Exception e) {
                        logger.warn("Failed player import", e);
                        
                        p.setBirthday(null);
                        p.setGender(null);
                        p.setTaxCode(null);
                        p.setPhone(null);
                        p.setEmail(null);
                        
                        try {
                            p = savePlayer(p);
                        } catch (Exception e1) {
                            logger.warn("Failed player import with no data", e1);
                            p = playerRepository.findByClubCard("0");
                        }
                    }
                    paperMessages.savePlayer(p, pictureDirPath);
                }
                
                // Only a player with an id above zero gets a performance. When importPerformance
                // returns null, the row is skipped without being counted.
                if (p.getId() > 0) {                
                    Performance f = importPerformance(colMap, r, p, day, locale);
                    if (f == null) {
                        continue;
                    }
                    
                    // Registrations are passed as a lambda, so their list is built only when
                    // PaperMessages calls it.
                    paperMessages.saveRegistrations(() -> f.getRegistrations().stream()
                            .map(fr -> new RegisteredPlayerTO(fr.getId(), tournament.getId(), fr.getPlayer(), f.isReEntry()))
                            .collect(Collectors.toList()), pictureDirPath);
                    ++count;
                }
            }
        }
        
        return count;
    }
    
    /**
     * Registers one spreadsheet row as a performance in the day. It needs the buy-in column and
     * reads the chips and knockout count. It resolves clashes with the player's active entries and
     * picks a re-entry or first-entry buy-in by the cell text. It then signs the player up, adds
     * the additions, and saves the imported chips and bounties. Returns the performance read
     * again, or null when the row has no buy-in column or signing up fails.
     */
    @Transactional(rollbackFor = { Exception.class })
    public Performance importPerformance(Map<String, Integer> colMap, Row r, Player p, Day day, Locale locale) throws BuyInNotFoundException, RegistrationNotAllowedException, BusySeatException, CashTournamentException, NoSeatAvailableException {
        Tournament t = day.getTournament();
        
        Integer colIndex = colMap.get(messageSource.getMessage("report.headerBuyIn", null, locale));
        if (colIndex == null) {
            return null;
        }
        
        Integer chipsIndex = colMap.get(messageSource.getMessage("report.headerChips", null, locale));
        int points = 0;
        if (chipsIndex != null) {
            try {
                // Numbers are parsed as doubles and truncated: "12500.7" becomes 12500, and
                // unparsable text leaves 0.
                points = (int) Double.parseDouble(ServiceUtil.extractNotNullString(r.getCell(chipsIndex)));
            } catch (NumberFormatException e) {}
        }
        
        Integer koIndex = colMap.get(messageSource.getMessage("report.headerKnockout", null, locale));
        int koTokens = 0;
        // Knockout counts are read only when the tournament uses knockout tokens.
        if (koIndex != null && t.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0) {
            try {
                koTokens = (int) Double.parseDouble(ServiceUtil.extractNotNullString(r.getCell(koIndex)));
            } catch(NumberFormatException e) {}
        }
        
        boolean eliminateThis = false;
        Page<Performance> regs = null;
        // For a card other than "0", the day's performances matching the card are checked, first
        // 20 only. Of two active entries, the one with more chips stays. If an existing one has
        // more, the imported entry is eliminated after it is created. Otherwise the existing one
        // is eliminated now, checkElimination runs, and f's lastPoints value is written back for
        // it.
        if (!"0".equals(p.getClubCard())){
            String queryText = preferenceService.filterCard(p.getClubCard());
            regs = performanceRepository.findByDay(day.getId(), null, null, null, null, queryText, new PageRequest(0, 20));
            
            for (Performance f : regs.getContent()) {
                if (f != null && f.getEndLevel() == null) {
                    if (f.getPoints() > points) {
                        eliminateThis = true;
                    } else {
                        PerformanceTO eliminated = eliminate(day.getId(), f.getId(), null, BigDecimal.ZERO);
                        if (eliminated != null) {
                            checkElimination(day.getId(), eliminated.getId());
                            performanceRepository.setLastPoints(eliminated.getId(), f.getLastPoints());
                        }
                    }
                }
            }
        }
        
        // Any performance found for the card in the day, active or ended, makes this row a
        // re-entry and limits the buy-in choice to purchasables of type re; otherwise only type bi
        // is considered.
        boolean reEntry = regs != null && !regs.getContent().isEmpty();
        
        List<Purchasable> purchasables = t.getBuyIns().stream().filter(u -> u.getType().equals(reEntry ? PurchasableType.re : PurchasableType.bi)).collect(Collectors.toList());
        Purchasable buyIn = ServiceUtil.searchFirstMatch(ServiceUtil.extractString(r.getCell(colIndex)), purchasables);
        if (buyIn == null) {
            throw new BuyInNotFoundException();
        }
        
        PerformanceTO perf;
        // Any failure while signing up is logged and turns the row into null instead of stopping
        // the import.
        try {
            perf = signsUp(day.getId(), p.getId(), buyIn, reEntry);
        } catch (Exception e) {
            logger.warn(null, e);
            return null;
        }
        
        if (perf != null) {
            importAdditions(colMap, r, day, perf, locale);
            // The chips column replaces the starting chips, and bounties become the token value
            // times the knockout count: 3 knockouts at a token of 10 give 30.
            perf.setPoints(points);
            if (t.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0) {
                perf.setBounties(t.getKnockoutToken().multiply(BigDecimal.valueOf(koTokens)));
                perf.setKnockoutToken(BigDecimal.ZERO);
            }
            
            Performance saved = save(perf, day.getId(), 0, false, true, false);
            // save copies neither the bounties total nor a zero knockout token from the transfer
            // object, so both are set again on the saved entity.
            if (t.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0) {
                saved.setBounties(t.getKnockoutToken().multiply(BigDecimal.valueOf(koTokens)));
                saved.setKnockoutToken(BigDecimal.ZERO);
                performanceRepository.save(saved);
            }
            
            // The imported entry lost the chip comparison above, so it is eliminated right after
            // being created.
            if (eliminateThis) {
                PerformanceTO eliminated = eliminate(day.getId(), perf.getId(), null, BigDecimal.ZERO);
                if (eliminated != null) {
                    checkElimination(day.getId(), eliminated.getId());
                }
            }
            
            // lastPoints of the imported performance is set to the sheet's row number for this
            // row.
            performanceRepository.setLastPoints(perf.getId(), r.getRowNum());
            
            return performanceRepository.findById(perf.getId());
        }
        
        return null;
    }
    
    /**
     * Creates paid purchases for the add-on, double-chance and rebuy counts of a spreadsheet row.
     * Each kind uses the tournament's last matching purchasable and caps the count at its max, so
     * 5 requested with a max of 2 makes 2. League provisions are reduced per purchase. Chips are
     * not changed here; the caller then sets them from the chips column.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void importAdditions(Map<String, Integer> colMap, Row row, Day day, PerformanceTO perf, Locale locale) {
        if (perf == null || day == null) {
            return;
        }
        
        Tournament t = day.getTournament();
        Performance f = performanceRepository.findById(perf.getId());
        boolean changed = false;
        
        List<LeagueTournament> leagueTournaments = leagueTournamentRepository.findByTournamentId(day.getTournament().getId());
        
        Purchasable addOn = null;
        Purchasable rebuy = null;
        Purchasable doubleChance = null;
        for (Purchasable p : t.getAdditions()) {
            if (p != null) {
                switch (p.getType()) {
                case ao:
                    addOn = p;
                    break;
                case dc:
                    doubleChance = p;
                    break;
                case rb:
                    rebuy = p;
                    break;
                }
            }
        }
        
        Integer colIndex;
        int val;
        int j;
        
        if (addOn != null) {
            colIndex = colMap.get(messageSource.getMessage("report.headerAddon", null, locale));
            if (colIndex != null) {
                try {
                    val = (int) Double.parseDouble(ServiceUtil.extractNotNullString(row.getCell(colIndex)));
                } catch (NumberFormatException ex) {
                    val = 0;
                }
                if (val > 0) {
                    if (val > addOn.getMax()) {
                        val = addOn.getMax();
                    }
                    for (j = 0; j < val; ++j) {
                        purchaseRepository.save(new Purchase(day, addOn, f, Payment.paid));
                        ServiceUtil.subtractProvisions(leagueTournaments, addOn.getAmount(), addOn.getType());
                    }
                }
                // changed is set whenever the column exists, even for a zero count, so the league
                // tournaments may be saved without any subtraction.
                changed = true;
            }
        }
        if (doubleChance != null) {
            colIndex = colMap.get(messageSource.getMessage("report.headerChance2", null, locale));
            if (colIndex != null) {
                try {
                    val = (int) Double.parseDouble(ServiceUtil.extractNotNullString(row.getCell(colIndex)));
                } catch (NumberFormatException ex) {
                    val = 0;
                }
                if (val > 0) {
                    if (val > doubleChance.getMax()) {
                        val = doubleChance.getMax();
                    }
                    for (j = 0; j < val; ++j) {
                        purchaseRepository.save(new Purchase(day, doubleChance, f, Payment.paid));
                        ServiceUtil.subtractProvisions(leagueTournaments, doubleChance.getAmount(), doubleChance.getType());
                    }
                }
                changed = true;
            }
        }
        if (rebuy != null) {
            colIndex = colMap.get(messageSource.getMessage("report.headerRebuy", null, locale));
            if (colIndex != null) {
                try {
                    val = (int) Double.parseDouble(ServiceUtil.extractNotNullString(row.getCell(colIndex)));
                } catch (NumberFormatException ex) {
                    val = 0;
                }
                if (val > 0) {
                    if (val > rebuy.getMax()) {
                        val = rebuy.getMax();
                    }
                    for (j = 0; j < val; ++j) {
                        purchaseRepository.save(new Purchase(day, rebuy, f, Payment.paid));
                        ServiceUtil.subtractProvisions(leagueTournaments, rebuy.getAmount(), rebuy.getType());
                    }
                }
                changed = true;
            }
        }
        // Provisions are reduced on the in-memory league tournaments and written back once, at the
        // end.
        if (changed && leagueTournaments != null && !leagueTournaments.isEmpty()) {
            leagueTournamentRepository.save(leagueTournaments);
        }
    }
    
    /**
     * Builds a paid registration request for the given buy-in with no seat wish, so the drawer
     * chooses a seat. It passes the request to putInDay with average points 0, ban and
     * self-exclusion checks skipped, and other active entries ignored.
     */
    private PerformanceTO signsUp(long dayId, long playerId, Purchasable buyIn, boolean reEntry) throws RegistrationNotAllowedException, NoSeatAvailableException, BuyInNotFoundException, BusySeatException, CashTournamentException {
        logger.debug("Signing player {}", playerId);
        PlayerTO p = new PlayerTO();
        p.setId(playerId);
        RegistrationTO r = new RegistrationTO();
        r.setBuyInId(buyIn.getId());
        r.setPayment(Payment.paid);
        r.setAmount(buyIn.getAmount());
        r.setFee(buyIn.getFee());
        r.setPoints(buyIn.getPoints());
        r.setReEntry(reEntry);
        r.setPlayer(p);
        PerformanceTO f = new PerformanceTO();
        f.setReEntry(reEntry);
        f.setSeatTable(null);
        f.setSeatPosition(null);
        f.setRegistration(r);
        
        return putInDay(f, dayId, 0, false, true, true);
    }
    
    /**
     * Annotated to run in a new transaction (REQUIRES_NEW) and returns the saved player.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Player savePlayer(Player p) {
        return playerRepository.save(p);
    }
    
    /**
     * Brings an eliminated performance back into play in the given day. It refuses with
     * RegistrationNotAllowedException if the player already has an active performance there. End
     * data and prize are cleared, and the chips held before elimination are restored from
     * lastPoints, or 0 if there are none. The previous seat is reused when it is still free;
     * otherwise the drawer picks a seat.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void putBack(Day day, Performance performance) {
        Registration reg = performance.getRegistrations().get(0);
        Player player = reg.getPlayer();
        long playerId = player.getId();
        
        List<Performance> dailyPerfs = performanceRepository.findByDayIdAndPlayerIdExcludingUnknown(day.getId(), playerId, PerformanceRepository.OrderBy.performanceTimeDesc());
        for (Performance p : dailyPerfs) {
            if (p.getEndDay() == null) {
                throw new RegistrationNotAllowedException("Found an active performance in day");
            }
        }
        
        performance.setPrize(null);
        performance.setEndDay(null);
        performance.setEndLevel(null);
        performance.setEndLevelSeconds(0);
        performance.setEndTime(null);
        performance.setPoints(performance.getLastPoints() != null ? performance.getLastPoints() : 0);
        performance.setLastPointsUpdate(DateTime.now());
        
        Seat seat = null;
        if (performance.getLastTable() != null && performance.getLastPosition() != null) {
            seat = seatRepository.findByDayAndTableAndPosition(day.getId(), performance.getLastTable(), performance.getLastPosition());
            
            // The previous seat counts as taken only when another performance holds it; a seat
            // still pointing at this performance is reused.
            if (seat != null && seat.getPerformance() != null && !seat.getPerformance().equals(performance)) {
                logger.info("Put back performance {}, old seat {} is in use by {}", performance, seat.getPk(), seat.getPerformance());
                // busy
                seat = null;
            }
        }
        
        if (seat == null) {
            // The current seat's table is excluded from the draw, and the performance time is also
            // passed to the drawer. A seat the performance still holds is released and recorded as
            // its last seat.
            seat = seatDrawer.getOneExcludingTable(day, player, performance.getSeat(), performance.getTime());

            Seat old = performance.getSeat();
            if (old != null) {
                old.setPerformance(null);
                seatRepository.save(old);
                performance.setLastTable(old.getPk().getTable());
                performance.setLastPosition(old.getPk().getPosition());
            }
        }
        
        logger.info("Put back performance {} at seat {}", performance, seat.getPk());
        
        performance.setSeat(seat);
        seat.setPerformance(performance);
        seatRepository.save(seat);
    }
    
    /**
     * Moves an active performance to a seat drawn at a different table, then releases and records
     * the old seat. The new seat is drawn before the old one is freed.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void move(Day day, Performance performance) {
        Registration reg = performance.getRegistrations().get(0);
        Seat newSeat = seatDrawer.getOneExcludingTable(day, reg.getPlayer(), performance.getSeat(), performance.getTime());
        Seat oldSeat = performance.getSeat();
        if (oldSeat != null) {
            oldSeat.setPerformance(null);
            seatRepository.save(oldSeat);
            performance.setLastTable(oldSeat.getPk().getTable());
            performance.setLastPosition(oldSeat.getPk().getPosition());
        }
        
        logger.info("Moving performance {} from seat {} to {}", performance, oldSeat != null ? oldSeat.getPk() : "none", newSeat.getPk());
        
        performance.setSeat(newSeat);
        newSeat.setPerformance(performance);
        seatRepository.save(newSeat);
    }
    
    /**
     * Moves knockout tokens and fixed bounties when performance is eliminated by
     * eliminatingPerformance. Changes to performance are left for the caller to save; the
     * eliminating performance is loaded again and saved here.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void assignBountiesAndKoTokens(Performance eliminatingPerformance, Performance performance, Tournament tournament) {
        if (eliminatingPerformance == null) {
            return;
        }
        
        // The fixed bounty is the tournament bounty that matches the eliminated performance's
        // bounty value; it may be null.
        Bounty bounty = tournament.searchBountyFor(performance.getBounty());
        // A performance passed as its own eliminator, as checkElimination does when closing a
        // game, keeps its own token and fixed bounty. Both go to its own bounties, and its
        // knockout count rises by one.
        if (Objects.equal(eliminatingPerformance.getId(), performance.getId())) {
            if (tournament.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0) {
                performance.setBounties(performance.getBounties().add(performance.getKnockoutToken()));
                performance.setKnockoutCount(performance.getKnockoutCount() + 1);
                performance.setKnockoutToken(BigDecimal.ZERO);
            }
            if (bounty != null && bounty.getBounty().compareTo(BigDecimal.ZERO) > 0) {
                performance.setBounties(performance.getBounties().add(bounty.getBounty()));
            }
            
            return;
        }
        
        Performance eliminating = performanceRepository.findById(eliminatingPerformance.getId());
        if (eliminating == null) {
            return;
        }
        
        if (eliminating.getBounties() == null) {
            eliminating.setBounties(BigDecimal.ZERO);
        }
        
        if (tournament.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0) {
            // With a knockout percent, the token is split. The share, token × percent rounded by
            // DbFunction.bankersRound, raises the eliminator's own token, and the remainder goes
            // to its bounties. A token of 10 with percent 0.5 gives 5, so the eliminator's token
            // grows by 5 and its bounties by 5. Without a percent, the whole token goes to
            // bounties.
            if (tournament.getKnockoutPercent() != null && tournament.getKnockoutPercent().compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal token = performance.getKnockoutToken();
                BigDecimal tokenShare = DbFunction.bankersRound(token.multiply(tournament.getKnockoutPercent()));
                eliminating.setKnockoutToken(eliminating.getKnockoutToken().add(tokenShare));
                eliminating.setBounties(eliminating.getBounties().add(token.subtract(tokenShare)));
                performance.setKnockoutToken(BigDecimal.ZERO);
            } else {
                eliminating.setBounties(eliminating.getBounties().add(performance.getKnockoutToken()));
                performance.setKnockoutToken(BigDecimal.ZERO);
            }
            eliminating.setKnockoutCount(eliminating.getKnockoutCount() + 1);
            performanceRepository.save(eliminating);
        }
        // Saved again after the fixed bounty, so it is stored even when the tournament uses no
        // token.
        if (bounty != null && bounty.getBounty().compareTo(BigDecimal.ZERO) > 0) {
            eliminating.setBounties(eliminating.getBounties().add(bounty.getBounty()));
            performanceRepository.save(eliminating);
        }
    }
    
    /**
     * Applies the same-day return limit and the cross-day re-entry limit to a new registration,
     * and flags the player's earlier performances as re-entries. It resets perf's reEntry and sets
     * it to true when any earlier performance exists; save copies that flag onto the new row. A
     * broken rule throws RegistrationNotAllowedException before the new performance is created.
     */
    void handleReturnAndReEntry(Tournament tournament, Day day, PerformanceTO perf, boolean ignoreOthers) throws RegistrationNotAllowedException {
        long playerId = perf.getRegistration().getPlayer().getId();
        
        perf.setReEntry(false);
        // check return count in same day
        List<Performance> dailyPerfs = performanceRepository.findByDayIdAndPlayerIdExcludingUnknown(day.getId(), playerId, PerformanceRepository.OrderBy.performanceTimeDesc());
        // returnCount is the number of extra same-day entries allowed. With 1, a player with one
        // earlier entry may enter again, but one with two may not. With 0, any earlier entry
        // blocks a new one.
        if (dailyPerfs.size() > 0 && dailyPerfs.size() > day.getReturnCount()) {
            throw new RegistrationNotAllowedException("Daily return count exceeded. There are " + dailyPerfs.size() + " performances, maximum allowed is " + day.getReturnCount());
        } else if (day.getReturnCount() > 0) {
            // When returns are allowed, every earlier entry must already be eliminated, unless
            // ignoreOthers is set, as the spreadsheet import does.
            for (Performance p : dailyPerfs) {
                if (p.getEndDay() == null && !ignoreOthers) {
                    throw new RegistrationNotAllowedException("Found an active performance in day");
                }
            }
        }
        for (Performance p : dailyPerfs) {
            boolean changed = false;
            if (!p.isReEntry()) {
                p.setReEntry(true);
                changed = true;
            }
            // When registering into a primary day of major 2 or later, the player's eliminated
            // earlier entries in that day are hidden.
            if (p.getEndDay() != null && day.getMajor() > 1 && day.getMinor() <= 0) {
                p.setHidden(true);
                changed = true;
            }
            if (changed) {
                performanceRepository.save(p);
            }
        }
        perf.setReEntry(!dailyPerfs.isEmpty());
        
        // check re-entry count in previous days
        List<Day> previousDays = dayRepository.findByTournamentIdAndMajor(tournament.getId(), day.getMajor() > 1 ? (day.getMajor() - 1) : 1, DayRepository.OrderBy.majorAscAndMinorAsc());
        // Previous days are those of the preceding major number, or of major 1 when this day is
        // major 1 or below. The cross-day check runs only when there is more than one such day.
        if (previousDays.size() > 1) {
            // Counts the days where the player already registered, leaving out this day when
            // returnCount is above zero.
            long registeredDays = tournamentRepository.countDaysByPlayerIdExcluding(tournament.getId(), perf.getRegistration().getPlayer().getId(), day.getReturnCount() > 0 ? day.getId() : null);
            if (tournament.getReEntryType() != null) {
                // With a re-entry type, the limit is reEntryCount, or 0 when unset. A limit of 1
                // allows a player registered on one earlier day but refuses a player registered on
                // two.
                long limit = tournament.getReEntryCount() != null ? tournament.getReEntryCount() : 0;
                if (registeredDays > limit) {
                    throw new RegistrationNotAllowedException("Repeated registrations exceeded. There are " + registeredDays + " days used, maximum repetitions allowed are " + limit);
                }
                // check the kind of re-entry
                List<Performance> perfs = performanceRepository.findByTournamentIdAndPlayerId(tournament.getId(), playerId, PerformanceRepository.OrderBy.performanceTimeDesc());
                // The eliminated type also requires that none of the player's tournament
                // performances is still active, unless ignoreOthers is set.
                if (Objects.equal(tournament.getReEntryType(), Tournament.ReEntryType.eliminated)) {
                    for (Performance p : perfs) {
                        if (p.getEndDay() == null && !ignoreOthers) {
                            throw new RegistrationNotAllowedException("Found an active performance. Repeated registrations are only for eliminated.");
                        }
                    }
                }
                for (Performance p : perfs) {
                    if (!p.isReEntry()) {
                        p.setReEntry(true);
                        performanceRepository.save(p);
                    }
                }
                perf.setReEntry(!perfs.isEmpty());
            } else if (registeredDays > 0 && day.getReturnCount() <= 0) {
                // Without a re-entry type, any earlier registered day refuses the new entry,
                // unless returnCount is above zero.
                throw new RegistrationNotAllowedException("Repeated registrations exceeded. There are " + registeredDays + " days used, maximum repetitions allowed are 1");
            }
        }
    }
    
    /**
     * Merges a player's repeated performances for the eliminated re-entry type. If more than one
     * is still active, chooseBestPerformance decides. Otherwise the single active one, or else the
     * first in the points-descending list, is kept. The kept one takes over the bounty value when
     * it has none and collects bounties, day prizes and knockout counts. All others are hidden,
     * with their chips and seats left alone.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void eliminateOtherPerformances(Day day, Collection<Performance> orderedPerfs) {
        Performance first = null;
        int activeCount = 0;
        for (Performance p : orderedPerfs) {
            if (p.getEndDay() == null) {
                ++activeCount;
                if (first == null) {
                    first = p;
                }
            }
        }
        
        if (activeCount > 1) {
            chooseBestPerformance(day, orderedPerfs);
            return;
        }
        
        if (first == null && !orderedPerfs.isEmpty()) {
            first = orderedPerfs.iterator().next();
        }
        
        for (Performance p : orderedPerfs) {
            if (!(first != null && first.getId().longValue() == p.getId().longValue())) {
                if (first != null) {
                    if (first.getBounty() <= 0 && p.getBounty() > 0) {
                        first.setBounty(p.getBounty());
                    }
                    first.setBounties(ServiceUtil.add(first.getBounties(), p.getBounties()));
                    p.setBounties(BigDecimal.ZERO);
                    
                    first.setDayPrize(ServiceUtil.add(first.getDayPrize(), p.getDayPrize()));
                    p.setDayPrize(BigDecimal.ZERO);
                    
                    first.setKnockoutCount(first.getKnockoutCount() + p.getKnockoutCount());
                    p.setKnockoutCount(0);
                }
                
                p.setHidden(true);
                performanceRepository.save(p);
            }
        }

        if (first != null) {
            performanceRepository.save(first);
        }
    }
    
    /**
     * Merges a player's repeated performances into one for the accumulator re-entry type. The kept
     * one is the first active performance in points order, or the first overall if none is active.
     * It gains the chips of every other active performance and collects bounties, day prizes and
     * knockout counts. The others are hidden, and active ones are also closed as if eliminated.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void accumulateInOnePerformance(Day day, Collection<Performance> orderedPerfs) {
        Performance acc = null;
        
        for (Performance p : orderedPerfs) {
            if (p.getEndDay() == null) {
                acc = p;
                break;
            }
        }
        
        if (acc == null && !orderedPerfs.isEmpty()) {
            acc = orderedPerfs.iterator().next();
        }
        
        for (Performance p : orderedPerfs) {
            if (!(acc != null && acc.getId().longValue() == p.getId().longValue())) {
                if (acc != null) {
                    if (p.getEndDay() == null) {
                        acc.setPoints(acc.getPoints() + p.getPoints());
                    }
                    if (acc.getBounty() <= 0 && p.getBounty() > 0) {
                        acc.setBounty(p.getBounty());
                    }
                    acc.setBounties(ServiceUtil.add(acc.getBounties(), p.getBounties()));
                    p.setBounties(BigDecimal.ZERO);
                    
                    acc.setDayPrize(ServiceUtil.add(acc.getDayPrize(), p.getDayPrize()));
                    p.setDayPrize(BigDecimal.ZERO);
                    
                    // The kept performance takes the larger knockout token and the other one the
                    // smaller. Tokens 5 and 8 leave the kept one with 8 and the hidden one with 5.
                    BigDecimal maxToken = acc.getKnockoutToken().max(p.getKnockoutToken());
                    BigDecimal minToken = acc.getKnockoutToken().min(p.getKnockoutToken());
                    acc.setKnockoutToken(maxToken);
                    p.setKnockoutToken(minToken);
                    acc.setKnockoutCount(acc.getKnockoutCount() + p.getKnockoutCount());
                    p.setKnockoutCount(0);
                    
                    if (p.getEndDay() == null && p.getBounty() > 0) {
                        p.setBounty(0);
                    }
                }
                
                // An active donor is closed. With a seat, it ends on the seat's day at that day's
                // last level with 0 seconds. Without a seat, it ends on the given day's current
                // level, with that day's remaining time as seconds. Its chips move to lastPoints,
                // and it drops its seat reference.
                if (p.getEndDay() == null) {
                    if (p.getSeat() != null) {
                        p.setLastTable(p.getSeat().getPk().getTable());
                        p.setLastPosition(p.getSeat().getPk().getPosition());
                        p.setEndDay(p.getSeat().getDay());
                        if (p.getSeat().getDay() != null) {
                            p.setEndLevel(p.getSeat().getDay().getLastLevel());
                            p.setEndLevelSeconds(0);
                        }
                    } else if (day != null) {
                        p.setEndDay(day);
                        p.setEndLevel(day.getCurrentLevel());
                        p.setEndLevelSeconds(day.getRemainingTime());
                    }
                    p.setEndTime(DateTime.now());
                    p.setLastPoints(p.getPoints());
                    p.setPoints(0);
                    p.setLastPointsUpdate(DateTime.now());
                    p.setSeat(null);
                }

                p.setHidden(true);
                performanceRepository.save(p);
            }
        }
        
        if (acc != null) {
            acc.setLastPointsUpdate(DateTime.now());
            performanceRepository.save(acc);
        }
    }
    
    /**
     * Keeps the active performance with the most chips (the earlier one in the list on a tie), or
     * the first one if none is active, and closes and hides every other. The kept one collects the
     * bounty value, bounties, day prizes, knockout counts and the larger knockout token, but not
     * chips.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void chooseBestPerformance(Day day, Collection<Performance> orderedPerfs) {
        Performance best = null;
        
        for (Performance p : orderedPerfs) {
            if (p.getEndDay() == null && (best == null || (p.getPoints() > best.getPoints()))) {
                best = p;
            }
        }
        
        if (best == null && !orderedPerfs.isEmpty()) {
            best = orderedPerfs.iterator().next();
        }
        
        for (Performance p : orderedPerfs) {
            if (!(best != null && best.getId().longValue() == p.getId().longValue())) {
                int pt = p.getPoints();
                if (best != null) {
                    if (best.getBounty() <= 0 && p.getBounty() > 0) {
                        best.setBounty(p.getBounty());
                    }
                    best.setBounties(ServiceUtil.add(best.getBounties(), p.getBounties()));
                    p.setBounties(BigDecimal.ZERO);
                    
                    best.setDayPrize(ServiceUtil.add(best.getDayPrize(), p.getDayPrize()));
                    p.setDayPrize(BigDecimal.ZERO);
                    
                    BigDecimal maxToken = best.getKnockoutToken().max(p.getKnockoutToken());
                    BigDecimal minToken = best.getKnockoutToken().min(p.getKnockoutToken());
                    best.setKnockoutToken(maxToken);
                    p.setKnockoutToken(minToken);
                    best.setKnockoutCount(best.getKnockoutCount() + p.getKnockoutCount());
                    p.setKnockoutCount(0);
                    
                    if (p.getEndDay() == null) {
                        if (p.getBounty() > 0) {
                            p.setBounty(0);
                        }
                        // An active loser's chips are recorded as a negative pointsDelta, and its
                        // timeliness flag is cleared. It is then closed like an eliminated entry,
                        // with lastPoints holding those chips.
                        p.setPointsDelta(-pt);
                        p.setTimeliness(false);
                    }
                }
                
                if (p.getEndDay() == null) {
                    if (p.getSeat() != null) {
                        p.setLastTable(p.getSeat().getPk().getTable());
                        p.setLastPosition(p.getSeat().getPk().getPosition());
                        p.setEndDay(p.getSeat().getDay());
                        if (p.getSeat().getDay() != null) {
                            p.setEndLevel(p.getSeat().getDay().getLastLevel());
                            p.setEndLevelSeconds(0);
                        }
                    } else if (day != null) {
                        p.setEndDay(day);
                        p.setEndLevel(day.getCurrentLevel());
                        p.setEndLevelSeconds(day.getRemainingTime());
                    }
                    p.setEndTime(DateTime.now());
                    p.setLastPoints(pt);
                    p.setPoints(0);
                    p.setLastPointsUpdate(DateTime.now());
                    p.setSeat(null);
                }
                
                p.setHidden(true);
                performanceRepository.save(p);
            }
        }
        
        if (best != null) {
            performanceRepository.save(best);
        }
    }
    
    /**
     * Adds a seat key and schedules its removal tvTableSkipSeconds from now on the task scheduler,
     * wrapped in a CatcherTask. Adding a key that is already present schedules another removal,
     * and the first one to fire removes the key.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void addToExcludedSeatPKs(SeatPK seatPK) {
        excludedSeatPKs.add(seatPK);
        taskScheduler.schedule(new CatcherTask(() -> excludedSeatPKs.remove(seatPK)), DateTime.now().plusSeconds(tvTableSkipSeconds).toDate());
    }
    
    /**
     * Adds the game and a play level to the player's sets without saving; callers save the player.
     * The game name must match a PlayedGame constant, or valueOf throws IllegalArgumentException.
     */
    @Transactional(rollbackFor = { Exception.class })
    public void updatePlayerPreferences(Player player, Game game, BigDecimal buyIn) {
        PlayedGame playedGame = PlayedGame.valueOf(game.getName().name());
        if (!player.getPlayedGames().contains(playedGame)) {
            player.getPlayedGames().add(playedGame);
        }
        
        Locale locale = LocaleContextHolder.getLocale();
        // Thresholds come from the messages playLevel.medium, playLevel.high and playLevel.max.
        // Zero or less is free, up to medium is low, up to high is medium, up to max is high, and
        // above max is max. With thresholds 20, 100 and 500, a buy-in of 100 is medium.
        BigDecimal playLevelMedium = new BigDecimal(messageSource.getMessage("playLevel.medium", null, locale));
        BigDecimal playLevelHigh = new BigDecimal(messageSource.getMessage("playLevel.high", null, locale));
        BigDecimal playLevelMax = new BigDecimal(messageSource.getMessage("playLevel.max", null, locale));
        
        PlayLevel playLevel;
        if (buyIn.compareTo(BigDecimal.ZERO) <= 0) {
            playLevel = PlayLevel.free;
        } else if (buyIn.compareTo(playLevelMedium) <= 0) {
            playLevel = PlayLevel.low;
        } else if (buyIn.compareTo(playLevelHigh) <= 0) {
            playLevel = PlayLevel.medium;
        } else if (buyIn.compareTo(playLevelMax) <= 0) {
            playLevel = PlayLevel.high;
        } else {
            playLevel = PlayLevel.max;
        }
        if (!player.getPlayLevels().contains(playLevel)) {
            player.getPlayLevels().add(playLevel);
        }
    }
    
    /**
     * Schedules a receipt for a purchase or for its removal. It does nothing when there is no
     * print service, when the performance has no seat, or when the seat's day, first registration
     * or player is missing. The paid value is the purchasable's amount plus fee in the club's
     * currency, and chips are formatted with the default locale's integer format.
     */
    private void printAddition(Club club, Tournament tournament, Performance perf, Purchasable purchasable, int points, int count, boolean isRemove) {
        if (this.printService == null || perf.getSeat() == null) {
            return;
        }
        
        SeatPK seatPK = perf.getSeat().getPk();
        if (seatPK == null) {
            return;
        }
        
        Day d = dayRepository.findById(seatPK.getDay());
        if (d == null) {
            return;
        }
        
        List<Registration> regs = perf.getRegistrations();
        if (regs.isEmpty()) {
            return;
        }
        
        Registration reg = regs.get(0);
        if (reg == null) {
            return;
        }
        
        Player p = reg.getPlayer();
        if (p == null) {
            return;
        }
        
        Locale locale = LocaleContextHolder.getLocale();
        String dayName = messageSource.getMessage("label.day", new Object[] { ServiceUtil.dayName(d) }, locale);
        String paidValueString = ServiceUtil.getCurrencyFormat(club.getCurrency()).format(purchasable.getAmount().add(purchasable.getFee()));
        String chipsString = NumberFormat.getIntegerInstance().format(points);
        
        // Printing runs on the task scheduler at the current time, so the caller returns without
        // waiting for the printer.
        taskScheduler.schedule(() ->
            printService.printAddition(
                    club.getName(),
                    club.getLogo(),
                    tournament.getName(),
                    dayName,
                    p.getFirstName(),
                    p.getLastName(),
                    reg.getId(),
                    purchasable.getType().name(),
                    count,
                    club.getDoubleChanceLabel(),
                    club.getRebuyLabel(),
                    club.getAddOnLabel(),
                    seatPK.getTable(),
                    seatPK.getPosition(),
                    p.getClubCard(),
                    paidValueString,
                    chipsString,
                    club.getTicketFooter(),
                    club.isPrintReceiptCopy(),
                    isRemove
            ), DateTime.now().toDate());
    }
    
    /**
     * Builds the day view of a performance, or returns null when the performance, day or
     * tournament is null. The registrations passed along are the first registration of every
     * performance the same players have in the day, whether seated or eliminated there, merged
     * through a set.
     */
    PerformanceTO toTransferObject(final Performance performance, final Day day, final DayTimerTO dayTimer) {
        if (performance == null || day == null) {
            return null;
        }
        
        final Tournament t = day.getTournament();
        if (t == null) {
            return null;
        }
        
        final Set<Performance> dailyPerfs = performance.getRegistrations() == null ? Collections.emptySet()
                : performance.getRegistrations().stream().filter(java.util.Objects::nonNull).map(Registration::getPlayer).filter(java.util.Objects::nonNull)
                .flatMap(p -> Stream.concat(
                        performanceRepository.findSeatedByDayIdAndPlayerId(day.getId(), p.getId(), PerformanceRepository.OrderBy.timeDesc()).stream(),
                        performanceRepository.findEliminatedInDayByPlayerId(day.getId(), p.getId(), PerformanceRepository.OrderBy.timeDesc()).stream()
                        ))
                .collect(Collectors.toSet());
        final List<Registration> regs = dailyPerfs.stream().map(f -> f.getRegistrations().stream().findFirst().orElse(null)).filter(java.util.Objects::nonNull).collect(Collectors.toList());
        
        List<Purchase> purchases;
        // On the first major day, purchases are taken for this day only; later majors collect them
        // over the day's subtree of days.
        if (day.getMajor() <= 1) {
            purchases = purchaseRepository.findByDayAndPerformance(t.getId(), day.getId(), performance.getId(), PurchaseRepository.OrderBy.timeDesc());
        } else {
            purchases = purchaseRepository.findByDayIdsAndPerfPlayers(t.getId(), ServiceUtil.idsOfDaySubtree(day, t.getDays()), performance.getId(), PurchaseRepository.OrderBy.timeDesc());
        }
        
        return new PerformanceTO(performance, day, purchases, dayTimer, regs);
    }
    
    /**
     * Converts each performance with the shared day and timer and drops null results. A null list
     * or a null day gives an empty list.
     */
    List<PerformanceTO> toTransferObjectList(final List<Performance> performances, final Day day, final DayTimerTO dayTimer) {
        if (performances == null || day == null) {
            return Collections.emptyList();
        }
        
        final List<PerformanceTO> result = new ArrayList<>(performances.size() + 1);
        for (Performance p : performances) {
            final PerformanceTO to = toTransferObject(p, day, dayTimer);
            if (to != null) {
                result.add(to);
            }
        }
        
        return result;
    }
    
    /**
     * Tournament-wide conversion without day or timer. Each performance gets the first
     * registrations of all its players' performances in the tournament and, when its id is above
     * zero, its tournament purchases.
     */
    List<PerformanceTO> toTransferObjectList(final List<Performance> performances, final long tournamentId) {
        if (performances == null || tournamentId <= 0) {
            return Collections.emptyList();
        }
        
        final List<PerformanceTO> result = new ArrayList<>(performances.size() + 1);
        for (Performance f : performances) {
            if (f != null) {
                final Set<Performance> dailyPerfs = f.getRegistrations() == null ? Collections.emptySet()
                        : f.getRegistrations().stream().filter(java.util.Objects::nonNull).map(Registration::getPlayer).filter(java.util.Objects::nonNull)
                        .flatMap(p -> performanceRepository.findByTournamentIdAndPlayerId(tournamentId, p.getId(), PerformanceRepository.OrderBy.performanceTimeDesc()).stream())
                        .collect(Collectors.toSet());
                final List<Registration> regs = dailyPerfs.stream().map(s -> s.getRegistrations().stream().findFirst().orElse(null)).filter(java.util.Objects::nonNull).collect(Collectors.toList());
                final List<Purchase> purchases = f.getId() > 0 ? purchaseRepository.findByTournamentAndPerformance(tournamentId, f.getId(), PurchaseRepository.OrderBy.timeDesc()) : null;
                result.add(new PerformanceTO(f, null, purchases, null, regs));
            }
        }
        
        return result;
    }
    
    /**
     * Converts standings rows that have a performance, with purchases of the performance's players
     * up to the day's major number. Rows without a performance are dropped.
     */
    List<PerformanceTO> standingsRowToTransferObjectList(final List<StandingsRow> ranks, final Day day) {
        if (ranks == null || day == null) {
            return Collections.emptyList();
        }
        
        final Tournament t = day.getTournament();
        if (t == null) {
            return Collections.emptyList();
        }
        
        final List<PerformanceTO> result = new ArrayList<>(ranks.size() + 1);
        for (StandingsRow k : ranks) {
            if (k != null) {
                final Performance f = k.getPerformance();
                if (f != null) {
                    final List<Purchase> purchases = f.getId() > 0 ? purchaseRepository.findByPerfPlayersAndDayUntil(t.getId(), day.getId(), day.getMajor(), f.getId(), PurchaseRepository.OrderBy.timeDesc()) : null;
                    result.add(new PerformanceTO(k, purchases));
                }
            }
        }
        
        return result;
    }
}
