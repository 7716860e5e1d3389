/*
 * Serves the REST endpoints under /v2/days for a tournament day: creating, renaming, starting and
 * ending days, managing tables and seats, registrations, performances, purchases, standings and an
 * Excel standings import. Most mutating endpoints follow the same sequence: delegate the change to
 * a service, then emit an AppEventService event (named by the uppercase comment above each call),
 * push the changed day or performances through RemoteService, and broadcast the day timer. Room
 * metrics counters for days, performances, tables and seats are seeded once in init from the
 * database and then moved up or down by each endpoint that changes those counts. startDay and
 * prepareForImport both open scheduled days, read a table limit from a hardware key while holding
 * the DongleHelper lock, and then build seats with dayService.createSeatsForDays.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import it.ralnelio.cm.component.SeatDrawer;
import it.ralnelio.cm.config.CmMetricsContextListener;
import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.data.TableData;
import it.ralnelio.cm.data.TablesStats;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.ViewerLayout;
import it.ralnelio.cm.event.AppEventService;
import it.ralnelio.cm.exception.BusySeatDeleteException;
import it.ralnelio.cm.exception.BusySeatException;
import it.ralnelio.cm.exception.BuyInNotFoundException;
import it.ralnelio.cm.exception.CashTournamentException;
import it.ralnelio.cm.exception.FewEmptySeatsException;
import it.ralnelio.cm.exception.NoMoreLevelsException;
import it.ralnelio.cm.exception.NoSeatAvailableException;
import it.ralnelio.cm.exception.PurchaseNotAllowedException;
import it.ralnelio.cm.exception.RebuyException;
import it.ralnelio.cm.exception.RegistrationNotAllowedException;
import it.ralnelio.cm.exception.TableLimitExceededException;
import it.ralnelio.cm.exception.TournamentIsOverException;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.papermessages.RegisteredPlayerTO;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleReadException;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.repository.TablesStatsRepository;
import it.ralnelio.cm.service.DayService;
import it.ralnelio.cm.service.DayTimerService;
import it.ralnelio.cm.service.LevelService;
import it.ralnelio.cm.service.PerformanceService;
import it.ralnelio.cm.service.PlayerService;
import it.ralnelio.cm.service.RegistrationService;
import it.ralnelio.cm.service.RewardService;
import it.ralnelio.cm.service.SeatService;
import it.ralnelio.cm.service.StandingsLayoutService;
import it.ralnelio.cm.service.TournamentService;
import it.ralnelio.cm.service.ViewerLayoutService;
import it.ralnelio.cm.to.DayMapTO;
import it.ralnelio.cm.to.DayTO;
import it.ralnelio.cm.to.DayTimerTO;
import it.ralnelio.cm.to.ExtendedDayTO;
import it.ralnelio.cm.to.GameStatus;
import it.ralnelio.cm.to.LevelTO;
import it.ralnelio.cm.to.PerformanceFlag;
import it.ralnelio.cm.to.PerformanceTO;
import it.ralnelio.cm.to.PlayerTO;
import it.ralnelio.cm.to.RegistrationTO;
import it.ralnelio.cm.to.SeatDataTO;
import it.ralnelio.cm.to.StandingsOrder;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/days")
public class DayResource {

	/**
	 * Used only by save, to log each bean-validation violation before the exception is rethrown.
	 */
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	/**
	 * Directory taken from the cm_picture_dir system property and handed to PaperMessages whenever
	 * registrations are saved after a day ends or a performance is put.
	 */
	@Value("#{systemProperties.cm_picture_dir}")
	private String pictureDirPath;
	
	/**
	 * Directory taken from the cm_temp_dir system property; postStandings writes each uploaded
	 * spreadsheet here before parsing it.
	 */
	@Value("#{systemProperties.cm_temp_dir}")
	private String tmpDirPath;
	
	/**
	 * Receives one event call for each state change made here; the uppercase comment above each
	 * call names the event it records.
	 */
	@Autowired
	private AppEventService appEventService;

	/**
	 * Read only by getNewSeatForPlayer, which takes the day's high value from its TablesStats row.
	 */
	@Autowired
	private TablesStatsRepository tablesStatsRepository;
	
	/**
	 * Used to pause a day's timer, to read the average points that registrations and performances
	 * fall back to, and to broadcast the day after changes.
	 */
	@Autowired
	private DayTimerService dayTimerService;

	@Autowired
	private ClubService clubService;
	
	@Autowired
	private DayService dayService;
	
	@Autowired
	private LevelService levelService;
	
	@Autowired
	private PaperMessages paperMessages;
	
	@Autowired
	private PerformanceService performanceService;

	@Autowired
	private PlayerService playerService;

	@Autowired
	private RegistrationService registrationService;
	
	/**
	 * Every change is pushed through uploadDay or uploadPerformancesById, and remote copies are
	 * removed when a day or performance with a positive remote id is deleted.
	 */
	@Autowired
	private RemoteService remoteService;
	
	@Autowired
	private RewardService rewardService;
	
	@Autowired
	private SeatService seatService;
	
	/**
	 * Picks a single seat for a player in getNewSeatForPlayer, using the day's high value and the
	 * club's table balancing limit.
	 */
	@Autowired
	private SeatDrawer seatDrawer;

	@Autowired
	private StandingsLayoutService standingsLayoutService;

	@Autowired
	private TournamentService tournamentService;

	@Autowired
	private ViewerLayoutService viewerLayoutService;
	
	/**
	 * Runs once after injection. Each counter is increased by the count the database reports, so
	 * if this ran again the counters would double. A null count leaves its counter unchanged
	 * rather than failing.
	 */
	@PostConstruct
	public void init() {
		// Both the day count and the performance count are restricted to days whose status is
		// active.
		List<Day.Status> activeAsList = Collections.singletonList(Day.Status.active);
		Long dayCount = dayService.getCountByStatuses(activeAsList);
		if (dayCount != null) {
			CmMetricsContextListener.counter("room", "day", "count").inc(dayCount.longValue());
		}
		Long perfCount = performanceService.getActiveCountByDayStatuses(activeAsList);
		if (perfCount != null) {
			CmMetricsContextListener.counter("room", "performance", "count").inc(perfCount.longValue());
		}
		Long tableCount = seatService.getTableCountInActiveDays();
		if (tableCount != null) {
			CmMetricsContextListener.counter("room", "table", "count").inc(tableCount.longValue());
		}
		Long seatCount = seatService.getSeatCountInActiveDays();
		if (seatCount != null) {
			CmMetricsContextListener.counter("room", "seat", "count").inc(seatCount.longValue());
		}
	}
	
	/**
	 * With tid > 0 this returns every day of that tournament; otherwise it returns the active days
	 * of all tournaments, starting at offset 0 and capped at ServiceUtil.DEFAULT_MAX_COUNT.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<DayTO> getByTournament(@QueryParam("tid") @DefaultValue("0") long tournamentId) {
		List<Day> days;
		if (tournamentId > 0) {
			days = dayService.getByTournament(tournamentId);
		}
		else {
			days = dayService.getByStatuses(Collections.singletonList(Day.Status.active), 0, ServiceUtil.DEFAULT_MAX_COUNT);
		}
		// The tournament listing maps to plain DayTO while the active-day listing maps to
		// ExtendedDayTO. A null day stays null in the output, so list positions match the service
		// result.
		return days.stream().map(d -> d != null ? (tournamentId > 0 ? new DayTO(d) : new ExtendedDayTO(d)) : null).collect(Collectors.toList());
	}
	
	/**
	 * A GET with side effects. copy > 0 bases the new day on that existing day, and next is handed
	 * through to dayService.addDay. A tid of 0 or below returns null before any service call.
	 */
	@GET
	@Path("add")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTO addDay(@QueryParam("tid") @DefaultValue("0") long tournamentId, @QueryParam("copy") @DefaultValue("0") long copyId, @QueryParam("next") @DefaultValue("false") boolean createNext) {
		if (tournamentId <= 0) return null;
		Day copyDay = copyId > 0 ? dayService.get(copyId) : null;
		Day d = dayService.addDay(tournamentId, copyDay, createNext);
		// The event fires even when addDay returned null, and copyDay is null whenever copy was
		// not given.
		appEventService.addedNewDay(copyDay, createNext, d);
		if (d != null) {
			remoteService.uploadDay(d.getId(), false);
			return new DayTO(d);
		}
		return null;
	}

	/**
	 * Stores the destination mapping between days and echoes back what the service kept.
	 * tournament defaults to 0 and is used only in the event.
	 */
	@PUT
	@Path("board")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<DayMapTO> putBoard(@QueryParam("tournament") @DefaultValue("0") long tournamentId, List<DayMapTO> days) {
		List<DayMapTO> result = dayService.setDestinations(days);
		// UPDATED_DAY_BOARD
		appEventService.updatedDayBoard(tournamentId, result);
		return result;
	}
	
	/**
	 * Looks a day up by tournament id plus major and minor number, e.g. /v2/days/12-2-1 gives
	 * tournament 12, major 2, minor 1. A plain id such as /v2/days/12 cannot match this template
	 * because the two hyphens are required, so it reaches get(long) instead.
	 */
	@GET
	@Path("{tid}-{major}-{minor}")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTO get(@PathParam("tid") long tournamentId, @PathParam("major") int dayMajor, @PathParam("minor") int dayMinor) {
		Day d = this.dayService.get(tournamentId, dayMajor, dayMinor);
		return d != null ? new DayTO(d) : null;	
	}
	
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public DayTO get(@PathParam("id") long dayId) {
		Day d = this.dayService.get(dayId);
		return d != null ? new DayTO(d) : null;	
	}
	
	/**
	 * The request body is the new name as a raw string. The literal "[]" clears the name by
	 * storing null. If the day does not exist, or updateName returns null, the endpoint returns
	 * null and no event or upload happens.
	 */
	@PUT
	@Path("{tid}-{major}-{minor}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public DayTO put(@PathParam("tid") long tournamentId, @PathParam("major") int dayMajor, @PathParam("minor") int dayMinor, String name) {
		Day existing = this.dayService.get(tournamentId, dayMajor, dayMinor);
		if (existing != null) {
			// The old name is read before updateName runs so the event can report both the
			// previous and the new value.
			String oldName = existing.getName();
			Day result = this.dayService.updateName(existing, com.google.common.base.Objects.equal("[]", name) ? null : name);
			if (result != null) {
				// UPDATED_DAY_NAME
				appEventService.updatedDayName(oldName, result);
				remoteService.uploadDay(result.getId(), false);
				return new DayTO(result);
			}
		}
		return null;
	}
	
	/**
	 * Saves the day built from the DTO under the tournament given as a query parameter. When the
	 * saved day has a non-null rewards collection, rewards for the whole tournament are
	 * recalculated and an event is recorded.
	 */
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public DayTO save(@PathParam("id") long dayId, @QueryParam("tournament") @DefaultValue("0") long tournamentId, DayTO day) {
		Day d;
		try {
			d = this.dayService.save(day.getEntity(), tournamentId);
			if (d.getRewards() != null) {
				this.rewardService.recalculateRewards(tournamentId);
				// EXECUTED_REWARDS_RECALCULATION
				appEventService.recalculatedRewards(tournamentId);
			}
		}
		catch (ConstraintViolationException ex) {
			// Each violation is logged with its property path before the same exception is
			// rethrown, so callers still see the failure.
			for (ConstraintViolation<?> cv : ex.getConstraintViolations()) {
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			}
			throw ex;
		}
		remoteService.uploadDay(d.getId(), false); // TODO maybe updates existing?
		return new DayTO(d);
	}

    /**
     * Returns false when the day does not exist. The tournament is read before deletion because
     * the removed-day event needs its id.
     */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
	public boolean delete(@PathParam("id") long dayId) {
		boolean result = false;
		Day d = this.dayService.get(dayId);
		if (d != null) {
			Tournament t = d.getTournament();
			// The remote delete is only attempted when the day has a positive remote id, meaning
			// it was uploaded before.
			if (d.getRemoteId() != null && d.getRemoteId() > 0) {
				this.remoteService.deleteDay(d.getRemoteId());
			}
			result = this.dayService.delete(dayId);
			// REMOVED_DAY
			appEventService.removedDay(t.getId(), d);
			// Only an active day was counted in the day metric, so only an active day is
			// subtracted from it.
			if (Objects.equal(d.getStatus(), Day.Status.active)) {
				CmMetricsContextListener.counter("room", "day", "count").dec();
			}
			// Rewards are recalculated only when the deleted day had rewards. This overload takes
			// the Tournament object rather than its id.
			if (d.getRewards() != null && !d.getRewards().isEmpty()) {
				this.rewardService.recalculateRewards(d.getTournament());
			}
		}
		
		return result;
	}

    @GET
    @Path("{id}/standings_layout")
    @Produces(MediaType.APPLICATION_JSON)
	public StandingsLayout getStandingsLayout(@PathParam("id") long dayId) {
		return this.standingsLayoutService.getByDayId(dayId);
	}
    
    @GET
    @Path("{id}/viewer_layout")
    @Produces(MediaType.APPLICATION_JSON)
	public ViewerLayout getViewerLayout(@PathParam("id") long dayId) {
		return this.viewerLayoutService.getByDayId(dayId);
	}
	
	@GET
	@Path("{id}/stats")
	@Produces(MediaType.APPLICATION_JSON)
	public TournamentTO getStats(@PathParam("id") long dayId, 
			@QueryParam("tournament") @DefaultValue("0") long tournamentId) {
		return this.dayService.getStats(tournamentId, dayId);
	}

	@GET
	@Path("{id}/tournament")
	@Produces(MediaType.APPLICATION_JSON)
	public TournamentTO getTournament(@PathParam("id") long dayId) {
		return this.tournamentService.getByDay(dayId);
	}
	
	@GET
	@Path("{id}/current_level")
	@Produces(MediaType.APPLICATION_JSON)
	public LevelTO getCurrentLevel(@PathParam("id") long dayId) {
		return this.levelService.getCurrent(dayId);
	}
	
	/**
	 * Number of registrations waiting on the day's list, as counted by RegistrationService.
	 */
	@GET
	@Path("{id}/waiting_count")
	@Produces(MediaType.APPLICATION_JSON)
	public int getWaitingListSize(@PathParam("id") long dayId) {
		return this.registrationService.getWaitingListSize(dayId);
	}
	
	@GET
	@Path("{id}/active_count")
	@Produces(MediaType.APPLICATION_JSON)
	public Long getActivePlayers(@PathParam("id") long dayId) {
		return this.playerService.countActiveByDay(dayId);
	}

	/**
	 * Returns the first page, of the requested size, of players matching text for a re-entry into
	 * this day.
	 */
	@GET
	@Path("{id}/search_reentry")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Player> searchPlayersForReEntry(@PathParam("id") long dayId, @QueryParam("text") String text, @QueryParam("size") @DefaultValue("20") int size) {
		List<Player> result = this.playerService.searchForReEntry(dayId, text, 0, size);
		// checkExpirationDateAndGet returns the club. When the club has an expiration date, each
		// player is adjusted through ServiceUtil.fixExpirationDate before being returned.
		Club club = this.clubService.checkExpirationDateAndGet();
		if (club.getExpirationDate() != null) {
			for (Player player : result)
				ServiceUtil.fixExpirationDate(club, player);
		}
		return result;
	}
	
	/**
	 * A GET that starts the day; all of the logic is in startDay.
	 */
	@GET
	@Path("{id}/start")
	@Produces(MediaType.APPLICATION_JSON)
	public List<DayTO> start(@PathParam("id") long dayId) throws BuyInNotFoundException, NoMoreLevelsException, FewEmptySeatsException, NoSeatAvailableException, TableLimitExceededException {
		return startDay(dayId);
	}
	
	/**
	 * Redraws seats for one day and uploads every day the redraw returned, using the true flag.
	 */
	@GET
	@Path("{id}/redraw")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean redraw(@PathParam("id") long dayId) throws NoSeatAvailableException {
		Day day = this.dayService.get(dayId);
		// An unknown day id is reported as TournamentIsOverException.
		if (day == null)
			throw new TournamentIsOverException();
		List<Day> days = this.dayService.redraw(Collections.singletonList(day));
		// EXECUTED_REDRAW
		this.appEventService.executedRedraw(days);
		for (Day d : days) {
			this.remoteService.uploadDay(d.getId(), true);
		}
		// Only the requested day's timer is broadcast, even if the redraw returned several days.
		this.dayTimerService.broadcast(dayId);
		return true;
	}	
	
	/**
	 * Ends a day. The timer is paused first, and the pause result supplies the tournament. Cash
	 * tournaments eliminate every active performance before the end-of-day state is saved, then
	 * get filed and have points and credits added in the background.
	 */
	@GET
	@Path("{id}/end_day")
	@Produces(MediaType.APPLICATION_JSON)
	public TournamentTO terminate(@PathParam("id") long dayId) throws NoMoreLevelsException, TournamentIsOverException {
		DayTimerTO dayTimer = this.dayTimerService.pause(dayId);
		// checkNotNull throws NullPointerException if no timer exists for the day; the same
		// applies to the tournament on the next lines.
		Preconditions.checkNotNull(dayTimer);
		TournamentTO t = this.tournamentService.getByDay(dayTimer.getId());
		Preconditions.checkNotNull(t);
		boolean isCash = t.getCompetitionType().equals(Tournament.Type.cash); 
		if (isCash) {
			this.performanceService.eliminateActives(dayId);
		}
		Day day = this.dayService.get(dayId);
		if (day == null)
			throw new TournamentIsOverException();
		day = this.dayService.saveEndOfDaySituation(day.getId());
		if (isCash) {
			t = this.tournamentService.file(t.getId());
			this.tournamentService.addPointsAndCreditsInBackground(t);
		}
		// The day counter is decremented once for every terminated day.
		CmMetricsContextListener.counter("room", "day", "count").dec();
		// TERMINATED_DAY
		this.appEventService.terminatedDay(day);
		// t may have been reassigned by file above, so it is copied to a final variable that the
		// anonymous loader can capture.
		final TournamentTO finalT = t;
		this.paperMessages.saveAllRegistrations(t.getId(), 
				new PaperMessages.MultipleRegistrationsLoader() {

					// The page count comes from asking for page 0 at the given page size and
					// reading getTotalPages from the result.
					@Override
					public int numPages(int pageSize) {
						return performanceService.getAllByTournament(finalT.getId(), true, true, 0, pageSize).getTotalPages();
					}

					@Override
					public List<RegisteredPlayerTO> load(int pageNum, int pageSize) {
						return performanceService.getAllByTournament(finalT.getId(), true, true, pageNum, pageSize).getContent()
								.stream().flatMap(f -> f.getRegistrations().stream())
								.map(r -> new RegisteredPlayerTO(r.getId(), finalT.getId(), r.getPlayer(), r.getPerformance().isReEntry())).collect(Collectors.toList());
					}
					
				}
				, this.pictureDirPath);
		this.remoteService.uploadDay(dayId, true);
		if (day != null) {
			this.dayTimerService.broadcast(day.getId());
		}
		// The returned tournament is reloaded by the timer's tournament id, so it reflects filing
		// and any other changes made above.
		return this.tournamentService.getTO(dayTimer.getTournamentId());	
	}

	/**
	 * True when the service counts at least one uploadable item for the day.
	 */
	@GET
	@Path("{id}/uploadable")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean isUploadable(@PathParam("id") long dayId) {
		return this.dayService.countUploadable(dayId) > 0;
	}
	
	/**
	 * Uploads the day, then reports whether anything is still uploadable. A true result means the
	 * upload left items behind.
	 */
	@GET
	@Path("{id}/upload")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean upload(@PathParam("id") long dayId) {
		this.remoteService.uploadDay(dayId, true);
		return this.tournamentService.countUploadable(dayId) > 0;
	}
	
	/**
	 * A page of the live standings. playing defaults to true and size defaults to 100.
	 */
	@GET
	@Path("{id}/live_standings")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<PerformanceTO> getLiveStandings(@PathParam("id") long dayId, 
			@QueryParam("playing") @DefaultValue("true") boolean playing, 
			@QueryParam("page") @DefaultValue("0") int page, 
			@QueryParam("size") @DefaultValue("100") int size) {
		return this.performanceService.getLiveStandings(dayId, playing, page, size);
	}

	/**
	 * Each filter arrives as a string and is converted with Enum.valueOf, so an unknown name such
	 * as gender=X raises IllegalArgumentException. An absent filter is passed as null, meaning no
	 * filter, and order falls back to StandingsOrder.name.
	 */
	@GET
	@Path("{id}/standings")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<PerformanceTO> getStandings(@PathParam("id") long dayId,
			@QueryParam("order") @DefaultValue("name") String order,
			@QueryParam("text") String text,
			@QueryParam("gender") String gender,
			@QueryParam("payment") String payment,
			@QueryParam("status") String status, 
			@QueryParam("flag") String flag, 
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("100") int size) {
		return this.performanceService.getStandings(dayId, 
				order != null ? StandingsOrder.valueOf(order) : StandingsOrder.name, 
				gender != null ? Gender.valueOf(gender) : null, 
				payment != null ? Payment.valueOf(payment) : null, 
				status != null ? GameStatus.valueOf(status) : null,
				flag != null ? PerformanceFlag.valueOf(flag) : null,
				text, page, size);
	}

	/**
	 * Swaps two standings rows. Row A is given by id. Row B is either given by id, or, when b is
	 * 0, taken from the edge of a neighbouring page: the last row of the previous page when moving
	 * up, or the first row of the next page when moving down.
	 */
	@GET
	@Path("{id}/swap_standings_rows")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean swapStandingsRows(@PathParam("id") long dayId, 
			@QueryParam("pos_a") int posA, 
			@QueryParam("pos_b") int posB, 
			@QueryParam("a") long idA, 
			@QueryParam("b") @DefaultValue("0") long idB, 
			@QueryParam("page") @DefaultValue("0") int page, 
			@QueryParam("size") @DefaultValue("100") int size) {
		// TODO maybe load the performance at pos with lazy loading and that's it
		Preconditions.checkArgument(idA > 0);
		// The assert only runs when the JVM has assertions enabled; checkArgument on the line
		// above is the check that always runs.
		Performance perfA = this.performanceService.get(idA);
		assert(perfA != null);
		Performance perfB = null;
		if (idB > 0) {
			perfB = this.performanceService.get(idB);
		}
		else if (posB < posA && page > 0) {
			// Moving up from the top of a page, e.g. page 2 with size 100, reads page 1 and takes
			// its last row, which is overall position 199 counting from 0. This branch is skipped
			// on page 0 because there is no previous page.
			Page<StandingsRow> rows = this.performanceService.getStandingsRowPage(dayId, page - 1, size);
			if (rows != null && rows.hasContent()) {
				StandingsRow row = rows.getContent().get(rows.getContent().size() - 1);
				if (row != null) {
					idB = row.getPk().getPerformance();
				}
			}
		}
		else if (posB > posA) {
			// TODO if last on page?
			Page<StandingsRow> rows = this.performanceService.getStandingsRowPage(dayId, page + 1, size);
			if (rows != null && rows.hasContent()) {
				// Moving down to the next page takes that page's first row. The row's primary key
				// holds the performance id.
				StandingsRow row = rows.getContent().get(0);
				if (row != null) {
					idB = row.getPk().getPerformance();
				}
			}
		}
		// perfB is loaded here from whichever id was chosen, whether it came from the query or
		// from a neighbouring page.
		if (idB > 0) {
			perfB = this.performanceService.get(idB);
		}
		assert(perfB != null);
		// swap returns the ids of the performances whose rows changed; only those are uploaded.
		List<Long> remoteIds = this.performanceService.swap(dayId, perfA, perfB);
		// MOVED_STANDINGS_ROW
		this.appEventService.swappedStandingsRow(dayId, posA, posB, perfA, perfB);
		this.remoteService.uploadPerformancesById(dayId, remoteIds);
		return true;
	}
	
	/**
	 * Sets the seat count for the tables of the day. Both the requested number and the service
	 * result go into the event. No metrics counter is changed here.
	 */
	@GET
	@Path("{id}/seats_change")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean setSeatsCount(@PathParam("id") long dayId, @QueryParam("num") int numSeats) {
		boolean result = this.seatService.setCount(dayId, numSeats);
		// CHANGED_SEATS_COUNT
		this.appEventService.changedSeatsCount(dayId, numSeats, result);
		return result;
	}	
	
	/**
	 * With with_empty_seats=true, only tables that still have an empty seat are listed.
	 */
	@GET
	@Path("{id}/tables")
	@Produces(MediaType.APPLICATION_JSON)
	public List<TableData> getTables(@PathParam("id") long dayId, @QueryParam("with_empty_seats") @DefaultValue("false") boolean onlyWithEmptySeats) {
		return this.seatService.getAllTables(dayId, onlyWithEmptySeats);
	}
	
	/**
	 * Counts empty seats across the day, leaving out the table number given by exclude.
	 */
	@GET
	@Path("{id}/empty_seats_count")
	@Produces(MediaType.APPLICATION_JSON)
	public int getEmptySeatsCount(@PathParam("id") long dayId, @QueryParam("exclude") @DefaultValue("0") int excludedTableNum) {
		return this.seatService.getEmptyCount(dayId, excludedTableNum, false);
	}

	/**
	 * The table number, defaulting to 0, is passed through as given. The table counter goes up by
	 * one and the seat counter goes up by the new table's size, e.g. 9 for a nine-seat table.
	 */
	@GET
	@Path("{id}/add_table")
	@Produces(MediaType.APPLICATION_JSON)
	public TableData addTable(@PathParam("id") long dayId, @QueryParam("num") @DefaultValue("0") int tableNum) throws TableLimitExceededException {
		TableData result = this.seatService.addTable(dayId, tableNum);
		CmMetricsContextListener.counter("room", "table", "count").inc();
		CmMetricsContextListener.counter("room", "seat", "count").inc(result.getSize());
		// ADDED_TABLE
		this.appEventService.addedTable(dayId, tableNum, result);
		return result;
	}
	
	/**
	 * Changes one table's seat count and keeps the seat metric in step with the difference, e.g.
	 * going from 9 to 8 subtracts 1 and going from 8 to 10 adds 2. The result is the count the
	 * service actually set, which can differ from num. BusySeatDeleteException comes from the
	 * service.
	 */
	@GET
	@Path("{id}/tables/{tableNum}/seats_change")
	@Produces(MediaType.APPLICATION_JSON)
	public int setTableSeatsCount(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum, @QueryParam("num") int numSeats) throws BusySeatDeleteException {
		// The old count has to be read before setCountForTable runs, because afterwards only the
		// new count is available.
		int oldSeats = this.seatService.getCountByTable(dayId, tableNum);
		int newSeats = this.seatService.setCountForTable(dayId, tableNum, numSeats);
		if (oldSeats > newSeats) {
			CmMetricsContextListener.counter("room", "seat", "count").dec(oldSeats - newSeats);
		}
		else if (oldSeats < newSeats) {
			CmMetricsContextListener.counter("room", "seat", "count").inc(newSeats - oldSeats);
		}
		// CHANGED_SEATS_COUNT
		this.appEventService.changedSeatsCount(dayId, tableNum, numSeats, oldSeats, newSeats);
		// Seat number 0 is the same argument getPerformancesByTable uses for a table listing.
		// Every performance at this table is re-uploaded after the change.
		List<PerformanceTO> perfs = this.performanceService.getBySeat(dayId, tableNum, 0);
		remoteService.uploadPerformancesById(dayId, perfs.stream().map(PerformanceTO::getId).collect(Collectors.toList()));
		return newSeats;
	}	
	
	@GET
	@Path("{id}/tables/{tableNum}/seats_count")
	@Produces(MediaType.APPLICATION_JSON)
	public int getSeatsCount(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum) {
		return this.seatService.getCountByTable(dayId, tableNum);
	}	

	@GET
	@Path("{id}/tables/{tableNum}/seats")
	@Produces(MediaType.APPLICATION_JSON)
	public List<SeatDataTO> getSeatsByTable(@PathParam("id") long dayId, @PathParam("tableNum") @DefaultValue("0") int tableNum) {
		return this.seatService.getByTable(dayId, tableNum);
	}

	/**
	 * When the path id is 0 or below, the day can instead be found from tid, major and minor, e.g.
	 * id 0, tid 5, major 2, minor 0 resolves day 5-2-0. If no such day exists the result is an
	 * empty list. With empty=true only empty positions are returned.
	 */
	@GET
	@Path("{id}/tables/{tableNum}/positions")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Integer> getPositionsByTable(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum,  @QueryParam("tid") @DefaultValue("0") long tournamentId,
							@QueryParam("major") @DefaultValue("0") int dayMajor, @QueryParam("minor") @DefaultValue("0") int dayMinor,
							@QueryParam("empty") @DefaultValue("false") boolean onlyEmpty) {
		if (dayId <= 0 && tournamentId > 0 && dayMajor > 0) {
			Day day = this.dayService.get(tournamentId, dayMajor, dayMinor);
			if (day == null)
				return Collections.emptyList();
			dayId = day.getId();
		}
		return this.seatService.getTablePositions(dayId, tableNum, onlyEmpty);
	}

	/**
	 * First step of a three-step table close, followed by close_done or close_revert. The table's
	 * current seats are loaded after closeTableStart so the event can record them. Returns false
	 * when the day does not exist.
	 */
	@GET
	@Path("{id}/tables/{tableNum}/close_start")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean closeTableStart(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum) throws FewEmptySeatsException {
		Day day = this.dayService.get(dayId);
		if (day != null) {
			this.seatService.closeTableStart(day, tableNum);
			List<SeatDataTO> seats = this.seatService.getByTable(dayId, tableNum);
			// STARTED_TABLE_CLOSE
			this.appEventService.startedTableClose(dayId, tableNum, seats);
			return true;
		}
		return false;
	}
	
	/**
	 * Completes a close that close_start began. The seat count is read first because the table's
	 * seats are gone afterwards; it is then subtracted from the seat metric, and one table is
	 * subtracted from the table metric.
	 */
	@GET
	@Path("{id}/tables/{tableNum}/close_done")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean closeTableDone(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum) {
		int oldSeats = this.seatService.getCountByTable(dayId, tableNum);	
		Day day = this.dayService.get(dayId);
		if (day != null) {
			List<Long> remoteIds = this.seatService.closeTableDone(day, tableNum, true);
			CmMetricsContextListener.counter("room", "table", "count").dec();
			CmMetricsContextListener.counter("room", "seat", "count").dec(oldSeats);
			// ENDED_TABLE_CLOSE
			this.appEventService.endedTableClose(dayId, tableNum);
			this.remoteService.uploadPerformancesById(dayId, remoteIds);
			this.dayTimerService.broadcast(dayId);
			// True only when the close produced at least one performance id to upload.
			return !remoteIds.isEmpty();
		}
		return false;
	}
	
	/**
	 * Cancels a pending close. No counters change, because the table was never counted out.
	 */
	@GET
	@Path("{id}/tables/{tableNum}/close_revert")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean closeTableRevert(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum) {
		Day day = this.dayService.get(dayId);
		if (day != null) {
			this.seatService.closeTableRevert(day, tableNum);
			// CANCELED_TABLE_CLOSE
			this.appEventService.canceledTableClose(dayId, tableNum);
			return true;
		}
		return false;
	}
	
	/**
	 * Closes a table in one step, without the start, done and revert sequence. The counters change
	 * as in closeTableDone, and every performance the service returns is uploaded. The service
	 * throws FewEmptySeatsException.
	 */
	@GET
	@Path("{id}/tables/{tableNum}/close")
	@Produces(MediaType.APPLICATION_JSON)
	public List<PerformanceTO> closeTable(@PathParam("id") long dayId, @PathParam("tableNum") int tableNum) throws FewEmptySeatsException {
		int oldSeats = this.seatService.getCountByTable(dayId, tableNum);
		List<PerformanceTO> result = this.seatService.closeTable(dayId, tableNum);
		CmMetricsContextListener.counter("room", "table", "count").dec();
		CmMetricsContextListener.counter("room", "seat", "count").dec(oldSeats);
		// CLOSED_TABLE
		this.appEventService.closedTable(dayId, tableNum, result);
		this.remoteService.uploadPerformancesById(dayId, result.stream().map(PerformanceTO::getId).collect(Collectors.toList())); 
		this.dayTimerService.broadcast(dayId);
		return result;
	}

	@GET
	@Path("{id}/tables/{tableNum}/performances")
	@Produces(MediaType.APPLICATION_JSON)
	public List<PerformanceTO> getPerformancesByTable(@PathParam("id") long dayId, @PathParam("tableNum") @DefaultValue("0") int tableNum) {
		return this.performanceService.getBySeat(dayId, tableNum, 0);
	}	
	
	@GET
	@Path("{id}/tables/{tableNum}/seats/{seatNum}/performances")
	@Produces(MediaType.APPLICATION_JSON)
	public List<PerformanceTO> getPerformancesByTableAndSeat(@PathParam("id") long dayId, @PathParam("tableNum") @DefaultValue("0") int tableNum, @PathParam("seatNum") @DefaultValue("0") int seatNum) {
		return this.performanceService.getBySeat(dayId, tableNum, seatNum);
	}

	/**
	 * Asks the seat drawer for one seat for the player. tableNum and seatNum are optional and
	 * arrive as null when absent. The day needs a TablesStats row, because its high value is read
	 * directly.
	 */
	@GET
	@Path("{id}/new_seat_for_player")
	@Produces(MediaType.APPLICATION_JSON)
	public SeatDataTO getNewSeatForPlayer(
			@PathParam("id") long dayId,
			@QueryParam("player") @DefaultValue("0") long playerId, 
			@QueryParam("tableNum") Integer tableNum, 
			@QueryParam("seatNum") Integer seatNum) throws NoSeatAvailableException {
		Club club = this.clubService.get();
		Day day = this.dayService.get(dayId);
		Player player = this.playerService.get(playerId);
		TablesStats ts = this.tablesStatsRepository.getByDayId(dayId);
		Seat seat = this.seatDrawer.getOne(day, player, tableNum, seatNum, ts.getHigh(), club.getTableBalancingLimit());
		return seat != null ? new SeatDataTO(seat) : null;
	}
	
	/**
	 * Same as searchPlayersForReEntry, but the players come from the content of the first page of
	 * searchByDay.
	 */
	@GET
	@Path("{id}/search_players")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Player> searchPlayers(@PathParam("id") long dayId, @QueryParam("text") String text, @QueryParam("size") @DefaultValue("20") int size) {
		List<Player> result = this.playerService.searchByDay(dayId, text, 0, size).getContent();
		Club club = this.clubService.checkExpirationDateAndGet();
		if (club.getExpirationDate() != null) {
			for (Player player : result)
				ServiceUtil.fixExpirationDate(club, player);
		}
		return result;
	}

	/**
	 * A non-empty search string switches from the paged day listing to a search. Both return a
	 * list of registration DTOs.
	 */
	@GET
	@Path("{id}/registrations")
	@Produces(MediaType.APPLICATION_JSON)
	public List<RegistrationTO> getRegistrations(
			@PathParam("id") long dayId,
			@QueryParam("exclude_performances") @DefaultValue("false") boolean excludePerformances, 
			@QueryParam("search") @DefaultValue("") String searchText,
			@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("size") @DefaultValue("100") int size) {
		if (!Strings.isNullOrEmpty(searchText)) {
			return this.registrationService.search(dayId, searchText, excludePerformances, page, size);
		}
		return this.registrationService.getByDay(dayId, excludePerformances, page, size).getContent();
	}
	
	@GET
	@Path("{id}/registrations/{regId}")
	@Produces(MediaType.APPLICATION_JSON)
	public RegistrationTO getRegistration(@PathParam("id") long dayId, @PathParam("regId") long registrationId) {
		return this.registrationService.get(registrationId);
	}
	
	/**
	 * The path id must equal the body's id, otherwise checkArgument throws
	 * IllegalArgumentException. Points come from the query when positive, otherwise from the
	 * timer's average, otherwise 0; e.g. points=0 with an average of 15000 saves 15000.
	 */
	@PUT
	@Path("{id}/registrations/{regId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public RegistrationTO putRegistration(@PathParam("id") long dayId,
				@PathParam("regId") long registrationId, 
				@QueryParam("points") @DefaultValue("0") int points,  
				RegistrationTO registration
			) throws BuyInNotFoundException, RegistrationNotAllowedException {
		Preconditions.checkArgument(Objects.equal(registrationId, registration.getId()));
		DayTimerTO to = this.dayTimerService.get(dayId);
		int pt = points > 0 ? points : (to != null ? to.getAverage() : 0);
		Registration saved = this.registrationService.save(registration, dayId, pt);
		// Jackpots are set in a separate step after the save, and the registration is then
		// reloaded so the result includes them.
		this.registrationService.setJackpots(saved.getId(), registration.getJackpots());
		RegistrationTO result = this.registrationService.get(saved.getId());
		// A positive id means an existing registration was updated. An id of 0 means a new one,
		// which is recorded as added to the wait list with the points used.
		if (registrationId > 0) {
			// UPDATED_REGISTRATION
			this.appEventService.updatedRegistration(dayId, result);
		}
		else {
			// ADDED_TO_WAIT_LIST
			this.appEventService.addedToWaitList(dayId, pt, result);
		}
		return result;
	}

	/**
	 * Any linked performance is deleted first and subtracted from the performance metric. method
	 * equal to "credits", ignoring case, makes delete take its credits path; any other value,
	 * including the default "cash", passes false.
	 */
	@DELETE
	@Path("{id}/registrations/{regId}")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean deleteRegistration(@PathParam("id") long dayId, 
			@PathParam("regId") long registrationId, 
			@QueryParam("method") @DefaultValue("cash") String method) {
		Performance perf = this.performanceService.getByRegistrationId(registrationId);
		if (perf != null) {
			CmMetricsContextListener.counter("room", "performance", "count").dec();
			this.performanceService.delete(dayId, perf.getId());
		}
		Registration r = this.registrationService.getNoTo(registrationId);
		if (r != null) {
			boolean result = this.registrationService.delete(registrationId, "credits".equalsIgnoreCase(method));
			if (result) {
				// REMOVED_REGISTRATION
				this.appEventService.removedRegistration(dayId, method, perf != null ? perf.getSeq() : null, r);
			}
			// The event is only recorded when the delete succeeded. It carries the performance
			// sequence, or null when the registration had no performance.
			return result;
		}
		return false;
	}
	
	@GET
	@Path("{id}/players/{playerId}/sample_performance")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO samplePerformance(@PathParam("id") long dayId, @PathParam("playerId") long playerId) {
		return this.performanceService.getSample(dayId, playerId);
	}	

	@GET
	@Path("{id}/players/{playerId}/performances")
	@Produces(MediaType.APPLICATION_JSON)
	public List<PerformanceTO> getPlayerPerformances(@PathParam("id") long dayId, @PathParam("playerId") long playerId) {
		return this.performanceService.getByPlayerId(dayId, playerId);
	}	

	/**
	 * Uses the same filter conversion as getStandings, but reads through getByDay.
	 */
	@GET
	@Path("{id}/performances")
	@Produces(MediaType.APPLICATION_JSON)
	public Page<PerformanceTO> getPerformances(@PathParam("id") long dayId,
											   @QueryParam("order") @DefaultValue("name") String order,
											   @QueryParam("text") String text,
											   @QueryParam("gender") String gender,
											   @QueryParam("payment") String payment,
											   @QueryParam("status") String status,
											   @QueryParam("flag") String flag,
											   @QueryParam("page") @DefaultValue("0") int page,
											   @QueryParam("size") @DefaultValue("100") int size) {
		return this.performanceService.getByDay(dayId, 
				order != null ? StandingsOrder.valueOf(order) : StandingsOrder.name, 
				gender != null ? Gender.valueOf(gender) : null, 
				payment != null ? Payment.valueOf(payment) : null, 
				status != null ? GameStatus.valueOf(status) : null, 
				flag != null ? PerformanceFlag.valueOf(flag) : null, 
				text, page, size);
	}

	@GET
	@Path("{id}/latest_performances")
	@Produces(MediaType.APPLICATION_JSON)
	public List<PerformanceTO> getLatestPerformances(@PathParam("id") long dayId,
			   								   @QueryParam("page") @DefaultValue("0") int page,
			   								   @QueryParam("size") @DefaultValue("100") int size) {
		return this.performanceService.getLatestByDay(dayId, page, size);
	}	
	
	/**
	 * An empty search returns nothing without querying. status=playing keeps performances with no
	 * end time and status=eliminated keeps those with one; any other non-empty status keeps none.
	 * Filtering happens after paging, so a page can come back shorter than size.
	 */
	@GET
	@Path("{id}/search_performances")
	@Produces(MediaType.APPLICATION_JSON)
	public List<PerformanceTO> searchPerformances(@PathParam("id") long dayId,
			   								   @QueryParam("search") @DefaultValue("") String searchText,
			   								   @QueryParam("status") String status,
			   								   @QueryParam("page") @DefaultValue("0") int page,
			   								   @QueryParam("size") @DefaultValue("100") int size) {
		if (Strings.isNullOrEmpty(searchText)) 
			return Collections.emptyList();
		List<PerformanceTO> searched = this.performanceService.search(dayId, searchText, page, size);
		if (!Strings.isNullOrEmpty(status)) {
			return searched.stream()
					.filter(p -> (Objects.equal(GameStatus.playing.name(), status) && p.getEndTime() == null) 
							|| (Objects.equal(GameStatus.eliminated.name(), status) && p.getEndTime() != null))
					.collect(Collectors.toList());
		}
		return searched;
	}	
	
	/**
	 * A null body fails at checkNotNull. The event and upload only happen when the service returns
	 * at least one performance and the day id is positive.
	 */
	@PUT
	@Path("{id}/performances")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<PerformanceTO> putPerformances(@PathParam("id") long dayId, List<PerformanceTO> performances
			) throws BuyInNotFoundException, RegistrationNotAllowedException, BusySeatException {
		Preconditions.checkNotNull(performances);
		List<PerformanceTO> result = this.performanceService.updateAll(dayId, performances);
		if (result != null && result.size() > 0 && dayId > 0) {
			// UPDATED_PERFORMANCES
			this.appEventService.updatedPerformances(dayId, result);
			// TODO only upload new ones?
			this.remoteService.uploadPerformancesById(dayId, result.stream().map(PerformanceTO::getId).collect(Collectors.toList()));
		}
		return result;
	}
	
	@GET
	@Path("{id}/performances/{perfId}")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO getPerformance(@PathParam("id") long dayId, @PathParam("perfId") long performanceId) {
		return this.performanceService.get(dayId, performanceId);
	}

	/**
	 * The path id must equal the body id. Points fall back to the timer average as in
	 * putRegistration. An id above 0 updates an existing performance; an id of 0 places a new
	 * performance into the day.
	 */
	@PUT
	@Path("{id}/performances/{perfId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO putPerformance(@PathParam("id") long dayId,
				@PathParam("perfId") long performanceId, 
				@QueryParam("points") @DefaultValue("0") int points,  
				@QueryParam("timeliness") @DefaultValue("false") boolean forceTimeliness,  
				PerformanceTO performance
			) throws RegistrationNotAllowedException, NoSeatAvailableException, BuyInNotFoundException, BusySeatException, CashTournamentException {
		Preconditions.checkArgument(Objects.equal(performanceId, performance.getId()));
		DayTimerTO to = this.dayTimerService.get(dayId);
		int pt = points > 0 ? points : (to != null ? to.getAverage() : 0);
		PerformanceTO result;
		if (performanceId > 0) {
			// The old seat and points are read before update so the event can report the change.
			Performance perf = this.performanceService.get(performanceId);
			Seat oldSeat = perf.getSeat();
			int oldPoints = perf.getPoints();	
			result = this.performanceService.update(performance, dayId, pt);
			// UPDATED_PERFORMANCE
			this.appEventService.updatedPerformance(dayId, points, result, oldSeat, oldPoints);
		}
		else {
			// For a new performance, jackpots are taken from the request's registration and
			// applied after putInDay. The result's registration is replaced with the reloaded one,
			// and the performance metric goes up by one.
			result = this.performanceService.putInDay(performance, dayId, pt, forceTimeliness, false, false);
			RegistrationTO r = registrationService.setJackpots(result.getRegistration().getId(), 
					performance.getRegistration().getJackpots());
			result.setRegistration(r);
			CmMetricsContextListener.counter("room", "performance", "count").inc();
			this.dayTimerService.broadcast(dayId);
			// ADDED_NEW_PERFORMANCE
			this.appEventService.addedNewPerformance(dayId, points, forceTimeliness, performance.getSeatTable(), performance.getSeatPosition(), result);
		}
		this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(result.getId()));
		// Paper messages are saved only when the day has a timer, because the tournament id is
		// read from it, and only when the registration has a player.
		if (to != null) {
			PlayerTO pto = result.getRegistration().getPlayer();
			if (pto != null) {
				this.paperMessages.saveRegistrations(() -> Collections.singletonList(
						new RegisteredPlayerTO(result.getRegistration().getId(), to.getTournamentId(), pto.toPlayer(), result.isReEntry())),
					pictureDirPath);
			}
		}
		return result;
	}

	/**
	 * The remote copy is deleted before the local delete, whenever a positive remote id exists.
	 * Metrics, the broadcast, the event and the paper-message cleanup only run when the local
	 * delete succeeds.
	 */
	@DELETE
	@Path("{id}/performances/{perfId}")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean deletePerformance(@PathParam("id") long dayId, @PathParam("perfId") long performanceId) {
		boolean result = false;
		Performance p = this.performanceService.get(performanceId);
		if (p != null) {
			if (p.getRemoteId() != null && p.getRemoteId() > 0) {
				this.remoteService.deletePerformance(p.getRemoteId());
			}
			result = this.performanceService.delete(dayId, performanceId);
			if (result) {
				CmMetricsContextListener.counter("room", "performance", "count").dec();
				this.dayTimerService.broadcast(dayId);
				// MOVED_PERFORMANCE
				this.appEventService.movedToWaitList(dayId, p.getSeq(), p.getRegistrations());
				// Registrations without an id are filtered out, so only stored registrations are
				// removed from PaperMessages.
				this.paperMessages.deleteAllRegistrations(p.getRegistrations().stream()
						.map(Registration::getId).filter(java.util.Objects::nonNull).collect(Collectors.toList()));
			}
		}
		return result;
	}
	
	/**
	 * Only records an event asking for the seat to be reprinted; nothing is changed. An unknown id
	 * fails at checkNotNull.
	 */
	@GET
	@Path("{id}/performances/{perfId}/reprint_seat")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean reprintPerformanceSeat(@PathParam("id") long dayId, @PathParam("perfId") long performanceId) {
		Performance perf = this.performanceService.get(performanceId);
		Preconditions.checkNotNull(perf);
		// REPRINTED_PERFORMANCE_SEAT
		this.appEventService.reprintedPerformanceSeat(dayId, perf);
		return true;
	}
	
	/**
	 * The old seat is read before the move for the event. isPutBack is true when the performance
	 * already had an end day set.
	 */
	@GET
	@Path("{id}/performances/{perfId}/move")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO movePerformanceInDay(@PathParam("id") long dayId, @PathParam("perfId") long performanceId) throws NoSeatAvailableException, RegistrationNotAllowedException {
		Performance perf = this.performanceService.get(performanceId);
		Preconditions.checkNotNull(perf);
		Seat oldSeat = perf.getSeat();
		boolean isPutBack = perf.getEndDay() != null;
		PerformanceTO result = this.performanceService.moveInDay(dayId, perf);
		// MOVED_PERFORMANCE
		this.appEventService.movedPerformance(dayId, result, oldSeat, isPutBack);
		this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(result.getId()));
		this.dayTimerService.broadcast(dayId);
		return result;
	}

	/**
	 * Returns null without any event or upload when the performance does not exist.
	 */
	@GET
	@Path("{id}/performances/{perfId}/remove_seats")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO removeSeats(@PathParam("id") long dayId, @PathParam("perfId") long performanceId) {
		Performance p = this.performanceService.get(performanceId);
		if (p != null) {
			PerformanceTO result = this.performanceService.removeSeats(dayId, p);
			// CLEARED_PERFORMANCE_SEATS
			this.appEventService.clearedPerformanceSeats(dayId, result);
			this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(result.getId()));
			return result;
		}
		return null;
	}
	
	/**
	 * by=0 means there is no eliminating performance. BigDecimal.valueOf uses the double's
	 * shortest decimal form, so cash=12.5 becomes exactly 12.5.
	 */
	@GET
	@Path("{id}/performances/{perfId}/eliminate")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO eliminatePerformance(@PathParam("id") long dayId, 
			@PathParam("perfId") long performanceId, 
			@QueryParam("by") @DefaultValue("0") long eliminatingPerformanceId, 
			@QueryParam("cash") @DefaultValue("0") double cashOut) {
		Performance eliminatingPerformance = null;
		if (eliminatingPerformanceId > 0) {
			eliminatingPerformance = this.performanceService.get(eliminatingPerformanceId);
		}
		PerformanceTO p = this.performanceService.eliminate(dayId, performanceId, eliminatingPerformance, BigDecimal.valueOf(cashOut));
		this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(performanceId));
		CmMetricsContextListener.counter("room", "performance", "count").dec();
		// ELIMINATED_PERFORMANCE
		this.appEventService.eliminatedPerformance(dayId, cashOut, p, eliminatingPerformance);
		// checkElimination returns how many performances are still active. At 0 or below, the
		// day's timer is paused.
		int numActive = this.performanceService.checkElimination(dayId, p.getId());
		if (numActive <= 0) {
			this.dayTimerService.pause(dayId);
		}
		this.dayTimerService.broadcast(dayId);
		return p;
	}
	
	/**
	 * The payment parameter must name a Payment constant, otherwise Enum.valueOf throws
	 * IllegalArgumentException.
	 */
	@GET
	@Path("{id}/performances/{perfId}/buyin_payment")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO setBuyInPaymentMethod(@PathParam("id") long dayId, @PathParam("perfId") long performanceId, 
			@QueryParam("payment") @DefaultValue("false") String paymentMethod) {
		Payment payment = Payment.valueOf(paymentMethod);
		PerformanceTO p = this.performanceService.setBuyInPaymentMethod(dayId, performanceId, payment);
		// CHANGED_BUY_IN_PAYMENT
		this.appEventService.changedBuyInPaymentInDay(dayId, payment, p);
		this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(p.getId()));
		this.dayTimerService.broadcast(dayId);
		return p;
	}
	
	@GET
	@Path("{id}/performances/{perfId}/purchases/{purchaseId}/payment")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO setPurchasePaymentMethod(@PathParam("id") long dayId, @PathParam("perfId") long performanceId, 
			@PathParam("purchaseId") long purchaseId, 
			@QueryParam("payment") @DefaultValue("false") String paymentMethod) {
		Payment payment = Payment.valueOf(paymentMethod);
		PerformanceTO p;
		// An unknown purchase id changes nothing and just returns the current performance.
		// Otherwise the previous payment is captured before the change so the event can show both.
		Purchase purchase = this.performanceService.getPurchase(purchaseId);
		if (purchase != null) {
			Payment lastPayment = purchase.getPayment();
			p = this.performanceService.setPurchasePaymentMethod(dayId, purchase, payment);
			// possibly unregistered
			this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(performanceId));
			// CHANGED_PURCHASE_PAYMENT
			this.appEventService.changedPurchasePayment(dayId, purchase, payment, lastPayment, p);
			this.dayTimerService.broadcast(dayId);
		}
		else {
			p = this.performanceService.get(dayId, performanceId);
		}
		return p;
	}	

	/**
	 * The request body is the bare id of the purchasable, which is looked up among the day's
	 * purchasables. Points fall back to the timer average, but the event receives the raw points
	 * value.
	 */
	@POST
	@Path("{id}/performances/{perfId}/purchases")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO createPurchase(@PathParam("id") long dayId, @PathParam("perfId") long performanceId, 
			@QueryParam("payment") @DefaultValue("false") String paymentMethod,
			@QueryParam("points") @DefaultValue("0") int points,
			long additionId
			) throws NoSeatAvailableException, RegistrationNotAllowedException, PurchaseNotAllowedException {
		Day day = this.dayService.get(dayId);
		DayTimerTO to = this.dayTimerService.get(dayId);
		int pt = points > 0 ? points : (to != null ? to.getAverage() : 0);
		Payment payment = Payment.valueOf(paymentMethod);
		Purchasable purchasable = ServiceUtil.findPurchasable(day, additionId);
		PerformanceTO p = this.performanceService.createPurchase(day, to, performanceId, purchasable, payment, pt);
		// ADDED_NEW_PURCHASE
		this.appEventService.addedNewPurchase(day, purchasable, payment, points, p);
		this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(performanceId));
		this.dayTimerService.broadcast(dayId);
		return p;
	}
	
	/**
	 * method "credits", ignoring case, removes the purchase with useCredits set to true; any other
	 * value uses false.
	 */
	@DELETE
	@Path("{id}/performances/{perfId}/purchases/{purchaseId}")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO removePurchase(@PathParam("id") long dayId, @PathParam("perfId") long performanceId, 
			@PathParam("purchaseId") long purchaseId, @QueryParam("method") @DefaultValue("cash") String method) {
		boolean useCredits = "credits".equalsIgnoreCase(method);
		Purchase purchase = this.performanceService.getPurchase(purchaseId);
		PerformanceTO p = this.performanceService.removePurchase(dayId, performanceId, purchase, useCredits);
		// REMOVED_PURCHASe
		this.appEventService.removedPurchase(dayId, useCredits, purchase, p);
		this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(performanceId));
		this.dayTimerService.broadcast(dayId);
		return p;
	}

	/**
	 * Only del=true removes the addition. Either way, the performance is re-uploaded, the timer is
	 * broadcast, and the current performance is returned.
	 */
	@GET
	@Path("{id}/performances/{perfId}/addition/{purchasableId}")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO addition(@PathParam("id") long dayId, @PathParam("perfId") long performanceId, 
					@PathParam("purchasableId") long additionId, 
					@QueryParam("del") @DefaultValue("false") boolean remove) {
		if (remove)
			this.performanceService.removeAddition(dayId, performanceId, additionId);
		this.remoteService.uploadPerformancesById(dayId, Collections.singletonList(performanceId));
		this.dayTimerService.broadcast(dayId);
		return this.performanceService.get(dayId, performanceId);
	}
	
	@GET
	@Path("{id}/performances/{perfId}/cashrebuy")
	@Produces(MediaType.APPLICATION_JSON)
	public PerformanceTO addToRegistration(@PathParam("id") long dayId, @PathParam("perfId") long performanceId,
			@QueryParam("value") BigDecimal value,
			@QueryParam("payment") @DefaultValue("false") String paymentMethod) throws BuyInNotFoundException, CashTournamentException, RebuyException, NoSeatAvailableException, RegistrationNotAllowedException {
		// The value arrives as a BigDecimal query parameter. An absent value reaches cashRebuy as
		// null.
		Payment payment = Payment.valueOf(paymentMethod);
		PerformanceTO result = this.performanceService.cashRebuy(dayId, performanceId, value, payment);
		
		// ADDED_NEW_CASH_REBUY
		this.appEventService.addedNewCashRebuy(dayId, value, payment, result);
		this.dayTimerService.broadcast(dayId);
		return result;
	}
	
	/**
	 * Imports standings from an uploaded spreadsheet. Each stage returns a plain-text error
	 * instead of throwing: save the file, read a sheet, prepare the day, import rows, simulate
	 * eliminations. Earlier stages are not undone when a later one fails.
	 */
	@POST
	@Path("{id}/standings")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	public String postStandings(@PathParam("id") long dayId, 
			@FormDataParam("file") InputStream inputStream,
			@FormDataParam("file") FormDataContentDisposition fileMetaData
			) throws BuyInNotFoundException, RegistrationNotAllowedException, BusySeatException, CashTournamentException, NoSeatAvailableException, NoMoreLevelsException, TableLimitExceededException, TournamentIsOverException {
		Preconditions.checkArgument(dayId > 0);
		Preconditions.checkNotNull(inputStream);
	
		File destFile;
		try {
			// keep only the last path element of the client-supplied name
			destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, tmpDirPath, System.currentTimeMillis() + new File(Strings.nullToEmpty(fileMetaData.getFileName())).getName());
			if (destFile == null) {
				return "Could not load the file.";
			}
		}
		catch (Exception ex) {
			return "Could not load the file. " + ex.getMessage();
		}
		Sheet sheet;
		try {
			sheet = ServiceUtil.getSheetFromXls(destFile);
			if (sheet == null) {
				return "Could not find a sheet.";
			}
		}
		catch (Exception ex) {
			return "Could not find a sheet. " + ex.getMessage();
		}
		DayTO d;
		try {
			// POI's getLastRowNum is the zero-based index of the last row, so a header row plus 40
			// player rows gives 40; that number is used as the expected count of entries.
			d = prepareForImport(dayId, sheet.getLastRowNum());
			if (d == null) {
				return "Could not prepare the day.";
			}
		}
		catch (Exception ex) {
			return "Could not prepare the day. " + ex.getMessage();
		}
		try {
			int importCount = this.performanceService.importFromExcel(sheet, dayId);
			// A short import only returns a message. The day has already been opened and seated by
			// prepareForImport at this point.
			if (importCount != sheet.getLastRowNum()) {
				return "Imported " + importCount + " entries instead of " + sheet.getLastRowNum();
			}
		}
		catch (Exception ex) {
			return "Could not import players. " + ex.getMessage();
		}
		int eliminatedCount;
		try {
			eliminatedCount = this.performanceService.simulateStandings(d.getId());
		}
		catch (Exception ex) {
			return "Could not simulate the tournament. " + ex.getMessage();
		}
		// IMPORTED_STANDINGS
		this.appEventService.importedStandings(dayId, fileMetaData.getFileName());
		this.remoteService.uploadDay(dayId, true);
		// On success, returns how many entries the simulation eliminated out of the expected row
		// count.
		return "OK - Eliminated " + eliminatedCount + " entries of " + sheet.getLastRowNum();
	}
	
	/**
	 * Makes the day ready to receive imported rows. It adds a zero-amount buy-in if the tournament
	 * has none, opens a scheduled day, zeroes timeliness points, sets a large return count when
	 * none is set, sizes the tables for the expected players, reads the key's table limit and
	 * creates the seats.
	 */
	private DayTO prepareForImport(long dayId, int expectedPlayers) throws BuyInNotFoundException, NoMoreLevelsException, TableLimitExceededException {
		Day day = this.dayService.get(dayId);
		if (day == null)
			return null;
		Tournament t = day.getTournament();
		if (t == null)
			return null;
		List<Purchasable> buyIns = t.getBuyIns();
		if (buyIns.isEmpty()) {
			if (t.getPurchasables() == null) {
				t.setPurchasables(new ArrayList<>());
			}
			// The purchasable list is created if it is null, so the added buy-in has somewhere to
			// go. The buy-in has type bi and zero for both amounts.
			t.getPurchasables().add(new Purchasable(t, PurchasableType.bi, BigDecimal.ZERO, BigDecimal.ZERO, 0));
			t = this.tournamentService.save(t, false);
		}
		if (Objects.equal(day.getStatus(), Day.Status.scheduled)) {
			day = this.dayService.open(day.getId());
			// Opening a scheduled day adds it to the active-day metric, as startDay does.
			CmMetricsContextListener.counter("room", "day", "count").inc();
		}
		boolean changed = false;
		if (day.getTimelinessPoints() > 0) {
			day.setTimelinessPoints(0);
			changed = true;
		}
		if (day.getReturnCount() <= 0) {
			day.setReturnCount(100000);
			changed = true;
		}
		// Integer division plus one, e.g. 40 players at 9 per table gives 4 + 1 = 5 tables, and 36
		// players also gives 5. A table size of 0 throws ArithmeticException, which postStandings
		// reports as a message.
		int numTables = expectedPlayers / day.getTableSize() + 1; 
		if (numTables != day.getNumTables()) {
			day.setNumTables((expectedPlayers / day.getTableSize()) + 1);
			changed = true;
		}
		// The day is saved once, and only if at least one of the settings above changed.
		if (changed) {
			day = this.dayService.save(day, t.getId());
		}
		
		// Stays -1 unless the key is read successfully and holds a value from 1 to 9.
		byte maxTables = -1;
		// The lock is released in the finally block, so a failed key access cannot leave it held.
		DongleHelper.lock();
		try {
			Dongle dongle = new Dongle();
			Object rockeyObj = dongle.newInstance();
			Method rockeyMethod = dongle.getMethod();
			// Initialize the parameters
			short[] handle = new short[1];
			int[] lp1 = new int[1];
			int[] lp2 = new int[2];
			short[] p1 = new short[1];
			short[] p2 = new short[1];
			short[] p3 = new short[1];
			short[] p4 = new short[1];
			byte[] buffer = new byte[1024];
			p1[0] = -2544;
			p2[0] = 13577;
			
			// A non-zero code from this first call only throws DongleNotFoundException when
			// DongleHelper has a hid configured. Without one, the key step is skipped and
			// maxTables stays -1.
			short retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {Short.valueOf((short) 1), handle, lp1, lp2, p1, p2, p3, p4, buffer});
			if (retVal != 0) {
				if (DongleHelper.getDongleHid() != null) throw new DongleNotFoundException(retVal);
			}
			else {
				// open key
				lp1[0] = DongleHelper.getDongleHid();
				// The open, read and close steps run in order; each non-zero return code throws
				// its own Dongle exception.
				retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {Short.valueOf((short) 3), handle, lp1, lp2, p1, p2, p3, p4, buffer});
				if (retVal != 0) {
					throw new DongleOpenException(retVal);
				}
				else {
					// Read max tables
					p1[0] = 520; 
					p2[0] = 1;
					retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {Short.valueOf((short) 5), handle, lp1, lp2, p1, p2, p3, p4, buffer});
					if (retVal != 0) {
						throw new DongleReadException(p1[0], retVal);
					}
					else {
						// Masking and casting back to byte yields a signed value, so stored bytes
						// 128 to 255 become negative and fail the range test, e.g. 0x05 gives 5
						// and 0xC8 gives -56, which becomes -1.
						byte result = (byte) (buffer[0] & 0xFF);
						maxTables = result > 0 && result < 10 ? result : -1;
						// close key
						retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {Short.valueOf((short) 4), handle, lp1, lp2, p1, p2, p3, p4, buffer});
						if(retVal != 0) {
							throw new DongleCloseException(retVal);
						}				
					}
				}
			}
		}
		catch (Exception ex) {
			// Every exception in this block, including reflective invocation failures and the
			// Dongle exceptions above, goes to the error handler and is not rethrown, so seat
			// creation continues with maxTables at -1.
			DongleHelper.getErrorHandler().handleException(ex);
		} finally {
			DongleHelper.unlock();
		}			
		// A DTO is returned only when seat creation yields a non-null first day; otherwise the
		// result is null, which postStandings reports.
		List<Day> result = this.dayService.createSeatsForDays(Collections.singletonList(day), maxTables);
		if (result != null && !result.isEmpty()) {
			Day first = result.get(0);
			if (first != null)
				return new DayTO(day);
		}
		return null;	
	}
	
	/**
	 * Opens the day and seats its players. A day with major 1 or lower is simply opened. For later
	 * majors, the previous days and the days to start depend on minor and sources: minor 0 takes
	 * every day of the previous major; a day with sources takes those sources; otherwise sibling
	 * days decide. Unfinished previous days are ended first.
	 */
	private List<DayTO> startDay(long dayId) throws BuyInNotFoundException, NoMoreLevelsException, NoSeatAvailableException, FewEmptySeatsException, TableLimitExceededException {
		Day day = this.dayService.get(dayId);
		Preconditions.checkNotNull(day);
		Tournament t = day.getTournament();
		Preconditions.checkNotNull(t);
		List<Day> prevDays, startedDays;
		if (day.getMajor() > 1) {
			List<Day> startDays = Collections.singletonList(day); 
			// E.g. starting day 3-0 takes every 2-x day as a previous day, and only 3-0 is
			// started.
			if (day.getMinor() == 0) {
				prevDays = t.getDays().stream().filter(d -> d.getMajor() == day.getMajor() - 1).collect(Collectors.toList());
			}
			else if (!ServiceUtil.hasSources(day)) {
				// try to see if there's a minor day with sources
				int major = day.getMajor();
				long siblingWithSources = t.getDays().stream()
						.filter(d -> d.getMajor() == major && d.getSources() != null && !d.getSources().isEmpty())
						.count();
				// If some sibling of the same major has sources, this day belongs to the group
				// without sources: its previous days are the previous-major days with no
				// destination, and every sibling without sources starts with it. If no sibling has
				// sources, every day of both majors is involved.
				if (siblingWithSources > 0) {
					prevDays = t.getDays().stream().filter(d -> d.getMajor() == major - 1 && d.getDestination() == null).collect(Collectors.toList());
					startDays = t.getDays().stream().filter(d -> d.getMajor() == major && (d.getSources() == null || d.getSources().isEmpty())).collect(Collectors.toList());
				}
				else {
					prevDays = t.getDays().stream().filter(d -> d.getMajor() == major - 1).collect(Collectors.toList());
					startDays = t.getDays().stream().filter(d -> d.getMajor() == major).collect(Collectors.toList());
				}
			}
			else {
				prevDays = day.getSources();
			}
			for (Day d : prevDays) {
				// Each previous day not yet ended is ended, counted out, recorded and uploaded, in
				// that order.
				if (!Objects.equal(Day.Status.ended, d.getStatus())) {
					Day endedDay = this.dayService.saveEndOfDaySituation(d.getId());
					CmMetricsContextListener.counter("room", "day", "count").dec();					
					// TERMINATED_DAY
					this.appEventService.terminatedDay(endedDay);
					this.remoteService.uploadDay(d.getId(), true);
				}
			}
			startedDays = Lists.newArrayListWithExpectedSize(startDays.size());
			for (Day d : startDays) {
				// Only days still scheduled are opened and counted. Days already open are left out
				// of startedDays.
				if (Objects.equal(Day.Status.scheduled, d.getStatus())) {
					startedDays.add(this.dayService.open(d.getId()));
					CmMetricsContextListener.counter("room", "day", "count").inc();
				}
			}
		}
		else {
			prevDays = Collections.emptyList();
			// A first-major day also has its tournament saved to PaperMessages.
			startedDays = Collections.singletonList(this.dayService.open(dayId));
			this.paperMessages.saveTournament(t.getId());
			CmMetricsContextListener.counter("room", "day", "count").inc();
		}
		
		// The key read below is the same as in prepareForImport: maxTables stays -1 unless the
		// read succeeds with a value from 1 to 9, and failures go to the error handler.
		byte maxTables = -1;
		DongleHelper.lock();
		try {
			Dongle dongle = new Dongle();
			Object rockeyObj = dongle.newInstance();
			Method rockeyMethod = dongle.getMethod();
			// Initialize the parameters
			short[] handle = new short[1];
			int[] lp1 = new int[1];
			int[] lp2 = new int[2];
			short[] p1 = new short[1];
			short[] p2 = new short[1];
			short[] p3 = new short[1];
			short[] p4 = new short[1];
			byte[] buffer = new byte[1024];
			p1[0] = -2544;
			p2[0] = 13577;
			
			short retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {Short.valueOf((short) 1), handle, lp1, lp2, p1, p2, p3, p4, buffer});
			if (retVal != 0) {
				if (DongleHelper.getDongleHid() != null) throw new DongleNotFoundException(retVal);
			}
			else {
				// open key
				lp1[0] = DongleHelper.getDongleHid();
				retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {Short.valueOf((short) 3), handle, lp1, lp2, p1, p2, p3, p4, buffer});
				if (retVal != 0) {
					throw new DongleOpenException(retVal);
				}
				else {
					// Read max tables
					p1[0] = 520; 
					p2[0] = 1;
					retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {Short.valueOf((short) 5), handle, lp1, lp2, p1, p2, p3, p4, buffer});
					if (retVal != 0) {
						throw new DongleReadException(p1[0], retVal);
					}
					else {
						byte result = (byte) (buffer[0] & 0xFF);
						maxTables = result > 0 && result < 10 ? result : -1;
						// close key
						retVal = (Short) rockeyMethod.invoke(rockeyObj, new Object[] {Short.valueOf((short) 4), handle, lp1, lp2, p1, p2, p3, p4, buffer});
						if(retVal != 0) {
							throw new DongleCloseException(retVal);
						}				
					}
				}
			}
		}
		catch (Exception ex) {
			DongleHelper.getErrorHandler().handleException(ex);
		} finally {
			DongleHelper.unlock();
		}			
		// STARTED_DAYS
		this.appEventService.startedDays(day, startedDays);
		List<Day> result = null;
		// With exactly one previous day and at most one started day, the seats move over from that
		// day. This holds even with zero started days, e.g. a 2-0 day that was already open but
		// follows a single 1-0 day.
		if (day.getMajor() > 1 && startedDays.size() <= 1 && prevDays.size() == 1) {
			Day prevDay = prevDays.get(0);
			if (prevDay != null) {
				Day destDay = this.dayService.moveSeats(prevDay.getId(), day.getId());
				result = Collections.singletonList(destDay); 
			}
		}
		else {
			// Any other case needs at least one newly opened day; if none was opened, the result
			// is empty and nothing is uploaded.
			if (startedDays.isEmpty()) 
				return Collections.emptyList();
			result = this.dayService.createSeatsForDays(startedDays, maxTables);
			if (day.getMajor() > 1) {
				// For later majors, repeated registrations are marked as re-entries, each started
				// day is filtered for returns and repeated entries, and rewards are recalculated
				// only for a minor 0 or lower.
				this.performanceService.markMultipleRegistrationsAsReEntries(t);				
				for (Day d : startedDays) {
					this.performanceService.filterReturnsAndRepeatedEntries(t, d);
				}
				if (day.getMinor() <= 0) {
					this.rewardService.recalculateRewards(t.getId());
				}
			}
			// Several started days, or several previous days, are redrawn together. The event
			// receives the days from seat creation, not the redraw's return value.
			if (startedDays.size() > 1 || prevDays.size() > 1) {
				this.dayService.redraw(startedDays);
				// EXECUTED_REDRAW
				this.appEventService.executedRedraw(result);
			}
		}
		if (result == null) 
			return Collections.emptyList();
		// Each resulting day is uploaded and its timer broadcast; null entries are skipped here
		// and kept as null in the returned list.
		for (Day d : result) {
			if (d != null) {
				this.remoteService.uploadDay(d.getId(), true);
				this.dayTimerService.broadcast(d.getId());
			}
		}
		return result.stream().map(d -> d != null ? new DayTO(d) : null).collect(Collectors.toList());		
	}

}
